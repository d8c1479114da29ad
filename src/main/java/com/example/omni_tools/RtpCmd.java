/*
 * Implements the rtp command. It builds the argument tree and suggests world paths. run then
 * checks duel state, the radius order and a per-player cooldown, samples random offsets around a
 * center, and teleports to the first safe spot found. LAST is shared static state kept only in
 * memory and written only after a successful teleport, so a failed search or teleport starts no
 * cooldown.
 */
package com.example.omni_tools;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * rtp - random teleport with a safe-spot search.
 * 30 s cooldown (in-memory) per player.
 */
final class RtpCmd {

    private RtpCmd() {
    }

    /**
     * Thirty-second cooldown; run shows the time left rounded up to whole seconds.
     */
    private static final long COOLDOWN_MS = 30_000;
    private static final int DEF_MIN = 500;
    private static final int DEF_MAX = 5000;
    /**
     * Number of random offsets tried per command; each rejected or unsafe sample uses one attempt.
     */
    private static final int ATTEMPTS = 40;

    /**
     * Time of the last successful teleport per player UUID, in epoch milliseconds; nothing in this
     * class removes entries.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    private static final Random RND = new Random();

    /** rtp {world} {min} {max} */
    static LiteralArgumentBuilder<class_2168> tree() {
        // When only min is given, max becomes the larger of 5000 and min+1, so min 6000 yields max
        // 6001 and the min >= max check in run cannot fire for this branch.
        return OmniCommand.lit("rtp")
                .executes(ctx -> run(ctx, null, DEF_MIN, DEF_MAX))
                .then(OmniCommand.arg("world", StringArgumentType.word())
                        .suggests(worlds())
                        .executes(ctx -> run(ctx, OmniCommand.str(ctx, "world"), DEF_MIN, DEF_MAX))
                        .then(OmniCommand.arg("min", IntegerArgumentType.integer(0, 30_000))
                                .executes(ctx -> run(ctx, OmniCommand.str(ctx, "world"),
                                        IntegerArgumentType.getInteger(ctx, "min"), Math.max(DEF_MAX, IntegerArgumentType.getInteger(ctx, "min") + 1)))
                                .then(OmniCommand.arg("max", IntegerArgumentType.integer(1, 30_000))
                                        .executes(ctx -> run(ctx, OmniCommand.str(ctx, "world"),
                                                IntegerArgumentType.getInteger(ctx, "min"),
                                                IntegerArgumentType.getInteger(ctx, "max"))))));
    }

    private static SuggestionProvider<class_2168> worlds() {
        return (ctx, b) -> {
            String rest = b.getRemainingLowerCase();
            MinecraftServer server = ctx.getSource().method_9211();
            for (class_3218 world : server.method_3738()) {
                String id = Mc.worldId(world);
                int colon = id.indexOf(':');
                // Suggests the part after the first colon, e.g. "the_nether" for
                // "minecraft:the_nether"; an id without a colon gives indexOf -1 and is suggested
                // whole.
                String path = id.substring(colon + 1);
                if (path.startsWith(rest)) {
                    b.suggest(path);
                }
            }
            return b.buildFuture();
        };
    }

    private static int run(CommandContext<class_2168> ctx, String worldName, int min, int max)
            throws CommandSyntaxException {
        class_2168 source = ctx.getSource();
        class_3222 p = source.method_9207();
        MinecraftServer server = source.method_9211();
        UUID id = Mc.uuid(p);
        if (DuelCmd.inDuel(id)) {
            return OmniCommand.fail(source, "You cannot use RTP during a duel.");
        }
        if (min >= max) {
            return OmniCommand.fail(source, "Min radius must be smaller than max radius.");
        }
        long now = System.currentTimeMillis();
        Long last = LAST.get(id);
        if (last != null && now - last < COOLDOWN_MS) {
            // Ceiling division: with 12,001 ms left, (12001 + 999) / 1000 = 13 seconds.
            long left = (COOLDOWN_MS - (now - last) + 999) / 1000;
            return OmniCommand.fail(source, "RTP is on cooldown for " + left + "s.");
        }
        class_3218 world = p.method_51469();
        if (worldName != null) {
            world = Mc.worldByName(server, worldName);
            if (world == null) {
                return OmniCommand.fail(source, "Unknown world: " + worldName);
            }
        }
        // When the target is another world the search centers on 0,0, because the player's
        // coordinates belong to the world they are in.
        boolean sameWorld = Mc.worldId(world).equals(Mc.worldId(p.method_51469()));
        int centerX = sameWorld ? (int) Math.floor(p.method_23317()) : 0;
        int centerZ = sameWorld ? (int) Math.floor(p.method_23321()) : 0;

        OmniCommand.ok(source, "Searching for a safe spot...");
        double[] spot = null;
        for (int i = 0; i < ATTEMPTS && spot == null; i++) {
            // Offsets are uniform in [-max, max]: for max 5000, nextInt(10001) gives 0..10000,
            // shifted to -5000..5000.
            int dx = RND.nextInt(max * 2 + 1) - max;
            int dz = RND.nextInt(max * 2 + 1) - max;
            // A sample is rejected only when both axes lie inside min, so the excluded area is a
            // square around the center; dx 0 with dz equal to max is still accepted.
            if (Math.abs(dx) < min && Math.abs(dz) < min) {
                continue;
            }
            spot = Mc.safeSpot(world, centerX + dx, centerZ + dz);
        }
        if (spot == null) {
            return OmniCommand.fail(source, "Could not find a safe spot. Try again.");
        }
        if (!Mc.tp(p, world, spot[0], spot[1], spot[2], p.method_36454(), 0)) {
            return OmniCommand.fail(source, "Teleport failed.");
        }
        // The cooldown is recorded only here, after the teleport succeeded, using the time read
        // before the search.
        LAST.put(id, now);
        OmniCommand.ok(source, "Teleported to §f" + (int) spot[0] + " " + (int) spot[1] + " " + (int) spot[2]
                + "§7 in §e" + Mc.worldId(world) + "§7.");
        return 1;
    }
}
