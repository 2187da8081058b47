/*
 * Requests document view information over HTTP through one shared client: getInstance returns a
 * lazily built singleton, and getViewInfo packs the user, room and session into parameters and
 * enqueues an asynchronous call whose result reaches the given callback.
 */
package com.bokecc.ccdocview;

import com.bokecc.sskt.base.net.EasyCall;
import com.bokecc.sskt.base.net.EasyCallback;
import com.bokecc.sskt.base.net.EasyOKHttp;
import com.bokecc.sskt.base.net.EasyOptions;

import java.util.HashMap;
import java.util.Map;

final class ViewInfoApi {
    private EasyOKHttp httpClient;

    /**
     * @return 单例
     */
    static ViewInfoApi getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is loaded only on the first getInstance call, so the client is built then,
     * and only once, under the JVM's class-initialization rules.
     */
    private static final class SingletonHolder {
        static ViewInfoApi INSTANCE = new ViewInfoApi();
    }

    private ViewInfoApi() {
        this.httpClient = new EasyOKHttp.Builder().baseUrl("https://view.docs.example/").build();
    }

    private EasyOptions buildOptions(String url, Map<String, Object> params) {
        return new EasyOptions.OKHttpOptionsBuilder().path(url).params(params).build();
    }

    /**
     * 获取文档信息
     * @param userId            用户id
     * @param roomId            房间号
     * @param sessionId         session
     * @param callBack          回调
     */
    EasyCall getViewInfo(String userId, String roomId, String sessionId, EasyCallback callBack) {
        String url = "api/view/info";
        Map<String, Object> params = new HashMap<>();
        params.put("roomid", roomId);
        params.put("userid", userId);
        // The session id is sent under the parameter name key.
        params.put("key", sessionId);
        EasyCall call = httpClient.createCall(url, buildOptions(url, params));
        call.enqueue(callBack);
        return call;
    }

}
