/*
 * Builds a GL ES 3 surface with a status text view over it, then on a GamePrepare thread has
 * BundleInstaller.prepareGame install the game and starts a GameProcess in the files dir's game
 * folder. Texts from that thread reach the view through onStatus. On the GL thread, onDrawFrame
 * takes at most one queued frame from the running game per call and runs it through GlBridge.
 */
package com.quanevan.nova3;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.bundle.ActivityNotifier;
import app.bundle.BundleInstaller;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Installs the game's files, then runs the game's program and draws the GL command frames that it
 * sends. Status text is shown over the GL surface.
 */
public final class GameActivity extends Activity implements GLSurfaceView.Renderer {
    private final GlBridge bridge = new GlBridge();
    TextView status;
    /**
     * Set once by the GamePrepare thread and read without a lock on the GL thread. Stays null if
     * preparing failed or the activity was destroyed first.
     */
    volatile GameProcess game;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GLSurfaceView surface = new GLSurfaceView(this);
        surface.setEGLContextClientVersion(3);
        surface.setRenderer(this);
        status = new TextView(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(surface);
        root.addView(status);
        setContentView(root);
        new Handler(Looper.getMainLooper()).post(new ActivityNotifier(new WeakReference<>(this)));
        new Thread(() -> {
            try {
                // The activity serves both as the context and as the listener whose onStatus gets
                // the progress texts.
                BundleInstaller.prepareGame(this, this);
                startGame();
            } catch (Exception e) {
                // If preparing or starting fails, its message becomes the status and no game is
                // set.
                onStatus(e.getMessage());
            }
        }, "GamePrepare").start();
    }

    // Called by BundleInstaller.reportStatus from the preparing thread.
    public void onStatus(String text) {
        runOnUiThread(() -> status.setText(text));
    }

    /**
     * Shares the activity's lock with onDestroy, so the check and the assignment run wholly before
     * or wholly after it.
     */
    private synchronized void startGame() throws IOException {
        // An activity destroyed while preparing starts no game that nothing would stop.
        if (!isDestroyed()) {
            game = new GameProcess(new File(getFilesDir(), "game"), GameProcess.CPU_MASK);
        }
    }

    @Override
    protected synchronized void onDestroy() {
        super.onDestroy();
        if (game != null) {
            game.stop();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GameProcess running = game;
        // poll does not block the GL thread. With no queued frame, nothing is drawn this call.
        ByteBuffer frame = running == null ? null : running.frames.poll();
        if (frame != null) {
            bridge.runFrame(frame);
        }
    }
}
