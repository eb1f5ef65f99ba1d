/*
 * Base observer for HTTP calls: apply runs a request on the io scheduler and delivers results on
 * the main thread. Subclasses receive every outcome through onCompleted, where null means failure.
 * After a successful RespInfo, the server time is recorded in HttpContext.
 */
package com.calnotix.livewp.http;

import com.calnotix.livewp.bean.RespInfo;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public abstract class HttpCallback<T> extends DisposableObserver<T>
{
    public static <T> Observable<T> apply(Observable<T> request)
    {
        return request.subscribeOn(Schedulers.io())
                       .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public final void onNext(T respInfo)
    {
        try
        {
            // The server time is recorded only after onCompleted returns; an exception there is
            // printed, and that update is skipped.
            onCompleted(respInfo);
            if (respInfo instanceof RespInfo)
                HttpContext.setServerTime(((RespInfo<?, ?>) respInfo).requestStartTime);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onComplete()
    {

    }

    protected abstract void onCompleted(T respInfo);

    @Override
    public final void onError(Throwable throwable)
    {
        // Errors reach subclasses as onCompleted(null), so every onCompleted must accept null.
        onCompleted(null);
        throwable.printStackTrace();
    }
}
