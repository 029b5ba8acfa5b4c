package com.lantarex.display;

import android.os.MemoryFile;
import android.os.RemoteControl;
import android.view.Surface;

/**
 * Interface to capture screen frames.
 */
interface FrameSource {
    /**
     * The following parameters/fields are used to configure the frame source.
     * <p>
     * buffer        Where frames are written to.
     * bufferSize    The size (in bytes) allocated for the buffer.
     */

    /**
     * Sets the device rotation / framebuffer rotation.
     */
    void setRotation(int rotation);

    /**
     * Returns the number of bytes required to store any frame for this source.
     */
    int getBufferSize(RemoteControl.DeviceInfo info);

    /**
     * Sets the buffer and buffer size for this FrameSource.
     */
    void setBuffer(MemoryFile buffer, int bufferSize);

    /**
     * Fills the device info for the framebuffer.
     */
    void fillDeviceInfo(RemoteControl.DeviceInfo info, int screenWidth, int screenHeight);

    /**
     * Attempts to capture a frame with the given size.
     * @param w The width of the frame.
     * @param h The height of the frame.
     * @return 0 on success, otherwise an error code.
     */
    public int capture(int w, int h);

    /**
     * Validates the capture request without actually capturing a frame.
     * @param w The width of the frame.
     * @param h The height of the frame.
     * @return 0 if the request is valid, otherwise an error code.
     */
    public int validate(int w, int h);

    /**
     * Releases the source and any resources claimed.
     */
    void release();

    /**
     * Sets an external surface to be used for streaming frames.
     *
     * @param surface The surface to be used for pushing frames, or null to disable streaming.
     * @return 0 on success (set or unset), otherwise an error code.
     */
    int setSurface(Surface surface);
}
