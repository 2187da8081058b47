/*
 * Feeds ParseUtil the server's JSON answers and checks the beans it fills: the OK/FAIL envelope,
 * parseLogin's join data, room context and online-user lists, per-user and room setting changes,
 * and the doc history envelope. The JSON is written in the lenient form org.json accepts, with
 * single quotes and bare keys. JOIN holds one complete join answer. apiError and user build the
 * failure checks and the online-user entries the tests reuse.
 */
package com.bokecc.sskt.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bokecc.sskt.base.CCInteractSDK;
import com.bokecc.sskt.base.bean.CCInteractBean;
import com.bokecc.sskt.base.bean.CCUser;
import com.bokecc.sskt.base.bean.RoomContext;
import com.bokecc.sskt.base.bean.UserSetting;
import com.bokecc.sskt.base.exception.ApiException;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server answers the jobs are read through. */
@RunWith(RobolectricTestRunner.class)
public class ParseUtilTest {
    /**
     * Fields the checks rely on: only the first chart_server entry is used, video_mode 2 and
     * class_type 3 are translated by parseLogin, and room_timer is absent. speak_rotate lacks a
     * status, and media is an empty object.
     */
    private static final String JOIN = "{result:'OK',data:{chart_server:['http://chat.test/a','http://chat.test/b'],"
            + "show_exit:1,doc_server:['http://docs.test/'],rtspurl:'rtmp://push.test/',allow_audio:false,"
            + "live:{atlas_token:'tok',status:1,startTime:'1700000000000',area_code:'cn'},"
            + "user:{name:'Ann',id:'u1',role:'talker',sessionid:'sid',roomid:'r1'},video_zoom:'1',"
            + "speak_rotate:{amount:2,period:30},talker_bitrate:200,publisher_bitrate:300,name:'Room',desc:'D',"
            + "video_mode:2,max_streams:6,max_users:20,is_follow:'',allow_chat:true,class_type:3,template:4,media:{}}}";

    @Before
    public void setUp() {
        // init runs only when no instance exists yet, so a later setUp in the same run does not
        // initialize the SDK again.
        if (CCInteractSDK.getInstance() == null) { // its logging asks the SDK whether to log
            CCInteractSDK.init(RuntimeEnvironment.getApplication(), false);
        }
    }

    @Test
    public void envelope_okAndFail() throws Exception {
        // On result OK, parseSessionid reads data.sessionid.
        assertEquals("sid", ParseUtil.parseSessionid("{result:'OK',data:{sessionid:'sid'}}"));
        // On FAIL, the message comes from errorMsg first, even when reason is also present.
        // Otherwise it comes from string, then from reason. With none of them, it is the whole
        // JSON text as org.json writes it back. Any other result value gives unknown error.
        assertEquals("bad password", apiError("{result:'FAIL',errorMsg:'bad password',reason:'r'}"));
        assertEquals("s", apiError("{result:'FAIL',string:'s'}"));
        assertEquals("no room", apiError("{result:'FAIL',reason:'no room'}"));
        assertEquals("{\"result\":\"FAIL\"}", apiError("{\"result\":\"FAIL\"}"));
        assertEquals("unknown error", apiError("{result:'WAIT'}"));
        // An empty string fails JSON parsing itself, with JSONException rather than ApiException.
        assertThrows(JSONException.class, () -> ParseUtil.getJsonObj(""));
        // parseLogin passes a FAIL envelope on as ApiException with the server's message.
        assertEquals("join refused", assertThrows(ApiException.class,
                () -> ParseUtil.parseLogin("{result:'FAIL',errorMsg:'join refused'}")).getMessage());
    }

    @Test
    public void parseLoginMapsJoinData() throws Exception {
        CCInteractBean b = ParseUtil.parseLogin(JOIN);
        assertEquals("http://chat.test/a", b.getChatURL());
        assertEquals("http://docs.test/", b.getDocServer());
        assertEquals("rtmp://push.test/", b.getPushUrl());
        assertEquals("tok", b.getLiveToken());
        assertEquals(1, b.getLiveStatus());
        assertEquals("u1", b.getUserId());
        assertEquals("talker", b.getUserRole());
        assertEquals("sid", b.getUserSessionId());
        assertEquals("r1", b.getRoom().getRoomId());
        assertEquals("Room", b.getRoom().getRoomName());
        // video_mode 2 maps to media mode 0, while class_type 3 passes through unchanged as
        // lianmai mode 3.
        assertEquals("video_mode 2", 0, b.getMediaMode());
        assertEquals("class_type 3", 3, b.getLianmaiMode());
        assertEquals(300, b.getPresenterBitrate());
        assertEquals(6, b.getRoomMaxMaiCount());
        assertFalse(b.isAllAllowAudio());
        // A missing room_timer gives -1, a speak_rotate without status gives null, and an empty
        // media object counts as no media.
        assertEquals("no room_timer", -1, b.getLastTime());
        assertNull("speak_rotate without status", b.getSpeakRotate());
        assertFalse(b.hasMedia());
        assertTrue(b.getUserSetting().isAllowChat());
    }

    @Test
    public void roomContextAndOnlineUsers() throws Exception {
        // The caller's own bean, with id u1, so the u1 entry in userSettings is applied to it as
        // well.
        CCInteractBean me = new CCInteractBean();
        me.setUserId("u1");
        me.setUserSetting(new UserSetting());
        // A null previous context means a first snapshot, with no settings to carry over.
        RoomContext first = ParseUtil.parseRoomContext("{userCount:3,roomId:'r1',onlineUsers:["
                + user("u1", "presenter", "1", 1) + "," + user("u2", "talker", "3", 2) + ","
                + user("u3", "student", "0", 9) + "],userSettings:{u1:{allow_chat:false,allow_video:true,"
                + "allow_audio:false,allow_draw:true,hand_up:true}}}", null, me);
        assertEquals(3, first.getUserCount());
        assertEquals("r1", first.getRoomId());
        CCUser u1 = first.getOnLineUsers().get(0);
        CCUser u2 = first.getOnLineUsers().get(1);
        // Role presenter → 0 and talker → 1. Platform string "1" → 0 and "3" → 1.
        assertEquals(Arrays.asList(0, 1), Arrays.asList(u1.getUserRole(), u2.getUserRole()));
        assertEquals(Arrays.asList(0, 1), Arrays.asList(u1.getPlatForm(), u2.getPlatForm()));
        // Status 9 is not recognized and becomes lianmai status 0.
        assertEquals("unknown status", 0, first.getOnLineUsers().get(2).getLianmaiStatus());
        assertFalse(u1.getUserSetting().isAllowChat());
        assertTrue(u1.getUserSetting().isAllowDraw() && u1.getUserSetting().isHandUp());
        // u2 has no userSettings entry and gets a default UserSetting, in which chat is allowed.
        assertTrue("no entry: defaults", u2.getUserSetting().isAllowChat());
        assertFalse("own settings follow the entry", me.getUserSetting().isAllowChat());

        // The previous list is passed in. u1 goes from status 1 to 3, so its previous status 1 is
        // kept and it is not up. u2 stays at 2, which counts as up.
        ArrayList<CCUser> queue = ParseUtil.parseOnLineUsers("{onlineUsers:["
                + user("u1", "presenter", "1", 3) + "," + user("u2", "talker", "3", 2) + "]}", first.getOnLineUsers());
        assertEquals("changed status keeps the old one", 1, queue.get(0).getLianmaiStatusPre());
        assertFalse(queue.get(0).isUpmai());
        assertTrue("unchanged status 2 is up", queue.get(1).isUpmai());
        assertFalse("settings are carried over", queue.get(0).getUserSetting().isAllowChat());

        // With the first context as previous, an empty userSettings object resets u1 to defaults,
        // so chat is allowed again. Meanwhile me keeps the false it got earlier, and the missing
        // roomId reads as null.
        RoomContext next = ParseUtil.parseRoomContext("{onlineUsers:[" + user("u1", "presenter", "1", 3)
                + "],userSettings:{}}", first, me);
        assertTrue("a user left out of userSettings gets defaults",
                next.getOnLineUsers().get(0).getUserSetting().isAllowChat());
        assertFalse("own settings stay without an entry", me.getUserSetting().isAllowChat());
        assertNull(next.getRoomId());
    }

    @Test
    public void userSettingResetRule() throws Exception {
        // Every field is set opposite to its default, so the checks show which values are copied
        // and which are forced.
        String all = "allow_chat:false,allow_video:false,allow_audio:false,allow_draw:true,hand_up:true,allow_assistant:true";
        // On reset, allow_chat is copied (false). Video and audio are forced to true despite the
        // false values. Hand-up, draw and assistant are forced to false despite the true values.
        UserSetting reset = ParseUtil.parseUserSetting("{changed:'reset',userId:'u1',settings:{" + all + "}}")
                .getUserSetting();
        assertFalse(reset.isAllowChat());
        assertTrue(reset.isAllowVideo() && reset.isAllowAudio());
        assertFalse(reset.isHandUp() || reset.isAllowDraw() || reset.isSetupTeacher());
        // Any other change copies each field as sent, so video and audio stay false and hand-up,
        // draw and assistant stay true.
        UserSetting audio = ParseUtil.parseUserSetting("{changed:'allow_audio',userId:'u1',settings:{" + all + "}}")
                .getUserSetting();
        assertFalse(audio.isAllowVideo() || audio.isAllowAudio());
        assertTrue(audio.isHandUp() && audio.isAllowDraw() && audio.isSetupTeacher());
    }

    @Test
    public void roomSettingChange() throws Exception {
        String json = "{changed:['allow_chat','classtype'],settings:{templatetype:2,allow_chat:false,is_follow:'u9',"
                + "publisher_bitrate:500,video_mode:1,classtype:2,talker_bitrate:150,max_streams:4,allow_audio:false}}";
        // parseChangeAction returns the changed names in the order they were sent.
        assertEquals(Arrays.asList("allow_chat", "classtype"), ParseUtil.parseChangeAction(json));
        CCInteractBean b = new CCInteractBean();
        // parseSetting translates video_mode 1 to media mode 1 and classtype 2 to lianmai mode 0.
        // Bitrates, max_streams, templatetype and is_follow are copied as they are.
        ParseUtil.parseSetting(json, b);
        assertEquals(2, b.getTemplate());
        assertEquals("u9", b.getFollowId());
        assertEquals(Arrays.asList(500, 150, 4), Arrays.asList(b.getPresenterBitrate(), b.getTalkerBitrate(),
                b.getRoomMaxMaiCount()));
        assertEquals(Arrays.asList(1, 0), Arrays.asList(b.getMediaMode(), b.getLianmaiMode()));
        assertFalse(b.isAollowChat() || b.isAllAllowAudio());
        // a partial setting applies what comes before the first missing field and keeps the rest
        ParseUtil.parseSetting("{settings:{templatetype:5,allow_chat:true}}", b);
        assertEquals(5, b.getTemplate());
        assertTrue(b.isAollowChat());
        assertEquals("u9", b.getFollowId());
    }

    @Test
    public void docHistoryEnvelope() throws Exception {
        // On success true the result is datas.meta, whose draw array is empty here.
        assertEquals(0, ParseUtil.parseDocHistoryInfo("{success:true,msg:'',datas:{meta:{pageChange:[],"
                + "animation:[],draw:[]}}}").getJSONArray("draw").length());
        // success false raises ApiException carrying msg.
        assertEquals("expired", assertThrows(ApiException.class,
                () -> ParseUtil.parseDocHistoryInfo("{success:false,msg:'expired'}")).getMessage());
    }

    private static String apiError(String json) {
        return assertThrows(ApiException.class, () -> ParseUtil.getJsonObj(json)).getMessage();
    }

    /**
     * One online-user entry with the given id, role, platform and lianmai status. The other fields
     * are fixed.
     */
    private static String user(String id, String role, String platform, int status) {
        return "{id:'" + id + "',name:'n',role:'" + role + "',ip:'1.2.3.4',platform:'" + platform
                + "',status:" + status + ",requestTime:'1',publishTime:'2',socketId:'s',lock:false}";
    }
}
