/*
 * Presents a row of platform tabs and highlights at most one of them through each TextView's
 * selected state. Clicks are reported as a Type. initView collects the tabs found in the layout
 * and selects tabTiktok by default. A click selects the clicked tab and then calls the listener
 * given to setOnTypeSelected. setSelectedTab changes the highlight from code without calling that
 * listener.
 */
package com.torravel.snaptik.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.torravel.snaptik.Constant.Type
import com.torravel.snaptik.R
import com.torravel.snaptik.extension.setDebouncedOnClickListener

class ViewSelected : LinearLayout {

    /**
     * Holds only the tabs the layout actually contains, in the order Tiktok, Instagram, Facebook,
     * Twitter. selectTab and setSelectedTab act on this list alone.
     */
    private val listTab = mutableListOf<TextView>()

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView()
    }

    /**
     * Stays null until setOnTypeSelected is called, so earlier clicks still move the highlight but
     * notify no one.
     */
    private var onTypeSelected: ((Type) -> Unit)? = null

    fun setOnTypeSelected(onTypeSelected: (type: Type) -> Unit) {
        this.onTypeSelected = onTypeSelected
    }

    /**
     * A null type keeps the current selection. A label "Instagram" upper-cases to "INSTAGRAM" and
     * matches Type.INSTAGRAM, while a type with no matching label changes nothing.
     */
    fun setSelectedTab(type: Type?) {
        if (type == null) return
        // Tabs are matched by their upper-cased label against the type name
        listTab.forEach {
            val typeTab = it.text.toString().uppercase()
            if (typeTab == type.name) {
                selectTab(it.id)
            }
        }
    }

    private fun initView() {
        LinearLayout.inflate(context, R.layout.layout_view_selected, this)

        findViewById<TextView>(R.id.tabTiktok)?.let { tiktok ->
            listTab.add(tiktok)
            tiktok.setDebouncedOnClickListener {
                selectTab(it?.id)
                onTypeSelected?.invoke(Type.TIKTOK)
            }
        }
        findViewById<TextView>(R.id.tabInstagram)?.let { instagram ->
            listTab.add(instagram)
            instagram.setDebouncedOnClickListener {
                selectTab(it?.id)
                onTypeSelected?.invoke(Type.INSTAGRAM)
            }
        }
        findViewById<TextView>(R.id.tabFacebook)?.let { facebook ->
            listTab.add(facebook)
            facebook.setDebouncedOnClickListener {
                selectTab(it?.id)
                onTypeSelected?.invoke(Type.FACEBOOK)
            }
        }
        findViewById<TextView>(R.id.tabTwitter)?.let { twitter ->
            listTab.add(twitter)
            twitter.setDebouncedOnClickListener {
                selectTab(it?.id)
                onTypeSelected?.invoke(Type.TWITTER)
            }
        }
        selectTab(R.id.tabTiktok)
    }

    /**
     * Selects the tab whose id matches and deselects all others. A null id deselects every tab.
     */
    private fun selectTab(selectedViewId: Int?) {
        listTab.forEach {
            it.isSelected = selectedViewId != null && it.id == selectedViewId
        }
    }
}
