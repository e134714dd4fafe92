package co.selrania.android.media.audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Speaker, volume and solo settings of the device's audio streams.
 */
public class AudioUtils {

	private static AudioManager getAudioManager(Context context) {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static boolean isSpeakerOn(Context context) {
		return getAudioManager(context).isSpeakerphoneOn();
	}

	/**
	 * The voice-call stream follows the speakerphone only in communication mode, so that mode is
	 * set while the speaker is on and left again when it is off.
	 */
	public static void setSpeakerOn(Context context, boolean on, int streamType) {
		AudioManager audioManager = getAudioManager(context);
		if (streamType == AudioManager.STREAM_VOICE_CALL) {
			audioManager.setMode(on ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
		}
		audioManager.setSpeakerphoneOn(on);
	}

	public static int getVolume(Context context, int streamType) {
		return getAudioManager(context).getStreamVolume(streamType);
	}

	public static int getMaxStreamVolume(Context context, int streamType) {
		return getAudioManager(context).getStreamMaxVolume(streamType);
	}

	public static void setVolume(Context context, int streamType, int volume) {
		getAudioManager(context).setStreamVolume(streamType, volume, 0);
	}

	public static void adjustVolume(Context context, int streamType, int direction, int flags) {
		getAudioManager(context).adjustStreamVolume(streamType, direction, flags);
	}

	/**
	 * While solo, the other streams are muted.
	 */
	@SuppressWarnings("deprecation")
	public static void setStreamSolo(Context context, int streamType, boolean solo) {
		getAudioManager(context).setStreamSolo(streamType, solo);
	}
}
