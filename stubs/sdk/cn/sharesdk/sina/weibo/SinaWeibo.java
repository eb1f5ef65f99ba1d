// Stand-in for the ShareSDK platform SinaWeibo: only its name, which OnekeyShare.setPlatform takes.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
