/*
 * Checks runtime permissions against the application context and requests them through a fragment.
 * The result comes back to that fragment with the given request code.
 */
package com.torravel.snaptik.util

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.torravel.snaptik.MyApplication

object PermissionUtil {
    /**
     * An empty argument list counts as granted.
     */
    fun hasPermissions(vararg permissions: String) = permissions.all {
        ContextCompat.checkSelfPermission(MyApplication.context, it) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermission(fragment: Fragment, permission: String, requestCode: Int) {
        fragment.requestPermissions(arrayOf(permission), requestCode)
    }
}
