/*
 * Drives GameActivity through GameStart under Robolectric, with RecordingGles in place of GL. The
 * first test checks a full install, the calls made by the first drawn frame, the game process
 * ending on destroy, and a second launch that copies nothing. The second test checks that, with no
 * free space registered, only the space message shows and no game starts.
 */
package com.quanevan.nova3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.bundle.BundleInstallerTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGles.class)
public class GameActivityTest {
    private static final String STARTING = "Запуск игры…";

    /**
     * Filled by GameStart.launch's TextWatcher with each text the status view shows.
     */
    private final List<String> statuses = new ArrayList<>();

    @Before
    public void setUp() {
        // RecordingGles keeps its calls and its name counter in static state, so both are cleared
        // before each test.
        RecordingGles.reset();
    }

    @Test
    public void firstStartInstallsAndDrawsTheGameAndTheNextCopiesNothing() throws Exception {
        GameStart.giveFreeSpace();
        ActivityController<GameActivity> controller = GameStart.launch(statuses);
        GameActivity activity = controller.get();
        File gameDir = new File(activity.getFilesDir(), "game");
        JSONArray entries = BundleInstallerTest.indexEntries(activity);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // Every installed file must have the size listed in the index.
            assertEquals(entry.getLong("size"), new File(gameDir, entry.getString("target")).length());
        }
        assertTrue(new File(gameDir, ".data-ready").isFile());
        assertTrue(new File(gameDir, ".av-bundle-ready").isFile());
        assertTrue(statuses.get(0).startsWith("Подготовка игры — "));
        assertEquals(STARTING, statuses.get(statuses.size() - 1));
        assertNotNull(ShadowToast.getLatestToast());

        GameStart.drawFrames(activity, 1);
        // Names 1 to 5 come from RecordingGles in order of creation, and later calls carry those
        // real names, so glAttachShader[5, 4] joins program 5 and shader 4.
        assertEquals(Arrays.asList("glGenTextures[1]", "glGenFramebuffers[2]", "glGenRenderbuffers[3]",
                "glCreateShader[4]", "glCreateProgram[5]", "glBindTexture[3553, 1]", "glBindFramebuffer[36160, 2]",
                "glFramebufferTexture2D[36160, 36064, 3553, 1, 0]", "glFramebufferRenderbuffer[36160, 36096, 36161, 3]",
                "glAttachShader[5, 4]", "glUseProgram[5]", "glBindFramebuffer[36160, 0]",
                "glViewport[0, 0, 640, 360]", "glClearColor[0.0, 0.0, 0.5, 1.0]", "glClear[16384]"), RecordingGles.calls);
        controller.destroy();
        // stop destroys the process, and waitFor returns true only if it exited within five
        // seconds.
        assertTrue(activity.game.process.waitFor(5, TimeUnit.SECONDS));

        File program = new File(gameDir, GameProcess.PROGRAM);
        // A second launch must leave this timestamp unchanged, which shows the program was not
        // written again.
        program.setLastModified(1000);
        statuses.clear();
        GameStart.launch(statuses).destroy();
        // Only STARTING shows, with no progress text, so nothing was copied.
        assertEquals(Arrays.asList(STARTING), statuses);
        assertEquals(1000, program.lastModified());
    }

    @Test
    public void tooLittleSpaceShowsTheMessageAndStartsNoGame() throws Exception {
        // Unlike the first test, no free space is registered here.
        ActivityController<GameActivity> controller = GameStart.launch(statuses);
        assertEquals(Arrays.asList("Для подготовки игры нужно около 3 ГБ свободного места."), statuses);
        // The failure message became the status, and startGame never ran.
        assertNull(controller.get().game);
        controller.destroy();
    }
}
