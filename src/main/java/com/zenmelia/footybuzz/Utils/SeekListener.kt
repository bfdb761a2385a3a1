package com.zenmelia.footybuzz.Utils

interface SeekListener {
    // Seek duration is given in seconds, negative for backward
    fun onSeek(seekDuration: Int)

    fun onSingleTap()
}
