/*
 * Tests video recording through MediaHelper against a test AVC encoder that is registered before
 * each test. A buffer is reserved with mediaStartAppendFrame before each append or finish, and the
 * output is drained by calling mediaUpdateOutput and idling until mediaIsDone.
 */
package com.LorroVel;

import static org.junit.Assert.*;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;

public class MediaHelperTest extends GameTest {
    /**
     * One 64×48 YUV420 frame: 3072 luma bytes plus 1536 chroma bytes, 4608 in all.
     */
    static final int FRAME = 64 * 48 * 3 / 2;

    /** The device's AVC encoder: it takes YUV420 semi-planar frames and passes their bytes on. */
    @Before
    public void avcEncoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("avc.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        // Input and output buffers hold one frame each, and output copies input, so the file
        // length can be counted in frames.
        ShadowMediaCodec.addEncoder("avc.encoder", new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(in)));
    }

    @Test
    public void recordedFramesAreWrittenToTheFile() {
        launch();
        File video = new File(AppHelper.getPathDocuments(), "run.mp4");
        // 0 means recording started.
        assertEquals(0, MediaHelper.mediaStart(64, 48, video.getPath()));
        for (long texture = 1; texture <= 3; texture++) {
            assertTrue(MediaHelper.mediaStartAppendFrame());
            assertTrue(MediaHelper.mediaAppendFrame(texture));
        }
        assertTrue(MediaHelper.mediaStartAppendFrame());
        assertTrue(MediaHelper.mediaFinishFrame());
        // At most ten drain rounds, each followed by idle().
        for (int i = 0; i < 10 && !MediaHelper.mediaIsDone(); i++) {
            assertTrue(MediaHelper.mediaUpdateOutput());
            idle();
        }
        assertTrue(MediaHelper.mediaIsDone());
        // Three appended frames give exactly 3 × 4608 bytes; the finishing step adds none.
        assertEquals(3 * FRAME, video.length());
    }

    @Test
    public void framesNeedAReservedBuffer() {
        launch();
        assertEquals(0, MediaHelper.mediaStart(64, 48, new File(AppHelper.getPathCache(), "run.mp4").getPath()));
        // Without a reserved buffer both append and finish fail, and a second reservation fails
        // while one is held.
        assertFalse(MediaHelper.mediaAppendFrame(1));
        assertFalse(MediaHelper.mediaFinishFrame());
        assertTrue(MediaHelper.mediaStartAppendFrame());
        assertFalse(MediaHelper.mediaStartAppendFrame());
        MediaHelper.mediaRelease();
    }
}
