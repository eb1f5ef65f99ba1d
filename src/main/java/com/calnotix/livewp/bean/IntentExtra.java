/*
 * Shared constants: integer step codes for the auth screens, such as AUTH_FINISH after a password
 * reset and AUTH_PROFILE after registration, and string keys for data passed between screens.
 */
package com.calnotix.livewp.bean;

/**
 * 可传递的数据
 */
public interface IntentExtra {

    int AUTH_LOGIN=1;// 登录
    int AUTH_FORGET=2;// 忘记密码
    int AUTH_REGISTER=3;// 注册
    int AUTH_PROFILE=4;// 编辑资料
    int AUTH_RESETPWD=5;// 重置密码
    int AUTH_NICKNAME=6;// 设置昵称
    int AUTH_FINISH=0;// 完成

    String KEY_UID = "id";//用户ID
    String KEY_URL = "url";//地址
    String KEY_COVER="cover";// 封面
    String KEY_TRASH="trash";// 是否是垃圾
    String KEY_LOGIN="login";// 是否登录
    String KEY_MUTED="muted";// 是否是静音
    String KEY_FILE_PATH="filePath";
}
