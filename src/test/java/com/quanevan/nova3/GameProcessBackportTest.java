package com.quanevan.nova3;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class GameProcessBackportTest {
    @Test
    public void attachesSuppressedAndDropsNullArguments() {
        Exception first = new Exception("first");
        Exception suppressed = new Exception("close");
        GameProcess$$ExternalSyntheticBackport0.m(first, suppressed);
        assertArrayEquals(new Throwable[]{suppressed}, first.getSuppressed());
        GameProcess$$ExternalSyntheticBackport0.m(null, suppressed);
        GameProcess$$ExternalSyntheticBackport0.m(first, null);
        assertArrayEquals(new Throwable[]{suppressed}, first.getSuppressed());
    }
}
