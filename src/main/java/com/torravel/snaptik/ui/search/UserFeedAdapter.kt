/*
 * Drives a feed list that mixes video items with native ad slots, where a null entry in listFeed
 * marks an ad slot. showData trims each batch to 18 items, inserts up to three null slots when ads
 * are available, then either appends the batch or replaces the list. getItemViewType and
 * onCreateViewHolder turn those nulls into AdViewHolder rows. updateProgress finds an item by its
 * download URL, stores the progress on it and refreshes the visible row. Cover taps and "more"
 * taps go out through FeedListener.
 */
package com.torravel.snaptik.ui.search

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.torravel.snaptik.R
import com.torravel.snaptik.data.jaony.ItemJaonyInfo
import com.torravel.snaptik.extension.setDebouncedOnClickListener
import com.torravel.snaptik.extension.setImage
import com.torravel.snaptik.util.RemoteConfigHelper
import java.util.Random

class UserFeedAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A null entry is an ad slot; getItemViewType and updateProgress both rely on that.
     */
    private val listFeed = ArrayList<ItemJaonyInfo?>()
    /**
     * If this is still empty when showData runs, no ad slots are inserted. Each ad row binds a
     * random entry, so one ad can appear in several slots.
     */
    var nativeAds: List<NativeAd> = arrayListOf()

    var listener: FeedListener? = null

    override fun onCreateViewHolder(
        container: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_ITEM -> {
                UserFeedViewHolder(
                    LayoutInflater.from(container.context)
                        .inflate(R.layout.item_search, container, false)
                )
            }

            else -> {
                AdViewHolder(
                    LayoutInflater.from(container.context)
                        .inflate(R.layout.item_search_ad, container, false)
                )
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (listFeed[position] == null) return TYPE_AD
        return TYPE_ITEM
    }

    override fun getItemCount(): Int = listFeed.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is UserFeedViewHolder -> holder.bindData(listFeed[position])
            is AdViewHolder -> holder.bindData()
        }
    }

    fun showData(data: List<ItemJaonyInfo>, isLoadMore: Boolean) {
        val listTempFeed = ArrayList<ItemJaonyInfo?>()
        // Items past the eighteenth in a batch are dropped.
        listTempFeed.addAll(data.subList(0, data.size.coerceAtMost(18)))

        // Insert an ad slot in each block of 6 videos
        if (nativeAds.isNotEmpty()) {
            val full = 3
            for (i in full downTo 1) {
                // The range size works out to 6 and the offset to (i-1)*6, so i=3 gives 12..17,
                // i=2 gives 6..11 and i=1 gives 0..5. Filling the highest block first keeps the
                // lower target indices unshifted. With 10 items, the i=3 slot is skipped because
                // the size check fails.
                val number = (Random().nextInt((i * 6 - 1 - (i - 1) * 6 + 1)) + (i - 1) * 6)
                if (listTempFeed.size > number) {
                    Log.d("UserFeedAdapter", "add ads $number")
                    listTempFeed.add(number, null)
                }
            }
        }

        if (isLoadMore) {
            // The appended rows start at the old size, so that is the insert position to report.
            val previousIndex = listFeed.size
            listFeed.addAll(listTempFeed)
            notifyItemRangeInserted(previousIndex, listTempFeed.size)

        } else {
            listFeed.clear()
            listFeed.addAll(listTempFeed)
            notifyDataSetChanged()
        }
    }

    fun updateProgress(recyclerView: RecyclerView, downloadUrl: String, progress: Int) {
        val index = listFeed.indexOfFirst {
            // The second form is the URL that bindData passes to onPlayVideo, so progress for a
            // download started from a tap can be matched back to its item.
            it?.video?.playAddr == downloadUrl || "${RemoteConfigHelper.getValueString("android_snaptik_download_host")}/aweme/v1/play/?video_id=${it?.video?.id}" == downloadUrl
        }
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(index)
        if (index >= 0 && listFeed.size > index) {
            // Saving the progress on the item lets bindData restore the bar after the row is
            // recycled.
            listFeed[index]?.progress = progress
        }
        viewHolder?.let {
            (it as? UserFeedViewHolder)?.updateProgress(progress)
        }
    }

    inner class UserFeedViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bindData(info: ItemJaonyInfo?) {
            itemView.findViewById<ImageView>(R.id.ivCover).setImage(info?.video?.dynamicCover)
            // A missing progress value counts as 0, which hides the bar.
            updateProgress(info?.progress ?: 0)

            itemView.setDebouncedOnClickListener {
                listener?.onPlayVideo("${RemoteConfigHelper.getValueString("android_snaptik_download_host")}/aweme/v1/play/?video_id=${info?.video?.id ?: ""}")
            }

            itemView.findViewById<AppCompatImageView>(R.id.ivMore).setDebouncedOnClickListener {
                listener?.onClickMore(it, info)
            }
        }

        fun updateProgress(progress: Int) {
            // The bar shows only for 1..99; 0 and 100 hide it, so rows not downloading and rows
            // that have finished look the same.
            if (progress in 1..99) {
                itemView.findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE
                itemView.findViewById<ProgressBar>(R.id.progress).progress = progress
            } else {
                itemView.findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
            }
        }
    }

    inner class AdViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bindData() {
            val adContainer = itemView.findViewById<FrameLayout>(R.id.layoutRoot)
            val layoutInflater = adContainer.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            val adView = layoutInflater.inflate(R.layout.native_ads_view, null)
            val nativeAdView = adView.findViewById<NativeAdView>(R.id.nativeAdView)
            // This clears any ad view left by an earlier bind of this recycled row. When there are
            // no ads, the slot stays empty.
            adContainer.removeAllViews()

            if (nativeAds.isNullOrEmpty()) return

            val nativeAd = nativeAds.random()
            nativeAdView.setNativeAd(nativeAd)
            adView.findViewById<ImageView>(R.id.ivCover).setImage(nativeAd.images.firstOrNull()?.uri?.toString())

            // Making the cover image the call-to-action view lets taps on it count as ad clicks.
            nativeAdView.callToActionView = adView.findViewById(R.id.ivCover)
            adContainer.addView(adView)
        }
    }

    interface FeedListener {
        fun onClickMore(view: View, info: ItemJaonyInfo?)
        fun onPlayVideo(url: String)
    }

    companion object {
        /**
         * Ad slots are rows whose listFeed entry is null.
         */
        const val TYPE_AD = 1
        const val TYPE_ITEM = 0
    }
}
