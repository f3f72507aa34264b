package com.torravel.snaptik.ui.search

import android.content.Context
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.torravel.snaptik.R

/**
 * Three search pages: challenge (type 0), music (1) and user (2); getItem always returns the same
 * instance for a position, or the page that the pager restored in its place.
 */
class SearchAdapter(private val context: Context, fragmentManager: FragmentManager) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val titles = arrayOf(R.string.tab_challenge, R.string.tab_music, R.string.tab_user)
    private val fragments = titles.indices.map { type ->
        SearchChildFragment().apply { arguments = bundleOf("type_search" to type) }
    }.toMutableList()

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also { fragments[position] = it as SearchChildFragment }

    override fun getCount() = fragments.size

    override fun getPageTitle(position: Int): CharSequence = context.getString(titles[position])
}
