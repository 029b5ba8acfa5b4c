/*
 * Implements the frame-source contract by loading a native library in the constructor and passing
 * capture, validation, sizing, device-info and release calls straight to native methods. The
 * constructor must succeed before any other call. A nonzero result from the native initialisation
 * aborts construction with FrameBufferUnavailableException. setBuffer only stores the MemoryFile,
 * which capture later hands to native code together with the requested size. Surfaces and rotation
 * are not supported.
 */
package com.lantarex.display;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.MemoryFile;
import android.os.RemoteControl;
import android.view.Surface;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

class NativeFrameSource implements FrameSource {
    protected static final Logger logger = Logger.getLogger("com.lantarex.ercs");

    private native int b(int reserved);
    private native void b();
    private native int a(MemoryFile buffer, int w, int h);
    private native boolean c(int w, int h);
    private native int c();
    private native void b(RemoteControl.DeviceInfo info, int displayWidth, int displayHeight);


    /**
     * Stays null until setBuffer runs, so a capture made before setBuffer passes null to native
     * code.
     */
    protected MemoryFile buffer;
    protected int bufferSize;
    protected int reserved;


    /**
     * Use reflection to get the SUPPORTED_ABIS field from Build.
     * The field is only present on SDK 21 and later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String[] getSupportedAbis() {
        // Returns an empty array instead of throwing when the field is absent or inaccessible, so
        // the ABI logging in the constructor still completes.
        try {
            Field field = Build.class.getField("SUPPORTED_ABIS");
            return (String[]) field.get(null);
        } catch (NoSuchFieldException e) {
            return new String[0];
        } catch (IllegalAccessException e) {
            return new String[0];
        }
    }

    /**
     * Older devices expose at most two ABIs, through these two fields.
     */
    private static String[] getLegacyAbis() {
        return new String[] { Build.CPU_ABI, Build.CPU_ABI2 };
    }

    private static String[] getAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getSupportedAbis();
        } else {
            return getLegacyAbis();
        }
    }

    /**
     * Constructor.
     *
     * @param reserved Value passed to the native initialisation.
     * @throws UnsatisfiedLinkError The .so library was not loaded.
     * @throws RemoteControl.RemoteControlException The native frame buffer could not be initialised.
     */
    NativeFrameSource(int reserved) throws UnsatisfiedLinkError, RemoteControl.RemoteControlException {
        try {
            System.loadLibrary("ercs-2.3");
        } catch (UnsatisfiedLinkError e) {
            // Logs the device ABIs so that a library missing for the running architecture can be
            // traced, then rethrows the same error to the caller.
            logger.log(Level.SEVERE, "Failed to load remote control native library", e);
            logger.severe("SUPPORTED_ABIS: " + Arrays.toString(getAbis()));
            throw e;
        }

        if (b(reserved) != 0)
            throw new RemoteControl.FrameBufferUnavailableException();
    }

    @Override
    public int getBufferSize(RemoteControl.DeviceInfo info) {
        // The DeviceInfo argument is ignored, and the size is whatever the native call returns.
        return c();
    }

    @Override
    public void setBuffer(MemoryFile buffer, int bufferSize) {
        this.buffer = buffer;
        this.bufferSize = bufferSize;
    }

    @Override
    public void fillDeviceInfo(RemoteControl.DeviceInfo info, int screenWidth, int screenHeight) {
        b(info, screenWidth, screenHeight);
    }

    @Override
    public int capture(int w, int h) {
        return a(buffer, w, h);
    }

    @Override
    public int validate(int w, int h) {
        // Maps the native boolean onto the interface's convention of 0 for valid and -1 for
        // invalid.
        return c(w, h) ? 0 : -1;
    }

    @Override
    public void release() {
        b();
    }

    @Override
    public int setSurface(Surface surface) {
        // Always returns the nonzero code 7 and ignores the surface, so callers see it as an error
        // under the interface contract.
        return 7;
    }

    @Override
    public void setRotation(int rotation) {
        // Rotation is not used by this source.
    }
}
