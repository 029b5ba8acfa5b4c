package com.lantarex.display;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.IWindowManager;

import java.lang.reflect.Method;

// This class allows changing the rotation of the screen, as well as fixing the current rotation.
class OrientationLock
{
    Context context;
    IWindowManager windowManager;
    Method freezeMethod;
    Method thawMethod;

    // The Context is used to query permissions; the IWindowManager receives the rotation calls.
    OrientationLock(Context ctxt, IWindowManager wm)
    {
        context = ctxt;
        windowManager = wm;

        Class windowManagerClass = windowManager.getClass();
        try {
            freezeMethod = windowManagerClass.getMethod("freezeRotation", int.class);
            thawMethod = windowManagerClass.getMethod("thawRotation");
        } catch (NoSuchMethodException ignored) {
            freezeMethod = null;
            thawMethod = null;
        }
    }

    // Lock the screen orientation, passing rotation to the window manager.
    int freeze(int rotation)
    {
        // Both methods must resolve; if either is missing, freezing is refused with code 7 so a
        // lock can never be set that could not later be released.
        if (freezeMethod == null || thawMethod == null)
            return 7;
        try {
            freezeMethod.invoke(windowManager, rotation);
        } catch (Exception e) {
            // A failed reflective call is reported as 6 only when SET_ORIENTATION is not granted,
            // otherwise as the generic failure 7.
            if (!hasOrientationPermission())
                return 6;
            else
                return 7;
        }
        return 0;
    }

    // Allow the orientation to change automatically.
    int thaw()
    {
        // Same guard as freeze: 7 when either reflected method is unavailable.
        if (freezeMethod == null || thawMethod == null)
            return 7;
        try {
            thawMethod.invoke(windowManager);
        } catch (Exception e) {
            if (!hasOrientationPermission())
                return 6;
            else
                return 7;
        }
        return 0;
    }

    private boolean hasOrientationPermission()
    {
        return context.getPackageManager().checkPermission(
            "android.permission.SET_ORIENTATION",
            context.getPackageName()
        ) == PackageManager.PERMISSION_GRANTED;
    }

}
