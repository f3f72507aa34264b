/*
 * Single-method callback through which a component asks its implementer to open navigation.
 */
package com.torravel.snaptik.ui.main

interface MenuListener {
    fun openNavigation()
}
