/*
 * Copies a WebRTC ConnectionStats snapshot into plain public fields. The constructor takes the
 * timestamp and the video bandwidth figures and keeps the raw stats and track list. It then calls
 * initTrackStatses, which turns each track entry into one of four inner stats classes chosen by
 * its runtime type. The inner classes are non-static, so creating them needs this wrapper, and the
 * video sender class reads connectionStats from it.
 */
package com.bokecc.sskt.base;

import com.intel.webrtc.base.ConnectionStats;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConnectionStatsWrapper {
    /**
     * Snapshot time, taken from the library stats.
     */
    public Date timeStamp;
    public long availableReceiveBandwidth = 0;
    public long availableSendBandwidth = 0;
    public long transmitBitrate = 0;
    public long reTransmitBitrate = 0;
    /**
     * Converted track entries, rebuilt by initTrackStatses in the same order as trackStatsList.
     */
    public List<MediaTrackStats> trackStatses;
    /**
     * Raw track list from the library; initTrackStatses walks this list.
     */
    public List<ConnectionStats.MediaTrackStats> trackStatsList;

    public ConnectionStats connectionStats;

    /**
     * These receive counters are overwritten for each video receiver track found. After conversion
     * they hold the values of the last such track, and they stay 0 when there is none.
     */
    public long bytesReceived = 0;
    public long packetsReceived = 0;
    public long packetsLost = 0;
    public long firsSent = 0;
    public long naksSent = 0;
    public long plisSent = 0;
    public int frameWidthReceived = 0;
    public int frameHeightReceived = 0;
    public int frameRateReceived = 0;
    public int frameRateOutput = 0;
    public long currentDelayMs = 0;

    ConnectionStatsWrapper(ConnectionStats connectionStats) {
        this.timeStamp = connectionStats.timeStamp;
        // Bandwidth and bitrate figures come only from the video bandwidth block of the stats.
        this.availableReceiveBandwidth = connectionStats.videoBandwidthStats.availableReceiveBandwidth;
        this.availableSendBandwidth = connectionStats.videoBandwidthStats.availableSendBandwidth;
        this.transmitBitrate = connectionStats.videoBandwidthStats.transmitBitrate;
        this.reTransmitBitrate = connectionStats.videoBandwidthStats.reTransmitBitrate;
        // Assignment keeps a reference, so this is the same list object the library stats hold.
        this.trackStatsList = connectionStats.mediaTracksStatsList;

        // Must be assigned before initTrackStatses, because VideoSenderMediaTrackStats builds its
        // AdaptReason through this field; with the order reversed, that construction would fail
        // with a NullPointerException.
        this.connectionStats = connectionStats;

        initTrackStatses();
    }

    /**
     * Replaces trackStatses with a fresh list on each call, so repeated calls do not duplicate
     * entries. For example, three raw tracks (one video sender and two audio receivers) yield
     * three entries of those classes.
     */
    public void initTrackStatses() {
        MediaTrackStats ts;
        trackStatses = new ArrayList<>();
        // Each raw entry produces one converted entry, matched on its class: video receiver, video
        // sender, audio sender, and otherwise audio receiver.
        for (ConnectionStats.MediaTrackStats trackStats : this.trackStatsList) {
            // Video receiver values go into the wrapper's own top-level fields, where the last
            // such track wins.
            if (trackStats instanceof ConnectionStats.VideoReceiverMediaTrackStats) {
                ts = new VideoReceiverMediaTrackStats();
                bytesReceived = ((ConnectionStats.VideoReceiverMediaTrackStats) trackStats).bytesReceived;
                packetsReceived = ((ConnectionStats.VideoReceiverMediaTrackStats) trackStats).packetsReceived;
                packetsLost = ((ConnectionStats.VideoReceiverMediaTrackStats) trackStats).packetsLost;
                firsSent = ((ConnectionStats.VideoReceiverMediaTrackStats) trackStats).firsSent;
                naksSent = ((ConnectionStats.VideoReceiverMediaTrackStats) trackStats).naksSent;
                plisSent = ((ConnectionStats.VideoReceiverMediaTrackStats) trackStats).plisSent;
                frameWidthReceived = ((ConnectionStats.VideoReceiverMediaTrackStats) trackStats).frameWidthReceived;
                frameHeightReceived = ((ConnectionStats.VideoReceiverMediaTrackStats) trackStats).frameHeightReceived;
                frameRateReceived = ((ConnectionStats.VideoReceiverMediaTrackStats) trackStats).frameRateReceived;
                frameRateOutput = ((ConnectionStats.VideoReceiverMediaTrackStats) trackStats).frameRateOutput;
                currentDelayMs = ((ConnectionStats.VideoReceiverMediaTrackStats) trackStats).currentDelayMs;
            } else if (trackStats instanceof ConnectionStats.VideoSenderMediaTrackStats) {
                ts = new VideoSenderMediaTrackStats();
                ((VideoSenderMediaTrackStats)ts).adaptReason = ((ConnectionStats.VideoSenderMediaTrackStats) trackStats).adaptReason;
                ((VideoSenderMediaTrackStats)ts).adaptChanges = ((ConnectionStats.VideoSenderMediaTrackStats) trackStats).adaptChanges;
                ((VideoSenderMediaTrackStats)ts).bytesSent = ((ConnectionStats.VideoSenderMediaTrackStats) trackStats).bytesSent;
                ((VideoSenderMediaTrackStats)ts).packetsSent = ((ConnectionStats.VideoSenderMediaTrackStats) trackStats).packetsSent;
                ((VideoSenderMediaTrackStats)ts).packetsLost = ((ConnectionStats.VideoSenderMediaTrackStats) trackStats).packetsLost;
                ((VideoSenderMediaTrackStats)ts).firsReceived = ((ConnectionStats.VideoSenderMediaTrackStats) trackStats).firsReceived;
                ((VideoSenderMediaTrackStats)ts).plisReceived = ((ConnectionStats.VideoSenderMediaTrackStats) trackStats).plisReceived;
                ((VideoSenderMediaTrackStats)ts).naksReceived = ((ConnectionStats.VideoSenderMediaTrackStats) trackStats).naksReceived;
                ((VideoSenderMediaTrackStats)ts).frameWidthSent = ((ConnectionStats.VideoSenderMediaTrackStats) trackStats).frameWidthSent;
                ((VideoSenderMediaTrackStats)ts).frameHeightSent = ((ConnectionStats.VideoSenderMediaTrackStats) trackStats).frameHeightSent;
                ((VideoSenderMediaTrackStats)ts).frameRateSent = ((ConnectionStats.VideoSenderMediaTrackStats) trackStats).frameRateSent;
                ((VideoSenderMediaTrackStats)ts).rtt = ((ConnectionStats.VideoSenderMediaTrackStats) trackStats).rtt;
            } else if (trackStats instanceof ConnectionStats.AudioSenderMediaTrackStats) {
                ts = new AudioSenderMediaTrackStats();
                ((AudioSenderMediaTrackStats)ts).bytesSent = ((ConnectionStats.AudioSenderMediaTrackStats) trackStats).bytesSent;
                ((AudioSenderMediaTrackStats)ts).packetsSent = ((ConnectionStats.AudioSenderMediaTrackStats) trackStats).packetsSent;
                ((AudioSenderMediaTrackStats)ts).packetsLost = ((ConnectionStats.AudioSenderMediaTrackStats) trackStats).packetsLost;
                ((AudioSenderMediaTrackStats)ts).rtt = ((ConnectionStats.AudioSenderMediaTrackStats) trackStats).rtt;
                ((AudioSenderMediaTrackStats)ts).audioInputLevel = ((ConnectionStats.AudioSenderMediaTrackStats) trackStats).audioInputLevel;
            } else {
                ts = new AudioReceiverMediaTrackStats();
                ((AudioReceiverMediaTrackStats)ts).bytesReceived = ((ConnectionStats.AudioReceiverMediaTrackStats) trackStats).bytesReceived;
                ((AudioReceiverMediaTrackStats)ts).packetsReceived = ((ConnectionStats.AudioReceiverMediaTrackStats) trackStats).packetsReceived;
                ((AudioReceiverMediaTrackStats)ts).packetsLost = ((ConnectionStats.AudioReceiverMediaTrackStats) trackStats).packetsLost;
                ((AudioReceiverMediaTrackStats)ts).delayEstimatedMs = ((ConnectionStats.AudioReceiverMediaTrackStats) trackStats).delayEstimatedMs;
                ((AudioReceiverMediaTrackStats)ts).audioOutputLevel = ((ConnectionStats.AudioReceiverMediaTrackStats) trackStats).audioOutputLevel;
            }
            // The common identifiers are set after the branch, so every converted type gets them.
            ts.codecName = trackStats.codecName;
            ts.id = trackStats.id;
            ts.trackId = trackStats.trackId;
            trackStatses.add(ts);
        }
    }

    /**
     * Shared identity fields for every converted track; the class is abstract, so only the four
     * subclasses are created.
     */
    public abstract class MediaTrackStats {
        public String codecName;
        public String id;
        public String trackId;
    }

    /**
     * Outbound video track figures, including the adaptation reason and its change count, sent
     * frame size and rate, and round-trip time.
     */
    public class VideoSenderMediaTrackStats extends MediaTrackStats {
        public ConnectionStats.AdaptReason adaptReason;
        public int adaptChanges;
        public long bytesSent;
        public long packetsSent;
        public long packetsLost;
        public long firsReceived;
        public long plisReceived;
        public long naksReceived;
        public int frameWidthSent;
        public int frameHeightSent;
        public int frameRateSent;
        public long rtt;

        /**
         * The default AdaptReason is created through the outer wrapper's connectionStats, because
         * AdaptReason is an inner class of ConnectionStats, so this constructor requires that
         * field to be set.
         */
        public VideoSenderMediaTrackStats(){
            adaptReason = connectionStats.new AdaptReason();
            adaptChanges = 0;
            bytesSent = 0;
            packetsSent = 0;
            packetsLost = 0;
            firsReceived = 0;
            plisReceived = 0;
            naksReceived = 0;
            frameWidthSent = 0;
            frameHeightSent = 0;
            frameRateSent = 0;
            rtt = 0;
        }
    }

    /**
     * Inbound video track figures, using the same names as the wrapper's top-level receive fields.
     */
    public class VideoReceiverMediaTrackStats extends MediaTrackStats {
        public long bytesReceived;
        public long packetsReceived;
        public long packetsLost;
        public long firsSent;
        public long naksSent;
        public long plisSent;
        public int frameWidthReceived;
        public int frameHeightReceived;
        public int frameRateReceived;
        public int frameRateOutput;
        public long currentDelayMs;

        /**
         * The zeroes are written explicitly, although Java already defaults numeric fields to 0.
         */
        public VideoReceiverMediaTrackStats() {
            bytesReceived = 0;
            packetsReceived = 0;
            packetsLost = 0;
            firsSent = 0;
            naksSent = 0;
            plisSent = 0;
            frameWidthReceived = 0;
            frameHeightReceived = 0;
            frameRateReceived = 0;
            frameRateOutput = 0;
            currentDelayMs = 0;
        }
    }

    /**
     * Outbound audio track figures, including the capture input level.
     */
    public class AudioSenderMediaTrackStats extends MediaTrackStats {
        public long bytesSent;
        public long packetsSent;
        public long packetsLost;
        public long rtt;
        public int audioInputLevel;

        public AudioSenderMediaTrackStats() {
            bytesSent = 0;
            packetsSent = 0;
            packetsLost = 0;
            rtt = 0;
            audioInputLevel = 0;
        }
    }

    /**
     * Inbound audio track figures, with estimated delay and playback output level.
     */
    public class AudioReceiverMediaTrackStats extends MediaTrackStats {
        public long bytesReceived;
        public long packetsReceived;
        public long packetsLost;
        public long delayEstimatedMs;
        public int audioOutputLevel;

        public AudioReceiverMediaTrackStats() {
            bytesReceived = 0;
            packetsReceived = 0;
            packetsLost = 0;
            delayEstimatedMs = 0;
            audioOutputLevel = 0;
        }
    }
}
