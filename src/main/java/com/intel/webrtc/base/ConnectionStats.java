/*
 * Turns the reports of one legacy WebRTC stats request into typed fields. The constructor flattens
 * each report's name and value pairs into a map. A VideoBwe report fills videoBandwidthStats. Each
 * ssrc report goes to trackStats, which picks one of four MediaTrackStats subclasses by direction
 * and media type; the fields they share are filled afterwards. toLong parses every number, so a
 * missing or unreadable value reads as 0 rather than marking absence.
 */
package com.intel.webrtc.base;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.StatsReport;

/**
 * Statistics of one peer connection, read from its "VideoBwe" report and its "ssrc" report per
 * sent or received track (legacy stats names; an "ssrc" report id ends in "_send" or "_recv").
 */
public class ConnectionStats {
    /**
     * The time of the first report, or the construction time when the list is empty.
     */
    public Date timeStamp;
    /**
     * Never null; all four figures stay 0 when no VideoBwe report came.
     */
    public VideoBandwidthStats videoBandwidthStats = new VideoBandwidthStats();
    /**
     * One entry per ssrc report, in report order.
     */
    public List<MediaTrackStats> mediaTracksStatsList = new ArrayList<MediaTrackStats>();

    public static class VideoBandwidthStats {
        public long availableReceiveBandwidth;
        public long availableSendBandwidth;
        public long transmitBitrate;
        public long reTransmitBitrate;
    }

    /**
     * Fields shared by all four kinds of track stats, filled by the constructor after trackStats
     * returns.
     */
    public abstract static class MediaTrackStats {
        public String codecName;
        public String id;
        public String trackId;
    }

    /**
     * Whether the sent resolution is currently lowered, and for which reason.
     */
    public class AdaptReason {
        public boolean cpuLimitedResolution;
        public boolean bandwidthLimitedResolution;
    }

    public static class VideoSenderMediaTrackStats extends MediaTrackStats {
        public AdaptReason adaptReason;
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
    }

    public static class VideoReceiverMediaTrackStats extends MediaTrackStats {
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
    }

    public static class AudioSenderMediaTrackStats extends MediaTrackStats {
        public long bytesSent;
        public long packetsSent;
        public long packetsLost;
        public long rtt;
        public int audioInputLevel;
    }

    public static class AudioReceiverMediaTrackStats extends MediaTrackStats {
        public long bytesReceived;
        public long packetsReceived;
        public long packetsLost;
        public long delayEstimatedMs;
        public int audioOutputLevel;
    }

    /**
     * @param reports The "VideoBwe" and "ssrc" reports of one stats request; reports of other types
     *                are skipped. The time stamp is the first report's.
     */
    public ConnectionStats(List<StatsReport> reports) {
        // The report timestamp is a double; the cast drops any fraction.
        timeStamp = reports.isEmpty() ? new Date() : new Date((long) reports.get(0).timestamp);
        for (StatsReport report : reports) {
            // A fresh map per report keeps one report's values out of the next. A name repeated
            // within a report keeps its last value.
            Map<String, String> values = new HashMap<String, String>();
            for (StatsReport.Value value : report.values) {
                values.put(value.name, value.value);
            }
            // If several VideoBwe reports come, the last one's figures remain.
            if (report.type.equals("VideoBwe")) {
                videoBandwidthStats.availableReceiveBandwidth = toLong(values.get("googAvailableReceiveBandwidth"));
                videoBandwidthStats.availableSendBandwidth = toLong(values.get("googAvailableSendBandwidth"));
                videoBandwidthStats.transmitBitrate = toLong(values.get("googTransmitBitrate"));
                videoBandwidthStats.reTransmitBitrate = toLong(values.get("googRetransmitBitrate"));
            } else if (report.type.equals("ssrc")) {
                // An id ending in "_send" counts as sent and any other id as received. A mediaType
                // of "video" counts as video, and anything else, missing included, as audio. For
                // example, an id ending "_send" with mediaType "audio" gives
                // AudioSenderMediaTrackStats.
                MediaTrackStats stats = trackStats(report.id.endsWith("_send"),
                        "video".equals(values.get("mediaType")), values);
                // The shared fields are set here once for whichever subclass came back.
                stats.codecName = values.get("googCodecName");
                stats.id = report.id;
                stats.trackId = values.get("googTrackId");
                mediaTracksStatsList.add(stats);
            }
        }
    }

    private MediaTrackStats trackStats(boolean sent, boolean video, Map<String, String> values) {
        // Checked in this order: sent video, sent audio, received video, and otherwise received
        // audio.
        if (sent && video) {
            VideoSenderMediaTrackStats stats = new VideoSenderMediaTrackStats();
            stats.adaptReason = new AdaptReason();
            stats.adaptReason.cpuLimitedResolution = "true".equals(values.get("googCpuLimitedResolution"));
            stats.adaptReason.bandwidthLimitedResolution = "true".equals(values.get("googBandwidthLimitedResolution"));
            // The (int) casts narrow the parsed long for counts and frame figures.
            stats.adaptChanges = (int) toLong(values.get("googAdaptationChanges"));
            stats.bytesSent = toLong(values.get("bytesSent"));
            stats.packetsSent = toLong(values.get("packetsSent"));
            stats.packetsLost = toLong(values.get("packetsLost"));
            stats.firsReceived = toLong(values.get("googFirsReceived"));
            stats.plisReceived = toLong(values.get("googPlisReceived"));
            // The field name differs from the stats key, which is googNacksReceived.
            stats.naksReceived = toLong(values.get("googNacksReceived"));
            stats.frameWidthSent = (int) toLong(values.get("googFrameWidthSent"));
            stats.frameHeightSent = (int) toLong(values.get("googFrameHeightSent"));
            stats.frameRateSent = (int) toLong(values.get("googFrameRateSent"));
            stats.rtt = toLong(values.get("googRtt"));
            return stats;
        } else if (sent) {
            AudioSenderMediaTrackStats stats = new AudioSenderMediaTrackStats();
            stats.bytesSent = toLong(values.get("bytesSent"));
            stats.packetsSent = toLong(values.get("packetsSent"));
            stats.packetsLost = toLong(values.get("packetsLost"));
            stats.rtt = toLong(values.get("googRtt"));
            stats.audioInputLevel = (int) toLong(values.get("audioInputLevel"));
            return stats;
        } else if (video) {
            VideoReceiverMediaTrackStats stats = new VideoReceiverMediaTrackStats();
            stats.bytesReceived = toLong(values.get("bytesReceived"));
            stats.packetsReceived = toLong(values.get("packetsReceived"));
            stats.packetsLost = toLong(values.get("packetsLost"));
            stats.firsSent = toLong(values.get("googFirsSent"));
            stats.naksSent = toLong(values.get("googNacksSent"));
            stats.plisSent = toLong(values.get("googPlisSent"));
            stats.frameWidthReceived = (int) toLong(values.get("googFrameWidthReceived"));
            stats.frameHeightReceived = (int) toLong(values.get("googFrameHeightReceived"));
            stats.frameRateReceived = (int) toLong(values.get("googFrameRateReceived"));
            stats.frameRateOutput = (int) toLong(values.get("googFrameRateOutput"));
            stats.currentDelayMs = toLong(values.get("googCurrentDelayMs"));
            return stats;
        }
        // Reached only for a received track that is not video.
        AudioReceiverMediaTrackStats stats = new AudioReceiverMediaTrackStats();
        stats.bytesReceived = toLong(values.get("bytesReceived"));
        stats.packetsReceived = toLong(values.get("packetsReceived"));
        stats.packetsLost = toLong(values.get("packetsLost"));
        // googJitterBufferMs is the buffer part of it; googCurrentDelayMs is the whole delay.
        stats.delayEstimatedMs = toLong(values.get(values.containsKey("googCurrentDelayMs")
                ? "googCurrentDelayMs" : "googJitterBufferMs"));
        // Parsed like every other figure, so a missing level reads as 0.
        stats.audioOutputLevel = (int) toLong(values.get("audioOutputLevel"));
        return stats;
    }

    // A missing or non-numeric value counts as 0.
    private static long toLong(String value) {
        // Null means the key was absent from the report's map.
        if (value == null) {
            return 0;
        }
        try {
            // Parsed as a double so decimal text such as "12.7" gives 12, truncated toward zero.
            // "NaN" casts to 0, and text that does not parse, such as "true", also gives 0.
            return (long) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
