/*
 * Plays short system feedback tones through one shared ToneGenerator. Each public sound method
 * passes its fixed tone code to soundTone, which starts the tone and logs the code along with
 * whether it started.
 */
package jp.co.velralio.advop.faxinfo.util;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

public class SoundGenerator
{
	// Tone codes passed to ToneGenerator.startTone
	public final static int INPUT_CONFIRM  = 107;
	public final static int INVALIDITY     = 108;
	
	public final static int ORIGINATION    = 109;
	public final static int NORMAL_FINISH  = 110;
	public final static int PREPARE_FINISH = 111;
	public final static int SICKLY_WARNING1 = 112;
	public final static int SICKLY_WARNING2 = 113;
	public final static int SICKLY_WARNING3 = 114;
	public final static int HARD_WARNING   = 115;
	
	private final static String TAG = Tag.PREFIX + SoundGenerator.class.getSimpleName();
	
	/**
	 * Built once when the class loads and shared by every caller, on the system stream at volume
	 * 100, the top of ToneGenerator's 0 to 100 range.
	 */
	static ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
	
	public static void soundInput() {
		soundTone(INPUT_CONFIRM);
	}
	public static void soundInvalidity() {
		soundTone(INVALIDITY);
	}
	public static void soundOrigination() {
		soundTone(ORIGINATION);
	}
	public static void soundNormalFinish() {
		soundTone(NORMAL_FINISH);
	}
	public static void soundPrepareFinish() {
		soundTone(PREPARE_FINISH);
	}
	public static void soundSicklyWarning1() {
		soundTone(SICKLY_WARNING1);
	}
	public static void soundSicklyWarning2() {
		soundTone(SICKLY_WARNING2);
	}
	public static void soundSicklyWarning3() {
		soundTone(SICKLY_WARNING3);
	}
	public static void soundHardWarning() {
		soundTone(HARD_WARNING);
	}
	
	private static void soundTone(int sound) {
		// A false result means the tone did not start; it is only logged, so callers receive no
		// error.
		boolean result = toneGenerator.startTone(sound);
		Log.v(TAG, "Tone Type " + sound + "  = " + result);		
	}
}
