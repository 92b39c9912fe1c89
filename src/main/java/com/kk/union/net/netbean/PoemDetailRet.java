package com.kk.union.net.netbean;

/**
 * One poem with its notes, translation, appreciation and author.
 */
public class PoemDetailRet {
    private int status;
    private String message;
    private PoemDetailInfo data;

    public int getStatus() {
        return status;
    }

    public PoemDetailInfo getData() {
        return data;
    }

    /**
     * mingcheng title, zuozhe author, chaodai dynasty, yuanwen text, zhujie notes, yiwen
     * translation, shangxi appreciation, zuozheJieshao about the author.
     */
    public static class PoemDetailInfo {
        private String mingcheng;
        private String zuozhe;
        private String chaodai;
        private String yuanwen;
        private String zhujie;
        private String yiwen;
        private String shangxi;
        private String zuozheJieshao;

        public String getMingcheng() {
            return mingcheng;
        }

        public String getZuozhe() {
            return zuozhe;
        }

        public String getChaodai() {
            return chaodai;
        }

        public String getYuanwen() {
            return yuanwen;
        }

        public String getZhujie() {
            return zhujie;
        }

        public String getYiwen() {
            return yiwen;
        }

        public String getShangxi() {
            return shangxi;
        }

        public String getZhuzheJieshao() {
            return zuozheJieshao;
        }
    }
}
