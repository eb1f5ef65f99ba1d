// Stand-in for the ShareSDK platform WechatMoments: only its name, which OnekeyShare.setPlatform takes.
package cn.sharesdk.wechat.moments;

public class WechatMoments {
    public static final String NAME = "WechatMoments";
}
