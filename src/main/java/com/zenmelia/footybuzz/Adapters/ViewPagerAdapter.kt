/*
 * Builds Home's two pager pages on demand: getItem makes a new fragment for each position asked
 * for, with page 0 chosen by the inReview flag given at construction.
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the page on screen reach onResume.
 */
package com.zenmelia.footybuzz.Adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.zenmelia.footybuzz.Fragments.LiveFragment
import com.zenmelia.footybuzz.Fragments.NewsFragment
import com.zenmelia.footybuzz.Fragments.StandingsFragment

/**
 * Page 0 is the standings while in review, else the leagues; page 1 is the news.
 */
class ViewPagerAdapter(fm: FragmentManager, val inReview: Boolean) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int {
        return 2
    }

    override fun getItem(position: Int): Fragment {
        return when (position) {
            // Any position other than 0 gives the news page.
            0 -> if (inReview) StandingsFragment() else LiveFragment()
            else -> NewsFragment()
        }
    }
}
