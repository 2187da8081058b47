/*
 * Describes how the local camera stream is captured. The builder starts from defaults, checks or
 * clamps each setter's value, and build refuses a config with both audio and video off. The
 * resulting object is immutable, and its constructor is package-private, so outside code gets one
 * only through the builder.
 */
package com.bokecc.sskt.base;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 本地流配置
 */

public class LocalStreamConfig {
    public static final int CAMERA_FRONT = 0;
    public static final int CAMERA_BACK = 1;

    /**
     * Retained only in source, so the IntDef guides lint checks on int arguments; the builder does
     * the runtime checking.
     */
    @IntDef({CAMERA_FRONT, CAMERA_BACK})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CameraType{}


    public static final int Resolution_480P = 0;
    public static final int Resolution_720P = 1;

    @IntDef({Resolution_480P, Resolution_720P})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Resolution{}

    /**
     * 摄像头选择
     */
    public final int cameraType;
    public final boolean hasAudio;
    public final boolean hasVideo;
    /**
     * 帧率
     */
    public final int fps;
    /**
     * 音频码率
     */
    public final int audioBitrate;
    /**
     * 视频码率
     */
    public final int videoBitrate;
    /**
     * Either Resolution_480P or Resolution_720P, checked by the builder.
     */
    public final int resolution;

    LocalStreamConfig(int cameraType, boolean hasAudio, boolean hasVideo, int fps, int audioBitrate, int videoBitrate, int resolution) {
        this.cameraType = cameraType;
        this.hasAudio = hasAudio;
        this.hasVideo = hasVideo;
        this.fps = fps;
        this.audioBitrate = audioBitrate;
        this.videoBitrate = videoBitrate;
        this.resolution = resolution;
    }

    /**
     * The defaults are front camera, audio and video on, 15 fps, audio bitrate 100, video bitrate
     * 200 and 720P; every setter returns the builder for chaining.
     */
    public final static class LocalStreamConfigBuilder {
        private int cameraType = CAMERA_FRONT;
        private boolean hasAudio = true;
        private boolean hasVideo = true;
        private int fps = 15;
        private int audioBitrate = 100;
        private int videoBitrate = 200;
        private int resolution = Resolution_720P;

        public LocalStreamConfigBuilder() {

        }

        /**
         * 摄像头选择
         */
        public LocalStreamConfigBuilder cameraType(@CameraType int cameraType) {
            // Invalid values throw at once, since @CameraType is not enforced at runtime.
            if (cameraType != CAMERA_FRONT && cameraType != CAMERA_BACK) {
                throw new IllegalArgumentException("cameraType is illegal");
            }
            this.cameraType = cameraType;
            return this;
        }

        public LocalStreamConfigBuilder hasAudio(boolean hasAudio) {
            this.hasAudio = hasAudio;
            return this;
        }

        public LocalStreamConfigBuilder hasVideo(boolean hasVideo) {
            this.hasVideo = hasVideo;
            return this;
        }

        /**
         * 帧率
         */
        public LocalStreamConfigBuilder fps(int fps) {
            // The frame rate is clamped rather than rejected: fps(10) stores 15, fps(60) stores
            // 30, and fps(24) stays 24.
            if (fps < 15) {
                fps = 15;
            }
            if (fps > 30) {
                fps = 30;
            }
            this.fps = fps;
            return this;
        }

        /**
         * 音频码率
         */
        public LocalStreamConfigBuilder audioBitrate(int bitrate) {
            // Zero passes this check; only negative bitrates throw.
            if (bitrate < 0) {
                throw new IllegalArgumentException("bitrate is illegal");
            }
            this.audioBitrate = bitrate;
            return this;
        }

        /**
         * 视频码率
         */
        public LocalStreamConfigBuilder videoBitrate(int bitrate) {
            // Same rule as the audio bitrate: 0 is accepted and negatives throw.
            if (bitrate < 0) {
                throw new IllegalArgumentException("bitrate is illegal");
            }
            this.videoBitrate = bitrate;
            return this;
        }

        public LocalStreamConfigBuilder resolution(@Resolution int resolution) {
            // Any int other than the two constants throws, for example 2.
            if (resolution != Resolution_480P && resolution != Resolution_720P) {
                throw new IllegalArgumentException("resolution is illegal");
            }
            this.resolution = resolution;
            return this;
        }

        public LocalStreamConfig build() {
            // The check runs at build time, not in the setters, so a state with both off is
            // allowed until build is called.
            if (!hasAudio && !hasVideo) {
                throw new IllegalArgumentException("video and audio for stream parameters are set to false, actually, it needs set at least one parameter as true!");
            }

            return new LocalStreamConfig(this.cameraType,
                    this.hasAudio,
                    this.hasVideo,
                    this.fps, this.audioBitrate,
                    this.videoBitrate,
                    this.resolution);
        }
    }
}
