/*
 * Tests money through commands and through Eco directly. Players start at $100 and pay moves money
 * between them. Admins give, take, set and reset, and each change stays between 0 and
 * Settings.maxBalance. Balances are read with Eco.bal, replies with Host.last or server output,
 * offline messages from Market.notices, and the saved file through Eco.FILE once the host stops.
 */
package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.class_3222;

class EconomyTest {

    private static long bal(class_3222 p) {
        return Eco.bal(p.method_5667());
    }

    /** Job 20: starting balance, pay (told live or queued as a notice), top. */
    @Test
    void balancesAndPayments() {
        Host host = new Host();
        class_3222 alice = host.join("Alice", true);
        class_3222 bob = host.join("Bob", false);
        class_3222 carol = host.join("Carol", false);
        // Carol runs balance and then leaves, so Alice's later payment must reach her as a queued
        // notice.
        host.run(bob, "balance");
        assertEquals("[Omni] Your balance: $100", Host.last(bob));
        host.run(carol, "balance");
        host.server.leave(carol);

        host.run(bob, "pay Alice 30");
        assertEquals(70, bal(bob));
        assertEquals(130, bal(alice));
        assertTrue(Host.last(alice).contains("Bob paid you $30"), Host.last(alice));

        // The lowercase name carol still finds Carol.
        host.run(alice, "omni eco pay carol 20");
        assertEquals(120, bal(carol));
        // Formatting codes, § followed by one character, are stripped before the text is matched.
        assertTrue(Market.notices.stream().anyMatch(n -> n.to.equals(carol.method_5667())
                && n.text.replaceAll("§.", "").contains("Alice paid you $20")));

        host.run(bob, "baltop");
        int end = bob.chat.size();
        // The last three lines are the ranking, richest first: Carol 100+20, Alice 100+30-20 and
        // Bob 100-30.
        assertEquals(java.util.List.of("1. Carol - $120", "2. Alice - $110", "3. Bob - $70"),
                bob.chat.subList(end - 3, end));
    }

    /** Job 20 refusals: too little money, self-pay, unknown player; nothing moves. */
    @Test
    void payRefusals() {
        Host host = new Host();
        class_3222 alice = host.join("Alice", true);
        class_3222 bob = host.join("Bob", false);
        host.run(bob, "balance");
        // $101 is one more than Alice's $100, so the payment is refused.
        host.run(alice, "omni eco pay Bob 101");
        assertEquals("You only have $100.", Host.last(alice));
        // Lowercase alice still matches the payer herself.
        host.run(alice, "omni eco pay alice 5");
        assertEquals("You cannot pay yourself.", Host.last(alice));
        host.run(alice, "omni eco pay Nobody 5");
        assertTrue(Host.last(alice).startsWith("Unknown player: Nobody"), Host.last(alice));
        assertEquals(100, bal(alice));
        assertEquals(100, bal(bob));
    }

    /** Job 21: give, take, set and reset stay within 0 and the maximum. */
    @Test
    void economyAdmin() {
        Host host = new Host();
        class_3222 bob = host.join("Bob", false);
        host.run(bob, "balance");
        host.console("omni eco give Bob 50");
        assertEquals(150, bal(bob));
        assertEquals("[Omni] Your balance is now $150.", Host.last(bob));
        host.console("omni eco take Bob 40");
        assertEquals(110, bal(bob));
        // Taking 111 from 110 is refused, and the balance stays at 110.
        host.console("omni eco take Bob 111");
        assertEquals(110, bal(bob));
        host.console("omni eco set Bob 0");
        assertEquals(0, bal(bob));
        host.console("omni eco reset Bob");
        assertEquals(100, bal(bob));
        // Adding maxBalance - 99 to 100 would exceed the maximum by 1, so the give is refused.
        host.console("omni eco give Bob " + (Settings.maxBalance - 99));
        assertEquals(100, bal(bob));
        String out = String.join("\n", host.server.output);
        assertTrue(out.contains("Bob only has $110.") && out.contains("That would go over the maximum balance"));
        // Stopping the host writes the file, which then holds the reset balance of 100.
        host.stop();
        assertTrue(readEconomy().contains("\"balance\": 100"));
    }

    /** Eco bounds: add is capped at maxBalance, set is clamped to 0..max, take refuses more than the balance. */
    @Test
    void ecoBounds() {
        new Host();
        Store.ensure();
        // maxBalance is lowered to 1000 for the bounds check and restored in finally, so later
        // tests see the usual maximum even if an assertion fails.
        Settings.maxBalance = 1000;
        try {
            bounds(UUID.randomUUID());
        } finally {
            Settings.maxBalance = 1_000_000_000_000L;
        }
    }

    private static void bounds(UUID u) {
        // 950 on top of the starting 100 would be 1050, so the result is capped at 1000; the
        // negative add then leaves 1000 unchanged.
        Eco.add(u, "U", 950);
        assertEquals(1000, Eco.bal(u));
        Eco.add(u, "U", -50);
        assertEquals(1000, Eco.bal(u));
        // set clamps 5000 down to 1000 and -5 up to 0.
        Eco.set(u, "U", 5000);
        assertEquals(1000, Eco.bal(u));
        Eco.set(u, "U", -5);
        assertEquals(0, Eco.bal(u));
        Eco.set(u, "U", 10);
        // take refuses more than the balance and also a negative amount, returning false and
        // leaving 10; taking exactly 10 succeeds and leaves 0.
        assertFalse(Eco.take(u, "U", 11));
        assertFalse(Eco.take(u, "U", -1));
        assertEquals(10, Eco.bal(u));
        assertTrue(Eco.take(u, "U", 10));
        assertEquals(0, Eco.bal(u));
    }

    private static String readEconomy() {
        try {
            return java.nio.file.Files.readString(Eco.FILE);
        } catch (java.io.IOException e) {
            // The IOException is rethrown as an AssertionError, so callers need no throws clause
            // and a read failure fails the test.
            throw new AssertionError(e);
        }
    }
}
