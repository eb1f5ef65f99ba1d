/*
 * Adapts an RxJava observer so that every outcome of a request reaches one abstract method,
 * onCompleted, as a value paired with an HttpError. apply wraps the request Observable before an
 * HttpCallback subscribes, so the work runs on the io scheduler and onNext or onError arrive on
 * the main thread. onNext reports the value with SUCCESS, and onError sorts the throwable into a
 * category and reports a null value.
 */
package com.calnotix.callkit.http;

import com.calnotix.callkit.bean.RespInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

/**
 * Delivers both success and failure through onCompleted; a null value means no response, and the
 * error tells why.
 */
public abstract class HttpCallback<T> extends DisposableObserver<T> {
    /**
     * Runs the request on the io scheduler and delivers results on the main thread.
     */
    public static <T> Observable<T> apply(Observable<T> request) {
        return request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public final void onNext(T respInfo) {
        try {
            onCompleted(respInfo, HttpError.SUCCESS);
            // Server time is updated only when onCompleted returns normally; exceptions from
            // onCompleted are printed and swallowed.
            if (respInfo instanceof RespInfo)
                HttpContext.setServerTime(((RespInfo<?, ?>) respInfo).requestStartTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onComplete() {
    }

    /**
     * Called with SUCCESS for each delivered item, and once with null after an error.
     * Implementations must therefore handle a null respInfo.
     */
    protected abstract void onCompleted(T respInfo, HttpError error);

    @Override
    public final void onError(Throwable throwable) {
        // A null body reaches here as a NullPointerException and counts as a success without data.
        HttpError error = throwable instanceof IOException ? HttpError.NETWORK
                : throwable instanceof NullPointerException ? HttpError.SUCCESS : HttpError.SERVER;
        try {
            onCompleted(null, error);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The throwable is printed even when onCompleted has already handled it.
        throwable.printStackTrace();
    }
}
