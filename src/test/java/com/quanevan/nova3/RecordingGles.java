/*
 * A Robolectric shadow of GLES20 that logs each call as its name followed by Arrays.toString of
 * its arguments, for example glViewport[1, 2, 3, 4]. The gen and create methods share one counter,
 * so names run 1, 2, 3 across all object kinds. The list and the counter are static, and tests
 * call reset before each test.
 */
package com.quanevan.nova3;

import android.opengl.GLES20;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow of GLES20 (and so of the GLES30 calls that GlOps makes): records each call that the
 * game's frames use as "name[args]", and hands out object names 1, 2, ... Calls that it does not
 * record stay no-ops.
 */
@Implements(GLES20.class)
public class RecordingGles {
    /**
     * Kept across tests until reset clears it.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * The last name handed out. It is 0 after reset, so the next name is 1.
     */
    private static int lastName;

    static void reset() {
        calls.clear();
        lastName = 0;
    }

    private static void record(String name, Object... args) {
        calls.add(name + Arrays.toString(args));
    }

    private static int generate(String name) {
        // Increments before recording, so right after reset the first call records name[1] and
        // returns 1.
        record(name, ++lastName);
        return lastName;
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        // Fills only the one slot at offset, whatever n is. GlBridge asks for one name at a time.
        textures[offset] = generate("glGenTextures");
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        framebuffers[offset] = generate("glGenFramebuffers");
    }

    @Implementation
    protected static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) {
        renderbuffers[offset] = generate("glGenRenderbuffers");
    }

    @Implementation
    protected static int glCreateShader(int type) {
        // The shader type is ignored and not recorded.
        return generate("glCreateShader");
    }

    @Implementation
    protected static int glCreateProgram() {
        return generate("glCreateProgram");
    }

    @Implementation
    protected static void glBindTexture(int target, int texture) {
        record("glBindTexture", target, texture);
    }

    @Implementation
    protected static void glBindFramebuffer(int target, int framebuffer) {
        record("glBindFramebuffer", target, framebuffer);
    }

    @Implementation
    protected static void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        record("glFramebufferTexture2D", target, attachment, textarget, texture, level);
    }

    @Implementation
    protected static void glFramebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer) {
        record("glFramebufferRenderbuffer", target, attachment, renderbuffertarget, renderbuffer);
    }

    @Implementation
    protected static void glAttachShader(int program, int shader) {
        record("glAttachShader", program, shader);
    }

    @Implementation
    protected static void glUseProgram(int program) {
        record("glUseProgram", program);
    }

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        record("glViewport", x, y, width, height);
    }

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
        record("glClearColor", red, green, blue, alpha);
    }

    @Implementation
    protected static void glClear(int mask) {
        record("glClear", mask);
    }

    @Implementation
    protected static void glSampleCoverage(float value, boolean invert) {
        // The boolean prints as true or false in the record.
        record("glSampleCoverage", value, invert);
    }
}
