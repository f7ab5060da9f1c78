/*
 * Checks that BitReader reads fields most significant bit first across byte boundaries, keeps the
 * top bit on full 32- and 64-bit reads, and throws once a read goes past the bytes it was given.
 */
package org.midaza.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class BitReaderTest {

    @Test
    void readsAcrossByteBoundaries() {
        // 1011 0011, 0101 1100, then 32 more bits
        BitReader reader = new BitReader(new byte[]{(byte) 0xb3, 0x5c, (byte) 0xf0, 0x0f, 0x12, 0x34});
        // The first three bits of 0xb3 are 101, which is 5.
        assertEquals(0b101, reader.readInt(3));
        // The five remaining bits of 0xb3 are 10011, and the top two bits of 0x5c are 01, giving
        // 1001101.
        assertEquals(0b1001101, reader.readInt(7));
        // The last six bits of 0x5c are 011100, and they are followed by the 32 bits f00f1234,
        // which together give 0x1cf00f1234 after 3 + 7 + 38 = 48 bits.
        assertEquals(0x1cf00f1234L, reader.readLong(38));
        // All 48 bits are used, so even a one-bit read fails.
        assertThrows(IllegalArgumentException.class, () -> reader.readInt(1));
    }

    @Test
    void fullWidthReadsKeepTheTopBit() {
        BitReader reader = new BitReader(new byte[]{-1, -1, -1, -2, -1, -1, -1, -1, -1, -1, -1, -1});
        // The bytes ff ff ff fe read as a signed int are -2, and the eight ff bytes that follow
        // give -1L.
        assertEquals(-2, reader.readInt(32));
        assertEquals(-1L, reader.readLong(64));
    }

    @Test
    void readsStopAtTheConsumedLength() {
        // With offset 1 and length 1 only the byte 2 is readable, so the eight-bit read returns 2
        // and any further read throws.
        BitReader reader = new BitReader(new byte[]{1, 2, 3}, 1, 1);
        assertEquals(2, reader.readInt(8));
        assertThrows(IllegalArgumentException.class, () -> reader.readLong(1));
    }
}
