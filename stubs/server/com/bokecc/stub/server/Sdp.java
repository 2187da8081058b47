/*
 * Stand-in for the conference (MCU) server's media side, which can't be had here: it answers the
 * SDP offers of the org.webrtc stand-in as the shared SDP contract says (same m-sections, the
 * first payload type of each, direction flipped, msid of the subscribed stream when sending).
 */
package com.bokecc.stub.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

final class Sdp {

    private static final AtomicLong SESSION = new AtomicLong(System.nanoTime() & 0xffffffffL);

    private Sdp() {
    }

    /** One m-section of an offer. */
    private static final class Section {
        String kind;
        String mid;
        String direction = "sendrecv";
        String firstPayload;
        String firstRtpmap;
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        Section current = null;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                String[] parts = line.substring(2).split(" ");
                if (parts.length < 4) {
                    throw new IllegalArgumentException("bad m-line: " + line);
                }
                current = new Section();
                current.kind = parts[0];
                current.mid = parts[0];
                current.firstPayload = parts[3];
                sections.add(current);
            } else if (current == null) {
                continue;
            } else if (line.startsWith("a=mid:")) {
                current.mid = line.substring("a=mid:".length());
            } else if (line.equals("a=sendrecv") || line.equals("a=sendonly")
                    || line.equals("a=recvonly") || line.equals("a=inactive")) {
                current.direction = line.substring(2);
            } else if (line.startsWith("a=rtpmap:" + current.firstPayload + " ")) {
                current.firstRtpmap = line;
            }
        }
        if (sections.isEmpty()) {
            throw new IllegalArgumentException("offer has no media section");
        }
        return sections;
    }

    /** True when the offer sends media (a publication), false when it only receives. */
    static boolean sends(String offer) {
        for (Section section : parse(offer)) {
            if (section.direction.equals("sendrecv") || section.direction.equals("sendonly")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The answer to an offer. A sending offer gets "recvonly" sections; a receive-only offer gets
     * "sendonly" sections carrying the media of streamId.
     */
    static String answer(String offer, String streamId) {
        StringBuilder sb = new StringBuilder();
        sb.append("v=0\r\n");
        sb.append("o=- ").append(SESSION.incrementAndGet()).append(" 2 IN IP4 127.0.0.1\r\n");
        sb.append("s=-\r\n");
        sb.append("t=0 0\r\n");
        for (Section section : parse(offer)) {
            sb.append("m=").append(section.kind).append(" 9 UDP/TLS/RTP/SAVPF ")
                    .append(section.firstPayload).append("\r\n");
            sb.append("c=IN IP4 0.0.0.0\r\n");
            sb.append("a=mid:").append(section.mid).append("\r\n");
            if (section.direction.equals("recvonly")) {
                sb.append("a=sendonly\r\n");
                sb.append("a=msid:").append(streamId).append(' ').append(streamId).append('-')
                        .append(section.kind).append("\r\n");
            } else {
                sb.append("a=recvonly\r\n");
            }
            if (section.firstRtpmap != null) {
                sb.append(section.firstRtpmap).append("\r\n");
            }
        }
        return sb.toString();
    }
}
