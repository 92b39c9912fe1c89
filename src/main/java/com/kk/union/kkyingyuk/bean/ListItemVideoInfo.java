/*
 * Flattens a stored video record into one list entry, adding fields for download status,
 * downloaded size and last watch position.
 */
package com.kk.union.kkyingyuk.bean;

import com.kk.union.kkyingyuk.async.VideoRecordDao;

/**
 * 描述：列表里面保存的实体
 */

public class ListItemVideoInfo {

    public int videoId;
    public int catalogId;
    public String name;
    public String cover;
    public String title;
    public String source;
    public String url;
    public long recordTime;//记录时间
    public int size;//大小
    public int orderSequence;//视频排序编号
    /**
     * 下载状态
     */
    public int downloadStatus;
    /**
     * 已下载的大小
     */
    public int downloadedSize;

    /**
     * 上次播放到的位置
     */
    public int lastWatch;

    /**
     * Copies each shown field from the record, mapping its sequence to orderSequence.
     * downloadStatus and downloadedSize are not copied and stay 0. A null record leaves every
     * field at its default, 0 or null, instead of throwing.
     */
    public ListItemVideoInfo(VideoRecordDao.VideoRecordEntry videoRecordEntry) {
        super();
        if (videoRecordEntry != null) {
            videoId = videoRecordEntry.videoId;
            catalogId = videoRecordEntry.catalogId;
            name = videoRecordEntry.name;
            cover = videoRecordEntry.cover;
            title = videoRecordEntry.title;
            source = videoRecordEntry.source;
            url = videoRecordEntry.url;
            size = videoRecordEntry.size;
            orderSequence = videoRecordEntry.sequence;
            lastWatch = videoRecordEntry.lastWatch;
            recordTime = videoRecordEntry.recordTime;
        }
    }
}
