/*
 * Checks how HttpCallback sorts a stream's outcome into an HttpError kind, and how CallKitCallback
 * reduces the outcome to a bare result. Probe records whatever onCompleted receives, and run
 * subscribes it to a one-shot Observable whose value or error each check picks.
 */
package com.calnotix.callkit.http;

import static org.junit.Assert.*;

import com.calnotix.callkit.api.CallKitCallback;
import com.google.gson.JsonSyntaxException;
import io.reactivex.Observable;
import java.io.IOException;
import org.junit.Test;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.adapter.rxjava2.HttpException;

public class HttpCallbackTest {
    static class Probe extends HttpCallback<Object> {
        /**
         * Starts as "unset", so a null afterwards shows that onCompleted ran and passed null.
         */
        Object value = "unset";
        HttpError error;

        @Override
        protected void onCompleted(Object value, HttpError error) {
            this.value = value;
            this.error = error;
        }
    }

    private static Probe run(Observable<Object> source) {
        // subscribeWith returns the same Probe, and since just and error emit synchronously, its
        // fields are set by the time run returns.
        return source.subscribeWith(new Probe());
    }

    /** Value -> SUCCESS; no connection -> NETWORK; error status or unreadable body -> SERVER; no body -> SUCCESS without value. */
    @Test
    public void errorKinds() {
        Probe ok = run(Observable.just("v"));
        assertEquals("v", ok.value);
        assertEquals(HttpError.SUCCESS, ok.error);
        // An IOException counts as NETWORK, with a null value.
        Probe network = run(Observable.error(new IOException("refused")));
        assertNull(network.value);
        assertEquals(HttpError.NETWORK, network.error);
        // An HttpException from a 500 response and a JsonSyntaxException both count as SERVER.
        assertEquals(HttpError.SERVER, run(Observable.error(new HttpException(
                Response.error(500, ResponseBody.create(null, ""))))).error);
        assertEquals(HttpError.SERVER, run(Observable.error(new JsonSyntaxException("bad"))).error);
        // A NullPointerException reports SUCCESS, which is the no-body case.
        assertEquals(HttpError.SUCCESS, run(Observable.error(new NullPointerException())).error);

        // a fault in onCompleted stays inside the callback
        Observable.just(1).subscribe(new HttpCallback<Integer>() {
            @Override
            protected void onCompleted(Integer value, HttpError error) {
                throw new IllegalStateException("boom");
            }
        });
    }

    /** CallKitCallback hands the value on, and null on any failure. */
    @Test
    public void callKitCallbackNullOnFailure() {
        // A one-element array lets the anonymous callbacks write a result that the method reads.
        Object[] got = {"unset"};
        CallKitCallback<Object> callback = new CallKitCallback<Object>() {
            @Override
            public void onCompleted(Object result) {
                got[0] = result;
            }
        };
        Observable.<Object>just(3).subscribe(callback);
        assertEquals(3, got[0]);
        // The second callback's failure overwrites 3 with null, so the check sees the failure, not
        // a leftover value.
        Observable.error(new IOException()).subscribe(new CallKitCallback<Object>() {
            @Override
            public void onCompleted(Object result) {
                got[0] = result;
            }
        });
        assertNull(got[0]);
    }
}
