/*
 * Exercises the kit commands end to end through Host. Each test builds a fresh Host, has Alice
 * save kit pvp through pvp(), then runs /omni kit commands as a player or from the console. It
 * checks both the players' inventory slots and kits.json, which is read back with Gson. Inventory
 * checks go through at() and empty(), which turn slots into short "id xcount" strings, so
 * assertions compare text instead of stacks. The last two tests call Kit.apply and
 * Store.layoutFromKit directly, with a scripted Random that fixes the outcome of the gear-percent
 * roll.
 */
package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import net.minecraft.class_1799;
import net.minecraft.class_3222;

class KitTest {
    /**
     * Writes a new minecraft:id stack of count n, with an empty JsonObject as its third argument,
     * straight into a slot. Tests can then set exact layouts without going through commands.
     */
    private static void put(class_3222 p, int slot, String id, int n) {
        p.method_31548().method_5447(slot, new class_1799("minecraft:" + id, n, new JsonObject()));
    }

    /** "id xcount" of a slot, or "" when empty. */
    private static String at(class_3222 p, int slot) {
        class_1799 s = p.method_31548().method_5438(slot);
        // substring(10) drops the ten-character "minecraft:" prefix, so a diamond stack of 5 reads
        // "diamond x5".
        return s.method_7960() ? "" : s.getId().substring(10) + " x" + s.method_7947();
    }

    private static boolean empty(class_3222 p) {
        // Scans slots 0 through 40, the range these tests fill (3, 39 and 40 included); the first
        // filled slot ends the scan with false.
        for (int i = 0; i < 41; i++) if (!at(p, i).isEmpty()) return false;
        return true;
    }

    private static JsonObject kits() throws Exception {
        // Reads kits.json fresh from disk on each call, so assertions see what the commands wrote
        // rather than in-memory state.
        return JsonParser.parseString(Files.readString(Store.KITS)).getAsJsonObject();
    }

    /** Alice (op) saves kit "pvp": diamond x5 in hotbar 3, iron_helmet in 39. */
    private static class_3222 pvp(Host host) {
        // Alice joins as an operator so the operator kit commands go through for her.
        class_3222 alice = host.join("Alice", true);
        put(alice, 3, "diamond", 5);
        put(alice, 39, "iron_helmet", 1);
        // Typed as PvP, but the reply and the saved key use pvp, and the later tests rely on that
        // lowercase name.
        host.run(alice, "omni kit save PvP");
        return alice;
    }

    @Test
    void kitSaveStoresEveryFilledSlotInKitsJson() throws Exception {
        Host host = new Host();
        class_3222 alice = pvp(host);
        // Two items, because only slots 3 and 39 hold anything and empty slots are not stored.
        assertTrue(Host.last(alice).contains("Kit pvp saved (2 items)"), Host.last(alice));
        JsonObject kit = kits().getAsJsonObject("pvp");
        // The kit object is keyed by slot number as a string, with one entry per filled slot, each
        // holding id and count.
        assertEquals(2, kit.size());
        assertEquals("minecraft:diamond", kit.getAsJsonObject("3").get("id").getAsString());
        assertEquals(5, kit.getAsJsonObject("3").get("count").getAsInt());
        assertEquals("minecraft:iron_helmet", kit.getAsJsonObject("39").get("id").getAsString());
        class_3222 bob = host.join("Bob", false);
        put(bob, 40, "shield", 1);
        // saveplayer snapshots another player's inventory from the console; Bob's only item is the
        // shield in slot 40, so 40 is the kit's only key.
        host.console("omni kit saveplayer bobkit Bob");
        assertEquals("[40]", kits().getAsJsonObject("bobkit").keySet().toString());
    }

    @Test
    void kitManagementKeepsKitsJsonInStep() throws Exception {
        Host host = new Host();
        class_3222 alice = pvp(host);
        host.run(alice, "omni kit copy pvp b");
        host.run(alice, "omni kit rename b c");
        // After copying pvp to b and renaming b to c, the file holds exactly c and pvp.
        assertEquals("[c, pvp]", kits().keySet().toString());
        // The copy matches the original slot map, compared as JSON trees.
        assertEquals(kits().get("pvp"), kits().get("c"));
        host.run(alice, "omni kit remove pvp");
        assertEquals("[c]", kits().keySet().toString());
        host.run(alice, "omni kit list");
        assertTrue(Host.last(alice).contains("Kits (1): c"), Host.last(alice));
        host.run(alice, "omni kit info c");
        List<String> chat = alice.chat;
        // info prints a header line and then one line per slot, so with two slots the header sits
        // third from the end.
        assertTrue(chat.get(chat.size() - 3).contains("Kit c: 2 items"));
        // Slot lines show a readable name built from the id (iron_helmet becomes Iron Helmet),
        // followed by the count.
        assertEquals(List.of("3: Diamond x5", "39: Iron Helmet x1"), chat.subList(chat.size() - 2, chat.size()));
    }

    @Test
    void kitGiveReplacesInSlotsAddFillsFreeSlotsGearZeroGivesNothing() throws Exception {
        Host host = new Host();
        class_3222 alice = pvp(host);
        class_3222 bob = host.join("Bob", false);
        put(bob, 3, "dirt", 1);
        // give replaces the inventory: the dirt in slot 3 is gone, the diamonds take slot 3 and
        // the helmet takes 39.
        host.run(alice, "omni kit give pvp Bob");
        assertEquals(List.of("", "diamond x5", "iron_helmet x1"), List.of(at(bob, 0), at(bob, 3), at(bob, 39)));
        put(bob, 0, "dirt", 1);
        // add keeps what is there: the new dirt stays in slot 0, the diamonds stack onto slot 3 to
        // make 10, and the second helmet, with 39 taken, goes to the first free slot, 1.
        host.run(alice, "omni kit add pvp Bob");
        assertEquals(List.of("dirt x1", "iron_helmet x1", "diamond x10"), List.of(at(bob, 0), at(bob, 1), at(bob, 3)));
        // The trailing 0 is the gear percent, so no item passes. Bob still counts as one player
        // given to, and he ends empty because give clears first.
        host.run(alice, "omni kit give pvp Bob 0");
        assertTrue(Host.last(alice).contains("given to 1 player(s) (gear 0%)"), Host.last(alice));
        assertTrue(empty(bob));
    }

    @Test
    void giveAllAndRandomAllReachOnlinePlayers() throws Exception {
        Host host = new Host();
        class_3222 alice = pvp(host);
        put(alice, 0, "bread", 2);
        // Kit food holds three items: the bread in slot 0 plus pvp's diamonds and helmet.
        host.run(alice, "omni kit save food");
        class_3222 bob = host.join("Bob", false), carol = host.join("Carol", false);
        // At 0%, giveall leaves every inventory as it was, so Alice keeps her bread, unlike give
        // at 0.
        host.console("omni kit giveall pvp 0");
        assertTrue(empty(bob) && empty(carol) && at(alice, 0).equals("bread x2"));
        // With no percent, every item is given and inventories are replaced, so the bread in
        // Alice's slot 0 is cleared as well.
        host.console("omni kit giveall pvp");
        for (class_3222 p : List.of(alice, bob, carol)) {
            assertEquals(List.of("", "diamond x5"), List.of(at(p, 0), at(p, 3)));
        }
        // randomall shares players between kits by weight, here pvp 0 and food 100, so all three
        // get food and the console's last line tallies pvp=0 food=3.
        host.console("omni kit randomall pvp 0 food 100");
        for (class_3222 p : List.of(alice, bob, carol)) assertEquals("bread x2", at(p, 0));
        assertTrue(host.server.output.get(host.server.output.size() - 1).contains("pvp=0 food=3"));
    }

    @Test
    void kitClearEmptiesEveryTargetInventory() {
        Host host = new Host();
        class_3222 alice = pvp(host);
        class_3222 bob = host.join("Bob", false);
        put(bob, 40, "shield", 1);
        // The @a selector targets every online player, Alice included.
        host.run(alice, "omni kit clear @a");
        assertTrue(empty(alice) && empty(bob));
    }

    @Test
    void kitRefusalsChangeNothing() throws Exception {
        Host host = new Host();
        class_3222 alice = pvp(host);
        // A second kit named food gives the name-clash cases below something to collide with.
        host.run(alice, "omni kit copy pvp food");
        // Copy of kits.json before the refusals; it must match exactly at the end.
        String file = Files.readString(Store.KITS);
        class_3222 bob = host.join("Bob", false);
        put(bob, 0, "dirt", 1);
        // Each pair is a command and a fragment of the refusal it must produce. Renaming to FOOD
        // clashes because the name is compared in lowercase, and weights 60 and 41 sum to 101,
        // over the limit of 100.
        String[][] cases = {
            {"omni kit remove nope", "No such kit: nope"},
            {"omni kit rename nope x", "No such kit: nope"},
            {"omni kit copy pvp food", "That name is already used: food"},
            {"omni kit rename pvp FOOD", "That name is already used: food"},
            {"omni kit info nope", "No such kit."},
            {"omni kit give nope Bob", "No such kit: nope"},
            {"omni kit add nope Bob", "No such kit: nope"},
            {"omni kit giveall nope", "No such kit: nope"},
            {"omni kit randomall pvp", "Format:"},
            {"omni kit randomall pvp 50 food", "Format:"},
            {"omni kit randomall nope 50", "No such kit: nope"},
            {"omni kit randomall pvp 60 food 41", "more than 100 (now 101)"},
            {"omni kit randomall pvp -5 food 50", "cannot be negative"},
            {"omni kit randomall pvp 5x", "must be a number: 5x"},
        };
        for (String[] c : cases) {
            host.run(alice, c[0]);
            assertTrue(Host.last(alice).contains(c[1]), c[0] + " -> " + Host.last(alice));
        }
        // None of the refused give or add commands touched Bob's inventory.
        assertEquals("dirt x1", at(bob, 0));
        host.run(alice, "omni kit clear Alice");
        // Saving from the emptied inventory is refused too, so no empty kit reaches the file.
        host.run(alice, "omni kit save empty");
        assertTrue(Host.last(alice).contains("That inventory is empty, no kit was created."));
        assertEquals(file, Files.readString(Store.KITS));
    }

    @Test
    void applyGearPercentRollsEachItemBelowThePercent() {
        Host host = new Host();
        class_3222 bob = host.join("Bob", false);
        // snapshot turns Alice's pvp layout into a slot-to-JSON map that does not depend on
        // kits.json.
        Map<Integer, JsonElement> kit = Kit.snapshot(host.server, pvp(host));
        // apply returns how many items it placed, and gear 0 places none.
        assertEquals(0, Kit.apply(host.server, kit, bob, 0, new Random(1), true));
        assertTrue(empty(bob));
        // roll(29) makes every nextInt return 29, which is below 30, so both items pass; the true
        // argument replaces the inventory.
        assertEquals(2, Kit.apply(host.server, kit, bob, 30, roll(29), true));
        // A roll equal to the percent fails, so the check is strictly below, and with false
        // nothing is placed or cleared.
        assertEquals(0, Kit.apply(host.server, kit, bob, 30, roll(30), false));
        // A roll of 99 under 100 passes; in add mode the diamonds stack to 10 in slot 3 and the
        // second helmet takes the free slot 0.
        assertEquals(2, Kit.apply(host.server, kit, bob, 100, roll(99), false));
        assertEquals(List.of("diamond x10", "iron_helmet x1", "iron_helmet x1"), List.of(at(bob, 3), at(bob, 0), at(bob, 39)));
    }

    /** A Random whose nextInt(bound) always gives v. */
    private static Random roll(int v) {
        // Only nextInt(int) is overridden, so the fixed value reaches only code that rolls through
        // nextInt(bound).
        return new Random() {
            @Override
            public int nextInt(int bound) {
                return v;
            }
        };
    }

    @Test
    void layoutFromKitPutsArmourAndOffHandFirstThenHotbarThenMainWithinLimit() {
        Map<Integer, JsonElement> kit = new TreeMap<>();
        // Each value is its own slot number, so the output shows where every source slot landed.
        for (int s : new int[]{20, 2, 36, 40, 39, 50}) kit.put(s, new JsonPrimitive(s));
        Map<Integer, JsonElement> out = Store.layoutFromKit(kit, 27);
        // Armour comes first from 39 down to 36, then the off hand at 40, then hotbar slot 2, then
        // main slot 20, packed into 0, 1, 2 and on; slot 50 is left out.
        assertEquals("{0=39, 1=36, 2=40, 3=2, 4=20}", out.toString());
        // A limit of 3 keeps only the first three of that order, and a limit of 0 gives an empty
        // map.
        assertEquals("[0, 1, 2]", Store.layoutFromKit(kit, 3).keySet().toString());
        assertTrue(Store.layoutFromKit(kit, 0).isEmpty());
    }
}
