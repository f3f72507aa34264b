/*
 * Shows a store list in a RecyclerView, and each entry's title picks its row kind: "Title" gives a
 * header, "Bottom" gives a footer with a start button and a policy link, and anything else gives a
 * product row. In subscription mode (isSub), tapping a product row only stores its position as the
 * selection and redraws every row, so the tick and the footer button follow it. The footer button
 * then passes the selected item to the listener. Outside that mode, each row's price passes its
 * own item straight to the listener.
 */
package com.torravel.snaptik.ui.store

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.SkuDetails
import com.torravel.snaptik.R
import com.torravel.snaptik.extension.setDebouncedOnClickListener

class StoreAdapter(
    private val data: MutableList<StoreItem>,
    private val listener: StoreListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Adapter position of the selected product row. -1 means nothing is selected, which dims and
     * disables the footer button.
     */
    private var currentPosition: Int = -1
    /**
     * Chooses the product layout when a row is inflated and the branch used when it is bound, so
     * each layout must hold the views its branch looks up.
     */
    var isSub = true

    companion object {
        private const val TYPE_TITLE = 0
        private const val TYPE_ITEM = 1
        private const val TYPE_BOTTOM = 2
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_TITLE -> {
                TitleViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_store_title,
                        parent,
                        false
                    )
                )
            }
            TYPE_BOTTOM -> {
                BottomViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.item_store_bottom,
                        parent,
                        false
                    )
                )
            }
            else -> {
                StoreViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        if (isSub) R.layout.item_store_sub else R.layout.item_store,
                        parent,
                        false
                    )
                )
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The row kind comes only from the title text, so a product titled "Title" or "Bottom"
        // renders as a header or footer. A null title gives a product row.
        return when (data[position].title) {
            "Title" -> {
                TYPE_TITLE
            }
            "Bottom" -> {
                TYPE_BOTTOM
            }
            else -> {
                TYPE_ITEM
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is StoreViewHolder) {
            holder.bindData(data[position])
        } else if (holder is TitleViewHolder) {
            holder.bindData()
        } else if (holder is BottomViewHolder) {
            holder.bindData()
        }
    }

    /**
     * Refills the backing list in place and redraws every row. currentPosition is not reset, so an
     * earlier selection index carries over to the new items.
     */
    fun setData(list: List<StoreItem>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Tap callbacks: a product choice, which comes from the footer button or a coin row's price,
     * and the policy link.
     */
    interface StoreListener {
        fun onClickItem(item: StoreItem)
        fun onClickPolicy()
    }


    inner class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData() {

        }
    }

    inner class BottomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData() {
            // The footer state is set again on each bind. It stays current because selecting a row
            // calls notifyDataSetChanged, which also rebinds the footer.
            if (currentPosition == -1) {
                itemView.findViewById<AppCompatTextView>(R.id.tvStartSubscription).alpha = 0.5f
                itemView.findViewById<AppCompatTextView>(R.id.tvStartSubscription).isClickable = false
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tvStartSubscription).alpha = 1f
                itemView.findViewById<AppCompatTextView>(R.id.tvStartSubscription).isClickable = true
            }

            itemView.findViewById<AppCompatTextView>(R.id.tvStartSubscription).setDebouncedOnClickListener {
                // Stops a stale index from reaching the listener. For example, if currentPosition
                // is 3 and setData shrinks data to 2 items, a tap sends nothing.
                if (data.size > currentPosition && currentPosition >= 0) {
                    listener.onClickItem(data[currentPosition])
                }
            }
            itemView.findViewById<AppCompatTextView>(R.id.tvPolicy).setDebouncedOnClickListener {
                listener.onClickPolicy()
            }
        }
    }

    inner class StoreViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData(storeItem: StoreItem) {
            val context = itemView.context
            val skuDetails = storeItem.skuDetails
            if (isSub) {

                // Only the row whose adapterPosition equals the stored selection shows the tick
                // and the selected background.
                itemView.findViewById<AppCompatImageView>(R.id.ivTick).visibility =
                    if (currentPosition == adapterPosition) View.VISIBLE else View.GONE
                itemView.findViewById<LinearLayout>(R.id.layoutInfo).isSelected = currentPosition == adapterPosition
                // The trial length in days fills the name string. For example, "P1W" becomes 7.
                itemView.findViewById<AppCompatTextView>(R.id.tvName).text =
                    context.getString(R.string.premium_trial, getFreeTrial(skuDetails?.freeTrialPeriod ?: "").toString())
                itemView.findViewById<AppCompatTextView>(R.id.tvPriceSub).text = context.getString(
                    R.string.premium_price,
                    skuDetails?.price ?: "", getPeriodText(context,skuDetails)
                )
                // Stores this row as the selection and rebinds every row, so the old tick clears
                // and the footer button turns on.
                itemView.setDebouncedOnClickListener {
                    currentPosition = adapterPosition
                    notifyDataSetChanged()
                }
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.ivCoin).visibility = View.VISIBLE
                // A null coin count shows as 0.
                itemView.findViewById<AppCompatTextView>(R.id.tvCoin).text = context.getString(R.string.coin_value, (storeItem.coin ?: 0).toString())
                itemView.findViewById<AppCompatTextView>(R.id.tvPrice).text = skuDetails?.price ?: ""
                itemView.findViewById<AppCompatTextView>(R.id.tvPrice).setDebouncedOnClickListener {
                    listener.onClickItem(storeItem)
                }
            }
        }

        // Reads a period such as "P3D" or "P1W" and returns its length in days, 0 if it can't be parsed
        private fun getFreeTrial(freeTrialPeriod: String): Int {
            return try {
                if (freeTrialPeriod.substring(2, 3) == "W") {
                    (freeTrialPeriod.substring(1, 2).toInt()) * 7
                } else {
                    (freeTrialPeriod.substring(1, 2).toInt())
                }
            } catch (e: Exception) {
                // A period shorter than three characters, such as the empty string used when
                // skuDetails is null, makes substring throw and ends here.
                0
            }
        }

        /**
         * Maps the product id to a period label. Any id other than the monthly and three-month
         * ones reads as one week, and null details give an empty label.
         */
        private fun getPeriodText(context: Context,skuDetails: SkuDetails?): String {
            if (skuDetails == null)return ""
            return context.getString(when (skuDetails.sku) {
                "com.jaony.snaptik.subscription.monthly" ->{
                    R.string.one_month
                }
                "com.jaony.snaptik.subscription.3months" -> {
                    R.string.three_month
                }
                else -> {
                    R.string.one_week
                }
            })
        }
    }
}
