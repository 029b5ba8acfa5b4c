/*
 * Stand-in for the platform window manager that OrientationLock was written for, whose
 * IWindowManager has freezeRotation(int) and thawRotation(); SDK 35's takes a caller tag as well.
 * It keeps whether the rotation is frozen and at which rotation, and, as the platform does, refuses
 * a caller without android.permission.SET_ORIENTATION with a SecurityException. It is compiled for
 * the build and the tests, and left out of the library's jar.
 */
package android.view;

import android.content.Context;

public class LegacyWindowManager extends IWindowManager.Default {
    private final Context context;
    private boolean frozen;
    private int frozenRotation;

    public LegacyWindowManager(Context context) {
        this.context = context;
    }

    public void freezeRotation(int rotation) {
        context.enforceCallingOrSelfPermission("android.permission.SET_ORIENTATION", "freezeRotation()");
        frozen = true;
        frozenRotation = rotation;
    }

    public void thawRotation() {
        context.enforceCallingOrSelfPermission("android.permission.SET_ORIENTATION", "thawRotation()");
        frozen = false;
    }

    @Override
    public boolean isRotationFrozen() {
        return frozen;
    }

    public int getFrozenRotation() {
        return frozenRotation;
    }
}
