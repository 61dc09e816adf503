package melvinia.hgc.sensors.internal.buffers;

/**
 * A lightweight, non-blocking byte buffer that does bounds-checking and
 * supports reading and writing single bytes and byte ranges.
 */
public interface ByteBuffer {

    /**
     * Checks how many bytes can be written into this buffer.
     */
    public int spaceAvailable();

    /**
     * Checks how many bytes are currently available in this buffer.
     */
    public int bytesAvailable();

    /**
     * Reads one byte from the buffer. If the buffer is empty, then the method
     * throws an unchecked exception. The method will not block the executing
     * thread.
     * 
     * @return the byte at the head of the buffer
     * @throws BufferUnderflowException If there are no bytes available to read
     */
    public byte read();

    /**
     * Reads exactly <b>len</b> bytes from the buffer and places them in b
     * beginning at off. The method will not block the executing thread.
     * 
     * @param b the array to copy the bytes into
     * @param off the offset in b to begin copying to
     * @param len the number of bytes to read
     * @throws BufferUnderflowException If there are less than <b>len</b> bytes
     *             to read from the buffer.
     */
    public void read(byte[] b, int off, int len);

    /**
     * Write one byte to the buffer. If the buffer is at full capacity, then the
     * method throws an unchecked exception. The method will not block the
     * executing thread.
     * 
     * @param b the byte to write
     * @throws BufferOverflowException If there is not enough space to write one
     *             byte to the buffer
     */
    public void write(byte b);

    /**
     * Writes exactly <b>len</b> bytes from b to the buffer, starting at off.
     * The method will not block the executing thread.
     * 
     * @param b the bytes to write
     * @param off the offset in b to begin copying from
     * @param len the number of bytes to copy
     * @throws BufferOverflowException If there is not enough space to write
     *             len bytes to the buffer
     */
    public void write(byte[] b, int off, int len);

}
