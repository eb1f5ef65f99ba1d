// Stand-in for the RongCloud IM SDK: base of every message content; travels as its encode() bytes.
package io.rong.imlib.model;

import android.net.Uri;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries only the attached user; the SDK's MessageContent also holds mention info and
 * burn-after-reading settings.
 */
public abstract class MessageContent implements Parcelable {
    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * The attached user as JSON (id, name, portrait), or null when there is none.
     */
    public JSONObject getJSONUserInfo() {
        if (userInfo == null || userInfo.getUserId() == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("id", userInfo.getUserId());
            json.put("name", userInfo.getName());
            if (userInfo.getPortraitUri() != null) {
                json.put("portrait", userInfo.getPortraitUri().toString());
            }
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The user of a received content's "user" JSON (as getJSONUserInfo writes it), or null.
     */
    protected UserInfo parseJsonToUserInfo(JSONObject json) {
        String portrait = json.optString("portrait", null);
        return json.optString("id", null) == null ? null
                : new UserInfo(json.optString("id"), json.optString("name", null), portrait == null ? null : Uri.parse(portrait));
    }

    public abstract byte[] encode();
}
