/*
 * Wraps AudioManager to read, raise and lower stream volumes, and passes the system volume-changed
 * broadcast on to one listener. registerListener creates and registers a single receiver, and
 * unregisterListener removes it. A different listener can take effect only after unregistering. On
 * each broadcast the music stream volume is reported, whichever stream changed.
 */
package com.kk.union.kkdict.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class VolumeController {
    private static final String ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
    private Context context;
    private AudioManager audioManager;
    private VolumeReceiver receiver;
    private VolumeListener listener;

    public VolumeController(Context context) {
        //重点：使用applicationContext
        this.context = context.getApplicationContext();
        // The AudioManager comes from the application context, so it and the receiver registered
        // later are not tied to an Activity. They stay active until unregisterListener is called.
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public int getVolume(int streamType) {
        return audioManager.getStreamVolume(streamType);
    }

    public int getMaxVolume(int streamType) {
        return audioManager.getStreamMaxVolume(streamType);
    }

    public void increaseVolume(int streamType) {
        // Moves the volume up by one step, and the system stops at the stream's maximum. The flag
        // asks for no feedback sound or vibration on the change.
        audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    public void decreaseVolume(int streamType) {
        audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    /**
     * 已注册过的话，则直接跳过。
     */
    public void registerListener(VolumeListener listener) {
        // While a receiver exists, the new listener is ignored and the old one keeps receiving
        // callbacks.
        if (receiver == null) {
            this.listener = listener;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_VOLUME_CHANGED);
            receiver = new VolumeReceiver();
            context.registerReceiver(receiver, intentFilter);
        }

    }

    /**
     * 注销音量变化的广播接收器
     */
    public void unregisterListener() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Clearing receiver lets registerListener register again. The listener field is left
            // as it was until the next registration.
            receiver = null;
        }
    }

    public interface VolumeListener {
        public void onVolumeChanged(int value);
    }

    private class VolumeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_VOLUME_CHANGED)) {
                // Reports the STREAM_MUSIC volume, from 0 to
                // getMaxVolume(AudioManager.STREAM_MUSIC). A null listener means the value is read
                // and then dropped.
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (listener != null)
                    listener.onVolumeChanged(currentVolume);
            }
        }
    }
}
