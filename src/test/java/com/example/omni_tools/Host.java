package com.example.omni_tools;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1713;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Starts the mod the way the host does, on a fresh stand-in server with an empty config/omnitools:
 * onInitialize once per JVM, then command registration and server started for each server.
 */
final class Host {
    private static boolean initialized;

    final MinecraftServer server = new MinecraftServer();

    Host() {
        try {
            if (!initialized) {
                new OmniTools().onInitialize();
                initialized = true;
            }
            if (Files.exists(Store.DIR)) {
                try (Stream<Path> files = Files.walk(Store.DIR)) {
                    for (Path f : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
                }
            }
            // What an earlier test left in the mod's memory: loaded config, requests, duels and cooldowns.
            set(Store.class, "loaded", false);
            for (var map : new Object[]{get(TpaCmd.class, "PENDING"), get(RtpCmd.class, "LAST"),
                    get(AliasCmd.class, "cooldowns"), get(DuelCmd.class, "PENDING")}) {
                ((Map<?, ?>) map).clear();
            }
            ((List<?>) get(DuelCmd.class, "ACTIVE")).clear();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        CommandRegistrationCallback.EVENT.listeners().forEach(l -> l.register(server.method_3734().getDispatcher()));
        ServerLifecycleEvents.SERVER_STARTED.listeners().forEach(l -> l.onServerStarted(server));
    }

    static Object get(Class<?> owner, String field) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> owner, String field, Object value) throws ReflectiveOperationException {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    class_3222 join(String name, boolean op) {
        return server.join(name, op);
    }

    /** The server's worlds: 0 overworld, 1 the_nether, 2 the_end. */
    class_3218 world(int i) {
        return ((List<class_3218>) server.method_3738()).get(i);
    }

    /** Puts a player on the floor (y 65) of a world. */
    static void move(class_3222 player, class_3218 world, double x, double z) {
        player.method_48105(world, x, 65, z, Set.of(), 0, 0, true);
    }

    /** The player types /command; queued server work runs after it. */
    void run(class_3222 player, String command) {
        server.method_3734().method_44252(player.method_64396(), command);
        server.runTasks();
    }

    /** The console runs a command. */
    void console(String command) {
        server.method_3734().method_44252(server.method_3739(), command);
        server.runTasks();
    }

    /** A click on the player's open screen. */
    void click(class_3222 player, int slot, int button, class_1713 type) {
        player.field_7512.method_7593(slot, button, type, player);
        server.runTasks();
    }

    /** Lets time pass while the server thread runs. */
    void pass(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            server.runTasks();
        }
        server.runTasks();
    }

    /** The player's last chat line, or "". */
    static String last(class_3222 player) {
        List<String> chat = player.chat;
        return chat.isEmpty() ? "" : chat.get(chat.size() - 1);
    }

    /** Fires server stopping, as the host does when it stops. */
    void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.listeners().forEach(l -> l.onServerStopping(server));
    }
}
