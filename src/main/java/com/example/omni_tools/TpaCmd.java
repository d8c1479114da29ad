/*
 * Handles a teleport-request command: send stores a Req in a static map keyed by the recipient's
 * UUID, and accept and deny later take it out using the caller's own UUID. cancel instead scans
 * the map for entries sent by the caller. Each recipient holds at most one request, so a newer
 * request replaces an older one. Expiry is checked only when a request is taken, so stale entries
 * stay in the map until they are taken, replaced or cancelled. Duel status is checked on send and
 * again on accept, since it can change in between.
 */
package com.example.omni_tools;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_2186;
import net.minecraft.class_3222;

/**
 * /tpa &lt;player&gt; and /tpa here &lt;player&gt;: a request/accept teleport between two
 * players. Requests expire after 60 seconds. Players in a duel are excluded.
 */
final class TpaCmd {

    private TpaCmd() {}

    /**
     * take rejects a request once the current time minus its time is greater than this, so a
     * request exactly 60,000 ms old still passes.
     */
    private static final long EXPIRE_MS = 60_000L;

    /**
     * here selects the direction of the teleport; time is the sending moment from
     * System.currentTimeMillis.
     */
    private static final class Req {
        UUID from;
        UUID to;
        boolean here;
        long time;
    }

    /** Pending requests, keyed by the UUID of the player they are addressed to. */
    private static final Map<UUID, Req> PENDING = new HashMap<>();

    static LiteralArgumentBuilder<class_2168> tree() {
        // Bare /tpa prints help. The here branch has its own player argument and calls send(c,
        // true), while the top-level player argument calls send(c, false).
        return OmniCommand.lit("tpa")
                .executes(c -> help(c.getSource()))
                .then(OmniCommand.lit("accept").executes(TpaCmd::accept))
                .then(OmniCommand.lit("deny").executes(TpaCmd::deny))
                .then(OmniCommand.lit("cancel").executes(TpaCmd::cancel))
                .then(OmniCommand.lit("here").then(OmniCommand.arg("player", class_2186.method_9305())
                        .executes(c -> send(c, true))))
                .then(OmniCommand.arg("player", class_2186.method_9305())
                        .executes(c -> send(c, false)));
    }

    private static int help(class_2168 src) {
        String p = Settings.cmd("tpa");
        OmniCommand.ok(src, "/" + p + " <player> \u00a77(go to them), \u00a7f/" + p + " here <player> \u00a77(bring them to you),");
        OmniCommand.ok(src, "/" + p + " accept | deny | cancel");
        return 1;
    }

    private static int send(CommandContext<class_2168> c, boolean here) throws CommandSyntaxException {
        class_2168 src = c.getSource();
        class_3222 from = src.method_9207();
        class_3222 to = class_2186.method_9315(c, "player");
        // UUIDs are compared rather than the player objects.
        if (Mc.uuid(from).equals(Mc.uuid(to))) {
            return OmniCommand.fail(src, "You cannot send a request to yourself.");
        }
        if (DuelCmd.inDuel(Mc.uuid(from)) || DuelCmd.inDuel(Mc.uuid(to))) {
            return OmniCommand.fail(src, "Nobody in a duel can use TPA.");
        }

        Req r = new Req();
        r.from = Mc.uuid(from);
        r.to = Mc.uuid(to);
        r.here = here;
        r.time = System.currentTimeMillis();
        // put silently overwrites any earlier request to the same recipient, even one from a
        // different sender, and that sender is not told.
        PENDING.put(r.to, r);

        Mc.tell(to, "\u00a78[\u00a7bOmni\u00a78] \u00a77\u00a7e" + Mc.nameOf(from) + "\u00a77 "
                + (here ? "wants you to teleport to them." : "wants to teleport to you.")
                + " Type \u00a7a/" + Settings.cmd("tpa") + " accept\u00a77 or \u00a7c/" + Settings.cmd("tpa")
                + " deny\u00a77 (expires in 60s).");
        OmniCommand.ok(src, "Request sent to \u00a7e" + Mc.nameOf(to) + "\u00a77.");
        return 1;
    }

    /** Finds a still-valid pending request addressed to {@code to}, removing it. */
    private static Req take(class_2168 src, class_3222 to) {
        // Removing before the expiry check consumes the entry either way, so an expired request is
        // dropped as it is reported.
        Req r = PENDING.remove(Mc.uuid(to));
        if (r == null) {
            OmniCommand.fail(src, "You have no pending teleport request.");
            return null;
        }
        // For example, a request sent at 1,000 and taken at 61,001 gives 60,001, which is more
        // than 60,000, so it counts as expired.
        if (System.currentTimeMillis() - r.time > EXPIRE_MS) {
            OmniCommand.fail(src, "That request has expired.");
            return null;
        }
        return r;
    }

    private static int accept(CommandContext<class_2168> c) throws CommandSyntaxException {
        class_2168 src = c.getSource();
        class_3222 to = src.method_9207();
        Req r = take(src, to);
        // take has already sent the failure message, so this only returns 0.
        if (r == null) return 0;

        class_3222 from = Mc.playerByUuid(src.method_9211(), r.from);
        // The request is already consumed, so a requester who is offline loses it.
        if (from == null) {
            return OmniCommand.fail(src, "The other player is no longer online.");
        }
        // Rechecked because either player may have entered a duel after the request was sent.
        if (DuelCmd.inDuel(r.from) || DuelCmd.inDuel(r.to)) {
            return OmniCommand.fail(src, "Nobody in a duel can use TPA.");
        }

        // "/tpa here": the accepter ("to") is pulled to the requester ("from").
        // "/tpa":      the requester ("from") goes to the accepter ("to").
        class_3222 target = r.here ? to : from;     // who teleports
        // With here false, the requester (from) moves to the accepter (to); with here true, the
        // accepter moves to the requester.
        class_3222 dest = r.here ? from : to;       // where they go

        if (!Mc.tp(target, Mc.loc(dest))) {
            return OmniCommand.fail(src, "Teleport failed.");
        }
        Mc.tell(target, "\u00a78[\u00a7bOmni\u00a78] \u00a77Teleported to \u00a7e" + Mc.nameOf(dest) + "\u00a77.");
        Mc.tell(dest, "\u00a78[\u00a7bOmni\u00a78] \u00a77\u00a7e" + Mc.nameOf(target) + "\u00a77 teleported to you.");
        return 1;
    }

    private static int deny(CommandContext<class_2168> c) throws CommandSyntaxException {
        class_2168 src = c.getSource();
        class_3222 to = src.method_9207();
        Req r = take(src, to);
        if (r == null) return 0;

        class_3222 from = Mc.playerByUuid(src.method_9211(), r.from);
        if (from != null) {
            Mc.tell(from, "\u00a78[\u00a7bOmni\u00a78] \u00a77\u00a7e" + Mc.nameOf(to)
                    + "\u00a77 denied your teleport request.");
        }
        OmniCommand.ok(src, "Request denied.");
        return 1;
    }

    private static int cancel(CommandContext<class_2168> c) throws CommandSyntaxException {
        class_2168 src = c.getSource();
        UUID me = Mc.uuid(src.method_9207());

        // Every request this player has sent is removed, since one sender may have pending
        // requests to several recipients; those recipients get no message.
        boolean removed = PENDING.values().removeIf(r -> r.from.equals(me));
        if (!removed) {
            return OmniCommand.fail(src, "You have no pending request to cancel.");
        }
        OmniCommand.ok(src, "Your request was cancelled.");
        return 1;
    }
}
