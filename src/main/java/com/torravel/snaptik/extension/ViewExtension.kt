/*
 * View helpers: one routes clicks through DebouncedOnClickListener, and makeLinks turns each given
 * substring of a TextView's text into an underlined clickable span that calls its paired listener.
 */
package com.torravel.snaptik.extension

import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.torravel.snaptik.util.DebouncedOnClickListener

fun View.setDebouncedOnClickListener(onClick: (View) -> Unit) {
    setOnClickListener(object : DebouncedOnClickListener() {
        override fun onDebouncedClick(v: View?) {
            // A null view is ignored, so onClick only ever receives a non-null View.
            v?.let {
                onClick.invoke(v)
            }
        }
    })
}

fun TextView.makeLinks(vararg links: Pair<String, View.OnClickListener>) {
    try {
        val spannableString = SpannableString(this.text)
        for (link in links) {
            val clickableSpan = object : ClickableSpan() {
                override fun updateDrawState(textPaint: TextPaint) {
                    textPaint.color = textPaint.linkColor
                    textPaint.isUnderlineText = true
                }

                override fun onClick(view: View) {
                    // Setting the selection to 0 clears the highlight LinkMovementMethod leaves on
                    // the tapped span; the cast assumes the clicked view is a TextView holding
                    // Spannable text.
                    Selection.setSelection((view as TextView).text as Spannable, 0)
                    view.invalidate()
                    link.second.onClick(view)
                }
            }
            // Only the first occurrence is linked; if the substring is missing, indexOf gives -1
            // and setSpan throws IndexOutOfBoundsException, caught below, so the remaining links
            // are skipped and the text is left unchanged.
            val startIndexOfLink = this.text.toString().indexOf(link.first)
            spannableString.setSpan(
                clickableSpan, startIndexOfLink, startIndexOfLink + link.first.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // Without LinkMovementMethod, taps would not reach the clickable spans.
        this.movementMethod = LinkMovementMethod.getInstance()
        this.setText(spannableString, TextView.BufferType.SPANNABLE)
    } catch (e: IndexOutOfBoundsException) {
        e.printStackTrace()
    }

}
