/*
 * Records analytics events by logging them, passing them to the Umeng MobclickAgent, and appending
 * each one as JSON to a local file named after the current session. A single instance made by init
 * holds the application context, the files path, the session id and a main-thread style Handler,
 * and the static methods use it, so init must run before track. init also posts uploadTask, a
 * self-rescheduling loop on that Handler that lists the event folder, sends each file's events to
 * DataService.API.submitLog, and deletes a file only when the server answers true. It waits two
 * minutes after a full pass or while the network is down.
 */
package com.calnotix.callkit.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;

import com.umeng.analytics.MobclickAgent;
import com.calnotix.callkit.bean.RespLogin;
import com.calnotix.callkit.bean.user.UserEvent;
import com.calnotix.callkit.http.DataService;
import com.calnotix.callkit.http.HttpCallback;
import com.calnotix.callkit.http.HttpError;
import com.calnotix.callkit.utils.JsonUtils;
import com.calnotix.callkit.utils.LogCat;
import com.calnotix.callkit.utils.NetworkMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 统计工具
 */
public class EventTracker {

    /**
     * Holds the application context rather than an Activity, which is why the leak warning is
     * suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static EventTracker instance = null;

    /**
     * Folder under filesDir that track appends to and uploadTask sends from.
     */
    private static final String EVENT_DIR = "/event/";

    /**
     * 初始化
     */
    @SuppressLint("HardwareIds")
    private EventTracker(Context context) {
        // Keeps only the application context, so the singleton does not pin the Activity passed to
        // init.
        this.appContext = context.getApplicationContext();
        MobclickAgent.setCatchUncaughtExceptions(false);
        // Automatic activity duration tracking is off, so pages are reported by hand through
        // onPageStart and onPageEnd.
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setDebugMode(false);
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        filesPath = context.getFilesDir().getAbsolutePath();
    }

    public static void onResume(Activity activity) {
        LogCat.d("EventLogger", "onResume " + activity.getClass().getSimpleName());
        MobclickAgent.onResume(activity);
    }

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that first calls
     * init, and every upload step runs on that thread.
     */
    private final Handler handler = new Handler();
    private int counter = 0;
    private String androidId;
    private String filesPath;
    /**
     * A new random id each time the tracker is built; it names the file that track appends to for
     * this process.
     */
    private String sessionId = UUID.randomUUID().toString();
    private long startTime = System.currentTimeMillis();

    private final Context appContext;

    /**
     * Only the first call builds the tracker and starts the upload loop; later calls are ignored,
     * so the loop is never posted twice.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new EventTracker(context);
            instance.handler.post(instance.uploadTask);
        }
    }

    private static void onEvent(Context context, String event) {
        MobclickAgent.onEvent(context, event);
    }

    private static void onEvent(Context context, String event, Map map) {
        MobclickAgent.onEvent(context, event, map);
    }

    public static void onPageStart(String name) {
        LogCat.d("EventLogger", "onPageStart " + name);
        MobclickAgent.onPageStart(name);
    }

    /**
     * 打印日志并上报友盟统计事件，参数按键值对成对传入
     */
    public static void track(String event, Object... eventParams) {
        LogCat.d("EventLogger", event);
        UserEvent userEvent = new UserEvent();
        userEvent.event = event;
        // Parameters count only when they come in key/value pairs. For example, track("e", "a", 1,
        // "b", 2) sends {a=1, b=2}. track("e", "a") has an odd count, so it is sent with no map
        // and param is left unset.
        if (eventParams != null && eventParams.length > 0 && eventParams.length % 2 == 0) {
            Map<String, Object> parameters = new HashMap<>();
            for (int i = 0; i < eventParams.length; i+=2) {
                // A pair whose key is not a String is dropped, while the other pairs are kept.
                if (eventParams[i] instanceof String) {
                    parameters.put((String)eventParams[i], eventParams[i + 1]);
                }
            }
            userEvent.param = parameters;
            EventTracker.onEvent(instance.appContext, event, parameters);
        } else {
            EventTracker.onEvent(instance.appContext, event);
        }
        // One file per session: each event as JSON followed by a comma, the form uploadFile sends.
        try {
            File file = new File(instance.filesPath + EVENT_DIR + instance.sessionId);
            // Creates the event folder on first use, since the session file lives inside it.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file, true);
            out.write((JsonUtils.toJson(userEvent) + ",").getBytes());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onPause(Activity activity) {
        LogCat.d("EventLogger", "onPause " + activity.getClass().getSimpleName());
        MobclickAgent.onPause(activity);
    }

    public static void onPageEnd(String name) {
        LogCat.d("EventLogger", "onPageEnd " + name);
        MobclickAgent.onPageEnd(name);
    }

    /**
     * 上传统计记录
     */
    private final Runnable uploadTask = new Runnable() {

        // index is the position in files of the next entry to send. files is the snapshot of the
        // folder for the current pass, and null means a fresh listing is due.
        private int index = 0;
        private File[] files;

        {
            File eventDir = new File(filesPath + EVENT_DIR);
            if (eventDir.exists()) {
                files = eventDir.listFiles();
                if (files == null) {
                    eventDir.delete();
                }
            }
        }

        @Override
        public void run() {
            // Starts a new pass by listing the folder again and trying again one second later. If
            // the folder is missing, the listing is null, so this branch repeats every second.
            if (files == null) {
                index = 0;
                files = new File(filesPath + EVENT_DIR).listFiles();
                handler.postDelayed(this, 1000);
            } else {
                pollQueue();
            }
        }

        private void pollQueue() {
            // While offline it checks again in two minutes, with index and files kept, so the pass
            // resumes where it stopped.
            if (NetworkMonitor.isAvailable()) {
                if (index < files.length) {
                    // A regular file is sent, and the loop only continues from the upload's
                    // completion. Other entries are skipped after one second.
                    if (files[index].isFile()) {
                        uploadFile(files[index]);
                        index += 1;
                    } else {
                        index += 1;
                        handler.postDelayed(this, 1000);
                    }
                } else {
                    // The pass is finished, so the listing is cleared and the next run, two
                    // minutes later, starts over with a new scan.
                    files = null;
                    handler.postDelayed(this, 2 * 60 * 1000);
                }
            } else {
                handler.postDelayed(this, 2 * 60 * 1000);
            }
        }

        private void uploadFile(final File file) {
            try {
                final FileInputStream stream = new FileInputStream(file);
                // Reads one byte less than the file holds, which drops the comma that track writes
                // after the last event. For example, 16 bytes holding {"a":1},{"b":2}, become 15
                // bytes wrapped as {"dataCollection":[{"a":1},{"b":2}]}.
                int length = stream.available() - 1;
                if (length > 0) {
                    byte[] bytes = new byte[length];
                    stream.read(bytes, 0, length);
                    String dataCollection = new String(bytes, 0, length);
                    dataCollection = "{\"dataCollection\":[" + dataCollection + "]}";
                    LogCat.d(getClass(), dataCollection);
                    HttpCallback.apply(DataService.API.submitLog(dataCollection)).subscribe(new HttpCallback<RespLogin<Boolean, Object>>() {
                        @Override
                        protected void onCompleted(RespLogin<Boolean, Object> response, HttpError error) {
                            // A file is deleted only when the response data is true. Otherwise it
                            // stays on disk and is sent again on a later pass, because index has
                            // already moved past it.
                            if (response != null && response.data != null && response.data) {
                                file.delete();
                            }
                            // Posted whatever the outcome, so a failed request still moves the
                            // loop on to the next file.
                            handler.postDelayed(uploadTask, 1000);
                        }
                    });
                } else {
                    // A file of zero or one byte holds no complete event, so it is removed without
                    // sending.
                    file.delete();
                    handler.postDelayed(uploadTask, 1000);
                }
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
                // If reading fails, the loop still continues after one second, so one bad file
                // does not stop the upload chain.
                handler.postDelayed(uploadTask, 1000);
            }
        }
    };
}
