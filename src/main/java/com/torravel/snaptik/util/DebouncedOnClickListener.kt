package com.torravel.snaptik.util

import android.os.SystemClock
import android.view.View
import java.util.WeakHashMap

abstract class DebouncedOnClickListener() : View.OnClickListener {
    /**
     * Weak keys let discarded views be collected rather than kept alive by their stored
     * timestamps.
     */
    private val lastClickMap: MutableMap<View, Long> = WeakHashMap()

    // Ignores clicks on the same view that come within one second of the last accepted one
    override fun onClick(clickedView: View) {
        val previousClickTimestamp: Long? = lastClickMap[clickedView]
        val currentTimestamp = SystemClock.uptimeMillis()
        if (previousClickTimestamp == null || (Math.abs(currentTimestamp - previousClickTimestamp) > 1000)
        ) {
            // Only accepted clicks refresh the timestamp, so steady tapping still fires about once
            // per second.
            lastClickMap[clickedView] = currentTimestamp
            onDebouncedClick(clickedView)
        }
    }

    abstract fun onDebouncedClick(v: View?)
}
