/*
 * Static helper with a private constructor, so it is never instantiated.
 */
package com.mivorio.dev241078.app226678;

import android.content.Context;

/**
 * The player settings the screens read before binding the audio service.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored player type, under "PLAYER_TYPE" in the default preferences; STREAM when unset.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = android.preference.PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored string is not exactly the name of
        // a PlayerType constant.
        return PlayerType.valueOf(name);
    }
}
