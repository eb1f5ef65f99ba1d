/*
 * Retrofit endpoints for the wallpaper catalogue, served from the first entry of
 * HttpContext.DOMAINS: category lists, paged video lists, a version check, an image token and a
 * usage counter. Every response is wrapped in RespInfo, whose second type argument is Object here.
 */
package com.calnotix.livewp.http;

import com.calnotix.livewp.bean.AliyunToken;
import com.calnotix.livewp.bean.ChannelDetails;
import com.calnotix.livewp.bean.ChannelInfo;
import com.calnotix.livewp.bean.FeedBean;
import com.calnotix.livewp.bean.FeedInfo;
import com.calnotix.livewp.bean.RespInfo;
import com.calnotix.livewp.bean.VersionInfo;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface DataService
{
    /**
     * Built once on first access, and only against DOMAINS[0].
     */
    static final DataService API = HttpContext.createService(HttpContext.DOMAINS[0], DataService.class);

    @GET("/v3/wallpaper/category")
    Observable<RespInfo<List<ChannelInfo>, Object>> readChannelList();

    @GET("/v3/wallpaper/categorys")
    Observable<RespInfo<List<ChannelDetails>, Object>> readFineList();

    /**
     * The {type} path segment comes from the parameter named type.
     */
    @GET("/v3/wallpaper/category/{type}?pageSize=10")
    Observable<RespInfo<List<FeedInfo>, Object>> readLabelVideoList(@Path("type") String type, @Query("category") String channelId, @Query("since") long since, @Query("slipType") String slipType);

    /**
     * The page size is fixed at 10 in the path; Retrofit appends category, since and slipType to
     * that query string to select the page.
     */
    @GET("/v3/wallpaper/category/datahot?pageSize=10")
    Observable<RespInfo<FeedBean, Object>> readVideoList(@Query("category") String channelId, @Query("since") long since, @Query("slipType") String slipType);

    @GET("/v1/version")
    Observable<RespInfo<VersionInfo, Object>> checkVersion();

    /**
     * A path without a leading slash resolves under the base URL's path rather than at the host
     * root.
     */
    @GET("v1/auth/token")
    Observable<RespInfo<AliyunToken, Object>> fetchImageToken();

    /**
     * 标记视频被使用次数
     */
    @GET("v3/wallpaper/use")
    Observable<RespInfo<Boolean, Object>> videoViews(@Query("id") String videoId);
}
