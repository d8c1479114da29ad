/*
 * Tests duels. Arenas are two points recorded with omni duel arena set; players duel by request
 * and accept, and a duel ends on death, forfeit, logout or timeout. pit and duel build the shared
 * setup and place Alice and Bob at known homes, so the assertions can check that each duel returns
 * them there. Host.pass advances time so the end of a duel is processed. Reflection reaches the
 * health field and the ACTIVE and PENDING collections obtained through Host.get, so duels and
 * requests can be aged without waiting.
 */
package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.minecraft.class_3222;

class DuelTest {
    private static JsonObject arenas() throws Exception {
        return JsonParser.parseString(Files.readString(Store.ARENAS)).getAsJsonObject();
    }

    /** Alice (op) builds arena "pit": point 1 at 10,10 and point 2 at 30,10 in the overworld. */
    private static void pit(Host h, class_3222 alice) {
        // Alice is moved before each set so that the point takes her position in h.world(0).
        Host.move(alice, h.world(0), 10.5, 10.5);
        h.run(alice, "omni duel arena set pit 1");
        Host.move(alice, h.world(0), 30.5, 10.5);
        h.run(alice, "omni duel arena set pit 2");
    }

    /** Sets up the arena, homes Alice at 100,100 and Bob at -50,-50 and starts Alice vs Bob. */
    private static void duel(Host h, class_3222 alice, class_3222 bob) {
        pit(h, alice);
        Host.move(alice, h.world(0), 100.5, 100.5);
        Host.move(bob, h.world(0), -50.5, -50.5);
        h.run(alice, "duel request Bob pit");
        h.run(bob, "duel accept");
    }

    private static float health(class_3222 p) throws Exception {
        // Reads the field named health declared on class_3222 through reflection; setAccessible
        // permits the read whatever its modifier.
        Field f = class_3222.class.getDeclaredField("health");
        f.setAccessible(true);
        return f.getFloat(p);
    }

    private static void assertAt(class_3222 p, double x, double z) {
        // Positions must match to within 1e-9. On failure, the player's last chat line is shown to
        // explain why the teleport did not happen.
        assertEquals(x, p.method_23317(), 1e-9, Host.last(p));
        assertEquals(z, p.method_23321(), 1e-9, Host.last(p));
    }

    @Test
    void arenaSetListRemoveFollowArenasJson() throws Exception {
        Host h = new Host();
        class_3222 alice = h.join("Alice", true);
        pit(h, alice);
        assertTrue(Host.last(alice).contains("Arena is ready"), Host.last(alice));
        // The arena stores its world id and both points' x values exactly as Alice stood at 10.5
        // and 30.5.
        JsonObject pit = arenas().getAsJsonObject("pit");
        assertEquals("minecraft:overworld", pit.get("world").getAsString());
        assertEquals(10.5, pit.get("x1").getAsDouble());
        assertEquals(30.5, pit.get("x2").getAsDouble());
        h.run(alice, "omni duel arena list");
        assertEquals("pit (minecraft:overworld) ready", Host.last(alice));
        h.run(alice, "omni duel arena remove pit");
        assertFalse(arenas().has("pit"));
    }

    @Test
    void arenaPointsMustShareAWorldAndAdminOnly() throws Exception {
        Host h = new Host();
        class_3222 alice = h.join("Alice", true);
        class_3222 bob = h.join("Bob", false);
        // Point 1 is set in the overworld and point 2 is tried in h.world(1). That attempt is
        // refused, so cave keeps its world and has no x2.
        h.run(alice, "omni duel arena set cave 1");
        Host.move(alice, h.world(1), 5, 5);
        h.run(alice, "omni duel arena set cave 2");
        assertTrue(Host.last(alice).contains("Both points must be in the same world (minecraft:overworld)"));
        JsonObject cave = arenas().getAsJsonObject("cave");
        assertEquals("minecraft:overworld", cave.get("world").getAsString());
        assertFalse(cave.has("x2"));
        h.run(alice, "omni duel arena list");
        assertTrue(Host.last(alice).endsWith("incomplete"));
        h.run(alice, "omni duel arena remove nope");
        assertTrue(Host.last(alice).contains("No such arena"));
        // Bob is not an operator, so his duel arena set creates nothing.
        h.run(bob, "duel arena set bobs 1");
        assertFalse(arenas().has("bobs"));
    }

    @Test
    void acceptedDuelTeleportsAndDeathSendsHealedWinnerHome() throws Exception {
        Host h = new Host();
        class_3222 alice = h.join("Alice", true);
        class_3222 bob = h.join("Bob", false);
        duel(h, alice, bob);
        // Accepting teleports Alice to point 1 and Bob to point 2.
        assertAt(alice, 10.5, 10.5);
        assertAt(bob, 30.5, 10.5);
        // method_6033(3) is called so that the later check of 20 shows the winner was healed.
        alice.method_6033(3);
        h.console("kill Bob");
        // 1500ms of time lets the host handle the death and end the duel.
        h.pass(1500);
        assertEquals("[Omni] You won the duel!", Host.last(alice));
        assertEquals(20f, health(alice));
        assertAt(alice, 100.5, 100.5);
        assertEquals("[Omni] You lost the duel.", Host.last(bob));
    }

    @Test
    void forfeitLogoutAndTenMinutesEndTheDuel() throws Exception {
        Host h = new Host();
        class_3222 alice = h.join("Alice", true);
        class_3222 bob = h.join("Bob", false);
        duel(h, alice, bob);
        alice.method_6033(3);
        h.run(bob, "duel forfeit");
        assertEquals("[Omni] Bob forfeited. You win!", Host.last(alice));
        assertEquals(20f, health(alice));
        assertAt(alice, 100.5, 100.5);
        // Both players return to the homes they had before the duel started.
        assertAt(bob, -50.5, -50.5);

        h.run(alice, "duel request Bob pit");
        h.run(bob, "duel accept");
        // Alice leaves during the duel; Bob wins and stays at his home.
        h.server.leave(alice);
        h.pass(1500);
        assertEquals("[Omni] You won the duel!", Host.last(bob));
        assertAt(bob, -50.5, -50.5);

        // Alice joins again, and duel repeats the full setup, including moving both players home.
        alice = h.join("Alice", true);
        duel(h, alice, bob);
        h.pass(1500);
        assertAt(bob, 30.5, 10.5); // still fighting
        // Moving each active duel's start back by 10 minutes plus 1ms puts it just past the limit,
        // so the next pass ends it as a draw.
        for (Object d : (List<?>) Host.get(DuelCmd.class, "ACTIVE")) {
            Field start = d.getClass().getDeclaredField("start");
            start.setAccessible(true);
            start.setLong(d, start.getLong(d) - 10 * 60_000 - 1);
        }
        h.pass(1500);
        assertEquals("[Omni] The duel timed out (draw).", Host.last(alice));
        assertEquals("[Omni] The duel timed out (draw).", Host.last(bob));
        assertAt(alice, 100.5, 100.5);
        assertAt(bob, -50.5, -50.5);
    }

    @Test
    void requestsAreRefusedWhenInvalidDeniedOrExpired() throws Exception {
        Host h = new Host();
        class_3222 alice = h.join("Alice", true);
        class_3222 bob = h.join("Bob", false);
        class_3222 cat = h.join("Cat", false);
        pit(h, alice);
        h.run(alice, "omni duel arena set half 1");
        // A missing arena and an arena with only point 1 are both refused.
        for (String arena : new String[]{"nowhere", "half"}) {
            h.run(alice, "duel request Bob " + arena);
            assertTrue(Host.last(alice).contains("does not exist or is not ready"), arena);
        }
        h.run(alice, "duel request Alice pit");
        assertTrue(Host.last(alice).contains("cannot duel yourself"));
        h.run(bob, "duel accept");
        assertTrue(Host.last(bob).contains("no pending duel request"));
        h.run(bob, "duel forfeit");
        assertTrue(Host.last(bob).contains("not in a duel"));

        h.run(alice, "duel request Bob pit");
        h.run(bob, "duel deny");
        assertTrue(Host.last(alice).contains("Bob denied your duel request"));
        h.run(bob, "duel accept");
        assertTrue(Host.last(bob).contains("no pending duel request"));

        h.run(alice, "duel request Bob pit");
        // Each pending request's time is moved back by 60001ms, just over a minute, so accept
        // finds it expired and no duel starts.
        for (Object r : ((Map<?, ?>) Host.get(DuelCmd.class, "PENDING")).values()) {
            Field time = r.getClass().getDeclaredField("time");
            time.setAccessible(true);
            time.setLong(r, time.getLong(r) - 60_001);
        }
        h.run(bob, "duel accept");
        assertTrue(Host.last(bob).contains("expired"));
        assertFalse(DuelCmd.inDuel(bob.method_5667()));

        h.run(alice, "duel request Bob pit");
        h.run(bob, "duel accept");
        // While Alice and Bob are fighting, neither can receive or send a new request.
        h.run(cat, "duel request Bob pit");
        assertTrue(Host.last(cat).contains("Bob is already in a duel"));
        h.run(alice, "duel request Cat pit");
        assertTrue(Host.last(alice).contains("You are already in a duel"));
    }
}
