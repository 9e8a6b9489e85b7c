/*
 * Wraps Retrofit calls so that screens receive a result as a message plus a success flag,
 * optionally with typed data. Subclasses pass themselves as T, so the fluent setters return the
 * subclass and can be chained before the request method. A request method first calls isLogin. It
 * then uses either getCallBackBaseResponse for plain replies, reported through OnFinishChangeData,
 * or callRetrofitByType for replies with data, reported through OnFinishChangeDataType. When the
 * two string resource ids are non-zero, they replace the server or error text in those reports.
 */
package com.iot.tn.app.base;

import android.content.Context;

import com.iot.tn.R;
import com.iot.tn.app.base.listener.OnFinishChangeData;
import com.iot.tn.app.base.listener.OnFinishChangeDataType;
import com.iot.tn.app.base.listener.OnStartLoadData;
import com.iot.tn.rest.BaseResponse;
import com.iot.tn.util.Preference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseServerDataManager<T> {

    public BaseServerDataManager(Context context) {
        this.context = context;
    }

    protected Context context;

    /**
     * Zero means the server's own message is used on success; any other value is a string resource
     * id shown instead.
     */
    private int idMsgSuccess = 0;

    /**
     * Zero means the error text derived from the thrown exception is shown; any other value is a
     * resource string that replaces it.
     */
    private int idMsgFail = 0;

    private OnStartLoadData onStartLoadData;

    private OnFinishChangeData onFinishChangeData;

    public T setOnStartLoadData(OnStartLoadData onStartLoadData) {
        this.onStartLoadData = onStartLoadData;
        // The unchecked cast holds only when the subclass names itself as T, as
        // DeviceVersionManager does.
        return (T) this;
    }

    public T setOnFinishChangeData(OnFinishChangeData onFinishChangeData) {
        this.onFinishChangeData = onFinishChangeData;
        return (T) this;
    }

    public T setIdMsgSuccess(int idMsgSuccess) {
        this.idMsgSuccess = idMsgSuccess;
        return (T) this;
    }

    public T setIdMsgFail(int idMsgFail) {
        this.idMsgFail = idMsgFail;
        return (T) this;
    }

    private OnFinishChangeDataType onFinishChangeDataType;

    public T setOnFinishChangeDataType(OnFinishChangeDataType onFinishChangeDataType) {
        this.onFinishChangeDataType = onFinishChangeDataType;
        return (T) this;
    }

    protected void startLoad() {
        if (onStartLoadData != null) {
            onStartLoadData.onStart();
        }
    }

    protected void finishChangeData(String msg, boolean isSucces) {
        if (onFinishChangeData != null) {
            onFinishChangeData.onFinish(msg, isSucces);
        }
    }

    public <T> void finishChangeDataType(T data, String msg, boolean isSucces) {
        if (onFinishChangeDataType != null) {
            onFinishChangeDataType.onFinish(data, msg, isSucces);
        }
    }

    /**
     * Requests are gated here: when no user is logged in, both listeners get the pls_login text as
     * a failure and the caller should skip its call.
     */
    protected boolean isLogin() {
        if (Preference.isLogin(context)) {
            return true;
        } else {
            String msg = context.getString(R.string.pls_login);
            finishChangeData(msg, false);
            finishChangeDataType(null, msg, false);
            return false;
        }
    }

    //**************************************BaseResponse*********************************************//
    protected Callback<BaseResponse> getCallBackBaseResponse() {
        return new Callback<BaseResponse>() {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                String error = BaseResponse.getError(response);
                String msg = error;
                // Success is judged from the error string alone, and the body is read only in this
                // branch, where it must be present.
                if (BaseResponse.isOK(error)) {
                    if (idMsgSuccess == 0) {
                        msg = response.body().getMessage();
                    } else {
                        msg = context.getString(idMsgSuccess);
                    }
                }
                // Non-OK replies keep the error text as their message even when idMsgFail is set;
                // that id applies only in onFailure.
                finishChangeData(msg, BaseResponse.isOK(error));
            }

            @Override
            public void onFailure(Call<BaseResponse> call, Throwable t) {
                String msg;
                if (idMsgFail == 0) {
                    msg = BaseResponse.getError(t);
                } else {
                    msg = context.getString(idMsgFail);
                }
                finishChangeData(msg, false);
            }
        };
    }

    //**************************************BaseResponseType *********************************************//
    public <T> void callRetrofitByType(Call<BaseResponseType<T>> call) {
        // The call runs asynchronously, so the listener fires from the Retrofit callback after
        // this method has returned.
        call.enqueue(new Callback<BaseResponseType<T>>() {
            @Override
            public void onResponse(Call<BaseResponseType<T>> call, Response<BaseResponseType<T>> response) {
                String msg = BaseResponse.getError(response);
                boolean isSuccess = BaseResponse.isOK(msg);
                T data = null;
                if (isSuccess) {
                    if (idMsgSuccess == 0) {
                        msg = response.body().getMessage();
                    } else {
                        msg = context.getString(idMsgSuccess);
                    }
                    data = response.body().getData();
                    // An OK reply without data becomes a failure: a successful request whose data
                    // is null reports the data_empty text, with isSuccess false and null data.
                    if (data == null) {
                        isSuccess = false;
                        msg = context.getString(R.string.data_empty);
                    }
                }
                finishChangeDataType(data, msg, isSuccess);
            }

            @Override
            public void onFailure(Call<BaseResponseType<T>> call, Throwable t) {
                String msg;
                if (idMsgFail == 0) {
                    msg = BaseResponse.getError(t);
                } else {
                    msg = context.getString(idMsgFail);
                }
                finishChangeDataType(null, msg, false);
            }
        });
    }
}
