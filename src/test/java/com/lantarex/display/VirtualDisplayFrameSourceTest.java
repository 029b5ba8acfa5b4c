/*
 * Exercises VirtualDisplayFrameSource on a 32x16 screen whose MemoryFile is sized from
 * getBufferSize. Capture copies frames drawn into the recorder's ImageReader surface into the
 * buffer. The recorder is rebuilt only when the requested size or the rotation changes. A 0x0 size
 * makes capture answer 4, and pointing the display at another surface stops the copying until it
 * is pointed back.
 */
package com.lantarex.display;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.ImageReader;
import android.os.MemoryFile;
import android.os.RemoteControl;
import android.view.Surface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VirtualDisplayFrameSourceTest {
    private static final int WIDTH = 32;
    private static final int HEIGHT = 16;

    /**
     * The 32x16 point gives a 2048-byte buffer, 32 * 16 * 4.
     */
    private final VirtualDisplayFrameSource source = new VirtualDisplayFrameSource(
        RuntimeEnvironment.getApplication(), null, new Point(WIDTH, HEIGHT));
    private MemoryFile buffer;

    @Before
    public void setUp() throws IOException {
        int size = source.getBufferSize(new RemoteControl.DeviceInfo());
        buffer = new MemoryFile("frames", size);
        source.setBuffer(buffer, size);
    }

    @After
    public void tearDown() {
        source.release();
    }

    /** Puts a grey frame, the same bytes in any channel order, into the recorder's display surface. */
    private void drawGrey() {
        // Reaches into the package-visible recorder and its reader, so a capture must already have
        // built the recorder.
        Surface surface = source.recorder.reader.getSurface();
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(Color.rgb(0x88, 0x88, 0x88));
        surface.unlockCanvasAndPost(canvas);
    }

    private byte[] frame() throws IOException {
        byte[] bytes = new byte[WIDTH * HEIGHT * 4];
        buffer.readBytes(bytes, 0, 0, bytes.length);
        return bytes;
    }

    private static byte[] grey() {
        byte[] bytes = new byte[WIDTH * HEIGHT * 4];
        Arrays.fill(bytes, (byte) 0x88);
        for (int i = 3; i < bytes.length; i += 4) {
            bytes[i] = (byte) 0xFF;
        }
        return bytes;
    }

    @Test
    public void capturesTheDisplayIntoTheBuffer() throws IOException {
        // The first capture builds the recorder so drawGrey has a surface; the frame drawn after
        // it is what the second capture copies.
        assertEquals(0, source.capture(0, 0));
        drawGrey();
        assertEquals(0, source.capture(0, 0));
        assertArrayEquals(grey(), frame());

        RemoteControl.DeviceInfo info = new RemoteControl.DeviceInfo();
        source.fillDeviceInfo(info, WIDTH, HEIGHT);
        assertEquals(WIDTH, info.frameBufferWidth);
        assertEquals(HEIGHT, info.frameBufferHeight);
        assertEquals(1, info.frameBufferFormat);
        assertEquals(WIDTH, info.frameBufferStride);
        assertEquals(WIDTH * HEIGHT * 4, info.frameBufferSize);
        assertEquals(0, info.frameBufferRotation);
    }

    @Test
    public void keepsTheRecorderUntilSizeOrRotationChanges() {
        assertEquals(0, source.capture(0, 0));
        VirtualDisplayRecorder first = source.recorder;
        // Asking for 32x16 explicitly matches the size that 0, 0 gave, so the recorder is kept.
        assertEquals(0, source.capture(WIDTH, HEIGHT));
        assertSame(first, source.recorder);

        assertEquals(0, source.capture(8, 4));
        VirtualDisplayRecorder resized = source.recorder;
        assertNotSame(first, resized);
        // The replaced recorder was stopped, which closes and nulls its reader.
        assertNull(first.reader);
        assertEquals(8, resized.getWidth());
        assertEquals(4, resized.getHeight());

        source.setRotation(1);
        assertEquals(0, source.capture(8, 4));
        assertNotSame(resized, source.recorder);
        assertEquals(1, source.recorder.getRotation());
    }

    @Test
    public void failedSetupAnswersFour() {
        VirtualDisplayFrameSource unknownSize = new VirtualDisplayFrameSource(
            RuntimeEnvironment.getApplication(), null, new Point(0, 0));
        // Asking 0, 0 of a 0x0 source leaves no positive size for the recorder's ImageReader;
        // capture answers 4 instead of throwing and keeps no recorder.
        assertEquals(4, unknownSize.capture(0, 0));
        assertNull(unknownSize.recorder);
    }

    @Test
    public void streamingLeavesTheBufferAloneUntilCleared() throws IOException {
        ImageReader external = ImageReader.newInstance(WIDTH, HEIGHT, PixelFormat.RGBA_8888, 2);
        // Before any capture there is no recorder: clearing the surface is accepted, but streaming
        // to a real one answers 4.
        assertEquals(0, source.setSurface(null));
        assertEquals(4, source.setSurface(external.getSurface()));

        assertEquals(0, source.capture(0, 0));
        assertEquals(0, source.setSurface(external.getSurface()));
        drawGrey();
        assertEquals(0, source.capture(0, 0));
        // While streaming, capture leaves the buffer as it was, still the zeros of the new
        // MemoryFile, even though a grey frame was drawn into the reader.
        assertArrayEquals(new byte[WIDTH * HEIGHT * 4], frame());

        assertEquals(0, source.setSurface(null));
        assertEquals(0, source.capture(0, 0));
        // Pointing the display back at the reader lets the next capture fill the buffer with grey.
        assertArrayEquals(grey(), frame());

        // A release stops the stream with the recorder, so the next recorder captures again.
        assertEquals(0, source.setSurface(external.getSurface()));
        source.release();
        // The buffer is zeroed by hand so the grey seen next can only come from the new recorder.
        buffer.writeBytes(new byte[WIDTH * HEIGHT * 4], 0, 0, WIDTH * HEIGHT * 4);
        assertEquals(0, source.capture(0, 0));
        drawGrey();
        assertEquals(0, source.capture(0, 0));
        assertArrayEquals(grey(), frame());
        external.close();
    }
}
