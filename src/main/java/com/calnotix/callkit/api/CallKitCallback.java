/*
 * RxJava observer that turns each emission into onCompleted(value) and any error into
 * onCompleted(null); completion adds nothing, so a null result can mean failure.
 */
package com.calnotix.callkit.api;

import io.reactivex.observers.DisposableObserver;

/**
 * Result of a CallKitContext call. onCompleted receives the value, or null on any failure.
 */
public abstract class CallKitCallback<T> extends DisposableObserver<T> {

    @Override
    public void onNext(T t) {
        onCompleted(t);
    }

    @Override
    public void onError(Throwable e) {
        onCompleted(null);
    }

    @Override
    public void onComplete() {
    }

    public abstract void onCompleted(T result);
}
