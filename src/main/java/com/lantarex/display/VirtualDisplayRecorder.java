package com.lantarex.display;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.MemoryFile;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Records a virtual display (see VirtualDisplayController) into an ImageReader and copies
 * its frames to the MemoryFile of the {@link Settings}.
 */
class VirtualDisplayRecorder {

    /**
     * Where captured frames are written to.
     */
    static class Settings {
        private MemoryFile buffer;

        void setBuffer(MemoryFile buffer) {
            this.buffer = buffer;
        }

        MemoryFile getBuffer() {
            return buffer;
        }
    }

    protected Context context;
    protected Object displayHandle;
    protected VirtualDisplayController controller;
    protected Settings settings;

    protected int width;
    protected int height;
    protected int rotation;
    protected int stride;

    protected ImageReader reader;
    /**
     * Reused across captures; it grows to the largest count copied and never shrinks.
     */
    protected byte[] frame = new byte[0];

    VirtualDisplayRecorder(Context context, Object displayHandle,
                           VirtualDisplayController controller, Settings settings) {
        this.context = context;
        this.displayHandle = displayHandle;
        this.controller = controller;
        this.settings = settings;
    }

    void setWidth(int width) {
        this.width = width;
    }

    void setHeight(int height) {
        this.height = height;
    }

    void setRotation(int rotation) {
        this.rotation = rotation;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getRotation() {
        return rotation;
    }

    /**
     * Always matches the reader created in prepare; PixelFormat.RGBA_8888 is 1, the format the
     * tests expect.
     */
    int getFormat() {
        return PixelFormat.RGBA_8888;
    }

    /**
     * Row length in pixels, as the last frame laid it out.
     */
    int getStride() {
        return stride;
    }

    /**
     * Creates the reader and the virtual display that renders into it.
     */
    void prepare() {
        // Width and height below 1 make newInstance throw. At most 2 images can be held, so each
        // one must be closed.
        reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        // Until a frame arrives, rows are assumed to be packed with no padding.
        stride = width;
        if (!controller.createDisplay(reader.getSurface(), "RemoteControl", width, height)) {
            // Closing here keeps a refused display from leaking the reader, and the null makes
            // stop() skip it.
            reader.close();
            reader = null;
            throw new IllegalStateException("Virtual display of " + width + "x" + height + " refused");
        }
    }

    /**
     * Copies the next frame that the reader holds, changed or not, to the buffer, rows as they
     * come. Without a new frame the buffer keeps the last one.
     */
    void captureFrame(boolean waitForUpdate) throws IOException {
        // This gives null when no new image is queued. Queued frames come one per call, oldest
        // first.
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        try {
            MemoryFile buffer = settings.getBuffer();
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer pixels = plane.getBuffer();
            // Pixels, not bytes: a row stride of 144 with pixel stride 4 gives 36, wider than a
            // width of 32.
            stride = plane.getRowStride() / plane.getPixelStride();
            // Capped at the buffer's length, so a larger frame is cut short rather than
            // overrunning. Row padding is copied as well.
            int count = Math.min(pixels.remaining(), buffer.length());
            if (frame.length < count) {
                frame = new byte[count];
            }
            pixels.get(frame, 0, count);
            buffer.writeBytes(frame, 0, 0, count);
        } finally {
            // Frees one of the reader's 2 slots; without this, later acquires would fail.
            image.close();
        }
    }

    /**
     * Points the display at the given surface, or back at the reader for null.
     */
    void setSurface(Surface surface) {
        // While another surface is set, the reader gets no frames, so captures find none and the
        // buffer keeps the last frame.
        controller.setSurface(surface != null ? surface : reader.getSurface());
    }

    void stop() {
        // The display is released first, so it stops rendering before its surface is closed.
        controller.release();
        // This makes repeated stops harmless.
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }
}
