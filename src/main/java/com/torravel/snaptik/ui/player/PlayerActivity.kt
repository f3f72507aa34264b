/*
 * Full-screen player for the video whose URI arrives in the intent extra KEY_URL, looping it
 * endlessly. The ExoPlayer instance is built in onCreate and paused and resumed with the activity.
 * It is released in onDestroy, together with the event bus registration made in onStart. The
 * activity listens to its own player, so a missing source file shows a message and closes the
 * screen.
 */
package com.torravel.snaptik.ui.player

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.torravel.snaptik.R
import com.torravel.snaptik.bus.BusEvent
import com.torravel.snaptik.bus.BusHelper
import com.torravel.snaptik.extension.setDebouncedOnClickListener
import io.reactivex.disposables.Disposable
import java.io.FileNotFoundException
import org.greenrobot.eventbus.Subscribe

class PlayerActivity : AppCompatActivity(), Player.EventListener {

    private var disposable: Disposable? = null

    companion object {
        /**
         * Callers must put the video URI string under this key before starting the activity,
         * because initPlayer reads it.
         */
        const val KEY_URL = "url"
    }

    private var player: SimpleExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        val ivBack = findViewById<AppCompatImageView>(R.id.ivBack)
        ivBack.setDebouncedOnClickListener {
            finish()
        }
        initPlayer()
    }

    private fun initPlayer() {
        // Releasing any existing player first keeps a repeated call from leaving an old player
        // holding resources.
        player?.release()
        player = SimpleExoPlayer
            .Builder(this)
            .build()
        findViewById<PlayerView>(R.id.exoPlayer).player = player
        // A missing extra falls back to an empty string instead of throwing.
        val url = intent.getStringExtra(KEY_URL) ?: ""
        val mediaItem = MediaItem.fromUri(url)
        player?.setMediaItem(mediaItem)
        player?.playWhenReady = true
        // REPEAT_MODE_ONE restarts the single media item whenever it ends.
        player?.repeatMode = Player.REPEAT_MODE_ONE
        player?.prepare()
        player?.addListener(this)
    }

    override fun onStart() {
        super.onStart()
        BusHelper.subscribe(this)
    }

    @Subscribe
    fun onReceivedData(event: BusEvent) {

    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
        // Only a source error whose underlying cause is FileNotFoundException closes the screen.
        // Other playback errors leave the activity open.
        if (error.type == ExoPlaybackException.TYPE_SOURCE
            && error.sourceException.cause is FileNotFoundException
        ) {
            Toast.makeText(this, R.string.file_not_found, Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onDestroy() {
        // Nulling the field after release stops the pause and resume handlers from touching a
        // released player.
        player?.release()
        player = null
        BusHelper.unsubscribe(this)
        disposable?.dispose()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Clearing playWhenReady pauses the video but keeps its position, so onResume continues
        // from the same point.
        player?.playWhenReady = false
    }

    override fun onResume() {
        super.onResume()
        player?.playWhenReady = true
    }


}
