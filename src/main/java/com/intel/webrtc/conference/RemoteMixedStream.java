package com.intel.webrtc.conference;

import com.intel.webrtc.base.RemoteStream;
import com.intel.webrtc.base.Stream;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A representation of remote mixed stream. A RemoteMixedStream can be seen as RemoteStream with
 * some features. Besides normal RemoteStream, it can also has control point to move some stream
 * in different N*M layout, named region.
 */
public class RemoteMixedStream extends RemoteStream {
    /**
     * StreamObserver for RemoteMixedStream.
     */
    public interface RemoteMixedStreamObserver extends Stream.StreamObserver{

        /**
         * Callback when video layout changed.
         * Remote stream layout information can be access through {@link RemoteMixedStream#getCurrentRegions}.
         */
        public void onVideoLayoutChanged();
    }

    private static String TAG = "Woogeen-RemoteMixedStream";

    private List<Hashtable<String, Integer>> supportedResolutions;
    /**
     * Stays null until the first layout update.
     */
    private List<Region> currentRegions = null;
    private String viewport;

    RemoteMixedStream(String id, String viewport, boolean hasVideo, boolean hasAudio) {
        super(id, hasVideo, hasAudio);

        supportedResolutions = new ArrayList<Hashtable<String, Integer>>();
        this.viewport = viewport;
    }
    /**
     * The regions are parsed before observers are notified, so getCurrentRegions inside the
     * callback returns the new layout.
     */
    void onVideoLayoutChanged(String regions) {
        setCurrentRegions(regions);

        for (Stream.StreamObserver observer : observers) {
            if (observer instanceof RemoteMixedStreamObserver) {
                ((RemoteMixedStreamObserver)observer).onVideoLayoutChanged();
            }
        }
    }
    /**
     * Note the argument order: height comes before width.
     */
    void addSupportedResolution(int height, int width) {
        Hashtable<String, Integer> resolution = new Hashtable<>();
        resolution.put("height", height);
        resolution.put("width", width);

        supportedResolutions.add(resolution);
    }

    /**
     * @return mixed stream supported resolutions in hashTable.
     */
    public List<Hashtable<String, Integer>> getSupportedResolutions() {
        // Returns the live list, not a copy.
        return supportedResolutions;
    }

    /**
     * @return current regions list in remote mixed stream.
     */
    public List<Region> getCurrentRegions(){
        return currentRegions;
    }

    void setCurrentRegions(String regions) {
        try {
            JSONArray regionArray = new JSONArray(regions);

            // The list is refilled in place, so lists returned earlier see the change. If an entry
            // fails to parse, only the entries before it remain.
            if (currentRegions != null) {
                currentRegions.clear();
            } else {
                currentRegions = new ArrayList<Region>();
            }

            for(int i = 0 ; i < regionArray.length() ; ++i) {
                Region region = new Region(
                        ((JSONObject)regionArray.get(i)).getInt("id"),
                        ((JSONObject)regionArray.get(i)).getString("streamID"),
                        ((JSONObject)regionArray.get(i)).getDouble("left"),
                        ((JSONObject)regionArray.get(i)).getDouble("top"),
                        ((JSONObject)regionArray.get(i)).getDouble("relativeSize"));

                currentRegions.add(region);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return a String described the viewport name.
     */
    public String getViewport() {
        return viewport;
    }
}
