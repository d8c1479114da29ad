package com.example.omni_tools;

/**
 * Per-thread re-entrancy counter: {@link #active()} is true while code passed to
 * {@link #run(Runnable)} is executing on the current thread.
 */
final class Trust {

    private Trust() {}

    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    static boolean active() {
        return DEPTH.get()[0] > 0;
    }

    static void run(Runnable r) {
        int[] d = DEPTH.get();
        d[0]++;
        try {
            r.run();
        } finally {
            // In finally so a task that throws still decrements; nested run() calls raise and
            // lower the count in pairs.
            d[0]--;
        }
    }
}
