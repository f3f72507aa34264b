/*
 * A list of items; both the list and each entry may be null.
 */
package com.torravel.snaptik.data.jaony

data class JaonyData(val items: List<ItemJaonyInfo?>? = null)
