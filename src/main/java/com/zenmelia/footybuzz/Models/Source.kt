/*
 * Immutable record for one stream entry; headers is one String rather than a map.
 */
package com.zenmelia.footybuzz.Models

data class Source (
    val tag: String,
    val stream: String,
    val title: String,
    val headers: String
)
