/*
 * Checks that MIMEType.getMIMEType picks a constant by its exact, case-sensitive type code, so
 * constants that may share a value still come back distinct, and that unknown or empty codes give
 * null.
 */
package org.midaza;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class MIMETypeTest {

    @Test
    void typeCodeSelectsConstantAmongThoseSharingAValue() {
        assertSame(MIMEType.WAVE, MIMEType.getMIMEType("wav"));
        assertSame(MIMEType.WAV24, MIMEType.getMIMEType("wav24"));
        assertSame(MIMEType.DOPWAV, MIMEType.getMIMEType("dopwav"));
        assertSame(MIMEType.M4A, MIMEType.getMIMEType("m4a"));
        assertSame(MIMEType.MP4, MIMEType.getMIMEType("mp4"));
        assertSame(MIMEType.JPEG, MIMEType.getMIMEType("jpeg"));
    }

    @Test
    void unknownOrDifferentlyCasedCodeGivesNull() {
        // Upper-case WAV gives null even though wav maps to WAVE, so the lookup does not fold
        // case.
        assertNull(MIMEType.getMIMEType("WAV"));
        assertNull(MIMEType.getMIMEType("ogg"));
        assertNull(MIMEType.getMIMEType(""));
    }
}
