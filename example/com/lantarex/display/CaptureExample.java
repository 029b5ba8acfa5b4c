/*
 * Runs a single capture from a VirtualDisplayFrameSource sized to the default display's real size,
 * then prints the capture's return value and the frame description. The calls go in a fixed order.
 * The buffer size is asked for first so the MemoryFile can be made to fit, and the buffer is set
 * before capturing. The description is filled after the capture, and release comes last.
 */
package com.lantarex.display;

import android.content.Context;
import android.graphics.Point;
import android.os.MemoryFile;
import android.os.RemoteControl;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Captures one frame of the screen through a virtual display, with Robolectric as the host.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureExample {

    @Test
    public void captureOneFrame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Point screen = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(screen);

        VirtualDisplayFrameSource source = new VirtualDisplayFrameSource(context, null, screen);
        RemoteControl.DeviceInfo info = new RemoteControl.DeviceInfo();
        int size = source.getBufferSize(info);
        source.setBuffer(new MemoryFile("frames", size), size);

        // Passing 0, 0 keeps the source's own size.
        System.out.println("capture: " + source.capture(0, 0));
        source.fillDeviceInfo(info, screen.x, screen.y);
        System.out.println("frame: " + info.frameBufferWidth + "x" + info.frameBufferHeight
            + ", format " + info.frameBufferFormat + ", stride " + info.frameBufferStride
            + " pixels, " + info.frameBufferSize + " bytes, rotation " + info.frameBufferRotation);
        source.release();
    }
}
