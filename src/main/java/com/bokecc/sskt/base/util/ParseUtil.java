/*
 * Turns server JSON strings into SDK beans for login, room context, online users and per-user
 * settings. Responses with a result envelope go through getJsonObj, which returns the object on OK
 * and turns FAIL or any other result into ApiException. Room-context, user-list and setting
 * payloads are read directly once checkJson has rejected empty input. parseOnLineUserList builds
 * CCUser objects and carries over mic history and settings from the previous list.
 * parseRoomContext then applies the userSettings map on top and also updates the local user's
 * setting inside the CCInteractBean it is given.
 */
package com.bokecc.sskt.base.util;

import android.text.TextUtils;
import android.util.Log;

import com.bokecc.sskt.base.CCAtlasClient;
import com.bokecc.sskt.base.bean.CCInteractBean;
import com.bokecc.sskt.base.bean.CCUser;
import com.bokecc.sskt.base.bean.Room;
import com.bokecc.sskt.base.bean.RoomContext;
import com.bokecc.sskt.base.bean.SpeakRotate;
import com.bokecc.sskt.base.bean.UserSetting;
import com.bokecc.sskt.base.bean.UserSettingResult;
import com.bokecc.sskt.base.exception.ApiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseUtil {

    private static final String TAG = ParseUtil.class.getSimpleName();

    private ParseUtil() {
        throw new UnsupportedOperationException();
    }

    /**
     * Shared guard: rejects null or empty input with a JSONException that names the caller, and
     * when isLog is set passes the raw JSON to LogUtil, which applies the SDK log switch itself.
     */
    private static void checkJson(String method, String json, boolean isLog) throws JSONException {
        if (TextUtils.isEmpty(json)) {
            throw new JSONException("[ " + method + " ] json data is empty");
        }
        if (isLog) {
            LogUtil.i(TAG, json);
        }
    }

    /**
     * Requires a "result" key; if it is missing, getString throws JSONException rather than
     * ApiException.
     */
    public static JSONObject getJsonObj(String json) throws JSONException, ApiException {
        if (TextUtils.isEmpty(json)) {
            throw new JSONException("[ " + json + " ] json data is empty");
        }
        JSONObject obj = new JSONObject(json);
        String result = obj.getString("result");
        switch (result) {
            case "OK":
                return obj;
            case "FAIL":
                // The message is the first non-empty value of errorMsg, string and reason. For
                // example, {"result":"FAIL","reason":"x"} throws ApiException("x"); when none of
                // the three is present, the whole response becomes the message.
                String errorMsg = obj.optString("errorMsg");
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = obj.optString("string");
                }
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = obj.optString("reason");
                }
                // 错误信息为空则将json抛出
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = json;
                }
                throw new ApiException(errorMsg);
            // Any result other than exactly OK or FAIL, including a different letter case, is
            // reported as unknown error.
            default:
                throw new ApiException("unknown error");
        }
    }

    /**
     * Expects an OK envelope containing data.sessionid; a missing data object or key throws
     * JSONException.
     */
    public static String parseSessionid(String json) throws JSONException, ApiException {
        checkJson("parseDelResult", json, true);
        JSONObject jsonObj = ParseUtil.getJsonObj(json);
        Log.i(TAG, "dev------>parseSessionid");
        return jsonObj.getJSONObject("data").getString("sessionid");
    }

    /**
     * Builds the session bean from the login response. Keys read with get* are mandatory and abort
     * the whole parse with JSONException if absent. The opt* keys (rtspurl, room_timer, startTime,
     * speak_rotate) fall back to defaults instead.
     */
    public static CCInteractBean parseLogin(String json) throws JSONException, ApiException {
        checkJson("parseLogin", json, true);
        JSONObject jsonObj = null;
        try {
            jsonObj = ParseUtil.getJsonObj(json);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        JSONObject data = jsonObj.getJSONObject("data");
        // Only the first chat server entry is used; an empty chart_server array throws
        // JSONException.
        String chat_server = data.getJSONArray("chart_server").getString(0);
        int show_exit = data.getInt("show_exit");
        // Built-in default, replaced below by the first doc_server entry when that array is
        // non-empty.
        String doc_server = "https://document.csslcloud.net/";
        JSONArray docServers = data.getJSONArray("doc_server");
        String push_url = data.optString("rtspurl");
        // optString returns an empty string for a missing key, so a missing or empty rtspurl falls
        // back to the built-in push URL.
        if (TextUtils.isEmpty(push_url)) {
            push_url = "rtmp://push-cc1.csslcloud.net/origin/";
        }
        if (docServers.length() > 0) {
            doc_server = data.getJSONArray("doc_server").getString(0);
        }
        boolean allowAudio = data.getBoolean("allow_audio");//自己全体语音权限
        JSONObject room_timer = data.optJSONObject("room_timer");
        // Without room_timer, lastTime stays -1 and startTime stays 0; when room_timer is present,
        // both of its keys are mandatory.
        long last = -1;
        long start_time = 0;
        if (room_timer != null) {
            last = room_timer.getLong("last");
            start_time = room_timer.getLong("start_time");
        }
        JSONObject live = data.getJSONObject("live");
        String atlas_token = live.getString("atlas_token");
        int status = live.getInt("status");
        String startTime = live.optString("startTime");
        String areaCode = live.getString("area_code");
        JSONObject user = data.getJSONObject("user");
        String name = user.getString("name");
        String id = user.getString("id");
        String role = user.getString("role");
        String sessionid = user.getString("sessionid");
        String roomid = user.getString("roomid");
        String videoZoom = data.getString("video_zoom");
        CCInteractBean interactBean = new CCInteractBean();

        JSONObject speakRotateObj = data.optJSONObject("speak_rotate");
        if (speakRotateObj != null) {
            SpeakRotate speakRotate = new SpeakRotate();
            // SpeakRotate is attached only if amount, period and status all parse. If any one is
            // missing, the bean simply has no SpeakRotate and the login does not fail.
            try {
                speakRotate.setAmount(speakRotateObj.getInt("amount"));
                speakRotate.setPeriod(speakRotateObj.getInt("period"));
                speakRotate.setStatus(speakRotateObj.getInt("status"));
                interactBean.setSpeakRotate(speakRotate);
            } catch (JSONException ignored) {
            }
        }
        int talkerBitrate = data.getInt("talker_bitrate");
        int publisherBitrate = data.getInt("publisher_bitrate");
        String roomName = data.getString("name");
        String desc = data.getString("desc");
        int videoMode = data.getInt("video_mode");
        int maxMaiCount = data.getInt("max_streams");
        int vunionCount = data.getInt("max_users");
        String followId = data.getString("is_follow");
        boolean allow_chat = data.getBoolean("allow_chat");
        int classtype = data.getInt("class_type");
        int template = data.getInt("template");
        JSONObject media = data.getJSONObject("media");
        // hasMedia ends up true when audio or video is present under media, and each JSON object
        // found is stored as it is.
        interactBean.setHasMedia(false);
        if (media.has("audio")) {
            interactBean.setHasMedia(true);
            interactBean.setAudio(media.getJSONObject("audio"));
        }
        if (media.has("video")) {
            interactBean.setHasMedia(true);
            interactBean.setVideo(media.getJSONObject("video"));
        }
        interactBean.setChatURL(chat_server);
        interactBean.setDocServer(doc_server);
        interactBean.setPushUrl(push_url);
        interactBean.setLiveToken(atlas_token);
        interactBean.setLiveStatus(status);
        interactBean.setLiveTime(startTime);
        interactBean.setUserName(name);
        interactBean.setUserId(id);
        interactBean.setUserRole(role);
        interactBean.setUserSessionId(sessionid);
        interactBean.setRoomMaxMaiCount(maxMaiCount);
        interactBean.setVunionCount(vunionCount);
        interactBean.setFollowId(followId);
        interactBean.setAollowChat(allow_chat);
        interactBean.setStartTime(start_time);
        interactBean.setLastTime(last);
        // Starts with a default UserSetting; parseRoomContext replaces it once the room's
        // userSettings contain this user's id.
        interactBean.setUserSetting(new UserSetting());//默认不等云端有最初状态
        interactBean.setShowExit(show_exit);
        interactBean.setVideZoom(videoZoom);
        interactBean.setAreaCode(areaCode);
        Room room = new Room();
        room.setRoomId(roomid);
        room.setRoomName(roomName);
        room.setRoomDesc(desc);
        interactBean.setRoom(room);
        // video_mode 2 selects audio-only; any other value, such as 1, selects MEDIA_MODE_BOTH.
        interactBean.setMediaMode(videoMode == 2 ? CCAtlasClient.MEDIA_MODE_AUDIO : CCAtlasClient.MEDIA_MODE_BOTH);
        // class_type 2 maps to LIANMAI_MODE_FREE and 3 to LIANMAI_MODE_AUTO; any other value, such
        // as 0 or 1, maps to LIANMAI_MODE_NAMED. parseSetting applies the same mapping.
        interactBean.setLianmaiMode(classtype == 2 ? CCAtlasClient.LIANMAI_MODE_FREE
                : classtype == 3 ? CCAtlasClient.LIANMAI_MODE_AUTO : CCAtlasClient.LIANMAI_MODE_NAMED);
        interactBean.setTalkerBitrate(talkerBitrate);
        interactBean.setPresenterBitrate(publisherBitrate);
        interactBean.setTemplate(template);
        interactBean.setAllAllowAudio(allowAudio);
        return interactBean;
    }

    /**
     * Converts the onlineUsers array into new CCUser objects in array order. When curOnLineUsers
     * holds an equal user, as decided by CCUser.equals through contains and indexOf, the old entry
     * supplies the previous mic state and the UserSetting. Otherwise the user keeps a fresh
     * default setting.
     */
    private static ArrayList<CCUser> parseOnLineUserList(JSONArray onlineUsers, ArrayList<CCUser> curOnLineUsers) throws JSONException {
        ArrayList<CCUser> users = new ArrayList<>();
        for (int i = 0; i < onlineUsers.length(); i++) {
            JSONObject onlineUser = onlineUsers.getJSONObject(i);
            String userid = onlineUser.getString("id");
            String userName = onlineUser.getString("name");
            String userRole = onlineUser.getString("role");
            String ip = onlineUser.getString("ip");
            String streamId = onlineUser.optString("streamId");
            String platForm = onlineUser.getString("platform");
            int status = onlineUser.getInt("status");
            // Server status 0 to 4 maps to LIANMAI_STATUS_IDLE, IN_MAI, UP_MAI, MAI_ING and
            // INVITE_MAI; any other number stays IDLE.
            int lianmaiStatus = CCAtlasClient.LIANMAI_STATUS_IDLE;
            if (status == 0) {
                lianmaiStatus = CCAtlasClient.LIANMAI_STATUS_IDLE;
            } else if (status == 1) {
                lianmaiStatus = CCAtlasClient.LIANMAI_STATUS_IN_MAI;
            } else if (status == 2) {
                lianmaiStatus = CCAtlasClient.LIANMAI_STATUS_UP_MAI;
            } else if (status == 3) {
                lianmaiStatus = CCAtlasClient.LIANMAI_STATUS_MAI_ING;
            } else if (status == 4) {
                lianmaiStatus = CCAtlasClient.LIANMAI_STATUS_INVITE_MAI;
            }
            String requestTime = onlineUser.getString("requestTime");
            String publishTime = onlineUser.getString("publishTime");
            String socketId = onlineUser.getString("socketId");
            boolean isLock = onlineUser.getBoolean("lock");
            CCUser user = new CCUser();
            user.setUserId(userid);
            user.setUserName(userName);
            user.setUserIp(ip);
            // Roles other than presenter and talker leave the CCUser role unset.
            if (userRole.equals("presenter")) {
                user.setUserRole(CCAtlasClient.PRESENTER);
            } else if (userRole.equals("talker")) {
                user.setUserRole(CCAtlasClient.TALKER);
            }
            user.setStreamId(streamId);
            // The platform strings 2 and 3 count as MOBILE; every other value counts as PC.
            if (platForm.equals("3") || platForm.equals("2")) {
                user.setPlatForm(CCAtlasClient.MOBILE);
            } else {
                user.setPlatForm(CCAtlasClient.PC);
            }
            user.setLianmaiStatus(lianmaiStatus);
            user.setRequestTime(requestTime);
            user.setPublishTime(publishTime);
            user.setSocketId(socketId);
            user.setLock(isLock);
            // Both flags start false and can become true only in the unchanged-status branch
            // below.
            user.setUpmai(false);
            user.setDownmai(false);
            user.setUserSetting(new UserSetting());//默认不等云端有最初状态
            if (curOnLineUsers != null && curOnLineUsers.contains(user)) {
                CCUser curUser = curOnLineUsers.get(curOnLineUsers.indexOf(user));
                // If the status is unchanged, the old pre-status is kept, and upmai or downmai is
                // set when that status is UP_MAI or IDLE; for example, old UP_MAI and new UP_MAI
                // gives upmai true. If the status changed, say from IN_MAI to MAI_ING, IN_MAI
                // becomes the pre-status and both flags stay false.
                if (lianmaiStatus == curUser.getLianmaiStatus()) {
                    user.setLianmaiStatusPre(curUser.getLianmaiStatusPre());
                    user.setUpmai(lianmaiStatus == CCAtlasClient.LIANMAI_STATUS_UP_MAI);
                    user.setDownmai(lianmaiStatus == CCAtlasClient.LIANMAI_STATUS_IDLE);
                } else {
                    user.setLianmaiStatusPre(curUser.getLianmaiStatus());
                }
                // A null setting on the old user leaves the fresh default in place.
                if (curUser.getUserSetting() != null) {
                    user.setUserSetting(curUser.getUserSetting());
                }
            }
            users.add(user);
        }
        return users;
    }

    /**
     * Reads a plain payload without a result envelope; only the "time" key is read, as a long.
     */
    public static long parseTimestamp(String json) throws JSONException {
        checkJson("parseTimestamp", json, true);
        JSONObject obj = new JSONObject(json);
        return obj.getLong("time");
    }

    /**
     * A null curOnLineUsers means there is no previous state, so every user gets default mic
     * history and default settings.
     */
    public static ArrayList<CCUser> parseOnLineUsers(String json, ArrayList<CCUser> curOnLineUsers) throws JSONException {
        checkJson("parseOnLineUsers", json, true);
        JSONObject obj = new JSONObject(json);
        JSONArray onlineUsers = obj.getJSONArray("onlineUsers");
        return parseOnLineUserList(onlineUsers, curOnLineUsers);
    }

    /**
     * Maps each user-id key to a UserSetting. allow_chat, allow_video and allow_audio are
     * mandatory; allow_draw, hand_up and allow_assistant are read with optBoolean and default to
     * false when missing.
     */
    private static Map<String, UserSetting> parseUserSettingMap(JSONObject userSettings) throws JSONException {
        Iterator<String> keyIds = userSettings.keys();
        Map<String, UserSetting> idUserSettingMap = new HashMap<>();
        while (keyIds.hasNext()) {
            String key = keyIds.next();
            JSONObject allStatus = userSettings.getJSONObject(key);
            boolean isAllowChat = allStatus.getBoolean("allow_chat");
            boolean isAllowVideo = allStatus.getBoolean("allow_video");
            boolean isAllowAudio = allStatus.getBoolean("allow_audio");
            boolean isAllowDraw = allStatus.optBoolean("allow_draw");
            boolean isHandup = allStatus.optBoolean("hand_up");
            boolean isSetupTeacher = allStatus.optBoolean("allow_assistant");
            UserSetting userSetting = new UserSetting(isAllowChat, isAllowVideo, isAllowAudio, isAllowDraw, isSetupTeacher);
            userSetting.setHandUp(isHandup);
            idUserSettingMap.put(key, userSetting);
        }
        return idUserSettingMap;
    }

    /**
     * Builds a new RoomContext, merging with curRoomContext's users for mic history, then applies
     * userSettings to the online users and to interactBean. The local user's setting is replaced
     * only when its id appears as a key.
     */
    public static RoomContext parseRoomContext(String json, RoomContext curRoomContext, CCInteractBean interactBean) throws JSONException {
        checkJson("parseRoomContext", json, true);
        JSONObject obj = new JSONObject(json);
        JSONArray onlineUsers = obj.getJSONArray("onlineUsers");
        ArrayList<CCUser> curOnLineUsers = null;
        if (curRoomContext != null) {
            curOnLineUsers = curRoomContext.getOnLineUsers();
        }
        ArrayList<CCUser> users = parseOnLineUserList(onlineUsers, curOnLineUsers);//非userSetting其他字段
        RoomContext roomContext = new RoomContext();
        // optInt and optString return 0 and an empty string when a key is absent. So roomId is set
        // only when present, and userCount only when it is above 0; a count of 0 leaves the
        // RoomContext default.
        int userCount = obj.optInt("userCount");
        String roomId = obj.optString("roomId");
        if (!TextUtils.isEmpty(roomId)) {
            roomContext.setRoomId(roomId);
        }
        if (userCount > 0) {
            roomContext.setUserCount(userCount);
        }
        JSONObject userSettings = obj.getJSONObject("userSettings");
        Map<String, UserSetting> idUserSettingMap = parseUserSettingMap(userSettings);
        // Online users with no entry in userSettings get a new default UserSetting, which discards
        // any setting carried over from the previous list.
        for (CCUser user : users) {
            if (idUserSettingMap.get(user.getUserId()) != null) {
                user.setUserSetting(idUserSettingMap.get(user.getUserId()));
            } else {
                user.setUserSetting(new UserSetting());
            }
        }
        // If the local user's id is missing from userSettings, interactBean keeps its current
        // setting.
        if (idUserSettingMap.get(interactBean.getUserId()) != null) {
            interactBean.setUserSetting(idUserSettingMap.get(interactBean.getUserId()));
        }
        // Walks the same keys a second time, building a new UserSetting per key and assigning it
        // to each matching online user and to interactBean. As a result, the objects left attached
        // come from this pass rather than from the map.
        Iterator<String> keyIds = userSettings.keys();
        while (keyIds.hasNext()) {
            String key = keyIds.next();
            JSONObject allStatus = userSettings.getJSONObject(key);
            boolean isAllowChat = allStatus.getBoolean("allow_chat");
            boolean isAllowVideo = allStatus.getBoolean("allow_video");
            boolean isAllowAudio = allStatus.getBoolean("allow_audio");
            boolean isAllowDraw = allStatus.optBoolean("allow_draw");
            boolean isHandup = allStatus.optBoolean("hand_up");
            boolean isSetupTeacher = allStatus.optBoolean("allow_assistant");
            UserSetting userSetting = new UserSetting(isAllowChat, isAllowVideo, isAllowAudio, isAllowDraw, isSetupTeacher);
            userSetting.setHandUp(isHandup);
            for (CCUser user : users) {
                if (user.getUserId().equals(key)) {
                    user.setUserSetting(userSetting);
                }
            }
            if (interactBean.getUserId().equals(key)) {
                interactBean.setUserSetting(userSetting);
            }
        }
        roomContext.setOnLineUsers(users);
        return roomContext;
    }

    /**
     * Returns the "changed" array as strings in order; an empty array gives an empty list.
     */
    public static ArrayList<String> parseChangeAction(String json) throws JSONException {
        checkJson("parseChangeAction", json, true);
        JSONObject obj = new JSONObject(json);
        JSONArray changedJsonArray = obj.getJSONArray("changed");
        ArrayList<String> changedList = new ArrayList<>();
        for (int i = 0; i < changedJsonArray.length(); i++) {
            changedList.add(changedJsonArray.getString(i));
        }
        return changedList;
    }

    /**
     * Updates interactBean in place from the settings object. Any JSONException after checkJson is
     * caught and logged, so a missing key can leave a partial update. templatetype and allow_chat
     * are applied as soon as they are read; the remaining fields are applied only after all of
     * them have parsed.
     */
    public static void parseSetting(String json, CCInteractBean interactBean) throws JSONException {
        checkJson("parseSetting", json, true);
        try {
            JSONObject obj = new JSONObject(json);
            JSONObject setting = obj.getJSONObject("settings");
            int templatetype = setting.getInt("templatetype");
            interactBean.setTemplate(templatetype);
            boolean allow_chat = setting.getBoolean("allow_chat");
            interactBean.setAollowChat(allow_chat);
            String followId = setting.getString("is_follow");
            int publisher_bitrate = setting.getInt("publisher_bitrate");
            int video_mode = setting.getInt("video_mode");
            int classType = setting.getInt("classtype");
            int talker_bitrate = setting.getInt("talker_bitrate");
            int max_streams = setting.getInt("max_streams");
            boolean allow_audio = setting.getBoolean("allow_audio");
            interactBean.setRoomMaxMaiCount(max_streams);
            interactBean.setFollowId(followId);
            interactBean.setPresenterBitrate(publisher_bitrate);
            interactBean.setMediaMode(video_mode == 2 ? CCAtlasClient.MEDIA_MODE_AUDIO : CCAtlasClient.MEDIA_MODE_BOTH);
            interactBean.setLianmaiMode(classType == 2 ? CCAtlasClient.LIANMAI_MODE_FREE
                : (classType == 3 ? CCAtlasClient.LIANMAI_MODE_AUTO : CCAtlasClient.LIANMAI_MODE_NAMED));
            interactBean.setTalkerBitrate(talker_bitrate);
            interactBean.setTemplate(templatetype);
            interactBean.setAllAllowAudio(allow_audio);
        } catch (JSONException e) {
            Log.i(TAG, "parseLogin: " + e);
        }
    }

    /**
     * Parses one user's setting change. The changed value is stored on the result and also decides
     * how the settings object is read.
     */
    public static UserSettingResult parseUserSetting(String json) throws JSONException {
        checkJson("parseUserSetting", json, true);
        JSONObject obj = new JSONObject(json);
        UserSettingResult userSettingResult = new UserSettingResult();
        String changed = obj.getString("changed");
        String userid = obj.getString("userId");
        userSettingResult.setChanged(changed);
        userSettingResult.setUserId(userid);
        JSONObject allStatus = obj.getJSONObject("settings");
        boolean isAllowChat = allStatus.getBoolean("allow_chat");
        boolean isAllowVideo;
        boolean isAllowAudio;
        boolean isHandup;
        // For reset, only allow_chat is read from the payload: video and audio are forced on and
        // hand-up off. The three-argument UserSetting constructor is then used, without the draw
        // or assistant flags.
        if (changed.equals("reset")) {
            isAllowVideo = true;
            isAllowAudio = true;
            isHandup = false;
        } else {
            isAllowVideo = allStatus.getBoolean("allow_video");
            isAllowAudio = allStatus.getBoolean("allow_audio");
            isHandup = allStatus.optBoolean("hand_up");
        }
        UserSetting userSetting;
        if (changed.equals("reset")) {
            userSetting = new UserSetting(isAllowChat, isAllowVideo, isAllowAudio);
        } else {
            boolean isAllowDraw = allStatus.optBoolean("allow_draw");
            boolean isSetupTeacher = allStatus.optBoolean("allow_assistant");
            userSetting = new UserSetting(isAllowChat, isAllowVideo, isAllowAudio, isAllowDraw, isSetupTeacher);
        }
        userSetting.setHandUp(isHandup);
        userSettingResult.setUserSetting(userSetting);
        return userSettingResult;
    }

    /**
     * Uses its own envelope instead of getJsonObj: success and msg are both required. When success
     * is false it throws ApiException with msg; otherwise it returns datas.meta.
     */
    public static JSONObject parseDocHistoryInfo(String json) throws JSONException, ApiException {
        checkJson("parseDocHistoryInfo", json, true);
        JSONObject obj = new JSONObject(json);
        boolean isSuccess = obj.getBoolean("success");
        String msg = obj.getString("msg");
        if (!isSuccess) {
            throw new ApiException(msg);
        }
        JSONObject datas = obj.getJSONObject("datas");
        return datas.getJSONObject("meta");
    }
}
