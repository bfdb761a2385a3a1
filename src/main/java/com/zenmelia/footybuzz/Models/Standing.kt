/*
 * Holds an id, name, image and seven read-only integer values, plus mutable expanded and grouping
 * properties that default off.
 */
package com.zenmelia.footybuzz.Models

data class Standing(
    val id : Int,
    val name : String,
    val image : String,
    val pts : Int,
    val gd : Int,
    val w : Int,
    val d : Int,
    val l : Int,
    val gf : Int,
    val ga : Int,
    var expanded : Boolean = false,
    var  hasGroup:Boolean = false,
    var groupName:String = "",
)
