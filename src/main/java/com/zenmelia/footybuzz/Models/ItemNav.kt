/*
 * Models one drawer row and holds the list that fills the drawer. navMenuItems lives in a
 * companion object, so it is one list per process whose isChecked flags are changed in place.
 */
package com.zenmelia.footybuzz.Models

import com.zenmelia.footybuzz.R

/**
 * A drawer row; position 0 is the header, and the rows follow HomeActivity.onNavItemSelected.
 */
data class ItemNav(
    val isHeader: Boolean,
    val img: Int,
    val title: String,
    var isChecked: Boolean = false
) {
    companion object {
        val navMenuItems = arrayListOf(
            ItemNav(true, 0, ""),
            ItemNav(false, R.drawable.ic_nav_home, "Home", true),
            ItemNav(false, R.drawable.ic_nav_apps, "Other Apps"),
            ItemNav(false, R.drawable.ic_nav_share, "Share"),
            ItemNav(false, R.drawable.ic_nav_about, "About")
        )
    }
}
