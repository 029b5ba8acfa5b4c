/*
 * Checks that a VirtualDisplayController holds at most one virtual display: a second createDisplay
 * is refused while the first lives, and release makes room for a new one.
 */
package com.lantarex.display;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.media.ImageReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VirtualDisplayControllerTest {

    @Test
    public void createsOneDisplayAtATime() {
        ImageReader reader = ImageReader.newInstance(16, 16, PixelFormat.RGBA_8888, 2);
        VirtualDisplayController controller = new VirtualDisplayController(RuntimeEnvironment.getApplication());
        assertTrue(controller.createDisplay(reader.getSurface(), "first", 16, 16));
        // Refused with false rather than an exception, even for the same surface and size.
        assertFalse(controller.createDisplay(reader.getSurface(), "second", 16, 16));
        controller.release();
        assertTrue(controller.createDisplay(reader.getSurface(), "again", 16, 16));
        controller.release();
        reader.close();
    }
}
