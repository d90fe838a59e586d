/*
 * Decodes and issues one GLES 3.0 call from a serialized command stream. exec picks the call by
 * opcode and reads its arguments from the buffer's current position in the order GL declares them.
 * Object names for textures, framebuffers, renderbuffers, programs and shaders arrive as client
 * ids and are translated through the maps in GlBridge.Ids; enums, sizes, uniform locations and
 * floats pass through unchanged. As with any GLES30 call, exec needs a current GL context on the
 * calling thread.
 */
package com.quanevan.nova3;

import android.opengl.GLES30;

import java.nio.ByteBuffer;

final class GlOps {
    /**
     * Opcode values are the numbers exec switches on, so renumbering one changes which call a
     * given stream value runs.
     */
    static final int OP_ATTRIB_POINTER_VBO = 19;
    static final int OP_BIND_BUFFER = 4;
    static final int OP_BUFFER_DATA = 5;
    static final int OP_BUFFER_SUB_DATA = 6;
    static final int OP_COMPRESSED_TEX_IMAGE_2D = 9;
    static final int OP_COMPRESSED_TEX_IMAGE_3D = 13;
    static final int OP_COMPRESSED_TEX_SUB_IMAGE_2D = 10;
    static final int OP_COMPRESSED_TEX_SUB_IMAGE_3D = 14;
    static final int OP_CREATE_PROGRAM = 16;
    static final int OP_CREATE_SHADER = 15;
    static final int OP_DELETE = 3;
    static final int OP_DRAW_ARRAYS = 20;
    static final int OP_DRAW_ELEMENTS = 21;
    /**
     * Values 1 to 36 (swap, gen/delete, buffer and texture uploads, shader setup, draws and the
     * OP_Q_ queries) have no case in exec, so it returns false for them.
     */
    static final int OP_GEN = 2;
    static final int OP_INVALIDATE_FB = 22;
    static final int OP_Q_ACTIVE_ATTRIB = 31;
    static final int OP_Q_ACTIVE_UNIFORM = 32;
    static final int OP_Q_ATTRIB_LOC = 33;
    static final int OP_Q_CHECK_FB = 35;
    static final int OP_Q_GET_FLOATV = 25;
    static final int OP_Q_GET_INTEGERV = 24;
    static final int OP_Q_GET_PROGRAMIV = 27;
    static final int OP_Q_GET_SHADERIV = 26;
    static final int OP_Q_GET_STRING = 23;
    static final int OP_Q_PROGRAM_LOG = 29;
    static final int OP_Q_READ_PIXELS = 36;
    static final int OP_Q_SHADER_LOG = 28;
    static final int OP_Q_SHADER_SOURCE = 30;
    static final int OP_Q_UNIFORM_LOC = 34;
    static final int OP_SHADER_SOURCE = 17;
    static final int OP_SWAP = 1;
    static final int OP_TEX_IMAGE_2D = 7;
    static final int OP_TEX_IMAGE_3D = 11;
    static final int OP_TEX_SUB_IMAGE_2D = 8;
    static final int OP_TEX_SUB_IMAGE_3D = 12;
    static final int OP_UNIFORM_V = 18;
    /**
     * Values 37 to 84 each map to the single GLES30 function named in the constant, and exec
     * handles every one of them.
     */
    static final int OP_glActiveTexture = 37;
    static final int OP_glAttachShader = 77;
    static final int OP_glBindFramebuffer = 74;
    static final int OP_glBindRenderbuffer = 75;
    static final int OP_glBindTexture = 73;
    static final int OP_glBlendColor = 38;
    static final int OP_glBlendEquation = 39;
    static final int OP_glBlendEquationSeparate = 40;
    static final int OP_glBlendFunc = 41;
    static final int OP_glBlendFuncSeparate = 42;
    static final int OP_glClear = 43;
    static final int OP_glClearColor = 44;
    static final int OP_glClearDepthf = 45;
    static final int OP_glClearStencil = 46;
    static final int OP_glColorMask = 47;
    static final int OP_glCompileShader = 78;
    static final int OP_glCopyTexSubImage2D = 70;
    static final int OP_glCullFace = 48;
    static final int OP_glDeleteProgram = 80;
    static final int OP_glDeleteShader = 81;
    static final int OP_glDepthFunc = 49;
    static final int OP_glDepthMask = 50;
    static final int OP_glDepthRangef = 51;
    static final int OP_glDisable = 52;
    static final int OP_glDisableVertexAttribArray = 72;
    static final int OP_glEnable = 53;
    static final int OP_glEnableVertexAttribArray = 71;
    static final int OP_glFramebufferRenderbuffer = 82;
    static final int OP_glFramebufferTexture2D = 83;
    static final int OP_glFrontFace = 54;
    static final int OP_glGenerateMipmap = 55;
    static final int OP_glLineWidth = 56;
    static final int OP_glLinkProgram = 79;
    static final int OP_glPixelStorei = 57;
    static final int OP_glPolygonOffset = 58;
    static final int OP_glRenderbufferStorage = 84;
    static final int OP_glSampleCoverage = 59;
    static final int OP_glScissor = 60;
    static final int OP_glStencilFunc = 61;
    static final int OP_glStencilMask = 62;
    static final int OP_glStencilOp = 63;
    static final int OP_glTexParameterf = 64;
    static final int OP_glTexParameteri = 65;
    static final int OP_glUniform1f = 66;
    static final int OP_glUniform1i = 67;
    static final int OP_glUseProgram = 76;
    static final int OP_glVertexAttrib4f = 69;
    static final int OP_glViewport = 68;

    /**
     * Returns true after issuing the call and false for any other op. Arguments come from relative
     * getInt and getFloat, and Java evaluates call arguments left to right, so the stream order is
     * the GL parameter order. Each argument advances the position by 4 bytes, and the buffer's
     * byte order must match the writer's. A short buffer throws BufferUnderflowException partway
     * through reading, and enum values are not checked here.
     */
    static boolean exec(int op, ByteBuffer byteBuffer, GlBridge.Ids ids) {
        // The outer switch covers 53 to 84; its default falls into an inner switch for 37 to 52,
        // whose own default rejects everything else.
        switch (op) {
            case OP_glEnable /* 53 */:
                GLES30.glEnable(byteBuffer.getInt());
                return true;
            case OP_glFrontFace /* 54 */:
                GLES30.glFrontFace(byteBuffer.getInt());
                return true;
            case OP_glGenerateMipmap /* 55 */:
                GLES30.glGenerateMipmap(byteBuffer.getInt());
                return true;
            case OP_glLineWidth /* 56 */:
                // Reads a single float of 4 bytes, not an int.
                GLES30.glLineWidth(byteBuffer.getFloat());
                return true;
            case OP_glPixelStorei /* 57 */:
                GLES30.glPixelStorei(byteBuffer.getInt(), byteBuffer.getInt());
                return true;
            case OP_glPolygonOffset /* 58 */:
                GLES30.glPolygonOffset(byteBuffer.getFloat(), byteBuffer.getFloat());
                return true;
            case OP_glSampleCoverage /* 59 */:
                // Booleans travel as ints, and any nonzero value counts as true.
                GLES30.glSampleCoverage(byteBuffer.getFloat(), byteBuffer.getInt() != 0);
                return true;
            case OP_glScissor /* 60 */:
                // Reads four ints (x, y, width, height), 16 bytes in all.
                GLES30.glScissor(byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt());
                return true;
            case OP_glStencilFunc /* 61 */:
                GLES30.glStencilFunc(byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt());
                return true;
            case OP_glStencilMask /* 62 */:
                GLES30.glStencilMask(byteBuffer.getInt());
                return true;
            case OP_glStencilOp /* 63 */:
                GLES30.glStencilOp(byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt());
                return true;
            case OP_glTexParameterf /* 64 */:
                // Reads target and pname as ints, then the value as a float: 12 bytes.
                GLES30.glTexParameterf(byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getFloat());
                return true;
            case OP_glTexParameteri /* 65 */:
                GLES30.glTexParameteri(byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt());
                return true;
            case OP_glUniform1f /* 66 */:
                // The uniform location is passed raw rather than mapped through ids, unlike
                // program names.
                GLES30.glUniform1f(byteBuffer.getInt(), byteBuffer.getFloat());
                return true;
            case OP_glUniform1i /* 67 */:
                GLES30.glUniform1i(byteBuffer.getInt(), byteBuffer.getInt());
                return true;
            case OP_glViewport /* 68 */:
                GLES30.glViewport(byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt());
                return true;
            case OP_glVertexAttrib4f /* 69 */:
                // Reads one int attribute index, then four floats: 20 bytes.
                GLES30.glVertexAttrib4f(byteBuffer.getInt(), byteBuffer.getFloat(), byteBuffer.getFloat(), byteBuffer.getFloat(), byteBuffer.getFloat());
                return true;
            case OP_glCopyTexSubImage2D /* 70 */:
                // Reads eight ints: target, level, x and y offsets, source x and y, width and
                // height.
                GLES30.glCopyTexSubImage2D(byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt());
                return true;
            case OP_glEnableVertexAttribArray /* 71 */:
                GLES30.glEnableVertexAttribArray(byteBuffer.getInt());
                return true;
            case OP_glDisableVertexAttribArray /* 72 */:
                GLES30.glDisableVertexAttribArray(byteBuffer.getInt());
                return true;
            case OP_glBindTexture /* 73 */:
                // Only the second int, a client texture id, goes through ids.tex; the target enum
                // stays raw.
                GLES30.glBindTexture(byteBuffer.getInt(), ids.tex.get(byteBuffer.getInt()));
                return true;
            case OP_glBindFramebuffer /* 74 */:
                // The framebuffer id is translated through ids.fbo; the target is raw.
                GLES30.glBindFramebuffer(byteBuffer.getInt(), ids.fbo.get(byteBuffer.getInt()));
                return true;
            case OP_glBindRenderbuffer /* 75 */:
                // The renderbuffer id is translated through ids.rbo; the target is raw.
                GLES30.glBindRenderbuffer(byteBuffer.getInt(), ids.rbo.get(byteBuffer.getInt()));
                return true;
            case OP_glUseProgram /* 76 */:
                GLES30.glUseProgram(ids.prog.get(byteBuffer.getInt()));
                return true;
            case OP_glAttachShader /* 77 */:
                // Reads the program id first, then the shader id, each through its own map.
                GLES30.glAttachShader(ids.prog.get(byteBuffer.getInt()), ids.shader.get(byteBuffer.getInt()));
                return true;
            case OP_glCompileShader /* 78 */:
                GLES30.glCompileShader(ids.shader.get(byteBuffer.getInt()));
                return true;
            case OP_glLinkProgram /* 79 */:
                GLES30.glLinkProgram(ids.prog.get(byteBuffer.getInt()));
                return true;
            case OP_glDeleteProgram /* 80 */:
                // Only the GL object is deleted; the entry in ids.prog is left as it is.
                GLES30.glDeleteProgram(ids.prog.get(byteBuffer.getInt()));
                return true;
            case OP_glDeleteShader /* 81 */:
                GLES30.glDeleteShader(ids.shader.get(byteBuffer.getInt()));
                return true;
            case OP_glFramebufferRenderbuffer /* 82 */:
                // Of the four ints, only the last one, the renderbuffer, is translated; target,
                // attachment and renderbuffer target stay raw enums.
                GLES30.glFramebufferRenderbuffer(byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt(), ids.rbo.get(byteBuffer.getInt()));
                return true;
            case OP_glFramebufferTexture2D /* 83 */:
                // The fourth int is a texture id mapped through ids.tex, and the mip level is read
                // after it as the fifth int.
                GLES30.glFramebufferTexture2D(byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt(), ids.tex.get(byteBuffer.getInt()), byteBuffer.getInt());
                return true;
            case OP_glRenderbufferStorage /* 84 */:
                // All four ints stay raw: target, internal format, width and height. Storage goes
                // to whichever renderbuffer is currently bound.
                GLES30.glRenderbufferStorage(byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt());
                return true;
            default:
                switch (op) {
                    case OP_glActiveTexture /* 37 */:
                        GLES30.glActiveTexture(byteBuffer.getInt());
                        return true;
                    case OP_glBlendColor /* 38 */:
                        // Reads four floats for red, green, blue and alpha: 16 bytes.
                        GLES30.glBlendColor(byteBuffer.getFloat(), byteBuffer.getFloat(), byteBuffer.getFloat(), byteBuffer.getFloat());
                        return true;
                    case OP_glBlendEquation /* 39 */:
                        GLES30.glBlendEquation(byteBuffer.getInt());
                        return true;
                    case OP_glBlendEquationSeparate /* 40 */:
                        GLES30.glBlendEquationSeparate(byteBuffer.getInt(), byteBuffer.getInt());
                        return true;
                    case OP_glBlendFunc /* 41 */:
                        GLES30.glBlendFunc(byteBuffer.getInt(), byteBuffer.getInt());
                        return true;
                    case OP_glBlendFuncSeparate /* 42 */:
                        GLES30.glBlendFuncSeparate(byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt(), byteBuffer.getInt());
                        return true;
                    case OP_glClear /* 43 */:
                        // Reads one int bitmask that selects which buffers to clear.
                        GLES30.glClear(byteBuffer.getInt());
                        return true;
                    case OP_glClearColor /* 44 */:
                        GLES30.glClearColor(byteBuffer.getFloat(), byteBuffer.getFloat(), byteBuffer.getFloat(), byteBuffer.getFloat());
                        return true;
                    case OP_glClearDepthf /* 45 */:
                        GLES30.glClearDepthf(byteBuffer.getFloat());
                        return true;
                    case OP_glClearStencil /* 46 */:
                        GLES30.glClearStencil(byteBuffer.getInt());
                        return true;
                    case OP_glColorMask /* 47 */:
                        // Reads four int flags, 16 bytes in all; a nonzero flag leaves that
                        // channel writable.
                        GLES30.glColorMask(byteBuffer.getInt() != 0, byteBuffer.getInt() != 0, byteBuffer.getInt() != 0, byteBuffer.getInt() != 0);
                        return true;
                    case OP_glCullFace /* 48 */:
                        GLES30.glCullFace(byteBuffer.getInt());
                        return true;
                    case OP_glDepthFunc /* 49 */:
                        GLES30.glDepthFunc(byteBuffer.getInt());
                        return true;
                    case OP_glDepthMask /* 50 */:
                        // Any nonzero int enables depth writes.
                        GLES30.glDepthMask(byteBuffer.getInt() != 0);
                        return true;
                    case OP_glDepthRangef /* 51 */:
                        // Reads near, then far, as floats.
                        GLES30.glDepthRangef(byteBuffer.getFloat(), byteBuffer.getFloat());
                        return true;
                    case OP_glDisable /* 52 */:
                        GLES30.glDisable(byteBuffer.getInt());
                        return true;
                    default:
                        // Unknown ops read nothing, so the buffer position is unchanged when false
                        // is returned.
                        return false;
                }
        }
    }
}
