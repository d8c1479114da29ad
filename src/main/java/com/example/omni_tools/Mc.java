package com.example.omni_tools;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_5455;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin wrappers around the Minecraft calls the mod uses: text, items, inventories,
 * item JSON encoding, menus, commands, players, worlds and teleports.
 */
final class Mc {

    static final Logger LOG = LoggerFactory.getLogger("omnitools");

    private Mc() {
    }

    /** Literal text. */
    static class_2561 text(String s) {
        return class_2561.method_43470(s);
    }

    /** A player's plain name. */
    static String nameOf(class_3222 p) {
        return p.method_5477().getString();
    }

    /** Sends a chat line to a player. */
    static void tell(class_3222 p, String s) {
        p.method_7353(text(s), false);
    }

    /** Sends an action-bar line (over the hotbar). */
    static void actionBar(class_3222 p, String s) {
        p.method_7353(text(s), true);
    }

    /**
     * Null counts as empty, so a failed decode can be passed straight in.
     */
    static boolean empty(class_1799 s) {
        return s == null || s.method_7960();
    }

    static class_1799 air() {
        return class_1799.field_8037;
    }

    static class_1799 copy(class_1799 s) {
        return s.method_7972();
    }

    /** Copy of a stack with a custom count. */
    static class_1799 copy(class_1799 s, int n) {
        return s.method_46651(n);
    }

    static int count(class_1799 s) {
        return s.method_7947();
    }

    static int max(class_1799 s) {
        return s.method_7914();
    }

    static boolean same(class_1799 a, class_1799 b) {
        return class_1799.method_31577(a, b);
    }

    /** The item's display name. */
    static String itemName(class_1799 s) {
        return s.method_7964().getString();
    }

    static class_1799 mainHand(class_3222 p) {
        return p.method_6047();
    }

    /**
     * Inserts a stack into a player's main inventory (stack-merge then free slots).
     * Returns the leftover stack (empty if everything fit).
     */
    static class_1799 insert(class_1657 player, class_1799 stack) {
        class_1661 inv = player.method_31548();
        // Counts are changed on this copy, never on the caller's stack.
        class_1799 rest = stack.method_7972();
        // Capped at 36, so slots past the main inventory are never filled. A smaller inventory
        // caps at its own size.
        int size = Math.min(36, inv.method_5439()); // main inventory only
        // Stack onto partial matches first.
        for (int i = 0; i < size && !rest.method_7960(); i++) {
            class_1799 cur = inv.method_5438(i);
            if (cur.method_7960() || !same(cur, rest)) {
                continue;
            }
            // With a max of 64 holding 60 and 10 incoming, 4 move and 6 remain.
            int room = cur.method_7914() - cur.method_7947();
            if (room > 0) {
                int moved = Math.min(room, rest.method_7947());
                cur.method_7933(moved);
                rest.method_7934(moved);
            }
        }
        // Then fill empty slots.
        for (int i = 0; i < size && !rest.method_7960(); i++) {
            if (inv.method_5438(i).method_7960()) {
                // The remainder goes into the first empty slot as one stack. It is this method's
                // own copy, so the caller's stack is not shared.
                inv.method_5447(i, rest);
                return air();
            }
        }
        return rest;
    }

    /** Gives a stack to a player's main inventory; true if everything fit (any leftover is not kept). */
    static boolean give(class_1657 player, class_1799 stack) {
        return insert(player, stack).method_7960();
    }

    /** Refreshes a player's inventory after direct stack edits. */
    static void sync(class_3222 p) {
        p.field_7498.method_7623();
        p.field_7512.method_7623();
    }

    /**
     * Cached after the first successful lookup. It is only read and written inside the
     * synchronized ops method.
     */
    private static Method opsMethod;

    /**
     * The registry-aware JSON ops, found reflectively: the first public method of the
     * server's registry manager that takes one DynamicOps and returns a DynamicOps.
     */
    @SuppressWarnings("unchecked")
    static synchronized DynamicOps<JsonElement> ops(MinecraftServer server) throws Exception {
        class_5455.class_6890 regs = server.method_30611();
        // Only the lookup is cached. The ops object is rebuilt on every call from the current
        // registry manager.
        if (opsMethod == null) {
            for (Method m : regs.getClass().getMethods()) {
                // The parameter must be exactly DynamicOps, not a subtype. The first match in
                // getMethods order wins, and that order is not specified by the JVM.
                if (m.getParameterCount() != 1
                        || m.getParameterTypes()[0] != DynamicOps.class
                        || !DynamicOps.class.isAssignableFrom(m.getReturnType())) {
                    continue;
                }
                m.setAccessible(true);
                opsMethod = m;
                break;
            }
            if (opsMethod == null) {
                // encode and decode catch this, so a failed lookup makes every item encode or
                // decode to null. opsMethod stays null, so the next call searches again.
                throw new IllegalStateException("registry ops method not found");
            }
        }
        return (DynamicOps<JsonElement>) opsMethod.invoke(regs, JsonOps.INSTANCE);
    }

    /** Full ItemStack codec → JSON. */
    static JsonElement encode(MinecraftServer server, class_1799 stack) {
        try {
            // An error result from the codec becomes null, the same as a thrown exception.
            return class_1799.field_24671.encodeStart(ops(server), stack)
                    .result().orElse(null);
        } catch (Exception e) {
            LOG.error("Could not encode item", e);
            return null;
        }
    }

    /** Full ItemStack codec ← JSON. */
    static class_1799 decode(MinecraftServer server, JsonElement data) {
        try {
            // Callers must handle null; Kit and the menus skip such entries.
            return class_1799.field_24671.parse(ops(server), data)
                    .result().orElse(null);
        } catch (Exception e) {
            LOG.error("Could not decode item", e);
            return null;
        }
    }

    /** The first GUI decode that fails gets logged (once per session) with its JSON. */
    private static boolean warnedDecode;

    /**
     * Decode for GUI-time stacks. Returns null on failure so the caller can use its
     * own fallback; exceptions are swallowed and only the first failing JSON is logged.
     */
    static class_1799 decodeQuiet(MinecraftServer server, JsonElement data) {
        try {
            class_1799 s = class_1799.field_24671.parse(ops(server), data)
                    .result().orElse(null);
            if (s == null && !warnedDecode) {
                warnedDecode = true;
                LOG.warn("A GUI item could not be decoded (a fallback is used). First failing JSON: {}", data);
            }
            return s;
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens a menu for a player; false if it could not be opened. */
    static boolean open(class_3222 p, class_3908 factory) {
        try {
            return p.method_17355(factory).isPresent();
        } catch (Exception e) {
            LOG.error("Could not open menu", e);
            return false;
        }
    }

    /** Closes the player's open menu properly. */
    static void close(class_3222 p) {
        try {
            p.method_7346();
        } catch (Exception e) {
            LOG.warn("Could not close menu: {}", e.toString());
        }
    }

    /** Runs a task on the server thread. */
    static void runOnServer(MinecraftServer server, Runnable task) {
        server.execute(task);
    }

    /**
     * Runs a command either with the server's silent source bound to the player
     * ({@code asServer}) or with the player's own command source.
     */
    static boolean exec(MinecraftServer server, class_3222 player, String command, boolean asServer) {
        try {
            class_2168 source = asServer
                    ? server.method_3739().method_9217().method_9232(player)
                    : player.method_64396();
            // True means the call returned without throwing. The command's own result is not
            // checked.
            Trust.run(() -> server.method_3734().method_44252(source, command));
            return true;
        } catch (Exception e) {
            LOG.warn("Command failed: {} ({})", command, e.toString());
            return false;
        }
    }

    /** Plays a sound to the player through /playsound. */
    static void sound(MinecraftServer server, class_3222 player, String id) {
        // The id is pasted into the command text, so it must be a single token with no spaces.
        exec(server, player, "playsound " + id + " master " + nameOf(player), true);
    }

    /** Re-sends the command tree to every online player, one player at a time. */
    static void refreshCommandTrees(MinecraftServer server) {
        try {
            for (class_3222 p : server.method_3760().method_14571()) {
                // The try wraps the whole loop, so one failure skips every remaining player.
                server.method_3734().method_9241(p);
            }
        } catch (Exception e) {
            LOG.warn("Could not refresh the command list: {}", e.toString());
        }
    }

    // --- positions & navigation --------------------------------------------------

    static final class Loc {
        final class_3218 world;
        final double x, y, z;
        final float yaw, pitch;

        Loc(class_3218 world, double x, double y, double z, float yaw, float pitch) {
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    static Loc loc(class_3222 p) {
        return new Loc(p.method_51469(), p.method_23317(), p.method_23318(), p.method_23321(),
                       p.method_36454(), p.method_36455());
    }

    static boolean tp(class_3222 p, Loc l) {
        return tp(p, l.world, l.x, l.y, l.z, l.yaw, l.pitch);
    }

    /** Teleport that works across dimensions. */
    static boolean tp(class_3222 p, class_3218 world, double x, double y, double z,
                      float yaw, float pitch) {
        try {
            return p.method_48105(world, x, y, z, Set.of(), yaw, pitch, true);
        } catch (Exception e) {
            LOG.error("Teleport failed", e);
            return false;
        }
    }

    // --- player access & navigation ------------------------------------------------

    static UUID uuid(class_3222 p) {
        return p.method_5667();
    }

    static boolean dead(class_3222 p) {
        return p.method_29504();
    }

    static void healFull(class_3222 p) {
        p.method_6033(p.method_6063()); // setHealth(getMaxHealth())
    }

    /** All players currently online. */
    static List<class_3222> online(MinecraftServer server) {
        // A copy, so callers may iterate it while players join or leave.
        return new ArrayList<>(server.method_3760().method_14571());
    }

    static class_3222 playerByUuid(MinecraftServer server, UUID id) {
        for (class_3222 p : server.method_3760().method_14571()) {
            if (p.method_5667().equals(id)) {
                return p;
            }
        }
        return null;
    }

    static class_3222 playerByName(MinecraftServer server, String name) {
        for (class_3222 p : server.method_3760().method_14571()) {
            // Case-insensitive; the first match in list order wins.
            if (nameOf(p).equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** A dimension's registry id as a String. */
    static String worldId(class_3218 world) {
        return world.method_27983().method_29177().toString();
    }

    /** Dimension resolution by short name (e.g. "nether"). */
    static class_3218 worldByName(MinecraftServer server, String name) {
        // Lowercased first, so "Nether" and "END" also hit the aliases below.
        name = name.toLowerCase(Locale.ROOT);
        if (name.equals("nether")) {
            name = "the_nether";
        }
        if (name.equals("end")) {
            name = "the_end";
        }
        for (class_3218 w : server.method_3738()) {
            String id = worldId(w).toLowerCase(Locale.ROOT);
            // Either the full id or its exact path after the namespace.
            if (id.equals(name) || id.endsWith(":" + name)) {
                return w;
            }
        }
        return null;
    }

    // --- safety --------------------------------------------------------------------

    private static boolean isAir(String id) {
        // Compares the start of the block state's text form. Any text after the block id, such as
        // properties, does not affect the match.
        return id.startsWith("Block{minecraft:air}")
            || id.startsWith("Block{minecraft:cave_air}")
            || id.startsWith("Block{minecraft:void_air}");
    }

    private static boolean unsafe(String floor) {
        // Plain substring tests on the whole state text, so any id or property text containing one
        // of these words counts as unsafe; only a dry block's waterlogged=false is dropped first.
        floor = floor.replace("waterlogged=false", "");
        for (String b : new String[]{"lava", "water", "fire", "magma", "cactus", "leaves",
                                     "powder_snow", "sweet_berry", "campfire", "wither_rose"}) {
            if (floor.contains(b)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The highest block in this column with two air blocks above it, as a standable
     * spot, or null if there is none or its floor is unsafe. The scan bounds are
     * picked from the dimension id.
     */
    static double[] safeSpot(class_3218 world, int x, int z) {
        String dim = worldId(world);
        // These are the default bounds. A dimension whose id contains "nether" or "the_end" uses
        // the narrower ranges below instead.
        int top = 319;
        int bottom = -63;
        if (dim.contains("nether")) {
            top = 120;
            bottom = 33;
        } else if (dim.contains("the_end")) {
            top = 100;
            bottom = 1;
        }
        // The loop stops above bottom, so bottom itself is never checked. In the overworld the
        // scan covers 319 down to -62.
        for (int y = top; y > bottom; y--) {
            String floor = world.method_8320(new class_2338(x, y, z)).toString();
            if (isAir(floor)) {
                continue; // keep falling
            }
            String feet = world.method_8320(new class_2338(x, y + 1, z)).toString();
            String head = world.method_8320(new class_2338(x, y + 2, z)).toString();
            if (!isAir(feet) || !isAir(head)) {
                // A solid block with less than two air blocks above it is skipped, and the scan
                // keeps going down.
                continue; // still scanning for an air pocket
            }
            if (unsafe(floor)) {
                // The first standable floor decides. If it is unsafe, no lower floor is tried.
                return null;
            }
            // Centered on the block: x=10, z=-3 and floor y=64 give 10.5, 65.0, -2.5.
            return new double[]{x + 0.5, y + 1.0, z + 0.5};
        }
        return null;
    }
}
