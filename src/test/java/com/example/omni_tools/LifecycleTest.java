/*
 * Checks how the mod starts, reloads and stops, through Host. It covers command registration and
 * seeded config on start, and saving every data file on stop. It also covers reload reading edited
 * settings, edited aliases and older file forms. Files are written directly between console
 * commands, then compared with what reload and stop leave behind. Settings tests call
 * Settings.load and Settings.blacklisted directly to pin down fallbacks, clamps and wildcard
 * matching.
 */
package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.class_1799;
import net.minecraft.class_3222;

class LifecycleTest {
    /**
     * Joins all console lines with newlines, so contains checks can span several lines.
     */
    private static String out(Host h) { return String.join("\n", h.server.output); }

    @Test
    void startRegistersOmniAndSeedsAndStopSavesEverything() throws Exception {
        Host host = new Host();
        var root = host.server.method_3734().getDispatcher().getRoot();
        assertNotNull(root.getChild("omni"));
        // Each configured short command key must also exist as a root command beside omni.
        for (String a : Settings.CMD_KEYS) assertNotNull(root.getChild(a), a);
        // On start, aliases.json is seeded with defaults that include baltop, and settings with a
        // 5% sales tax.
        assertTrue(Files.readString(Store.ALIASES).contains("\"baltop\""));
        assertTrue(Files.readString(Settings.FILE).contains("\"salesTaxPercent\": 5"));
        String[] saved = {"kits", "chests", "arenas", "aliases", "economy", "market"};
        // The six data files are deleted first, which proves that stop writes each one afresh.
        for (String f : saved) Files.deleteIfExists(Store.DIR.resolve(f + ".json"));
        host.stop();
        for (String f : saved) assertTrue(Files.exists(Store.DIR.resolve(f + ".json")), f);
    }

    /** A file that fails to read, and the config files after it, survive saves until a reload reads them cleanly. */
    @Test
    void unreadableFilesAreNotOverwrittenBySaves() throws Exception {
        Host host = new Host();
        String zed = "\"11111111-1111-1111-1111-111111111111\"";
        List<String> given = List.of("{\"k1\":{\"x\":{}}}", "{\"small:shop\":{\"items\":{\"0\":{\"id\":\"minecraft:dirt\"}}}}",
                "{" + zed + ":{\"name\":\"Zed\",\"balance\":500},\"bad\":{}}",
                "{\"listings\":[{\"seller\":\"bad\"}],\"claims\":[{\"id\":\"2\",\"owner\":" + zed + ",\"item\":{}}]}");
        List<java.nio.file.Path> files = List.of(Store.KITS, Store.CHESTS, Eco.FILE, Market.FILE);
        // Kits cannot be read, and the files read after it are left alone too, so reload and then
        // stop write none of the four back.
        for (int i = 0; i < 4; i++) Files.writeString(files.get(i), given.get(i));
        host.console("omni reload");
        host.stop();
        for (int i = 0; i < 4; i++) assertEquals(given.get(i), Files.readString(files.get(i)), files.get(i).toString());
        // Once kits.json is readable, the next reload succeeds, and stop saves chests, still
        // holding the dirt item, along with aliases.
        Files.writeString(Store.KITS, "{}");
        host.console("omni reload");
        host.stop();
        assertTrue(Files.readString(Store.CHESTS).contains("minecraft:dirt") && Files.exists(Store.ALIASES));
    }

    @Test
    void helpShowsOperatorLinesToOperatorsOnly() {
        Host host = new Host();
        class_3222 alice = host.join("Alice", true), bob = host.join("Bob", false);
        for (String c : new String[]{"omni", "omni help"}) {
            alice.chat.clear();
            // Both the bare omni command and omni help show an operator the player lines and the
            // operator lines.
            host.run(alice, c);
            String s = String.join("\n", alice.chat);
            assertTrue(s.contains("/tpa <player>") && s.contains("/omni kit save <name>"), s);
        }
        host.run(alice, "omni about");
        assertTrue(String.join("\n", alice.chat).contains("v1.1.0 (build 2)\nBuild ID: 44d99c14"));
        // Alias h runs omni help for whoever types it.
        host.run(alice, "omni alias add h run 1 0 omni help");
        host.run(bob, "omni help");
        // Bob's own omni help gives no /tpa line.
        assertFalse(String.join("\n", bob.chat).contains("/tpa <player>"));
        host.run(bob, "h");
        String s = String.join("\n", bob.chat);
        // Through alias h, Bob sees player lines such as /tpa and /baltop but no operator lines,
        // so the alias runs the help as a non-operator.
        assertTrue(s.contains("/tpa <player>") && s.contains("/baltop"), s);
        assertFalse(s.contains("operators") || s.contains("/omni kit"), s);
    }

    @Test
    void reloadAppliesEditedSettingsAndAliases() throws Exception {
        Host host = new Host();
        class_3222 alice = host.join("Alice", true), bob = host.join("Bob", false);
        Files.writeString(Settings.FILE, "{\"commands\":{\"tpa\":\"Tp2\"},\"market\":{\"salesTaxPercent\":20,"
                + "\"minPrice\":50,\"blacklist\":[\"minecraft:dirt\"]}}");
        // The hello alias is spliced in after the first brace of the seeded file, making the 11
        // aliases reload reports.
        Files.writeString(Store.ALIASES, Files.readString(Store.ALIASES).replaceFirst("\\{",
                "{\"hello\":{\"steps\":[{\"name\":\"a\",\"cmd\":\"omni help\"}]},"));
        host.console("omni reload");
        assertTrue(out(host).contains("Reloaded: 0 kits, 0 chests, 11 aliases, 0 arenas."), out(host));
        host.run(bob, "hello");
        // Help reached through hello shows the renamed command in lowercase, /tp2.
        assertTrue(String.join("\n", bob.chat).contains("/tp2 <player>"), String.join("\n", bob.chat));
        host.run(alice, "omni market settings");
        String s = String.join("\n", alice.chat);
        assertTrue(s.contains("tax: 20%") && s.contains("minprice: $50") && s.contains("blacklisted items: 1"), s);
        alice.method_31548().insert(new class_1799("minecraft:dirt", 5, new com.google.gson.JsonObject()));
        host.run(alice, "omni market sell 60");
        // Dirt is now blacklisted, so listing it at 60 is refused.
        assertTrue(Host.last(alice).contains("cannot be sold"), Host.last(alice));
        host.run(alice, "omni market sell 10");
        // A price of 10 is under the new minimum, and the reply names $50.
        assertTrue(Host.last(alice).contains("$50"), Host.last(alice));
    }

    @Test
    void settingsLoadFallsBackAndClamps() throws Exception {
        new Host();
        // Bad command names (a space with !, an object, 33 characters) fall back to the key, while
        // RanDom is kept in lowercase. Numbers clamp: start to 0, the unreadable max to
        // 1000000000000, tax to 100, prices and limits to at least 1, fee to 0.
        Files.writeString(Settings.FILE, "{\"commands\":{\"tpa\":\"bad name!\",\"rtp\":\"RanDom\",\"duel\":{},"
                + "\"pay\":\"" + "x".repeat(33) + "\"},\"economy\":{\"startingBalance\":-9,\"maxBalance\":\"abc\"},"
                + "\"market\":{\"salesTaxPercent\":150,\"minPrice\":-5,\"maxPrice\":0,\"listingFee\":-1,"
                + "\"maxListingsPerPlayer\":0,\"listingDurationHours\":-2}}");
        Settings.load();
        assertEquals(List.of("tpa", "random", "duel", "pay"), List.of(Settings.cmd("tpa"), Settings.cmd("rtp"),
                Settings.cmd("duel"), Settings.cmd("pay")));
        assertEquals(List.of(0L, 1_000_000_000_000L, 100L, 1L, 1L, 0L, 1L, 1L),
                List.of(Settings.startingBalance, Settings.maxBalance, (long) Settings.taxPercent, Settings.minPrice,
                        Settings.maxPrice, Settings.listingFee, (long) Settings.maxListings,
                        (long) Settings.durationHours));
        // The file has no blacklist, and bedrock is still blacklisted.
        assertTrue(Settings.blacklisted("minecraft:bedrock"));
        // Tax -3 clamps to 0, and a max price of 30 below the min of 40 is raised to 40. With no
        // commands section, tpa is back to its key.
        Files.writeString(Settings.FILE, "{\"market\":{\"salesTaxPercent\":-3,\"minPrice\":40,\"maxPrice\":30}}");
        Settings.load();
        assertEquals(List.of(0L, 40L, 40L), List.of((long) Settings.taxPercent, Settings.minPrice, Settings.maxPrice));
        assertEquals("tpa", Settings.cmd("tpa"));
    }

    @Test
    void blacklistWildcardsAndCase() {
        new Host();
        // Cleared so only the four patterns below decide.
        Settings.blacklist.clear();
        Settings.blacklist.addAll(List.of("*:barrier", "minecraft:*_potion", "minecraft:dirt", "a.b*"));
        for (String id : new String[]{"minecraft:barrier", "mod:barrier", "minecraft:splash_potion",
                "MINECRAFT:DIRT", "a.bc"}) assertTrue(Settings.blacklisted(id), id);
        for (String id : new String[]{"minecraft:barrier_block", "minecraft:potion", "mod:splash_potion",
                "minecraft:dirt2", "minecraft:coarse_dirt", "axbc"}) assertFalse(Settings.blacklisted(id), id);
    }

    @Test
    void reloadReadsOlderStepFormsAndKeepsAnEmptyAliasFile() throws Exception {
        Host host = new Host();
        // fixCmd swaps the kitroom verb after omni chest for open, ignoring case and keeping the
        // rest as typed. It leaves kitroomx and commands that do not start with omni chest
        // untouched, and turns null into "".
        assertEquals("/OMNI Chest open pvp", Store.fixCmd("/OMNI Chest KITROOM pvp"));
        for (String s : new String[]{"omni chest kitroomx", "say omni chest kitroom a"}) assertEquals(s, Store.fixCmd(s));
        assertEquals("", Store.fixCmd(null));
        // An older chests.json form: slot 0 holds an entries list and slot 4 a single cmd; reload
        // must read both.
        Files.writeString(Store.CHESTS, "{\"large:shop\":{\"cmds\":{\"0\":{\"entries\":[{\"cmd\":\"say one\"},"
                + "{\"cmd\":\"omni chest kitroom x\",\"console\":true}]},\"4\":{\"cmd\":\"say solo\"}}}}");
        // An empty alias file must stay empty rather than be seeded again.
        Files.writeString(Store.ALIASES, "{}");
        host.console("omni reload");
        assertTrue(out(host).contains("Reloaded: 0 kits, 1 chests, 0 aliases, 0 arenas."), out(host));
        host.console("omni chest cmd large shop listall");
        String s = out(host);
        // Slots are numbered from 1, so 0 and 4 show as Slot 1 and Slot 5, and the kitroom step
        // comes back as open with its console flag.
        assertTrue(s.contains("Slot 1:\n  1. c1 (+0) /say one [player]\n  2. c2 (+0) /omni chest open x [console]\n"
                + "Slot 5:\n  1. c1 (+0) /say solo [player]"), s);
        assertEquals("{}", Files.readString(Store.ALIASES).replaceAll("\\s", ""));
        class_3222 bob = host.join("Bob", false);
        host.run(bob, "tpa Bob");
        // After reloading with an empty alias file, /tpa is reported to Bob as unknown.
        assertTrue(Host.last(bob).contains("Unknown"), Host.last(bob));
    }
}
