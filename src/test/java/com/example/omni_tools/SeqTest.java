/*
 * Unit tests for the Seq helpers that turn delay text into milliseconds, filter a step's argument
 * words and insert steps into a list, plus one end-to-end run through a Host where a chest slot
 * command reruns its own slot. The pure helpers are called directly with fixed inputs, while the
 * last test drives text commands as players and checks their chat and inventory. The results mean
 * different things: parseTime signals a refused input with -1, sanitizeArgs returns null for a
 * refused input, and addStep returns null when it succeeds.
 */
package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.class_3222;

class SeqTest {
    @Test
    void parseTimeReadsUnitsUpToAnHourAndFmtReadsBack() {
        assertEquals(0, Seq.parseTime("0"));
        // A bare number is accepted only when it is zero, so 5 with no unit gives -1.
        assertEquals(-1, Seq.parseTime("5"));
        assertEquals(250, Seq.parseTime("250ms"));
        assertEquals(250, Seq.parseTime("250MSEC"));
        // Surrounding spaces are trimmed, but a space between number and unit (5 s) is refused
        // below.
        assertEquals(5000, Seq.parseTime(" 5sec "));
        assertEquals(120_000, Seq.parseTime("2min"));
        assertEquals(Seq.MAX_DELAY_MS, Seq.parseTime("60min"));
        // 60min equals MAX_DELAY_MS, so the cap is one hour: 61min and 3601s are each just past
        // 3600 seconds and give -1.
        assertEquals(-1, Seq.parseTime("61min"));
        assertEquals(-1, Seq.parseTime("3601s"));
        for (String junk : new String[]{"", "-5s", "1.5s", "5h", "5 s", "s", "1234567890ms"})
            assertEquals(-1, Seq.parseTime(junk), junk);
        assertEquals(-1, Seq.parseTime(null));
        // fmt must write text that parseTime reads back to the same count, the cap included.
        for (long ms : new long[]{0, 1500, 90_000, 120_000, Seq.MAX_DELAY_MS})
            assertEquals(ms, Seq.parseTime(Seq.fmt(ms)), Seq.fmt(ms));
        assertEquals("2min", Seq.fmt(120_000));
        // fmt writes 120000 as minutes but 90000, which is not a whole number of minutes, as
        // seconds.
        assertEquals("90s", Seq.fmt(90_000));
    }

    @Test
    void sanitizeArgsKeepsOnlySafeWordsUpToFive() {
        assertEquals("", Seq.sanitizeArgs("   "));
        assertEquals("", Seq.sanitizeArgs(null));
        // Tabs and runs of spaces collapse to single spaces, while colon, hyphen and dot survive
        // inside words.
        assertEquals("a b:c d-1.e", Seq.sanitizeArgs("  a \t b:c   d-1.e "));
        assertEquals("1 2 3 4 5", Seq.sanitizeArgs("1 2 3 4 5"));
        // Six words exceed the limit and give null rather than a shortened string.
        assertNull(Seq.sanitizeArgs("1 2 3 4 5 6"));
        for (String bad : new String[]{"@a", "@p[name=x]", "a;b", "x/y", "{player}", "a\"b", "x".repeat(33)})
            assertNull(Seq.sanitizeArgs(bad), bad);
    }

    private static Store.Step step(String name) {
        Store.Step s = new Store.Step();
        s.name = name;
        return s;
    }

    @Test
    void addStepLimitsCountRefusesDuplicatesAndClampsPosition() {
        List<Store.Step> list = new ArrayList<>();
        // Positions are 1-based and clamped at both ends: b at 1 starts the list, c at 99 goes
        // last, a at 0 goes first, and m at 3 becomes the third of four, ahead of c.
        assertNull(Seq.addStep(list, step("b"), 1));
        assertNull(Seq.addStep(list, step("c"), 99));
        assertNull(Seq.addStep(list, step("a"), 0));
        assertNull(Seq.addStep(list, step("m"), 3));
        assertEquals(List.of("a", "b", "m", "c"), list.stream().map(s -> s.name).toList());
        // The duplicate check ignores case, so B clashes with b and the call returns a message
        // instead of null.
        assertTrue(Seq.addStep(list, step("B"), 1).contains("already exists"));
        while (list.size() < Seq.MAX_STEPS) assertNull(Seq.addStep(list, step("s" + list.size()), 99));
        // a is also a duplicate, yet the message is about the 20-step limit, so the count is
        // checked before the name.
        assertTrue(Seq.addStep(list, step("a"), 1).contains("at most 20 steps"));
        assertEquals(20, list.size());
    }

    @Test
    void slotStepsCallingThemselvesStopAtTheDepthLimit() {
        Host host = new Host();
        class_3222 alice = host.join("Alice", true), bob = host.join("Bob", false);
        host.run(alice, "omni chest editchest small loop");
        alice.method_7346();
        host.run(alice, "omni chest cmd small loop addconsole 1 again 1 0 omni chest run small loop 1 {player}");
        host.run(alice, "omni chest run small loop 1 Bob");
        // Exactly one depth message reaches Bob, so the self-calling chain is cut once rather than
        // reporting at every level.
        assertEquals(1, bob.chat.stream().filter(l -> l.contains("nested too deeply")).count(), "" + bob.chat);
        host.run(alice, "omni chest cmd small loop addconsole 2 ok 1 0 give {player} minecraft:apple 1");
        host.run(alice, "omni chest run small loop 2 Bob"); // the depth is back to 0 afterwards
        // Bob gets the apple from slot 2, so {player} is replaced by the named player and the
        // aborted chain does not block later runs.
        assertEquals("minecraft:apple", bob.method_31548().method_5438(0).getId());
    }
}
