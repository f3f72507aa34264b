/*
 * Shows the tutorial layout; its only wired control is the back button, which finishes the
 * activity.
 */
package com.torravel.snaptik.ui.tutorial

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.torravel.snaptik.R
import com.torravel.snaptik.extension.setDebouncedOnClickListener

/**
 * The steps to download a video.
 */
class TutorialActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set first, or findViewById finds no ivBack and the click setup fails.
        setContentView(R.layout.activity_tutorial)
        findViewById<AppCompatImageView>(R.id.ivBack).setDebouncedOnClickListener {
            finish()
        }
    }
}
