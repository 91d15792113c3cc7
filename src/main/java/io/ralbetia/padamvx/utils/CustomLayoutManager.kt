/*
 * Holds RecyclerView layout managers that refuse vertical scrolling, leaving all scrolling to the
 * page that contains the list.
 */
package io.ralbetia.padamvx.utils

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * Layout managers for lists laid out in full inside a scrolling page: they never scroll
 * themselves.
 */
object CustomLayoutManager {

    class NoScrollLinearLayoutManager(context: Context) : LinearLayoutManager(context) {
        override fun canScrollVertically() = false
    }

    /**
     * Only vertical scrolling is turned off, so a grid with horizontal orientation can still
     * scroll sideways.
     */
    class NoScrollGridLayoutManager(context: Context, spanCount: Int, orientation: Int, reverseLayout: Boolean) :
        GridLayoutManager(context, spanCount, orientation, reverseLayout) {
        override fun canScrollVertically() = false
    }
}
