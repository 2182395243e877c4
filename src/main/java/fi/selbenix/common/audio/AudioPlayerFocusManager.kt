/*
 * Turns platform audio-focus changes, and call-state changes on Android versions below S, into
 * calls on one Listener. requestAudioFocus builds a media/speech focus request and keeps it in a
 * field. Only when the request is granted does it start call-state listening and call
 * onDidGetFocus. abandonAudioFocus stops call listening and releases the stored request. Focus
 * losses and phone calls both arrive at onDidLoseFocus with a LossReason, and the flag passed to
 * onDidGainFocus tells which of the two sources restored playback.
 */
package fi.selbenix.common.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

public class AudioPlayerFocusManager(context: Context,
                              private val listener: AudioPlayerFocusManager.Listener) {

    private var audioFocusRequest: AudioFocusRequest? = null
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

    /**
     * Ducking is reported as a transient loss, like a plain transient loss, because the request
     * asks to pause when ducked. Focus codes other than these are ignored.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_GAIN -> {
                listener.onDidGainFocus(true)
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                listener.onDidLoseFocus(LossReason.FOCUS)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                listener.onDidLoseFocus(LossReason.FOCUS_TRANSIENT)
            }
        }
    }

    /**
     * Registered only below Android S and only after focus is granted. Ringing and off-hook each
     * report a loss, and a return to idle reports a gain with false.
     */
    private val phoneStateListener = object : PhoneStateListener() {

        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    listener.onDidLoseFocus(LossReason.PHONE_OFFHOOK)
                }
                TelephonyManager.CALL_STATE_RINGING -> {
                    listener.onDidLoseFocus(LossReason.PHONE_RING)
                }
                TelephonyManager.CALL_STATE_IDLE -> {
                    listener.onDidGainFocus(false)
                }
            }
        }
    }

    public fun abandonAudioFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            @Suppress("DEPRECATION")
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        }
        // Does nothing if no request was ever built. The field is not cleared, so a later call
        // passes the same request again.
        audioFocusRequest?.let { request -> audioManager.abandonAudioFocusRequest(request) }
    }

    public fun requestAudioFocus(): Boolean {
        @Suppress("DEPRECATION")
        audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).run {
            setAudioAttributes(AudioAttributes.Builder().run {
                setUsage(AudioAttributes.USAGE_MEDIA)
                setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                build()
            })
            setWillPauseWhenDucked(true)
            setOnAudioFocusChangeListener(audioFocusChangeListener)
            build()
        }

        // The assertion holds because the field was assigned just above. Any result other than
        // granted returns false and skips both call listening and onDidGetFocus.
        val hasFocus = audioManager.requestAudioFocus(audioFocusRequest!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (hasFocus) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                @Suppress("DEPRECATION")
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            }
            // We have claimed focus from the audio manager
            listener.onDidGetFocus()
        }

        return hasFocus
    }

    public enum class LossReason { PHONE_RING, PHONE_OFFHOOK, FOCUS, FOCUS_TRANSIENT }

    public interface Listener {
        fun onDidGetFocus()
        fun onDidLoseFocus(lossReason: LossReason)
        // true when regained from the audio manager, false when a phone call ended
        fun onDidGainFocus(fromAudioFocus: Boolean)
    }
}
