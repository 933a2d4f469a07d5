package com.solnoza.infrastructure;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the app's short sounds (res/raw) unless the user turned them off in the options: the
 * preference file and key are both "sound_pref" and sound counts as on until it is set to false.
 */
public class Player {

    public static void Play(Activity activity, int rawResId) {
        if (!activity.getSharedPreferences("sound_pref", Context.MODE_PRIVATE).getBoolean("sound_pref", true)) {
            return;
        }
        // create() returns null when the sound cannot be opened; the tap then just stays silent.
        MediaPlayer player = MediaPlayer.create(activity, rawResId);
        if (player == null) {
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }
}
