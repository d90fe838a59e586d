/*
 * Checks that runFrame throws, naming the op number, when GlOps.exec refuses an op. Here the op is
 * OP_Q_READ_PIXELS, which shows as 36.
 */
package com.quanevan.nova3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlBridgeTest {
    @Test
    public void runFrameStopsAtAnOpThatExecRefuses() {
        // An op followed by one int argument in frame byte order. flip makes it readable from
        // position 0.
        ByteBuffer frame = ByteBuffer.allocate(8).order(GameProcess.FRAME_ORDER).putInt(GlOps.OP_Q_READ_PIXELS).putInt(0).flip();
        Exception thrown = assertThrows(IllegalStateException.class, () -> new GlBridge().runFrame(frame));
        assertEquals("Unsupported GL op 36", thrown.getMessage());
    }
}
