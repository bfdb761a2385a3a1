/*
 * Immutable news item record; updatedAt is kept as a String, not a parsed time.
 */
package com.zenmelia.footybuzz.Models

data class NewsAr (
        val title: String,
        val image: String,
        val source: String,
        val url: String,
        val updatedAt: String
)
