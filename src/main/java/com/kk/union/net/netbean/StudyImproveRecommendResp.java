/*
 * Gson fills these read-only beans from the recommend reply: a status, then a wrapper holding the
 * paging cursor and the resource list. Each resource carries its own fields and, in resinfo, a
 * book record of the shape PictureListRequest returns.
 */
package com.kk.union.net.netbean;

import com.kk.union.net.request.PictureListRequest;

import java.util.List;

/**
 * The recommended resources (videos, picture books) of the Improve tab, newest first. pubDate
 * of the wrapper is the paging cursor.
 */
public class StudyImproveRecommendResp {
    /**
     * There are no setters, because Gson writes these private fields by reflection. Only status
     * and data have getters.
     */
    private int status;
    private String message;
    private RecommendWrapper data;

    public RecommendWrapper getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }

    public static class RecommendWrapper {
        private long pubDate;
        private List<RecommendResource> resources;

        public long getPubDate() {
            return pubDate;
        }

        public List<RecommendResource> getResources() {
            return resources;
        }
    }

    public static class RecommendResource {
        private int type;
        private int resid;
        private String title;
        private String picture;
        private int playCount;
        /**
         * This is the resource's own date, separate from the wrapper's pubDate that serves as the
         * cursor.
         */
        private long pubDate;
        /**
         * This reuses PictureListRequest's book record, so its isValid check can tell whether a
         * usable book came with the resource.
         */
        private PictureListRequest.PictureData.PictureInfo resinfo;

        public int getType() {
            return type;
        }

        public int getResid() {
            return resid;
        }

        public String getTitle() {
            return title;
        }

        public String getPicture() {
            return picture;
        }

        public int getPlayCount() {
            return playCount;
        }

        public long getPubDate() {
            return pubDate;
        }

        public PictureListRequest.PictureData.PictureInfo getResinfo() {
            return resinfo;
        }
    }
}
