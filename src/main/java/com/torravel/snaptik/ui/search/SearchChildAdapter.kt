/*
 * Shows search results as a grid of video covers with native ad cells mixed in, where a null entry
 * in the backing list marks an ad slot. showData builds the list: it caps the results, scatters
 * null slots when ads are loaded, and then either appends or replaces. getItemViewType maps null
 * entries to AdViewHolder and the rest to SearchItemViewHolder. updateProgress finds a row by its
 * download URL, stores the percentage on the item so a later rebind shows it again, and updates
 * the visible holder in place. Taps on a row are passed out through FeedListener.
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
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.torravel.snaptik.R
import com.torravel.snaptik.data.jaony.ItemJaonyInfo
import com.torravel.snaptik.extension.setDebouncedOnClickListener
import com.torravel.snaptik.extension.setImage
import com.torravel.snaptik.util.RemoteConfigHelper
import com.torravel.snaptik.util.getDownloadUrl
import com.torravel.snaptik.util.getPlayUrl
import java.util.Random
import kotlin.math.min

class SearchChildAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var listener: FeedListener? = null
    /**
     * Shared by every ad cell; each bind picks one ad from it at random, so the same ad can appear
     * in more than one slot.
     */
    var nativeAds: MutableList<NativeAd> = mutableListOf()
    private val listFeed: MutableList<ItemJaonyInfo?> = arrayListOf()

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            SearchItemViewHolder(
                LayoutInflater.from(container.context).inflate(R.layout.item_search, container, false)
            )
        } else {
            AdViewHolder(
                LayoutInflater.from(container.context).inflate(R.layout.item_search_ad, container, false)
            )
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Type 1 (ad) is chosen only for null entries, and the values returned here must match the
        // checks in onCreateViewHolder.
        return if (listFeed[position] == null) 1 else 0
    }

    override fun getItemCount(): Int {
        return listFeed.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SearchItemViewHolder) {
            holder.bindData(listFeed[position])
        } else if (holder is AdViewHolder) {
            holder.bindData()
        }
    }

    fun showData(data: List<ItemJaonyInfo>, isLoadMore: Boolean) {
        val listShow = arrayListOf<ItemJaonyInfo?>()
        // At most 18 results are shown per call, so each load-more page adds no more than 18 items
        // plus up to three ad slots.
        val maxSize = min(data.size, 18)
        listShow.addAll(data.subList(0, maxSize))
        if (nativeAds.isNotEmpty()) {
            val addEveryPosition = RemoteConfigHelper.getValueInt("android_snaptik_search_native_ads")
            // Insert an ad slot (null) at a random position inside each of the first three blocks
            (3 downTo 1).forEach { index ->
                val start = (index - 1) * addEveryPosition
                val end = index * addEveryPosition - 1
                val position = Random().nextInt(end - start + 1) + start
                // A slot that falls past the end of a short result list is dropped.
                if (listShow.size > position) {
                    Log.d("UserFeedAdapter", "add ads $position")
                    listShow.add(position, null)
                }
            }
        }
        if (isLoadMore) {
            val oldSize = listFeed.size
            this.listFeed.addAll(listShow)
            // Only the new range is announced, so rows already on screen are not rebound.
            notifyItemRangeInserted(oldSize, listShow.size)
        } else {
            this.listFeed.clear()
            this.listFeed.addAll(listShow)
            notifyDataSetChanged()
        }
    }

    fun updateProgress(recyclerView: RecyclerView, downloadUrl: String, progress: Int) {
        // Matches either the raw play address or the derived download URL, because callers may
        // report progress under either form. If nothing matches, the index is -1.
        val index =
            this.listFeed.indexOfFirst {
                (it?.video?.playAddr == downloadUrl) ||
                    (getDownloadUrl(it?.video?.id, it?.video?.playAddr) == downloadUrl)
            }
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(index)
        // This guard skips the -1 "not found" case. Ad slots are null and are skipped by the safe
        // call.
        if (index in 0 until this.listFeed.size) {
            this.listFeed[index]?.progress = progress
        }
        if (viewHolder != null) (viewHolder as? SearchItemViewHolder)?.updateProgress(progress)
    }

    inner class SearchItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindData(item: ItemJaonyInfo?) {
            itemView.findViewById<ImageView>(R.id.ivCover)
                ?.setImage(item?.video?.dynamicCover)
            updateProgress(item?.progress ?: 0)

            itemView.setDebouncedOnClickListener {
                listener?.onPlayVideo(getPlayUrl(item?.video))
            }

            itemView.findViewById<View>(R.id.ivMore)?.setDebouncedOnClickListener {
                listener?.onClickMore(it, item)
            }
        }

        fun updateProgress(progress: Int) {
            val progressBar = itemView.findViewById<ProgressBar>(R.id.progress)
            // 0 and 100 both hide the bar, so it shows only while a download is in progress.
            if (progress in 1..99) {
                progressBar.visibility = View.VISIBLE
                progressBar.progress = progress
            } else {
                progressBar.visibility = View.GONE
            }
        }
    }

    inner class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData() {
            val layoutRoot = itemView.findViewById<FrameLayout>(R.id.layoutRoot)
            val inflater =
                layoutRoot.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val parentView =
                inflater.inflate(R.layout.native_ads_view_search, null)
            val adView = parentView.findViewById<NativeAdView>(R.id.nativeAdView)
            // The old ad view is removed before the early return, so a recycled cell never shows a
            // stale ad when the list of ads is empty.
            layoutRoot.removeAllViews()
            if (nativeAds.isEmpty()) return
            val nativeAd = nativeAds.random()
            adView.setNativeAd(nativeAd)
            parentView.findViewById<ImageView>(R.id.ivCover)
                ?.setImage(nativeAd.images.firstOrNull()?.uri?.toString())
            // The cover image acts as the ad's click target.
            adView.callToActionView = parentView.findViewById(R.id.ivCover)
            layoutRoot.addView(parentView)
        }
    }

    interface FeedListener {
        fun onPlayVideo(url: String?)
        fun onClickMore(view: View?, info: ItemJaonyInfo?)
    }
}
