/*
 * Wraps an application-supplied frame generator or encoder as a local stream. Each constructor
 * copies the source's width and height, wraps the source in a CustomizedVideoCapturer, builds a
 * video source and then a media stream through PCFactory, and starts capture last. close undoes
 * this in reverse: it stops the capturer, disposes the video source and notifies PCFactory before
 * the base close.
 */
package com.intel.webrtc.base;

import org.webrtc.VideoSource;

public class LocalCustomizedStream extends LocalStream {
    private CustomizedVideoCapturer capturer;
    private VideoSource videoSource;

    public LocalCustomizedStream(VideoFrameGeneratorInterface generator, boolean audio) throws WoogeenStreamException {
        if (generator == null) {
            throw new RuntimeException("Null generator");
        }
        resolutionWidth = generator.getWidth();
        resolutionHeight = generator.getHeight();
        capturer = new CustomizedVideoCapturer(generator);
        videoSource = PCFactory.createVideoSource(capturer);
        mediaStream = PCFactory.createMediaStream(videoSource, audio);
        capturer.startCapture(0, 0, 0);
    }

    public LocalCustomizedStream(VideoEncoderInterface encoder, boolean audio) throws WoogeenStreamException {
        if (encoder == null) {
            throw new RuntimeException("Null encoder");
        }
        // The encoder path also needs ClientContext's customized-encoder switch, and fails with a
        // RuntimeException rather than the declared WoogeenStreamException.
        if (!ClientContext.isCustomizedVideoEncoderEnabled()) {
            throw new RuntimeException("Customized video encoder isn't enabled.");
        }
        resolutionWidth = encoder.getWidth();
        resolutionHeight = encoder.getHeight();
        capturer = new CustomizedVideoCapturer(encoder);
        videoSource = PCFactory.createVideoSource(capturer);
        mediaStream = PCFactory.createMediaStream(videoSource, audio);
        capturer.startCapture(0, 0, 0);
    }

    @Override
    public synchronized void close() {
        // If stopCapture is interrupted, the exception is only printed, capturer stays set, and
        // the rest of close still runs.
        if (capturer != null) {
            try {
                capturer.stopCapture();
                capturer = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Clearing each field after release lets a repeated close skip stopping and disposing a
        // second time.
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        PCFactory.onLocalStreamClosed(this);
        super.close();
    }

}
