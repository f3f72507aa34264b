/*
 * Shows a feed of trending videos in which null list entries become ad slots, and each video row
 * owns at most one ExoPlayer. The hosting ViewPager2 drives playback: initPlayer(viewPager) starts
 * the holder on the current page and releases the other attached ones, detaching from the window
 * releases a holder, and releaseAllPlayer stops every attached one. A non-load-more showData can
 * set isReload, so the next video row bound starts a player itself. isInit is shared by all
 * holders and makes the first player request after construction do nothing. Share, download and
 * user clicks go out through listener.
 */
package com.torravel.snaptik.ui.trending

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.ads.nativead.NativeAd
import com.torravel.snaptik.R
import com.torravel.snaptik.data.jaony.ItemJaonyInfo
import com.torravel.snaptik.extension.setAvatar
import com.torravel.snaptik.extension.setDebouncedOnClickListener
import com.torravel.snaptik.ui.view.AdmobNativeViewTrend
import com.torravel.snaptik.util.getPlayUrl
import com.torravel.snaptik.util.getUrlWithSuffix

class TrendChildAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Feed rows in display order; a null entry marks an ad slot rather than a video, and
     * getItemViewType maps it to type 1.
     */
    val listTrending: ArrayList<ItemJaonyInfo?> = arrayListOf()
    /**
     * Receives share, download and user clicks; while it is null those clicks do nothing.
     */
    var listener: TrendingListener? = null
    /**
     * Set only by a non-load-more showData and cleared by the first video row bound afterwards,
     * which then starts its own player.
     */
    var isReload = false
    /**
     * Pool that each ad slot draws from at random on every bind; while it is empty, ad slots stay
     * blank.
     */
    var nativeAds: List<NativeAd> = mutableListOf()

    /**
     * Shared by all holders: the first TrendingViewHolder.initPlayer call after construction only
     * clears it and builds no player.
     */
    var isInit = true

    interface TrendingListener {
        fun onShare(url: String)
        fun onDownload(info: ItemJaonyInfo?)
        fun onClickUser(uniqueId: String)
    }

    /**
     * Load more appends and announces just the new range, e.g. 10 rows plus 5 new ones inserts
     * positions 10 to 14 and leaves isReload as it was; otherwise the list is replaced and
     * isReload is taken from the argument.
     */
    fun showData(data: List<ItemJaonyInfo?>, isReload: Boolean, isLoadMore: Boolean) {
        if (isLoadMore) {
            val positionStart = listTrending.size
            listTrending.addAll(data)
            notifyItemRangeInserted(positionStart, data.size)
        } else {
            this.isReload = isReload
            listTrending.clear()
            notifyDataSetChanged()
            listTrending.addAll(data)
            notifyDataSetChanged()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (listTrending[position] == null) {
            1 //ad
        } else {
            0 //trend
        }
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            TrendingViewHolder(
                LayoutInflater.from(container.context)
                    .inflate(R.layout.item_trending, container, false)
            )
        } else {
            AdViewHolder(
                LayoutInflater.from(container.context)
                    .inflate(R.layout.item_trending_ad, container, false)
            )
        }
    }

    override fun getItemCount(): Int {
        return listTrending.size
    }

    /**
     * The holder type picks the path; ad holders never read their list entry, which is null for
     * them.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TrendingViewHolder) {
            holder.bindData(listTrending[position])
        } else if (holder is AdViewHolder) {
            holder.bindData()
        }
    }

    // A holder that leaves the window stops its player, whether or not a lookup still finds it.
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        (holder as? TrendingViewHolder)?.releasePlayer()
    }

    inner class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindData() {
            val layoutRoot = itemView.findViewById<FrameLayout>(R.id.layoutRoot)
            layoutRoot.removeAllViews()
            if (nativeAds.isEmpty()) return
            // Drawn afresh on every bind, so a slot that is bound again may show a different ad.
            val nativeAd = nativeAds.random()
            val adView = AdmobNativeViewTrend(itemView.context)
            adView.setNativeAd(nativeAd)
            layoutRoot.addView(adView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Child 0 of the ViewPager2 is cast to RecyclerView. Holders that are not attached return null
     * and are skipped; they released their player when they were detached.
     */
    fun releaseAllPlayer(viewPager: ViewPager2?) {
        viewPager?.let {
            for (i in listTrending.indices) {
                (viewPager[0] as? RecyclerView)?.findViewHolderForAdapterPosition(i)
                    ?.let { (it as? TrendingViewHolder)?.releasePlayer() }
            }
        }
    }

    fun initPlayer(viewPager: ViewPager2?) {
        viewPager?.let {
            for (i in listTrending.indices) {
                // Only attached holders are found, so rows off screen are left as they are; the
                // current row gets the URL of its own item.
                if (i == viewPager.currentItem) {
                    (viewPager[0] as? RecyclerView)?.findViewHolderForAdapterPosition(i)
                        ?.let {
                            (it as? TrendingViewHolder)?.initPlayer(
                                getPlayUrl(listTrending[i]?.video)
                            )
                        }
                } else {
                    (viewPager[0] as? RecyclerView)?.findViewHolderForAdapterPosition(i)
                        ?.let { (it as? TrendingViewHolder)?.releasePlayer() }
                }
            }
        }
    }

    inner class TrendingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Built lazily by initPlayer and set back to null by releasePlayer, so a holder has at
         * most one player at a time.
         */
        private var player: SimpleExoPlayer? = null
        /**
         * Play state toggled by taps; when a player exists, playWhenReady is set to this value.
         */
        private var isPlay = false

        fun bindData(info: ItemJaonyInfo?) {
            /** show hidden button play*/
            itemView.findViewById<RelativeLayout>(R.id.layoutClick).setOnClickListener {
                // With no player, a tap only flips the flag and the play icon.
                isPlay = !isPlay
                player?.playWhenReady = isPlay
                itemView.findViewById<AppCompatImageView>(R.id.ivPlay).visibility =
                    if (isPlay) View.GONE
                    else View.VISIBLE
            }
            /** set avatar*/
            itemView.findViewById<AppCompatImageView>(R.id.ivAvatar)
                .setAvatar(info?.author?.avatarThumb)

            /** set id*/
            itemView.findViewById<AppCompatTextView>(R.id.tvAuthorId).text =
                info?.author?.uniqueId

            /** set desc*/
            itemView.findViewById<AppCompatTextView>(R.id.tvDesc).text =
                Html.fromHtml("${info?.desc}<font color=\'#FFFFFF\'> by </font>${info?.author?.nickname}")

            /** set music title*/
            itemView.findViewById<AppCompatTextView>(R.id.tvMusic).text = info?.music?.title
            // Selected state lets the music title scroll when the TextView uses marquee
            // ellipsizing.
            itemView.findViewById<AppCompatTextView>(R.id.tvMusic).isSelected = true

            /** set button share*/
            itemView.findViewById<AppCompatImageView>(R.id.ivShare).setDebouncedOnClickListener {
                // A missing play address is passed to getUrlWithSuffix as an empty string.
                listener?.onShare(
                    getUrlWithSuffix(
                        info?.video?.id,
                        info?.video?.playAddr ?: ""
                    )
                )
            }

            /** set button download*/
            itemView.findViewById<AppCompatImageView>(R.id.ivDownload).setDebouncedOnClickListener {
                listener?.onDownload(info)
            }

            /**set click user*/
            itemView.findViewById<AppCompatTextView>(R.id.tvAuthorId)
                .setDebouncedOnClickListener {
                    // Only a non-null uniqueId is reported.
                    info?.author?.uniqueId?.let { uniqueId -> listener?.onClickUser(uniqueId) }
                }

            // The first bind after a reload starts a player with the first list item's video,
            // whatever this holder's position.
            if (isReload) {
                isReload = false
                initPlayer(getPlayUrl(listTrending.firstOrNull()?.video))
            }
        }

        fun initPlayer(url: String) {
            // The first call after construction is used up here, so no player is built for it.
            if (isInit) {
                isInit = false
                return
            }
            // A holder that already has a player ignores the call, URL included; releasePlayer
            // must run first before a new source can load.
            if (player == null) {
                player = SimpleExoPlayer.Builder(itemView.context).build()
                itemView.findViewById<PlayerView>(R.id.exoPlayer).player = player
                val mediaItem = MediaItem.fromUri(url)
                player?.setMediaItem(mediaItem)
                isPlay = true
                player?.playWhenReady = true
                // REPEAT_MODE_ONE loops the single video; prepare comes last so loading starts
                // with the media item and flags already set.
                player?.repeatMode = Player.REPEAT_MODE_ONE
                player?.prepare()
                itemView.findViewById<AppCompatImageView>(R.id.ivPlay).visibility = View.GONE
            }
        }

        /**
         * Works with no player; it then only resets isPlay and shows the play icon.
         */
        fun releasePlayer() {
            isPlay = false
            player?.release()
            player = null
            itemView.findViewById<AppCompatImageView>(R.id.ivPlay).visibility = View.VISIBLE
        }
    }
}
