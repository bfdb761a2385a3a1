package com.zenmelia.footybuzz

import android.os.Looper

import com.sun.net.httpserver.HttpServer
import com.zenmelia.footybuzz.Utils.Api

import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

import java.net.InetSocketAddress
import java.time.Duration
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A local HTTP server that each test fills with its own answers; Api.BASE_URL and the country
 * look-up point at it. Touch it before anything reads Api.
 */
object TestServer {
    class Request(val method: String, val path: String, val form: Map<String, String>, val headers: Map<String, String>)

    val requests = CopyOnWriteArrayList<Request>()
    private val answers = ConcurrentHashMap<String, Pair<Int, String>>()
    /** Paths whose answer waits until the test opens their latch. */
    val held = ConcurrentHashMap<String, CountDownLatch>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val form = body.split("&").filter { it.contains("=") }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
            }
            val path = exchange.requestURI.path
            held[path]?.await()
            requests.add(Request(exchange.requestMethod, path, form, exchange.requestHeaders.mapValues { it.value.first() }))
            val (status, answer) = answers[path] ?: (404 to "not found")
            val bytes = answer.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        executor = Executors.newCachedThreadPool()
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        System.setProperty("footybuzz.base_url", url)
        System.setProperty("footybuzz.lookup_url", url + "json")
    }

    /** Forgets the answers and requests, and turns every config flag off. */
    fun reset() {
        answers.clear()
        requests.clear()
        held.clear()
        Api.Constants.apply {
            IN_REVIEW = false; START_APP_ENABLED = false; DFP_AS_PRIMARY = false; FALLBACK_TO_DFP = false
            GAMES_DFP_FALLBACK = false; LAUNCH_AD_ENABLED = false; LIVE_GAME_AD_ENABLED = false
            HOME_AD_ENABLED = false; NEWS_AD_ENABLED = false; NEWS_INTERSTITIAL_AD_ENABLED = false
        }
    }

    fun answer(path: String, body: String, status: Int = 200) {
        answers["/$path"] = status to body
    }

    fun request(path: String): Request? = requests.lastOrNull { it.path == "/$path" }
}

/** The config answer with every flag off, version 2 and empty units, then the given fields. */
fun config(vararg fields: Pair<String, Any>): String {
    val units = JSONObject()
    listOf("launch_ad", "live_games_ad", "home_ad", "news_ad", "news_interstitial", "player_ad").forEach {
        units.put(it, "").put(it + "_dfp", "")
    }
    val json = JSONObject().put("units", units).put("version_code", 2)
    listOf("launch_ad_enabled", "live_games_ad_enabled", "home_ad_enabled", "news_ad_enabled",
        "news_interstitial_enabled", "player_ad_enabled", "in_review", "dfp_fallback", "games_dfp_fallback",
        "dfp_enabled", "startapp_enabled", "down_new_app").forEach { json.put(it, false) }
    fields.forEach { json.put(it.first, it.second) }
    return json.toString()
}

/** Runs the main looper, its clock going on with the real one, until the condition holds; fails after ten seconds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}
