/*
 * Plain data holder for one match, tying its teams and league to a list of Source entries.
 */
package com.zenmelia.footybuzz.Models

import java.util.ArrayList

/**
 * Only highlightsUrl has a default value; every other argument must be passed.
 */
data class Game (
        var leagueName: String,
        var leagueIcon: String,
        var teamOneName: String,
        var teamTwoName: String,
        var teamOneIcon: String,
        var teamTwoIcon: String,
        var matchTime: Long,
        var matchVenue: String,
        var mScores: String,
        var highlightsUrl: String = "",
        var sources: ArrayList<Source>,
        var isLive: Boolean,
        var image: String
)
