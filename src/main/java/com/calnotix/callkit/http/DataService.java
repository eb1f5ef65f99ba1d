/*
 * Declares the kit's REST endpoints as a Retrofit interface. Each method returns an RxJava
 * Observable of a RespInfo wrapper, except submitLog, which uses RespLogin. The API constant is
 * the single shared implementation, built by HttpContext.createService with the shared client, so
 * every call passes through HttpContext's interceptor for headers, token and domain rewriting. The
 * paged list calls all take the same since, slipType and pageSize query parameters.
 */
package com.calnotix.callkit.http;

import com.calnotix.callkit.bean.DomainInfo;
import com.calnotix.callkit.bean.LiveEvaluateInfo;
import com.calnotix.callkit.bean.OrderDetail;
import com.calnotix.callkit.bean.ReportInfo;
import com.calnotix.callkit.bean.ReportResult;
import com.calnotix.callkit.bean.RespInfo;
import com.calnotix.callkit.bean.RespLogin;
import com.calnotix.callkit.bean.SlipType;
import com.calnotix.callkit.bean.user.LoginInfo;
import com.calnotix.callkit.bean.user.MomentInfo;
import com.calnotix.callkit.bean.user.UserInfo;
import com.calnotix.callkit.call.bean.GiftInfo;
import com.calnotix.callkit.call.bean.RandomInfo;
import com.calnotix.callkit.call.bean.RandomSelection;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface DataService {
    /**
     * Built when the interface is first initialised, and its base URL is fixed then; a later
     * switchDomain takes effect only through the interceptor's URL rewrite.
     */
    DataService API = HttpContext.createService(HttpContext.DOMAINS[0], DataService.class);

    /**
     * By standard URL resolution, paths without a leading slash, like this one, resolve under the
     * base URL's path, while paths such as "/v1/sdk/..." resolve from the host root.
     */
    @GET("v1/domain/info")
    Observable<RespInfo<DomainInfo, Object>> getDomain();

    @GET("/v1/sdk/latest/online/num")
    Observable<RespInfo<Integer, Object>> getOnlineUserCount();

    /**
     * since, slipType and pageSize are sent as query parameters, and SlipType is converted to its
     * string form.
     */
    @GET("/v1/sdk/latest/online/moment/page")
    Observable<RespInfo<List<MomentInfo>, Object>> getOnlineUserMoments(@Query("since") long since,
                                                                        @Query("slipType") SlipType slipType, @Query("pageSize") int pageSize);

    @GET("/v1/sdk/latest/online/page")
    Observable<RespInfo<List<UserInfo>, Object>> getLatestUsers(@Query("since") long since,
                                                                @Query("slipType") SlipType slipType, @Query("pageSize") int pageSize);

    @GET("v1/user/info")
    Observable<RespInfo<UserInfo, Object>> getUserInfo();

    @POST("v1/sdk/ubind")
    Observable<RespInfo<UserInfo, Object>> bindUser(@Body LoginInfo loginInfo);

    @POST("v1/user/info/update")
    Observable<RespInfo<Boolean, Object>> updateUserInfo(@Body UserInfo user);

    @GET("v1/order/history/detail")
    Observable<RespInfo<List<OrderDetail>, Object>> getOrderHistory(@Query("since") long since,
                                                                    @Query("slipType") SlipType slipType, @Query("pageSize") int pageSize);

    /**
     * Same paging parameters as the other list calls, plus the userId whose evaluations are
     * listed.
     */
    @GET("v2/comment/evaluations")
    Observable<RespInfo<List<LiveEvaluateInfo>, Object>> getEvaluations(@Query("since") long since,
                                                                        @Query("userId") String userId, @Query("slipType") SlipType slipType, @Query("pageSize") int pageSize);

    /**
     * The map is sent as a JSON object, with one field for each entry.
     */
    @POST("v2/comment/evaluate")
    Observable<RespInfo<Boolean, Object>> evaluate(@Body Map<String, Object> parameters);

    /**
     * Takes only the userId; the ReportResult payload comes back inside RespInfo.
     */
    @GET("v2/tipoff/pre")
    Observable<RespInfo<ReportResult, Object>> getReportInfo(@Query("userId") String userId);

    /**
     * The ReportInfo body is sent as JSON, and success comes back as a Boolean inside RespInfo.
     */
    @POST("v2/tipoff/done")
    Observable<RespInfo<Boolean, Object>> report(@Body ReportInfo report);

    @GET("v2/moment/recommend")
    Observable<RespInfo<List<MomentInfo>, Object>> getRecommendMoments(@Query("since") long since,
                                                                       @Query("slipType") SlipType slipType, @Query("pageSize") int pageSize);

    @GET("v1/moment/detail")
    Observable<RespInfo<MomentInfo, Object>> getMomentInfo(@Query("momentId") String momentId);

    /**
     * Same paging parameters as the other list calls, plus the userId whose moments are listed.
     */
    @GET("v1/moment/personal")
    Observable<RespInfo<List<MomentInfo>, Object>> getUserMoments(@Query("since") long since,
                                                                  @Query("userId") String userId, @Query("slipType") SlipType slipType, @Query("pageSize") int pageSize);

    @GET("v1/user/info/id")
    Observable<RespInfo<UserInfo, Object>> getBriefUserInfo(@Query("userId") String userId);

    /**
     * The friendsCount argument goes out under the query name "pageSize".
     */
    @GET("v3/focus/recommend")
    Observable<RespInfo<List<UserInfo>, Object>> getRecommendUsers(@Query("userId") String userId,
                                                                   @Query("pageSize") int friendsCount);

    /**
     * The payload is the token itself as a plain String inside RespInfo.
     */
    @GET("v1/im/user/token")
    Observable<RespInfo<String, Object>> getRongCloudToken();

    @GET("v2/signaling/token")
    Observable<RespInfo<String, Object>> getSignalToken();

    /**
     * The string map is sent as a JSON object.
     */
    @POST("v2/notice/report/logout")
    Observable<RespInfo<Boolean, Object>> logout(@Body Map<String, String> parameters);

    @GET("v2/im/msg/gifts")
    Observable<RespInfo<List<GiftInfo>, Object>> getGiftList();

    /**
     * The gift parameters go as a JSON object of strings, and the result is a Boolean payload.
     */
    @POST("v1/pay/gift")
    Observable<RespInfo<Boolean, Object>> sendGift(@Body Map<String, String> params);

    /**
     * userId is sent under the query name "desUserId".
     */
    @GET("v2/im/gift/history")
    Observable<RespInfo<List<GiftInfo>, Object>> getGiftHistory(@Query("desUserId") String userId);

    @GET("v2/im/random/call/info")
    Observable<RespInfo<RandomInfo, Object>> getRandomCallInfo();

    /**
     * The RandomSelection is sent as JSON, and the reply payload is a String.
     */
    @POST("v2/im/call/random")
    Observable<RespInfo<String, Object>> startRandom(@Body RandomSelection selection);

    /**
     * Same map-to-JSON body as logout and sendGift, but the reply payload is a String.
     */
    @POST("v2/im/msg/callback")
    Observable<RespInfo<String, Object>> heartBeat(@Body Map<String, String> params);

    /**
     * With the Gson converter, the String body is sent JSON-encoded, meaning quoted and escaped,
     * not as raw text.
     */
    @POST("/v1/log/submit")
    Observable<RespLogin<Boolean, Object>> submitLog(@Body String content);
}
