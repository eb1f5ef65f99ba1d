/*
 * Carries a call's result code and duration as a message, with optional user info, and converts it
 * both ways between UTF-8 JSON bytes and an Android Parcel. encode and the byte[] constructor
 * share the keys code, duration and user. writeToParcel and the Parcel constructor share the order
 * code, duration, user info.
 */
package com.calnotix.callkit.message;

import android.os.Parcel;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "CallKit: CallMsg", flag = MessageTag.ISCOUNTED)
public class CallMessage extends MessageContent {
    public int code;
    public long duration;

    public CallMessage(int code, long duration) {
        this.code = code;
        this.duration = duration;
    }

    /**
     * Used by the messaging library to decode a received message from the bytes of encode.
     */
    public CallMessage(byte[] data) {
        // On bad JSON the exception is only printed, so code and duration stay 0 and no user info
        // is set. optInt and optLong also give 0 for a missing key.
        try {
            JSONObject jsonObj = new JSONObject(new String(data, "UTF-8"));
            code = jsonObj.optInt("code");
            duration = jsonObj.optLong("duration");
            // A missing user key leaves the user info unset instead of failing the decode.
            if (jsonObj.has("user")) {
                setUserInfo(parseJsonToUserInfo(jsonObj.getJSONObject("user")));
            }
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public CallMessage(Parcel in) {
        // Reads must follow the exact order that writeToParcel writes: the int, then the long,
        // then the UserInfo.
        code = ParcelUtils.readIntFromParcel(in);
        duration = ParcelUtils.readLongFromParcel(in);
        setUserInfo(ParcelUtils.readFromParcel(in, UserInfo.class));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("code", code);
            jsonObj.put("duration", duration);
            // If the user info JSON is null, org.json's put drops the key, and the has check in
            // the byte[] constructor accepts that.
            jsonObj.put("user", getJSONUserInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only when UTF-8 encoding fails, in which case the caller gets null instead of
        // bytes.
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, this.code);
        ParcelUtils.writeToParcel(dest, this.duration);
        ParcelUtils.writeToParcel(dest, this.getUserInfo());
    }

    public static final Creator<CallMessage> CREATOR = new Creator<CallMessage>() {

        @Override
        public CallMessage createFromParcel(Parcel source) {
            return new CallMessage(source);
        }

        @Override
        public CallMessage[] newArray(int size) {
            return new CallMessage[size];
        }
    };
}
