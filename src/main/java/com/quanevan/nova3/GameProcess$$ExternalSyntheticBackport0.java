package com.quanevan.nova3;

public final class GameProcess$$ExternalSyntheticBackport0 {
    /**
     * Attaches suppressed through reflection. Any failure, including null arguments, is silently
     * dropped.
     */
    public static void m(Throwable exception, Throwable suppressed) {
        try {
            Throwable.class.getDeclaredMethod("addSuppressed", new Class[]{Throwable.class}).invoke(exception, suppressed);
        } catch (Exception ignored) {
        }
    }
}
