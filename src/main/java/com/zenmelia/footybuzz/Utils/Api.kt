/*
 * Holds the backend endpoint URLs plus a set of mutable process-wide flags and ad unit strings,
 * all reached through companion objects.
 */
package com.zenmelia.footybuzz.Utils

class Api {
    companion object {

        /**
         * Read once when the companion is initialized, so the system property must be set before
         * first access; every endpoint below is built from this value at that moment.
         */
        val BASE_URL = System.getProperty("footybuzz.base_url", "http://backend.example/public/")
        val CONFIG = BASE_URL + "api/buzz1/config"
        val LEAGUES = BASE_URL + "api/leagues"
        val GAME_BY_LEAGUE_ID = BASE_URL + "api/gamesByLeagueId"
        val NEWS = BASE_URL + "api/news"
        val STANDINGS_HOME = BASE_URL + "api/league/tables/home"
        /**
         * The literal {id} placeholder is not filled in here.
         */
        val STANDINGS_BY_ID = BASE_URL + "api/league/tables/{id}"
    }


    class Constants{
        companion object {
            /**
             * Plain mutable globals with defaults; any code can overwrite them at runtime, and
             * readers see whatever value was last assigned.
             */
            var IN_REVIEW = false
            var COUNTRY_CODE = "PK"
            var SHOW_ADS = true
            var FALLBACK_TO_DFP = false
            var START_APP_ENABLED = false
            var DFP_AS_PRIMARY = false
            var GAMES_DFP_FALLBACK = false
            var HOME_AD_ENABLED = false
            var LIVE_GAME_AD_ENABLED = false
            var NEWS_AD_ENABLED = false
            var NEWS_INTERSTITIAL_AD_ENABLED = false
            var PLAYER_AD_ENABLED = false
            var LAUNCH_AD_ENABLED = false

            var LAUNCH_AD = ""
            var LIVE_GAME_AD = ""
            var HOME_GAME_AD = ""
            var NEWS_AD = ""
            var NEWS_INTERSTITIAL_AD = ""
            var PLAYER_AD = ""

            var LAUNCH_AD_DFP = ""
            var LIVE_GAME_AD_DFP = ""
            var HOME_GAME_AD_DFP = ""
            var NEWS_AD_DFP = ""
            var NEWS_INTERSTITIAL_AD_DFP = ""
            var PLAYER_AD_DFP = ""
        }

    }
}
