package com.torvito;

public class AdErrorCode {
    /** Error Code of a failed ad load. */
    private int error_code = -1;

    /** Error Message of a failed ad load. */
    private String error_msg = "";

    public AdErrorCode(int code, String msg) {
        this.error_code = code;
        this.error_msg = msg;
    }
    
    public String toString() {
        return "[" + error_code + "] " + error_msg;
    }
    
    public int getErrorCode() {
        return error_code;
    }
    public String getErrorMessage() {
        return error_msg;
    }
}
