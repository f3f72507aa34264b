/*
 * Glide helpers that load any source Glide accepts into an ImageView: setImage loads it as given,
 * while setAvatar crops it to a circle and does nothing for a null source.
 */
package com.torravel.snaptik.extension

import android.annotation.SuppressLint
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

@SuppressLint("CheckResult")
fun ImageView.setImage(imgSource: Any?) {
    val options = RequestOptions()
    Glide.with(this.context).load(imgSource).apply(options).into(this)
}

@SuppressLint("CheckResult")
fun ImageView.setAvatar(imgSource: Any?) {
    if (imgSource != null) {
        val options = RequestOptions()
        Glide.with(this.context).load(imgSource).circleCrop().apply(options).into(this)
    }
}
