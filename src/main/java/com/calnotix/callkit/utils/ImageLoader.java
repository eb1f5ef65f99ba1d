/*
 * Turns avatar values, which may be full URLs or bare storage keys, into URIs that Fresco can
 * load. loadFromUrl goes through getAvatarUrl, so both entry points resolve keys the same way.
 */
package com.calnotix.callkit.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.calnotix.callkit.http.HttpContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.DraweeView;

public class ImageLoader {

    /**
     * Host of the image storage; relative keys are resolved against it.
     */
    public static final String ALI_HOST = HttpContext.serverFor("https://img.calnotix.example") + "/";
    /**
     * A URL containing this is complete; anything else is a storage key.
     */
    public static final String SCHEME = "://";

    /**
     * An empty URL leaves the view as it is.
     */
    public static void loadFromUrl(DraweeView<?> view, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Passing the old controller lets Fresco reuse it rather than starting from scratch for
        // this view.
        view.setController(Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(getAvatarUrl(url)))
                .setOldController(view.getController())
                .build());
    }

    /**
     * The full URL of an avatar, which is stored as a storage key.
     */
    public static String getAvatarUrl(String url) {
        if (TextUtils.isEmpty(url) || url.contains(SCHEME)) {
            return url;
        }
        // A key "a/b.jpg" becomes ALI_HOST followed by "a/b.jpg". ALI_HOST already ends in "/", so
        // a key that starts with "/" would produce a double slash.
        return ALI_HOST + url;
    }
}
