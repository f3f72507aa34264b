/*
 * Base for interactors: gives subclasses a PreferenceHelper built on first use from the
 * constructor context, and the shared ApiEndPoint fetched lazily from MyApplication.
 */
package com.torravel.snaptik.interactor

import android.content.Context
import com.torravel.snaptik.MyApplication
import com.torravel.snaptik.api.ApiEndPoint
import com.torravel.snaptik.api.helper.PreferenceHelper

open class BaseInteractor(context: Context) {
    protected val preferenceHelper: PreferenceHelper by lazy {
        PreferenceHelper(context)
    }

    protected val apiEndPoint: ApiEndPoint by lazy {
        MyApplication.getApiEndPoint()
    }
}
