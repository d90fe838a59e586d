/*
 * Calls GlOps.exec directly with RecordingGles as GL. Each op that runs must consume exactly its
 * arguments and make one recorded call. Each refused op must return false, read nothing and call
 * nothing.
 */
package com.quanevan.nova3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGles.class)
public class GlOpsTest {
    private final GlBridge.Ids ids = new GlBridge.Ids();

    @Before
    public void setUp() {
        RecordingGles.reset();
    }

    // A buffer holding the values, ints and floats, in the frame byte order.
    private static ByteBuffer args(Number... values) {
        // Ints and floats both take four bytes. flip leaves position 0 and limit at the written
        // size.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(GameProcess.FRAME_ORDER);
        for (Number value : values) {
            if (value instanceof Float) {
                buffer.putFloat(value.floatValue());
            } else {
                buffer.putInt(value.intValue());
            }
        }
        return buffer.flip();
    }

    private void assertRuns(int op, String call, Number... values) {
        ByteBuffer buffer = args(values);
        assertTrue(GlOps.exec(op, buffer, ids));
        // Position at the limit means exec read every argument and nothing beyond.
        assertEquals(buffer.limit(), buffer.position());
        assertEquals(Arrays.asList(call), RecordingGles.calls);
        RecordingGles.reset();
    }

    @Test
    public void execReadsEachArgumentShape() {
        assertRuns(GlOps.OP_glViewport, "glViewport[1, 2, 3, 4]", 1, 2, 3, 4);
        assertRuns(GlOps.OP_glClearColor, "glClearColor[0.25, 0.5, 0.75, 1.0]", 0.25f, 0.5f, 0.75f, 1f);
        // The int 7 is recorded as true, so a nonzero int becomes the boolean argument.
        assertRuns(GlOps.OP_glSampleCoverage, "glSampleCoverage[0.5, true]", 0.5f, 7);
        // Texture key 7 maps to GL name 42, so the call shows 42 while level 3 passes through
        // unchanged.
        ids.tex.put(7, 42);
        assertRuns(GlOps.OP_glFramebufferTexture2D, "glFramebufferTexture2D[36160, 36064, 3553, 42, 3]", 0x8D40, 0x8CE0, 0x0DE1, 7, 3);
    }

    @Test
    public void execRefusesOpsItDoesNotRunAndReadsNothing() {
        // runFrame handles OP_SWAP itself. 0 and 85 are op numbers that exec does not know.
        for (int op : new int[]{GlOps.OP_SWAP, GlOps.OP_Q_READ_PIXELS, 0, 85}) {
            ByteBuffer buffer = args(1, 2);
            assertFalse(GlOps.exec(op, buffer, ids));
            // A refused op leaves the position where it was, so nothing was read.
            assertEquals(0, buffer.position());
        }
        assertEquals(Arrays.asList(), RecordingGles.calls);
    }
}
