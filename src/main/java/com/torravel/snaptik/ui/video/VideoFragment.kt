/*
 * Builds one list from two sources: downloads announced on the event bus, kept in memory with
 * their percent, and the saved videos from PreferenceHelper. Each bus event updates the in-memory
 * list and the progress map, and then showVideos rebuilds the whole list. Rows with a percent
 * ignore taps, and the other rows open their file through MainActivity.
 */
package com.torravel.snaptik.ui.video

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torravel.snaptik.R
import com.torravel.snaptik.api.helper.PreferenceHelper
import com.torravel.snaptik.bus.BusEvent
import com.torravel.snaptik.bus.BusHelper
import com.torravel.snaptik.data.VideoDownload
import com.torravel.snaptik.extension.setDebouncedOnClickListener
import com.torravel.snaptik.extension.setImage
import com.torravel.snaptik.task.GetFileTask
import com.torravel.snaptik.ui.main.MainActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The saved videos, newest first, under the downloads still in progress.
 */
class VideoFragment : Fragment() {
    private lateinit var preferenceHelper: PreferenceHelper
    /**
     * Downloads in progress, newest first; they live only in this fragment, so a new instance
     * starts empty.
     */
    private val downloading = mutableListOf<VideoDownload>()
    /**
     * Percent per file name, added and removed together with downloading; having a key is what
     * marks a row as in progress.
     */
    private val progress = hashMapOf<String, Int>()
    private val adapter = VideoAdapter()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        preferenceHelper = PreferenceHelper(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_video, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.rvVideo).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.rvVideo).adapter = adapter
        showVideos()
    }

    override fun onStart() {
        super.onStart()
        // Subscribes in onStart but unsubscribes only in onDestroy, so events still arrive while
        // the fragment is stopped or has no view.
        BusHelper.subscribe(this)
    }

    override fun onDestroy() {
        // Because subscribe checks registration, onStart running again after a stop doesn't
        // register twice.
        BusHelper.unsubscribe(this)
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedData(event: BusEvent) {
        when (event.eventType) {
            // A new download goes on top at 0%; a second event with the same name adds another row
            // but shares one progress entry.
            BusHelper.ADD_DOWNLOADING -> (event.data as VideoDownload).let {
                downloading.add(0, it)
                progress[it.name] = 0
            }
            BusHelper.UPDATE_PROGRESS -> (event.data as Pair<*, *>).let {
                // An update for an untracked name, such as "b.mp4" to 50 with no b.mp4 row,
                // changes nothing but still redraws.
                if (progress.containsKey(it.first)) progress[it.first as String] = it.second as Int
            }
            BusHelper.DOWNLOAD_SUCCESS, BusHelper.DOWNLOAD_FAILED -> (event.data as VideoDownload).let { video ->
                downloading.removeAll { it.name == video.name }
                progress.remove(video.name)
            }
            else -> return
        }
        showVideos()
    }

    private fun showVideos() {
        // Rows in progress come first, then saved videos reversed, because saveVideo appends:
        // downloading [C] and stored [A, B] give [C, B, A].
        adapter.videos = downloading + preferenceHelper.videos.reversed()
        adapter.notifyDataSetChanged()
        view?.findViewById<LinearLayout>(R.id.layoutEmpty)?.visibility =
            if (adapter.videos.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun playVideo(video: VideoDownload) {
        // Plays only when the host is a MainActivity; in any other host, a valid file does
        // nothing.
        if (GetFileTask(requireContext()).isValidVideo(video.path)) {
            (activity as? MainActivity)?.playVideo(Uri.parse(video.path))
        } else {
            Toast.makeText(context, R.string.file_not_found, Toast.LENGTH_SHORT).show()
        }
    }

    inner class VideoAdapter : RecyclerView.Adapter<VideoAdapter.VideoViewHolder>() {
        var videos = listOf<VideoDownload>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VideoViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false)
        )

        override fun getItemCount() = videos.size

        override fun onBindViewHolder(holder: VideoViewHolder, position: Int) = holder.bindData(videos[position])

        inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            fun bindData(video: VideoDownload) {
                itemView.findViewById<AppCompatImageView>(R.id.ivVideo).setImage(video.thumbnailUrl)
                itemView.findViewById<AppCompatTextView>(R.id.tvTitle).text = video.title
                itemView.findViewById<AppCompatTextView>(R.id.tvAuthorId).text = video.authorId
                // A row in progress shows its percent and can't be played yet.
                val percent = progress[video.name]
                // Bar and label are set on every bind, since a recycled row keeps the last row's
                // state.
                itemView.findViewById<ProgressBar>(R.id.progress).visibility = if (percent == null) View.GONE else View.VISIBLE
                itemView.findViewById<ProgressBar>(R.id.progress).progress = percent ?: 0
                itemView.findViewById<AppCompatTextView>(R.id.tvProgress).visibility = if (percent == null) View.GONE else View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.tvProgress).text = "${percent ?: 0}%"
                // percent is captured at bind; every progress event rebinds all rows through
                // showVideos, so a tap sees the current state.
                itemView.setDebouncedOnClickListener {
                    if (percent == null) playVideo(video)
                }
            }
        }
    }
}
