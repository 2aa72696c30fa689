/*
 * Checked exception for network or data failures that carries an integer error code, which is -1
 * when the code is not given.
 */
package com.pelririo.tv.baiduyundownload.commen;

/**
 * 网络或数据异常，带错误码
 */
public class DataException extends Exception {

    // 未指定错误码
    public static final int NO_CODE = -1;

    private int errCode;

    public DataException(String msg) {
        this(NO_CODE, msg);
    }

    public DataException(int errCode, String msg) {
        super(msg);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
