/*
 * Feeds audio from an app-supplied generator, obtained from WebRtcAudioUtils, into native code in
 * 10 ms chunks. The constructor checks the generator's format. initRecording then sizes a direct
 * buffer, hands its address to native code and starts a handler thread. startRecording runs a
 * timer every 10 ms that posts fill-and-deliver work to that thread, so initRecording must run
 * first. stopRecording sets a volatile flag, read by the timer and handler threads, and cancels
 * the timer.
 */
package com.intel.webrtc.base;

import android.os.Handler;
import android.os.HandlerThread;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import org.webrtc.voiceengine.WebRtcAudioUtils;

public class WoogeenAudioRecord {
    private static final String TAG = "WoogeenAudioRecord";

    private HandlerThread audioRecordThread;
    private Handler audioRecordThreadHandler;
    private Timer recordingTimer;
    private AudioFrameGeneratorInterface generator;

    private ByteBuffer audioByteBuffer;
    private int channelNumber;
    private int sampleRate;
    private int framesPerBuffer;
    private long nativeAudioRecord;

    private boolean initialized = false;
    private volatile boolean stopped = false;

    WoogeenAudioRecord(long nativeAudioRecord) {
        if (WebRtcAudioUtils.getAudioGenerator() == null) {
            throw new RuntimeException("No Audio Frame Generator");
        }
        this.nativeAudioRecord = nativeAudioRecord;
        generator = WebRtcAudioUtils.getAudioGenerator();
        if (generator.getSampleRate() > 0 && generator.getBitsPerSample() > 0 && generator.getChannelNumber() > 0) {
            sampleRate = generator.getSampleRate();
            channelNumber = generator.getChannelNumber();
            // One buffer holds 10 ms of audio, e.g. 48000 Hz gives 480 frames.
            framesPerBuffer = sampleRate / 100;
        } else {
            throw new RuntimeException("Invalid generator paramter. sample rate:" + generator.getSampleRate()
                    + " bits per sample:" + generator.getBitsPerSample() + " channel number:"
                    + generator.getChannelNumber());
        }
    }

    private int getSampleRate() {
        return sampleRate;
    }

    private int getChannelNumber() {
        return channelNumber;
    }

    private int getBitsPerSample() {
        return generator.getBitsPerSample();
    }

    private int initRecording(int sampleRate, int channels) {
        // With 16 bits and 2 channels a frame is 4 bytes, so 480 frames need a 1920-byte buffer;
        // the size comes from the generator's values, not from the arguments.
        int bytesPerFrame = channelNumber * (generator.getBitsPerSample() / 8);
        audioByteBuffer = ByteBuffer.allocateDirect(bytesPerFrame * framesPerBuffer);
        // The buffer is direct so native code can read it at a fixed address; the address is
        // cached once per session and the generator fills that same buffer each time.
        nativeCacheDirectBufferAddress(audioByteBuffer, nativeAudioRecord);
        // Each session is initialized anew, so the thread of the one before is quit first.
        if (audioRecordThread != null) {
            audioRecordThread.quit();
        }
        audioRecordThread = new HandlerThread("WoogeenAudioRecord");
        audioRecordThread.start();
        audioRecordThreadHandler = new Handler(audioRecordThread.getLooper());
        initialized = true;
        return framesPerBuffer;
    }

    private boolean startRecording() {
        if (!initialized) {
            return false;
        }
        stopped = false;
        recordingTimer = new Timer();
        recordingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!stopped)
                    doRecord();
            }
        }, 0, 10);
        return true;
    }

    private boolean stopRecording() {
        stopped = true;
        // Returns false when no timer is running, e.g. stop without start.
        if (recordingTimer != null) {
            recordingTimer.cancel();
            recordingTimer.purge();
            recordingTimer = null;
        } else {
            return false;
        }
        return true;
    }

    private void doRecord() {
        if (audioRecordThreadHandler == null || stopped) {
            return;
        }
        audioRecordThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is checked again inside the posted task because tasks queued before
                // stopRecording may still run afterwards.
                if (stopped) {
                    return;
                }
                int bytesRead = generator.generateFramesForNext10Ms(audioByteBuffer);
                // Resets the position so the next generator call writes from the start.
                audioByteBuffer.clear();
                nativeDataIsRecorded(bytesRead, nativeAudioRecord);
            }
        });
    }

    private boolean enableBuiltInAEC(boolean enable) {
        return false;
    }

    private boolean enableBuiltInNS(boolean enable) {
        return false;
    }

    private native void nativeCacheDirectBufferAddress(ByteBuffer byteBuffer, long nativeAudioRecord);

    private native void nativeDataIsRecorded(int bytes, long nativeAudioRecord);

    public interface AudioFrameGeneratorInterface {
        int generateFramesForNext10Ms(ByteBuffer byteBuffer);

        int getSampleRate();

        int getBitsPerSample();

        int getChannelNumber();
    }
}
