/*
 * Builds Retrofit services that all share one OkHttpClient, whose interceptor stamps every
 * outgoing request with a composed User-Agent and a source header. The Engine instance holds the
 * device, channel, operator and clock-offset values that those headers read, so init should run
 * before the first request and setServerTime whenever a server time is known. Each request gets a
 * fresh token from createToken: the request path plus the clock-corrected time, signed with an MD5
 * hash and encrypted with the KEYS bytes.
 */
package com.calnotix.livewp.http;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.utils.CipherUtils;
import com.calnotix.callkit.utils.SystemUtils;
import com.calnotix.livewp.config.AppConfig;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 网络请求上下文
 */
public class HttpContext {

    /**
     * 服务器地址
     */
    public static final String[] DOMAINS = {
            "https://api-one.example",
            "https://api-two.example",
    };

    /**
     * OK HTTP
     */
    static OkHttpClient CLIENT = new OkHttpClient.Builder()
            .addInterceptor(new AgentInterceptor())
            .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))// BODY为全部打印
            .build();

    /**
     * 公钥
     */
    public static final byte[] KEYS = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCgpfJMvYMZa1IdLe/eQoxIH+OVyGQG7/NgSw3tDPotCpRLCmWWiVuxXPEgxxG15vZ0rRKEeSQHTunI+43dd9DJoQoArxROitHCispIKTfcWCw9QahcvvRh9dJSgNJIXWMN0a0r5cgKqD2+p4YHMrbPRlp0IAlfKa1zkCsJjGbQXwIDAQAB".getBytes();

    /**
     * 创建服务
     *
     * @param domain  域名
     * @param service 服务类
     * @param <T>     服务类
     */
    public static <T> T createService(String domain, Class<T> service) {
        // A new Retrofit is built per call, but every service shares CLIENT and its interceptors;
        // the Gson converter parses bodies and the RxJava2 adapter lets interface methods return
        // RxJava2 types.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(com.calnotix.callkit.http.HttpContext.serverFor(domain))
                .client(CLIENT)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
        return retrofit.create(service);
    }

    /**
     * 全局数据
     */
    public static class Engine {

        /**
         * Read once when the Engine is constructed, so later changes to the system property are
         * not seen.
         */
        public final String agent = System.getProperty("http.agent");

        /**
         * Filled by init; null until then, and formatAgent would then write "null" into the
         * header.
         */
        public String deviceId;

        public long delta;                                              // 服务器时间与本地时间之差

        public String channel = "caishi";                                     // 下载渠道
        public String operator;                                         // 运营商

        /**
         * Set to the package name by init and sent as the "source" header on every request.
         */
        public String source;
    }

    /**
     * 核心引擎
     */
    private static final Engine ENGINE = new Engine();

    /**
     * 初始化上下文
     *
     * @param context
     */
    public static void init(Context context) {
        // The stored ID wins, so the device ID stays stable across launches; only the first launch
        // generates and persists one.
        ENGINE.deviceId = AppConfig.getDeviceId(context);
        if (ENGINE.deviceId == null) {
            ENGINE.deviceId = SystemUtils.getDeviceId(context);
            AppConfig.setDeviceId(context, ENGINE.deviceId);
        }

        // The operator value is prefixed with "0" and sent as simTypeId in the User-Agent.
        ENGINE.operator = "0" + SystemUtils.getOperatorId(context);

        try {
            // Replaces the default channel with a value from the application's meta-data; if the
            // package lookup throws, the default "caishi" stays.
            ENGINE.channel = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ENGINE.source = context.getPackageName();
    }

    /**
     * 设置服务器时间
     *
     * @param time
     */
    public static void setServerTime(long time) {
        // Stores the offset, not the time, so token timestamps keep advancing with the local
        // clock; e.g. a server 1500 ms ahead gives delta 1500, added to every later timestamp.
        ENGINE.delta = time - System.currentTimeMillis();
    }

    /**
     * token = 请求路径 + 服务器时戳 + 版本号
     * sign = md5(token + 部分userid)
     * 返回 RSA公钥加密(token + sign)
     */
    public static String createToken(String path) {
        String userId = UserInfo.MINE.user_id;
        // Longer IDs are masked to five characters; e.g. "123456789" becomes "1*2#3!5$8". IDs of
        // eight characters or fewer are used whole.
        if (userId != null && userId.length() > 8) {
            userId = String.format(Locale.ROOT, "%c*%c#%c!%c$%c", userId.charAt(0), userId.charAt(1), userId.charAt(2), userId.charAt(4), userId.charAt(7));
        }

        // The query string is cut off, so "/v1/list?page=2" is signed as "/v1/list".
        int end = path.indexOf('?');
        if (end != -1) {
            path = path.substring(0, end);
        }

        // The token reads path-time-1.3.0-, where time is local time plus delta; the sign is the
        // MD5 of the token plus the masked user ID, and the two are encrypted together.
        String token = path + "-" + (System.currentTimeMillis() + ENGINE.delta) + "-1.3.0-";
        String sign = CipherUtils.hashWithMD5(token + userId);
        return CipherUtils.encryptWithRSA((token + sign).getBytes(), KEYS);
    }

    /**
     * 格式化User-Agent
     *
     * @param token
     */
    public static String formatAgent(String token) {
        // The fixed fields are the app tag, osTypeId 01, netTypeId UNKNOWN and deviceTypeId 01;
        // simTypeId carries the operator value and credential comes from the current user.
        return String.format(Locale.ROOT, "%s %s (agent:s;channel:%s;credential:%s;deviceId:%s;osTypeId:01;detailInfo:android;simTypeId:%s;netTypeId:%s;deviceTypeId:%s;osVersion:%s;token:%s)",
                ENGINE.agent, "LivePhoto/1.3.0", ENGINE.channel, UserInfo.MINE.credential, ENGINE.deviceId, ENGINE.operator, "UNKNOWN", "01", Build.VERSION.RELEASE, token);
    }

    public static class AgentInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            // The path comes from the URI, so it is already free of its query, and a new token is
            // built for every request so each one carries a current timestamp.
            String path = chain.request().url().uri().getPath();
            String token = createToken(path);

            // header() replaces any User-Agent or source value already set on the request rather
            // than adding a second one.
            request = request.newBuilder()
                    .header("User-Agent", formatAgent(token))
                    .header("source", ENGINE.source)
                    .build();

            return chain.proceed(request);
        }
    }
}
