/*
 * Joins a live classroom over two channels: a WebRTC conference, through ConferenceClient, for the
 * camera and remote streams, and a socket, through the SocketEvent base class, for chat, room
 * settings, drawing and roll calls. A session runs login or dispatch, then join. The join response
 * fills baseBean and interactBean, then joinAtlas enters the conference, and only after that is
 * the socket opened. createLocalStream must run before publish, and publish first asks the server
 * whether the class has started. Conference events fill the shared stream lists that
 * SubscribeStream checks, and socket events update roomContext and interactBean before they reach
 * the registered listeners. Every asynchronous result is posted to the main thread, and every HTTP
 * call is kept in pendingCalls for cancelAllRequest.
 */
package com.bokecc.sskt.base;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.bokecc.sskt.base.bean.CCBaseBean;
import com.bokecc.sskt.base.bean.CCCityBean;
import com.bokecc.sskt.base.bean.CCInteractBean;
import com.bokecc.sskt.base.bean.CCUser;
import com.bokecc.sskt.base.bean.RoomContext;
import com.bokecc.sskt.base.bean.UserSettingResult;
import com.bokecc.sskt.base.doc.LinePoint;
import com.bokecc.sskt.base.exception.ApiException;
import com.bokecc.sskt.base.exception.ChatMsgIllegalException;
import com.bokecc.sskt.base.exception.InitializeException;
import com.bokecc.sskt.base.exception.StreamException;
import com.bokecc.sskt.base.net.EasyCall;
import com.bokecc.sskt.base.net.EasyCallback;
import com.bokecc.sskt.base.net.EasyResponse;
import com.bokecc.sskt.base.socket.SocketEvent;
import com.bokecc.sskt.base.socket.SocketManager;
import com.bokecc.sskt.base.util.LogUtil;
import com.bokecc.sskt.base.util.ParseUtil;
import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.ClientContext;
import com.intel.webrtc.base.ConnectionStats;
import com.intel.webrtc.base.LocalCameraStream;
import com.intel.webrtc.base.LocalCameraStreamParameters;
import com.intel.webrtc.base.MediaCodec;
import com.intel.webrtc.base.RemoteScreenStream;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;
import com.intel.webrtc.base.WoogeenException;
import com.intel.webrtc.conference.ConferenceClient;
import com.intel.webrtc.conference.ConferenceClientConfiguration;
import com.intel.webrtc.conference.ExternalOutputAck;
import com.intel.webrtc.conference.PublishOptions;
import com.intel.webrtc.conference.RemoteMixedStream;
import com.intel.webrtc.conference.SubscribeOptions;
import com.intel.webrtc.conference.User;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;

/**
 * atlas客户端类，处理与服务器的交互
 */
public final class CCAtlasClient extends SocketEvent {

    private static final String TAG = CCAtlasClient.class.getSimpleName();

    /**
     * Built once in the constructor and reused by join, rejoin and leave.
     */
    private ConferenceClient conferenceClient;//atlas客户端类

    /**
     * Gets stream add, remove and error events only while attached, that is from joinAtlas or
     * rejoinAtlas until leave removes it.
     */
    private ConferenceObserver conferenceObserver;//atlas客户端类回调，处理atlas客户端类主要回调

    /**
     * Created in the constructor. Its context is also given to ClientContext for hardware video
     * coding, and getEglBase returns the same instance.
     */
    private EglBase eglBase;//opengl管理类

    /**
     * Non-null from createLocalStream until destoryLocalStream. publish, unpublish, switchCamera,
     * mix and unmix need it set, and the observer compares remote stream ids against it.
     */
    private LocalCameraStream localCameraStream;//本地相机流

    /**
     * Replaced by parseBaseInfo on each join response and null before the first one. createToken,
     * getToken, publish, startLive and stopLive read the room and user ids from it, so they depend
     * on join having succeeded. disconnectSocket keeps it.
     */
    private CCBaseBean baseBean;//基础信息类，包含userid，roomid等信息

    /**
     * Set from the join response and cleared by disconnectSocket. The null checks in
     * SubscribeStream, unSubscribeStream and the getters are how this class tells whether a room
     * was joined. Room setting and user setting events write into it.
     */
    private CCInteractBean interactBean;//登录后返回的实体类

    /**
     * Null until the first room context socket event; each later event is merged into it by
     * ParseUtil.parseRoomContext. SubscribeCallback looks up stream owners here.
     */
    private RoomContext roomContext;//房间上下文类，存放在线人员列表

    /**
     * Shared singleton. changeServerDomain moves its base URL for all later calls.
     */
    private RoomApiClient apiClient;//api调度请求类

    /**
     * Filled only by dispatch, and the same object is handed to the dispatch callback.
     */
    private CCCityBean cityBean;

    /**
     * Java's default 0 equals PRESENTER, so before applyRole runs the user counts as presenter. A
     * role string that the switch does not know keeps the previous value.
     */
    private int role;//用户角色，包括老师、助教、学生、巡课

    /**
     * 1 means the class has started and 0 that it has stopped. It is taken from the join response,
     * then changed by start and stop socket events, which skip repeats.
     */
    private int liveStatus;//直播状态

    /**
     * Copied from LocalStreamConfig. It caps the publish bandwidth and is sent with every stream
     * report to the server.
     */
    private int videoBitrate;//视频码率

    /**
     * Same source and use as videoBitrate, for audio.
     */
    private int audioBitrate;

    /**
     * Bound to the main Looper, so notifySuccess and notifyFailure run callbacks on the main
     * thread whatever thread they are called from.
     */
    private Handler mainHandler;//主线程的handler

    /**
     * Set by join before its request goes out. Token and live start/stop requests use it, and
     * getUserId returns it.
     */
    private String userAccount;//加入房间时传入的用户账号

    /**
     * True only after a startLive reply parses. leave reads it to decide whether to send
     * breakStream first.
     */
    private boolean liveStarted = false;//是否已开播

    private OnClassStatusListener classStatusListener;//直播状态回调接口

    private OnServerListener serverListener;//链接状态回调接口

    private OnDocViewListener docViewListener;//文档管理回调接口

    private OnBarLeyListener barLeyListener;//吧啦课教学回调接口

    private onExtraModuleListener extraModuleListener;//扩展模块回调接口

    private onChatListener chatListener;//聊天回调接口

    private OnBarLeyClientObserver barLeyClientObserver;

    private OnNotifyStreamListener notifyStreamListener;

    /**
     * Set in the constructor by scanning the installed encoders. publishStream and doSubscribe
     * prefer H264, then VP8, then VP9.
     */
    private boolean h264Supported = false;//判断平台是否支持编码格式
    private boolean vp8Supported = false;
    private boolean vp9Supported = false;

    /**
     * Guards publish and unpublish against repeats. It turns true when a publish succeeds, and
     * false when unpublish succeeds or leave starts.
     */
    private boolean published = false;

    private int publishState = 0;//老师推流状态，1推流成功，2停止推流，3停止推流失败

    /**
     * Every EasyCall this class starts is added here, fire-and-forget reports included. The
     * copy-on-write list lets cancelAllRequest iterate while callbacks add more calls.
     */
    private List<EasyCall> pendingCalls;

    private AtomicBoolean leaving = new AtomicBoolean(false);

    /**
     * Streams accepted by SubscribeCallback, removed again by UnsubscribeCallback. SubscribeStream
     * refuses a stream already in this list.
     */
    public CopyOnWriteArrayList<CCStream> mSubedRemoteStreams;
    /**
     * Every added remote stream that has attributes, camera and screen alike, and in barLey mode
     * too.
     */
    public CopyOnWriteArrayList<CCStream> mAllRemoteStreams;
    /**
     * Every removed stream that has attributes. It only grows until disconnectSocket, and both
     * SubscribeStream and SubscribeCallback refuse streams recorded here.
     */
    public CopyOnWriteArrayList<CCStream> mRemovedstreams;
    /**
     * Wrappers for streams offered to notifyStreamListener. Filled together with
     * mSubableRemoteStreams and cleared only by disconnectSocket.
     */
    public CopyOnWriteArrayList<SubscribeRemoteStream> mNotifyRemoteStreams;
    /**
     * Wrappers still waiting to be subscribed. takeSubable removes an entry once its stream is
     * handed out.
     */
    public CopyOnWriteArrayList<SubscribeRemoteStream> mSubableRemoteStreams;

    /**
     * Routes conference events: to barLeyClientObserver when true, to notifyStreamListener when
     * false. Set by isBarLeyClass.
     */
    private boolean barLeyMode = false;

    /**
     * Taken from CCInteractSDK in getInstance and handed to the constructor.
     */
    private static Context mContext;

    private static CCAtlasClient instance;

    /**
     * Used as the user id of the wrapper that onStreamAdded builds for a screen-share stream.
     */
    public static final String SHARE_SCREEN_STREAM_ID = "isScreen";

    /**
     * User name given to that same screen-share wrapper.
     */
    public static final String SHARE_SCREEN_STREAM_NAME = "共享桌面";

    //平台
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PC, MOBILE})
    public @interface PlatForm {
    }

    //pc端平台
    public static final int PC = 0;
    //移动端平台
    public static final int MOBILE = 1;

    /**
     * The IntDef annotations here have SOURCE retention, so they check callers at compile time
     * only and give no runtime check.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MEDIA_MODE_AUDIO, MEDIA_MODE_BOTH})
    public @interface MediaMode {
    }

    public static final int MEDIA_MODE_AUDIO = 0;
    public static final int MEDIA_MODE_BOTH = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LIANMAI_MODE_FREE, LIANMAI_MODE_NAMED, LIANMAI_MODE_AUTO})
    public @interface LianmaiMode {
    }

    public static final int LIANMAI_MODE_FREE = 0;
    public static final int LIANMAI_MODE_NAMED = 1;
    public static final int LIANMAI_MODE_AUTO = 3;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ROTATE_STATUS_OPEN, ROTATE_STATUS_CLOSE, ROTATE_STATUS_MODIFY})
    public @interface RotateStatus {
    }

    public static final int ROTATE_STATUS_OPEN = 1;
    public static final int ROTATE_STATUS_CLOSE = 0;
    public static final int ROTATE_STATUS_MODIFY = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TEMPLATE_SPEAK, TEMPLATE_SINGLE, TEMPLATE_TILE, TEMPLATE_DOUBLE_TEACHER})
    public @interface Template {
    }

    /**
     * Each template value is a distinct power of two: 1, 2, 4 and 16.
     */
    public static final int TEMPLATE_SPEAK = 1;
    public static final int TEMPLATE_SINGLE = 2;
    public static final int TEMPLATE_TILE = 4;
    public static final int TEMPLATE_DOUBLE_TEACHER = 16;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LIANMAI_STATUS_IDLE, LIANMAI_STATUS_IN_MAI, LIANMAI_STATUS_UP_MAI,
            LIANMAI_STATUS_MAI_ING, LIANMAI_STATUS_INVITE_MAI})
    public @interface LianmaiStatus {
    }

    /**
     * LIANMAI_STATUS_MAI_ING is the only status for which SubscribeCallback keeps a subscription.
     */
    public static final int LIANMAI_STATUS_IDLE = 0;
    public static final int LIANMAI_STATUS_IN_MAI = 1;
    public static final int LIANMAI_STATUS_UP_MAI = 2;
    public static final int LIANMAI_STATUS_MAI_ING = 3;
    public static final int LIANMAI_STATUS_INVITE_MAI = 4;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PRESENTER, TALKER, AUDITOR, INSPECTOR})
    public @interface Role {
    }

    /**
     * PRESENTER is 0, the same as the role field's default. applyRole maps the server's role
     * strings onto these four values.
     */
    public static final int PRESENTER = 0;
    public static final int TALKER = 1;
    public static final int AUDITOR = 2;
    public static final int INSPECTOR = 3;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PLATFORM_NETWORK, PLATFORM_ATLAS, PLATFORM_PUSHER})
    public @interface DisconnectSrc {
    }

    /**
     * Of these, this class itself only sends PLATFORM_PUSHER, from the socket disconnect listener.
     */
    public static final int PLATFORM_NETWORK = 1;
    public static final int PLATFORM_ATLAS = 2;
    public static final int PLATFORM_PUSHER = 3;

    /**
     * 获取CCAtlasClient实例
     */
    public static CCAtlasClient getInstance() {
        // Double-checked creation: the first call reads the context from CCInteractSDK, and the
        // check is repeated inside the lock so two racing first calls do not both construct. If
        // the constructor throws InitializeException, instance stays null and a later call tries
        // again.
        if (instance == null) {
            mContext = CCInteractSDK.getInstance().getContext();
            synchronized (CCAtlasClient.class) {
                if (instance == null) {
                    instance = new CCAtlasClient(mContext);
                }
            }
        }
        return instance;
    }

    private CCAtlasClient(Context context) {
        // A failing setup step is passed on as InitializeException, so no client with unset
        // fields is handed out.
        try {
            ConferenceClientConfiguration configuration = new ConferenceClientConfiguration();
            ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
            // One STUN server and four TURN servers are given for ICE. The TURN servers cover TCP
            // and UDP on two ports each and carry a user name and password, so they serve when a
            // direct peer connection cannot be made.
            iceServers.add(new PeerConnection.IceServer("stun:turn.rtc-relay.example:80"));
            iceServers.add(new PeerConnection.IceServer(
                    "turn:turn.rtc-relay.example:80?transport=tcp", "TURN_USERNAME_PLACEHOLDER", "TURN_PASSWORD_PLACEHOLDER"));
            iceServers.add(new PeerConnection.IceServer(
                    "turn:turn.rtc-relay.example:443?transport=tcp", "TURN_USERNAME_PLACEHOLDER", "TURN_PASSWORD_PLACEHOLDER"));
            iceServers.add(new PeerConnection.IceServer(
                    "turn:turn.rtc-relay.example:80?transport=udp", "TURN_USERNAME_PLACEHOLDER", "TURN_PASSWORD_PLACEHOLDER"));
            iceServers.add(new PeerConnection.IceServer(
                    "turn:turn.rtc-relay.example:443?transport=udp", "TURN_USERNAME_PLACEHOLDER", "TURN_PASSWORD_PLACEHOLDER"));
            configuration.setIceServers(iceServers);
            conferenceClient = new ConferenceClient(configuration);
            conferenceObserver = new ConferenceObserver();
            eglBase = EglBase.create();
            ClientContext.setApplicationContext(context);
            // The same EGL context is given for both the encoder and the decoder side of hardware
            // video coding.
            ClientContext.setVideoHardwareAccelerationOptions(eglBase.getEglBaseContext(),
                    eglBase.getEglBaseContext());
            mainHandler = new Handler(Looper.getMainLooper());
            apiClient = RoomApiClient.getInstance();
            pendingCalls = new CopyOnWriteArrayList<>();
            String codecName;
            // Only encoders count, and a flag is set only on an exact match with one of the three
            // software encoder names below. An encoder with any other name, hardware ones
            // included, sets nothing, and with no match no codec is preferred later.
            int codecNum = MediaCodecList.getCodecCount();
            for (int i = 0; i < codecNum; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (info.isEncoder()) {
                    codecName = info.getName();
                    if (codecName.equals("OMX.google.h264.encoder")) {
                        h264Supported = true;
                    } else if (codecName.equals("OMX.google.vp8.encoder")) {
                        vp8Supported = true;
                    } else if (codecName.equals("OMX.google.vp9.encoder")) {
                        vp9Supported = true;
                    }
                }
            }
            MediaConstraints audioConstraints = new MediaConstraints();
            audioConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            audioConstraints.mandatory
                    .add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            // The stream lists are created last and are copy-on-write, so conference callbacks can
            // add entries while other code iterates them.
            mSubedRemoteStreams = new CopyOnWriteArrayList<>();
            mAllRemoteStreams = new CopyOnWriteArrayList<>();
            mRemovedstreams = new CopyOnWriteArrayList<>();
            mNotifyRemoteStreams = new CopyOnWriteArrayList<>();
            mSubableRemoteStreams = new CopyOnWriteArrayList<>();
        } catch (Exception e) {
            throw new InitializeException(e.toString());
        }
    }

    /**
     * 是否是吧啦课
     */
    public void isBarLeyClass(boolean isBarLey) {
        // Read on each conference event, so a change applies only to events that arrive
        // afterwards.
        barLeyMode = isBarLey;
    }

    /**
     * 异步请求成功时调用，切回主线程执行
     *
     * @param <T> 返回的泛类型参数
     */
    private <T> void notifySuccess(final CCAtlasCallBack<T> callBack, final T t) {
        // Always posted, even from the main thread, so the callback runs after the current code
        // returns rather than inline. A null callback is allowed and is checked when the runnable
        // runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onSuccess(t);
                }
            }
        });
    }

    /**
     * 异步请求失败时调用，切回主线程执行
     *
     * @param errCode  错误码
     * @param errMsg   错误信息
     * @param <T> 返回的泛类型参数
     */
    private <T> void notifyFailure(final int errCode, final String errMsg,
                                   final CCAtlasCallBack<T> callBack) {
        // Posted the same way as notifySuccess. errCode is an ErrorConfig code or a literal such
        // as 257, passed through unchanged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callBack != null) {
                    callBack.onFailure(errCode, errMsg);
                }
            }
        });
    }

    /**
     * 获取EglBase
     */
    public EglBase getEglBase() {
        return eglBase;
    }

    /**
     * 创建LocalStream，返回CCStream
     */
    public CCStream createLocalStream(@NonNull LocalStreamConfig config) throws StreamException {
        try {
            // Only one local stream may exist: a second call before destoryLocalStream fails. That
            // StreamException, like any other failure here, is caught below and rethrown as a new
            // StreamException that keeps only the message.
            ObjectUtil.requireNonNull(config, "config == null");
            if (localCameraStream != null) {
                throw new StreamException(
                        "Duplicate initialization is not allowed, please see destoryLocalStream");
            }

            // Stored before the stream is built, so a failure in LocalCameraStream still leaves
            // the new bitrates in place for publishStream.
            videoBitrate = config.videoBitrate;
            audioBitrate = config.audioBitrate;

            final LocalCameraStreamParameters cameraParameters =
                    new LocalCameraStreamParameters(config.hasVideo, config.hasAudio, true);
            // Only Resolution_720P selects 1280x720; any other value gives 640x480. cameraType works
            // the same way: only CAMERA_FRONT is front, anything else is back.
            if (config.resolution == LocalStreamConfig.Resolution_720P) {
                cameraParameters.setResolution(1280, 720);
            } else {
                cameraParameters.setResolution(640, 480);
            }
            // fps is passed through without a range check.
            cameraParameters.setFps(config.fps);
            cameraParameters.setCamera(config.cameraType == LocalStreamConfig.CAMERA_FRONT
                    ? LocalCameraStreamParameters.CameraType.FRONT
                    : LocalCameraStreamParameters.CameraType.BACK);

            // From this assignment on, a second createLocalStream fails until destoryLocalStream
            // clears the field.
            localCameraStream = new LocalCameraStream(cameraParameters);
            CCStream ccStream = new CCStream();
            ccStream.setStream(localCameraStream);
            // These flags come from the config, while publishStream later reads hasVideo and
            // hasAudio back from localCameraStream for the stream attributes.
            ccStream.setHasAudio(config.hasAudio);
            ccStream.setHasVideo(config.hasVideo);
            return ccStream;
        } catch (Exception e) {
            throw new StreamException(e.getMessage());
        }
    }

    /**
     * 销毁LocalStream
     */
    public void destoryLocalStream() {
        // Once the stream is null, further calls return at once.
        if (localCameraStream == null) {
            return;
        }
        localCameraStream.close();
        // Clearing the field is what lets createLocalStream build a new stream.
        localCameraStream = null;
    }

    /**
     * 改变摄像头状态，前置或者后置
     */
    public void switchCamera(final CCAtlasCallBack<Boolean> callBack) {
        // Needs createLocalStream first. The library's Boolean result is passed on as it is, a
        // failure becomes ERR_CAMERA, and both reach the caller on the main thread.
        ObjectUtil.requireNonNull(localCameraStream, "mCameraStream == null, please see createLocalStream");
        localCameraStream.switchCamera(new ActionCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean isFrontCamera) {
                notifySuccess(callBack, isFrontCamera);
            }

            @Override
            public void onFailure(WoogeenException e) {
                notifyFailure(ErrorConfig.ERR_CAMERA, e.getMessage(), callBack);
            }
        });
    }

    /**
     * 根据分区切换服务地址
     */
    public void changeServerDomain(String domain, String domainAlias, final CCAtlasCallBack<String> callBack) {
        // A null or empty domain fails with ERR_PARAM and leaves the base URL unchanged.
        if (TextUtils.isEmpty(domain)) {
            notifyFailure(ErrorConfig.ERR_PARAM, "服务地址为空", callBack);
            return;
        }
        // The aliases HB, HD and HN select the first API host, and DNY, MD, MX, OZD and OZX select
        // the second. For example, "MX" picks the second host.
        if ("HB".equals(domainAlias) || "HD".equals(domainAlias) || "HN".equals(domainAlias)) {
            RoomApiClient.getInstance().setBaseUrl("https://api.edu-live.example/");
        } else if ("DNY".equals(domainAlias) || "MD".equals(domainAlias) || "MX".equals(domainAlias) || "OZD".equals(domainAlias) || "OZX".equals(domainAlias)) {
            RoomApiClient.getInstance().setBaseUrl("https://api.edu-live-asia.example/");
        } else if ("HB".equals(domainAlias) && "HD".equals(domainAlias) && "HN".equals(domainAlias) && "DNY".equals(domainAlias) && "MD".equals(domainAlias) && "MX".equals(domainAlias) && "OZD".equals(domainAlias) && "OZX".equals(domainAlias) && !TextUtils.isEmpty(domainAlias)) {
            if ("https://class.edu-live.example/".equals(domain) || "https://class.edu-live-asia.example/".equals(domain)) {
                String prefix = domain.replace("class", "api");
                RoomApiClient.getInstance().setBaseUrl("https://" + prefix + "/");
            }
        } else {
            RoomApiClient.getInstance().setBaseUrl("https://api.edu-live.example/");
        }
        // The callback gets the URL that RoomApiClient now caches, not the domain argument.
        notifySuccess(callBack, RoomApiClient.getInstance().getCachedUrl());
    }

    /**
     * 进入房间登录
     */
    public void login(String roomId, String userId, @Role int role, String username,
                      final String password, final CCAtlasCallBack<String> callBack) {
        // Only roomId and userId are checked. role, username and password go to authRoom as given.
        ObjectUtil.requireNonNull(roomId, "roomid == null");
        ObjectUtil.requireNonNull(userId, "userid == null");
        EasyCall authCall =
                apiClient.authRoom(roomId, userId, role, username, password, new EasyCallback() {
                    @Override
                    public void onResponse(EasyCall call, EasyResponse response) {
                        try {
                            // A JSON error and an ApiException from ParseUtil.parseSessionid are
                            // both reported as ERR_INTERFACE with the exception's message.
                            String sessionId = ParseUtil.parseSessionid(response.string());
                            //返回正确，提取sessionid
                            notifySuccess(callBack, sessionId);
                        } catch (JSONException e) {
                            notifyFailure(ErrorConfig.ERR_INTERFACE, e.getMessage(), callBack);
                        } catch (ApiException e) {
                            notifyFailure(ErrorConfig.ERR_INTERFACE, e.getMessage(), callBack);
                        }
                    }

                    @Override
                    public void onFailure(EasyCall call, Throwable t) {
                        notifyFailure(ErrorConfig.ERR_INTERFACE, t.getMessage(), callBack);
                    }
                });
        // Tracked so cancelAllRequest can stop it. The result still reaches the caller on the main
        // thread.
        pendingCalls.add(authCall);
    }

    /**
     * 解析调度提交
     */
    private void parseDispatchResponse(EasyResponse response) throws Exception {
        try {
            final String dispatchJson = response.string();
            Log.i(TAG, "initdispatch: " + dispatchJson);
            // A new CCCityBean holding the raw JSON replaces the old one on each response.
            cityBean = new CCCityBean();
            cityBean.setBaseJson(dispatchJson);
        } catch (Exception e) {
            Log.i(TAG, "initdispatch: " + e);
        }
    }

    /**
     * 调用调度接口
     */
    public void dispatch(String roomid, String userid, final CCAtlasCallBack<CCCityBean> callBack) {
        // Needs no prior login. The bean handed to the callback is the cityBean field, which stays
        // set for later reads.
        ObjectUtil.requireNonNull(roomid, "roomid == null");
        ObjectUtil.requireNonNull(userid, "userid == null");
        EasyCall dispatchCall =
                apiClient.dispatchRoom(roomid, userid, new EasyCallback() {
                    @Override
                    public void onResponse(EasyCall call, EasyResponse response) {
                        try {
                            parseDispatchResponse(response);
                            // cityBean is read after parseDispatchResponse returns, so the
                            // callback gets this response's bean.
                            notifySuccess(callBack, cityBean);
                        } catch (Exception e) {
                            notifyFailure(ErrorConfig.ERR_INTERFACE, e.getMessage(), callBack);
                        }
                    }

                    @Override
                    public void onFailure(EasyCall call, Throwable t) {
                        notifyFailure(ErrorConfig.ERR_INTERFACE, t.getMessage(), callBack);
                    }
                });
        pendingCalls.add(dispatchCall);
    }

    /**
     * 重新调用token接口
     */
    public void createToken(String region, int mRole, String exclude, final CCAtlasCallBack<String> callBack) {
        // Requires join to have set baseBean and userAccount, since the room id and the account
        // come from them. Only region is checked; the role and exclude values go out as given.
        ObjectUtil.requireNonNull(region, "region == null");
        EasyCall createTokenCall = apiClient.createAtlasToken(baseBean.getRoomid(), userAccount,
                region, mRole, exclude, new EasyCallback() {
                    @Override
                    public void onResponse(EasyCall call, EasyResponse response) {
                        String json = response.string();
                        try {
                            JSONObject object = new JSONObject(json);
                            // A reply whose result is "OK" leads to a rejoin with the new token,
                            // and the caller's callback then gets that token from rejoinAtlas. Any
                            // other result fails with ERR_INTERFACE. A reply without result or
                            // token throws JSONException, which is also reported as ERR_INTERFACE.
                            if (object.getString("result").equals("OK")) {
                                rejoinAtlas(object.getString("token"), callBack);
                            } else {
                                notifyFailure(ErrorConfig.ERR_INTERFACE, "重新获取token失败", callBack);
                            }
                        } catch (JSONException e) {
                            notifyFailure(ErrorConfig.ERR_INTERFACE, e.getMessage(), callBack);
                        }
                    }

                    @Override
                    public void onFailure(EasyCall call, Throwable t) {
                        notifyFailure(ErrorConfig.ERR_INTERFACE, t.getMessage(), callBack);
                    }
                });
        pendingCalls.add(createTokenCall);

    }

    public void getToken(final CCAtlasCallBack<String> callBack){
        // Same flow as createToken, but without region, role or exclude. It also needs join first
        // for the room id and the account.
        EasyCall getTokenCall = apiClient.getAtlasToken(baseBean.getRoomid(), userAccount
                 , new EasyCallback() {
                    @Override
                    public void onResponse(EasyCall call, EasyResponse response) {
                        String json = response.string();
                        try {
                            JSONObject object = new JSONObject(json);
                            if (object.getString("result").equals("OK")) {
                                rejoinAtlas(object.getString("token"), callBack);
                            } else {
                                notifyFailure(ErrorConfig.ERR_INTERFACE, "重新获取token失败", callBack);
                            }
                        } catch (JSONException e) {
                            notifyFailure(ErrorConfig.ERR_INTERFACE, e.getMessage(), callBack);
                        }
                    }

                    @Override
                    public void onFailure(EasyCall call, Throwable t) {
                        notifyFailure(ErrorConfig.ERR_INTERFACE, t.getMessage(), callBack);
                    }
                });
        pendingCalls.add(getTokenCall);

    }

    /**
     * 加入房间数据解析
     */
    private void parseBaseInfo(EasyResponse response) throws Exception {
        // Reads the nested data object: show_exit, live.atlas_token, live.status, then user.id,
        // user.sessionid and user.roomid. A missing key throws JSONException, which join reports
        // as ERR_INTERFACE.
        String json = response.string();
        Log.i(TAG, "bean received");
        JSONObject jsonObject = ParseUtil.getJsonObj(json);
        JSONObject dataObject = jsonObject.getJSONObject("data");
        int showExit = dataObject.getInt("show_exit");
        JSONObject liveObject = dataObject.getJSONObject("live");
        String token = liveObject.getString("atlas_token");
        int status = liveObject.getInt("status");
        JSONObject userObject = dataObject.getJSONObject("user");
        final String userid = userObject.getString("id");
        String sessionid = userObject.getString("sessionid");
        String roomid = userObject.getString("roomid");
        // The fresh bean is assigned only after every field has been read, so a failed parse keeps
        // the previous baseBean.
        baseBean = new CCBaseBean();
        baseBean.setRoomid(roomid);
        baseBean.setUserid(userid);
        baseBean.setSessionid(sessionid);
        baseBean.setLiveStatusAtJoin(status);
        baseBean.setToken(token);
        baseBean.setBaseJson(json);
        baseBean.setShowExit(showExit);
    }

    /**
     * 加入房间调用
     */
    public void join(String sessionId, String userAcount, String areaCode, final CCAtlasCallBack<CCInteractBean> callBack) {
        //对传递进来的参数进行非空判断
        ObjectUtil.requireNonNull(sessionId, "sessionId == null");
        ObjectUtil.requireNonNull(userAcount, "userAcount == null");
        // Stored before the request, so userAccount changes even if the join fails.
        userAccount = userAcount;
        //调用客户端加入房间接口
        EasyCall joinCall = apiClient.joinRoom(userAcount, sessionId, areaCode, new EasyCallback() {
            @Override
            public void onResponse(EasyCall call, EasyResponse response) {
                try {
                    // The order matters: baseBean must exist before joinAtlas reads its token, and
                    // interactBean must be set before joinAtlas builds the socket URL and hands
                    // the bean to the callback.
                    parseBaseInfo(response);
                    //解析登录成功后的data
                    interactBean = ParseUtil.parseLogin(response.string());
                    // An unknown role string leaves role unchanged. A null one throws from the
                    // string switch, and the catch below turns that into ERR_INTERFACE.
                    applyRole(interactBean.getUserRole());
                    // Starting value for isRoomLive. The start and stop socket events change it
                    // later.
                    liveStatus = interactBean.getLiveStatus();
                    joinAtlas(baseBean.getToken(), callBack);
                } catch (Exception e) {
                    notifyFailure(ErrorConfig.ERR_INTERFACE, e.getMessage(), callBack);
                }
            }

            @Override
            public void onFailure(EasyCall call, Throwable t) {
                notifyFailure(ErrorConfig.ERR_INTERFACE, t.getMessage(), callBack);
            }
        });
        pendingCalls.add(joinCall);
    }

    /**
     * 用户角色应用，老师、助教、学生、巡课
     */
    private void applyRole(String roleJson) {
        // Maps the server's role names onto the Role constants. The default branch keeps the
        // current value, which is PRESENTER if nothing set it before.
        switch (roleJson) {
            case "presenter":
                role = PRESENTER;
                break;
            case "talker":
                role = TALKER;
                break;
            case "inspector":
                role = INSPECTOR;
                break;
            case "auditor":
                role = AUDITOR;
                break;
            default:
                break;
        }
    }

    /**
     * 获取用户当前角色
     */
    public int getRole() {
        // One of the Role constants. It is 0, PRESENTER, also before any join.
        return role;
    }

    /**
     * socket断开监听
     */
    private void registerDisconnectListener() {
        // This listener reports disconnects of the socket only. serverListener is read when the
        // disconnect happens, so a listener set after registration is still called.
        setDisconnectListener(new SocketManager.OnDisconnectListener() {
            @Override
            public void onDisconnect() {
                if (serverListener != null) {
                    serverListener.onDisconnect(PLATFORM_PUSHER);
                }
            }
        });
    }

    /**
     * 构造socket链接组合
     */
    private String buildSocketUrl() {
        // Example: chat URL C, room R and session S give C/R?sessionid=S&platform=2&terminal=1.
        // Needs both interactBean and baseBean, so it works only after join's parse steps.
        StringBuilder socketBuilder = new StringBuilder();
        socketBuilder.append(interactBean.getChatURL())
                .append("/")
                .append(baseBean.getRoomid())
                .append("?sessionid=")
                .append(interactBean.getUserSessionId())
                .append("&platform=")
                .append("2")
                .append("&terminal=")
                .append("1");
        return socketBuilder.toString();
    }

    /**
     * 加入聊天室
     */
    private void connectSocket(String socketURL) {
        LogUtil.e(TAG, "connect socket");
        // The disconnect listener is registered before init opens the socket, so a drop during
        // connection is still reported.
        registerDisconnectListener();
        init(socketURL);
    }

    public void disconnectSocket() {
        // Closes the local camera stream as well, so a later publish needs createLocalStream
        // again.
        destoryLocalStream();
        mNotifyRemoteStreams.clear();
        mSubedRemoteStreams.clear();
        mRemovedstreams.clear();
        mSubableRemoteStreams.clear();
        mAllRemoteStreams.clear();
        // With interactBean cleared, SubscribeStream and the getters throw until the next join.
        // baseBean, userAccount and the conference membership are left as they are.
        roomContext = null;
        interactBean = null;
        // release of SocketEvent runs last, after the lists are empty.
        release();
    }

    /**
     * 通过token加入房间调用
     */
    private void joinAtlas(String token, final CCAtlasCallBack<CCInteractBean> callBack) {
        ObjectUtil.requireNonNull(token, "token == null");
        // The observer is added before join, so streams announced while joining are caught.
        conferenceClient.addObserver(conferenceObserver);
        Log.i(TAG, "joinAtlas");
        conferenceClient.join(token, new ActionCallback<User>() {
            @Override
            public void onSuccess(User result) {
                Log.i(TAG, "joinAtlas success");
                // The socket opens only after the conference join succeeds, and before the caller
                // hears of success.
                connectSocket(buildSocketUrl());
                notifySuccess(callBack, interactBean);
            }

            @Override
            public void onFailure(WoogeenException e) {
                Log.i(TAG, "joinAtlas failure: [ " + e.getMessage() + " ]");
                // A "Wrong room state" failure is reported with a fixed reconnect text. Any other
                // message is passed on under ERR_ATLAS.
                if (e.getMessage().contains("Wrong room state")) {
                    notifyFailure(ErrorConfig.ERR_ATLAS, "Room Fail,Reconnecting", callBack);
                } else {
                    notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callBack);
                }
            }
        });
    }

    /**
     * 离开后通过新token重新加入房间
     */
    private void rejoinAtlas(final String token, final CCAtlasCallBack<String> callBack) {
        ObjectUtil.requireNonNull(token, "token == null");
        // Removing before adding leaves one registration of the observer even when it was already
        // attached.
        conferenceClient.removeObserver(conferenceObserver);
        conferenceClient.addObserver(conferenceObserver);
        Log.i(TAG, "joinAtlas");
        // leave is called with no callback, and join follows at once without waiting for it. The
        // socket connection is not touched.
        conferenceClient.leave(null);
        conferenceClient.join(token, new ActionCallback<User>() {
            @Override
            public void onSuccess(User result) {
                Log.i(TAG, "joinAtlas success");
                // The callback gets the token that was used, not the User from the library.
                notifySuccess(callBack, token);
            }

            @Override
            public void onFailure(WoogeenException e) {
                Log.i(TAG, "joinAtlas failure: [ " + e.getMessage() + " ]");
                if (e.getMessage().contains("Wrong room state")) {
                    notifyFailure(ErrorConfig.ERR_ATLAS, "Room Fail,Reconnecting", callBack);
                } else {
                    notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callBack);
                }
            }
        });
    }

    /**
     * 离开房间调用
     */
    public void leave(final CCAtlasCallBack<Void> callBack) {
        // published is cleared and the observer removed before the conference leave. No stream
        // events arrive afterwards, and publish is allowed again after a rejoin.
        published = false;
        leaving.set(true);
        conferenceClient.removeObserver(conferenceObserver);
        conferenceClient.leave(new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // When this client started the class, the server is told through breakStream
                // before success is reported. liveStarted is cleared only after that reply parses.
                if (liveStarted) {
                    EasyCall leaveBreak = apiClient.breakStream(baseBean.getUserid(),
                            baseBean.getRoomid(), new EasyCallback() {
                                @Override
                                public void onResponse(EasyCall call, EasyResponse response) {
                                    String json = response.string();
                                    try {
                                        ParseUtil.getJsonObj(json);
                                        notifySuccess(callBack, null);
                                        liveStarted = false;
                                    } catch (Exception e) {
                                        notifyFailure(ErrorConfig.ERR_INTERFACE, e.getMessage(), callBack);
                                    }
                                }

                                @Override
                                public void onFailure(EasyCall call, Throwable t) {
                                    notifyFailure(ErrorConfig.ERR_INTERFACE, t.getMessage(), callBack);
                                }
                            });
                    pendingCalls.add(leaveBreak);
                } else {
                    // With nothing to report to the server, success follows the conference leave
                    // directly.
                    notifySuccess(callBack, null);
                }
            }

            @Override
            public void onFailure(WoogeenException e) {
                notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callBack);
            }
        });
    }

    /**
     * 推流调用
     */
    public synchronized void publish(final CCAtlasCallBack<Void> callBack) {
        // Needs createLocalStream first.
        ObjectUtil.requireNonNull(localCameraStream, "localstream == null, see createLocalStream");
        // A repeat publish fails with 262 right away, called on the caller's thread rather than
        // posted to the main thread.
        if (published) {
            if (callBack != null) {
                callBack.onFailure(262, "already publish");
            }
            return;
        }
        // The server is asked each time whether the class has started. Any failure of that check,
        // including checkLiveStatus's 257 for a bad reply, reaches the caller as ERR_INTERFACE.
        checkLiveStatus(new CCAtlasCallBack<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                if (result) {
                    publishStream(callBack);
                } else {
                    notifyFailure(ErrorConfig.ERR_LIVE_STATUS, "Live does not start", callBack);
                }
            }

            @Override
            public void onFailure(int errcode, String errmsg) {
                notifyFailure(ErrorConfig.ERR_INTERFACE, errmsg, callBack);
            }
        });
    }

    private synchronized void publishStream(final CCAtlasCallBack<Void> callBack) {
        PublishOptions options = new PublishOptions();
        // H264 is preferred, then VP8, then VP9. If none of the three was found, no codec is set
        // on the options.
        if (h264Supported) {
            options.setVideoCodec(MediaCodec.VideoCodec.H264);
        } else if (vp8Supported) {
            options.setVideoCodec(MediaCodec.VideoCodec.VP8);
        } else if (vp9Supported) {
            options.setVideoCodec(MediaCodec.VideoCodec.VP9);
        }
        // The bitrates from createLocalStream cap the bandwidth sent.
        options.setMaximumVideoBandwidth(videoBitrate);
        options.setMaximumAudioBandwidth(audioBitrate);
        // These attributes travel with the stream. onStreamAdded reads userid and parses video and
        // audio back with Boolean.parseBoolean, so the values must stay "true" or "false".
        HashMap<String, String> atts = new HashMap<>();
        atts.put("userid", baseBean.getUserid());
        atts.put("video", String.valueOf(localCameraStream.hasVideo()));
        atts.put("audio", String.valueOf(localCameraStream.hasAudio()));
        localCameraStream.setAttributes(atts);
        conferenceClient.publish(localCameraStream, options, new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // publishState is tracked only for the presenter.
                if (role == PRESENTER) {
                    publishState = 1;
                }
                // The server report has no callback and is tracked only so cancelAllRequest can
                // stop it.
                EasyCall pushStatCall = apiClient.addStream(baseBean.getRoomid(),
                        baseBean.getUserid(), localCameraStream.getId(), videoBitrate,
                        audioBitrate, System.currentTimeMillis(), null);
                pendingCalls.add(pushStatCall);
                // published turns true only here, after the conference has accepted the stream.
                published = true;
                notifySuccess(callBack, null);
            }

            @Override
            public void onFailure(WoogeenException e) {
                notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callBack);
            }
        });
    }

    public synchronized void unpublish(final CCAtlasCallBack<Void> callBack) {
        ObjectUtil.requireNonNull(localCameraStream, "localstream == null, see createLocalStream");
        // Without a successful publish this fails with 262 right away, on the caller's thread.
        if (!published) {
            if (callBack != null) {
                callBack.onFailure(262, "No stream has been published yet");
            }
            return;
        }
        // For the presenter, publishState goes to 2 before the request and to 3 if it fails, so 2
        // also covers a stop that is still in flight.
        if (role == PRESENTER) {
            publishState = 2;
        }
        conferenceClient.unpublish(localCameraStream, new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // published is cleared only on success. After a failure the stream still counts as
                // published, and unpublish can be called again.
                published = false;
                EasyCall pushStatCall = apiClient.removeStream(baseBean.getRoomid(),
                        baseBean.getUserid(), localCameraStream.getId(), videoBitrate,
                        audioBitrate, System.currentTimeMillis(), null);
                pendingCalls.add(pushStatCall);
                notifySuccess(callBack, null);
            }

            @Override
            public void onFailure(WoogeenException e) {
                if (role == PRESENTER) {
                    publishState = 3;
                }
                notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callBack);
            }
        });
    }

    /**
     * 拉流调用
     */
    public synchronized void SubscribeStream(CCStream remoteStream, final CCAtlasCallBack<CCStream> callBack)
            throws StreamException {
        // Checks run in this order: SDK, joined room, null stream, already subscribed, already
        // removed. Each failure throws instead of calling back.
        ensureSdkInitialized();
        if (interactBean == null) {
            throw new InitializeException("please call CCInteractSession.joinRoom()");
        }

        if (remoteStream == null) {
            throw new StreamException("remoteStream is null");
        }

        // Both list checks use contains on the lists that SubscribeCallback and onStreamRemoved
        // fill.
        if (mSubedRemoteStreams.contains(remoteStream)) {
            throw new StreamException("Can not subscribe to a stream that has been subscribed");
        }

        if (mRemovedstreams.contains(remoteStream)) {
            throw new StreamException("Can not subscribe to a stream that has been removed");
        }
        //调用拉流
        subscribeStream(remoteStream, callBack);
    }

    /**
     * Wraps the caller's callback and decides, after the conference subscription, whether to keep
     * it. It runs on the main thread because doSubscribe reports through notifySuccess.
     */
    private final class SubscribeCallback implements CCAtlasCallBack<CCStream> {

        private CCAtlasCallBack<CCStream> callback;

        SubscribeCallback(CCAtlasCallBack<CCStream> callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(CCStream stream) {
            LogUtil.i(TAG, "subscribe remotestream success -  | " + stream.getStreamId());
            // Screen streams (REMOTE_SCREEN) skip the user and removal checks. The stored entry, or
            // the built stream where none is stored, is handed back, and the stream is not added to
            // mSubedRemoteStreams.
            if (stream.getStreamType() == CCStream.REMOTE_SCREEN) {
                if (callback != null) {
                    callback.onSuccess(takeSubable(stream));
                }
                return;
            }
            CCUser curUser = null;
            // A subscribed stream is kept only if its owner is online in roomContext and in
            // LIANMAI_STATUS_MAI_ING. Otherwise (also before the first room context) the caller
            // gets 257 and the subscription is dropped again with no callback.
            if (roomContext != null) {
                for (CCUser ccUser : roomContext.getOnLineUsers()) {
                    if (stream.getStreamId().equals(ccUser.getStreamId())) {
                        curUser = ccUser;
                        break;
                    }
                }
            }
            if (curUser == null) {
                if (callback != null) {
                    callback.onFailure(257, "没有找到该用户");
                }
                doUnsubscribe(stream, null);
                return;
            }
            if (curUser.getLianmaiStatus() != LIANMAI_STATUS_MAI_ING) {
                if (callback != null) {
                    callback.onFailure(257, "该用户没有连麦");
                }
                doUnsubscribe(stream, null);
                return;
            }
            // Streams are compared by id, so a removal recorded under another CCStream object for
            // the same stream still matches.
            for (CCStream removedStream : mRemovedstreams) {
                if (removedStream.getStreamId().equals(stream.getStreamId())) {
                    if (callback != null) {
                        callback.onFailure(257, "该用户流已经被移除");
                    }
                    doUnsubscribe(stream, null);
                    return;
                }
            }
            // The caller gets the stored entry, while mSubedRemoteStreams receives the CCStream
            // built in doSubscribe, added after the callback returns.
            if (callback != null) {
                callback.onSuccess(takeSubable(stream));
            }
            mSubedRemoteStreams.add(stream);
        }

        @Override
        public void onFailure(int errCode, String errMsg) {
            // Conference failures from doSubscribe pass through with their ERR_ATLAS code.
            if (callback != null) {
                callback.onFailure(errCode, errMsg);
            }
        }

        /**
         * The CCStream stored at onStreamAdded for this stream, which leaves
         * mSubableRemoteStreams; where none is stored (a stream subscribed before, or barLey
         * mode), the newly built one.
         */
        private CCStream takeSubable(CCStream stream) {
            for (int i = 0; i < mSubableRemoteStreams.size(); i++) {
                if (stream.getStreamId()
                        .equals(mSubableRemoteStreams.get(i).getRemoteStream().getStreamId())) {
                    // Returning straight after remove(i) keeps the index loop from stepping past a
                    // shifted element.
                    return mSubableRemoteStreams.remove(i).getRemoteStream();
                }
            }
            return stream;
        }
    }

    private void subscribeStream(CCStream remoteStream, final CCAtlasCallBack<CCStream> callBack) {
        // Every subscription requested through SubscribeStream goes through SubscribeCallback's
        // checks.
        doSubscribe(remoteStream, new SubscribeCallback(callBack));
    }

    private synchronized void doSubscribe(final CCStream remoteStream, final CCAtlasCallBack<CCStream> callBack) {
        SubscribeOptions options = new SubscribeOptions();
        // The improve flag is read from the incoming stream and copied onto the new CCStream that
        // wraps the subscribed result.
        final boolean improve = remoteStream.getHasImprove();
        if (h264Supported) {
            options.setVideoCodec(MediaCodec.VideoCodec.H264);
        } else if (vp8Supported) {
            options.setVideoCodec(MediaCodec.VideoCodec.VP8);
        } else if (vp9Supported) {
            options.setVideoCodec(MediaCodec.VideoCodec.VP9);
        }
        // Every subscription asks for BEST_SPEED quality.
        options.setVideoQualityLevel(SubscribeOptions.VideoQualityLevel.BEST_SPEED);
        conferenceClient.subscribe((RemoteStream) remoteStream.getStream(), options, new ActionCallback<RemoteStream>() {
            @Override
            public void onSuccess(RemoteStream result) {
                // The server is told about the subscription before the caller hears of it. The
                // report has no callback.
                EasyCall subCall = apiClient.subscribeStream(baseBean.getRoomid(),
                        baseBean.getUserid(), result.getId(), videoBitrate,
                        audioBitrate, System.currentTimeMillis(), null);
                pendingCalls.add(subCall);
                CCStream stream = new CCStream();
                // The userid on the new stream is the local user's id from baseBean.
                stream.setUserid(baseBean.getUserid());
                stream.setStream(result);
                stream.setHasImprove(improve);
                notifySuccess(callBack, stream);
            }

            @Override
            public void onFailure(WoogeenException e) {
                notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callBack);
            }
        });
    }

    /**
     * 取消拉流调用
     */
    public synchronized void unSubscribeStream(CCStream remoteStream, CCAtlasCallBack<Void> callBack)
            throws StreamException {
        // Unlike SubscribeStream, there is no list check: a stream that was never subscribed still
        // goes to the conference client, which reports the result.
        ensureSdkInitialized();
        if (interactBean == null) {
            throw new InitializeException("please call CCInteractSession.joinRoom()");
        }

        if (remoteStream == null) {
            throw new StreamException("remoteStream is null");
        }
        unsubscribeWithCallback(remoteStream, callBack);
    }

    /**
     * Keeps mSubedRemoteStreams in step: a stream leaves the list only when the conference
     * unsubscribe succeeds.
     */
    private final class UnsubscribeCallback implements CCAtlasCallBack<Void> {

        private CCAtlasCallBack<Void> callback;

        private CCStream unsubStream;

        UnsubscribeCallback(CCStream stream, CCAtlasCallBack<Void> callback) {
            unsubStream = stream;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Void aVoid) {
            mSubedRemoteStreams.remove(unsubStream);
            if (callback != null) {
                callback.onSuccess(aVoid);
            }
        }

        @Override
        public void onFailure(int errCode, String errMsg) {
            if (callback != null) {
                callback.onFailure(errCode, errMsg);
            }
        }
    }

    private void unsubscribeWithCallback(CCStream remoteStream, final CCAtlasCallBack<Void> callBack) {
        doUnsubscribe(remoteStream, new UnsubscribeCallback(remoteStream, callBack));
    }

    private synchronized void doUnsubscribe(CCStream remoteStream, final CCAtlasCallBack<Void> callBack) {
        // callBack may be null, as SubscribeCallback passes when it drops a refused stream;
        // notifySuccess and notifyFailure skip a null callback. The stream id is captured now for
        // the server report.
        conferenceClient.unsubscribe((RemoteStream) remoteStream.getStream(),
                new UnsubscribeRequestCallback(callBack, remoteStream.getStreamId()));
    }

    /**
     * Passes the conference result on to a CCAtlasCallBack. On success it first reports the
     * unsubscribe to the server without a callback.
     */
    private final class UnsubscribeRequestCallback implements ActionCallback<Void> {

        private CCAtlasCallBack<Void> callback;

        private String streamId;

        UnsubscribeRequestCallback(CCAtlasCallBack<Void> callback, String streamId) {
            this.callback = callback;
            this.streamId = streamId;
        }

        @Override
        public void onSuccess(Void result) {
            EasyCall unSubCall = apiClient.unsubscribeStream(baseBean.getRoomid(),
                    baseBean.getUserid(), streamId, videoBitrate,
                    audioBitrate, System.currentTimeMillis(), null);
            pendingCalls.add(unSubCall);
            notifySuccess(callback, result);
        }

        @Override
        public void onFailure(WoogeenException e) {
            notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callback);
        }
    }

    public void mix(final CCAtlasCallBack<Void> callBack) {
        // Adds the local stream to every mixed stream the conference client knows at this moment.
        // If there are none, an empty list is passed.
        ObjectUtil.requireNonNull(localCameraStream, "stream == null");
        conferenceClient.mix(localCameraStream, getMixedStreams(), new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                notifySuccess(callBack, result);
            }

            @Override
            public void onFailure(WoogeenException e) {
                notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callBack);
            }
        });
    }

    public void unmix(final CCAtlasCallBack<Void> callBack) {
        // Removes the local stream from the mixed streams, which are gathered again at call time
        // just as in mix.
        ObjectUtil.requireNonNull(localCameraStream, "stream == null");
        conferenceClient.unmix(localCameraStream, getMixedStreams(), new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                notifySuccess(callBack, result);
            }

            @Override
            public void onFailure(WoogeenException e) {
                notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callBack);
            }
        });
    }

    /**
     * The room's mixed streams, which mix and unmix act on.
     */
    private List<RemoteMixedStream> getMixedStreams() {
        // Only RemoteMixedStream instances are kept, in the order getRemoteStreams returns them.
        List<RemoteMixedStream> mixedStreams = new ArrayList<>();
        for (RemoteStream remoteStream : conferenceClient.getRemoteStreams()) {
            if (remoteStream instanceof RemoteMixedStream) {
                mixedStreams.add((RemoteMixedStream) remoteStream);
            }
        }
        return mixedStreams;
    }

    public void setRegion(@NonNull CCStream stream, final CCAtlasCallBack<Void> callBack) {
        ObjectUtil.requireNonNull(stream, "stream == null");
        // Only remote streams have a region. A LOCAL stream fails with ERR_STREAM right away on
        // the caller's thread, and any other type is cast to RemoteStream.
        if (stream.getStreamType() == CCStream.LOCAL) {
            if (callBack != null) {
                callBack.onFailure(ErrorConfig.ERR_STREAM, "stream type is wrong");
            }
            return;
        }
        conferenceClient.setRegion((RemoteStream) stream.getStream(), null, "1",
                new ActionCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        notifySuccess(callBack, result);
                    }

                    @Override
                    public void onFailure(WoogeenException e) {
                        notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callBack);
                    }
                });
    }

    public void getRegion(@NonNull CCStream stream, final CCAtlasCallBack<String> callBack) {
        ObjectUtil.requireNonNull(stream, "stream == null");
        // Same LOCAL rule as setRegion. The region string reaches the callback unchanged.
        if (stream.getStreamType() == CCStream.LOCAL) {
            if (callBack != null) {
                callBack.onFailure(ErrorConfig.ERR_STREAM, "stream type is wrong");
            }
            return;
        }
        conferenceClient.getRegion((RemoteStream) stream.getStream(), null,
                new ActionCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        notifySuccess(callBack, result);
                    }

                    @Override
                    public void onFailure(WoogeenException e) {
                        notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callBack);
                    }
                });
    }

    public void addExternalOutput(@NonNull String rtmpUrl, final CCAtlasCallBack<Void> callBack) {
        // Any text that starts with rtmp passes, so the rtmps scheme passes too. An empty URL or
        // another scheme fails with ERR_PARAM on the caller's thread.
        if (TextUtils.isEmpty(rtmpUrl) || !rtmpUrl.startsWith("rtmp")) {
            if (callBack != null) {
                callBack.onFailure(ErrorConfig.ERR_PARAM, "serverUrl is wrong");
            }
            return;
        }
        conferenceClient.addExternalOutput(rtmpUrl, new ActionCallback<ExternalOutputAck>() {
            @Override
            public void onSuccess(ExternalOutputAck result) {
                notifySuccess(callBack, null);
            }

            @Override
            public void onFailure(WoogeenException e) {
                notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callBack);
            }
        });
    }

    public void updateExternalOutput(@NonNull String rtmpUrl, final CCAtlasCallBack<Void> callBack) {
        // Same URL rule as addExternalOutput. The ack object is dropped and the callback gets
        // null.
        if (TextUtils.isEmpty(rtmpUrl) || !rtmpUrl.startsWith("rtmp")) {
            if (callBack != null) {
                callBack.onFailure(ErrorConfig.ERR_PARAM, "serverUrl is wrong");
            }
            return;
        }
        conferenceClient.updateExternalOutput(rtmpUrl, new ActionCallback<ExternalOutputAck>() {
            @Override
            public void onSuccess(ExternalOutputAck result) {
                notifySuccess(callBack, null);
            }

            @Override
            public void onFailure(WoogeenException e) {
                notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callBack);
            }
        });
    }

    public void removeExternalOutput(@NonNull String rtmpUrl, final CCAtlasCallBack<Void> callBack) {
        // Same URL rule. The conference client is asked to stop the output sent to that URL.
        if (TextUtils.isEmpty(rtmpUrl) || !rtmpUrl.startsWith("rtmp")) {
            if (callBack != null) {
                callBack.onFailure(ErrorConfig.ERR_PARAM, "serverUrl is wrong");
            }
            return;
        }
        conferenceClient.removeExternalOutput(rtmpUrl, new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                notifySuccess(callBack, null);
            }

            @Override
            public void onFailure(WoogeenException e) {
                notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callBack);
            }
        });
    }

    public void pauseAudio(@NonNull CCStream stream, final CCAtlasCallBack<Void> callBack) {
        ObjectUtil.requireNonNull(stream, "stream == null");
        // Pausing and playing of audio and video apply to remote streams only. A LOCAL stream
        // fails at once with ERR_STREAM.
        if (stream.getStreamType() == CCStream.LOCAL) {
            if (callBack != null) {
                callBack.onFailure(ErrorConfig.ERR_STREAM, "stream type is wrong");
            }
            return;
        }
        conferenceClient.pauseAudio((RemoteStream) stream.getStream(), new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                notifySuccess(callBack, result);
            }

            @Override
            public void onFailure(WoogeenException e) {
                notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callBack);
            }
        });
    }

    public void playAudio(@NonNull CCStream stream, final CCAtlasCallBack<Void> callBack) {
        ObjectUtil.requireNonNull(stream, "stream == null");
        // Resumes audio paused by pauseAudio, under the same LOCAL rule.
        if (stream.getStreamType() == CCStream.LOCAL) {
            if (callBack != null) {
                callBack.onFailure(ErrorConfig.ERR_STREAM, "stream type is wrong");
            }
            return;
        }
        conferenceClient.playAudio((RemoteStream) stream.getStream(), new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                notifySuccess(callBack, result);
            }

            @Override
            public void onFailure(WoogeenException e) {
                notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callBack);
            }
        });
    }

    public void pauseVideo(@NonNull CCStream stream, final CCAtlasCallBack<Void> callBack) {
        ObjectUtil.requireNonNull(stream, "stream == null");
        // Same LOCAL rule as pauseAudio, for the video track.
        if (stream.getStreamType() == CCStream.LOCAL) {
            if (callBack != null) {
                callBack.onFailure(ErrorConfig.ERR_STREAM, "stream type is wrong");
            }
            return;
        }
        conferenceClient.pauseVideo((RemoteStream) stream.getStream(), new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                notifySuccess(callBack, result);
            }

            @Override
            public void onFailure(WoogeenException e) {
                notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callBack);
            }
        });
    }

    public void playVideo(@NonNull CCStream stream, final CCAtlasCallBack<Void> callBack) {
        ObjectUtil.requireNonNull(stream, "stream == null");
        // Resumes video paused by pauseVideo.
        if (stream.getStreamType() == CCStream.LOCAL) {
            if (callBack != null) {
                callBack.onFailure(ErrorConfig.ERR_STREAM, "stream type is wrong");
            }
            return;
        }
        conferenceClient.playVideo((RemoteStream) stream.getStream(), new ActionCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                notifySuccess(callBack, result);
            }

            @Override
            public void onFailure(WoogeenException e) {
                notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callBack);
            }
        });
    }

    public void getConnectionStats(@NonNull CCStream stream,
                                   final CCAtlasCallBack<ConnectionStatsWrapper> callBack) {
        ObjectUtil.requireNonNull(stream, "stream == null");
        // There is no LOCAL check here, so the stream must hold a RemoteStream for the cast to
        // work. The library's stats come back wrapped in ConnectionStatsWrapper.
        conferenceClient.getConnectionStats((RemoteStream) stream.getStream(),
                new ActionCallback<ConnectionStats>() {
                    @Override
                    public void onSuccess(ConnectionStats result) {
                        ConnectionStatsWrapper wrapper = new ConnectionStatsWrapper(result);
                        notifySuccess(callBack, wrapper);
                    }

                    @Override
                    public void onFailure(WoogeenException e) {
                        notifyFailure(ErrorConfig.ERR_ATLAS, e.getMessage(), callBack);
                    }
                });
    }

    /**
     * 推流前检查直播是否已开始
     */
    private void checkLiveStatus(final CCAtlasCallBack<Boolean> callBack) {
        // Needs baseBean from join. The reply's started boolean becomes the result. A missing key,
        // or a reply that ParseUtil rejects, gives 257, and a network failure gives ERR_INTERFACE.
        EasyCall statCall = apiClient.getLiveStat(baseBean.getRoomid(), new EasyCallback() {
            @Override
            public void onResponse(EasyCall call, EasyResponse response) {
                try {
                    JSONObject json = ParseUtil.getJsonObj(response.string());
                    notifySuccess(callBack, json.getBoolean("started"));
                } catch (Exception e) {
                    notifyFailure(257, e.getMessage(), callBack);
                }
            }

            @Override
            public void onFailure(EasyCall call, Throwable t) {
                notifyFailure(ErrorConfig.ERR_INTERFACE, t.getMessage(), callBack);
            }
        });
        pendingCalls.add(statCall);
    }

    /**
     * 开启直播
     */
    public void startLive(final CCAtlasCallBack<Void> callBack) {
        // Needs join first for the room id and the account.
        EasyCall startLiveCall = apiClient.startLive(baseBean.getRoomid(), userAccount,
                new EasyCallback() {
                    @Override
                    public void onResponse(EasyCall call, EasyResponse response) {
                        String json = response.string();
                        try {
                            ParseUtil.getJsonObj(json);
                            // Set only when ParseUtil.getJsonObj accepts the reply, so leave sends
                            // breakStream only after a start that succeeded here.
                            liveStarted = true;
                            notifySuccess(callBack, null);
                        } catch (Exception e) {
                            notifyFailure(ErrorConfig.ERR_INTERFACE, e.getMessage(), callBack);
                        }
                    }

                    @Override
                    public void onFailure(EasyCall call, Throwable t) {
                        notifyFailure(ErrorConfig.ERR_INTERFACE, t.getMessage(), callBack);
                    }
                });
        pendingCalls.add(startLiveCall);
    }

    /**
     * 结束直播
     */
    public void stopLive(final CCAtlasCallBack<Void> callBack) {
        // Same preconditions as startLive.
        EasyCall stopLiveCall = apiClient.stopLive(baseBean.getRoomid(), userAccount,
                new EasyCallback() {
                    @Override
                    public void onResponse(EasyCall call, EasyResponse response) {
                        String json = response.string();
                        try {
                            ParseUtil.getJsonObj(json);
                            // Once this is cleared, a later leave skips breakStream.
                            liveStarted = false;
                            notifySuccess(callBack, null);
                        } catch (Exception e) {
                            notifyFailure(ErrorConfig.ERR_INTERFACE, e.getMessage(), callBack);
                        }
                    }

                    @Override
                    public void onFailure(EasyCall call, Throwable t) {
                        notifyFailure(ErrorConfig.ERR_INTERFACE, t.getMessage(), callBack);
                    }
                });
        pendingCalls.add(stopLiveCall);
    }

    /**
     * 取消所有网络请求
     */
    public void cancelAllRequest() {
        // A call is cancelled only if isExecuted reports true. The list is cleared afterwards
        // either way, so later calls here no longer see these requests.
        for (EasyCall call : pendingCalls) {
            if (call.isExecuted()) {
                call.cancel();
            }
        }
        pendingCalls.clear();
    }

    /**
     * 切换到主线程执行
     */
    private void runOnUiThread(Runnable runnable) {
        // post queues the runnable even on the main thread, which is what keeps every callback
        // asynchronous.
        mainHandler.post(runnable);
    }

    public void setOnNotifyStreamListener(@NonNull OnNotifyStreamListener listener) {
        // Unlike the other listener setters, this one refuses null.
        ObjectUtil.requireNonNull(listener, "observer == null");
        notifyStreamListener = listener;
    }

    /**
     * Gets stream offers and removals outside barLey mode. In barLey mode only onStreamError for
     * the local stream arrives here.
     */
    public interface OnNotifyStreamListener {
        void onStreamAllowSub(CCStream stream);

        void onStreamRemoved(CCStream stream);

        void onStreamError();
    }

    public void setOnBarLeyClientObserver(OnBarLeyClientObserver observer) {
        // Refuses null, like setOnNotifyStreamListener.
        ObjectUtil.requireNonNull(observer, "onBarLeyClientObserver == null");
        barLeyClientObserver = observer;
    }

    /**
     * Used only when barLeyMode is true. It gets every stream that is added, removed or fails,
     * with the stream id and message on errors.
     */
    public interface OnBarLeyClientObserver {

        void onServerDisconnected();

        void onStreamAdded(CCStream stream);

        void onStreamRemoved(CCStream stream);

        void onStreamError(String streamId, String error);
    }

    /**
     * Registered with the conference client from joinAtlas until leave. Every callback chooses its
     * listener by barLeyMode.
     */
    private final class ConferenceObserver implements ConferenceClient.ConferenceClientObserver {
        @Override
        public void onServerDisconnected() {
            // Outside barLey mode, a conference disconnect reaches no listener.
            if (barLeyMode && barLeyClientObserver != null) {
                barLeyClientObserver.onServerDisconnected();
            }
        }

        @Override
        public void onStreamAdded(RemoteStream remoteStream) {
            // Streams without attributes are skipped entirely and never enter any list, so they
            // can never be offered for subscription.
            if (remoteStream.getAttributes() == null) {
                return;
            }
            CCStream ccStream = new CCStream();
            ccStream.setUserid(remoteStream.getAttributes().get("userid"));
            ccStream.setStream(remoteStream);
            // Marks this client's own published stream when the conference reports it back,
            // matched by id.
            ccStream.setRemoteIsLocal(
                    localCameraStream != null && remoteStream.getId().equals(localCameraStream.getId()));
            if (!(remoteStream instanceof RemoteScreenStream)) {
                // The flags come from the video and audio attributes that publishStream writes.
                boolean hasVideo = Boolean.parseBoolean(remoteStream.getAttributes().get("video"));
                boolean hasAudio = Boolean.parseBoolean(remoteStream.getAttributes().get("audio"));
                ccStream.setHasVideo(hasVideo);
                ccStream.setHasAudio(hasAudio);
                mAllRemoteStreams.add(ccStream);
                // In barLey mode the stream goes only into mAllRemoteStreams and to the barLey
                // observer. It never enters mSubableRemoteStreams.
                if (barLeyMode) {
                    if (barLeyClientObserver != null) {
                        barLeyClientObserver.onStreamAdded(ccStream);
                    }
                } else {
                    // The wrapper goes into both lists. mSubableRemoteStreams loses it again once
                    // takeSubable hands the stream out.
                    SubscribeRemoteStream subRemoteStream = new SubscribeRemoteStream();
                    subRemoteStream.setRemoteStream(ccStream);
                    mNotifyRemoteStreams.add(subRemoteStream);
                    mSubableRemoteStreams.add(subRemoteStream);
                    if (notifyStreamListener != null) {
                        notifyStreamListener.onStreamAllowSub(ccStream);
                    }
                }
            } else {
                LogUtil.i(TAG, "current RemoteStream is screen stream [ " + ccStream.getStreamId() + " ]");
                // Screen streams count as video only. They are offered to notifyStreamListener
                // even in barLey mode, under the fixed screen user id and name and with role
                // TALKER.
                ccStream.setHasVideo(true);
                ccStream.setHasAudio(false);
                mAllRemoteStreams.add(ccStream);
                SubscribeRemoteStream subRemoteStream = new SubscribeRemoteStream();
                subRemoteStream.setRemoteStream(ccStream);
                subRemoteStream.setUserRole(TALKER);
                subRemoteStream.setUserId(SHARE_SCREEN_STREAM_ID);
                subRemoteStream.setUserName(SHARE_SCREEN_STREAM_NAME);
                subRemoteStream.setAllowVideo(true);
                subRemoteStream.setAllowAudio(true);
                mNotifyRemoteStreams.add(subRemoteStream);
                mSubableRemoteStreams.add(subRemoteStream);
                if (notifyStreamListener != null) {
                    LogUtil.i(TAG, "notify from atlas");
                    notifyStreamListener.onStreamAllowSub(subRemoteStream.getRemoteStream());
                }
            }
        }

        @Override
        public void onStreamRemoved(RemoteStream remoteStream) {
            // As in onStreamAdded, a stream without attributes was never offered: nothing to tell.
            if (remoteStream.getAttributes() == null) {
                return;
            }
            // A new CCStream is built from the event. The entry in mAllRemoteStreams is kept.
            CCStream ccStream = new CCStream();
            ccStream.setUserid(remoteStream.getAttributes().get("userid"));
            ccStream.setStream(remoteStream);
            ccStream.setRemoteIsLocal(
                    localCameraStream != null && remoteStream.getId().equals(localCameraStream.getId()));
            if (!(remoteStream instanceof RemoteScreenStream)) {
                // Boolean.parseBoolean gives true only for "true" in any letter case. A missing or
                // different attribute gives false.
                boolean hasVideo = Boolean.parseBoolean(remoteStream.getAttributes().get("video"));
                boolean hasAudio = Boolean.parseBoolean(remoteStream.getAttributes().get("audio"));
                ccStream.setHasVideo(hasVideo);
                ccStream.setHasAudio(hasAudio);
            } else {
                ccStream.setHasVideo(true);
                ccStream.setHasAudio(false);
            }

            // Recorded before the listeners run, so a subscribe started from a removal callback is
            // already refused.
            mRemovedstreams.add(ccStream);
            if (barLeyMode) {
                if (barLeyClientObserver != null) {
                    barLeyClientObserver.onStreamRemoved(ccStream);
                }
            } else {
                if (notifyStreamListener != null) {
                    notifyStreamListener.onStreamRemoved(ccStream);
                }
            }
        }

        @Override
        public final void onUserJoined(User user) {
            //这个方法我们不处理，忽略
        }

        @Override
        public final void onUserLeft(User user) {
            //这个方法我们不处理，忽略
        }

        @Override
        public void onStreamError(Stream stream, WoogeenException e) {
            // In barLey mode, notifyStreamListener hears only of errors on the local camera
            // stream, while barLeyClientObserver hears of all of them. Otherwise
            // notifyStreamListener gets every error, without detail.
            if (barLeyMode) {
                if (localCameraStream != null && localCameraStream.getId().equals(stream.getId())) {
                    if (notifyStreamListener != null) {
                        notifyStreamListener.onStreamError();
                    }
                }
                if (barLeyClientObserver != null) {
                    barLeyClientObserver.onStreamError(stream.getId(), e.getMessage());
                }
            } else {
                if (notifyStreamListener != null) {
                    notifyStreamListener.onStreamError();
                }
            }
        }

        @Override
        public final void onMessageReceived(String message, String from, boolean isPrivate) {
            //这个方法我们不处理，忽略
        }
    }

    /**
     * 聊天，收到新消息回调
     */
    @Override
    protected void chatmessagelistener(String chatmessage) {
        // Socket payloads are passed on as raw strings, and parsing is left to the listener. A
        // null listener drops them.
        if (chatListener != null) {
            chatListener.onChatMessage(chatmessage);
        }
    }

    /**
     * 聊天，收到图片消息
     */
    @Override
    protected void chatimagelistener(String chatimage) {
        if (chatListener != null) {
            chatListener.onChatImage(chatimage);
        }
    }

    /**
     * 开始上课
     */
    @Override
    protected void startlivelistener(String islive) {
        // Repeated start events are ignored: once liveStatus is 1, onStart is not called again.
        if (liveStatus == 1) {
            return;
        }
        liveStatus = 1;
        if (classStatusListener != null) {
            classStatusListener.onStart();
        }
    }

    /**
     * 结束上课
     */
    @Override
    protected void stoplistener(String islive) {
        if (liveStatus == 0) {
            return;
        }
        // A stop after a start sets 0 and calls onStop exactly once, and later stops are skipped.
        liveStatus = 0;
        if (classStatusListener != null) {
            classStatusListener.onStop();
        }
    }

    /**
     * 房间人数
     */
    @Override
    protected void roomusercountlistener(String usercount) {
    }

    /**
     * 公告回调
     *
     * @param announ 公告json
     */
    @Override
    protected void AnnouncementListener(String announ) {
        // Announcements go only to extraModuleListener, unparsed.
        if (extraModuleListener != null) {
            extraModuleListener.onAnnouncement(announ);
        }
    }

    /**
     * 房间配置信息回调
     */
    @Override
    protected void RoomSettingListener(String roomsetting) {
        try {
            // The changed keys are read first, then the new settings are written into
            // interactBean, so listeners read the updated values. This needs interactBean from
            // join.
            ArrayList<String> changed = ParseUtil.parseChangeAction(roomsetting);
            ParseUtil.parseSetting(roomsetting, interactBean);
            for (String change : changed) {
                switch (change) {
                    // Only allow_chat and classtype reach listeners. The other keys, known or not,
                    // only change interactBean.
                    case "allow_chat":
                        if (chatListener != null) {
                            chatListener.onGag(interactBean.isAollowChat());
                        }
                        break;
                    case "video_mode":
                        break;
                    case "templatetype":

                        break;
                    case "talker_bitrate":

                        break;
                    case "publisher_bitrate":

                        break;
                    case "is_follow":

                        break;
                    case "allow_audio":
                        break;
                    case "allow_speak":

                        break;
                    case "classtype":
                        if (barLeyListener != null) {
                            barLeyListener.onUpdate(interactBean.getLianmaiMode());
                        }
                        break;
                }
            }
        } catch (JSONException e) {
            // A malformed payload is printed and dropped without notifying anyone.
            e.printStackTrace();
        }
    }

    /**
     * 房间成员信息
     */
    @Override
    protected void RoomContextListener(String roomcontext) {
        try {
            // The previous context is passed in so ParseUtil can build on it. barLeyListener still
            // gets the raw payload.
            roomContext = ParseUtil.parseRoomContext(roomcontext, roomContext, interactBean);
            if (barLeyListener != null) {
                barLeyListener.onRoomContext(roomcontext);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 踢学生出房间
     */
    @Override
    protected void KickOutListener(String kickoff) {
        // Only barLeyListener hears of kick-outs.
        if (barLeyListener != null) {
            barLeyListener.onKickOut(kickoff);
        }
    }

    @Override
    protected void QueueMaiListener(String queuemai) {
        try {
            // Queue updates that arrive before the first room context, or when there is no online
            // user list, are dropped and never reach barLeyListener.
            if (roomContext == null) {
                return;
            }
            if (roomContext.getOnLineUsers() == null) {
                return;
            }
            ArrayList<CCUser> users = ParseUtil.parseOnLineUsers(queuemai, roomContext.getOnLineUsers());
            // The online user list is replaced by the parsed one, which SubscribeCallback then
            // uses for its lianmai status check.
            roomContext.setOnLineUsers(users);
            if (barLeyListener != null) {
                barLeyListener.onQueueMai(queuemai);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始点名
     */
    @Override
    protected void StartRollCallListener(String rollcall) {
        // Roll-call starts, results and answers all go only to extraModuleListener, as raw JSON.
        if (extraModuleListener != null) {
            extraModuleListener.onStartNameCall(rollcall);
        }
    }

    /**
     * 点名结束
     */
    @Override
    protected void RollCallListListener(String rollcalllist) {
        if (extraModuleListener != null) {
            extraModuleListener.onStartNamedResultCall(rollcalllist);
        }
    }

    /**
     * 点名答到成功
     */
    @Override
    protected void AnswerRollCallListener(String answerrollcall) {
        if (extraModuleListener != null) {
            extraModuleListener.onStartNameAnsweredCall(answerrollcall);
        }
    }

    /**
     * 图片文档翻页
     */
    @Override
    protected void PageChangeListener(String pagechange) {
        // Page changes, PPT animation and drawing data go to docViewListener as raw JSON.
        if (docViewListener != null) {
            docViewListener.onImageView(pagechange);
        }
    }

    /**
     * ppt流程动画
     */
    @Override
    protected void PPtAnimationListener(String pptanimation) {
        if (docViewListener != null) {
            docViewListener.onWebView(pptanimation);
        }
    }

    /**
     * 文档画笔
     */
    @Override
    protected void drawlistenerlistener(String drawData) {
        if (docViewListener != null) {
            docViewListener.onDrawData(drawData);
        }
    }

    /**
     * 用户配置
     */
    @Override
    protected void usersettinglistener(String usersetting) {
        try {
            // The matching online user, found by id, gets the new settings first, and then the
            // local user in interactBean if the ids match.
            UserSettingResult userSettingResult = ParseUtil.parseUserSetting(usersetting);
            if (roomContext != null) {
                if (roomContext.getOnLineUsers() != null) {
                    for (CCUser ccUser : roomContext.getOnLineUsers()) {
                        if (ccUser.getUserId().equals(userSettingResult.getUserId())) {
                            boolean isAllowChatLast = ccUser.getUserSetting().isAllowChat();
                            boolean isAllowDrawLast = ccUser.getUserSetting().isAllowDraw();
                            ccUser.setUserSetting(userSettingResult.getUserSetting());
                            // For a reset, allowChat and allowDraw keep their earlier values.
                            // Example: a user allowed to chat gets a reset whose payload has
                            // allow_chat false; the settings are replaced, then allowChat is set
                            // back to true.
                            if (userSettingResult.getChanged().equals("reset")) {
                                ccUser.getUserSetting().setAllowChat(isAllowChatLast);
                                ccUser.getUserSetting().setAllowDraw(isAllowDrawLast);
                            }
                            break;
                        }
                    }
                }
            }
            // interactBean is read without a null check here, so user setting events assume the
            // room was joined.
            if (interactBean.getUserId().equals(userSettingResult.getUserId())) {
                boolean isAllowChatLast = interactBean.getUserSetting().isAllowChat();
                boolean isAllowDrawLast = interactBean.getUserSetting().isAllowDraw();
                interactBean.setUserSetting(userSettingResult.getUserSetting());
                if (userSettingResult.getChanged().equals("reset")) {
                    interactBean.getUserSetting().setAllowChat(isAllowChatLast);
                    interactBean.getUserSetting().setAllowDraw(isAllowDrawLast);
                }
            }
            // Only allow_chat and hand_up reach listeners, each with the user id and the new flag.
            switch (userSettingResult.getChanged()) {
                case "allow_video":
                    break;
                case "allow_audio":
                    break;
                case "allow_chat":
                    if (chatListener != null)
                        chatListener
                                .onGagOne(userSettingResult.getUserId(),
                                        userSettingResult.getUserSetting().isAllowChat());
                    break;
                case "allow_draw":
                    break;
                case "allow_assistant":
                    break;
                case "hand_up":
                    if (barLeyListener != null)
                        barLeyListener.onHandup(userSettingResult.getUserId(),
                                userSettingResult.getUserSetting().isHandUp());
                    break;
                case "reset":
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 老师下线
     */
    @Override
    protected void teatcherdownlistener() {

    }

    /**
     * roomtimer
     */
    @Override
    protected void roomtimerlistener(String roomtimerjson) {
        // Timer payloads go only to extraModuleListener.
        if (extraModuleListener != null) {
            extraModuleListener.onTimeCall(roomtimerjson);
        }
    }

    /**
     * 抢答开始
     */
    @Override
    protected void startanswerlistener(String startanswer) {
    }

    /**
     * 超时停止抢答
     */
    @Override
    protected void stopanswerlister(String stopanswer) {
    }

    /**
     * 抢答结果
     */
    @Override
    protected void answerresultlistener(String answerresult) {

    }

    @Override
    protected void locklistener(String lockrole) {
    }

    @Override
    protected void devicefaillistener(String devicefail) {

    }

    /**
     * 线路切换
     */
    @Override
    protected void routerlistener(String route) {

    }

    /**
     * socket链接
     */
    @Override
    protected void onConnet() {
        // Socket connection states are forwarded as they come, and a null serverListener drops
        // them.
        if (serverListener != null) {
            serverListener.onConnect();
        }
    }

    /**
     * socket重链接中
     */
    @Override
    protected void onReconnecting() {
        if (serverListener != null) {
            serverListener.onReconnecting();
        }
    }

    /**
     * socket断线重链接
     */
    @Override
    protected void onReconnect() {
        if (serverListener != null) {
            serverListener.onReconnect();
        }
    }

    /**
     * 检查cc sdk是否初始化
     */
    private void ensureSdkInitialized() {
        // Only checks that CCInteractSDK.getInstance returns an object.
        if (CCInteractSDK.getInstance() == null) {
            throw new InitializeException("请调用CCInteractSDK.init()进行初始化操作");
        }
    }

    /**
     * 直播是否开始
     */
    public boolean isRoomLive() {
        // Follows liveStatus, which the join response and the start and stop socket events set.
        return liveStatus == 1;
    }

    public String getLocalStreamId() {
        // Returns an empty string, not null, when no local stream exists.
        return localCameraStream == null ? "" : localCameraStream.getId();
    }

    public CCInteractBean getInteractBean() {
        // Throws InitializeException before join and after disconnectSocket.
        ensureSdkInitialized();
        if (interactBean == null) {
            throw new InitializeException("please call CCInteractSession.joinRoom()");
        }
        return interactBean;
    }

    /**
     * 获取房间id
     */
    public String getRoomId() {
        // Checks baseBean rather than interactBean, so it still works after disconnectSocket.
        ensureSdkInitialized();
        if (baseBean == null) {
            throw new InitializeException("please call CCInteractSession.joinRoom()");
        }
        return baseBean.getRoomid();
    }

    /**
     * 获取用户id
     */
    public String getUserId() {
        // The account passed to join, which can differ from the interactBean user id that
        // getUserIdInPusher returns.
        return userAccount;
    }

    /**
     * 获取参与用户
     */
    @Nullable
    public ArrayList<CCUser> getUserList() {
        // Null between join and the first room context event.
        ensureSdkInitialized();
        if (interactBean == null) {
            throw new InitializeException("please call CCInteractSession.joinRoom()");
        }
        return roomContext == null ? null : roomContext.getOnLineUsers();
    }

    /**
     * 用户id
     */
    public String getUserIdInPusher() {
        // Same join check as getInteractBean. The id comes from the login data.
        ensureSdkInitialized();
        if (interactBean == null) {
            throw new InitializeException("please call CCInteractSession.joinRoom()");
        }
        return interactBean.getUserId();
    }

    /**
     * 举手
     */
    public void handup(boolean isHandUp, String userid) throws JSONException {
        // The changed key names the setting. The flag and the target user go to updateUserSetting.
        JSONObject handup = new JSONObject();
        handup.put("changed", "hand_up");
        updateUserSetting(handup, isHandUp, userid);
    }

    /**
     * 房间老师踢用户
     */
    public void kickOut(String userid) throws JSONException {
        // Sent on the kick_out event with only the target user id.
        JSONObject kickout = new JSONObject();
        kickout.put("userId", userid);
        emit("kick_out", kickout.toString());
    }

    /**
     * 老师下线提醒
     */
    public void teacherDown(String teacherid) throws JSONException {
        // Sent on the warn_teacher_selfdown event with only the teacher id.
        JSONObject teacherdown = new JSONObject();
        teacherdown.put("teacherId", teacherid);
        emit("warn_teacher_selfdown", teacherdown.toString());
    }

    /**
     * 划线
     */
    public void sendLine(String fileName, int page, String docId, int width, int height,
                         String color, float thickness, ArrayList<LinePoint> lines, String drawid) {
        try {
            // Needs join: the name, id and class start time come from interactBean.
            sendDrawLine(interactBean.getUserName(), interactBean.getUserId(), fileName, page, docId,
                    width,
                    height, color, thickness, lines, drawid, interactBean.getLiveTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void sendDrawLine(String name, String userid, String fileName, int page, String docId, int width,
                      int height, String color, float thickness, ArrayList<LinePoint> lines,
                      String drawid, String starttime)
            throws JSONException {
        // Payload shape: action and time at the top, then value holding fileName, page and data.
        // Undo and clear use the same shape with a different type.
        JSONObject draw = new JSONObject();
        draw.put("action", "draw");
        // Seconds since class start, where the start is a millisecond count in a string. Example:
        // start "1000000" and a clock of 1065500 give 65, since integer division drops the
        // remainder.
        long time = (System.currentTimeMillis() - Long.parseLong(starttime)) / 1000;
        draw.put("time", time);
        JSONObject value = new JSONObject();
        JSONObject data = new JSONObject();
        JSONArray points = new JSONArray();
        data.put("alpha", 1);//透明度
        data.put("color", color);
        data.put("viewername", name);
        data.put("viewerid", userid);
        data.put("drawid", drawid);
        data.put("docid", docId);
        // Points are sent in list order, and an empty list sends an empty draw array.
        for (LinePoint point : lines) {
            JSONObject pointParam = new JSONObject();
            pointParam.put("x", point.x);
            pointParam.put("y", point.y);
            points.put(pointParam);
        }
        data.put("draw", points);
        data.put("height", height);
        data.put("name", fileName);
        data.put("page", page);
        data.put("thickness", thickness);
        data.put("type", 2);//线类型，值为2
        data.put("width", width);
        // fileName and page appear both inside data and in value.
        value.put("fileName", fileName);
        value.put("page", page);
        value.put("data", data);
        draw.put("value", value);
        emit("draw", draw.toString());
    }

    /**
     * 撤销
     */
    public void undo(String fileName, int page, String docId, String drawid) {
        try {
            // Needs join for the user id and the start time, as sendLine does.
            sendUndoDraw(interactBean.getUserId(), fileName, page, docId, drawid,
                    interactBean.getLiveTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void sendUndoDraw(String userid, String fileName, int page, String docId, String drawid,
                      String starttime)
            throws JSONException {
        // Only drawid, docid, page and type go into data. The time is computed as in sendDrawLine.
        JSONObject draw = new JSONObject();
        draw.put("action", "draw");
        long time = (System.currentTimeMillis() - Long.parseLong(starttime)) / 1000;
        draw.put("time", time);
        JSONObject value = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("drawid", drawid);
        data.put("docid", docId);
        data.put("page", page);
        data.put("type", 9);//撤销类型，值为9
        value.put("fileName", fileName);
        value.put("page", page);
        value.put("data", data);
        draw.put("value", value);
        emit("draw", draw.toString());
    }

    /**
     * 清屏
     */
    public void clear(String fileName, int page, String docId, String drawid) {
        try {
            // Needs join, like undo.
            sendClearDraw(interactBean.getUserId(), fileName, page, docId, drawid,
                    interactBean.getLiveTime());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void sendClearDraw(String userid, String fileName, int page, String docId, String drawid,
                       String starttime)
            throws JSONException {
        // Same envelope and time as sendUndoDraw. Only the type value differs.
        JSONObject draw = new JSONObject();
        draw.put("action", "draw");
        long time = (System.currentTimeMillis() - Long.parseLong(starttime)) / 1000;
        draw.put("time", time);
        JSONObject value = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("drawid", drawid);
        data.put("docid", docId);
        data.put("page", page);
        data.put("type", 0);//清屏，值0
        value.put("fileName", fileName);
        value.put("page", page);
        value.put("data", data);
        draw.put("value", value);
        emit("draw", draw.toString());
    }

    /**
     * 向服务器发送聊天信息
     */
    public void socketsendMsg(String chatMsg) throws ChatMsgIllegalException {
        // dealWithMsg from SocketEvent may throw ChatMsgIllegalException; the message is emitted
        // only if it returns.
        dealWithMsg(chatMsg);
        emit("chat_message", chatMsg);
    }

    /**
     * 发送图片信息
     */
    public void socketsendPic(String msg) throws ChatMsgIllegalException, JSONException {
        // Null or empty content is refused before anything is sent. msg goes out as the content of
        // an img message.
        if (TextUtils.isEmpty(msg)) {
            throw new ChatMsgIllegalException("禁止发送空消息");
        }
        JSONObject chatMsg = new JSONObject();
        chatMsg.put("type", "img");
        chatMsg.put("content", msg);
        emit("media_chat", chatMsg.toString());
    }

    public void setOnClassStatusListener(OnClassStatusListener classStatusListener) {
        // These setters accept null, which silences that listener. The field is read at each
        // event, so a change takes effect at once.
        this.classStatusListener = classStatusListener;
    }

    public void setOnServerListener(OnServerListener serverListener) {
        this.serverListener = serverListener;
    }

    public void setOnDocViewListener(OnDocViewListener docViewListener) {
        this.docViewListener = docViewListener;
    }

    public void setOnBarLeyListener(OnBarLeyListener barLeyListener) {
        this.barLeyListener = barLeyListener;
    }

    public void setOnChatListener(onChatListener chatListener) {
        this.chatListener = chatListener;
    }

    public void setOnExtraModuleListener(onExtraModuleListener extraModuleListener) {
        this.extraModuleListener = extraModuleListener;
    }

    /**
     * onStart and onStop come from socket events and are not repeated for the same state.
     */
    public interface OnClassStatusListener {

        void onStart();

        void onStop();
    }

    /**
     * From this class, onDisconnect gets PLATFORM_PUSHER. The other three methods mirror the
     * socket's connect, reconnect and reconnecting states.
     */
    public interface OnServerListener {

        void onDisconnect(@DisconnectSrc int src);

        void onConnect();

        void onReconnect();

        void onReconnecting();
    }

    public interface OnDocViewListener {

        void onImageView(String imageView);

        void onWebView(String web);

        void onDrawData(String drawData);
    }

    /**
     * Gets raw socket payloads for room context, the mic queue and kick-out, plus parsed values
     * for mode updates and hand-ups.
     */
    public interface OnBarLeyListener {

        void onRoomContext(String roomcontext);

        void onQueueMai(String queuemai);

        void onUpdate(int lianMaimode);

        void onHandup(String userId, boolean isHandUp);

        void onKickOut(String kickout);
    }

    /**
     * Every method gets the raw socket payload for its event.
     */
    public interface onExtraModuleListener {

        void onAnnouncement(String announcement);

        void onStartNameCall(String call);

        void onStartNamedResultCall(String result);

        void onStartNameAnsweredCall(String answered);

        void onTimeCall(String time);
    }

    /**
     * onGag is room-wide and comes from room settings. onGagOne is for one user and comes from
     * user settings.
     */
    public interface onChatListener {

        void onChatMessage(String chatMessage);

        void onChatImage(String chatImage);

        void onGagOne(String userId, boolean isAllowChat);

        void onGag(boolean isAllowChat);
    }

}
