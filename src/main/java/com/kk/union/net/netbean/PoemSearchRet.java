/*
 * The result list sits two levels down, under data.data, so callers read it with
 * getData().getData(). No code here sets any field, so each level has to be checked for null
 * before the next one is read.
 */
package com.kk.union.net.netbean;

import java.util.List;

/**
 * The poems matching a remote search.
 */
public class PoemSearchRet {
    private int status;
    private String message;
    private WrapperData data;

    public int getStatus() {
        return status;
    }

    public WrapperData getData() {
        return data;
    }

    /**
     * The inner object of the reply, which wraps the list of matching poems.
     */
    public static class WrapperData {
        private List<SearchPoem> data;

        public List<SearchPoem> getData() {
            return data;
        }
    }

    /**
     * mingcheng title, zuozhe author, zhaiyao excerpt, voice the audio flag.
     */
    public static class SearchPoem {
        private int id;
        private String mingcheng;
        private String zuozhe;
        private String zhaiyao;
        private int voice;

        public int getId() {
            return id;
        }

        public String getMingcheng() {
            return mingcheng;
        }

        public String getZuozhe() {
            return zuozhe;
        }

        public String getZhaiyao() {
            return zhaiyao;
        }

        public int getVoice() {
            return voice;
        }
    }
}
