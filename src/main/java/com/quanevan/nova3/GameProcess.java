package com.quanevan.nova3;

import android.util.Log;

import app.bundle.BundleInstaller;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Runs the installed game program and reads the GL command frames that it writes to standard
 * output. Each frame is an int length and then that many bytes of commands, all in
 * ByteOrder.LITTLE_ENDIAN, and is handed on as a ByteBuffer in that order.
 */
final class GameProcess {
    static final String PROGRAM = "game";
    // CPUs 4 to 7, the big cores of the usual eight-core device.
    static final String CPU_MASK = "f0";
    static final ByteOrder FRAME_ORDER = ByteOrder.LITTLE_ENDIAN;

    // Frames in the order written. The reader waits while it is full, so none is lost.
    final BlockingQueue<ByteBuffer> frames = new ArrayBlockingQueue<>(4);
    final Process process;
    private final Thread reader;

    /**
     * Starts the program in gameDir under taskset with the part of cpuMask that this process may
     * use, or unpinned when that part is empty.
     */
    GameProcess(File gameDir, String cpuMask) throws IOException {
        File program = new File(gameDir, PROGRAM);
        program.setExecutable(true);
        List<String> command = new ArrayList<>();
        String mask = BundleInstaller.limitCpuMask(cpuMask);
        if (!mask.isEmpty()) {
            command.add("taskset");
            command.add(mask);
        }
        command.add(program.getAbsolutePath());
        process = new ProcessBuilder(command).directory(gameDir).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        reader = new Thread(() -> {
            try {
                readFrames(process.getInputStream());
            } catch (IOException | InterruptedException e) {
                Log.w("GameProcess", "Frame reader stopped", e);
            }
        }, "GameProcess-reader");
        reader.start();
    }

    /**
     * Reads frames until the program's output ends, and closes it on success and on failure.
     */
    private void readFrames(InputStream inputStream) throws IOException, InterruptedException {
        try (DataInputStream dataInputStream = new DataInputStream(inputStream)) {
            ByteBuffer header = ByteBuffer.allocate(4).order(FRAME_ORDER);
            // A clean end of output can come only before a frame's length.
            while (dataInputStream.read(header.array(), 0, 1) == 1) {
                dataInputStream.readFully(header.array(), 1, 3);
                byte[] frame = new byte[header.getInt(0)];
                dataInputStream.readFully(frame);
                frames.put(ByteBuffer.wrap(frame).order(FRAME_ORDER));
            }
        }
    }

    void stop() {
        process.destroy();
        reader.interrupt();
    }
}
