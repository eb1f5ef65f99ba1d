/*
 * A single static, serialized PublishSubject carries all events. send pushes events into it, and
 * source hands out a view of it that is observed on the main thread.
 */
package com.calnotix.callkit.unity;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * App-wide event stream. Events may be sent from any thread and reach subscribers on the main
 * thread.
 */
public class EventBus {
    /**
     * A PublishSubject gives each subscriber only the events sent after it subscribed.
     */
    private static final Subject<Object> BUS = PublishSubject.create().toSerialized();

    /**
     * A null event is dropped.
     */
    public static void send(Object event) {
        if (event != null) {
            BUS.onNext(event);
        }
    }

    public static Observable<Object> source() {
        return BUS.observeOn(AndroidSchedulers.mainThread());
    }
}
