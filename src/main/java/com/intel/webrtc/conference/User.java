/*
 * Builds a conference user's name, role, id and optional permissions from a JSON object. Keys that
 * are absent keep their defaults. Any JSONException is rethrown as a WoogeenException that carries
 * only the original message.
 */
package com.intel.webrtc.conference;

import com.intel.webrtc.base.WoogeenException;

import org.json.JSONException;
import org.json.JSONObject;

public final class User {

    /**
     * Stays null unless the JSON had a "permissions" key.
     */
    private Permission permission;
    /**
     * Each string field defaults to empty when its key is missing.
     */
    private String role = "";
    private String name = "";
    private String id = "";

    /**
     * Inner class built only from a "permissions" object, with every flag false until the JSON
     * sets it.
     */
    public final class Permission {
        private boolean subscribe = false;
        private boolean record = false;
        private boolean audioPublish = false;
        private boolean videoPublish = false;
        private boolean screenPublish = false;
        private boolean dataPublish = false;

        Permission(JSONObject obj) throws WoogeenException {
            try {
                if (obj.has("subscribe"))
                    subscribe = obj.getBoolean("subscribe");
                if (obj.has("record"))
                    record = obj.getBoolean("record");
                if (obj.has("publish")) {
                    // "publish" is either a single boolean or an object of per-media flags
                    if (obj.getString("publish").equals("true")
                            || obj.getString("publish").equals("false")) {
                        audioPublish = obj.getBoolean("publish");
                        videoPublish = obj.getBoolean("publish");
                        screenPublish = obj.getBoolean("publish");
                        dataPublish = obj.getBoolean("publish");
                    } else {
                        // In object form every medium starts allowed, so listed keys only narrow
                        // it. For example, {"video":false} leaves audio, screen and data true and
                        // makes only video false.
                        audioPublish = true;
                        videoPublish = true;
                        screenPublish = true;
                        dataPublish = true;
                        JSONObject publishObj = obj.getJSONObject("publish");
                        if (publishObj.has("audio"))
                            audioPublish = publishObj.getBoolean("audio");
                        if (publishObj.has("screen"))
                            screenPublish = publishObj.getBoolean("screen");
                        if (publishObj.has("video"))
                            videoPublish = publishObj.getBoolean("video");
                        if (publishObj.has("data"))
                            dataPublish = publishObj.getBoolean("data");
                    }
                }
            } catch (JSONException e) {
                // A value of the wrong type, such as a non-object "publish", ends up here.
                throw new WoogeenException(e.getLocalizedMessage());
            }
        }

        public boolean canSubscribe() {
            return subscribe;
        }

        public boolean canRecord() {
            return record;
        }

        /**
         * True when at least one medium may be published, so the video-only example above still
         * returns true.
         */
        public boolean canPublish() {
            return screenPublish || audioPublish || videoPublish
                    || dataPublish;
        }
    }

    public User(JSONObject obj) throws WoogeenException {
        try {
            if (obj.has("name"))
                name = obj.getString("name");
            if (obj.has("role"))
                role = obj.getString("role");
            if (obj.has("id"))
                id = obj.getString("id");
            if (obj.has("permissions"))
                permission = new Permission(obj.getJSONObject("permissions"));
        } catch (JSONException e) {
            throw new WoogeenException(e.getLocalizedMessage());
        }
    }

    /**
     * Returns null when the JSON had no "permissions", so callers must check before use.
     */
    public Permission getPermission() {
        return permission;
    }

    public String getRole() {
        return role;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
