/*
 * Stand-in for the device platform's android.os.RemoteControl API, which no registry serves: only the
 * members that com.lantarex.display uses. It is compiled for the build and the tests and left out of
 * the library's jar, since a device supplies the real class.
 */
package android.os;

public class RemoteControl {

    /** What a frame source reports about the frames it captures. */
    public static class DeviceInfo {
        public int frameBufferWidth;
        public int frameBufferHeight;
        public int frameBufferFormat;
        public int frameBufferStride;
        public int frameBufferSize;
        public int frameBufferRotation;
    }

    public static class RemoteControlException extends Exception {
    }

    public static class FrameBufferUnavailableException extends RemoteControlException {
    }
}
