/*
 * Exercises tpa, tpa here and rtp and the safeSpot search on a Host with three worlds and joined
 * players, checking coordinates, world and the newest chat line. Host.move places a player,
 * Host.last reads the latest message and Host.get fetches a static field by name. The tests use
 * Host.get to age pending TPA requests and to clear the RTP cooldown map, so that expiry and
 * repeated rtp calls can be tested without waiting.
 */
package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

class TeleportTest {
    private static boolean at(class_3222 p, double x, double z) {
        // Exact comparison works because every target here is a block centre such as 7.5.
        return p.method_23317() == x && p.method_23321() == z;
    }

    @Test
    void tpaAndTpaHereTeleportTheRightPlayer() throws Exception {
        Host h = new Host();
        class_3222 alice = h.join("Alice", false);
        class_3222 bob = h.join("Bob", false);
        Host.move(alice, h.world(1), 7.5, 7.5);
        Host.move(bob, h.world(0), -3.5, -3.5);
        h.run(bob, "tpa Alice");
        h.run(alice, "tpa accept");
        assertTrue(at(bob, 7.5, 7.5) && bob.method_51469() == h.world(1), Host.last(bob));
        // Plain tpa moves the requester Bob into Alice's world and position, while Alice stays
        // put.
        assertTrue(at(alice, 7.5, 7.5));
        Host.move(alice, h.world(0), 20.5, 20.5);
        h.run(alice, "tpa here Bob");
        h.run(bob, "tpa accept");
        // tpa here reverses the roles: the accepting player Bob is moved to Alice, in her world.
        assertTrue(at(bob, 20.5, 20.5) && bob.method_51469() == h.world(0), Host.last(bob));
        assertTrue(at(alice, 20.5, 20.5));
    }

    @Test
    void tpaRefusesSelfDuelExpiredAndMissingRequests() throws Exception {
        Host h = new Host();
        class_3222 alice = h.join("Alice", true);
        class_3222 bob = h.join("Bob", false);
        class_3222 cat = h.join("Cat", false);
        // A request to oneself is refused, then accept and cancel with nothing pending each report
        // their own message.
        h.run(bob, "tpa Bob");
        assertTrue(Host.last(bob).contains("cannot send a request to yourself"));
        h.run(bob, "tpa accept");
        assertTrue(Host.last(bob).contains("no pending teleport request"));
        h.run(bob, "tpa cancel");
        assertTrue(Host.last(bob).contains("no pending request to cancel"));

        h.run(bob, "tpa Alice");
        h.run(bob, "tpa cancel");
        h.run(alice, "tpa accept");
        // Cancelling removed Bob's request, so Alice finds nothing to accept.
        assertTrue(Host.last(alice).contains("no pending teleport request"));
        h.run(bob, "tpa Alice");
        h.run(alice, "tpa deny");
        // The deny notice goes to the requester Bob.
        assertTrue(Host.last(bob).contains("Alice denied your teleport request"));

        Host.move(alice, h.world(0), 9.5, 9.5);
        h.run(bob, "tpa Alice");
        for (Object r : ((Map<?, ?>) Host.get(TpaCmd.class, "PENDING")).values()) {
            Field time = r.getClass().getDeclaredField("time");
            time.setAccessible(true);
            // Pushing every pending record back by 60001 ms makes it just over 60 seconds old, so
            // the accept below must report it expired and leave Bob where he was.
            time.setLong(r, time.getLong(r) - 60_001);
        }
        h.run(alice, "tpa accept");
        assertTrue(Host.last(alice).contains("expired"));
        assertTrue(!at(bob, 9.5, 9.5));

        h.run(cat, "tpa Alice");
        // The pit arena is set with 1 and 2 before the duel request that names it.
        h.run(alice, "omni duel arena set pit 1");
        h.run(alice, "omni duel arena set pit 2");
        h.run(alice, "duel request Bob pit");
        h.run(bob, "duel accept");
        h.run(alice, "tpa accept"); // Alice entered a duel after Cat asked
        // The request was made before the duel, so duel status is checked again when a request is
        // accepted.
        assertTrue(Host.last(alice).contains("Nobody in a duel can use TPA"));
        h.run(cat, "tpa Bob");
        // Cat is in no duel but is still refused, because the target Bob is.
        assertTrue(Host.last(cat).contains("Nobody in a duel can use TPA"));
    }

    @Test
    void rtpLandsOnASafeSpotInRange() throws Exception {
        Host h = new Host();
        class_3222 bob = h.join("Bob", false);
        for (int i = 0; i < 5; i++) { // random spots: at least 30 away on one axis, at most 40 on each
            Host.move(bob, h.world(0), 200.5, -300.5);
            ((Map<?, ?>) Host.get(RtpCmd.class, "LAST")).clear();
            h.run(bob, "rtp overworld 30 40");
            assertTrue(Host.last(bob).startsWith("[Omni] Teleported to"), Host.last(bob));
            double dx = Math.abs(bob.method_23317() - 200.5), dz = Math.abs(bob.method_23321() + 300.5);
            // The landing height is one above the default surface at y 64, as the safeSpot test
            // shows.
            assertEquals(65.0, bob.method_23318());
            // The area is a square ring: each offset is at most 40 and the larger is at least 30,
            // so dx 35 with dz 10 passes while dx 20 with dz 20 would not.
            assertTrue(dx <= 40 && dz <= 40 && Math.max(dx, dz) >= 30, dx + " " + dz);
        }
    }

    @Test
    void rtpReportsBadWorldBadRadiiNoSpotAndCooldown() throws Exception {
        Host h = new Host();
        class_3222 bob = h.join("Bob", false);
        h.run(bob, "rtp mars");
        assertTrue(Host.last(bob).contains("Unknown world: mars"));
        // Equal radii are refused as well, not only a min greater than the max.
        h.run(bob, "rtp overworld 50 50");
        assertTrue(Host.last(bob).contains("Min radius must be smaller than max radius"));
        // With an overworld surface of lava, Bob's plain rtp finds no safe spot.
        h.world(0).surfaceBlock = "minecraft:lava";
        h.run(bob, "rtp");
        assertTrue(Host.last(bob).contains("Could not find a safe spot"));
        h.run(bob, "rtp nether 1 20");
        // nether is accepted as a world name and lands in world 1 at y 65, where the surface is
        // untouched.
        assertTrue(bob.method_51469() == h.world(1) && bob.method_23318() == 65.0, Host.last(bob));
        h.run(bob, "rtp end");
        // Only the successful nether rtp started the 30s cooldown; the failed one before it did
        // not.
        assertTrue(Host.last(bob).contains("RTP is on cooldown for 30s"), Host.last(bob));
    }

    @Test
    void safeSpotNeedsASafeTopFloorWithinTheDimensionBounds() throws Exception {
        Host h = new Host();
        class_3218 over = h.world(0), nether = h.world(1), end = h.world(2);
        // In an untouched column the floor is the surface at 64 and the spot is the block centre
        // one above, so 10, -3 gives 10.5, 65.0, -2.5.
        assertArrayEquals(new double[]{10.5, 65.0, -2.5}, Mc.safeSpot(over, 10, -3));
        over.setBlock(new class_2338(4, 64, 4), "minecraft:water");
        // Water as the floor makes the column unsafe.
        assertNull(Mc.safeSpot(over, 4, 4));
        over.setBlock(new class_2338(5, 70, 5), "minecraft:stone");
        // Stone at 70 becomes the top floor, so the spot rises to 71.0.
        assertArrayEquals(new double[]{5.5, 71.0, 5.5}, Mc.safeSpot(over, 5, 5));
        over.setBlock(new class_2338(6, 66, 6), "minecraft:oak_leaves"); // top floor decides
        // Leaves count as an unsafe floor, and the search does not fall back to the ground at 64
        // beneath them.
        assertNull(Mc.safeSpot(over, 6, 6));
        nether.setBlock(new class_2338(1, 121, 1), "minecraft:bedrock"); // roofs above the scan
        end.setBlock(new class_2338(1, 101, 1), "minecraft:end_stone");
        assertArrayEquals(new double[]{1.5, 65.0, 1.5}, Mc.safeSpot(nether, 1, 1));
        // Both still land at 65.0 because blocks above the nether's and end's scan ceilings are
        // not taken as the floor.
        assertArrayEquals(new double[]{1.5, 65.0, 1.5}, Mc.safeSpot(end, 1, 1));
        nether.setBlock(new class_2338(2, 120, 2), "minecraft:netherrack"); // no head room: go lower
        nether.setBlock(new class_2338(2, 122, 2), "minecraft:bedrock");
        // Netherrack at 120 under bedrock at 122 leaves a single air block at 121, so that floor
        // is passed over for the one at 64.
        assertArrayEquals(new double[]{2.5, 65.0, 2.5}, Mc.safeSpot(nether, 2, 2));
    }
}
