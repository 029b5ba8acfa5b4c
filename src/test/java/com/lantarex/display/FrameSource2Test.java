/*
 * Checks the lifecycle rules that FrameSource2 enforces on a subclass that adds nothing of its
 * own. Configuration is taken only before the one start. acquireSurface needs a started source and
 * clears ready. A failed prepare leaves the ERROR state. A source marked dead refuses its guarded
 * calls with IllegalStateException.
 */
package com.lantarex.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FrameSource2Test {

    /** The least subclass that a library caller writes. */
    private static class Source extends FrameSource2 {
    }

    private final Source source = new Source();

    @Test
    public void settingsOnlyBeforeASingleStart() {
        source.setBitRate(1000);
        source.setFrameRate(30);
        source.setQuality(80);
        source.setKeyInterval(10);
        source.setTimeout(500);
        assertFalse(source.setListener(updated -> { }));
        source.start();

        assertThrows(IllegalStateException.class, () -> source.setBitRate(2000));
        assertThrows(IllegalStateException.class, () -> source.setTimeout(100));
        // A second start is refused just like a late setting.
        assertThrows(IllegalStateException.class, source::start);
    }

    @Test
    public void acquireSurfaceAfterStartClearsReady() {
        assertThrows(IllegalStateException.class, source::acquireSurface);
        source.start();
        assertTrue(source.ready);
        source.acquireSurface();
        assertFalse(source.ready);
    }

    @Test
    public void prepareWithoutMemoryFileFails() {
        source.start();
        // No MemoryFile was ever given to this source, so prepare fails with some RuntimeException
        // and leaves state at ERROR, after which even initialize is refused.
        assertThrows(RuntimeException.class, () -> source.prepare(false));
        assertEquals(FrameSource2.State.ERROR, source.state);
        assertThrows(IllegalStateException.class, source::acquireSurface);
        assertThrows(IllegalStateException.class, () -> source.initialize(null));
    }

    @Test
    public void deadSourceRefusesGuardedCalls() {
        source.start();
        source.markDead();
        assertThrows(IllegalStateException.class, source::acquireSurface);
        assertThrows(IllegalStateException.class, () -> source.prepare(false));
        assertThrows(IllegalStateException.class, () -> source.setListener(null));
    }
}
