/*
 * Static wrappers around the system AudioManager for in-call audio: speakerphone, audio mode,
 * voice-call volume and transient audio focus. Each call fetches the manager through
 * App.getContext() and skips its work when the context or manager is null. A static flag tracks
 * whether this class holds focus, so requestAudioFocus and abandonAudioFocus each act only when
 * the state would change, and repeated calls are ignored.
 */
package cynenor.com.cynenor;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class AudioUtils {
    /**
     * Reflects only this class's own requests; because no focus listener is passed, a focus loss
     * imposed by the system does not clear it, and resetFocusState clears it by hand.
     */
    private static boolean hasAudioFocus = false;

    public static void resetFocusState() {
        hasAudioFocus = false;
    }

    private static AudioManager getAudioManager() {
        Context context = App.getContext();
        AudioManager audioManager = null;
        if (context != null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    public static void setLoudSpeaker(boolean enable) {
        Log.d("AudioUtils", "enableLoudSpeaker: " + enable);

        Context context = App.getContext();
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(enable);
        }
    }

    public static void setAudioMode(int mode) {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            Log.d("AudioUtils", "current mode: " + audioManager.getMode() + " - set mode: " + mode);
            audioManager.setMode(mode);
        }
    }

    public static void adjustVolume(boolean volumeUp) {
        AudioManager audioManager = getAudioManager();
        if (audioManager != null) {
            Log.d("AudioUtils", "adjustVolume: " + (volumeUp ? "raise" : "lower"));

            // Steps the voice-call stream by one unit; the flag 0 shows no volume UI and plays no
            // sound.
            audioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    volumeUp ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                    0);
        }
    }

    public static void abandonAudioFocus() {
        AudioManager audioManager = getAudioManager();
        if (hasAudioFocus && audioManager != null) {
            Log.d("AudioUtils", "abandonAudioFocus");
            int result = audioManager.abandonAudioFocus(null);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                Log.d("AudioUtils", "abandonAudioFocus request failed anyway");
            }
            // Cleared even when the abandon request fails, so the next requestAudioFocus asks
            // again.
            hasAudioFocus = false;
        }
    }

    public static void requestAudioFocus() {
        AudioManager audioManager = getAudioManager();
        if (!hasAudioFocus && audioManager != null) {
            Log.d("AudioUtils", "requestAudioFocus");
            // Asks for short-term focus on the voice-call stream; the flag is set only when focus
            // is granted, so after a denial a later call retries.
            int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d("AudioUtils", "requestAudioFocus denied");
            } else {
                hasAudioFocus = true;
            }
        }
    }
}
