/*
 * Immutable record pairing a numeric league id with its image and display name.
 */
package com.zenmelia.footybuzz.Models

data class League(
    val id: Int,
    val image: String,
    val name: String
)
