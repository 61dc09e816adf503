/*
 * Fixed-capacity byte buffer that keeps the most recent bytes: appending to a full buffer shifts
 * the oldest byte out. bytes() returns the live backing array, so slots at or beyond size still
 * hold stale data after reset.
 */
package melvinia.hgc.sensors.readers.util;

public class ByteArray
{

    private int size;
    private byte[] data;

    public ByteArray(int capacity)
    {
        data = new byte[capacity];
        size = 0;
    }

    public ByteArray reset()
    {
        size = 0;
        return this;
    }

    public ByteArray append(byte value)
    {
        if (size() >= capacity())
        {
            // Size never exceeds capacity, so this drops exactly one byte, the oldest.
            shift(size() - capacity() + 1);
        }
        data[size++] = (byte) value;

        return this;
    }

    public ByteArray append(int value)
    {
        return append((byte) value);
    }

    public void shift(int times)
    {
        // Shifting by size or more just empties the buffer without moving data.
        if (size <= times) // If shifting too many times
        {
            size = 0; // Just overwrite everything
            return;
        }
        for (int i = 0; i < (size - times); ++i)
        {
            data[i] = data[i + times];
        }
        size -= times;
    }

    public byte[] bytes()
    {
        return data;
    }

    public int size()
    {
        return size;
    }

    public int capacity()
    {
        return data.length;
    }

    public void clear()
    {
        reset();
        // Unlike reset, this also zeroes the contents by replacing the array, so arrays obtained
        // earlier from bytes() no longer track this buffer.
        data = new byte[capacity()];
    }
}
