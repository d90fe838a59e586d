package com.quanevan.nova3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The program's start (mvn -B test -Dtest=GameStart). It plays only the host's part around
 * GameActivity: Robolectric is the device, given free space here, and RecordingGles its no-op GL,
 * on a GL thread that this class plays by calling the renderer. The game program is the stand-in
 * in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGles.class)
public class GameStart {
    @Test
    public void start() throws Exception {
        giveFreeSpace();
        List<String> statuses = new ArrayList<>();
        ActivityController<GameActivity> controller = launch(statuses);
        statuses.forEach(status -> System.out.println("Status: " + status));
        System.out.println("Notice shown: " + (ShadowToast.getLatestToast() != null));
        drawFrames(controller.get(), 3);
        RecordingGles.calls.forEach(call -> System.out.println("GL: " + call));
        controller.destroy();
    }

    // 4 GiB free under the app's files directory.
    static void giveFreeSpace() {
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
    }

    /**
     * Creates GameActivity, adds each status that it shows to statuses, and runs the main looper
     * once preparing and starting the game has ended.
     */
    static ActivityController<GameActivity> launch(List<String> statuses) throws InterruptedException {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
        controller.get().status.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                statuses.add(text.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("GamePrepare")) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    // Plays the GL thread until the game's frames have cleared the screen clears times.
    static void drawFrames(GameActivity activity, int clears) throws InterruptedException {
        activity.onSurfaceCreated(null, null);
        activity.onSurfaceChanged(null, 640, 360);
        long deadline = System.currentTimeMillis() + 10000;
        while (RecordingGles.calls.stream().filter(call -> call.startsWith("glClear[")).count() < clears
                && System.currentTimeMillis() < deadline) {
            activity.onDrawFrame(null);
            Thread.sleep(1);
        }
    }
}
