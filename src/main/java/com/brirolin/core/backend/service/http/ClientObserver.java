/*
 * Base RxJava observer for calls that emit a Response wrapper. onNext sends the data to onSuccess
 * when the wrapper's ok flag equals 1, and sends its code and message to onResponseError
 * otherwise. onError turns the throwable into a label and passes it to onOtherError. onFinish runs
 * after onComplete or onError, but never after onNext alone. exceptionTransform is static, so code
 * outside an observer can reuse the same HTTP side effects and label rules.
 */
package com.brirolin.core.backend.service.http;

import android.text.TextUtils;

import com.brirolin.base.toolkit.GlobalApplicationContext;
import com.brirolin.base.toolkit.PreferenceUtil;
import com.brirolin.base.toolkit.StringUtils;
import com.brirolin.core.backend.service.auth.UnauthorizedDispatcher;
import com.brirolin.core.backend.service.ep.EnvironmentProxy;
import com.brirolin.core.data.structure.Response;
import com.tg.appcommon.android.TGLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.HttpURLConnection;

import retrofit2.HttpException;

public abstract class ClientObserver<T> implements Observer<Response<T>> {

    public static final String COMMON_ERROR_PREFIX = "[Error] ";

    /**
     * Shared by every subclass and instance; while it is null, labels come from the exception
     * itself.
     */
    private static HttpErrorLabelTransform httpErrorLabelTransform;

    public static void setHttpErrorLabelTransform(HttpErrorLabelTransform httpErrorLabelTransform) {
        ClientObserver.httpErrorLabelTransform = httpErrorLabelTransform;
    }

    protected String exceptionHandler(Throwable e) {
        return exceptionTransform(e);
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onComplete() {
        onFinish();
    }

    @Override
    public void onError(Throwable e) {
        // exceptionHandler is the override point, so a subclass can replace the label without
        // changing exceptionTransform.
        onOtherError(exceptionHandler(e));
        onFinish();
    }

    protected void onFinish() {
        TGLog.d("ClientObserver", "onFinish");
    }

    protected void onOtherError(String error) {
        TGLog.e("ClientObserver", "error = " + error);
    }

    protected void onResponseError(int errorCode, String errorInfo) {
        TGLog.d("ClientObserver", "errorCode = " + errorCode + ", errorInfo" + errorInfo);
    }

    protected abstract void onSuccess(T data);

    @Override
    public void onNext(Response<T> response) {
        // A null wrapper is dropped silently: no callback and no onFinish runs for it.
        if (response != null) {
            if (response.getOk().intValue() == 1) {
                onSuccess(response.getData());
            } else {
                onResponseError(response.getCode(), response.getMsg());
            }
        }
    }

    public static String exceptionTransform(Throwable e) {
        // 适配后端接口错误
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            // A 401 reports the lost session. Any other HTTP status asks for the remote
            // configuration of the stored server URL, URL-encoded. Non-HTTP throwables, such as
            // I/O errors, trigger neither.
            if (httpException.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                UnauthorizedDispatcher.unauthorized(0, "");
            } else {
                // 请求API失败，检测远程配置
                EnvironmentProxy.requireRemoteConfiguration("api"
                        , StringUtils.toURLEncoded(PreferenceUtil.getString(GlobalApplicationContext.application(), EnvironmentProxy.PRE_SERVER_URL)));
            }
        }

        String errorInfo = "";
        if (httpErrorLabelTransform != null) {
            errorInfo = httpErrorLabelTransform.transform(e);
        }

        // The injected transform wins when it returns text. Otherwise the prefix is joined with
        // the localized message, so a throwable whose localized message is "timeout" yields
        // "[Error] timeout".
        if (TextUtils.isEmpty(errorInfo)) {
            errorInfo = COMMON_ERROR_PREFIX + e.getLocalizedMessage();
        }
        if (TextUtils.isEmpty(errorInfo)) {
            errorInfo = e.getMessage();
        }
        if (TextUtils.isEmpty(errorInfo)) {
            errorInfo = e.toString();
        }
        return errorInfo;
    }
}
