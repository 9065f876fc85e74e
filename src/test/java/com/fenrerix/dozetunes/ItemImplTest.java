/*
 * Checks that ItemImpl splits a 64-bit persistent id into two 32-bit halves and joins them back,
 * starting either from the long or from its top-bit-flipped hex text.
 */
package com.fenrerix.dozetunes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ItemImplTest {

    @Test
    void splitsAndJoinsPersistentIds() {
        // halves: zero and zero, negative and zero, positive and negative, negative and positive
        for (final long id : new long[]{Long.MIN_VALUE, 0, -1, Long.MAX_VALUE, 0x0123_4567_89AB_CDEFL}) {
            final int high = ItemImpl.getHigh(id), low = ItemImpl.getLow(id);
            assertEquals(id, ItemImpl.highLowToLong(high, low));
            // The hex form is the id with its top bit flipped, so getHigh and getLow on the text
            // must give the same halves as on the long.
            final String hex = Long.toHexString(id ^ Long.MIN_VALUE);
            assertEquals(high, ItemImpl.getHigh(hex));
            assertEquals(low, ItemImpl.getLow(hex));
        }
        // The high half carries that flip (id 0 gives 0x80000000 and id -1 gives 0x7FFFFFFF),
        // while the low half is the plain lower 32 bits.
        assertEquals(0x80000000, ItemImpl.getHigh(0));
        assertEquals(-1, ItemImpl.getLow(-1));
        assertEquals(0x7FFFFFFF, ItemImpl.getHigh(-1));
    }
}
