/*
 * Turns ClientObserver callbacks into RxResponse values pushed to an RxJava emitter, so a
 * subscriber receives success and failure alike as onNext items rather than as Rx errors. Success
 * sets isSuccess and content; failures leave content unset and fill errorMsg, plus errorCode for
 * status errors.
 */
package com.brirolin.core.backend.service.response;

import com.brirolin.core.backend.service.http.ClientObserver;

import io.reactivex.ObservableEmitter;

/**
 * 输出Rx观察者
 *
 * @param <K> 响应内容数据类型
 */
public class RxResponseTransform<K> extends ClientObserver<K> {
    private ObservableEmitter<RxResponse<K>> emitter;

    public RxResponseTransform(ObservableEmitter<RxResponse<K>> emitter) {
        this.emitter = emitter;
    }

    @Override
    protected void onOtherError(String errorMsg) {
        // Emits only while an emitter exists and its subscriber has not disposed.
        if (emitter != null && !emitter.isDisposed()) {
            RxResponse<K> rxResponse = new RxResponse<>();
            rxResponse.isSuccess = false;
            rxResponse.errorMsg = errorMsg;
            emitter.onNext(rxResponse);
        }
    }

    @Override
    protected void onResponseError(int statusCode, String errorMsg) {
        if (emitter != null && !emitter.isDisposed()) {
            RxResponse<K> rxResponse = new RxResponse<>();
            rxResponse.isSuccess = false;
            // A status of 404 with message "Not Found" yields errorMsg "404, Not Found".
            rxResponse.errorMsg = statusCode + ", " + errorMsg;
            rxResponse.errorCode = statusCode;
            emitter.onNext(rxResponse);
        }
    }

    @Override
    protected void onSuccess(K content) {
        if (emitter != null && !emitter.isDisposed()) {
            RxResponse<K> rxResponse = new RxResponse<>();
            rxResponse.content = content;
            rxResponse.isSuccess = true;
            emitter.onNext(rxResponse);
        }
    }

    /**
     * Emits nothing and never calls onComplete, so this class never completes the Observable.
     */
    @Override
    protected void onFinish() {
    }
}
