/*
 * Drives NativeFrameSource against the native library's fixed 320x240 panel. It sizes the buffer
 * from the reported size and checks validate for the panel size and for one pixel wider. It then
 * captures a half-size frame, checks every pixel of a test pattern, and checks the frame
 * description.
 */
package com.lantarex.display;

import static org.junit.Assert.assertEquals;

import android.os.MemoryFile;
import android.os.RemoteControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeFrameSourceTest {
    // The panel of the stand-in in stubs/native/ercs.c.
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;

    @Test
    public void capturesThroughTheNativeLibrary() throws Exception {
        NativeFrameSource source = new NativeFrameSource(0);
        RemoteControl.DeviceInfo info = new RemoteControl.DeviceInfo();
        int size = source.getBufferSize(info);
        assertEquals(WIDTH * HEIGHT * 4, size);
        MemoryFile buffer = new MemoryFile("frames", size);
        source.setBuffer(buffer, size);

        assertEquals(0, source.validate(WIDTH, HEIGHT));
        assertEquals(-1, source.validate(WIDTH + 1, HEIGHT));

        // A capture at 160x120 packs rows at that width, so pixel (x, y) starts at (y * 160 + x) *
        // 4; for x 3, y 5 that is byte 3212, expected to hold 6, 10, 0x80, 0xFF.
        int w = WIDTH / 2;
        int h = HEIGHT / 2;
        assertEquals(0, source.capture(w, h));
        byte[] frame = new byte[w * h * 4];
        buffer.readBytes(frame, 0, 0, frame.length);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = (y * w + x) * 4;
                // The casts wrap: x 130 gives 260, stored as byte 4.
                assertEquals((byte) (x * 2), frame[i]);
                assertEquals((byte) (y * 2), frame[i + 1]);
                assertEquals((byte) 0x80, frame[i + 2]);
                assertEquals((byte) 0xFF, frame[i + 3]);
            }
        }

        source.fillDeviceInfo(info, WIDTH, HEIGHT);
        assertEquals(WIDTH, info.frameBufferWidth);
        assertEquals(HEIGHT, info.frameBufferHeight);
        assertEquals(1, info.frameBufferFormat);
        assertEquals(WIDTH, info.frameBufferStride);
        assertEquals(size, info.frameBufferSize);
        source.release();
    }
}
