/*
 * Exercises the alias commands through a fresh Host in each test. An operator builds aliases with
 * omni alias subcommands, and a non-operator then runs them. Assertions check chat replies, item
 * counts from count and the aliases.json file read by aliases. Each test depends on the order of
 * its calls: steps are added before the alias is used, and Host.pass advances time so that delayed
 * steps fire. said captures only the chat lines that one command adds, so an earlier message
 * cannot satisfy a later assertion.
 */
package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.minecraft.class_3222;

class AliasTest {
    /**
     * Sums the stack sizes of every non-empty slot from 0 through 40 of p.method_31548() whose id
     * equals id. A total of 2 can therefore come from one stack of 2 or from two stacks of 1.
     */
    private static int count(class_3222 p, String id) {
        int n = 0;
        for (int i = 0; i < 41; i++) {
            var s = p.method_31548().method_5438(i);
            // Empty stacks are skipped before getId is compared, so an empty slot never adds to
            // the total.
            if (!s.method_7960() && s.getId().equals(id)) n += s.method_7947();
        }
        return n;
    }

    private static String aliases() throws Exception {
        // Reads the file again on each call, so assertions see whatever was last written to disk.
        return Files.readString(Store.DIR.resolve("aliases.json"));
    }

    /** Lines the player is told by one command. */
    private static String said(Host host, class_3222 p, String cmd) {
        // Records the chat size before the command so that subList(n, size) holds only the new
        // lines. With 3 earlier lines and 2 new ones, it joins indices 3 and 4.
        int n = p.chat.size();
        host.run(p, cmd);
        return String.join("\n", p.chat.subList(n, p.chat.size()));
    }

    @Test
    void addCreatesAliasAtOnceAndRefusesBadNamesTimesAndSelfCalls() throws Exception {
        Host host = new Host();
        class_3222 alice = host.join("Alice", true), bob = host.join("Bob", false);
        // Before any alias exists, /gift is unknown to Bob, which shows that the later success
        // comes from the alias add.
        assertTrue(said(host, bob, "gift").contains("Unknown or incomplete command"));
        // The alias is added as Gift but is announced and stored as lowercase gift, and Bob can
        // use it at once without a reload.
        host.run(alice, "omni alias addconsole Gift s1 1 0 give {player} minecraft:diamond 1");
        assertTrue(Host.last(alice).contains("Players can now use /gift"));
        host.run(bob, "gift");
        assertEquals(1, count(bob, "minecraft:diamond"));
        assertTrue(aliases().contains("\"gift\""));

        // Each row pairs a refused add with a fragment of its error. The rows cover a reserved
        // name, the name of an existing command, a dot, a 33-character name, a bare 5 as a time,
        // 61min, and a step that calls the alias itself with a slash and different case.
        String[][] refused = {
            {"omni alias add omni s1 1 0 say hi", "reserved"},
            {"omni alias add give s1 1 0 say hi", "already used by another command"},
            {"omni alias add bad.name s1 1 0 say hi", "Alias names may only use"},
            {"omni alias add " + "a".repeat(33) + " s1 1 0 say hi", "Alias names may only use"},
            {"omni alias add late s1 1 5 say hi", "Invalid time"},
            {"omni alias add late s1 1 61min say hi", "Invalid time"},
            {"omni alias add loop s1 1 0 /Loop now", "cannot call itself"},
        };
        // Host.last is read after every command so that each refusal is matched to its own reply.
        // The failure message includes both the command and the reply.
        for (String[] r : refused) {
            host.run(alice, r[0]);
            assertTrue(Host.last(alice).contains(r[1]), r[0] + " -> " + Host.last(alice));
        }
        // Refused adds must leave no trace in aliases.json, and late must still be an unknown
        // command for Bob.
        String json = aliases();
        assertFalse(json.contains("\"late\"") || json.contains("\"loop\"") || json.contains("\"omni\""), json);
        assertTrue(said(host, bob, "late").contains("Unknown or incomplete command"));
    }

    @Test
    void aliasRunsStepsInOrderWithDelaysPlaceholdersConsoleRightsAndSlots() throws Exception {
        Host host = new Host();
        class_3222 alice = host.join("Alice", true), bob = host.join("Bob", false);
        // The chest small box is created in the editor and closed with method_7346, so it exists
        // before a slot step refers to it.
        host.run(alice, "omni chest editchest small box");
        alice.method_7346();
        // Slot 3 of small box gets a console step that gives an apple; the alias step d later runs
        // that slot.
        host.run(alice, "omni chest cmd small box addconsole 3 c1 1 0 give {player} minecraft:apple 1");
        // Steps a to d take positions 1 to 4 with delays 0, 0, 600ms and 600ms. Console steps a
        // and c succeed for Bob, while player step b fails under his own rights.
        host.run(alice, "omni alias addconsole kit a 1 0 give {player} minecraft:diamond 1");
        host.run(alice, "omni alias add kit b 2 0 give {player} minecraft:emerald 1");
        host.run(alice, "omni alias addconsole kit c 3 600ms give {player} {args}");
        host.run(alice, "omni alias addslot kit d 4 600ms small box 3");

        // Despite the extra spaces, {args} produces a give of 2 gold ingots.
        host.run(bob, "kit   minecraft:gold_ingot    2");
        assertEquals(1, count(bob, "minecraft:diamond"));
        assertEquals(0, count(bob, "minecraft:emerald")); // a player step keeps the player's own rights
        assertTrue(bob.chat.stream().anyMatch(l -> l.contains("Unknown or incomplete command: give Bob")), "" + bob.chat);
        // After 250ms, the 600ms step c has not fired; after a further 650ms (900ms in total) it
        // has. Step d, also +600ms, still waits until 1600ms. This shows each delay counts from
        // the previous step: c runs at 600 and d at 1200.
        host.pass(250);
        assertEquals(0, count(bob, "minecraft:gold_ingot"));
        host.pass(650);
        assertEquals(2, count(bob, "minecraft:gold_ingot"));
        assertEquals(0, count(bob, "minecraft:apple"));
        host.pass(700);
        assertEquals(1, count(bob, "minecraft:apple"));
    }

    @Test
    void playerStepWithSelectorKeepsThePlayersOwnRights() throws Exception {
        Host host = new Host();
        class_3222 alice = host.join("Alice", true), bob = host.join("Bob", false), carol = host.join("Carol", false);
        // Alice receives 3 diamonds from the console, and kit k1 is saved from her items.
        host.console("give Alice minecraft:diamond 3");
        host.run(alice, "omni kit save k1");
        // The player step runs omni kit give k1 @a with the caller's rights. Bob is refused the
        // selector, while Alice, an operator, gives Carol the kit.
        host.run(alice, "omni alias add sk a 1 0 omni kit give k1 @a");
        assertTrue(said(host, bob, "sk").contains("Selector not allowed"));
        assertEquals(0, count(carol, "minecraft:diamond"));
        host.run(alice, "sk");
        assertEquals(3, count(carol, "minecraft:diamond"));
    }

    @Test
    void aliasRefusesBadArgumentsEnforcesCooldownAndOpOnly() throws Exception {
        Host host = new Host();
        class_3222 alice = host.join("Alice", true), bob = host.join("Bob", false);
        host.run(alice, "omni alias addconsole gift s1 1 0 give {player} minecraft:diamond 1 {args}");
        // A selector, too many arguments and a semicolon are each rejected before any step runs,
        // as the zero diamond count confirms.
        for (String bad : new String[]{"gift @a", "gift 1 2 3 4 5 6", "gift a;b"}) {
            assertTrue(said(host, bob, bad).contains("Invalid arguments"), bad);
        }
        assertEquals(0, count(bob, "minecraft:diamond"));

        // With a 10s cooldown, Bob's second immediate use is refused, yet both of Alice's uses
        // give a diamond.
        host.run(alice, "omni alias cooldown gift 10s");
        host.run(bob, "gift");
        assertTrue(said(host, bob, "gift").contains("Wait 10s before using /gift again"));
        assertEquals(1, count(bob, "minecraft:diamond"));
        host.run(alice, "gift");
        host.run(alice, "gift");
        assertEquals(2, count(alice, "minecraft:diamond")); // operators ignore the cooldown

        // Clearing the cooldown and setting permission op makes /gift unknown to Bob, so his
        // diamond count stays at 1.
        host.run(alice, "omni alias cooldown gift 0");
        host.run(alice, "omni alias permission gift op");
        assertTrue(said(host, bob, "gift").contains("Unknown or incomplete command"));
        assertEquals(1, count(bob, "minecraft:diamond"));
    }

    @Test
    void seededAliasesRunTheirOmniCommandForAPlayer() throws Exception {
        Host host = new Host();
        host.join("Alice", true);
        class_3222 bob = host.join("Bob", false);
        // Each row names a preset alias and a fragment expected either in the chat lines or in the
        // screen title appended after screen=.
        String[][] cases = {
            {"tpa Alice", "Request sent to Alice"}, {"rtp", "Teleported to"}, {"duel", "/duel request"},
            {"market", "screen=Market"}, {"sell", "screen=Sell an item"}, {"mylistings", "screen=My listings"},
            {"claim", "screen=Claim box"}, {"balance", "Your balance: $100"}, {"pay Alice 5", "You paid Alice $5"},
            {"baltop", "Richest players"},
        };
        for (String[] c : cases) {
            String got = said(host, bob, c[0]) + " screen=" + bob.screenTitle;
            // The menu is closed after every row, so the next row starts with no screen open.
            bob.method_7346();
            assertTrue(got.contains(c[1]), "/" + c[0] + " -> " + got);
        }
    }

    @Test
    void managementEditsAliasesJsonAndDeleteStopsTheAlias() throws Exception {
        Host host = new Host();
        class_3222 alice = host.join("Alice", true), bob = host.join("Bob", false);
        host.run(alice, "omni alias addconsole gift one 1 0 give {player} minecraft:diamond 1");
        host.run(alice, "omni alias addconsole gift two 1 0 give {player} minecraft:emerald 1");
        // settime moves step one to +2min, behind step two at +0. info lists steps by time, so two
        // comes first.
        host.run(alice, "omni alias settime gift one 2min");
        host.run(alice, "omni alias cooldown gift 90s");
        host.run(alice, "omni alias permission gift op");
        String info = said(host, alice, "omni alias info gift");
        assertTrue(info.contains("/gift: operators only, cooldown 90s"), info);
        assertTrue(info.indexOf("1. two (+0)") < info.indexOf("2. one (+2min) /give {player} minecraft:diamond 1 [console]"), info);
        assertTrue(said(host, alice, "omni alias list").contains("/gift - 2 step(s), operators only, cooldown 90s"));
        // 2min and 90s are stored in milliseconds as 120000 and 90000, and the op-only flag as
        // true.
        String json = aliases();
        assertTrue(json.contains("120000") && json.contains("90000") && json.contains("true"), json);

        host.run(alice, "omni alias permission gift everyone");
        host.run(alice, "omni alias cooldown gift 0");
        // Deleting step one removes its give from aliases.json, so Bob now receives only the
        // emerald.
        host.run(alice, "omni alias delete command gift one");
        assertFalse(aliases().contains("minecraft:diamond"));
        host.run(bob, "gift");
        assertEquals(1, count(bob, "minecraft:emerald"));
        assertEquals(0, count(bob, "minecraft:diamond"));

        // Each bad command, including a second delete of step one, must answer with one of the
        // four listed refusals.
        for (String bad : new String[]{"omni alias info nope", "omni alias delete command gift one",
                "omni alias settime gift two 61min", "omni alias permission gift all"}) {
            assertTrue(said(host, alice, bad).matches("(?s).*(No such|No step|Invalid time|Use \"everyone\").*"), bad);
        }
        // Deleting the whole alias removes it from the file and from the commands, and Bob's
        // emerald count stays at 1.
        host.run(alice, "omni alias delete alias gift");
        assertFalse(aliases().contains("\"gift\""));
        assertTrue(said(host, bob, "gift").contains("Unknown or incomplete command"));
        assertEquals(1, count(bob, "minecraft:emerald"));
    }

    @Test
    void runExecutesForCallerOrTargetsWithoutCooldown() throws Exception {
        Host host = new Host();
        class_3222 alice = host.join("Alice", true), bob = host.join("Bob", false);
        host.run(alice, "omni alias addconsole gift s1 1 0 give {player} minecraft:diamond 1");
        host.run(alice, "omni alias cooldown gift 10min");
        // run ignores the 10min cooldown. Bob receives by name and again through @a; Alice
        // receives through @a and again with no target, so each ends with 2 diamonds.
        host.run(alice, "omni alias run gift Bob");
        host.run(alice, "omni alias run gift @a");
        assertTrue(Host.last(alice).contains("Ran /gift for 2 player(s)"));
        host.run(alice, "omni alias run gift");
        assertEquals(2, count(bob, "minecraft:diamond"));
        assertEquals(2, count(alice, "minecraft:diamond"));
        // From the console with no target there is no calling player, so run is refused and the
        // reply goes to host.server.output.
        host.console("omni alias run gift");
        assertTrue(String.join("\n", host.server.output).contains("The console has no player"));
    }
}
