/*
 * Tests BundleInstaller under Robolectric against the index shipped at n3/index.json. setUp
 * registers free space and takes the first index entry. The tests check CPU mask limiting against
 * this process's allowed CPUs, refusal of paths that leave the game dir, refusal of a fake APK
 * with a missing or wrong file that leaves nothing installed, and a new copy after a file or the
 * ready marker changes. The nova3 tests reuse Statuses and the two static helpers.
 */
package app.bundle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class BundleInstallerTest {
    /**
     * The status expected last after a successful preparation.
     */
    private static final String STARTING = "Запуск игры…";

    private Context context;
    private File gameDir;
    private JSONObject entry;

    /** The listener that prepareGame reports to. */
    public static class Statuses extends ArrayList<String> {
        public void onStatus(String status) {
            add(status);
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        gameDir = new File(context.getFilesDir(), "game");
        // The same stats that GameStart.giveFreeSpace registers. Without them, prepareGame reports
        // too little space, as GameActivityTest's second test shows.
        ShadowStatFs.registerStats(context.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
        entry = indexEntries(context).getJSONObject(0);
    }

    /** The entries of the index that the app ships. */
    public static JSONArray indexEntries(Context context) throws Exception {
        // The JSON holds an "entries" array. These tests read source, target and size from each
        // entry.
        byte[] index = BundleInstaller.readFully(context.getAssets().open("n3/index.json"));
        return new JSONObject(new String(index, StandardCharsets.UTF_8)).getJSONArray("entries");
    }

    /** The CPU mask in a /proc/.../status file. */
    public static BigInteger cpusAllowed(String statusFile) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(statusFile))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("Cpus_allowed:")) {
                    // substring(13) drops the "Cpus_allowed:" prefix, and removing commas joins
                    // the groups into one hex number, so "Cpus_allowed:\t00000000,000000ff" gives
                    // 0xff.
                    return new BigInteger(line.substring(13).trim().replace(",", ""), 16);
                }
            }
        }
        // Reached only when no line starts with the key.
        throw new IOException("No Cpus_allowed in " + statusFile);
    }

    @Test
    public void limitCpuMaskKeepsOnlyAllowedCpus() throws Exception {
        BigInteger allowed = cpusAllowed("/proc/self/status");
        BigInteger lowest = BigInteger.ONE.shiftLeft(allowed.getLowestSetBit());
        // CPUs 0 to 15 that this process may not use. With allowed 0xff, lowest is 1 and outside
        // is 0xff00, so "ff01" must come back as "1" and "ff00" as "".
        BigInteger outside = allowed.not().and(BigInteger.valueOf(0xffff));
        assertEquals(lowest.toString(16), BundleInstaller.limitCpuMask(lowest.or(outside).toString(16)));
        assertEquals("", BundleInstaller.limitCpuMask(outside.toString(16)));
        // Each of these inputs must give the empty mask, which means unpinned.
        for (String bad : Arrays.asList(null, "", "12345", "xyz")) {
            assertEquals("", BundleInstaller.limitCpuMask(bad));
        }
    }

    @Test
    public void resolveBundlePathRefusesPathsOutsideTheBase() throws Exception {
        assertEquals(new File(gameDir, "lib/a.so").getCanonicalPath(), BundleInstaller.resolveBundlePath(gameDir, "lib/a.so").getCanonicalPath());
        // "../game2/x" shares the "game" prefix as text but names a sibling dir, so it must be
        // refused like the others.
        for (String outside : Arrays.asList("../x", "", "../game2/x")) {
            assertThrows(IOException.class, () -> BundleInstaller.resolveBundlePath(gameDir, outside));
        }
    }

    @Test
    public void prepareGameRefusesMissingOrDamagedFilesAndLeavesNothing() throws Exception {
        // A zip holding only an entry named "other" lacks the entry's source file. The right name
        // and size with zero bytes gives the integrity message.
        assertPrepareFails("Bundled file missing or damaged", "other", new byte[1]);
        assertPrepareFails("Resource integrity check failed", entry.getString("source"), new byte[entry.getInt("size")]);
    }

    private void assertPrepareFails(String message, String zipEntry, byte[] bytes) throws Exception {
        File zip = new File(context.getCacheDir(), "test.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(zipEntry));
            out.write(bytes);
        }
        // prepareGame reads the bundled files from sourceDir, so this wrapper points it at the
        // test zip.
        Context apk = new ContextWrapper(context) {
            @Override
            public ApplicationInfo getApplicationInfo() {
                ApplicationInfo info = new ApplicationInfo(super.getApplicationInfo());
                info.sourceDir = zip.getPath();
                return info;
            }
        };
        Exception thrown = assertThrows(IOException.class, () -> BundleInstaller.prepareGame(apk, new Statuses()));
        assertEquals(message, thrown.getMessage());
        // gameDir.list() gives null for a missing dir, which asList would not accept, so gameDir
        // must exist and be empty.
        assertEquals(Arrays.asList(), Arrays.asList(gameDir.list()));
    }

    @Test
    public void prepareGameCopiesAgainAfterAChangedSizeOrIndex() throws Exception {
        BundleInstaller.prepareGame(context, new Statuses());
        File target = new File(gameDir, entry.getString("target"));
        // Appending one byte makes the installed size differ from the index size.
        try (FileOutputStream out = new FileOutputStream(target, true)) {
            out.write(0);
        }
        assertCopies();
        // The new copy restores the size listed in the index.
        assertEquals(entry.getLong("size"), target.length());
        // Changing the marker's contents alone must also cause a copy.
        try (FileOutputStream out = new FileOutputStream(new File(gameDir, ".av-bundle-ready"))) {
            out.write("00".getBytes(StandardCharsets.UTF_8));
        }
        assertCopies();
    }

    private void assertCopies() throws Exception {
        Statuses statuses = new Statuses();
        BundleInstaller.prepareGame(context, statuses);
        // A copy reports the progress text first and STARTING last. A run that copies nothing
        // reports only STARTING.
        assertTrue(statuses.get(0).startsWith("Подготовка игры — "));
        assertEquals(STARTING, statuses.get(statuses.size() - 1));
    }
}
