package com.intel.webrtc.base;

/** 
*  @Class Descrition This class contains video and audio codecs that 
*         can be used in WebRTC
*/ 
public class MediaCodec {
    
    /**
    * @Enum Descrition This Enum is defined audio codecs
    */
    public enum AudioCodec {
        /**
         * toString gives the lowercase name, while name() stays uppercase. valueOf("pcmu") throws
         * IllegalArgumentException, so parse with the uppercase form.
         */
        PCMU {
            @Override
            public String toString() {
                return "pcmu";
            }
        },
        OPUS {
            @Override
            public String toString() {

                return "opus";
            }
        },
        PCMA {
            @Override
            public String toString() {

                return "pcma";
            }
        },
        ISAC {
            @Override
            public String toString() {

                return "isac";
            }
        }

    }

    /**
     * @Enum Descrition This Enum is defined video codecs
     */
    public enum VideoCodec {
        /**
         * As with the audio codecs, toString is lowercase and name() is uppercase.
         */
        VP8 {
            @Override
            public String toString() {

                return "vp8";
            }
        },
        VP9 {
            @Override
            public String toString() {

                return "vp9";
            }
        },
        H264 {
            @Override
            public String toString() {

                return "h264";
            }
        };
    }
}
