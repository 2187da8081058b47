/*
 * Connects the chat socket's room events to abstract handlers that the room client implements.
 * bindInteractEvent registers one listener on the inherited mSocket for each name in EVENTS. Each
 * listener turns the event's first argument into text, and dispatch routes it by name to one
 * handler. Sending goes the other way through the inherited emit, as updateUserSetting does.
 * dealWithMsg rejects empty chat text before it is sent.
 */
package com.bokecc.sskt.base.socket;

import android.text.TextUtils;

import com.bokecc.sskt.base.exception.ChatMsgIllegalException;

import org.json.JSONException;
import org.json.JSONObject;

import io.socket.emitter.Emitter;

/**
 * Room events of the chat socket: each event name of SocketManager is bound to the listener
 * that the room client overrides, with the event's first argument as text.
 */
public abstract class SocketEvent extends SocketManager {

    /**
     * The 25 names bound in bindInteractEvent. The switch in dispatch must cover the same names:
     * one found only here is bound but dropped, since the switch has no default.
     */
    private static final String[] EVENTS = {
            CHAT_MESSAGE, CHAT_IMG, START_LIVE_RECEIVE, STOP_LIVE_RECEIVE,
            USER_USER_COUNT, ROOM_SETTING_RECEIVE, ANNOUNCEMENT_RECEIVE, ROOM_CONTEXT,
            KICK_OUT, SPEAK, ROOM_TIMER, START_ROLL_CALL,
            ROLL_CALL_LIST, ANSWER_ROLL_CALL, PAGE_CHANGE, ANIMATION_CHANGE,
            DRAW, SWITCH_USER_SETTING, TEACHER_DOWN, START_ANSWER,
            STOP_ANSWER, ANSWER_RESULT, LOCK, DEVICE_FAIL,
            ROUTER};

    @Override
    protected void bindInteractEvent() {
        for (final String event : EVENTS) {
            // The loop variable is final so each listener captures its own event name for
            // dispatch.
            mSocket.on(event, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Missing arguments or a null first argument give an empty string; any other
                    // value, such as a JSONObject, becomes its toString text.
                    dispatch(event, args.length > 0 && args[0] != null ? args[0].toString() : "");
                }
            });
        }
    }

    private void dispatch(String event, String data) {
        // Switching on a String matches with equals against the constant labels. An unknown name
        // does nothing.
        switch (event) {
            case CHAT_MESSAGE:
                chatmessagelistener(data);
                break;
            case CHAT_IMG:
                chatimagelistener(data);
                break;
            case START_LIVE_RECEIVE:
                startlivelistener(data);
                break;
            case STOP_LIVE_RECEIVE:
                stoplistener(data);
                break;
            case USER_USER_COUNT:
                roomusercountlistener(data);
                break;
            case ROOM_SETTING_RECEIVE:
                RoomSettingListener(data);
                break;
            case ANNOUNCEMENT_RECEIVE:
                AnnouncementListener(data);
                break;
            case ROOM_CONTEXT:
                RoomContextListener(data);
                break;
            case KICK_OUT:
                KickOutListener(data);
                break;
            case SPEAK:
                QueueMaiListener(data);
                break;
            case ROOM_TIMER:
                roomtimerlistener(data);
                break;
            case START_ROLL_CALL:
                StartRollCallListener(data);
                break;
            case ROLL_CALL_LIST:
                RollCallListListener(data);
                break;
            case ANSWER_ROLL_CALL:
                AnswerRollCallListener(data);
                break;
            case PAGE_CHANGE:
                PageChangeListener(data);
                break;
            case ANIMATION_CHANGE:
                PPtAnimationListener(data);
                break;
            case DRAW:
                drawlistenerlistener(data);
                break;
            case SWITCH_USER_SETTING:
                usersettinglistener(data);
                break;
            case TEACHER_DOWN:
                // The only handler that takes no data; the event's payload is ignored.
                teatcherdownlistener();
                break;
            case START_ANSWER:
                startanswerlistener(data);
                break;
            case STOP_ANSWER:
                stopanswerlister(data);
                break;
            case ANSWER_RESULT:
                answerresultlistener(data);
                break;
            case LOCK:
                locklistener(data);
                break;
            case DEVICE_FAIL:
                devicefaillistener(data);
                break;
            case ROUTER:
                routerlistener(data);
                break;
        }
    }

    /**
     * Stores the listener in the field inherited from SocketManager, replacing any earlier one.
     */
    protected void setDisconnectListener(OnDisconnectListener listener) {
        disconnectListener = listener;
    }

    /**
     * Refuses an empty chat message.
     */
    protected void dealWithMsg(String msg) throws ChatMsgIllegalException {
        // TextUtils.isEmpty is true for both null and "", so either throws. Whitespace-only text
        // passes.
        if (TextUtils.isEmpty(msg)) {
            throw new ChatMsgIllegalException("禁止发送空消息");
        }
    }

    /**
     * Sends one change of a user's settings: the setting named by "changed" takes value.
     */
    protected void updateUserSetting(JSONObject setting, boolean value, String userId)
            throws JSONException {
        // Writes userId and value into the caller's object itself, overwriting any keys of those
        // names, and emits its JSON text.
        setting.put("userId", userId);
        setting.put("value", value);
        emit(SWITCH_USER_SETTING, setting.toString());
    }

    /**
     * Each handler below receives the event's first argument as text, or an empty string when
     * there was none.
     */
    protected abstract void chatmessagelistener(String chatmessage);

    protected abstract void chatimagelistener(String chatimage);

    protected abstract void startlivelistener(String islive);

    protected abstract void stoplistener(String islive);

    protected abstract void roomusercountlistener(String usercount);

    protected abstract void RoomSettingListener(String roomsetting);

    protected abstract void AnnouncementListener(String announ);

    protected abstract void RoomContextListener(String roomcontext);

    protected abstract void KickOutListener(String kickoff);

    protected abstract void QueueMaiListener(String queuemai);

    protected abstract void roomtimerlistener(String roomtimerjson);

    protected abstract void StartRollCallListener(String rollcall);

    protected abstract void RollCallListListener(String rollcalllist);

    protected abstract void AnswerRollCallListener(String answerrollcall);

    protected abstract void PageChangeListener(String pagechange);

    protected abstract void PPtAnimationListener(String pptanimation);

    protected abstract void drawlistenerlistener(String drawData);

    protected abstract void usersettinglistener(String usersetting);

    protected abstract void teatcherdownlistener();

    protected abstract void startanswerlistener(String startanswer);

    protected abstract void stopanswerlister(String stopanswer);

    protected abstract void answerresultlistener(String answerresult);

    protected abstract void locklistener(String lockrole);

    protected abstract void devicefaillistener(String devicefail);

    protected abstract void routerlistener(String route);
}
