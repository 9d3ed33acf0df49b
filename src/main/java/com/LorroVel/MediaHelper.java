/*
 * Encodes frames into an H.264 MP4 file using one MediaCodec encoder and one MediaMuxer, both held
 * in a static shared instance, so only one session runs at a time. mediaStart configures and
 * starts the encoder and opens the output file. For each frame, mediaStartAppendFrame reserves an
 * input buffer and mediaAppendFrame fills it through the native mediaFillAppendingFrame and queues
 * it. mediaFinishFrame queues end-of-stream into a reserved buffer instead. mediaUpdateOutput
 * drains encoded output into the muxer, and on end-of-stream it releases everything and raises the
 * done flag.
 */
package com.LorroVel;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MediaHelper {
    // Frames per second, used for the bit rate, the declared frame rate and every presentation
    // timestamp.
    static final int mFPS = 30;
    // Holds all session state, and every static method reads and writes its fields.
    static MediaHelper instance = new MediaHelper();

    MediaCodec mediaCodec = null;
    MediaMuxer muxer = null;
    // Index of the input buffer reserved by mediaStartAppendFrame, or -1 when none is reserved, so
    // at most one buffer is held between reserving and queueing.
    int activeInputBuffer = -1;
    // Count of frames queued so far, which drives the timestamps.
    long frameCounter = 0;
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    // Set only when the encoder reports its output format and the muxer adds the track.
    int trackIndex = -1;
    // Raised after end-of-stream output has been drained, and cleared again by mediaRelease.
    boolean isDone = false;

    // Writes the frame for the given texture id into dest and returns how many bytes
    // mediaAppendFrame queues.
    public static native int mediaFillAppendingFrame(ByteBuffer dest, long globalTextureId);

    // Returns 0 on success, 1 if the encoder cannot be created, 2 if the output file cannot be
    // opened, and 3 for any other throwable. On code 2 the started encoder stays in instance until
    // mediaRelease.
    public static int mediaStart(int width, int height, String videoPath) {
        try {
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // Bits per second from pixel count, 0.32 bits per pixel per frame at mFPS: 1280x720 gives
            // 32*921600*30/100 = 8847360. The int product overflows for very large frames.
            int bitRate = 32 * width * height * mFPS / 100;
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            // The I-frame interval is given in seconds, so a key frame comes about every 10
            // seconds.
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

            String selectedEncoder = null;
            // On API 21 and later the platform matches the whole format. On older devices, or when
            // nothing matches, selectCodec scans the list. If that scan also finds nothing,
            // getName throws on null, which is reported as code 3.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                selectedEncoder = new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(mediaFormat);
            }
            if (selectedEncoder == null) {
                MediaCodecInfo selectedCodecInfo = selectCodec(MediaFormat.MIMETYPE_VIDEO_AVC);
                selectedEncoder = selectedCodecInfo.getName();
            }
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFPS);

            try {
                instance.mediaCodec = MediaCodec.createByCodecName(selectedEncoder);
            } catch (IOException e) {
                return 1;
            }

            instance.mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            instance.mediaCodec.start();

            try {
                instance.muxer = new MediaMuxer(videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } catch (IOException e) {
                return 2;
            }
        } catch (Throwable e) {
            return 3;
        }

        return 0;
    }

    // Returns false if a buffer is already reserved or if none frees up within the 10 microsecond
    // timeout.
    public static boolean mediaStartAppendFrame() {
        try {
            if (instance.activeInputBuffer >= 0) {
                return false;
            }

            final int timeout = 10;
            int inputBufferId = instance.mediaCodec.dequeueInputBuffer(timeout);
            if (inputBufferId < 0) {
                return false;
            }
            instance.activeInputBuffer = inputBufferId;
        } catch (Throwable e) {
            return false;
        }

        return true;
    }

    // Needs a buffer reserved by mediaStartAppendFrame, and otherwise returns false without
    // touching the encoder.
    public static boolean mediaAppendFrame(long globalTextureId) {
        try {
            int inputBufferId = instance.activeInputBuffer;
            if (inputBufferId < 0) {
                return false;
            }

            ByteBuffer inputBuffer = instance.mediaCodec.getInputBuffer(inputBufferId);
            int streamLength = mediaFillAppendingFrame(inputBuffer, globalTextureId);

            // The pre-increment puts the first frame at 1000000/30 = 33333 us and the second at
            // 66666 us. frameCounter is a long, so the product does not overflow int.
            long presentationTimeUs = (++instance.frameCounter * 1000000) / mFPS;
            int flags = 0;

            instance.mediaCodec.queueInputBuffer(instance.activeInputBuffer, 0, streamLength, presentationTimeUs, flags);

            instance.activeInputBuffer = -1;
        } catch (Throwable e) {
            return false;
        }

        return true;
    }

    // Queues an empty end-of-stream buffer into the reserved slot, so mediaStartAppendFrame must
    // have succeeded first.
    public static boolean mediaFinishFrame() {
        try {
            int inputBufferId = instance.activeInputBuffer;
            if (inputBufferId < 0) {
                return false;
            }

            // No increment here, so the end-of-stream marker shares the last frame's time, for
            // example 100000 us after three frames.
            long presentationTimeUs = (instance.frameCounter * 1000000) / mFPS;
            int flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            instance.mediaCodec.queueInputBuffer(inputBufferId, 0, 0, presentationTimeUs, flags);

            instance.activeInputBuffer = -1;
        } catch (Throwable e) {
            return false;
        }

        return true;
    }

    // Loops until no output arrives within 10 microseconds. It returns true even when nothing was
    // drained, and false only on an unknown negative index or a throwable.
    public static boolean mediaUpdateOutput() {
        try {
            while (true) {
                final int timeout = 10;
                int outputBufferId = instance.mediaCodec.dequeueOutputBuffer(instance.bufferInfo, timeout);

                if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    break;
                }

                if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not expected for an encoder
                    break;
                }

                if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen before receiving buffers, and should only happen once
                    MediaFormat newFormat = instance.mediaCodec.getOutputFormat();
                    // The muxer accepts samples only after the track is added and it is started,
                    // and the track needs the format the encoder reports here.
                    instance.trackIndex = instance.muxer.addTrack(newFormat);
                    instance.muxer.start();
                    continue;
                }

                if (outputBufferId < 0) {
                    return false;
                }

                // Empty buffers, such as a bare end-of-stream, are not written but are still
                // released below.
                if (instance.bufferInfo.size > 0) {
                    ByteBuffer outputBuffer = instance.mediaCodec.getOutputBuffer(outputBufferId);
                    instance.muxer.writeSampleData(instance.trackIndex, outputBuffer, instance.bufferInfo);
                }
                // Returns the buffer to the encoder. Without this, the encoder runs out of output
                // buffers.
                instance.mediaCodec.releaseOutputBuffer(outputBufferId, false);

                if ((instance.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // mediaRelease clears isDone, so the flag is raised only after it.
                    mediaRelease();
                    instance.isDone = true;
                    break;
                }
            }
        } catch (Throwable e) {
            return false;
        }

        return true;
    }

    // Stopping the muxer finalizes the MP4 file. Errors are swallowed, and a failed stop still
    // releases, so the state fields are always reset and the next session starts clean.
    public static void mediaRelease() {
        try {
            if (instance.mediaCodec != null) {
                // stop can throw when the codec never started, and release still has to run after
                // it.
                try { instance.mediaCodec.stop(); } catch (Throwable e) { }
                instance.mediaCodec.release();
                instance.mediaCodec = null;
            }
            if (instance.muxer != null) {
                try { instance.muxer.stop(); } catch (Throwable e) { }
                instance.muxer.release();
                instance.muxer = null;
            }
        } catch (Throwable e) {
        }

        instance.activeInputBuffer = -1;
        instance.frameCounter = 0;
        instance.trackIndex = -1;
        instance.isDone = false;
    }

    // True from the final drain until the next mediaRelease. mediaStart does not reset it.
    public static boolean mediaIsDone() {
        return instance.isDone;
    }

    // Returns the first encoder, in list order, that supports mimeType with the semi-planar YUV
    // color format, or null if none does.
    private static MediaCodecInfo selectCodec(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mimeType)) {
                    MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);

                    for (int i1 = 0; i1 < capabilities.colorFormats.length; i1++) {
                        int colorFormat = capabilities.colorFormats[i1];
                        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                            return codecInfo;
                        }
                    }
                }
            }
        }
        return null;
    }
}
