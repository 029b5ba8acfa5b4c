/*
 * Captures frames by invoking a platform screenshot method found by reflection, then copies the
 * returned Bitmap's pixels through a direct ByteBuffer into the shared MemoryFile. setBuffer must
 * run before capture, because it allocates the staging buffer at the MemoryFile's size. Each
 * capture whose bitmap has a positive size stores that bitmap in lastBitmap and recycles the
 * previous one. fillDeviceInfo reads dimensions, format and stride from lastBitmap, so it reports
 * nothing until such a capture has happened.
 */
package com.lantarex.display;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.MemoryFile;
import android.os.RemoteControl;
import android.view.Display;
import android.view.Surface;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

class ScreenshotFrameSource implements FrameSource {
    protected static final Logger logger = Logger.getLogger("com.lantarex.ercs");

    protected Method screenshotMethod; // SurfaceControl.screenshot or Surface.screenshot
    protected Method getRealSizeMethod; // Display.getRealSize(Point)
    protected MemoryFile buffer;
    protected int bufferSize;
    protected ByteBuffer pixels;
    protected Bitmap lastBitmap;
    protected Display display;

    /**
     * Rounds x up to the next multiple of a, e.g. alignUp(1080, 128) = 1152; a must be positive.
     */
    private static int alignUp(int x, int a) {
        return ((x + a - 1) / a) * a;
    }


    /**
     * Constructor.
     *
     * @throws NoSuchMethodException Platform does not support Surface.screenshot/
     *                               SurfaceControl.screenshot
     */
    ScreenshotFrameSource(Display display) throws NoSuchMethodException
    {
        this.display = display;

        // SurfaceControl.screenshot(int,int) is tried first. Any failure, including the class
        // being absent, falls back to Surface.screenshot, and if that is also missing the
        // NoSuchMethodException leaves the constructor.
        try {
            // Try SurfaceControl first, then fall back to Surface.
            screenshotMethod = Class.forName("android.view.SurfaceControl")
                .getMethod("screenshot", int.class, int.class);
        } catch (Throwable e) {
            screenshotMethod = Surface.class
                .getMethod("screenshot", int.class, int.class);
        }
        getRealSizeMethod =
            Display.class.getMethod("getRealSize", Point.class);
    }


    private Bitmap takeScreenshot(int w, int h) {
        try {
            // The method is static, so the receiver is null; any failure is logged and becomes a
            // null result, which capture and validate report as -1.
            return (Bitmap) screenshotMethod.invoke(null, w, h);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Failed in method invocation", t);
            return null;
        }
    }


    private void queryRealSize(Point pt) {
        try {
            // On failure pt is left unchanged, so a fresh Point stays at 0x0.
            getRealSizeMethod.invoke(display, pt);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Failed in method invocation", t);
        }
    }


    @Override
    public int getBufferSize(RemoteControl.DeviceInfo info) {
        Point pt = new Point();
        queryRealSize(pt);
        // Each row is padded to a multiple of 128 pixels at 4 bytes each, e.g. a 1080x1920 display
        // gives 1152*1920*4 = 8847360 bytes; a failed size query yields 0.
        int sz = alignUp(pt.x, 128) * pt.y * 4;

        // Never report less than the size already known to the server, so the buffer never
        // shrinks below an earlier frame.
        if (info.frameBufferSize > sz)
            sz = info.frameBufferSize;

        return sz;
    }


    @Override
    public void setBuffer(MemoryFile buffer, int bufferSize) {
        this.buffer = buffer;
        this.bufferSize = bufferSize;
        // The staging buffer matches the MemoryFile size, which caps the frame size that capture
        // can copy.
        this.pixels = ByteBuffer.allocateDirect(bufferSize);
    }


    @Override
    public int capture(int w, int h) {
        Bitmap bitmap = takeScreenshot(w, h);
        if (bitmap == null)
            return -1;

        // A zero-size bitmap returns 6 before it is stored, so lastBitmap still describes the
        // previous good frame.
        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return 6;
        }

        if (lastBitmap != null)
            lastBitmap.recycle();
        lastBitmap = bitmap;

        // Rewinds so every copy starts at offset 0, because copyPixelsToBuffer advances the
        // position.
        pixels.position(0);

        // A frame larger than the staging buffer is rejected before copying, although this bitmap
        // has already replaced lastBitmap.
        if ((bitmap.getRowBytes() * bitmap.getHeight()) > pixels.capacity()) {
            return -1;
        }


        bitmap.copyPixelsToBuffer(pixels);
        try {
            buffer.writeBytes(pixels.array(), 0, 0,
                bitmap.getRowBytes() * bitmap.getHeight());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to writeBytes", e);
            return -1;
        }
        return 0;
    }


    @Override
    public int validate(int w, int h) {
        // Takes a full screenshot only to test the size and recycles it at once, so validation
        // costs as much as a capture but leaves lastBitmap untouched.
        Bitmap bitmap = takeScreenshot(w, h);
        if (bitmap == null) {
            // No screenshot could be taken.
            return -1;
        }

        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            // The pixel data could not be captured at this capture size.
            bitmap.recycle();
            return 6;
        }
        bitmap.recycle();
        return 0;
    }


    @Override
    public void fillDeviceInfo(RemoteControl.DeviceInfo info, int screenW, int screenH) {
        Bitmap bitmap = lastBitmap;
        if (bitmap == null ||
            bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return;
        }
        info.frameBufferWidth = bitmap.getWidth();
        info.frameBufferHeight = bitmap.getHeight();
        // ARGB_8888 is reported as format 1 and any other config as 0, and the stride is given in
        // pixels by assuming 4 bytes per pixel.
        info.frameBufferFormat = (bitmap.getConfig() == Bitmap.Config.ARGB_8888) ? 1 : 0;
        info.frameBufferStride = bitmap.getRowBytes() / 4;
        info.frameBufferSize = bitmap.getRowBytes() * bitmap.getHeight();
    }


    @Override
    public void setRotation(int rotation) { }


    @Override
    public int setSurface(Surface surface) {
        return 7;
    }

    @Override
    public void release() {
        buffer = null;
        bufferSize = 0;
        pixels = null;
        if (lastBitmap != null) {
            // Recycling frees the last bitmap's pixels, so lastBitmap is nulled right after.
            lastBitmap.recycle();
        }
        lastBitmap = null;
    }
}
