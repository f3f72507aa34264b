/*
 * Hosts the trending pager. The adapter is built in onViewCreated on the child fragment manager,
 * so its pages belong to this fragment and are rebuilt with its view.
 */
package com.torravel.snaptik.ui.trending

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.torravel.snaptik.R

/**
 * The trending page: TrendAdapter's for-you feed in a pager.
 */
class TrendFragment : Fragment() {
    private var adapter: TrendAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_trend, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = TrendAdapter(requireContext(), childFragmentManager)
        view.findViewById<ViewPager>(R.id.viewPager).adapter = adapter
    }

    /**
     * Forwards to page 0 only, and does nothing before onViewCreated, while adapter is still null,
     * or when that page is not a TrendChildFragment.
     */
    fun setDidInit() {
        (adapter?.getItem(0) as? TrendChildFragment)?.setDidInit()
    }
}
