/*
 * Holds the status flag and message of server replies, and turns a finished Retrofit call or its
 * failure into one error string, where null means success.
 */
package com.iot.tn.rest;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.iot.tn.R;
import com.iot.tn.app.base.App;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.UnknownHostException;

import retrofit2.Response;

public class BaseResponse {
    @SerializedName("status")
    @Expose
    private boolean status;
    @SerializedName("message")
    @Expose
    private String message;

    public boolean isStatus() {
        return status;
    }

    /**
     * Setters return this for chaining, e.g. new BaseResponse().setStatus(false).setMessage("x").
     */
    public BaseResponse setStatus(boolean status) {
        this.status = status;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public BaseResponse setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Checks in order: HTTP failure, missing body, then the status flag. The body is cast to
     * BaseResponse, so the Call must be typed with it or a subclass.
     */
    public static String getError(Response response) {
        if (!response.isSuccessful()) {
            return "Server Error status code " + response.code() + "/body" + response.errorBody();
        } else if (response.body() == null) {
            return "Body data is empty";
        } else {
            BaseResponse base = (BaseResponse) response.body();
            if (!base.isStatus()) {
                return base.getMessage();
            } else {
                return null;
            }
        }
    }

    public static String getError(Throwable t) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        String sStackTrace = sw.toString(); // stack trace as a string
        Log.e("Log Throwable", sStackTrace);

        // Host lookup and connection failures give the localized connect_fail text; other errors
        // use their message, then a fixed text.
        if (t instanceof UnknownHostException || t instanceof ConnectException) {
            return App.getContext().getString(R.string.connect_fail);
        } else {
            if (!TextUtils.isEmpty(t.getMessage())) {
                return t.getMessage();
            } else {
                return "Unknown error";
            }
        }
    }

    /**
     * True for null and for an empty string, matching getError's success value.
     */
    public static boolean isOK(String s) {
        return TextUtils.isEmpty(s);
    }
}
