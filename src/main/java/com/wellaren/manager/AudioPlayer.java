package com.wellaren.manager;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays one audio stream at a time; playing tells whether it has started.
 */
public final class AudioPlayer {

    private MediaPlayer mediaPlayer;
    private boolean playing;

    public void play(String url, String title) throws java.io.IOException {
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setDataSource(url);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.start();
                playing = true;
            }
        });
        mediaPlayer.prepareAsync();
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
