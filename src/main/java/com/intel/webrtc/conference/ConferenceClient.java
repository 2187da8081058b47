/*
 * Client side of a multi-party conference. It joins a room over a signaling socket, publishes
 * local and URL-based streams, subscribes to remote ones, and forwards control, recording, mixing,
 * region and external-output requests as JSON messages. Each request's Socket.IO Ack reply becomes
 * a success or failure on an ActionCallback. Most requests first check the room state held under
 * stateLock: join moves it from DISCONNECTED to CONNECTING, and the socket observer callbacks
 * onRoomConnected, onRoomConnectFailed and onRoomDisconnected move it on from there. Each
 * published or subscribed stream owns a ConferencePeerConnectionChannel in localPCChannels or
 * remotePCChannels, created in the publish or subscribe ack and later found by stream name or id
 * for signaling, stats, errors and teardown. Callbacks of in-flight publishes and subscribes wait
 * in pendingCallbacks and subscribeCallbacks until their channel reports back or the room
 * disconnects.
 */
package com.intel.webrtc.conference;

import android.util.Log;

import com.intel.webrtc.base.ActionCallback;
import com.intel.webrtc.base.ConnectionStats;
import com.intel.webrtc.base.ExternalStream;
import com.intel.webrtc.base.LocalScreenStream;
import com.intel.webrtc.base.LocalStream;
import com.intel.webrtc.base.MediaCodec;
import com.intel.webrtc.base.Publishable;
import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;
import com.intel.webrtc.base.WoogeenConst;
import com.intel.webrtc.base.WoogeenException;
import com.intel.webrtc.base.WoogeenIllegalArgumentException;

import io.socket.client.Ack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Room handles the connection with Wookie Server.
 */
public final class ConferenceClient implements SocketClient.SocketClientObserver,
    ConferencePeerConnectionChannel.ConferencePeerConnectionChannelInterface {

  private final static String TAG = "WooGeen-ConferenceClient";
  /**
   * Signaling connection, created in the constructor with this client as its observer. Requests
   * leave through its sendMsg, and replies come back as Ack calls or as the observer methods at
   * the end of this class.
   */
  private SocketClient socketClient;
  /**
   * Video codec applied to a subscribe channel when subscribe runs without options. Publish never
   * reads it; publish changes codecs only through PublishOptions.
   */
  private MediaCodec.VideoCodec DEFAULT_VIDEOCODEC = MediaCodec.VideoCodec.VP8;
  /**
   * One channel per published LocalStream. It is added in the publish ack and removed on unpublish
   * ack, publish failure or disconnect. Publish and unpublish match it by stream name; stats, mix,
   * signaling and stream settings match it by stream id.
   */
  private List<ConferencePeerConnectionChannel> localPCChannels = new ArrayList<ConferencePeerConnectionChannel>();
  /**
   * One channel per subscribed RemoteStream, always matched by stream id. It is added in the
   * subscribe ack and removed on unsubscribe, subscribe failure, a server stream error or
   * disconnect.
   */
  private List<ConferencePeerConnectionChannel> remotePCChannels = new ArrayList<ConferencePeerConnectionChannel>();
  /**
   * Holds URLs, not ids, of ExternalStreams whose publish the server acknowledged with success. It
   * rejects a second publish of the same URL and identifies the target for unpublish, mix, unmix
   * and the pause and play methods.
   */
  private List<String> publishedExternalStreams = new ArrayList<String>();
  /**
   * Options of the subscribe call in progress. The three-argument subscribe sets it, calls the
   * two-argument one, then resets it to null. Null means all published tracks are requested with
   * the default video codec.
   */
  private SubscribeOptions subscribeOptions = null;
  /**
   * Guards only reads and writes of state; the lists and maps below are not protected by it.
   */
  private final Object stateLock = new Object();
  private RoomState state = RoomState.DISCONNECTED;

  /**
   * Selects which of the two pending-callback maps invokeFailureOnAllCallbacks drains.
   */
  private enum ConferenceStreamAction {
    PUBLISH, SUBSCRIBE;
  }

  /**
   * Callback of the latest join; onRoomConnected or onRoomConnectFailed completes it and sets it
   * back to null.
   */
  private ActionCallback<User> connectCallback;
  /**
   * Publish and unpublish callbacks keyed by local stream name. While a name is present, a new
   * publish or unpublish of that stream is refused, so the map also serves as a per-stream busy
   * mark.
   */
  private HashMap<String, ActionCallback<Void>> pendingCallbacks = new HashMap<String, ActionCallback<Void>>();
  /**
   * Subscribe callbacks keyed by remote stream id. An entry is stored before the request is sent
   * and removed on an error ack, onSubscribeSucceed, onSubscribeFailed or disconnect. A present id
   * blocks another subscribe of the same stream.
   */
  private HashMap<String, ActionCallback<RemoteStream>> subscribeCallbacks =
      new HashMap<String, ActionCallback<RemoteStream>>();

  /**
   * URLs whose add, update or remove external-output request still awaits its Ack. Any new request
   * for a URL in this list fails at once, so each URL has at most one outstanding request.
   */
  private List<String> externalOutputPendingList = new ArrayList<String>();

  // Events
  private static final int MSG_VIDEO_ON = 101;
  /**
   * Action codes passed from the pause and play methods through processStreamSetting to
   * mkCtrlPayload, which turns each code into an action string.
   */
  private static final int MSG_VIDEO_OFF = 102;
  private static final int MSG_AUDIO_ON = 103;
  private static final int MSG_AUDIO_OFF = 104;

  /**
   * Event names given to sendMsg as the message type of each request. SENDDATA carries both user
   * text messages and stream control messages.
   */
  private static final String LOGOUT = "logout";
  private static final String PUBLISH = "publish";
  private static final String SUBSCRIBE = "subscribe";
  private static final String UNPUBLISH = "unpublish";
  private static final String UNSUBSCRIBE = "unsubscribe";
  private static final String SENDDATA = "customMessage";
  private static final String STARTRECORDER = "startRecorder";
  private static final String STOPRECORDER = "stopRecorder";
  private static final String GETREGION = "getRegion";
  private static final String SETREGION = "setRegion";
  private static final String ADDEXTERNALOUTPUT = "addExternalOutput";
  private static final String REMOVEEXTERNALOUTPUT = "removeExternalOutput";
  private static final String UPDATEEXTERNALOUTPUT = "updateExternalOutput";
  private static final String MIX = "mix";
  private static final String UNMIX = "unmix";

  /**
   * Observers registered by the application. The constructor wraps the list in
   * Collections.synchronizedList, so each single add or remove call is synchronized.
   */
  private List<ConferenceClientObserver> roomClientObservers;

  /**
   * Participants reported by onUserJoined, including those reported while still CONNECTING, which
   * onRoomConnected announces to observers later. Leave, connect failure and disconnect empty it.
   */
  private List<User> users;
  /**
   * Remote streams reported by onStreamAdded, collected even before CONNECTED and announced in
   * onRoomConnected. Entries leave on onStreamRemoved, leave, connect failure and disconnect.
   */
  private List<RemoteStream> remoteStreams;

  /**
   * Join requires DISCONNECTED; most other requests require CONNECTED. CONNECTING runs from a
   * connectToRoom call that did not throw until the socket reports connect success or failure.
   */
  private enum RoomState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
  }

  /**
   * Events for the application, registered through addObserver. onServerDisconnected comes from
   * onRoomDisconnected, onMessageReceived from onCustomMessage, and onStreamError from either
   * onStreamError overload below.
   */
  public interface ConferenceClientObserver {
    void onServerDisconnected();

    void onStreamAdded(RemoteStream stream);

    void onStreamRemoved(RemoteStream stream);

    void onStreamError(Stream stream, WoogeenException error);

    void onUserJoined(User user);

    void onUserLeft(User user);
    
    void onMessageReceived(String senderId, String message, boolean isBroadcast);
  }

  /**
   * Constructor.
   * 
   * @param configuration
   *          optional, if there is any ConferenceClient parameters to configure.
   */

  public ConferenceClient(ConferenceClientConfiguration configuration) {

    // Only observer add and remove go through this wrapper's lock; notification loops in this
    // class iterate it directly.
    roomClientObservers = Collections.synchronizedList(new ArrayList<ConferenceClientObserver>());

    users = new ArrayList<User>();
    remoteStreams = new ArrayList<RemoteStream>();

    // Passing this as observer routes room, user, stream, custom-message and signaling events into
    // the SocketClientObserver methods of this class.
    socketClient = new SocketClient(this);
    configure(configuration);
  }

  /**
   * A null configuration is replaced by a default ConferenceClientConfiguration. Each ICE server
   * goes to a static method of ConferencePeerConnectionChannel, not to any channel instance.
   */
  private void configure(ConferenceClientConfiguration config) {
    if (config == null)
      config = new ConferenceClientConfiguration();

    for (PeerConnection.IceServer iceServer : config.getIceServers()) {
      ConferencePeerConnectionChannel.addIceServerInternal(iceServer);
    }
  }

  /**
   * state is assigned only here, and always under stateLock.
   */
  private void changeRoomState(RoomState newState) {
    synchronized (stateLock) {
      state = newState;
    }
  }

  /**
   * Checks the current room state, reporting a failure to the callback if it differs.
   * 
   * @param stateToCheck
   *          the expected room state
   * @param callback
   *          callback notified on mismatch, may be null
   * @return true if the room is in the expected state
   */
  private <T> boolean checkRoomState(RoomState stateToCheck, ActionCallback<T> callback) {
    // The failure names both states; for example, publishing before join completes reports "Wrong
    // room state: CONNECTING, expected: CONNECTED". The callback runs while stateLock is held, so
    // it must not wait on another thread that needs that lock.
    synchronized (stateLock) {
      if (state != stateToCheck) {
        if (callback != null) {
          callback.onFailure(new WoogeenException("Wrong room state: " + state + ", expected: " + stateToCheck));
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Register the permission to receive event fro Room.
   * 
   * @param roomClientObserver
   *          the observer to be added to the Room object.
   */
  public void addObserver(ConferenceClientObserver roomClientObserver) {
    // Duplicates are not filtered, so an observer added twice is notified twice for each event.
    this.roomClientObservers.add(roomClientObserver);
  }

  /**
   * Unregister the permission to receive event fro Room.
   * 
   * @param roomClientObserver
   *          the observer to be removed from the Room object.
   */
  public void removeObserver(ConferenceClientObserver roomClientObserver) {
    // Removes one occurrence, matched by equals; an observer added twice must be removed twice.
    this.roomClientObservers.remove(roomClientObserver);
  }

  /**
   * Request to join the conference with specific token.
   * 
   * @param token
   *          token string generated by conference server
   * @param callback
   *          callback with the joined User
   */
  public void join(String token, ActionCallback<User> callback) {
    // Delegates with null connection options, which are handed to connectToRoom unchanged.
    join(token, null, callback);
  }

  /**
   * Request to join the conference with specific token.
   * 
   * @param token
   *          token string generated by conference server
   * @param options
   *          ConnectionOptions ConnectionOptions Object
   * @param callback
   *          callback with the joined User
   */
  public void join(String token, ConnectionOptions options, ActionCallback<User> callback) {
    // A null or empty token fails with WoogeenIllegalArgumentException before the room state is
    // looked at.
    Log.d(TAG, "Join a conference.");
    if (token != null && !token.equals("")) {
      // A second join while CONNECTING or CONNECTED fails here and leaves the earlier
      // connectCallback in place.
      if (!checkRoomState(RoomState.DISCONNECTED, callback)) {
        return;
      }

      try {
        // The login payload holds the token and the userAgent string parsed as a JSON object; if
        // that string does not parse, JSONException fails the callback and the state stays
        // DISCONNECTED.
        JSONObject loginInfo = new JSONObject();
        loginInfo.put("token", token);
        loginInfo.put("userAgent", new JSONObject(WoogeenConst.userAgent));

        socketClient.connectToRoom(loginInfo, options);
        // The state moves to CONNECTING only after connectToRoom returns without throwing.
        changeRoomState(RoomState.CONNECTING);
      } catch (JSONException e) {
        // After this failure, control still reaches the assignment below, so the same callback is
        // also kept as connectCallback.
        if (callback != null) {
          callback.onFailure(new WoogeenException(e.getMessage()));
        }
      }
      // Stored after the connect request is sent. onRoomConnected or onRoomConnectFailed completes
      // it later.
      connectCallback = callback;
    } else {
      if (callback != null) {
        callback.onFailure(new WoogeenIllegalArgumentException("Invalid token."));
      }
    }
  }

  /**
   * Request to publish the stream to Wookie server
   * 
   * @param stream
   *          stream Object
   * @param callback
   *          callback with no parameter
   */
  public synchronized void publish(Publishable stream, ActionCallback<Void> callback) {
    // Delegates with null options: codecs stay as they are and both bandwidth limits become
    // Integer.MAX_VALUE in the ack.
    this.publish(stream, null, callback);
  }

  /**
   * Request to publish the stream to Wookie server with publish options to set maximum bandwidth and codecs
   * 
   * @param stream
   *          stream Object
   * @param options
   *          Publish options Object
   * @param callback
   *          callback with no parameter
   */
  public synchronized void publish(Publishable stream, PublishOptions options, ActionCallback<Void> callback) {
    // The state is checked before the ExternalStream dispatch, and the private overload checks it
    // a second time.
    if (!checkRoomState(RoomState.CONNECTED, callback)) {
      return;
    }

    // ExternalStreams take the URL-based path, and options are dropped there.
    if (stream instanceof ExternalStream) {
      this.publish((ExternalStream)stream, callback);
      return;
    }

    // Any Publishable that is not an ExternalStream is cast to LocalStream. Casting null succeeds,
    // and the null test on the next line handles it.
    final LocalStream publishStream = (LocalStream)stream;
    // A name still present in pendingCallbacks belongs to a publish or unpublish that has not
    // finished, so the request is refused.
    if (stream == null || publishStream.getMediaStream() == null
        || pendingCallbacks.containsKey(publishStream.getName())) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Cannot publish a null or unpublishing stream."));
      }
      return;
    }

    // A channel with the same stream name means the publish ack has already been handled, either
    // finished or still negotiating, so a second publish is refused.
    for (ConferencePeerConnectionChannel cpcc : localPCChannels) {
      if (cpcc.getStreamName().equals(publishStream.getName())) {
        Log.d(TAG, "Already published the stream.");
        if (callback != null) {
          callback.onFailure(new WoogeenException("Cannot publish a published stream."));
        }
        return;
      }
    }

    Log.d(TAG, "Publish stream ");
    // Codecs go through static setters of ConferencePeerConnectionChannel rather than to a
    // channel; the subscribe ack sets the video codec the same way, so the latest setter call
    // wins.
    if (options != null) {
      ConferencePeerConnectionChannel.setVideoCodecInternal(options.getVideoCodec());
      ConferencePeerConnectionChannel.setAudioCodecInternal(options.getAudioCodec());
    }

    try {
      // video is either an object naming the capture device (screen for a LocalScreenStream,
      // camera otherwise) or literal false without a video track. attributes becomes JSON null
      // when the stream has none.
      JSONObject pubMsg = new JSONObject();

      JSONObject video = new JSONObject();
      video.put("device", stream instanceof LocalScreenStream ? "screen" : "camera");
      pubMsg.put("state", "erizo");
      pubMsg.put("video", publishStream.hasVideo() ? video : false);
      pubMsg.put("audio", publishStream.hasAudio());
      pubMsg.put("attributes",
          publishStream.getAttributes() == null ? JSONObject.NULL : new JSONObject(publishStream.getAttributes()));
      // The callback is registered before sending so that onPublishSucceed or onPublishFailed can
      // find it by name. A successful ack does not complete it; only the channel outcome does.
      pendingCallbacks.put(publishStream.getName(), callback);

      // The third argument is empty for local streams; the external path passes the stream URL
      // there instead.
      socketClient.sendMsg(PUBLISH, pubMsg, "", new Ack() {
        @Override
        public void call(Object... args) {
          // Only the replies error and timeout count as failure, and they clear the busy mark. Any
          // other first value, even an empty one, is treated as acceptance, and the second value
          // becomes the stream id.
          if (extractMsg(0, args).equals("error") || extractMsg(0, args).equals("timeout")) {
            pendingCallbacks.remove(publishStream.getName());
            if (callback != null) {
              callback.onFailure(new WoogeenException("Server replied with error message:" + extractMsg(1, args)));
            }
            return;
          }

          // The server-assigned id is set before the channel exists; mix, stats, stream settings
          // and signaling routing later compare channel stream ids with it.
          publishStream.setId(extractMsg(1, args));

          ConferencePeerConnectionChannel peerConnectionChannel =
              new ConferencePeerConnectionChannel(socketClient, ConferenceClient.this, publishStream);
          localPCChannels.add(peerConnectionChannel);

          // With no options there is no limit, expressed as Integer.MAX_VALUE for both video and
          // audio.
          int maxVideoBw = options == null ? Integer.MAX_VALUE : options.getMaximumVideoBandwidth();
          int maxAudioBw = options == null ? Integer.MAX_VALUE : options.getMaximumAudioBandwidth();
          // Negotiation continues from here. Its result comes back through onPublishSucceed or
          // onPublishFailed, which complete the callback stored in pendingCallbacks.
          peerConnectionChannel.publish(maxVideoBw, maxAudioBw);
        }
      });
    } catch (WoogeenException | JSONException e) {
      if (callback != null) {
        callback.onFailure(new WoogeenException(e.getMessage()));
      }
    }
  }

  /**
   * An external stream is tracked by URL and has no peer connection channel, so the server's
   * success ack alone completes the publish.
   */
  private synchronized void publish(ExternalStream stream, ActionCallback<Void> callback) {
    if (!checkRoomState(RoomState.CONNECTED, callback)) {
      return;
    }

    // The stream is tested for null before its URL; an empty URL is rejected.
    if (stream == null || stream.getUrl().equals("")) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Cannot publish a null stream or without a url."));
      }
      return;
    }

    // The duplicate check is by URL, so two ExternalStream objects with the same URL count as one
    // publish.
    if (publishedExternalStreams.contains(stream.getUrl())) {
      Log.d(TAG, "Already published the stream with url: " + stream.getUrl());
      if (callback != null) {
        callback.onFailure(new WoogeenException("Cannot publish a published stream."));
      }
      return;
    }

    Log.d(TAG, "Publish rtsp stream " + stream.getUrl());

    try {

      JSONObject pubMsg = new JSONObject();
      // state is url here, and the device field is always camera, whatever the source.
      pubMsg.put("state", "url");
      JSONObject video = new JSONObject();
      video.put("device", "camera");
      pubMsg.put("video", stream.hasVideo() ? video : false);
      pubMsg.put("audio", stream.hasAudio());
      pubMsg.put("attributes",
          stream.getAttributes() == null ? JSONObject.NULL : new JSONObject(stream.getAttributes()));
      // Transport and buffer size are optional: transport is sent only when non-empty and
      // bufferSize only when non-zero.
      if (!stream.getTransport().equals("")) {
        pubMsg.put("transport", stream.getTransport());
      }
      if (stream.getBufferSize() != 0) {
        pubMsg.put("bufferSize", stream.getBufferSize());
      }
      // The URL travels as the third sendMsg argument alongside the JSON body.
      socketClient.sendMsg(PUBLISH, pubMsg, stream.getUrl(), new Ack() {
        @Override
        public void call(Object... args) {
          // Here only an explicit success counts, so an empty reply fails. The URL is recorded
          // only after success, so a failed publish can be tried again at once.
          if (extractMsg(0, args).equals("success")) {
            stream.setId(extractMsg(1, args));
            publishedExternalStreams.add(stream.getUrl());
            if (callback != null) {
              callback.onSuccess(null);
            }
          } else {
            if (callback != null) {
              callback.onFailure(new WoogeenException("Server replied with error message:" + extractMsg(1, args)));
            }
          }
        }
      });

    } catch (WoogeenException | JSONException e) {
      if (callback != null) {
        callback.onFailure(new WoogeenException(e.getMessage()));
      }
    }
  }

  /**
   * Request to unpublish the stream to Wookie server
   * 
   * @param stream
   *          LocalStream object
   * @param callback
   *          callback with no parameter
   */

  public synchronized void unpublish(Publishable stream, ActionCallback<Void> callback) {

    // The state is checked first, so after a disconnect this fails with a wrong-state error rather
    // than an invalid-stream error.
    if (!checkRoomState(RoomState.CONNECTED, callback)) {
      return;
    }

    if (stream instanceof ExternalStream) {
      this.unpublish((ExternalStream)stream, callback);
      return;
    }

    // An empty id means the server never acknowledged the publish. The LocalStream cast relies on
    // the ExternalStream case having returned above.
    if (localPCChannels == null || stream == null || stream.getId().equals("")
        || ((LocalStream)stream).getMediaStream() == null) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Stream is invalid."));
      }
      return;
    }

    // Refused while a publish or unpublish of the same stream name is still waiting.
    if (pendingCallbacks.containsKey(((LocalStream)stream).getName())) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Can't unpublish the stream during other processes working on it."));
      }
      return;
    }

    // Matched by stream name, the same key that publish and pendingCallbacks use.
    for (int i = 0; i < localPCChannels.size(); i++) {
      final ConferencePeerConnectionChannel peerConnectionChannel = localPCChannels.get(i);
      if (peerConnectionChannel.getStreamName().equals(((LocalStream)stream).getName())) {
        Log.d(TAG, "UnPublish" + stream.getId());
        try {
          // Registering the callback marks the stream busy until the ack arrives, which blocks a
          // concurrent publish or unpublish of it.
          pendingCallbacks.put(((LocalStream)stream).getName(), callback);
          socketClient.sendMsg(UNPUBLISH, stream.getId(), new Ack() {
            @Override
            public void call(Object... args) {
              // Whatever the reply, the channel is closed and removed and the busy mark cleared,
              // so even a failed unpublish ends local publishing and lets the stream be published
              // again.
              if (extractMsg(0, args).equals("success")) {
                if (callback != null) {
                  callback.onSuccess(null);
                }
              } else {
                if (callback != null) {
                  callback.onFailure(new WoogeenException(
                      "Unpublish stream failed because server return invalid ack."));
                }
              }
              peerConnectionChannel.close();
              localPCChannels.remove(peerConnectionChannel);
              pendingCallbacks.remove(((LocalStream)stream).getName());
            }
          });

        } catch (WoogeenException e) {
          if (callback != null) {
            callback.onFailure(e);
          }
        }

        return;
      }
    }

    // No channel has this name: the stream was not published from this client, or its publish ack
    // has not yet arrived.
    if (callback != null) {
      callback.onFailure(new WoogeenException("There is no established peerconection to unpublish stream."));
    }
  }

  /**
   * The published entry is found by URL, but the server request carries the stream id that the
   * publish ack set. This overload takes no busy mark, so two unpublish calls can both send.
   */
  private void unpublish(final ExternalStream stream, ActionCallback<Void> callback) {

    if (!checkRoomState(RoomState.CONNECTED, callback)) {
      return;
    }

    if (stream == null || stream.getId().equals("")) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Stream is invalid."));
      }
      return;
    }

    // Index-based scan; the list is not modified here, only later in the ack.
    for (int i = 0; i < publishedExternalStreams.size(); i++) {
      final String publishedUrl = publishedExternalStreams.get(i);
      if (publishedUrl.equals(stream.getUrl())) {
        Log.d(TAG, "UnPublish rtsp stream " + stream.getUrl());
        try {
          socketClient.sendMsg(UNPUBLISH, stream.getId(), new Ack() {
            @Override
            public void call(Object... args) {
              if (extractMsg(0, args).equals("success")) {
                if (callback != null) {
                  callback.onSuccess(null);
                }
              } else {
                if (callback != null) {
                  callback.onFailure(new WoogeenException(
                      "Unpublish stream failed because server return invalid ack."));
                }
              }
              // The URL is dropped on any reply, success or not, so the stream counts as
              // unpublished locally either way.
              publishedExternalStreams.remove(publishedUrl);
            }
          });
        } catch (WoogeenException e) {
          if (callback != null) {
            callback.onFailure(e);
          }
        }
        return;
      }
    }

    if (callback != null) {
      callback.onFailure(new WoogeenException("Cannot unpublish a stream which is not published yet."));
    }
  }

  /**
   * Request to add a external Rtsp/Rtmp output to the mixed stream of Conference.
   * 
   * @param serverUrl
   *          server url to export the mixed stream
   * @param callback
   *          callback with ExternalOutputAck parameter
   */
  public void addExternalOutput(String serverUrl, ActionCallback<ExternalOutputAck> callback) {
    // Delegates with null options, which requests both audio and video as plain true.
    addExternalOutput(serverUrl, null, callback);
  }

  /**
   * Request to add a external Rtsp/Rtmp output to the mixed stream of Conference.
   * 
   * @param serverUrl
   *          server url to export the mixed stream
   * @param options
   *          ExternalOuputOptions resolution setting
   * @param callback
   *          callback with ExternalOutputAck parameter
   */
  public void addExternalOutput(final String serverUrl, ExternalOutputOptions options,
      final ActionCallback<ExternalOutputAck> callback) {
    // Requires CONNECTED before the URL is examined.
    if (!checkRoomState(RoomState.CONNECTED, callback)) {
      return;
    }
    try {

      if (serverUrl == null || serverUrl.equals("")) {
        if (callback != null) {
          callback.onFailure(new WoogeenException("Target URL is NULL."));
        }
        return;
      }

      // One outstanding request per URL across add, update and remove.
      if (externalOutputPendingList.contains(serverUrl)) {
        if (callback != null) {
          callback.onFailure(new WoogeenException("Last operation on this url hasn't finished yet,please try later"));
        }
        return;
      }

      JSONObject outOptions = new JSONObject();
      outOptions.put("url", serverUrl);
      // Without options, both tracks are requested as true. With options, each track is either
      // false or an object listing one codec: h264 for video, aac for audio.
      if (options == null) {
        outOptions.put("video", true);
        outOptions.put("audio", true);
      } else {
        // streamId is sent only when set.
        if (options.getStreamId() != null) {
          outOptions.put("streamId", options.getStreamId());
        }
        if (!(options.enableVideo)) {
          outOptions.put("video", false);
        } else {
          JSONObject video = new JSONObject();
          // Resolution is added to the top-level message, not to the video object, when either
          // dimension is non-zero; width 1280 with height 0 still sends height 0 and width 1280.
          if ((options.getResolutionHeight() != 0) || (options.getResolutionWidth() != 0)) {
            JSONObject resolution = new JSONObject();
            resolution.put("height", options.getResolutionHeight());
            resolution.put("width", options.getResolutionWidth());
            outOptions.put("resolution", resolution);
          }
          JSONArray videoCodecList = new JSONArray();
          videoCodecList.put("h264");
          video.put("codecs", videoCodecList);
          outOptions.put("video", video);
        }
        if (!(options.enableAudio)) {
          outOptions.put("audio", false);
        } else {
          JSONObject audio = new JSONObject();
          JSONArray audioCodecList = new JSONArray();
          audioCodecList.put("aac");
          audio.put("codecs", audioCodecList);
          outOptions.put("audio", audio);
        }
      }
      // Marked pending just before sending. The ack removes the URL as its first step, whatever
      // the reply.
      externalOutputPendingList.add(serverUrl);
      socketClient.sendMsg(ADDEXTERNALOUTPUT, outOptions, new Ack() {
        @Override
        public void call(Object... args) {
          externalOutputPendingList.remove(serverUrl);
          if (extractMsg(0, args).equals("success")) {
            try {
              Log.d(TAG, "addExternalOutput succeeded: " + extractMsg(1, args));
              // On success, the second ack value is parsed as JSON and its url field fills the
              // ExternalOutputAck; a malformed body fails the callback instead.
              JSONObject result = new JSONObject(extractMsg(1, args));
              ExternalOutputAck ack = new ExternalOutputAck();
              ack.setUrl(result.getString("url"));
              if (callback != null) {
                callback.onSuccess(ack);
              }
            } catch (JSONException e) {
              e.printStackTrace();
              if (callback != null) {
                callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
              }
            }
          } else {
            if (callback != null) {
              callback.onFailure(new WoogeenException("Server replied with error message:" + extractMsg(1, args)));
            }
          }
        }
      });
    } catch (JSONException e) {
      e.printStackTrace();
      if (callback != null) {
        callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
      }
    } catch (WoogeenException e) {
      e.printStackTrace();
      if (callback != null) {
        callback.onFailure(e);
      }
    }
  }

  /**
   * Request to remove an external output url from the mixed stream of Conference.
   * 
   * @param serverUrl
   *          server url that is exporting the mixed stream
   * @param callback
   *          callback with no parameter
   */
  public void removeExternalOutput(final String serverUrl, final ActionCallback<Void> callback) {
    // Same per-URL pending rule as addExternalOutput; the request carries only the url.
    if (!checkRoomState(RoomState.CONNECTED, callback)) {
      return;
    }
    JSONObject options = new JSONObject();
    try {
      if (serverUrl == null || serverUrl.equals("")) {
        if (callback != null) {
          callback.onFailure(new WoogeenException("serverUrl is invalid."));
        }
        return;
      }
      // A URL with an add or update still in flight cannot be removed until that reply arrives.
      if (externalOutputPendingList.contains(serverUrl)) {
        if (callback != null) {
          callback.onFailure(new WoogeenException("Last operation on this url hasn't finished yet,please try later"));
        }
        return;
      }
      options.put("url", serverUrl);

      externalOutputPendingList.add(serverUrl);
      socketClient.sendMsg(REMOVEEXTERNALOUTPUT, options, new Ack() {
        @Override
        public void call(Object... args) {
          externalOutputPendingList.remove(serverUrl);
          if (extractMsg(0, args).equals("success")) {
            Log.d(TAG, "removeExternalOutput succeeds: " + extractMsg(1, args));
            if (callback != null) {
              callback.onSuccess(null);
            }
          } else {
            if (callback != null) {
              callback.onFailure(new WoogeenException("Server replied with error message:" + extractMsg(1, args)));
            }
          }
        }
      });
    } catch (JSONException e) {
      e.printStackTrace();
      if (callback != null) {
        callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
      }
    } catch (WoogeenException e) {
      e.printStackTrace();
      if (callback != null) {
        callback.onFailure(e);
      }
    }
  }

  /**
   * Request to modify an external output url from the mixed stream of Conference.
   * 
   * @param serverUrl
   *          server url to export the mixed stream
   * @param callback
   *          callback with ExternalOutputAck parameter
   */
  public void updateExternalOutput(String serverUrl, ActionCallback<ExternalOutputAck> callback) {
    // Delegates with null options, so only the url is sent.
    updateExternalOutput(serverUrl, null, callback);
  }

  /**
   * Request to modify an external output url from the mixed stream of Conference.
   * 
   * @param serverUrl
   *          server url to export the mixed stream
   * @param options
   *          ExternalOuputOptions resolution
   * @param callback
   *          callback with ExternalOutputAck parameter
   */
  public void updateExternalOutput(final String serverUrl, ExternalOutputOptions options,
      final ActionCallback<ExternalOutputAck> callback) {
    if (!checkRoomState(RoomState.CONNECTED, callback)) {
      return;
    }
    JSONObject outOptions = new JSONObject();
    try {

      if (serverUrl == null || serverUrl.equals("")) {
        if (callback != null) {
          callback.onFailure(new WoogeenException("No Rtsp/Rtmp server url."));
        }
        return;
      }
      if (externalOutputPendingList.contains(serverUrl)) {
        if (callback != null) {
          callback.onFailure(new WoogeenException("Last operation on this url hasn't finished yet,please try later"));
        }
        return;
      }
      outOptions.put("url", serverUrl);
      // Only resolution and a non-empty streamId are sent on update; track and codec choices in
      // ExternalOutputOptions are not used here.
      if (options != null) {
        if ((options.getResolutionHeight() != 0) || (options.getResolutionWidth() != 0)) {
          JSONObject resolution = new JSONObject();
          resolution.put("height", options.getResolutionHeight());
          resolution.put("width", options.getResolutionWidth());
          outOptions.put("resolution", resolution);
        }
        if (options.getStreamId() != null && !options.getStreamId().equals("")) {
          outOptions.put("streamId", options.getStreamId());
        }
      }

      externalOutputPendingList.add(serverUrl);
      socketClient.sendMsg(UPDATEEXTERNALOUTPUT, outOptions, new Ack() {
        @Override
        public void call(Object... args) {
          externalOutputPendingList.remove(serverUrl);
          // Success is read from args[0] directly instead of through extractMsg; the body is then
          // parsed as in addExternalOutput.
          if (args[0].toString().equals("success")) {
            try {
              Log.d(TAG, "updateExternalOutput succeeded: " + extractMsg(1, args));
              JSONObject result = new JSONObject(extractMsg(1, args));
              ExternalOutputAck ack = new ExternalOutputAck();
              ack.setUrl(result.getString("url"));
              if (callback != null) {
                callback.onSuccess(ack);
              }
            } catch (JSONException e) {
              e.printStackTrace();
              if (callback != null) {
                callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
              }
            }
          } else {
            if (callback != null) {
              callback.onFailure(new WoogeenException("Server replied with error message:" + extractMsg(1, args)));
            }
          }
        }
      });
    } catch (JSONException e) {
      e.printStackTrace();
      if (callback != null) {
        callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
      }
    } catch (WoogeenException e) {
      e.printStackTrace();
      if (callback != null) {
        callback.onFailure(e);
      }
    }
  }

  /**
   * Request to subscribe to remote stream If this stream is RemoteMixedStream, this function will also request
   * resolution that the application endorses.
   * 
   * @param stream
   *          RemoteStream object to subscribe
   * @param option
   *          SubscribeOptions resolution
   * @param callback
   *          callback with RemoteStream parameter
   */
  public synchronized void subscribe(final RemoteStream stream, final SubscribeOptions option,
      final ActionCallback<RemoteStream> callback) {
    // Both stream and options are required here; the two-argument overload subscribes without
    // options. Both overloads are synchronized on this client, so no other subscribe sees the
    // options field while they are in use.
    if (stream == null || option == null) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Stream or subscribe option is null."));
      }
      return;
    }

    // Width or height is allowed only for a RemoteMixedStream; 640 by 0 on a plain remote stream
    // fails here.
    if (((option.getResolutionHeight() != 0) || (option.getResolutionWidth() != 0))
        && !(stream instanceof RemoteMixedStream)) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Can't set resolution option for a non-mixed stream."));
      }
      return;
    }

    // At least one of audio or video must be requested, or the call fails without touching the
    // field.
    if (option.hasAudio() || option.hasVideo()) {
      // These options are kept in a field and read by the two-argument subscribe. They are cleared
      // after it, so they apply to this subscribe only, whether it succeeds or fails.
      subscribeOptions = option;
      this.subscribe(stream, callback);
      subscribeOptions = null;
    } else {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Can't subscribe a stream without video and audio."));
      }
    }

  }

  /**
   * Request to subscribe to remote stream
   * 
   * @param stream
   *          RemoteStream object to subscribe
   * @param callback
   *          callback with RemoteStream parameter
   */
  public synchronized void subscribe(final RemoteStream stream, final ActionCallback<RemoteStream> callback) {
    // Requires CONNECTED, a non-empty id and no subscribe of this id still waiting in
    // subscribeCallbacks.
    if (!checkRoomState(RoomState.CONNECTED, callback)) {
      return;
    }
    if (stream == null || stream.getId().equals("") || subscribeCallbacks.containsKey(stream.getId())) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Stream is invalid."));
      }
      return;
    }

    // An existing channel with this id means the stream is already subscribed.
    for (ConferencePeerConnectionChannel cpcc : remotePCChannels) {
      if (cpcc.getStreamId().equals(stream.getId())) {
        Log.d(TAG, "Already subscribed this stream.");
        if (callback != null) {
          callback.onFailure(new WoogeenException("Already subscribed this stream."));
        }
        return;
      }
    }

    Log.d(TAG, "Subscribe " + stream.getId());
    try {
      // Starts from the tracks the publisher sends, and options can only narrow them. A stream
      // with audio only, subscribed with options asking video only, ends with both false and fails
      // below.
      boolean audio = stream.hasPublishedAudio();
      boolean video = stream.hasPublishedVideo();
      JSONObject videoOptions = new JSONObject();
      if (subscribeOptions != null) {
        audio &= subscribeOptions.hasAudio();
        video &= subscribeOptions.hasVideo();
        if (audio || video) {
          if (video) {
            // Resolution is sent only when both dimensions are non-zero, unlike the
            // either-non-zero test in the three-argument subscribe; 640 by 0 passes that test and
            // is then left out here.
            if (subscribeOptions.getResolutionHeight() != 0 && subscribeOptions.getResolutionWidth() != 0) {
              JSONObject resolution = new JSONObject();
              resolution.put("width", subscribeOptions.getResolutionWidth());
              resolution.put("height", subscribeOptions.getResolutionHeight());

              if (stream instanceof RemoteMixedStream) {
                // Check if the resolution is supported by RemoteMixedStream
                boolean found = false;
                // Each supported resolution is a table with width and height entries, and both
                // must match exactly; 1280 by 720 against a list of 640 by 480 and 1920 by 1080
                // fails.
                for (Hashtable<String, Integer> reso : ((RemoteMixedStream)stream).getSupportedResolutions()) {
                  if (reso.get("width").intValue() == subscribeOptions.getResolutionWidth()
                      && reso.get("height").intValue() == subscribeOptions.getResolutionHeight()) {
                    found = true;
                    break;
                  }
                }
                if (!found) {
                  if (callback != null) {
                    callback.onFailure(new WoogeenException("Resolution is not supported."));
                  }
                  return;
                }
              }
              videoOptions.put("resolution", resolution);
            }
            // The quality level is sent only for a mixed stream and only when video is requested.
            if ((stream instanceof RemoteMixedStream) && (subscribeOptions.getVideoQualityLevel() != null)) {
              videoOptions.put("quality_level", subscribeOptions.getVideoQualityLevel().toString());
            }
          }
        } else {
          if (callback != null) {
            callback.onFailure(new WoogeenException("Can't subscribe a stream without video and audio."));
          }
          return;
        }
      }

      // video is the options object, which may be empty, or false.
      JSONObject subMsg = new JSONObject();
      subMsg.put("streamId", stream.getId());
      subMsg.put("audio", audio);
      subMsg.put("video", video ? videoOptions : false);

      // Final copies let the ack handler build the channel with the negotiated track choice and
      // the codec of this request's options. Without options the video codec is VP8.
      final boolean hasVideo = video;
      final boolean hasAudio = audio;
      final MediaCodec.VideoCodec videoCodec = subscribeOptions == null
          ? DEFAULT_VIDEOCODEC : subscribeOptions.getVideoCodec();
      // Registered before sending. It is cleared by an error ack here, or later by
      // onSubscribeSucceed, onSubscribeFailed or disconnect.
      subscribeCallbacks.put(stream.getId(), callback);
      socketClient.sendMsg(SUBSCRIBE, subMsg, "", new Ack() {
        @Override
        public void call(Object... args) {
          // As with publish, only error and timeout count as failure; any other reply creates the
          // channel.
          if (extractMsg(0, args).equals("error") || extractMsg(0, args).equals("timeout")) {
            if (callback != null) {
              callback.onFailure(new WoogeenException("Server replied with error message: " + extractMsg(1, args)));
            }
            subscribeCallbacks.remove(stream.getId());
            return;
          }
          // The codec captured for this request is applied through the static setter just before
          // the channel is created.
          ConferencePeerConnectionChannel.setVideoCodecInternal(videoCodec);
          ConferencePeerConnectionChannel peerConnectionChannel =
              new ConferencePeerConnectionChannel(socketClient, ConferenceClient.this, stream, hasVideo, hasAudio);
          remotePCChannels.add(peerConnectionChannel);
          // The outcome arrives later through onSubscribeSucceed or onSubscribeFailed, which
          // complete the callback stored by stream id.
          peerConnectionChannel.subscribe();
        }
      });
    } catch (WoogeenException | JSONException e) {
      if (callback != null) {
        callback.onFailure(new WoogeenException(e.getMessage()));
      }
    }
  }

  /**
   * Request to unsubscribe to the RemoteStream.
   * 
   * @param stream
   *          RemoteStream object to unsubscribe
   * @param callback
   *          callback with no parameter
   */
  public synchronized void unsubscribe(RemoteStream stream, ActionCallback<Void> callback) {
    // Completes locally. The message is sent without an Ack, and success is reported as soon as
    // the channel is closed and removed, with no server confirmation.
    try {
      if (!checkRoomState(RoomState.CONNECTED, callback)) {
        return;
      }
      // Invalid input is thrown and then caught below, where it reaches the callback as onFailure.
      if (remotePCChannels == null || stream == null || stream.getId().equals(""))
        throw new WoogeenException("Stream is invalid.");

      // Stops at the first channel with this id; returning right after the removal keeps the index
      // loop from going on over the changed list.
      for (int i = 0; i < remotePCChannels.size(); i++) {
        ConferencePeerConnectionChannel peer = remotePCChannels.get(i);
        if (peer.getStreamId().equals(stream.getId())) {
          Log.d(TAG, "UnSubscribe" + stream.getId());
          socketClient.sendMsg(UNSUBSCRIBE, stream.getId());
          peer.close();
          remotePCChannels.remove(peer);
          if (callback != null) {
            callback.onSuccess(null);
          }
          return;
        }
      }
      if (callback != null) {
        callback.onFailure(new WoogeenException("Invalid remote stream."));
      }
    } catch (WoogeenException e) {
      if (callback != null) {
        callback.onFailure(e);
      }
    }
  }

  /**
   * Request to start conference streams recorder of room.
   * 
   * @param callback
   *          callback with RecordAck
   */
  public void startRecorder(ActionCallback<RecordAck> callback) {
    // Delegates with null options, which sends an empty argument object.
    startRecorder(null, callback);
  }

  /**
   * Request to start conference streams recorder of room with opts.
   * 
   * @param opt
   *          RecordOptions
   * @param callback
   *          callback with RecordAck
   */
  public void startRecorder(RecordOptions opt, final ActionCallback<RecordAck> callback) {
    if (!checkRoomState(RoomState.CONNECTED, callback)) {
      return;
    }
    try {
      JSONObject recordArgs = new JSONObject();
      // With options, empty ids are left out, while both codecs are always sent in their toString
      // form.
      if (opt != null) {
        if (!opt.getRecorderId().equals("")) {
          recordArgs.put("recorderId", opt.getRecorderId());
        }
        if (!opt.getAudioStreamId().equals("")) {
          recordArgs.put("audioStreamId", opt.getAudioStreamId());
        }
        if (!opt.getVideoStreamId().equals("")) {
          recordArgs.put("videoStreamId", opt.getVideoStreamId());
        }
        recordArgs.put("audioCodec", opt.getAudioCodec().toString());
        recordArgs.put("videoCodec", opt.getVideoCodec().toString());
      }
      socketClient.sendMsg(STARTRECORDER, recordArgs, new Ack() {
        @Override
        public void call(Object... args) {
          Log.d(TAG, "startRecorder");
          // With a null callback, the reply is not parsed at all.
          if (callback == null) {
            return;
          }
          try {
            if (extractMsg(0, args).equals("success")) {
              // A success body must hold path and recorderId; a missing field lands in the
              // JSONException branch and fails the callback.
              JSONObject result = new JSONObject(extractMsg(1, args));
              RecordAck ack = new RecordAck();
              ack.setPath(result.getString("path"));
              ack.setRecorderId(result.getString("recorderId"));
              callback.onSuccess(ack);
            } else {
              callback.onFailure(new WoogeenException(extractMsg(1, args)));
            }
          } catch (JSONException e) {
            if (callback != null) {
              callback.onFailure(new WoogeenException("Start recorder failed."));
            }
          }
        }
      });
    } catch (WoogeenException e) {
      if (callback != null) {
        callback.onFailure(e);
      }
    } catch (JSONException e) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Start recorder failed" + e.getMessage()));
      }
    }
  }

  /**
   * Request to stop conference streams recorder of room with recorder name.
   * 
   * @param opt
   *          RecordOptions indicated inited recorderId
   * @param callback
   *          callback with RecordAck
   */
  public void stopRecorder(RecordOptions opt, final ActionCallback<RecordAck> callback) {
    if (!checkRoomState(RoomState.CONNECTED, callback)) {
      return;
    }

    try {
      JSONObject stopArgs = new JSONObject();
      // A recorder id is required to stop. Without one, nothing is sent and the callback fails.
      if (opt != null && !opt.getRecorderId().equals("")) {
        stopArgs.put("recorderId", opt.getRecorderId());
        socketClient.sendMsg(STOPRECORDER, stopArgs, new Ack() {
          @Override
          public void call(Object... args) {
            Log.d(TAG, "stopRecorder");
            if (callback == null) {
              return;
            }
            try {
              if (extractMsg(0, args).equals("success")) {
                JSONObject result = new JSONObject(extractMsg(1, args));
                RecordAck ack = new RecordAck();
                // Only recorderId is read on stop, so the returned RecordAck has no path set.
                ack.setRecorderId(result.getString("recorderId"));
                callback.onSuccess(ack);
              } else {
                callback.onFailure(new WoogeenException(extractMsg(1, args)));
              }
            } catch (JSONException e) {
              if (callback != null) {
                callback.onFailure(new WoogeenException("Stop recorder failed."));
              }
            }
          }
        });
      } else if (callback != null) {
        callback.onFailure(new WoogeenException("Stop recorder failed. Need options."));
      }
    } catch (WoogeenException e) {
      if (callback != null) {
        callback.onFailure(e);
      }
    } catch (JSONException e) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Stop recorder failed." + e.getMessage()));
      }
    }
  }

  /**
   * Request to leave the conference.
   * 
   * @param callback
   *          callback with no parameter
   */
  public void leave(ActionCallback<Void> callback) {
    // leave never calls changeRoomState; only onRoomDisconnected and onRoomConnectFailed set
    // DISCONNECTED.
    if (!checkRoomState(RoomState.CONNECTED, callback)) {
      return;
    }
    Log.d(TAG, "DisConnect");
    try {
      // A failed logout send is only logged, so the socket disconnect below still happens.
      socketClient.sendMsg(LOGOUT, "");
    } catch (WoogeenException e) {
      Log.e(TAG, e.getMessage());
    }
    socketClient.disconnect();

    // Only these lists are cleared here. Channels and pending callbacks are left for
    // onRoomDisconnected to close and fail.
    users.clear();
    remoteStreams.clear();
    publishedExternalStreams.clear();
    // Success is reported at once, without waiting for any reply.
    if (callback != null) {
      callback.onSuccess(null);
    }
  }

  /**
   * Function to get the ConnectionStats detail of audio/video stream.
   * 
   * @param stream
   *          LocalStream/RemoteStream: which stream to get the stats
   * 
   * @param callback
   *          callback to return ConnectionStats parameter
   */
  public void getConnectionStats(Stream stream, ActionCallback<ConnectionStats> callback) {
    // No room-state check; it needs only a stream with an id and a matching channel.
    if (stream == null || stream.getId().equals("")) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Invalid stream."));
      }
      return;
    }
    String streamId = stream.getId();
    // LocalStreams are searched among publish channels and every other Stream among subscribe
    // channels, both by id. An ExternalStream has no channel and so reaches the failure on the
    // remote branch.
    if (stream instanceof LocalStream) {
      for (ConferencePeerConnectionChannel cpcc : localPCChannels) {
        if (cpcc.getStreamId().equals(streamId)) {
          cpcc.getStats(callback);
          return;
        }
      }

      if (callback != null) {
        callback.onFailure(new WoogeenException("There is no peerconnection channel to get statistics of "
            + "the localStream"));
      }
    } else {
      for (ConferencePeerConnectionChannel cpcc : remotePCChannels) {
        if (cpcc.getStreamId().equals(streamId)) {
          cpcc.getStats(callback);
          return;
        }
      }

      if (callback != null) {
        callback.onFailure(new WoogeenException("There is no peerconnection channel to get statistics of the stream"));
      }
    }
  }

  /**
   * Function to send a message to the conference.
   * 
   * @param message
   *          message string to send
   * @param callback
   *          callback with no parameter
   */
  public void send(String message, ActionCallback<Void> callback) {
    // A null receiver makes the message a broadcast.
    send(message, null, callback);
  }

  /**
   * Function to send a message to particular participant of the conference.
   * 
   * @param message
   *          message string to send
   * @param receiver
   *          message receiver id
   * @param callback
   *          callback with no parameter
   */
  public void send(String message, String receiver, final ActionCallback<Void> callback) {
    if (!checkRoomState(RoomState.CONNECTED, callback)) {
      return;
    }
    // The message text may be empty; only null is rejected.
    if (message == null) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("message cannot be null."));
      }
      return;
    }
    try {
      JSONObject json = new JSONObject();
      json.put("type", "data");
      json.put("data", message);
      // Without a receiver id, the literal all is sent as receiver.
      if (receiver != null) {
        json.put("receiver", receiver);
      } else {
        json.put("receiver", "all");
      }
      socketClient.sendMsg(SENDDATA, json, new Ack() {
        @Override
        public void call(Object... args) {
          try {
            // The same Ack handling as the other requests: success completes, and anything else
            // fails with the server's second value.
            if (extractMsg(0, args).equals("success")) {
              if (callback != null) {
                callback.onSuccess(null);
              }
            } else {
              if (callback != null) {
                callback.onFailure(
                    new WoogeenException("Send message failed. Server returns: " + extractMsg(1, args)));
              }
            }
          } catch (Exception e) {
            if (callback != null) {
              callback.onFailure(new WoogeenException("Send message failed."));
            }
          }
        }
      });

    } catch (JSONException e) {
      if (callback != null) {
        callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
      }
    } catch (WoogeenException e) {
      if (callback != null) {
        callback.onFailure(e);
      }
    }
  }

  /**
   * Pause the video of the outgoing media.
   * 
   * @param stream
   *          The local stream.
   * @param callback
   *          Callback function invoked when request finished.
   */
  public void pauseVideo(Publishable stream, ActionCallback<Void> callback) {

    // A null stream fails before any room-state check; processStreamSetting checks the state
    // afterwards.
    if (stream == null) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Cannot pause video on a NULL stream."));
      }
      return;
    }

    // Every publishable is addressed by its stream id, with local set to true. An external stream
    // is also looked up by URL, because publishedExternalStreams stores URLs.
    this.processStreamSetting(stream.getId(),
        (stream instanceof ExternalStream) ? ((ExternalStream)stream).getUrl() : null, true,
        ConferenceClient.MSG_VIDEO_OFF, callback);
  }

  /**
   * Pause the video of a remote stream.
   * 
   * @param stream
   *          The remote stream.
   * @param callback
   *          Callback function invoked when request finished.
   */
  public void pauseVideo(RemoteStream stream, ActionCallback<Void> callback) {

    if (stream == null) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Cannot pause video on a NULL stream."));
      }
      return;
    }

    // A remote stream passes no URL and local false, so only subscribe channels are searched and
    // the action string uses in.
    this.processStreamSetting(stream.getId(), null, false, ConferenceClient.MSG_VIDEO_OFF, callback);
  }

  /**
   * Play the video of the outgoing media.
   * 
   * @param stream
   *          The local stream.
   * @param callback
   *          Callback function invoked when request finished.
   */
  public void playVideo(Publishable stream, ActionCallback<Void> callback) {
    if (stream == null) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Cannot play video on a NULL stream."));
      }
      return;
    }

    // Same lookup as pauseVideo on a Publishable, with the video-on action.
    this.processStreamSetting(stream.getId(),
        (stream instanceof ExternalStream) ? ((ExternalStream)stream).getUrl() : null, true,
        ConferenceClient.MSG_VIDEO_ON, callback);
  }

  /**
   * Play the video of a remote stream.
   * 
   * @param stream
   *          The remote stream.
   * @param callback
   *          Callback function invoked when request finished.
   */
  public void playVideo(RemoteStream stream, ActionCallback<Void> callback) {

    if (stream == null) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Cannot play video on a NULL stream."));
      }
      return;
    }

    // Remote variant: found among subscribe channels by id, with the video-on action.
    this.processStreamSetting(stream.getId(), null, false, ConferenceClient.MSG_VIDEO_ON, callback);
  }

  /**
   * Pause the audio of the outgoing media.
   * 
   * @param stream
   *          The local stream.
   * @param callback
   *          Callback function invoked when request finished.
   */
  public void pauseAudio(Publishable stream, ActionCallback<Void> callback) {
    if (stream == null) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Cannot pause audio on a NULL stream."));
      }
      return;
    }

    // Same lookup as the other Publishable methods, with the audio-off action.
    this.processStreamSetting(stream.getId(),
        (stream instanceof ExternalStream) ? ((ExternalStream)stream).getUrl() : null, true,
        ConferenceClient.MSG_AUDIO_OFF, callback);
  }

  /**
   * Pause the audio of a remote stream.
   * 
   * @param stream
   *          The remote stream.
   * @param callback
   *          Callback function invoked when request finished.
   */
  public void pauseAudio(RemoteStream stream, ActionCallback<Void> callback) {

    if (stream == null) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Cannot pause audio on a NULL stream."));
      }
      return;
    }

    // Remote variant with the audio-off action.
    this.processStreamSetting(stream.getId(), null, false, ConferenceClient.MSG_AUDIO_OFF, callback);
  }

  /**
   * play the audio of the outgoing media.
   * 
   * @param stream
   *          The local stream.
   * @param callback
   *          Callback function invoked when request finished.
   */
  public void playAudio(Publishable stream, ActionCallback<Void> callback) {
    if (stream == null) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Cannot play audio on a NULL stream."));
      }
      return;
    }

    // Same lookup as the other Publishable methods, with the audio-on action.
    this.processStreamSetting(stream.getId(),
        (stream instanceof ExternalStream) ? ((ExternalStream)stream).getUrl() : null, true,
        ConferenceClient.MSG_AUDIO_ON, callback);
  }

  /**
   * Play the audio of a remote stream.
   * 
   * @param stream
   *          The remote stream.
   * @param callback
   *          Callback function invoked when request finished.
   */
  public void playAudio(RemoteStream stream, ActionCallback<Void> callback) {

    if (stream == null) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Cannot play audio on a NULL stream."));
      }
      return;
    }
    // Remote variant with the audio-on action.
    this.processStreamSetting(stream.getId(), null, false, ConferenceClient.MSG_AUDIO_ON, callback);
  }

  /**
   * Checks state and id, confirms that this client publishes or subscribes the stream, then sends
   * a control message through the customMessage event. The Ack is handled the same way as in send.
   */
  private void processStreamSetting(final String streamId, final String url, final boolean local,
      final int action, final ActionCallback<Void> callback) {

    if (!checkRoomState(RoomState.CONNECTED, callback)) {
      return;
    }
    if (streamId == null || streamId.equals("")) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("stream id is invalid."));
      }
      return;
    }

    try {
      boolean found = false;

      // A local target matches either a publish channel's stream id or, by its url, a published
      // external stream. A remote target matches only a subscribe channel.
      if (local) {
        for (int i = 0; i < localPCChannels.size(); i++) {
          if (localPCChannels.get(i).getStreamId().equals(streamId)) {
            found = true;
            break;
          }
        }
        // url is null for LocalStreams, and equals(null) is false, so this loop can match only for
        // external streams.
        for (int i = 0; i < publishedExternalStreams.size(); i++) {
          if (publishedExternalStreams.get(i).equals(url)) {
            found = true;
            break;
          }
        }
      } else {
        for (int i = 0; i < remotePCChannels.size(); i++) {
          if (remotePCChannels.get(i).getStreamId().equals(streamId)) {
            found = true;
            break;
          }
        }
      }

      // Nothing matched, so no message is sent for a stream this client neither publishes nor
      // subscribes.
      if (!found) {
        if (callback != null) {
          callback.onFailure(new WoogeenException("invalid stream."));
        }
        return;
      }

      // mkCtrlPayload throws for an unknown action code instead of returning null, so that case
      // reaches the catch blocks below.
      JSONObject ctrlMsg = this.mkCtrlPayload(streamId, local, action);
      if (ctrlMsg == null) {
        if (callback != null) {
          callback.onFailure(new WoogeenException("failed to generate JSON message."));
        }
        return;
      }

      socketClient.sendMsg(SENDDATA, ctrlMsg, new Ack() {
        @Override
        public void call(Object... args) {
          if (extractMsg(0, args).equals("success")) {
            if (callback != null) {
              callback.onSuccess(null);
            }
          } else {
            if (callback != null) {
              callback.onFailure(new WoogeenException("stream setting failed." + extractMsg(1, args)));
            }
          }
        }
      });
    } catch (WoogeenException e) {
      if (callback != null) {
        callback.onFailure(new WoogeenException(e.getMessage()));
      }
    } catch (JSONException e) {
      if (callback != null) {
        callback.onFailure(new WoogeenException(e.getMessage()));
      }
    } catch (Exception e) {
      if (callback != null) {
        callback.onFailure(new WoogeenException(e.getMessage()));
      }
    }
  }

  /**
   * Builds an object with type control and a payload holding streamId and action. The action joins
   * the track, the direction (out for local, in for remote) and on or off; MSG_AUDIO_OFF on a
   * remote stream gives audio-in-off, and MSG_VIDEO_ON on a local one gives video-out-on.
   */
  private JSONObject mkCtrlPayload(final String streamId, final boolean local, final int action) throws Exception {
    JSONObject child = new JSONObject();
    child.put("streamId", streamId);

    switch (action) {
      case ConferenceClient.MSG_VIDEO_OFF:
        child.put("action", "video-" + (local ? "out" : "in") + "-off");
        break;
      case ConferenceClient.MSG_VIDEO_ON:
        child.put("action", "video-" + (local ? "out" : "in") + "-on");
        break;
      case ConferenceClient.MSG_AUDIO_OFF:
        child.put("action", "audio-" + (local ? "out" : "in") + "-off");
        break;
      case ConferenceClient.MSG_AUDIO_ON:
        child.put("action", "audio-" + (local ? "out" : "in") + "-on");
        break;
      default:
        throw new WoogeenException("unknown action message");
    }

    JSONObject parent = new JSONObject();
    parent.put("type", "control");
    parent.put("payload", child);

    return parent;
  }

  /**
   * Returns the live list, not a copy; it changes as users join and leave and is emptied on leave
   * or disconnect.
   */
  public List<User> getUsers() {
    return users;
  }

  /**
   * Returns the live list, not a copy; entries come and go with stream events and are cleared on
   * leave or disconnect.
   */
  public List<RemoteStream> getRemoteStreams() {
    return remoteStreams;
  }

  /**
   * Request to get the region id of RemoteStream in the RemoteMixedStream.
   * 
   * @param stream
   *          RemoteStream to get position
   * @param callback
   *          callback with string parameter of regionId
   */
  @Deprecated
  public void getRegion(RemoteStream stream, ActionCallback<String> callback) {
    // Delegates with no mixed stream, so the message carries no mixStreamId.
    getRegion(stream, null, callback);
  }

  /**
   * Request to get the region id of RemoteStream in the RemoteMixedStream.
   * 
   * @param stream
   *          RemoteStream to get region
   * @param mixedStream
   *          RemoteMixedStream interested
   * @param callback
   *          callback with string parameter of regionId
   */
  public void getRegion(RemoteStream stream, RemoteMixedStream mixedStream, final ActionCallback<String> callback) {
    if (!checkRoomState(RoomState.CONNECTED, callback)) {
      return;
    }
    if (stream == null) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("stream is invalid."));
      }
      return;
    }

    Log.d(TAG, "getRegion: " + stream.getId());
    try {
      JSONObject getMsg = new JSONObject();
      // The stream goes under key id, and mixStreamId is added only when a mixed stream is given.
      getMsg.put("id", stream.getId());
      if (mixedStream != null) {
        getMsg.put("mixStreamId", mixedStream.getId());
      }
      socketClient.sendMsg(GETREGION, getMsg, new Ack() {
        @Override
        public void call(Object... args) {
          if (extractMsg(0, args).equals("success")) {
            try {
              // The success body is parsed as JSON, and its region field is what the callback
              // receives.
              JSONObject regionObj = new JSONObject(extractMsg(1, args));
              String regionId = regionObj.getString("region");
              if (callback != null) {
                callback.onSuccess(regionId);
              }
            } catch (JSONException e) {
              if (callback != null) {
                callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
              }
            }
          } else {
            if (callback != null) {
              callback.onFailure(new WoogeenException(extractMsg(1, args)));
            }
          }
        }
      });
    } catch (JSONException e) {
      e.printStackTrace();
      if (callback != null) {
        callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
      }
    } catch (WoogeenException e) {
      if (callback != null) {
        callback.onFailure(e);
      }
    }
  }

  /**
   * Request to set the region id of RemoteStream in the RemoteMixedStream.
   * 
   * @param stream
   *          RemoteStream to set region
   * @param region
   *          region id to set
   * @param callback
   *          callback with no parameter
   */

  @Deprecated
  public void setRegion(RemoteStream stream, String region, ActionCallback<Void> callback) {
    // Delegates with no mixed stream, so the message carries no mixStreamId.
    setRegion(stream, null, region, callback);
  }

  /**
   * Request to set the region id of RemoteStream in the RemoteMixedStream.
   * 
   * @param stream
   *          RemoteStream to set
   * @param mixedStream
   *          RemoteMixedStream interested
   * @param region
   *          region id to set
   * @param callback
   *          callback with no parameter
   */

  public void setRegion(RemoteStream stream, RemoteMixedStream mixedStream, String region,
      final ActionCallback<Void> callback) {
    if (!checkRoomState(RoomState.CONNECTED, callback)) {
      return;
    }
    // An empty region string is accepted; only null stream or region is rejected.
    if ((stream == null) || (region == null)) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("stream or region is invalid."));
      }
      return;
    }

    try {
      JSONObject setMsg = new JSONObject();
      setMsg.put("id", stream.getId());
      setMsg.put("region", region);
      if (mixedStream != null) {
        setMsg.put("mixStreamId", mixedStream.getId());
      }
      Log.d(TAG, "setRegion");
      socketClient.sendMsg(SETREGION, setMsg, new Ack() {
        @Override
        public void call(Object... args) {
          if (extractMsg(0, args).equals("success")) {
            if (callback != null) {
              callback.onSuccess(null);
            }
          } else {
            if (callback != null) {
              callback.onFailure(new WoogeenException(extractMsg(1, args)));
            }
          }
        }
      });
    } catch (JSONException e) {
      e.printStackTrace();
      if (callback != null) {
        callback.onFailure(new WoogeenException(e.getLocalizedMessage()));
      }
    } catch (WoogeenException e) {
      if (callback != null) {
        callback.onFailure(e);
      }
    }
  }

  /**
   * Request to mix the remoteStream specified into the mixed streams specified.
   * 
   * @param remoteStream
   *          Remote stream to be mixed.
   * @param mixedStreams
   *          The mixed streams which the remote stream will be mixed into.
   * @param callback
   *          Callback which will be invoked when the request is processed completely.
   */
  public void mix(RemoteStream remoteStream, List<RemoteMixedStream> mixedStreams, ActionCallback<Void> callback) {
    // A remote stream is not checked against subscriptions; its id is passed on as is.
    if (remoteStream == null) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Null remoteStream"));
      }
      return;
    }

    this.doMixUnmix(MIX, remoteStream.getId(), mixedStreams, callback);
  }

  public void mix(Publishable localStream, List<RemoteMixedStream> mixedStreams, ActionCallback<Void> callback) {
    if (localStream == null) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Null localStream"));
      }
      return;
    }

    // A local stream must be published from this client: an external one by URL in
    // publishedExternalStreams, others by stream id among publish channels.
    if (localStream instanceof ExternalStream) {
      for (String url : publishedExternalStreams) {
        if (url.equals(((ExternalStream)localStream).getUrl())) {
          this.doMixUnmix(MIX, localStream.getId(), mixedStreams, callback);
          return;
        }
      }
    } else {
      for (ConferencePeerConnectionChannel cpcc : localPCChannels) {
        if (cpcc.getStreamId().equals(localStream.getId())) {
          this.doMixUnmix(MIX, localStream.getId(), mixedStreams, callback);
          return;
        }
      }
    }
    if (callback != null) {
      callback.onFailure(new WoogeenException("localStream is not published yet."));
    }
  }

  /**
   * Request to unMix the remoteStream specified from the mixed streams specified.
   * 
   * @param remoteStream
   *          RemotStream to be mixed.
   * @param mixedStreams
   *          the mixed streams that some streams are mixed into.
   * @param callback
   *          Callback which will be invoked when the request is processed completely.
   */
  public void unmix(RemoteStream remoteStream, List<RemoteMixedStream> mixedStreams, ActionCallback<Void> callback) {
    // As with mix, any non-null remote stream id is passed on without a subscription check.
    if (remoteStream == null) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Null remoteStream"));
      }
      return;
    }

    this.doMixUnmix(UNMIX, remoteStream.getId(), mixedStreams, callback);
  }

  public void unmix(Publishable localStream, List<RemoteMixedStream> mixedStreams, ActionCallback<Void> callback) {
    if (localStream == null) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("Null localStream"));
      }
      return;
    }

    // The same published-by-this-client check as mix, before unmix is sent.
    if (localStream instanceof ExternalStream) {
      for (String url : publishedExternalStreams) {
        if (url.equals(((ExternalStream)localStream).getUrl())) {
          this.doMixUnmix(UNMIX, localStream.getId(), mixedStreams, callback);
          return;
        }
      }
    } else {
      for (ConferencePeerConnectionChannel cpcc : localPCChannels) {
        if (cpcc.getStreamId().equals(localStream.getId())) {
          this.doMixUnmix(UNMIX, localStream.getId(), mixedStreams, callback);
          return;
        }
      }
    }
    if (callback != null) {
      callback.onFailure(new WoogeenException("localStream is not published yet."));
    }
  }

  /**
   * Shared by mix and unmix, with action as the event name. Null entries in mixedStreams are
   * skipped, so a list holding only nulls passes the empty check yet sends an empty mixStreams
   * array.
   */
  private void doMixUnmix(final String action, final String streamId, List<RemoteMixedStream> mixedStreams,
      final ActionCallback<Void> callback) {
    if (!checkRoomState(RoomState.CONNECTED, callback)) {
      return;
    }
    if (mixedStreams == null || mixedStreams.isEmpty()) {
      if (callback != null) {
        callback.onFailure(new WoogeenException("mixedStreams is null or empty."));
      }
      return;
    }
    try {
      JSONObject mixMsg = new JSONObject();
      mixMsg.put("streamId", streamId);
      JSONArray mixedStreamsList = new JSONArray();
      for (RemoteMixedStream mixedStream : mixedStreams) {
        if (mixedStream != null) {
          mixedStreamsList.put(mixedStream.getId());
        }
      }
      mixMsg.put("mixStreams", mixedStreamsList);
      socketClient.sendMsg(action, mixMsg, new Ack() {
        @Override
        public void call(Object... args) {
          // With a null callback, the reply is ignored.
          if (callback != null) {
            if (extractMsg(0, args).equals("success")) {
              callback.onSuccess(null);
            } else {
              callback.onFailure(new WoogeenException(extractMsg(1, args)));
            }
          }
        }
      });
    } catch (JSONException | WoogeenException e) {
      e.printStackTrace();
      if (callback != null) {
        callback.onFailure(new WoogeenException(e.getMessage()));
      }
    }
  }

  /**
   * Positional access into Ack arguments that never throws: a negative, missing or null position
   * yields the empty string, so callers compare with equals without null checks. For arguments
   * success alone, position 0 gives success and position 1 gives an empty string.
   */
  private String extractMsg(int position, Object... args) {
    if (position < 0 || args == null || args.length < position + 1 || args[position] == null) {
      return "";
    }
    return args[position].toString();
  }

  /**
   * Sets CONNECTED before completing join, so code in the join callback can issue requests
   * straight away.
   */
  @Override
  public void onRoomConnected(User myself) {
    changeRoomState(RoomState.CONNECTED);

    // The join callback is skipped when the user is null, but it is cleared either way.
    if (connectCallback != null && myself != null) {
      connectCallback.onSuccess(myself);
    }
    connectCallback = null;

    // Users and streams that arrived while CONNECTING were not announced by onUserJoined or
    // onStreamAdded, so they are announced here, each observer receiving every entry.
    if (!users.isEmpty()) {
      for (ConferenceClientObserver observer : roomClientObservers) {
        for (User user : users) {
          observer.onUserJoined(user);
        }
      }
    }

    if (!remoteStreams.isEmpty()) {
      for (ConferenceClientObserver observer : roomClientObservers) {
        for (RemoteStream stream : remoteStreams) {
          observer.onStreamAdded(stream);
        }
      }
    }
  }

  /**
   * Returns to DISCONNECTED so that join can be tried again. It then fails and clears the join
   * callback, disconnects the socket and drops the collected lists.
   */
  @Override
  public void onRoomConnectFailed(String errorMsg) {
    changeRoomState(RoomState.DISCONNECTED);
    if (connectCallback != null) {
      connectCallback.onFailure(new WoogeenException(errorMsg));
    }

    connectCallback = null;
    socketClient.disconnect();

    users.clear();
    remoteStreams.clear();
    publishedExternalStreams.clear();
  }

  /**
   * Full teardown. The state goes first so that requests arriving during cleanup fail the state
   * check. Then every channel is closed, every pending publish, unpublish and subscribe callback
   * fails, the lists are emptied and observers are told last.
   */
  @Override
  public void onRoomDisconnected() {
    changeRoomState(RoomState.DISCONNECTED);

    // Removing element 0 until the list is empty closes each channel once, without a for-each over
    // the list being modified.
    while (localPCChannels != null && localPCChannels.size() > 0) {
      ConferencePeerConnectionChannel peer = localPCChannels.get(0);
      peer.close();
      localPCChannels.remove(peer);
    }

    while (remotePCChannels != null && remotePCChannels.size() > 0) {
      ConferencePeerConnectionChannel peer = remotePCChannels.get(0);
      peer.close();
      remotePCChannels.remove(peer);
    }

    // Pending publish and unpublish callbacks share one map, so both kinds receive this
    // publish-worded error.
    if (pendingCallbacks != null && pendingCallbacks.size() > 0) {
      this.invokeFailureOnAllCallbacks(ConferenceStreamAction.PUBLISH,
          new WoogeenException("Left conference before publish or unpublish complete."));
    }

    if (subscribeCallbacks != null && subscribeCallbacks.size() > 0) {
      this.invokeFailureOnAllCallbacks(ConferenceStreamAction.SUBSCRIBE,
          new WoogeenException("Left conference before subscribe complete."));
    }

    users.clear();
    remoteStreams.clear();
    publishedExternalStreams.clear();

    for (ConferenceClientObserver observer : roomClientObservers) {
      observer.onServerDisconnected();
    }
  }

  /**
   * Each callback runs, and then its entry is removed through the iterator, the only removal
   * allowed during this iteration; afterwards the map is empty.
   */
  private void invokeFailureOnAllCallbacks(ConferenceStreamAction action, WoogeenException e) {
    switch (action) {
      case PUBLISH: {
        if (pendingCallbacks == null) {
          return;
        }
        Iterator<Map.Entry<String, ActionCallback<Void>>> publishIterator = pendingCallbacks.entrySet().iterator();
        while (publishIterator.hasNext()) {
          Map.Entry<String, ActionCallback<Void>> entry = publishIterator.next();
          if (entry.getValue() != null) {
            entry.getValue().onFailure(e);
          }
          publishIterator.remove();
        }
        break;
      }
      case SUBSCRIBE: {
        if (subscribeCallbacks == null) {
          return;
        }
        Iterator<Map.Entry<String, ActionCallback<RemoteStream>>> subscribeIterator =
            subscribeCallbacks.entrySet().iterator();
        while (subscribeIterator.hasNext()) {
          Map.Entry<String, ActionCallback<RemoteStream>> entry = subscribeIterator.next();
          if (entry.getValue() != null) {
            entry.getValue().onFailure(e);
          }
          subscribeIterator.remove();
        }
        break;
      }
    }
  }

  /**
   * Always recorded. Observers hear of it now only when CONNECTED; otherwise onRoomConnected
   * announces it later.
   */
  @Override
  public void onUserJoined(User joinedUser) {
    users.add(joinedUser);
    if (checkRoomState(RoomState.CONNECTED, null)) {
      for (ConferenceClientObserver observer : roomClientObservers) {
        observer.onUserJoined(joinedUser);
      }
    }
  }

  /**
   * Matched by id, and observers receive the stored User object rather than leftUser. The break
   * right after removal keeps the for-each from going on over the changed list.
   */
  @Override
  public void onUserLeft(User leftUser) {
    for (User user : users) {
      if (user.getId().equals(leftUser.getId())) {
        for (ConferenceClientObserver observer : roomClientObservers) {
          observer.onUserLeft(user);
        }
        users.remove(user);
        break;
      }
    }
  }

  /**
   * Always recorded, and announced now only when CONNECTED, as with users.
   */
  @Override
  public void onStreamAdded(RemoteStream stream) {
    remoteStreams.add(stream);
    if (checkRoomState(RoomState.CONNECTED, null)) {
      for (ConferenceClientObserver observer : roomClientObservers) {
        observer.onStreamAdded(stream);
      }
    }
  }

  /**
   * Matched by id; observers receive the stored stream before it is removed. A subscribe channel
   * for that id is not closed here.
   */
  @Override
  public void onStreamRemoved(String streamId) {
    for (RemoteStream stream : remoteStreams) {
      if (stream.getId().equals(streamId)) {
        for (ConferenceClientObserver observer : roomClientObservers) {
          observer.onStreamRemoved(stream);
        }
        remoteStreams.remove(stream);
        break;
      }
    }
  }

  /**
   * Only a VideoLayoutChanged event for a RemoteMixedStream is acted on, and its data string is
   * handed to the stream unchanged. Unknown ids are ignored.
   */
  @Override
  public void onStreamUpdated(String streamId, String event, String data) {
    for (int i = 0; i < remoteStreams.size(); i++) {
      RemoteStream stream = remoteStreams.get(i);
      if (stream.getId().equals(streamId)) {
        if (!(stream instanceof RemoteMixedStream)) {
          Log.d(TAG, "Stream update event only supports mixed stream");
          return;
        }

        if (!event.equals("VideoLayoutChanged")) {
          Log.d(TAG, "Unsupported event");
          return;
        }

        ((RemoteMixedStream)stream).onVideoLayoutChanged(data);
        return;
      }
    }
  }

  /**
   * Server-reported error for a stream id. The owning publish or subscribe is torn down through
   * unpublish or unsubscribe with no callback, and then observers receive the stream.
   */
  @Override
  public void onStreamError(String streamId, String errorMsg) {
    Stream errorStream = null;
    for (ConferencePeerConnectionChannel peerConnectionChannel : localPCChannels) {
      if (peerConnectionChannel.getStreamId().equals(streamId)) {
        errorStream = peerConnectionChannel.stream;
        this.unpublish((LocalStream)errorStream, null);
        break;
      }
    }
    // The break after unsubscribe matters, because unsubscribe removes the channel from the list
    // being iterated.
    for (ConferencePeerConnectionChannel peerConnectionChannel : remotePCChannels) {
      if (peerConnectionChannel.getStreamId().equals(streamId)) {
        errorStream = peerConnectionChannel.stream;
        this.unsubscribe((RemoteStream)errorStream, null);
        break;
      }
    }

    if (errorStream != null) {
      for (ConferenceClientObserver observer : roomClientObservers) {
        observer.onStreamError(errorStream, new WoogeenException(errorMsg));
      }
    }
    Log.e(TAG, "No peerconnection found.");
  }

  /**
   * Nothing is done while the socket reconnects, and the room state is left as it was.
   */
  @Override
  public void onReconnecting() {

  }

  /**
   * Routes a signaling message to the first channel with that stream id, using publish channels
   * when local is true and subscribe channels otherwise. Messages for unknown ids are dropped.
   */
  @Override
  public void onSignalingMessage(boolean local, String id, String message) {
    List<ConferencePeerConnectionChannel> channels;
    if (local) {
      channels = this.localPCChannels;
    } else {
      channels = this.remotePCChannels;
    }

    for (ConferencePeerConnectionChannel peerConnectionChannel : channels) {
      if (peerConnectionChannel.getStreamId().equals(id)) {
        peerConnectionChannel.onMessage(message);
        break;
      }
    }
  }

  /**
   * Every observer receives the sender, the text and whether it was broadcast.
   */
  @Override
  public void onCustomMessage(String senderId, String message, boolean isBroadcast) {
    for (ConferenceClientObserver observer : roomClientObservers) {
      observer.onMessageReceived(senderId, message, isBroadcast);
    }
  }

  /**
   * Channel callback that completes the publish callback stored under the stream name and clears
   * its busy mark.
   */
  @Override
  public void onPublishSucceed(Stream stream) {
    ActionCallback<Void> publishCallback = pendingCallbacks.get(stream.getName());
    if (publishCallback != null) {
      publishCallback.onSuccess(null);
    }
    pendingCallbacks.remove(stream.getName());
  }

  /**
   * Fails the pending callback, then closes and removes the channel, so the same stream can be
   * published again.
   */
  @Override
  public void onPublishFailed(Stream stream, String errorMsg) {
    ActionCallback<Void> publishCallback = pendingCallbacks.get(stream.getName());
    if (publishCallback != null) {
      publishCallback.onFailure(new WoogeenException(errorMsg));
    }
    pendingCallbacks.remove(stream.getName());

    for (ConferencePeerConnectionChannel cpcc : localPCChannels) {
      if (cpcc.getStreamName().equals(stream.getName())) {
        cpcc.close();
        localPCChannels.remove(cpcc);
        break;
      }
    }
  }

  /**
   * Looked up by stream id, unlike publish, which keys its callbacks by name.
   */
  @Override
  public void onSubscribeSucceed(Stream stream) {
    ActionCallback<RemoteStream> subscribeCallback = subscribeCallbacks.get(stream.getId());

    if (subscribeCallback != null) {
      subscribeCallback.onSuccess((RemoteStream)stream);
    }

    subscribeCallbacks.remove(stream.getId());
  }

  /**
   * Fails the pending subscribe, then closes and removes the channel, so the stream can be
   * subscribed again.
   */
  @Override
  public void onSubscribeFailed(Stream stream, String errorMsg) {
    ActionCallback<RemoteStream> subscribeCallback = subscribeCallbacks.get(stream.getId());

    if (subscribeCallback != null) {
      subscribeCallback.onFailure(new WoogeenException(errorMsg));
    }
    subscribeCallbacks.remove(stream.getId());

    for (ConferencePeerConnectionChannel cpcc : remotePCChannels) {
      if (cpcc.getStreamId().equals(stream.getId())) {
        cpcc.close();
        remotePCChannels.remove(cpcc);
        break;
      }
    }
  }

  /**
   * Channel-reported error. It only notifies observers and, unlike the id-based overload, tears
   * nothing down.
   */
  @Override
  public void onStreamError(Stream stream, String errorMsg) {
    for (ConferenceClientObserver observer : roomClientObservers) {
      observer.onStreamError(stream, new WoogeenException(errorMsg));
    }
  }

}
