/*
 * A RecyclerView adapter feeds a ViewPager2 of trending videos, binding each item's author,
 * description and music text and sending share, download and user taps to a TrendingListener. Each
 * holder owns at most one ExoPlayer, whose stream URL joins the remote-config download host and
 * the video id. The pager's owner calls initPlayer to start the current page and release the
 * others. Detaching a holder also releases its player. The adapter-wide flags isReload and isInit
 * change the next playback start: a reload starts the first item on its next bind, and the very
 * first start request is ignored.
 */
package com.torravel.snaptik.ui.trending

import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.get
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import android.widget.ImageView
import com.torravel.snaptik.R
import com.torravel.snaptik.bus.BusHelper
import com.torravel.snaptik.data.jaony.ItemJaonyInfo
import com.torravel.snaptik.extension.setAvatar
import com.torravel.snaptik.extension.setDebouncedOnClickListener
import com.torravel.snaptik.util.RemoteConfigHelper
import java.net.ConnectException

class TrendingAdapter : RecyclerView.Adapter<TrendingAdapter.TrendingViewHolder>() {

    val listTrending = ArrayList<ItemJaonyInfo>()

    var isReload = false
    var listener: TrendingListener? = null

    /**
     * A load-more appends the data and announces only the new range, so with 10 items and 5 more
     * it calls notifyItemRangeInserted(10, 5). Any other call replaces the whole list and records
     * isReload for the next bind.
     */
    fun showData(data: List<ItemJaonyInfo>, isReload: Boolean, isLoadMore: Boolean) {
        if (isLoadMore) {
            val currenIdx = listTrending.size
            listTrending.addAll(data)
            notifyItemRangeInserted(currenIdx, data.size)
        } else {
            this.isReload = isReload
            listTrending.clear()
            notifyDataSetChanged()
            listTrending.addAll(data)
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(container: ViewGroup, viewType: Int): TrendingViewHolder {
        return TrendingViewHolder(
            LayoutInflater.from(container.context).inflate(R.layout.item_trending, container, false)
        )
    }

    override fun getItemCount(): Int {
        return listTrending.size
    }

    override fun onBindViewHolder(holder: TrendingViewHolder, position: Int) {
        holder.bindData(listTrending[position])
    }

    // A holder that leaves the window stops its player, whether or not a lookup still finds it.
    override fun onViewDetachedFromWindow(holder: TrendingViewHolder) {
        holder.releasePlayer()
    }

    /**
     * this[0] is the pager's first child, taken as its inner RecyclerView. Positions with no
     * laid-out holder give null and are skipped.
     */
    fun releaseAllPlayer(viewPager2: ViewPager2?) {
        viewPager2?.apply {
            (1..listTrending.size).forEach { index ->
                ((this[0] as? RecyclerView)?.findViewHolderForAdapterPosition(index - 1) as? TrendingViewHolder)?.releasePlayer()
            }
        }
    }

    // The first player start request is skipped
    var isInit = true

    /**
     * Only the holder at currentItem gets a start request, and every other laid-out holder is
     * released. With currentItem 2 of 5 items, positions 0, 1, 3 and 4 are released and position 2
     * starts.
     */
    fun initPlayer(viewPager2: ViewPager2?) {
        viewPager2?.apply {
            (1..listTrending.size).forEach { index ->
                if ((index - 1) == currentItem) {
                    ((this[0] as? RecyclerView)?.findViewHolderForAdapterPosition(index - 1) as? TrendingViewHolder)?.apply {
                        initPlayer("${RemoteConfigHelper.getValueString("android_snaptik_download_host")}/aweme/v1/play/?video_id=${listTrending[index - 1]?.video?.id ?: ""}")
                    }
                } else {
                    ((this[0] as? RecyclerView)?.findViewHolderForAdapterPosition(index - 1) as? TrendingViewHolder)?.releasePlayer()
                }
            }
        }
    }

    inner class TrendingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * A null player means nothing is playing. isPlay holds the state that a tap toggles.
         */
        private var player: SimpleExoPlayer? = null
        private var isPlay = false
        /**
         * These getters run findViewById on every access rather than caching the view.
         */
        private val layoutClick: View get() = itemView.findViewById(R.id.layoutClick)
        private val ivPlay: View get() = itemView.findViewById(R.id.ivPlay)
        private val ivAvatar: ImageView get() = itemView.findViewById(R.id.ivAvatar)
        private val tvAuthorId: TextView get() = itemView.findViewById(R.id.tvAuthorId)
        private val tvDesc: TextView get() = itemView.findViewById(R.id.tvDesc)
        private val tvMusic: TextView get() = itemView.findViewById(R.id.tvMusic)
        private val ivShare: View get() = itemView.findViewById(R.id.ivShare)
        private val ivDownload: View get() = itemView.findViewById(R.id.ivDownload)
        private val exoPlayer: PlayerView get() = itemView.findViewById(R.id.exoPlayer)

        fun bindData(info: ItemJaonyInfo?) = with(itemView) {
            // A tap flips playWhenReady and the play icon together. With no player, only the flag
            // and the icon change.
            layoutClick.setOnClickListener {
                isPlay = !isPlay
                player?.playWhenReady = isPlay
                ivPlay.visibility = if (isPlay) View.GONE else View.VISIBLE
            }

            ivAvatar.setAvatar(info?.author?.avatarThumb)
            tvAuthorId.text = info?.author?.uniqueId
            tvDesc.text = Html.fromHtml("${info?.desc}<font color='#FFFFFF'> by </font>${info?.author?.nickname}")
            tvMusic.text = info?.music?.title
            tvMusic.isSelected = true

            ivShare.setDebouncedOnClickListener {
                listener?.onShare("${RemoteConfigHelper.getValueString("android_snaptik_download_host")}/aweme/v1/play/?video_id=${info?.video?.id ?: ""}")
            }

            ivDownload.setDebouncedOnClickListener {
                listener?.onDownload(info)
            }

            tvAuthorId.setDebouncedOnClickListener {
                info?.author?.uniqueId?.let { uniqueId ->
                    listener?.onClickUser(uniqueId)
                }
            }

            // isReload belongs to the adapter, so the first holder bound after a reload clears it.
            // That holder then starts the first list item's video, whatever its own position is.
            if (isReload) {
                isReload = false
                initPlayer("${RemoteConfigHelper.getValueString("android_snaptik_download_host")}/aweme/v1/play/?video_id=${listTrending.firstOrNull()?.video?.id ?: ""}")
            }
        }

        fun initPlayer(url: String) = with(itemView) {
            // isInit is shared by all holders, so only the first request made anywhere returns
            // early without building a player.
            if (isInit) {
                isInit = false
                return@with
            }
            // If a player already exists, the url is ignored and playback stays as it is.
            if (player == null) {
                player = SimpleExoPlayer.Builder(context).build()
                exoPlayer.player = player
                val mediaItem = MediaItem.fromUri(url)
                player?.setMediaItem(mediaItem)
                isPlay = true
                player?.playWhenReady = true
                // The video loops until the player is released.
                player?.repeatMode = Player.REPEAT_MODE_ONE
                player?.prepare()
                player?.addListener(object : Player.EventListener {
                    override fun onPlayerError(error: ExoPlaybackException) {
                        super.onPlayerError(error)
                        // Only a source error caused by ConnectException triggers
                        // BusHelper.checkDns. Other errors get no further handling here.
                        when (error.type) {
                            ExoPlaybackException.TYPE_SOURCE -> {
                                val cause = error.sourceException.cause
                                if (cause is ConnectException) {
                                    BusHelper.checkDns()
                                }
                            }
                        }
                    }
                })
                ivPlay.visibility = View.GONE
            }
        }

        /**
         * This resets the flag, frees the player and shows the play icon again. With no player,
         * only the flag and the icon are reset.
         */
        fun releasePlayer() = with(itemView) {
            isPlay = false
            player?.release()
            player = null
            ivPlay.visibility = View.VISIBLE
        }
    }

    /**
     * The adapter calls these through the nullable listener, so every tap does nothing until a
     * listener is set.
     */
    interface TrendingListener {
        fun onShare(url: String)
        fun onDownload(info: ItemJaonyInfo?)
        fun onClickUser(uniqueId: String)
    }
}
