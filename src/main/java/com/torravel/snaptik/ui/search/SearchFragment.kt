/*
 * Hosts a three-page, tab-driven search screen that shares one search box across its pages. Each
 * page keeps its own last query in listSearch, and that text is put back into the box whenever the
 * page changes. Submitting from the keyboard sends the query to the current page's
 * SearchChildFragment, and searchUser jumps straight to the third page with a given id. On resume
 * and on every page change, checkRefresh reloads the first two pages once the stored fetch time is
 * old enough. preferenceHelper is created in onAttach, before any of these callbacks can read it.
 */
package com.torravel.snaptik.ui.search

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.torravel.snaptik.R
import com.torravel.snaptik.api.helper.PreferenceHelper
import com.torravel.snaptik.ui.view.LockedViewPager

class SearchFragment : Fragment() {

    private var adapter: SearchAdapter? = null
    private lateinit var preferenceHelper: PreferenceHelper

    /**
     * One entry per page, indexed by ViewPager position, so its size must match the page count of
     * SearchAdapter.
     */
    private val listSearch = arrayOf("", "", "")

    override fun onAttach(context: Context) {
        super.onAttach(context)
        preferenceHelper = PreferenceHelper(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = SearchAdapter(requireContext(), childFragmentManager)
        requireView().findViewById<LockedViewPager>(R.id.viewPager)?.adapter = adapter
        // A limit of 2 keeps all three pages alive, so getItem lookups and child state stay valid
        // while the user switches tabs.
        requireView().findViewById<LockedViewPager>(R.id.viewPager)?.offscreenPageLimit = 2
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            ?.setupWithViewPager(requireView().findViewById(R.id.viewPager))
        requireView().findViewById<LockedViewPager>(R.id.viewPager)
            ?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    // Putting back the saved query and moving the cursor to its end lets each tab
                    // keep its own search text in the one shared box.
                    requireView().findViewById<AppCompatEditText>(R.id.edtSearch)
                        ?.setText(listSearch[position])
                    requireView().findViewById<AppCompatEditText>(R.id.edtSearch)
                        ?.setSelection(listSearch[position].length)
                    // Positions other than 0 and 1 get the user-search hint.
                    when (position) {
                        0 -> requireView().findViewById<AppCompatEditText>(R.id.edtSearch)
                            .setHint(R.string.hint_search_challenge)
                        1 -> requireView().findViewById<AppCompatEditText>(R.id.edtSearch)
                            .setHint(R.string.hint_search_music)
                        else -> requireView().findViewById<AppCompatEditText>(R.id.edtSearch)
                            .setHint(R.string.hint_search_user)
                    }
                    // Switching pages also triggers the hourly staleness check, not only resuming
                    // the screen.
                    checkRefresh()
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
        requireView().findViewById<AppCompatEditText>(R.id.edtSearch)?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val query =
                    requireView().findViewById<AppCompatEditText>(R.id.edtSearch).text.toString().trim()
                // Blank or whitespace-only input is ignored, and then listSearch keeps its
                // previous value.
                if (query.length > 0) {
                    val index = requireView().findViewById<LockedViewPager>(R.id.viewPager).currentItem
                    val fragment = adapter?.getItem(index)
                    (fragment as? SearchChildFragment)?.search(query, false)
                    // Saved after the search runs, so when the user comes back to this tab the box
                    // shows what was last submitted on it.
                    listSearch[index] = query
                }
            }
            // Returning false leaves the editor action unconsumed, so the default keyboard
            // handling still runs.
            return@setOnEditorActionListener false
        }
        // Icons are set only for the first two tabs; the third tab keeps whatever its layout or
        // adapter provides.
        requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)
            ?.setIcon(R.drawable.segment_video_select)
        requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)
            ?.setIcon(R.drawable.segment_music)
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Only the first two tabs swap between selected and plain icons; selecting the
                    // third tab leaves both icons as they were.
                    when (tab?.position) {
                        0 -> {
                            requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)
                                ?.setIcon(R.drawable.segment_video_select)
                            requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)
                                ?.setIcon(R.drawable.segment_music)
                        }
                        1 -> {
                            requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)
                                ?.setIcon(R.drawable.segment_video)
                            requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)
                                ?.setIcon(R.drawable.segment_music_select)
                        }
                    }
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }
            })
    }

    override fun onResume() {
        super.onResume()
        checkRefresh()
    }

    // Reload the first two tabs when the last search fetch is at least an hour old
    private fun checkRefresh() {
        val current = System.currentTimeMillis()
        // The threshold is 60 * 60 * 1000 = 3,600,000 ms. Nothing here updates lastFetchSearch, so
        // the reloads repeat on each check until something else writes a newer time.
        if (current - preferenceHelper.lastFetchSearch >= 60 * 60 * 1000) {
            (adapter?.getItem(0) as? SearchChildFragment)?.reload()
            (adapter?.getItem(1) as? SearchChildFragment)?.reload()
        }
    }

    fun searchUser(uniqueId: String) {
        // Stored before switching pages because setting currentItem can fire onPageSelected, which
        // copies listSearch[2] into the search box.
        listSearch[2] = uniqueId
        requireView().findViewById<LockedViewPager>(R.id.viewPager)?.currentItem = 2
        requireView().findViewById<AppCompatEditText>(R.id.edtSearch)?.setText(listSearch[2])
        requireView().findViewById<AppCompatEditText>(R.id.edtSearch)
            ?.setSelection(listSearch[2].length)
        (adapter?.getItem(2) as? SearchChildFragment)?.search(uniqueId, false)
    }
}
