/*
 * Holds only a status number and a message string.
 */
package com.kk.union.kkyingyuk.bean.request;

public class ReportWordResp {

    public int status;
    public String message;
}
