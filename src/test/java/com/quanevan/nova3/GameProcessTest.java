/*
 * Checks that GameProcess runs its program under taskset limited to the allowed part of the mask.
 * The program is a shell script that sleeps, so the process lives long enough for its /proc status
 * to be read. The mask holds the lowest allowed CPU plus CPUs below 16 that are not allowed, and
 * only the lowest allowed CPU should remain.
 */
package com.quanevan.nova3;

import static org.junit.Assert.assertEquals;

import app.bundle.BundleInstallerTest;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameProcessTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startsTheProgramPinnedToTheAllowedPartOfTheMask() throws Exception {
        File gameDir = folder.getRoot();
        try (FileOutputStream out = new FileOutputStream(new File(gameDir, GameProcess.PROGRAM))) {
            out.write("#!/bin/sh\nexec sleep 30\n".getBytes(StandardCharsets.UTF_8));
        }
        BigInteger allowed = BundleInstallerTest.cpusAllowed("/proc/self/status");
        BigInteger lowest = BigInteger.ONE.shiftLeft(allowed.getLowestSetBit());
        GameProcess game = new GameProcess(gameDir, lowest.or(allowed.not().and(BigInteger.valueOf(0xffff))).toString(16));
        try {
            String status = "/proc/" + game.process.pid() + "/status";
            // taskset pins itself and then becomes the program, under the same pid.
            long deadline = System.currentTimeMillis() + 5000;
            // The affinity changes only once taskset has run, so this polls every 10 ms for up to
            // five seconds.
            while (!BundleInstallerTest.cpusAllowed(status).equals(lowest) && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertEquals(lowest, BundleInstallerTest.cpusAllowed(status));
        } finally {
            // Ends the sleeping script even when the assertion fails.
            game.stop();
        }
    }
}
