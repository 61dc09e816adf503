package melvinia.hgc.sensors.internal.buffers;

/**
 * A class whose sole task is to track the contents of a circular buffer. In
 * other words, this class tracks the 'start' and 'end' indices of the array
 * storing the data of the buffer, as well as how many elements are stored in
 * the buffer.
 */
class CircularBufferContentsTracker {

    private int startPos;
    // The number of elements currently in the array. The end index is
    // (startPos + elementsAvailable) modulo the buffer size.
    private int elementsAvailable;
    /**
     * Capacity is fixed; the start and end indices always stay in 0..bufferSize-1.
     */
    private int bufferSize;

    /**
     * Creates a new {@link CircularBufferContentsTracker} that accounts for a buffer
     * of size <tt>bufferSize</tt>.
     */
    public CircularBufferContentsTracker(int bufferSize) {
        this.bufferSize = bufferSize;
        startPos = 0;
        elementsAvailable = 0;
    }

    /**
     * Retrieves the index in the buffer that the tracker believes to contain
     * the first element in the tracked buffer.
     * <p>
     * Note that the returned index might correspond to a value that is just
     * outside of the tracked elements in the buffer; this just means that all
     * elements in the buffer can be overwritten.
     */
    public int getStartPosition() {
        return startPos;
    }

    /**
     * The index in the buffer after the last element in the buffer *that is
     * being tracked*. Its value will correspond to the first empty spot in the
     * array backing the buffer, unless the array is full; in this case, the
     * value will simply wrap around and equal the start index.
     */
    public int getEndPosition() {
        // Example: size 8, start 6, 4 elements gives end 2.
        return (startPos + elementsAvailable) % bufferSize;
    }

    /**
     * Tracks the contents of the buffer by advancing the index of the first
     * element of the tracked buffer by <b>n</b>. This can be thought of as
     * removing <b>n</b> leading items from the buffer by changing internal
     * indices.
     * <p>
     * When the buffer becomes empty, the start position is reset to 0.
     * 
     * @throws IllegalArgumentException If n > the number of available elements
     *             in the tracker
     */
    public void advanceStartPosition(int n) {
        int elemsRem = elementsAvailable;
        if (n > elemsRem) {
            throw new IllegalArgumentException("start index advanced past end");
        }
        // Example: size 8, start 6, advance 3 gives start 1.
        startPos = (startPos + n) % bufferSize;
        elementsAvailable = elemsRem - n;
        if (elementsAvailable == 0) {
            // Resetting lets the next bulk write start at index 0, so it needs fewer wrapped
            // chunks.
            startPos = 0;
        }
    }

    /**
     * Tracks the contents of the buffer by marking <b>n</b> more elements as
     * stored after the current end, without changing the start index.
     * 
     * @throws IllegalArgumentException If the buffer size would be exceeded
     */
    public void advanceEndPosition(int n) {
        int numElems = elementsAvailable;
        // A full buffer is allowed, and then the end index equals the start index.
        if (numElems + n > bufferSize) {
            throw new IllegalArgumentException("end index advanced past start");
        }

        elementsAvailable = numElems + n;
    }

    /**
     * Returns the number of elements in the buffer that are currently tracked.
     */
    public int getElementsAvailable() {
        return elementsAvailable;
    }

}
