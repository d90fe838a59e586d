package com.quanevan.nova3;

import android.opengl.GLES30;
import android.util.SparseIntArray;

import java.nio.ByteBuffer;

/**
 * Runs the game's GL command frames on the GL thread. Objects are named in the commands by keys,
 * which ids maps to the real GL names.
 */
final class GlBridge {
    final Ids ids = new Ids();

    /**
     * Maps each object key that a command carries to its real GL name. A key never mapped gives 0.
     */
    static final class Ids {
        final SparseIntArray tex = new SparseIntArray();
        final SparseIntArray fbo = new SparseIntArray();
        final SparseIntArray rbo = new SparseIntArray();
        final SparseIntArray prog = new SparseIntArray();
        final SparseIntArray shader = new SparseIntArray();
    }

    /**
     * Reads an int op and its arguments at a time until OP_SWAP or the end of frame. The ops that
     * create objects fill ids; every other op goes to GlOps.exec.
     */
    void runFrame(ByteBuffer frame) {
        int[] name = new int[1];
        while (frame.hasRemaining()) {
            int op = frame.getInt();
            switch (op) {
                case GlOps.OP_SWAP:
                    return;
                case GlOps.OP_GEN:
                    int type = frame.getInt();
                    if (type == GLES30.GL_TEXTURE) {
                        GLES30.glGenTextures(1, name, 0);
                        ids.tex.put(frame.getInt(), name[0]);
                    } else if (type == GLES30.GL_FRAMEBUFFER) {
                        GLES30.glGenFramebuffers(1, name, 0);
                        ids.fbo.put(frame.getInt(), name[0]);
                    } else if (type == GLES30.GL_RENDERBUFFER) {
                        GLES30.glGenRenderbuffers(1, name, 0);
                        ids.rbo.put(frame.getInt(), name[0]);
                    } else {
                        throw new IllegalStateException("Unknown GL object type " + type);
                    }
                    break;
                case GlOps.OP_CREATE_SHADER:
                    // The shader type comes first, then the key.
                    int shaderType = frame.getInt();
                    ids.shader.put(frame.getInt(), GLES30.glCreateShader(shaderType));
                    break;
                case GlOps.OP_CREATE_PROGRAM:
                    ids.prog.put(frame.getInt(), GLES30.glCreateProgram());
                    break;
                default:
                    // The length of an op that exec does not know is unknown too, so the rest of
                    // the frame cannot be read.
                    if (!GlOps.exec(op, frame, ids)) {
                        throw new IllegalStateException("Unsupported GL op " + op);
                    }
            }
        }
    }
}
