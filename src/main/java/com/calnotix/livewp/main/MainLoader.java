/*
 * Runs the app's start-up in two steps. getPermissions readies Fresco and the HTTP contexts and
 * lists the dangerous permissions not yet granted. init then runs once: it wires CallKit's share
 * and login callbacks, the database and downloads, and refreshes the cached channel list in the
 * background. loadChannelList reads that cache on the next start and falls back to the assets.
 * checkVersion asks the server for the latest version, compares it with compareVersion and shows
 * an update dialog, throttled per version through AppConfig.
 */
package com.calnotix.livewp.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.calnotix.callkit.api.CallKitContext;
import com.calnotix.callkit.utils.JsonUtils;
import com.calnotix.callkit.utils.ToastUtils;
import com.calnotix.livewp.R;
import com.calnotix.livewp.auth.LoginActivity;
import com.calnotix.livewp.bean.ChannelInfo;
import com.calnotix.livewp.bean.IntentExtra;
import com.calnotix.livewp.bean.RespInfo;
import com.calnotix.livewp.bean.VersionInfo;
import com.calnotix.livewp.config.AppConfig;
import com.calnotix.livewp.http.DataService;
import com.calnotix.livewp.http.FileDownload;
import com.calnotix.livewp.http.HttpCallback;
import com.calnotix.livewp.http.HttpContext;
import com.calnotix.livewp.store.SQLDbHelper;
import com.calnotix.livewp.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

import cn.sharesdk.onekeyshare.OnekeyShare;

/**
 * Start-up work: permissions, the SDKs, the channel list and the version check
 */
public final class MainLoader {

    /**
     * Set at the very start of init, before any work, so a second call returns at once even if the
     * first one threw partway through.
     */
    public static boolean sInitialized;

    /** Cache file (files dir) and default (assets) of the channel list */
    static final String CHANNEL_FILE = "channels.json";

    /** A newer version is shown at most once a day, unless forced or asked from settings */
    static final long VERSION_CHECK_INTERVAL = 24 * 3600 * 1000L;

    /** The dangerous permissions of the manifest */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    private MainLoader() {
    }

    /**
     * The permissions still to grant. Also readies Fresco and both HTTP contexts, which the first
     * views need before init can run.
     */
    public static String[] getPermissions(Context context) {
        // The HTTP contexts are set up only on the call that initializes Fresco, so Fresco's flag
        // guards all three.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(context.getApplicationContext());
            HttpContext.init(context.getApplicationContext());
            com.calnotix.callkit.http.HttpContext.init(context.getApplicationContext());
        }
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            // Collects only the permissions not yet granted; an empty array means every listed
            // permission is held.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    public static void init(Context context) {
        if (sInitialized) {
            return;
        }
        sInitialized = true;
        final Context app = context.getApplicationContext();
        // Runs again with the application context here, even though getPermissions may already
        // have called it.
        HttpContext.init(app);
        CallKitContext.init(app, new CallKitContext.Listener() {
            @Override
            public void onShare(Activity activity, String url, String title, String desc, Bitmap img, String link) {
                // A link from the caller wins over the shared url and is used for all three URL
                // fields.
                String target = link != null ? link : url;
                OnekeyShare oks = new OnekeyShare();
                oks.disableSSOWhenAuthorize();
                oks.setTitle(title);
                oks.setText(desc);
                oks.setUrl(target);
                oks.setSiteUrl(target);
                oks.setTitleUrl(target);
                oks.setSite(activity.getString(R.string.app_name));
                oks.show(activity);
            }

            @Override
            public void onLogin(Activity activity) {
                // Opens the login page in login mode, the same action SettingsActivity uses for a
                // guest.
                activity.startActivity(new Intent(activity, LoginActivity.class)
                        .putExtra(IntentExtra.KEY_LOGIN, IntentExtra.AUTH_LOGIN));
            }
        });
        SQLDbHelper.init(app);
        FileDownload.init(app);
        // A fresh channel list for the next start
        HttpCallback.apply(DataService.API.readChannelList()).subscribe(new HttpCallback<RespInfo<List<ChannelInfo>, Object>>() {
            @Override
            protected void onCompleted(RespInfo<List<ChannelInfo>, Object> value) {
                // An empty or failed response leaves the cache file as it is, so the last good
                // list keeps being used.
                if (value != null && value.data != null && value.data.result != null && !value.data.result.isEmpty()) {
                    FileUtils.writeDataToFile(app, CHANNEL_FILE, JsonUtils.toJson(value.data.result));
                }
            }
        });
    }

    /**
     * The list last fetched, else the default one shipped in the assets
     */
    public static ChannelInfo[] loadChannelList(Context context) {
        // A missing or unparsable cache gives null through parseChannels, and an empty array is
        // treated the same way; either case falls back to the asset copy. The result is null if
        // that fails too.
        ChannelInfo[] channels = parseChannels(FileUtils.readFromFile(context, CHANNEL_FILE));
        if (channels == null || channels.length == 0) {
            channels = parseChannels(FileUtils.readFromAsset(context, CHANNEL_FILE));
        }
        return channels;
    }

    private static ChannelInfo[] parseChannels(String json) {
        try {
            // Any exception from the parse becomes null, so callers only ever check for null or
            // empty.
            return JsonUtils.fromJson(json, ChannelInfo[].class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Offers a newer version than the app's own
     *
     * @param fromSettings asked by the user: no daily limit, and a toast when none is newer
     */
    public static void checkVersion(final Activity activity, final boolean fromSettings) {
        HttpCallback.apply(DataService.API.checkVersion()).subscribe(new HttpCallback<RespInfo<VersionInfo, Object>>() {
            @Override
            protected void onCompleted(RespInfo<VersionInfo, Object> value) {
                // Stops if the activity is finishing, because the dialog or toast needs a live
                // activity.
                if (value == null || value.data == null || activity.isFinishing()) {
                    return;
                }
                VersionInfo info = value.data.result;
                // Only a strictly newer version counts. A null current version compares as all
                // zeros, so any server version above 0 is offered.
                if (info != null && compareVersion(info.version, currentVersion(activity)) > 0) {
                    long now = System.currentTimeMillis();
                    // Example: version 2.1 was last shown at time T; a check at T+23h skips it,
                    // while one at T+24h shows it again. Forced updates and settings requests skip
                    // this wait.
                    if (info.force || fromSettings || now - AppConfig.getVersionCheckTime(activity, info.version) >= VERSION_CHECK_INTERVAL) {
                        // The time is recorded before the dialog opens, for forced and settings
                        // requests too, so those also restart the daily wait.
                        AppConfig.setVersionCheckTime(activity, info.version, now);
                        showNewVersion(activity, info);
                    }
                } else if (fromSettings) {
                    ToastUtils.showToast(activity, R.string.version_latest, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private static void showNewVersion(final Activity activity, final VersionInfo info) {
        // A forced update cannot be dismissed with back or an outside tap and gets no Later
        // button, so the update button is the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.version_new, info.version))
                .setMessage(info.desc + "\n" + info.url)
                .setCancelable(!info.force)
                .setPositiveButton(R.string.version_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hands info.url to the system as a view intent.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.url)));
                        // A forced update leaves no way on with this version
                        if (info.force) {
                            activity.finish();
                        }
                    }
                });
        if (!info.force) {
            builder.setNegativeButton(R.string.version_later, null);
        }
        builder.show();
    }

    static String currentVersion(Context context) {
        try {
            // versionName is the string compareVersion weighs against the server's version.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Becomes null, which compareVersion reads as version 0.
            return null;
        }
    }

    /**
     * Compares dotted versions part by part as numbers ("1.10" > "1.9", "1.3" == "1.3.0"); the
     * leading digits of a part count, a missing or non-numeric part is 0.
     */
    public static int compareVersion(String a, String b) {
        // Trims and splits on dots; a null version gives no parts, which reads as 0 at every
        // position.
        String[] x = a == null ? new String[0] : a.trim().split("\\.");
        String[] y = b == null ? new String[0] : b.trim().split("\\.");
        // Runs to the longer length so trailing zeros tie: 1.3 against 1.3.0 compares 1 = 1, 3 =
        // 3, then 0 = 0, and returns 0.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Long.compare gives only -1, 0 or 1, so the first differing part decides the sign.
            int result = Long.compare(versionPart(x, i), versionPart(y, i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int index) {
        // The regex keeps only the leading digits: "10beta" becomes "10", while "rc1" becomes ""
        // and counts as 0.
        String digits = index < parts.length ? parts[index].replaceAll("^(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
