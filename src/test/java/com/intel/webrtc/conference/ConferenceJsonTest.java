/*
 * Builds User, Service, Room and mixed-stream layout objects from inline JSON, written in
 * org.json's lenient syntax with unquoted keys and single quotes. The first test checks field
 * values, defaults for absent keys, skipping of null list entries, and in-place refresh of regions
 * with observer notification. The second checks that a wrong value type or a missing required key
 * raises WoogeenException.
 */
package com.intel.webrtc.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.intel.webrtc.base.WoogeenException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** User / Room / Service / Region parsed from the conference server's JSON. */
@RunWith(RobolectricTestRunner.class)
public class ConferenceJsonTest {

    @Test
    public void userRoomServiceRegionFromJson() throws Exception {
        // In the permissions, publish sets audio, video and screen to false and leaves data out.
        User u = new User(new JSONObject("{id:'u1',name:'Ann',role:'presenter',permissions:"
                + "{subscribe:true,publish:{audio:false,video:false,screen:false}}}"));
        assertEquals("u1", u.getId());
        assertEquals("Ann", u.getName());
        assertEquals("presenter", u.getRole());
        assertTrue(u.getPermission().canSubscribe());
        assertFalse(u.getPermission().canRecord());
        assertTrue("data, left out of the publish object, is allowed", u.getPermission().canPublish());
        // publish given as false instead of an object turns publishing off altogether.
        assertFalse(new User(new JSONObject("{permissions:{publish:false}}")).getPermission().canPublish());
        User bare = new User(new JSONObject("{id:'u2'}"));
        // A missing name defaults to an empty string, and missing permissions to null.
        assertEquals("", bare.getName());
        assertNull(bare.getPermission());

        Service s = new Service(new JSONObject(
                "{_id:'s1',name:'svc',key:'k',rooms:[{_id:'r1',name:'one'},null,{_id:'r2',name:'two'}]}"));
        assertEquals("s1", s.getId());
        assertEquals("k", s.getKey());
        // The null in rooms is skipped, so the list holds two rooms and r2 sits at index 1.
        assertEquals(2, s.getRooms().size());
        assertEquals("r2", s.getRooms().get(1).getId());
        assertEquals("two", s.getRooms().get(1).getName());

        RemoteMixedStream mixed = new RemoteMixedStream("mix", "common", true, true);
        final List<Integer> seen = new ArrayList<>();
        mixed.addObserver(new RemoteMixedStream.RemoteMixedStreamObserver() {
            @Override
            public void onVideoLayoutChanged() {
                // Records the region count at each notification, or 0 if no regions have been
                // parsed yet.
                seen.add(mixed.getCurrentRegions() == null ? 0 : mixed.getCurrentRegions().size());
            }
        });
        // Region keys: streamID maps to getStreamId, and left, top and relativeSize map to
        // doubles.
        mixed.onVideoLayoutChanged("[{id:1,streamID:'a',left:0,top:0,relativeSize:1},"
                + "{id:2,streamID:'b',left:0.5,top:0.25,relativeSize:0.5}]");
        List<Region> regions = mixed.getCurrentRegions();
        assertEquals(2, regions.size());
        Region r = regions.get(1);
        assertEquals(2, r.getId());
        assertEquals("b", r.getStreamId());
        assertEquals(0.5, r.getLeft(), 0);
        assertEquals(0.25, r.getTop(), 0);
        assertEquals(0.5, r.getRelativeSize(), 0);
        mixed.onVideoLayoutChanged("[{id:3,streamID:'c',left:0,top:0,relativeSize:1}]");
        // The second layout reuses the same list after clearing it, so the earlier reference now
        // sees the single new region.
        assertSame("refilled in place", regions, mixed.getCurrentRegions());
        assertEquals("c", regions.get(0).getStreamId());
        assertEquals(1, regions.size());
        assertEquals("observers hear of a change once it is parsed", "[2, 1]", seen.toString());
    }

    @Test
    public void malformedJsonIsRefused() {
        assertThrows(WoogeenException.class,
                () -> new User(new JSONObject("{id:'u',permissions:{subscribe:'maybe'}}")));
        // A room with an _id but no name is refused.
        assertThrows(WoogeenException.class, () -> new Room(new JSONObject("{_id:'r'}")));
        // One room without an id fails the whole service, whereas a null entry is simply skipped.
        assertThrows(WoogeenException.class, () -> new Service(new JSONObject(
                "{_id:'s',name:'n',key:'k',rooms:[{_id:'r1',name:'one'},{name:'no id'}]}")));
    }
}
