// Stand-in for the Agora signalling SDK: the callback interface of NativeAgoraAPI (old 3-argument forms).
package io.agora;

public interface IAgoraAPI {

    interface ICallBack {
        void onChannelAttrUpdated(String channelID, String name, String value, String type);

        void onChannelJoinFailed(String channelID, int ecode);

        void onChannelJoined(String channelID);

        void onChannelLeaved(String channelID, int ecode);

        void onChannelQueryUserNumResult(String channelID, int ecode, int num);

        void onChannelUserJoined(String account, int uid);

        void onChannelUserLeaved(String account, int uid);

        void onChannelUserList(String[] accounts, int[] uids);

        void onError(String name, int ecode, String desc);

        void onInviteAcceptedByPeer(String channelID, String account, int uid);

        void onInviteEndByMyself(String channelID, String account, int uid);

        void onInviteEndByPeer(String channelID, String account, int uid);

        void onInviteFailed(String channelID, String account, int uid, int ecode);

        void onInviteMsg(String channelID, String account, int uid, String msgType, String msgData, String extra);

        void onInviteReceived(String channelID, String account, int uid, String extra);

        void onInviteReceivedByPeer(String channelID, String account, int uid);

        void onInviteRefusedByPeer(String channelID, String account, int uid);

        void onInvokeRet(String callID, int err, String reason, String resp);

        void onLog(String txt);

        void onLoginFailed(int ecode);

        void onLoginSuccess(int uid, int fd);

        void onLogout(int ecode);

        void onMessageAppReceived(String msg);

        void onMessageChannelReceive(String channelID, String account, int uid, String msg);

        void onMessageInstantReceive(String account, int uid, String msg);

        void onMessageSendError(String messageID, int ecode);

        void onMessageSendSuccess(String messageID);

        void onMsg(String from, String t, String msg);

        void onQueryUserStatusResult(String name, String status);

        void onReconnected(int fd);

        void onReconnecting(int nretry);

        void onUserAttrAllResult(String account, String value);

        void onUserAttrResult(String account, String name, String value);
    }
}
