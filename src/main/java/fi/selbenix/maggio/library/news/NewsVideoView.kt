/*
 * A FrameLayout that plays one news video through ExoPlayer, starting muted, and swaps to fallback
 * images when playback fails. Playback follows visibility: scroll changes, window attach and
 * detach, container appear and disappear, app foreground and background, and the view-tree
 * lifecycle all lead to forwardVisibilityState or pause, and forwardVisibilityState plays only
 * while part of the view is on screen and the container is marked visible. loadVideo first resets
 * through cancel, then creates a fresh FallbackImagesManager, so each player error can pull the
 * next image. The volume button unmutes only after audio focus is granted, and losing focus mutes
 * again.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.DeviceInfo
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.squareup.picasso.Picasso
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.audio.AudioPlayerFocusManager
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.Single
import java.net.URL

@OptIn(UnstableApi::class)
public class NewsVideoView(context: Context) :
    FrameLayout(context),
    ViewTreeObserver.OnScrollChangedListener,
    Player.Listener,
    ContainerVisibilityAwareView,
    AudioPlayerFocusManager.Listener {
    /**
     * Tag for Picasso fallback requests; cancel() cancels requests carrying this tag and then
     * swaps in a new token, so later loads get a tag that was never cancelled.
     */
    private var cancelToken = CancelToken()
    /**
     * Going to the background pauses; returning re-checks visibility instead of playing outright,
     * so a view that is off screen stays paused.
     */
    private val appLifecycle = ApplicationLifecycle(
        object : ApplicationLifecycle.Callbacks {
            override fun onAppToBackground() {
                pause()
            }

            override fun onAppToForeground() {
                forwardVisibilityState()
            }
        },
    )

    /**
     * Registered on the view-tree lifecycle owner in onAttachedToWindow; start and resume re-check
     * visibility, while pause and stop always pause.
     */
    private val lifecycle = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            forwardVisibilityState()
        }

        override fun onStart(owner: LifecycleOwner) {
            forwardVisibilityState()
        }

        override fun onStop(owner: LifecycleOwner) {
            pause()
        }

        override fun onPause(owner: LifecycleOwner) {
            pause()
        }

        // Unhooks the listener and the view from the player before releasing it, so no callback or
        // rendering reaches a released player; exoPlayer is a val built only in init.
        override fun onDestroy(owner: LifecycleOwner) {
            exoPlayer.removeListener(this@NewsVideoView)
            playerView.player = null
            exoPlayer.release()
        }
    }

    sealed interface Mode {
        data object Image : Mode
        data object Video : Mode
    }

    internal val fallbackImageView: ImageView
    private val volumeButton: ImageButton
    private val picasso: Single<Picasso> = Provider.picasso.single.map { it.picasso }
    private var fallbackImagesManager: FallbackImagesManager? = null

    /**
     * The setter shows exactly one of playerView and fallbackImageView; the initial value does not
     * run the setter, which is why init hides fallbackImageView itself.
     */
    internal var mode: Mode = Mode.Video
        set(value) {
            field = value
            when (value) {
                Mode.Image -> {
                    playerView.visibility = View.GONE
                    fallbackImageView.visibility = View.VISIBLE
                }
                Mode.Video -> {
                    playerView.visibility = View.VISIBLE
                    fallbackImageView.visibility = View.GONE
                }
            }
        }

    private val exoPlayer: ExoPlayer
    private var loop = false

    private val playerView: PlayerView
    private val audioFocusManager: AudioPlayerFocusManager

    /**
     * Combined with the on-screen check in isVisible; it defaults to true, so a view whose
     * container never reports anything still plays when on screen.
     */
    private var containerIsVisible = true

    init {
        playerView = PlayerView(context)
        exoPlayer = ExoPlayer.Builder(context).build()
        audioFocusManager = AudioPlayerFocusManager(context, this)

        fallbackImageView = ImageView(context).apply {
            visibility = View.GONE
            scaleType = ImageView.ScaleType.CENTER_CROP
        }

        // The volume-off icon matches the volume of 0 that loadVideo sets.
        volumeButton = ImageButton(context).apply {
            setImageResource(R.drawable.video_volume_off)
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.TOP or Gravity.START
                // These margins are raw pixels, not dp.
                setMargins(16, 16, 0, 0)
            }
            setColorFilter(Color.WHITE)
            background = null
        }

        // playerView is added before fallbackImageView, so in this FrameLayout the fallback image
        // is drawn above the player.
        addView(playerView)

        // Don't show the playback controls automatically.
        playerView.setControllerAutoShow(false)

        // The volume button goes inside the player's controller overlay, so it is shown and hidden
        // together with the playback controls.
        val controller = playerView.findViewById<FrameLayout>(androidx.media3.ui.R.id.exo_controller)
        addView(fallbackImageView)
        controller.addView(volumeButton)

        playerView.player = exoPlayer
        exoPlayer.addListener(this)

        // Volume exactly 0 counts as muted; unmuting needs audio focus first, and if the request
        // is refused the player stays silent and the icon is unchanged.
        volumeButton.setOnClickListener {
            if (exoPlayer.volume == 0f) {
                if (!audioFocusManager.requestAudioFocus()) {
                    return@setOnClickListener
                }
                unmute()
            } else {
                mute()
            }
        }
    }

    /**
     * Starts the video playback with [url]
     * If [loop] is true the video will be played on repeat
     * In case of an error, the view will load the next item in [imageFallbacks]
     *
     * @param url The URL that points to the video
     * @param loop true if the video should be repeated, false otherwise
     * @param imageFallbacks The images that will be loaded in case the video player encounters an error.
     *                       The images will be displayed in order in case more than one image is passed
     */
    public fun loadVideo(url: URL, loop: Boolean, imageFallbacks: List<DisplayItem.FallbackImage>?) {
        // Cancelling first stops the previous media and drops its pending fallback image loads
        // before the new item is set up.
        cancel()
        this.loop = loop
        // A fresh manager restarts at index 0; with a null or empty list the first error leaves
        // the view in Video mode.
        fallbackImagesManager = FallbackImagesManager(imageFallbacks)
        val mediaItem = MediaItem.fromUri(url.toString())
        exoPlayer.setMediaItem(mediaItem)
        exoPlayer.prepare()
        // REPEAT_MODE_ONE replays the single media item endlessly; otherwise playback ends after
        // one pass.
        exoPlayer.repeatMode = if (loop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        // Every new video starts muted, whatever the volume of the previous one.
        exoPlayer.volume = 0f
        // Starts playing only if the view is visible right now; otherwise it waits for a later
        // scroll or lifecycle event.
        forwardVisibilityState()
    }

    /**
     * Order matters: the old token is cancelled and its Picasso requests dropped, the player is
     * stopped and emptied, and only then is a new token made. blockingGet waits on the calling
     * thread until the Picasso Single yields.
     */
    public fun cancel() {
        cancelToken.cancel()
        picasso.blockingGet().cancelTag(cancelToken)
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        cancelToken = CancelToken()
    }

    /**
     * Resets the view to its initial state
     */
    public fun recycle() {
        // Returns to Video mode and marks the container visible, so the next loadVideo can play
        // without waiting for onContainerAppear.
        cancel()
        mode = Mode.Video
        containerIsVisible = true
        loop = false
    }

    override fun onScrollChanged() {
        forwardVisibilityState()
    }

    /**
     * Registers all three visibility sources, then evaluates at once, so a view attached already
     * on screen starts without waiting for a scroll.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        appLifecycle.startListeningForApplicationLifecycleCallbacks()
        viewTreeObserver.addOnScrollChangedListener(this)
        findViewTreeLifecycleOwner()?.lifecycle?.addObserver(lifecycle)
        forwardVisibilityState()
    }

    /**
     * Unregisters the same three sources, then re-evaluates so playback matches the view's state
     * after detaching.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        appLifecycle.stopListeningForApplicationLifecycleCallbacks()
        viewTreeObserver.removeOnScrollChangedListener(this)
        findViewTreeLifecycleOwner()?.lifecycle?.removeObserver(lifecycle)
        forwardVisibilityState()
    }

    override fun onContainerAppear() {
        containerIsVisible = true
        forwardVisibilityState()
    }

    /**
     * Pauses directly; forwardVisibilityState would also pause now that the flag is false.
     */
    override fun onContainerDisappear() {
        containerIsVisible = false
        pause()
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Not implemented
    }

    override fun onPositionDiscontinuity(reason: Int) {
        // Not implemented
    }

    override fun onCues(cues: MutableList<Cue>) {
        // Not implemented
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        // Not implemented
    }

    override fun onAudioSessionIdChanged(audioSessionId: Int) {
        // Not implemented
    }

    override fun onAudioAttributesChanged(audioAttributes: AudioAttributes) {
        // Not implemented
    }

    override fun onVolumeChanged(volume: Float) {
        // Not implemented
    }

    override fun onSkipSilenceEnabledChanged(skipSilenceEnabled: Boolean) {
        // Not implemented
    }

    override fun onDeviceInfoChanged(deviceInfo: DeviceInfo) {
        // Not implemented
    }

    override fun onDeviceVolumeChanged(volume: Int, muted: Boolean) {
        // Not implemented
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        // Not implemented
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
        // Not implemented
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Not implemented
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        // Not implemented
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
        // Not implemented
    }

    /**
     * Every player error advances one step through the fallback images.
     */
    override fun onPlayerError(error: PlaybackException) {
        loadFallback()
    }

    override fun onPlayerErrorChanged(error: PlaybackException?) {
        // Not implemented
    }

    override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        // Not implemented
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Not implemented
    }

    override fun onTracksChanged(tracks: Tracks) {
        // Not implemented
    }

    override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) {
        // Not implemented
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        // Not implemented
    }

    override fun onPlaylistMetadataChanged(mediaMetadata: MediaMetadata) {
        // Not implemented
    }

    override fun onEvents(player: Player, events: Player.Events) {
        // Not implemented
    }

    override fun onCues(cueGroup: CueGroup) {
        // Not implemented
    }

    override fun onRenderedFirstFrame() {
        // Not implemented
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Not implemented
    }

    override fun onSurfaceSizeChanged(width: Int, height: Int) {
        // Not implemented
    }

    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
        // Not implemented
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        // Not implemented
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        // Not implemented
    }

    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        // Not implemented
    }

    override fun onSeekBackIncrementChanged(seekBackIncrementMs: Long) {
        // Not implemented
    }

    override fun onSeekForwardIncrementChanged(seekForwardIncrementMs: Long) {
        // Not implemented
    }

    override fun onMaxSeekToPreviousPositionChanged(maxSeekToPreviousPositionMs: Long) {
        // Not implemented
    }

    override fun onMetadata(metadata: Metadata) {
        // Not implemented
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Not implemented
    }

    /**
     * getGlobalVisibleRect is true when any part of the view is on screen, so a view scrolled
     * until only one pixel row shows still counts as visible and keeps playing.
     */
    private fun isVisible(): Boolean =
        getGlobalVisibleRect(Rect()) && containerIsVisible

    /**
     * Volume and icon always change together, so the button state follows the real volume.
     */
    private fun mute() {
        exoPlayer.volume = 0f
        volumeButton.setImageResource(R.drawable.video_volume_off)
    }

    private fun unmute() {
        exoPlayer.volume = 1f
        volumeButton.setImageResource(R.drawable.video_volume_on)
    }

    private fun pause() {
        exoPlayer.pause()
    }

    private fun play() {
        exoPlayer.play()
    }

    private fun forwardVisibilityState() {
        if (isVisible()) {
            play()
        } else {
            pause()
        }
    }

    /**
     * Only called for URL content, so the cast holds. The request is tagged with the token current
     * at call time, so a later cancel() can drop it; RGB_565 uses 2 bytes per pixel instead of 4
     * and has no alpha.
     */
    private fun loadFallbackImageFromPicasso(
        fallbackImage: DisplayItem.FallbackImage,
        view: NewsVideoView,
        picasso: Picasso,
    ) {
        val url = (fallbackImage.content as DisplayItem.FallbackImage.ImageContent.URL).url
        picasso.load(url.toString())
            .tag(view.cancelToken)
            .config(Bitmap.Config.RGB_565)
            .into(
                view.fallbackImageView,
                NewsVideoViewLoadFallbackImageClosure1x1(view, fallbackImage),
            )
    }

    /**
     * URL images load once the Picasso Single succeeds, and mode is not changed here; drawable
     * images are set at once and switch to Image mode.
     */
    private fun loadFallbackImage(fallbackImage: DisplayItem.FallbackImage) {
        when (val content = fallbackImage.content) {
            is DisplayItem.FallbackImage.ImageContent.URL -> {
                picasso.success {
                    loadFallbackImageFromPicasso(fallbackImage, this, it)
                }
            }
            is DisplayItem.FallbackImage.ImageContent.Image -> {
                fallbackImageView.setImageDrawable(content.image)
                mode = Mode.Image
            }
        }
    }

    /**
     * Each call consumes one image: with two fallbacks, the first two calls load images 0 and 1,
     * and a third call goes back to Video mode.
     */
    internal fun loadFallback() {
        val fallbackImage = fallbackImagesManager?.nextImage()

        if (fallbackImage != null) {
            loadFallbackImage(fallbackImage)
        } else {
            mode = Mode.Video
        }
    }

    override fun onDidGetFocus() {
        // Should not do anything
    }

    /**
     * Losing audio focus for any reason mutes, so sound never continues without focus.
     */
    override fun onDidLoseFocus(reason: AudioPlayerFocusManager.LossReason) {
        mute()
    }

    override fun onDidGainFocus(fromAudioFocus: Boolean) {
        // Should not do anything
    }

    /**
     * A forward-only cursor over the fallback list, created anew by each loadVideo; images are
     * never revisited.
     */
    internal inner class FallbackImagesManager(
        private val fallbackImages: List<DisplayItem.FallbackImage>?,
    ) {
        /**
         * False for a null list, or once the index has reached the list size.
         */
        private val hasImages: Boolean
            get() = currentImageIndex < (fallbackImages?.size ?: 0)

        private var currentImageIndex: Int = 0

        fun nextImage(): DisplayItem.FallbackImage? {
            if (!hasImages) {
                return null
            }
            // getOrNull returns null rather than throwing when the index is out of range.
            val result = fallbackImages?.getOrNull(currentImageIndex) ?: return null
            currentImageIndex++
            return result
        }
    }
}
