package com.lantarex.display;

import android.os.MemoryFile;
import android.view.Surface;

import java.util.logging.Logger;

public abstract class FrameSource2 {

    private static final Logger logger = DisplayLog.LOGGER;

    /**
     * Listener to receive callbacks from the frame source
     */
    public interface Listener {

        /**
         * Called when the FrameSource detects a frame is updated
         */
        void onUpdate(FrameSource2 source);
    }

    protected MemoryFile memoryFile;
    protected Surface surface;

    protected Listener listener;

    protected enum State {
        UNINITIALIZED, INITIALIZED, ERROR, DEAD
    }

    protected State state = State.UNINITIALIZED;

    protected boolean ready;

    /**
     * -1 marks a value that has not been set.
     */
    protected int width = -1;
    protected int height = -1;
    protected int stride = -1;
    protected int depth = -1;
    protected int offset = -1;

    protected int bitRate = -1;
    protected int frameRate = -1;
    protected int quality = -1;
    protected int keyInterval = -1;
    protected int timeout = -1;

    /**
     * Initialize the FrameSource with its shared memory
     */
    public void initialize(MemoryFile memoryFile) {
        // Also accepted once INITIALIZED, so the MemoryFile can be replaced after start() but not
        // after ERROR or DEAD.
        checkState(State.UNINITIALIZED, State.INITIALIZED);
        this.memoryFile = memoryFile;
    }

    /**
     * Acquire the surface associated with capture
     * @return Surface used as the source of video frames
     * @throws IllegalStateException if the frame source is not initialized
     */

    public Surface acquireSurface() throws IllegalStateException {
        checkState(State.INITIALIZED);
        // Handing out the surface clears the ready flag that start() set.
        ready = false;
        return surface;
    }

    /**
     * Move from UNINITIALIZED to INITIALIZED and mark the frame source as ready
     */
    public void start() {
        // Only one call is accepted; a second call throws because the state is then INITIALIZED.
        checkState(State.UNINITIALIZED);
        state = State.INITIALIZED;
        ready = true;
    }

    /**
     * Mark FrameSource as dead
     */
    public void markDead() {
        // Not guarded, so any state can move to DEAD. No method lists DEAD as expected, so every
        // guarded method throws afterwards.
        state = State.DEAD;
    }

    /**
     * Check that the frame source is initialized and has a MemoryFile
     */
    public void prepare(boolean reinit) {
        checkState(State.INITIALIZED);
        // fail() always throws, so nothing after this check runs without a MemoryFile.
        if (memoryFile == null) {
            fail("MemoryFile must not be null.");
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getStride() {
        return stride;
    }

    public int getDepth() {
        return depth;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Encoder settings are accepted only before start(); afterwards they throw.
     */
    public void setBitRate(int bitRate) {
        checkState(State.UNINITIALIZED);
        this.bitRate = bitRate;
    }

    public void setFrameRate(int frameRate) {
        checkState(State.UNINITIALIZED);
        this.frameRate = frameRate;
    }

    public void setQuality(int quality) {
        checkState(State.UNINITIALIZED);
        this.quality = quality;
    }

    public void setKeyInterval(int keyInterval) {
        checkState(State.UNINITIALIZED);
        this.keyInterval = keyInterval;
    }

    public void setTimeout(int timeout) {
        checkState(State.UNINITIALIZED);
        this.timeout = timeout;
    }

    /**
     * Get the maximum number of frames that can be retained concurrently.
     * @return -1 in this base implementation
     */
    public int getMaxFrames() {
        return -1;
    }

    /**
     * Attach a FrameSourceListener
     *
     * @param ln - used to receive update callbacks
     * @return false in this base implementation
     * @throws IllegalStateException if the frame source is in ERROR or DEAD state
     */
    public boolean setListener(Listener ln) {
        // The listener is stored but this base class never calls it.
        checkState(State.UNINITIALIZED, State.INITIALIZED);
        listener = ln;
        return false;
    }

    /**
     * Throw IllegalStateException if driver state doesn't match
     */
    protected void checkState(State... expectedStates) throws IllegalStateException {
        for (State s : expectedStates) {
            if (state == s) return;
        }
        // Reached when the state matches none of the expected states; an empty argument list
        // always throws.
        throw new IllegalStateException("Not valid in state " + state.toString());
    }

    /**
     * Immediately transition the frame source to ERROR state
     *
     * @param desc description of the error
     */
    protected void fail(String desc) {
        // newError() throws itself, so this throw statement is never reached.
        throw newError(desc);
    }

    /**
     * Transition to ERROR state, log the description and throw a runtime exception
     * @param desc description of the error
     * @return never returns normally
     */
    protected RuntimeException newError(String desc) {
        // The state is set before throwing so later guarded calls are rejected as well.
        state = State.ERROR;
        logger.severe(desc);
        throw new RuntimeException(desc);
    }
}
