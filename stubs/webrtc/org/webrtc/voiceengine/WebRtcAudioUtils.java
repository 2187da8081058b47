/*
 * Stand-in for the customised WebRTC Android library: a plain replacement, because no registry
 * serves that library and its native engine cannot run on the JVM.
 * It keeps the audio frame generator that WoogeenAudioRecord reads.
 */
package org.webrtc.voiceengine;

import com.intel.webrtc.base.WoogeenAudioRecord;

public class WebRtcAudioUtils {
    private static WoogeenAudioRecord.AudioFrameGeneratorInterface audioGenerator;

    public static synchronized void setAudioGenerator(WoogeenAudioRecord.AudioFrameGeneratorInterface generator) {
        audioGenerator = generator;
    }

    public static synchronized WoogeenAudioRecord.AudioFrameGeneratorInterface getAudioGenerator() {
        return audioGenerator;
    }
}
