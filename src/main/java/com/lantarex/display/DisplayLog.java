package com.lantarex.display;

import java.util.logging.Logger;

/**
 * The logger shared by the display classes.
 */
final class DisplayLog {
    /**
     * Logs under "com.lantarex.ercs", not this package's name; configure that logger.
     */
    static final Logger LOGGER = Logger.getLogger("com.lantarex.ercs");

    private DisplayLog() {
    }
}
