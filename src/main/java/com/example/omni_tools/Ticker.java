/*
 * Drives a once-per-second timer that passes tick to Mc.runOnServer for the registered server.
 * touch registers the server and starts the timer only once; stop shuts it down. Each tick bumps a
 * second counter: every fifth second it calls Market.onJoin for players missing from the previous
 * snapshot, and every thirtieth it calls Market.sweep. The counter and snapshot are reset whenever
 * a different server instance is registered.
 */
package com.example.omni_tools;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Saniye-aralıklı arka plan zamanlayıcısı. Her saniye tick işini sunucu
 * thread'ine gönderir: yeni katılan oyuncular için Market.onJoin ve
 * periyodik pazar taraması (sweep).
 */
final class Ticker {

    private Ticker() {}

    /**
     * Created lazily by touch and cleared by stop; there is at most one at a time.
     */
    private static ScheduledExecutorService ex;
    /**
     * Volatile because the timer thread reads it outside the class lock.
     */
    private static volatile MinecraftServer server;
    private static int sec;
    /**
     * Holds the IDs seen at the last five-second check; tick replaces the set instead of changing
     * it.
     */
    private static Set<UUID> online = new HashSet<>();

    /** Sunucu değiştiyse yeni örneği kaydeder; zamanlayıcı yoksa başlatır. */
    static synchronized void touch(MinecraftServer s) {
        // A null server is ignored, and the current registration stays as it is.
        if (s == null) return;
        // A new server instance resets the snapshot, so its first check treats every online player
        // as newly joined.
        if (server != s) {
            server = s;
            online = new HashSet<>();
            sec = 0;
        }
        // The executor starts only once; later calls just swap the server it targets.
        if (ex == null) {
            ex = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "omnitools-ticker");
                // A daemon thread does not keep the JVM running on shutdown.
                t.setDaemon(true);
                return t;
            });
            ex.scheduleAtFixedRate(() -> {
                // Catching Throwable keeps the repeating task alive, because a scheduled executor
                // cancels further runs once a task throws.
                try {
                    MinecraftServer cur = server;
                    if (cur != null) Mc.runOnServer(cur, Ticker::tick);
                } catch (Throwable ignored) {
                }
            }, 1, 1, TimeUnit.SECONDS);
        }
    }

    /** Zamanlayıcıyı durdurur ve sunucu kaydını bırakır. */
    static synchronized void stop() {
        if (ex != null) {
            // A tick already queued after this sees server as null and returns without doing
            // anything.
            ex.shutdownNow();
            ex = null;
        }
        server = null;
        online = new HashSet<>();
    }

    // ---------------------------------------------------------------------
    // Tick: sunucu thread'inde çalışır
    // ---------------------------------------------------------------------

    private static void tick() {
        MinecraftServer s = server;
        if (s == null) return;
        // At sec 30, both the join check and the sweep run in the same tick.
        sec++;
        try {
            // çevrimiçi oyuncular (~5 sn): yeni katılanlar için Market.onJoin
            if (sec % 5 == 0) {
                Set<UUID> now = new HashSet<>();
                for (class_3222 p : Mc.online(s)) {
                    UUID id = Mc.uuid(p);
                    now.add(id);
                    // Only IDs absent from the last snapshot get onJoin. A player who leaves and
                    // returns between two checks is not seen as new.
                    if (!online.contains(id)) {
                        Market.onJoin(s, p);
                    }
                }
                online = now;
            }
            // vade (~30 sn)
            if (sec % 30 == 0) {
                Market.sweep(s);
            }
        } catch (Throwable t) {
            // Only the error text is logged, and the timer keeps firing on the following seconds.
            Mc.LOG.warn("Ticker error: {}", t.toString());
        }
    }
}
