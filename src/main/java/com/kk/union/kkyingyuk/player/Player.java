/*
 * Declares a contract for a segment-based audio player. A source path is set or prepared with a
 * list of turning-point positions and a PlayMode. Segments are then played by position at a given
 * speed, with pause, resume, stop and release. A PlayerListener receives progress, pause-reason
 * and mode changes, and most control calls also take a caller string.
 */
package com.kk.union.kkyingyuk.player;

import java.util.List;

public interface Player {
    public static final int DEFAULT_LIMIT=50;

    public static final int MODE_ONE = 1;

    public static final int MODE_TWO = 2;

    /**
     * 播放模式
     */
    public enum PlayMode {
        LIANDU, GENDU, DIANDU,SIGGLE_DIANDU,AB_REPEAT,ReadMode,AUTO_PLAY
    }

    public enum PauseReason {
        NORMAL, USER_PAUSE
    }

    public interface PlayerListener {
        void onProgress(int playProgress,int duringTime,int position);
        void onStateChanged(PauseReason state);
        void onModeChanged(PlayMode mode);
    }

    /**
     * 获取缓冲区大小
     */
    public int getBufferSize(int sampleRate);

    public void setSourcePath(String path);

    /**
     * @param positions 转折点
     */
    public void prepare(String path,PlayerListener listener, List<Integer> positions, PlayMode lianduTimes);

    /**
     * 设置音量
     *
     * @param vol 音量
     */
    public void setVolume(int vol);

    public void setState(PauseReason resume);

    public boolean prepareSource(String path);

    public void setMode(PlayMode mode);

    /**
     * 播放
     */
    public void playSegment(int position, long speed,String caller) ;

    /**
     *  设置循环
     */
    public void setLooping(int index, boolean looping);

    /**
     * 上报统计
     */
    public void reportStat(long errorCache,String errorCode);

    /**
     * 停止
     */
    public void stop();

    /**
     * 获取当前播放时长
     */
    public int getCurrentPosition();

    /**
     * 停止,释放资源
     */
    public void release(String caller);

    public int getDuration();

    public void pause(String caller);

    public void resume(String caller);

    PlayMode getPlayMode();

    PauseReason getPauseReason();

}
