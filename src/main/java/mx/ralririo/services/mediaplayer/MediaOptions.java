package mx.ralririo.services.mediaplayer;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Media options, equalizer and audio output from the player settings that PlayerPage stores.
 */
public class MediaOptions {
    /**
     * Hardware decoding unless the user turned it off; flags are the caller's play flags.
     */
    public static void setMediaOptions(Media media, Context context, int flags) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        media.setHWDecoderEnabled(settings.getBoolean("enable_hardware_decoding", true), false);
    }

    /**
     * The preset the user chose, or null (no equalizer) when it is off.
     */
    public static MediaPlayer.Equalizer getEqualizer(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        int preset = Integer.parseInt(settings.getString("equalizer_preset", "-1"));
        return preset < 0 ? null : MediaPlayer.Equalizer.createFromPreset(preset);
    }

    /**
     * The audio output module, or null for the player's own choice.
     */
    public static String getAout(SharedPreferences settings) {
        String aout = settings.getString("aout", "");
        return aout.isEmpty() ? null : aout;
    }
}
