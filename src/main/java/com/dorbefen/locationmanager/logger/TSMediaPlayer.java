package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Plays the debug sounds, raw resources of the app named by their tone, when the config's debug
 * flag is on.
 */
public class TSMediaPlayer {
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    public void debug(Context context, String tone) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        // getIdentifier returns 0 when the app has no raw resource of that name.
        int id = context.getResources().getIdentifier(tone, "raw", context.getPackageName());
        // create returns null when the resource cannot be played; in both cases the call only logs
        // a warning.
        MediaPlayer player = (id == 0) ? null : MediaPlayer.create(context, id);
        if (player == null) {
            TSLog.logger.warn(TSLog.warn("No sound for tone " + tone));
            return;
        }
        // Each call makes its own player, released when its sound ends.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
