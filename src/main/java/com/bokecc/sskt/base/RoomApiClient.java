package com.bokecc.sskt.base;

import com.bokecc.sskt.base.net.EasyCall;
import com.bokecc.sskt.base.net.EasyCallback;
import com.bokecc.sskt.base.net.EasyOKHttp;
import com.bokecc.sskt.base.net.EasyOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Room API
 */
final class RoomApiClient {

    private static String cachedUrl;

    /**
     * Holder idiom: the JVM builds the single instance on the first getInstance call, once, with
     * no explicit locking.
     */
    private static final class SingletonHolder {
        static RoomApiClient instance = new RoomApiClient();
    }

    private EasyOKHttp httpClient;

    static RoomApiClient getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Private, so getInstance is the only way in. Every request below goes through this one
     * EasyOKHttp, and its paths are relative to the base URL set here.
     */
    private RoomApiClient() {
        httpClient = new EasyOKHttp.Builder()
                .baseUrl("https://api.example/")
                .build();
    }

    void setBaseUrl(String baseUrl) {
        cachedUrl = baseUrl;
        httpClient = new EasyOKHttp.Builder().baseUrl(baseUrl).build();
    }

    String getCachedUrl() {
        return cachedUrl;
    }

    /**
     * Each request method passes the same path string both to createCall and into these options,
     * so the two always match.
     */
    private EasyOptions buildOptions(String path, Map<String, Object> params) {
        return new EasyOptions.OKHttpOptionsBuilder()
                .path(path)
                .params(params)
                .build();
    }

    /**
     * 验证房间，登录平台
     * @param roomId 房间ID
     * @param loginID 登录ID
     * @param role 角色
     * @param userName 用户名
     * @param userPassword 用户密码
     * @param callBack 回调
     * @return EasyCall
     */
    EasyCall authRoom(String roomId, String loginID, int role, String userName, String userPassword, EasyCallback callBack) {
        String url = "api/room/auth";
        Map<String, Object> params = new HashMap<>();
        params.put("roomid", roomId);
        params.put("userid", loginID);
        // role is sent as a String here but as a boxed int in createAtlasToken, so the same key
        // carries different value types per endpoint.
        params.put("role", String.valueOf(role));
        params.put("name", userName);
        params.put("password", userPassword);
        // client is always "1" for this call and is not taken from the caller.
        params.put("client", "1");
        // Every request method enqueues before returning. The callback fires asynchronously, and
        // the EasyCall handed back has already been started.
        EasyCall call = httpClient.createCall(url, buildOptions(url, params));
        call.enqueue(callBack);
        return call;
    }

    /**
     * 获取区域信息
     * @param roomid 房间ID
     * @param userAccount 用户userid
     * @param callBack 回调
     * @return EasyCall
     */
    EasyCall dispatchRoom(String roomid, String userAccount, EasyCallback callBack) {
        String url = "api/dispatch";
        Map<String, Object> params = new HashMap<>();
        params.put("roomid", roomid);
        params.put("userid", userAccount);
        EasyCall call = httpClient.createCall(url, buildOptions(url, params));
        call.enqueue(callBack);
        return call;
    }


    /**
     * 获取多流token
     * @param roomid 房间ID
     * @param userAccount 用户userid
     * @param region 区域
     * @param role 角色
     * @param exclude_isp 排除运营商
     * @param callBack 回调
     * @return EasyCall
     */
    EasyCall createAtlasToken(String roomid, String userAccount, String region, int role, String exclude_isp, EasyCallback callBack) {
        String url = "api/atlas/token/create";
        Map<String, Object> params = new HashMap<>();
        params.put("roomid", roomid);
        params.put("userid", userAccount);
        params.put("region", region);
        // Boxed as an Integer, unlike authRoom, which converts role to a String first.
        params.put("role", role);
        params.put("exclude_isp", exclude_isp);
        EasyCall call = httpClient.createCall(url, buildOptions(url, params));
        call.enqueue(callBack);
        return call;
    }

    /**
     * 获取多流token
     * @param roomid 房间ID
     * @param userAccount 用户userid
     * @param callBack 回调
     * @return EasyCall
     */
    EasyCall getAtlasToken(String roomid, String userAccount, EasyCallback callBack) {
        String url = "api/atlas/token/get";
        Map<String, Object> params = new HashMap<>();
        params.put("roomid", roomid);
        params.put("userid", userAccount);
        EasyCall call = httpClient.createCall(url, buildOptions(url, params));
        call.enqueue(callBack);
        return call;
    }

	/**
     * 加入区域
     * @param userAccount 用户userid
     * @param sessionId  jwt
     * @param areaCode  运营商
     * @param callBack 回调
     * @return EasyCall
     */
    EasyCall joinRoom(String userAccount, String sessionId, String areaCode, EasyCallback callBack) {
        String url = "api/room/join";
        Map<String, Object> params = new HashMap<>();
        params.put("sessionid", sessionId);
        params.put("userid", userAccount);
        // The areaCode argument goes out under the key isp, not areaCode.
        params.put("isp", areaCode);
        EasyCall call = httpClient.createCall(url, buildOptions(url, params));
        call.enqueue(callBack);
        return call;
    }
	
    /**
     * 停止发布流
     * @param userAccount 用户userid
     * @param roomid  房间ID
     * @param callBack 回调
     * @return EasyCall
     */
    EasyCall breakStream(String userAccount, String roomid, EasyCallback callBack) {
        // Argument order here is userAccount then roomid, the reverse of startLive and stopLive.
        String url = "api/atlas/stream/break";
        Map<String, Object> params = new HashMap<>();
        params.put("userid", userAccount);
        params.put("roomid", roomid);
        EasyCall call = httpClient.createCall(url, buildOptions(url, params));
        call.enqueue(callBack);
        return call;
    }

    /**
     * 多流构建参数
     * @param streamid streamid
     * @param time  时间
     * @param audioBitrate  音频bit
     * @param videoBitrate  视频bit
     * @param user_id 用户userid
     * @param room_id 房间ID
     * @return 参数Map
     */
    private synchronized Map<String, Object> buildStreamParams(String room_id, String user_id, String streamid, int videoBitrate, int audioBitrate, long time) {
        Map<String, Object> params = new HashMap<>();
        params.put("userid", user_id);
        params.put("roomid", room_id);
        params.put("streamid", streamid);
        params.put("VideoBitrade", videoBitrate);
        params.put("AudioBitrade", audioBitrate);
        // time is stored as a Long; it is not converted or truncated.
        params.put("time", time);
        return params;
    }

    /**
     * 多流添加流
     * @param room_id 房间ID
     * @param user_id 用户userid
     * @param streamid 流id
     * @param videoBitrate 视频bit率
     * @param audioBitrate 音频bit率
     * @param time 时间戳
     * @param callBack 回调函数
     * @return EasyCall
     */
    EasyCall addStream(String room_id, String user_id, String streamid, int videoBitrate, int audioBitrate, long time, EasyCallback callBack) {
        // Only the path differs among addStream, removeStream, subscribeStream and
        // unsubscribeStream.
        String url = "api/atlas/stream/added";
        EasyCall call = httpClient.createCall(url,
                buildOptions(url, buildStreamParams(room_id, user_id, streamid, videoBitrate, audioBitrate, time)));
        call.enqueue(callBack);
        return call;
    }

    /**
     * 多流删除流
     * @param room_id 房间ID
     * @param user_id 用户userid
     * @param streamid 流id
     * @param videoBitrate 视频bit率
     * @param audioBitrate 音频bit率
     * @param time 时间戳
     * @param callBack 回调函数
     * @return EasyCall
     */
    EasyCall removeStream(String room_id, String user_id, String streamid, int videoBitrate, int audioBitrate, long time, EasyCallback callBack) {
        String url = "api/atlas/stream/remove";
        EasyCall call = httpClient.createCall(url,
                buildOptions(url, buildStreamParams(room_id, user_id, streamid, videoBitrate, audioBitrate, time)));
        call.enqueue(callBack);
        return call;
    }

    /**
     * 多流订阅流
     * @param room_id 房间ID
     * @param user_id 用户userid
     * @param streamid 流id
     * @param videoBitrate 视频bit率
     * @param audioBitrate 音频bit率
     * @param time 时间戳
     * @param callBack 回调函数
     * @return EasyCall
     */
    EasyCall subscribeStream(String room_id, String user_id, String streamid, int videoBitrate, int audioBitrate, long time, EasyCallback callBack) {
        String url = "api/atlas/stream/subscribe";
        EasyCall call = httpClient.createCall(url,
                buildOptions(url, buildStreamParams(room_id, user_id, streamid, videoBitrate, audioBitrate, time)));
        call.enqueue(callBack);
        return call;
    }

    /**
     * 多流退订流
     * @param room_id 房间ID
     * @param user_id 用户userid
     * @param streamid 流id
     * @param videoBitrate 视频bit率
     * @param audioBitrate 音频bit率
     * @param time 时间戳
     * @param callBack 回调函数
     * @return EasyCall
     */
    EasyCall unsubscribeStream(String room_id, String user_id, String streamid, int videoBitrate, int audioBitrate, long time, EasyCallback callBack) {
        String url = "api/atlas/stream/unsubscribe";
        EasyCall call = httpClient.createCall(url,
                buildOptions(url, buildStreamParams(room_id, user_id, streamid, videoBitrate, audioBitrate, time)));
        call.enqueue(callBack);
        return call;
    }

    /**
     * 直播状态确认
     * @param roomid 房间ID
     * @param callBack 回调
     * @return EasyCall
     */
    EasyCall getLiveStat(String roomid, EasyCallback callBack) {
        // Only roomid is sent; no user id is needed here.
        String url = "api/live/stat";
        Map<String, Object> params = new HashMap<>();
        params.put("roomid", roomid);
        EasyCall call = httpClient.createCall(url, buildOptions(url, params));
        call.enqueue(callBack);
        return call;
    }

    /**
     * 开始直播
     * @param roomid 房间ID
     * @param userid 用户userid
     * @param callBack 回调
     * @return EasyCall
     */
    EasyCall startLive(String roomid, String userid, EasyCallback callBack) {
        String url = "api/live/start";
        Map<String, Object> params = new HashMap<>();
        params.put("roomid", roomid);
        params.put("userid", userid);
        EasyCall call = httpClient.createCall(url, buildOptions(url, params));
        call.enqueue(callBack);
        return call;
    }

    /**
     * 停止直播
     * @param userid 用户userid
     * @param roomid 房间ID
     * @param callBack 回调
     * @return EasyCall
     */
    EasyCall stopLive(String roomid, String userid, EasyCallback callBack) {
        // Argument order is roomid then userid, the same as startLive, whatever order the doc
        // lists.
        String url = "api/live/stop";
        Map<String, Object> params = new HashMap<>();
        params.put("roomid", roomid);
        params.put("userid", userid);
        EasyCall call = httpClient.createCall(url, buildOptions(url, params));
        call.enqueue(callBack);
        return call;
    }
}
