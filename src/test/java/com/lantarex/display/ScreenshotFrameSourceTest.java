/*
 * Expects the ScreenshotFrameSource constructor itself to throw NoSuchMethodException for
 * Robolectric's default display, so the failure surfaces as soon as the source is built.
 */
package com.lantarex.display;

import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotFrameSourceTest {

    @Test
    public void platformWithoutScreenshotIsRefused() {
        Context context = RuntimeEnvironment.getApplication();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        assertThrows(NoSuchMethodException.class, () -> new ScreenshotFrameSource(display));
    }
}
