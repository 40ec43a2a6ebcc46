/*
 * Requests and releases transient audio focus around speech, choosing the kind of focus from a
 * configurable policy. requestFocus and abandonFocus must alternate, because the playing flag
 * turns a repeated call into a logged warning that does nothing. On Android O and later focus goes
 * through an AudioFocusRequest, which is kept for the matching release. Older versions use the
 * deprecated listener-based calls with the same listener object.
 */
package ru.alneria.sdk.platform

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.util.Log

class AudioFocusManager (applicationContext: Context) {
    private val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Set by requestFocus even when the policy asks for no focus, so the next abandonFocus still
     * pairs with it.
     */
    private var playing = false

    private var systemAudioPolicy = AUDIO_FOCUS_POLICY_DUCK
    /**
     * Hint chosen at the last request. abandonFocus reads this rather than the current policy, so
     * a policy change between the two calls does not change what gets released. null means no
     * focus was requested.
     */
    private var audioFocusDurationHint: Int? = null

    private var audioFocusRequest: AudioFocusRequest? = null

    private val audioFocusChangeListener = object : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
        }
    }

    companion object {
        private const val TAG = "AudioFocusManager"

        private const val audioFocusStreamHint = AudioManager.STREAM_NOTIFICATION
        private val hasAudioFocusRequestAPI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

        const val AUDIO_FOCUS_POLICY_IGNORE = 0
        const val AUDIO_FOCUS_POLICY_MUTE = 1
        const val AUDIO_FOCUS_POLICY_DUCK = 2
    }

    /**
     * GRANTED returns without logging. FAILED, DELAYED and any other status are logged as errors,
     * and no caller changes its flow on the result.
     */
    private fun checkError(method: String, status: Int) {
        val statusText = when (status) {
            AudioManager.AUDIOFOCUS_REQUEST_FAILED -> "AUDIOFOCUS_REQUEST_FAILED"
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> return
            AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> "AUDIOFOCUS_REQUEST_DELAYED"
            else -> "<unknown>"
        }

        Log.e(TAG, "$method: $statusText")
    }

    /**
     * MUTE gives AUDIOFOCUS_GAIN_TRANSIENT and DUCK gives AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK.
     * IGNORE or an unknown value gives null, which makes requestFocus skip the system call.
     */
    private fun makeAudioFocusDurationHint(): Int? {
        return when (systemAudioPolicy) {
            AUDIO_FOCUS_POLICY_IGNORE -> null
            AUDIO_FOCUS_POLICY_MUTE -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            AUDIO_FOCUS_POLICY_DUCK -> AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            else -> {
                Log.e(TAG, "Unknown system sound policy value: $systemAudioPolicy")
                null
            }
        }
    }

    fun abandonFocus() {
        if (!playing) {
            Log.w(TAG, "Not playing now")
            return
        }
        playing = false

        // With a null hint nothing was requested, so nothing is released. playing has already been
        // cleared above.
        val audioFocusDurationHint = audioFocusDurationHint ?: return

        if (hasAudioFocusRequestAPI) {
            val request = audioFocusRequest ?: return
            val ret = audioManager.abandonAudioFocusRequest(request)
            checkError("abandonAudioFocusRequest", ret)
            audioFocusRequest = null
        } else {
            @Suppress("DEPRECATION")
            val ret = audioManager.abandonAudioFocus(audioFocusChangeListener)
            checkError("abandonAudioFocus", ret)
        }
    }

    fun requestFocus() {
        if (playing) {
            Log.w(TAG, "Not stopped now")
            return
        }
        playing = true

        val audioFocusDurationHint = makeAudioFocusDurationHint()
        this.audioFocusDurationHint = audioFocusDurationHint
        audioFocusDurationHint ?: return

        if (hasAudioFocusRequestAPI) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()

            val focusRequest = AudioFocusRequest.Builder(audioFocusDurationHint)
                .setAudioAttributes(audioAttributes)
                .setOnAudioFocusChangeListener(audioFocusChangeListener).build()

            val ret = audioManager.requestAudioFocus(focusRequest)
            checkError("requestAudioFocus", ret)
            // The request is stored even when the status was not granted, because abandonFocus
            // needs this same object to release it.
            audioFocusRequest = focusRequest
        } else {
            @Suppress("DEPRECATION")
            val ret =
                audioManager.requestAudioFocus(audioFocusChangeListener, audioFocusStreamHint, audioFocusDurationHint)
            checkError("requestAudioFocus", ret)
        }
    }

    /**
     * Takes effect at the next requestFocus, not for focus already held.
     */
    fun setAudioFocusPolicy(systemAudioPolicy: Int) {
        this.systemAudioPolicy = systemAudioPolicy
    }
}
