/*
 * Holds billing details or a coin count, with the title that picks the row kind.
 */
package com.torravel.snaptik.ui.store

import com.android.billingclient.api.SkuDetails

class StoreItem(
    var skuDetails: SkuDetails? = null,
    var coin: Int? = null,
    var type: Int = 0,
    var title: String? = null
)
