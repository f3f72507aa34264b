/*
 * Feeds a fragment pager with a single child fragment, created once in init with the for-you flag
 * in its arguments; only the current page is resumed.
 */
package com.torravel.snaptik.ui.trending

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.torravel.snaptik.R

class TrendAdapter(val context: Context, fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Filled once in init with one fragment, so getCount returns 1 and getItem is only asked for
     * position 0.
     */
    private var fragments: MutableList<TrendChildFragment> = mutableListOf()

    init {
        val bundle = Bundle().apply {
            putBoolean("trend_is_tab_for_you", true)
        }
        fragments.add(TrendChildFragment().apply { arguments = bundle })
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return if (position == 0) context.getString(R.string.title_trend_for_you)
        else context.getString(R.string.title_trend_recommend)
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

}
