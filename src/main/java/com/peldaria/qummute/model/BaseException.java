package com.peldaria.qummute.model;

import org.json.JSONObject;

/**
 * The error a model keeps after a failed request: the server's error code (the "status" of its
 * answer, or the HTTP status), its message, and the JSON object that came with it, if any.
 */
public class BaseException extends Exception {
    private final int mErrorCode;
    private final JSONObject mJSONObject;

    public BaseException(int errorCode) {
        this(errorCode, null, null);
    }

    public BaseException(int errorCode, String message, JSONObject jsonObject) {
        super(message);
        mErrorCode = errorCode;
        mJSONObject = jsonObject;
    }

    /**
     * Wraps another failure. A wrapped BaseException keeps its code and JSON object.
     */
    public BaseException(Exception exception) {
        super(exception == null ? null : exception.getMessage(), exception);
        mErrorCode = exception instanceof BaseException ? ((BaseException) exception).getErrorCode() : -1;
        mJSONObject = exception instanceof BaseException ? ((BaseException) exception).getJSONObject() : null;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }
}
