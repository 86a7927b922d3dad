package com.peldaria.qummute.model;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports an error the app met to the server (/public/logs): a code, a message, where it happened
 * (the stack of the given exception) and any extra values. The outcome does not matter to the
 * caller.
 */
public class Log {
    private static final Log sLog = new Log();

    public static Log get() {
        return sLog;
    }

    private Log() {
    }

    /**
     * @param screen    the screen the error happened on, or ""
     * @param code      what kind of error it is
     * @param message   what went wrong
     * @param exception its stack is sent, or null
     * @param extras    more values to send, or null
     */
    public void log(Context context, String screen, int code, String message, Exception exception, Map<String, String> extras) {
        Map<String, Object> parameters = new HashMap<>();
        if (extras != null) {
            parameters.putAll(extras);
        }
        parameters.put("screen", screen != null ? screen : "");
        parameters.put("code", String.valueOf(code));
        parameters.put("message", message != null ? message : "");
        parameters.put("stack", exception != null ? android.util.Log.getStackTraceString(exception) : "");
        WebService webService = new WebService(context);
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String webServiceData) {
            }

            @Override
            public void onDownloadFailed(Exception e) {
            }
        });
        webService.callQummuteWebservice("/public/logs", "POST", null, null, parameters, false, null);
    }
}
