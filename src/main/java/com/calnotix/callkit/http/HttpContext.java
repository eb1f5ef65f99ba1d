/*
 * Holds the shared HTTP setup for the kit. All services created here use one OkHttpClient whose
 * interceptor adds a userId header, a source header and a User-Agent carrying device details plus
 * an RSA-encrypted per-request token. Engine is the mutable state behind this: it holds the
 * selected domain index, the clock offset to the server, and the device, operator and channel
 * values. init fills the device values and setServerTime fills the offset, so requests sent before
 * these calls carry the defaults or null fields.
 */
package com.calnotix.callkit.http;

import android.content.Context;
import android.os.Build;

import com.calnotix.callkit.prefs.CallKitPrefs;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.utils.CipherUtils;
import com.calnotix.callkit.utils.SystemUtils;

import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpContext {
    public static final String[] DOMAINS = {"https://api.primary.example", "https://api.backup.example"};
    /**
     * Created once in static initialisation and shared by every service that createService builds.
     */
    static OkHttpClient CLIENT = new OkHttpClient.Builder()
            .addInterceptor(new AgentInterceptor())
            .build();
    /**
     * These bytes, the string's default-charset bytes, are the key that createToken hands to
     * CipherUtils.encryptWithRSA.
     */
    public static final byte[] KEYS = ("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCE6JQcsUrPE/LxL17M0J/qtHkoXRr1DHiUY7ETO6d5GiJNcK6N3R22v9NiImMAQsbl8KmLSNj2dHVf682y+s4xXklthNtRjGCKuyD14V+xGIE5h6oBKipcm0JkPQXcpYeyON3OZP+72dvHT702fRLwNABvOkA1DEs4/Ay6zoiFOwIDAQAB").getBytes();
    private static final Engine ENGINE = new Engine();

    /**
     * The system property calnotix.server, when set, replaces every host the kit names.
     */
    public static String serverFor(String host) {
        // Returns the given host unchanged when the property is not set.
        return System.getProperty("calnotix.server", host);
    }

    public static <T> T createService(String host, Class<T> clazz) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(serverFor(host))
                .client(CLIENT)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        return retrofit.create(clazz);
    }

    public static String createToken(String path) {
        // A null id is not masked, and string concatenation later turns it into the text "null"
        // inside the hash input.
        String user_id = UserInfo.MINE.user_id;
        // Long user ids are reduced to a masked pattern of some of their characters
        if (user_id != null && user_id.length() > 8) {
            // For example, "abcdefghij" becomes "a*b#c!e$h"; ids of 8 characters or fewer are used
            // as they are.
            user_id = String.format(Locale.ROOT, "%c*%c#%c!%c$%c",
                    user_id.charAt(0),
                    user_id.charAt(1),
                    user_id.charAt(2),
                    user_id.charAt(4),
                    user_id.charAt(7));
        }
        int index = path.indexOf('?');
        // Any query string is dropped first; the interceptor already passes a path without one.
        String token = index != -1 ? path.substring(0, index) : path;
        // The time is the local clock plus the server offset, giving for example
        // "/v1/user/info-123456-1.0.1-".
        token += "-" + (System.currentTimeMillis() + ENGINE.delta) + "-1.0.1-";
        // An MD5 of the token text plus the user id is appended, and the whole string is then
        // encrypted with KEYS.
        token += CipherUtils.hashWithMD5(token + user_id);
        return CipherUtils.encryptWithRSA(token.getBytes(), KEYS);
    }

    public static String formatAgent(String token) {
        // The placeholders are filled in order: simTypeId gets the operator, netTypeId gets
        // "UNKNOWN" and deviceTypeId gets "01"; an unset http.agent shows up as "null".
        return String.format(Locale.ROOT,
                "%s %s (agent:s;channel:%s;credential:%s;deviceId:%s;osTypeId:01;detailInfo:android;simTypeId:%s;netTypeId:%s;deviceTypeId:%s;osVersion:%s;token:%s)",
                ENGINE.agent, "Client/1.0.1",
                ENGINE.channel, UserInfo.MINE.credential, ENGINE.deviceId, ENGINE.operator,
                "UNKNOWN", "01", Build.VERSION.RELEASE, token);
    }

    public static String getCurrentHosts() {
        // Applies the calnotix.server override to the selected domain, like createService does.
        return serverFor(DOMAINS[ENGINE.domain]);
    }

    public static int getDomainIndex() {
        return ENGINE.domain;
    }

    public static void init(Context context) {
        // A stored device id is reused; only when none is stored is one read from the system and
        // saved, so it stays the same across launches.
        ENGINE.deviceId = CallKitPrefs.getDeviceId(context);
        if (ENGINE.deviceId == null) {
            ENGINE.deviceId = SystemUtils.getDeviceId(context);
            CallKitPrefs.setDeviceId(context, ENGINE.deviceId);
        }
        // The operator id is prefixed with "0".
        ENGINE.operator = "0" + SystemUtils.getOperatorId(context);
        ENGINE.channel = context.getPackageName();
        // A stored index outside DOMAINS is ignored by switchDomain, so the current domain is
        // kept.
        switchDomain(CallKitPrefs.getDomainIndex(context));
    }

    public static void setServerTime(long serverTime) {
        // The offset is positive when the server is ahead: a server time of 5000 and a local time
        // of 3000 give a delta of 2000, which createToken adds to its timestamps.
        ENGINE.delta = serverTime - System.currentTimeMillis();
    }

    public static void switchDomain(int index) {
        // An out-of-range index is silently ignored.
        if (index >= 0 && index < DOMAINS.length) ENGINE.domain = index;
    }

    public static class AgentInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            HttpUrl url = chain.request().url();
            // getPath excludes the query, so the token covers only the path.
            String path = url.uri().getPath();
            String token = createToken(path);
            Request.Builder builder = chain.request().newBuilder()
                    .header("userId", UserInfo.MINE.user_id == null ? "" : UserInfo.MINE.user_id)
                    .header("User-Agent", formatAgent(token))
                    .header("source", ENGINE.channel);
            String urlStr = url.toString();
            // Replace "https://" + host with the currently selected domain
            if (ENGINE.domain != 0 && urlStr.startsWith("https://api"))
                builder.url(DOMAINS[ENGINE.domain] + urlStr.substring(8 + url.host().length()));
            return chain.proceed(builder.build());
        }
    }

    public static class Engine {
        public final String agent;
        /**
         * Index into DOMAINS; it starts at 0, the first domain.
         */
        public int domain;
        /**
         * Server time minus local time, in milliseconds; it is 0 until setServerTime is called.
         */
        public long delta;
        public String channel;
        public String deviceId;
        public String operator;

        public Engine() {
            // Read from the http.agent system property, so it can be null.
            agent = System.getProperty("http.agent");
            channel = "default_channel";
        }
    }
}
