/*
 * Copies the game resources listed in the n3/index.json asset out of the app's own APK into
 * files/game, checking each against the size and SHA-256 in the index, and sends status strings to
 * a listener by reflection. prepareGame hashes the index and skips work only when the
 * .av-bundle-ready marker holds that hash and each target has its listed size. Otherwise it
 * re-extracts every entry through a .av-part file that is verified and renamed, and it writes the
 * marker last the same way, so an interrupted run leaves no marker and is redone. limitCpuMask is
 * a separate helper.
 */
package app.bundle;

import android.content.Context;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BundleInstaller {
    // Intersects the requested hex CPU mask with the CPUs this process is allowed to run on.
    public static String limitCpuMask(String mask) {
        // Only 1 to 4 hex digits are accepted; a bad mask, an unreadable file, no Cpus_allowed
        // line or an unparsable value all yield an empty string.
        if (mask != null && mask.matches("[0-9a-fA-F]{1,4}")) {
            try (BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/self/status"))) {
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    if (line.startsWith("Cpus_allowed:")) {
                        // Cpus_allowed can be comma-grouped hex, so commas are stripped before
                        // parsing.
                        BigInteger allowed = new BigInteger(line.substring(line.indexOf(':') + 1).trim().replace(",", ""), 16);
                        BigInteger limited = new BigInteger(mask, 16).and(allowed);
                        // An empty string also means no requested CPU is allowed: mask "c" (CPUs 2
                        // and 3) with allowed "3" (CPUs 0 and 1) gives zero. Otherwise the result
                        // is lowercase hex without leading zeros, e.g. "f0" and "ff" give "f0".
                        if (limited.signum() == 0) {
                            return "";
                        }
                        return limited.toString(16);
                    }
                }
            } catch (IOException | NumberFormatException ignored) {
            }
        }
        return "";
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 255 keeps negative bytes to two digits, so -1 prints as "ff". The
            // output is lowercase, so the index's sha256 strings must be lowercase to pass the
            // equals check below.
            sb.append(String.format(Locale.ROOT, "%02x", b & 255));
        }
        return sb.toString();
    }

    /**
     * Synchronized on the class, so two calls never extract into the same directory at once. Any
     * I/O, JSON or integrity failure is thrown to the caller. A null listener throws
     * NullPointerException when status is first reported.
     */
    public static synchronized void prepareGame(Context context, Object listener) throws Exception {
        byte[] index = readFully(context.getAssets().open("n3/index.json"));
        String indexHash = toHex(MessageDigest.getInstance("SHA-256").digest(index));
        JSONArray entries = new JSONObject(new String(index, StandardCharsets.UTF_8)).getJSONArray("entries");
        File gameDir = new File(context.getFilesDir(), "game");
        if (!gameDir.isDirectory() && !gameDir.mkdirs()) {
            throw new IOException("Cannot create game directory");
        }
        File readyMarker = new File(gameDir, ".av-bundle-ready");
        long totalSize = 0;
        // The marker's bytes must equal the current index hash, so a changed index forces full
        // re-extraction even when files exist.
        boolean ready = readyMarker.isFile() && indexHash.equals(new String(readFully(new FileInputStream(readyMarker)), StandardCharsets.UTF_8));
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entryJson = entries.getJSONObject(i);
            // Each target goes through resolveBundlePath before anything is written, so a path
            // leaving gameDir aborts early. This loop also sums the sizes used for the space check
            // and for progress.
            File target = resolveBundlePath(gameDir, entryJson.getString("target"));
            long size = entryJson.getLong("size");
            totalSize += size;
            // Only length is rechecked here; hashes are verified during extraction.
            if (!target.isFile() || target.length() != size) {
                ready = false;
            }
        }
        if (ready) {
            reportStatus(listener, "Запуск игры…");
            return;
        }
        // Needs the full bundle size plus a 128 MiB margin (134217728 bytes). Files already
        // present are not subtracted, so a retry needs the same space again.
        if (new StatFs(gameDir.getPath()).getAvailableBytes() < totalSize + 134217728) {
            throw new IOException("Для подготовки игры нужно около 3 ГБ свободного места.");
        }
        // Deleting the marker before any copying means a failure partway leaves no marker, so the
        // next call starts over.
        if (readyMarker.exists() && !readyMarker.delete()) {
            throw new IOException("Cannot invalidate bundle marker");
        }
        byte[] buffer = new byte[131072];
        long copied = 0;
        int lastPercent = -1;
        // Sources are read straight from the installed APK, opened as a zip, and looked up by each
        // entry's source name.
        try (ZipFile zipFile = new ZipFile(context.getApplicationInfo().sourceDir)) {
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entryJson = entries.getJSONObject(i);
                ZipEntry entry = zipFile.getEntry(entryJson.getString("source"));
                // The uncompressed size in the zip must match the index before any byte is copied.
                if (entry == null || entry.getSize() != entryJson.getLong("size")) {
                    throw new IOException("Bundled file missing or damaged");
                }
                File target = resolveBundlePath(gameDir, entryJson.getString("target"));
                File parentFile = target.getParentFile();
                if (!parentFile.isDirectory() && !parentFile.mkdirs()) {
                    throw new IOException("Cannot create resource directory");
                }
                File partFile = new File(parentFile, target.getName() + ".av-part");
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                try {
                    long written = 0;
                    try (InputStream inputStream = zipFile.getInputStream(entry)) {
                        try (FileOutputStream fileOutputStream = new FileOutputStream(partFile)) {
                            while (true) {
                                int read = inputStream.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                written += read;
                                // Aborts as soon as the stream passes the declared size, before
                                // the excess is written.
                                if (written > entryJson.getLong("size")) {
                                    throw new IOException("Unexpected resource size");
                                }
                                fileOutputStream.write(buffer, 0, read);
                                messageDigest.update(buffer, 0, read);
                                copied += read;
                                // Percent spans all entries: with totalSize 1000 and copied 257 it
                                // is 25. A status is sent only when this integer changes, so there
                                // are at most 101 updates.
                                int percent = (int) ((copied * 100) / totalSize);
                                if (percent != lastPercent) {
                                    reportStatus(listener, "Подготовка игры — " + percent + "%\nПервый запуск. GAMES.EXAMPLE");
                                    lastPercent = percent;
                                }
                            }
                            // Syncing flushes the part file to storage before it is renamed.
                            fileOutputStream.getFD().sync();
                        }
                    }
                    if (written != entryJson.getLong("size") || !toHex(messageDigest.digest()).equals(entryJson.getString("sha256"))) {
                        throw new IOException("Resource integrity check failed");
                    }
                    // Only a part file whose size and hash both matched reaches its final name.
                    if (!partFile.renameTo(target)) {
                        throw new IOException("Cannot publish game resource");
                    }
                } catch (Throwable th) {
                    // Any failure, errors included, deletes this entry's part file and propagates.
                    // Targets renamed in earlier iterations stay in place.
                    partFile.delete();
                    throw th;
                }
            }
        }
        // .data-ready is created empty and is written before the hash marker.
        try (FileOutputStream fileOutputStream = new FileOutputStream(new File(gameDir, ".data-ready"))) {
            fileOutputStream.getFD().sync();
        }
        // The marker uses the same part-file, sync and rename steps, so it is either absent or
        // holds the complete hash.
        File partMarker = new File(gameDir, ".av-bundle-ready.av-part");
        try (FileOutputStream fileOutputStream = new FileOutputStream(partMarker)) {
            fileOutputStream.write(indexHash.getBytes(StandardCharsets.UTF_8));
            fileOutputStream.getFD().sync();
        }
        if (!partMarker.renameTo(readyMarker)) {
            throw new IOException("Cannot complete game preparation");
        }
        reportStatus(listener, "Запуск игры…");
    }

    /**
     * Reads to end of stream in 8 KiB chunks and closes the stream on both success and failure; a
     * failing close on the error path is attached as suppressed. Checked exceptions leave
     * unchecked through rethrow.
     */
    public static byte[] readFully(InputStream inputStream) {
        try {
            byte[] byteArray;
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read != -1) {
                        byteArrayOutputStream.write(buffer, 0, read);
                    } else {
                        byteArray = byteArrayOutputStream.toByteArray();
                        break;
                    }
                }
            } catch (Throwable th) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Throwable suppressed) {
                        th.addSuppressed(suppressed);
                    }
                }
                throw th;
            }
            inputStream.close();
            return byteArray;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Looks up a public onStatus(String) on the listener's runtime class. If it is missing or the
     * reflective call fails, the status is dropped silently.
     */
    public static void reportStatus(Object listener, String status) {
        try {
            Method method = listener.getClass().getMethod("onStatus", String.class);
            method.setAccessible(true);
            method.invoke(listener, status);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * Rejects any path whose canonical form is not strictly inside baseDir, so "../x" and "." both
     * throw. The File returned is the non-canonical one built from the arguments.
     */
    public static File resolveBundlePath(File baseDir, String relativePath) {
        try {
            File resolved = new File(baseDir, relativePath);
            if (!resolved.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid bundled path");
            }
            return resolved;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write throw rethrow(th).
        throw (T) thrown;
    }
}
