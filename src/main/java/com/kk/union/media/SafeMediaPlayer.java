package com.kk.union.media;

import android.content.Context;
import android.media.MediaPlayer;

import com.kk.union.net.queue.HostRewriter;

import java.io.File;
import java.io.IOException;

/**
 * A MediaPlayer that plays an address from its cached copy when one was saved at cachePath, and
 * from the (rewritten) address otherwise.
 */
public class SafeMediaPlayer extends MediaPlayer {

    private final String cachePath;

    public SafeMediaPlayer(Context context, String cachePath) {
        this.cachePath = cachePath;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (cachePath != null && new File(cachePath).isFile()) {
            super.setDataSource(cachePath);
        } else {
            super.setDataSource(HostRewriter.rewrite(path));
        }
    }
}
