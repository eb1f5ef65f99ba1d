/*
 * Stand-in for ShareSDK's one-key share: show() hands the title, text and link to Android's own
 * share sheet (an ACTION_SEND chooser titled with the chosen platform); see stubs/sdk/README.md.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class OnekeyShare {
    private String title;
    private String text;
    private String url;
    private String platform;

    public void disableSSOWhenAuthorize() {
        // no sign-in with the share sheet
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    // A plain-text share carries none of these.
    public void setImageUrl(String imageUrl) {
    }

    public void setVideoUrl(String videoUrl) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    public void setTitleUrl(String titleUrl) {
    }

    public void setSite(String site) {
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        String body = text == null ? url : url == null ? text : text + "\n" + url;
        send.putExtra(Intent.EXTRA_TEXT, body);
        // Here the platform name only titles Android's chooser, whereas ShareSDK's setPlatform
        // shares straight to that platform without showing its share panel.
        Intent chooser = Intent.createChooser(send, platform);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
