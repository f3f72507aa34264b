/*
 * The Builder always yields a black background and offers no setter for another colour.
 */
package com.torravel.snaptik.ui.template

import android.graphics.Color

/**
 * Colours of a TemplateView.
 */
class NativeTemplateStyle private constructor(val backgroundColor: Int) {
    class Builder {
        fun build() = NativeTemplateStyle(Color.BLACK)
    }
}
