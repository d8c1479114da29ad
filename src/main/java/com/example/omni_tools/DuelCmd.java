/*
 * Runs a duel command tree. Admins store two spawn points for each named arena, players challenge
 * one another, and an accepted challenge sends both players to the arena points after recording
 * where they stood. Challenges wait in PENDING, keyed by the challenged player, until accept or
 * deny takes them. Running duels sit in ACTIVE until tick or forfeit removes them, and the winner,
 * or the forfeiting player, is sent back to the recorded spot. A daemon timer, started by the
 * first request or accept, passes tick to the server once a second while any duel runs. Arena
 * handlers call Store.ensure before reading Store.arenas.
 */
package com.example.omni_tools;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_2168;
import net.minecraft.class_2186;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Dueling arenas: arena points plus a small challenge-accept-fight flow. */
final class DuelCmd {

    /**
     * Expiry is checked only when a request is taken: a request made at time t is still valid at
     * t+60000 ms and has expired at t+60001.
     */
    private static final long REQUEST_MS = 60_000;       // challenge expires after a minute
    /**
     * Timeouts are found only by the once-a-second tick, so a draw can come up to about a second
     * after the ten minutes.
     */
    private static final long MAX_DUEL_MS = 10 * 60_000; // duels are settled as a draw after ten minutes

    /**
     * Player a of a Duel is the challenger and b is the challenged player, and homeA and homeB
     * keep their positions from before the teleport.
     */
    private static final class Req { UUID from, to; String arena; long time; }
    private static final class Duel { UUID a, b; Mc.Loc homeA, homeB; long start; }

    /**
     * Keyed by the challenged player's UUID, so each player holds at most one pending request, and
     * a newer challenge replaces the older one.
     */
    private static final Map<UUID, Req> PENDING = new HashMap<>();
    /**
     * Read and changed by the command handlers and by tick. The timer thread itself only checks
     * isEmpty before passing tick on.
     */
    private static final List<Duel> ACTIVE = new ArrayList<>();
    /**
     * Created once, lazily, and never replaced, even when ensureTimer sees a new server.
     */
    private static ScheduledExecutorService timer;
    /**
     * Volatile because the timer thread reads it while command handlers write it.
     */
    private static volatile MinecraftServer server;

    private DuelCmd() { }

    /**
     * Linear scan. A player counts as dueling on either side of any active duel.
     */
    static boolean inDuel(UUID u) {
        for (Duel d : ACTIVE) if (d.a.equals(u) || d.b.equals(u)) return true;
        return false;
    }

    private static Duel duelOf(UUID u) {
        for (Duel d : ACTIVE) if (d.a.equals(u) || d.b.equals(u)) return d;
        return null;
    }

    static LiteralArgumentBuilder<class_2168> tree() {
        return OmniCommand.lit("duel")
                .executes(c -> help(c.getSource()))
                .then(OmniCommand.lit("arena").requires(OmniCommand::admin)
                        .then(OmniCommand.lit("set")
                                .then(OmniCommand.arg("name", StringArgumentType.word()).suggests(ARENAS)
                                        .then(OmniCommand.arg("point", IntegerArgumentType.integer(1, 2))
                                                .executes(DuelCmd::arenaSet))))
                        .then(OmniCommand.lit("remove")
                                .then(OmniCommand.arg("name", StringArgumentType.word()).suggests(ARENAS)
                                        .executes(DuelCmd::arenaRemove)))
                        .then(OmniCommand.lit("list").executes(DuelCmd::arenaList)))
                .then(OmniCommand.lit("request")
                        .then(OmniCommand.arg("player", class_2186.method_9305())
                                .then(OmniCommand.arg("arena", StringArgumentType.word()).suggests(ARENAS)
                                        .executes(DuelCmd::request))))
                .then(OmniCommand.lit("accept").executes(DuelCmd::accept))
                .then(OmniCommand.lit("deny").executes(DuelCmd::deny))
                .then(OmniCommand.lit("forfeit").executes(DuelCmd::forfeit));
    }

    /**
     * Compares arena keys with the lowercased remaining input, so it offers every key when nothing
     * has been typed yet.
     */
    private static final SuggestionProvider<class_2168> ARENAS = (ctx, b) -> {
        Store.ensure();
        String prefix = b.getRemainingLowerCase();
        for (String n : Store.arenas.keySet())
            if (n.startsWith(prefix)) b.suggest(n);
        return b.buildFuture();
    };

    private static int help(class_2168 src) {
        String d = Settings.cmd("duel");
        OmniCommand.ok(src, "/" + d + " request <player> <arena> §7| §f/" + d
                + " accept | deny | forfeit");
        // Non-admins see only the player commands. The arena subtree is also filtered by requires.
        if (OmniCommand.admin(src))
            OmniCommand.ok(src, "/omni duel arena set <name> <1|2> §7| §f/omni duel arena remove <name> | list");
        return 1;
    }

    // ===== arena admin =====

    private static int arenaSet(CommandContext<class_2168> c) throws CommandSyntaxException {
        class_2168 src = c.getSource();
        Store.ensure();
        class_3222 p = src.method_9207();
        String name = Store.norm(OmniCommand.str(c, "name"));
        int point = IntegerArgumentType.getInteger(c, "point");
        Store.Arena a = Store.arenas.get(name);
        // A new arena is stored right away with no points, so the world check below cannot fail
        // for it.
        if (a == null) { a = new Store.Arena(); Store.arenas.put(name, a); }
        String world = Mc.worldId(p.method_51469());
        // The check runs once either point exists, even when that same point is being replaced.
        // For example, point 1 set in world X, then point 2 set from world Y, fails and names X.
        if ((a.has1 || a.has2) && !a.world.equals(world))
            return OmniCommand.fail(src, "Both points must be in the same world (" + a.world + ").");
        a.world = world;
        if (point == 1) { a.has1 = true; a.x1 = p.method_23317(); a.y1 = p.method_23318(); a.z1 = p.method_23321(); a.yaw1 = p.method_36454(); }
        else { a.has2 = true; a.x2 = p.method_23317(); a.y2 = p.method_23318(); a.z2 = p.method_23321(); a.yaw2 = p.method_36454(); }
        Store.saveArenas();
        OmniCommand.ok(src, "Arena §e" + name + "§7 point §f" + point + "§7 set."
                + (a.ready() ? " §aArena is ready." : " Set the other point too."));
        return 1;
    }

    private static int arenaRemove(CommandContext<class_2168> c) {
        class_2168 src = c.getSource();
        Store.ensure();
        if (Store.arenas.remove(Store.norm(OmniCommand.str(c, "name"))) == null)
            return OmniCommand.fail(src, "No such arena.");
        Store.saveArenas();
        OmniCommand.ok(src, "Arena removed.");
        return 1;
    }

    private static int arenaList(CommandContext<class_2168> c) {
        class_2168 src = c.getSource();
        Store.ensure();
        if (Store.arenas.isEmpty())
            return OmniCommand.fail(src, "There are no arenas. Use /omni duel arena set <name> <1|2>");
        for (var e : Store.arenas.entrySet()) {
            Store.Arena a = e.getValue();
            OmniCommand.line(src, "§e" + e.getKey() + " §7(" + a.world + ") "
                    + (a.ready() ? "§aready" : "§cincomplete"));
        }
        // The command result is the number of arenas listed.
        return Store.arenas.size();
    }

    // ===== duel flow =====

    private static void ensureTimer(MinecraftServer srv) {
        // A different server instance drops all duels and requests kept from the previous one,
        // because their UUIDs and home spots refer to that server.
        if (server != srv) {
            ACTIVE.clear();
            PENDING.clear();
            server = srv;
        }
        if (timer == null) {
            // A daemon thread, so the scheduler does not keep the JVM alive after the server
            // stops.
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "omnitools-duel");
                t.setDaemon(true);
                return t;
            });
            timer.scheduleAtFixedRate(() -> {
                // Any exception is swallowed because a task that throws under scheduleAtFixedRate
                // suppresses every later run, which would stop duels from ever ending.
                try {
                    MinecraftServer s = server;
                    if (s != null && !ACTIVE.isEmpty()) Mc.runOnServer(s, DuelCmd::tick);
                } catch (Throwable ignored) { }
            }, 1, 1, TimeUnit.SECONDS);
        }
    }

    private static int request(CommandContext<class_2168> c) throws CommandSyntaxException {
        class_2168 src = c.getSource();
        Store.ensure();
        // Started before the checks, so even a failed request starts the timer and binds the
        // current server.
        ensureTimer(src.method_9211());
        class_3222 from = src.method_9207();
        class_3222 to = class_2186.method_9315(c, "player");
        String arena = Store.norm(OmniCommand.str(c, "arena"));
        Store.Arena a = Store.arenas.get(arena);
        if (a == null || !a.ready())
            return OmniCommand.fail(src, "That arena does not exist or is not ready.");
        // This comes before the duel checks, so a self-challenge gets this message even while in a
        // duel.
        if (Mc.uuid(from).equals(Mc.uuid(to)))
            return OmniCommand.fail(src, "You cannot duel yourself.");
        if (inDuel(Mc.uuid(from))) return OmniCommand.fail(src, "You are already in a duel.");
        if (inDuel(Mc.uuid(to))) return OmniCommand.fail(src, Mc.nameOf(to) + " is already in a duel.");
        Req r = new Req();
        r.from = Mc.uuid(from);
        r.to = Mc.uuid(to);
        r.arena = arena;
        r.time = System.currentTimeMillis();
        // Overwrites any earlier challenge to the same player without telling its sender.
        PENDING.put(r.to, r);
        Mc.tell(to, "§8[§bOmni§8] §7§7§e" + Mc.nameOf(from) + "§7 challenges you to a duel in §f"
                + arena + "§7. You fight with your own gear, and normal death rules apply. "
                + "Type §a/" + Settings.cmd("duel") + " accept§7 or §c/" + Settings.cmd("duel") + " deny§7 (expires in 60s).");
        OmniCommand.ok(src, "Duel request sent to §e" + Mc.nameOf(to) + "§7.");
        return 1;
    }

    private static Req take(class_2168 src, class_3222 to) {
        // The request is removed before its age is checked, so an expired request is discarded on
        // first use rather than kept.
        Req r = PENDING.remove(Mc.uuid(to));
        if (r == null) { OmniCommand.fail(src, "You have no pending duel request."); return null; }
        if (System.currentTimeMillis() - r.time > REQUEST_MS) {
            OmniCommand.fail(src, "That duel request has expired.");
            return null;
        }
        return r;
    }

    private static int deny(CommandContext<class_2168> c) throws CommandSyntaxException {
        class_2168 src = c.getSource();
        class_3222 to = src.method_9207();
        Req r = take(src, to);
        if (r == null) return 0;
        class_3222 from = Mc.playerByUuid(src.method_9211(), r.from);
        if (from != null) Mc.tell(from, "§8[§bOmni§8] §7§7§e" + Mc.nameOf(to) + "§7 denied your duel request.");
        OmniCommand.ok(src, "Duel request denied.");
        return 1;
    }

    private static int accept(CommandContext<class_2168> c) throws CommandSyntaxException {
        class_2168 src = c.getSource();
        Store.ensure();
        MinecraftServer s = src.method_9211();
        // The timer may not exist yet if this server restarted after the challenge was made. It
        // also resets stale state on a new server.
        ensureTimer(s);
        class_3222 to = src.method_9207();
        // The request is consumed here, so every failure below leaves nothing to retry, and the
        // challenger must send a new request.
        Req r = take(src, to);
        if (r == null) return 0;
        class_3222 from = Mc.playerByUuid(s, r.from);
        if (from == null) return OmniCommand.fail(src, "The challenger is no longer online.");
        // Rechecked because either player may have entered another duel during the up to 60
        // seconds the request waited.
        if (inDuel(r.from) || inDuel(r.to)) return OmniCommand.fail(src, "Someone is already in a duel.");
        Store.Arena a = Store.arenas.get(r.arena);
        if (a == null || !a.ready())
            return OmniCommand.fail(src, "The arena is no longer available.");
        class_3218 world = Mc.worldByName(s, a.world);
        if (world == null) return OmniCommand.fail(src, "The arena world is not loaded: " + a.world);
        Duel d = new Duel();
        d.a = r.from;
        d.b = r.to;
        // Home positions are taken before any teleport, so they can be restored if the arena move
        // fails.
        d.homeA = Mc.loc(from);
        d.homeB = Mc.loc(to);
        d.start = System.currentTimeMillis();
        // The second teleport runs only if the first succeeds. On any failure, both players are
        // sent back to their saved spots and no duel is recorded.
        if (!Mc.tp(from, world, a.x1, a.y1, a.z1, a.yaw1, 0) || !Mc.tp(to, world, a.x2, a.y2, a.z2, a.yaw2, 0)) {
            Mc.tp(from, d.homeA);
            Mc.tp(to, d.homeB);
            return OmniCommand.fail(src, "Could not teleport both players to the arena.");
        }
        // Added only after both teleports succeed, so tick never sees a half-started duel.
        ACTIVE.add(d);
        Mc.tell(from, "§8[§bOmni§8] §7§aDuel started against §e" + Mc.nameOf(to) + "§a! Fight! (/" + Settings.cmd("duel") + " forfeit to give up)");
        Mc.tell(to, "§8[§bOmni§8] §7§aDuel started against §e" + Mc.nameOf(from) + "§a! Fight! (/" + Settings.cmd("duel") + " forfeit to give up)");
        return 1;
    }

    private static int forfeit(CommandContext<class_2168> c) throws CommandSyntaxException {
        class_2168 src = c.getSource();
        class_3222 me = src.method_9207();
        Duel d = duelOf(Mc.uuid(me));
        if (d == null) return OmniCommand.fail(src, "You are not in a duel.");
        // Removed first, so a tick running after this cannot also settle the duel.
        ACTIVE.remove(d);
        MinecraftServer s = src.method_9211();
        boolean isA = d.a.equals(Mc.uuid(me));
        UUID otherId = isA ? d.b : d.a;
        class_3222 other = Mc.playerByUuid(s, otherId);
        Mc.tp(me, isA ? d.homeA : d.homeB);
        Mc.tell(me, "§8[§bOmni§8] §7You forfeited the duel.");
        // An offline or dead opponent gets no heal, teleport or message. The forfeiter is always
        // sent home.
        if (other != null && !Mc.dead(other)) {
            Mc.healFull(other);
            Mc.tp(other, isA ? d.homeB : d.homeA);
            Mc.tell(other, "§8[§bOmni§8] §7§e" + Mc.nameOf(me) + "§7 forfeited. §aYou win!");
        }
        return 1;
    }

    /** Once a second: declare a result when one duelist dies or has gone offline, and end stuck duels. */
    private static void tick() {
        MinecraftServer s = server;
        // The same check the timer makes, repeated because a duel may have ended between
        // scheduling and running.
        if (s == null || ACTIVE.isEmpty()) return;
        long now = System.currentTimeMillis();
        // The loop iterates over a copy because removing from ACTIVE while iterating it directly
        // would throw ConcurrentModificationException.
        for (Duel d : new ArrayList<>(ACTIVE)) {
            class_3222 a = Mc.playerByUuid(s, d.a);
            class_3222 b = Mc.playerByUuid(s, d.b);
            boolean aOut = a == null || Mc.dead(a);
            boolean bOut = b == null || Mc.dead(b);
            if (aOut || bOut) {
                ACTIVE.remove(d);
                // In this case neither player is healed, teleported or told anything.
                if (aOut == bOut) continue; // both out: no winner
                // For example, if a is offline or dead, b wins, is healed and is sent to homeB.
                // The loser stays where it is and gets a message only if still online.
                class_3222 win = aOut ? b : a;
                class_3222 lose = aOut ? a : b;
                Mc.healFull(win);
                Mc.tp(win, aOut ? d.homeB : d.homeA);
                Mc.tell(win, "§8[§bOmni§8] §7§aYou won the duel!");
                if (lose != null) Mc.tell(lose, "§8[§bOmni§8] §7§cYou lost the duel.");
            } else if (now - d.start > MAX_DUEL_MS) {
                ACTIVE.remove(d);
                Mc.tp(a, d.homeA);
                Mc.tp(b, d.homeB);
                Mc.tell(a, "§8[§bOmni§8] §7The duel timed out (draw).");
                Mc.tell(b, "§8[§bOmni§8] §7The duel timed out (draw).");
            }
        }
    }
}
