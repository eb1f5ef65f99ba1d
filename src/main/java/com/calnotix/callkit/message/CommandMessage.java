/*
 * Carries a command as four strings (code, channel, account and details) over the messaging
 * channel, converting them to and from UTF-8 JSON bytes and an Android Parcel. JSON decoding
 * matches encode by key. The Parcel path depends on readFields reading in the same order that
 * writeToParcel writes. CREATOR builds an empty instance and fills it through readFields.
 */
package com.calnotix.callkit.message;

import android.os.Parcel;

import com.calnotix.callkit.utils.JsonUtils;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import org.json.JSONObject;

/**
 * 自定义命令型消息
 */
@MessageTag(value = "CallKit: CommandMessage", flag = MessageTag.NONE)
public class CommandMessage extends MessageContent {

    public String account;
    public String channel;
    public String code;
    public String details;

    /**
     * CREATOR needs this constructor, and it fills the fields afterwards with readFields.
     */
    public CommandMessage() {
    }

    public CommandMessage(String code, String channel, String account, String details) {
        this.code = code;
        this.channel = channel;
        this.account = account;
        this.details = details;
    }

    /**
     * Used by the messaging library to decode a received message from the bytes of encode.
     */
    public CommandMessage(byte[] data) {
        try {
            JSONObject jsonObj = new JSONObject(new String(data, "UTF-8"));
            // The null fallback makes a missing key decode to null rather than to an empty string,
            // and on any parse error all fields stay null.
            this.code = jsonObj.optString("code", null);
            this.channel = jsonObj.optString("channel", null);
            this.account = jsonObj.optString("account", null);
            this.details = jsonObj.optString("details", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order is code, account, channel, details, the same as writeToParcel and unlike the JSON
     * key order. Changing only one side mixes up the fields.
     */
    public void readFields(Parcel in) {
        this.code = in.readString();
        this.account = in.readString();
        this.channel = in.readString();
        this.details = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] encode() {
        try {
            JSONObject jsonObj = new JSONObject();
            // A null field is not written, because org.json's put removes the key for a null
            // value, and it decodes back to null through optString's fallback.
            jsonObj.put("code", code);
            jsonObj.put("channel", channel);
            jsonObj.put("account", account);
            jsonObj.put("details", details);
            return jsonObj.toString().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception while building or encoding the JSON.
        return null;
    }

    @Override
    public String toString() {
        return JsonUtils.toJson(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.code);
        dest.writeString(this.account);
        dest.writeString(this.channel);
        dest.writeString(this.details);
    }

    public static final Creator<CommandMessage> CREATOR = new Creator<CommandMessage>() {

        @Override
        public CommandMessage createFromParcel(Parcel source) {
            CommandMessage instantiance = new CommandMessage();
            instantiance.readFields(source);
            return instantiance;
        }

        @Override
        public CommandMessage[] newArray(int size) {
            return new CommandMessage[size];
        }
    };
}
