package com.intel.webrtc.conference;

import com.intel.webrtc.base.WoogeenException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A representation of service.
 */
public final class Service {
    private String name;
    private String id;
    private List<Room> rooms;
    private String key;

    /**
     * Create an instance of Service.
     * @param serviceName
     * Name of service.
     * @param key
     * Key of service.
     */
    public Service(String serviceName, String key){
        // id and rooms stay null with this constructor. setId can fill id later.
        this.name = serviceName;
        this.key = key;
    }

    /**
     * Requires "_id", "name", "key" and "rooms". Null room entries are skipped. Any bad room
     * aborts the whole parse with a WoogeenException.
     */
    public Service(JSONObject service) throws WoogeenException {
        try {
            this.id = service.getString("_id");
            this.name = service.getString("name");
            this.key = service.getString("key");

            this.rooms = new ArrayList<Room>();
            JSONArray rooms = service.getJSONArray("rooms");
            for (int i = 0; i < rooms.length(); i++) {
                if (!rooms.isNull(i)) {
                    JSONObject room = rooms.getJSONObject(i);
                    this.rooms.add(new Room(room));
                }
            }
        } catch (JSONException e) {
            throw new WoogeenException(e.getLocalizedMessage());
        }
    }

    /**
     * Get service id.
     * @return
     * Unique id of current service.
     */
    public String getId(){
        return this.id;
    }
    /**
     * Get name of the service.
     */
    public String getName() {
        return name;
    }
    /**
     * Get current rooms.
     */
    public List<Room> getRooms() {return rooms;}
    /**
     * Get service key.
     */
    public String getKey() {
        return key;
    }

    void setId(String id) {
        this.id = id;
    }
}
