/*
 * Reads bit fields from a byte array, most significant bit first. All read methods move one shared
 * cursor: bytePos indexes the current byte, bitPos counts the bits already used from it, and
 * currByte keeps that byte's unused bits at the top of an int. The reader moves to the next byte
 * only when the next request starts. So consuming exactly up to the limit succeeds, and only a
 * further request throws.
 */
package org.midaza.lib;

public class BitReader {
    private byte[] bytes;
    /**
     * Exclusive end index. Advancing bytePos onto it throws IllegalArgumentException.
     */
    private int limit;
    private int bytePos;
    private int bitPos;
    /**
     * Shifting left by b drops the bits just consumed, so the next field is always taken from bit
     * 31 downward.
     */
    private int currByte;

    public BitReader(byte[] bytes) {
	this.bytes = bytes;
	this.limit = bytes.length;
	// The first byte is loaded at once, so the array must hold at least one byte.
	this.currByte = this.bytes[0] << 24;
    }

    public BitReader(byte[] bytes, int startPos, int consume) {
        this.bytes = bytes;
        this.bytePos = startPos;
        // The window is clipped to the array end. For example, startPos 10 and consume 8 on a
        // 12-byte array give limit 12.
        this.limit = Math.min((startPos + consume), bytes.length);
        this.currByte = this.bytes[this.bytePos] << 24;
    }

    public int readInt(int bits) {
        int ret = 0;
        for (int i = bits; i > 0;) {
            if (bitPos == 8) {
                bytePos++;
                if (bytePos == limit) {
                    throw new IllegalArgumentException("BitReader: data length exceeded");
                }
                bitPos = 0;
                currByte = bytes[bytePos] << 24;
            }
            // Takes the bits still needed, but no more than remain in this byte. For 12 bits
            // starting at bitPos 3, that is 5 bits here and then 7 from the next byte.
            int b = Math.min(i, 8-bitPos);
            if (i == bits) {
                // First chunk. For byte 0xB4 and b 3, currByte is 0xB4000000, and 0xB4000000 >>>
                // 29 gives 5.
                ret = currByte >>> (32-b);  
            }
            else {
                // Each later chunk shifts the result left by b to make room, then ORs the new bits
                // in below it.
                ret = (ret<<b) | (currByte >>> (32-b));  // always called >= 2nd time...
            }
            currByte <<= b;
            bitPos += b;
            i -= b;
        }
        return ret;
    }

    public long readLong(int bits) {
        long ret = 0;
        for (int i = bits; i > 0;) {
            if (bitPos == 8) {
                bytePos++;
                if (bytePos == limit) {
                    throw new IllegalArgumentException("BitReader: data length exceeded");
                }
                bitPos = 0;
                currByte = bytes[bytePos] << 24;
            }
            int b = Math.min(i, 8-bitPos);
            if (i == bits) {
                // The int shift result widens to long. Fields wider than 32 bits are built up by
                // the long shifts in later passes.
                ret = currByte >>> (32-b);  
            }
            else {
                ret = (ret<<b) | (currByte >>> (32-b));  // always called >= 2nd time...
            }
            currByte <<= b;
            bitPos += b;
            i -= b;
        }
        return ret;
    }

    /**
     * Moves the cursor the same way readInt does but collects no bits. It throws under the same
     * limit rule.
     */
    public void skip(int bits) {
        for (int i = bits; i > 0;) {
            if (bitPos == 8) {
                bytePos++;
                if (bytePos == limit) {
                    throw new IllegalArgumentException("BitReader: data length exceeded");
                }
                bitPos = 0;
                currByte = bytes[bytePos] << 24;
            }
            int b = Math.min(i, 8-bitPos);
            currByte <<= b;
            bitPos += b;
            i -= b;
        }
    }

    public void copyBytes(byte[] dest, int offset, int length) {
        int ipos = offset;
        for (int i = length*8; i > 0;) {
            if (bitPos == 8) {
                bytePos++;
                if (bytePos == limit) {
                    throw new IllegalArgumentException("BitReader: data length exceeded");
                }
                bitPos = 0;
                currByte = bytes[bytePos] << 24;
            }
            int b = Math.min(i, 8-bitPos);
            // Writes the top 8 bits of currByte. When the reader is byte-aligned, each pass has b
            // equal to 8 and copies one whole source byte.
            dest[ipos++] = (byte)(currByte >>> 24);
            currByte <<= b;
            bitPos += b;
            i -= b;
        }
    }
}
