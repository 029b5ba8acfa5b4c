/*
 * Checks OrientationLock's answers against two window managers. One is LegacyWindowManager, which
 * records the frozen rotation and throws SecurityException unless the application holds
 * android.permission.SET_ORIENTATION. The other is the platform's own window manager service.
 */
package com.lantarex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.LegacyWindowManager;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrientationLockTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void freezesAndThawsTheRotation() {
        // Robolectric's shadow grants the permission so enforceCallingOrSelfPermission in
        // LegacyWindowManager passes; the other tests leave it ungranted.
        shadowOf(context).grantPermissions("android.permission.SET_ORIENTATION");
        LegacyWindowManager windowManager = new LegacyWindowManager(context);
        OrientationLock lock = new OrientationLock(context, windowManager);

        assertEquals(0, lock.freeze(3));
        assertTrue(windowManager.isRotationFrozen());
        assertEquals(3, windowManager.getFrozenRotation());
        assertEquals(0, lock.thaw());
        assertFalse(windowManager.isRotationFrozen());
    }

    @Test
    public void refusedWithoutThePermission() {
        OrientationLock lock = new OrientationLock(context, new LegacyWindowManager(context));
        // Both freeze and thaw report 6 when LegacyWindowManager refuses the caller.
        assertEquals(6, lock.freeze(1));
        assertEquals(6, lock.thaw());
    }

    @Test
    public void notPossibleWithoutTheOldMethods() {
        // Here both calls answer 7, not the 6 of a refused permission, although this test grants
        // nothing either.
        OrientationLock lock = new OrientationLock(context, WindowManagerGlobal.getWindowManagerService());
        assertEquals(7, lock.freeze(1));
        assertEquals(7, lock.thaw());
    }
}
