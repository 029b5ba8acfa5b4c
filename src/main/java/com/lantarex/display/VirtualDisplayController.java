/*
 * Wraps one Android VirtualDisplay that renders into a caller-supplied Surface, and owns that
 * surface until release. createDisplay must succeed before setSurface or release do anything
 * useful. A second createDisplay while a display exists returns false. On failure the passed
 * surface is released at once; on success it is kept and released together with the display.
 */
package com.lantarex.display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Surface;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VirtualDisplayController {

    private static final Logger logger = DisplayLog.LOGGER;

    /**
     * Non-null only between a successful createDisplay and release; createDisplay uses it to
     * refuse a second display.
     */
    private VirtualDisplay display;
    private DisplayManager displayManager;
    /**
     * Set only when createDisplay succeeds, so release frees exactly the surface the display was
     * created with.
     */
    private Surface surface;

    public VirtualDisplayController(final Context context) {
        displayManager = (DisplayManager)context.getSystemService(Context.DISPLAY_SERVICE);
    }

    public boolean createDisplay(final Surface surface,
                                 final String name,
                                 final int width,
                                 final int height) {
        if (display != null) {
            logger.severe("RemoteControl: VirtualDisplay already created");
            return false;
        }

        try {
            int flags = 0;
            // Before Lollipop the display is made public; from Lollipop on it auto-mirrors
            // instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                flags |= DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
            } else {
                flags |= DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;
            }
            // Density is fixed at DENSITY_XHIGH whatever the device's own density.
            display = displayManager.createVirtualDisplay(name, width, height, DisplayMetrics.DENSITY_XHIGH, surface, flags);
            if (display == null) {
                logger.severe("RemoteControl: createVirtualDisplay failed");
            }
        } catch (SecurityException ex) {
            // A SecurityException is logged and treated like a null result, so the cleanup below
            // releases the surface.
            logger.log(Level.SEVERE, "RemoteControl: exception creating VirtualDisplay " + ex.toString(), ex);
            display = null;
        }

        if (display == null) {
            // Release the surface on failure
            surface.release();
        } else {
            // Keep the surface so it can be released with the display
            this.surface = surface;
        }

        return display != null;
    }

    public void setSurface(Surface surface) {
        logger.info("Setting display surface");

        try {
            // setSurface is looked up by reflection at run time; any failure is logged and not
            // rethrown.
            Method set_surface = display.getClass().getMethod("setSurface", Surface.class);
            set_surface.invoke(display, surface);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "setSurface reflection failed", ex);
        }
    }

    public void release() {
        if (display == null) {
            return;
        }

        try {
            display.release();
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "RemoteControl: exception releasing VirtualDisplay " + ex.toString(), ex);
            // The finally block still runs after this return, so the surface is released and
            // display cleared even when display.release throws, letting createDisplay run again.
            return;
        } finally {
            if(surface != null) {
                surface.release();
                surface = null;
            }

            display = null;
        }
    }
}
