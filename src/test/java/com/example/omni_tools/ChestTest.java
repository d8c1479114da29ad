/*
 * Tests chests built from menu slots. Operators design a chest in an editor menu and attach prices
 * and command steps to slots. Other players open the chest and click slots to receive copies, buy
 * items or trigger steps. Clicks go through Host.click with a menu slot index and a class_1713
 * action. Results are read from the open menu with at, from method_31548 slots, and from the
 * chests file with stored. shop builds the common fixture, so most tests start from small:shop,
 * whose menu slot 0 holds 10 diamonds. Saved state is checked only after the menu closes or the
 * host stops.
 */
package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Set;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import net.minecraft.class_1661;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

class ChestTest {
    private static final class_1713 PICK = class_1713.field_7790, SHIFT = class_1713.field_7794,
            SWAP = class_1713.field_7791, Q = class_1713.field_7795;

    private static class_1799 st(String id, int n) {
        return new class_1799(id, n, new JsonObject());
    }

    /**
     * Reads menu slot guiSlot of whatever menu is open in field_7512, so it reflects clicks before
     * anything is saved.
     */
    private static class_1799 at(class_3222 p, int guiSlot) {
        return p.field_7512.method_7611(guiSlot).method_7677();
    }

    private static JsonObject stored(String key) throws Exception {
        // Parses the whole chests file on each call and returns the entry under key, such as
        // small:shop; Gson gives null when the key is absent.
        return JsonParser.parseString(Files.readString(Store.CHESTS)).getAsJsonObject().getAsJsonObject(key);
    }

    private static long bal(class_3222 p) {
        return Eco.bal(p.method_5667());
    }

    /** Alice (op) with 10 diamonds in hotbar 0 saves kit "k" and builds chest small:shop from it. */
    private static class_3222 shop(Host h) {
        class_3222 a = h.join("Alice", true);
        a.method_31548().method_5447(0, st("minecraft:diamond", 10));
        h.run(a, "omni kit save k");
        // fromkit copies kit k into a new 27-slot chest small:shop. Its reply is left as the last
        // chat line for tests that read it.
        h.run(a, "omni chest fromkit small shop k");
        return a;
    }

    @Test
    void editorPutsInTakesCopiesDeletesMovesAndSavesOnClose() throws Exception {
        Host h = new Host();
        class_3222 a = h.join("Alice", true);
        class_1661 inv = a.method_31548();
        // Slots 9 and 0 of method_31548 are seeded so the clicks below have one stack to move in
        // and another to swap.
        inv.method_5447(9, st("minecraft:diamond", 5));
        inv.method_5447(0, st("minecraft:emerald", 3));
        h.run(a, "omni chest editchest small shop");
        assertTrue(Host.last(a).contains("New chest created"), Host.last(a));
        h.click(a, 27, 0, PICK); // player slot 9
        h.click(a, 4, 0, PICK);  // into chest slot 4
        assertEquals(5, at(a, 4).method_7947());
        assertTrue(inv.method_5438(9).method_7960());
        h.click(a, 4, 0, PICK);  // a copy onto the cursor
        h.click(a, 28, 0, PICK); // down into player slot 10
        assertEquals(5, inv.method_5438(10).method_7947());
        // In the editor, picking from the chest leaves the chest slot unchanged, so slot 4 still
        // holds 5 after the copy lands in slot 10.
        assertEquals(5, at(a, 4).method_7947());
        h.click(a, 5, 0, SWAP);  // hotbar 0 moves into chest slot 5
        assertTrue(inv.method_5438(0).method_7960());
        assertEquals("minecraft:emerald", at(a, 5).getId());
        // A Q click on chest slot 4 empties it, so only slot 5 remains when the editor closes and
        // saves.
        h.click(a, 4, 0, Q);
        assertTrue(at(a, 4).method_7960());
        a.method_7346();
        // Items are keyed by menu slot index as a string; with slot 4 emptied, the key set is
        // exactly {5}.
        JsonObject items = stored("small:shop").getAsJsonObject("items");
        assertEquals(Set.of("5"), items.keySet());
        assertEquals("minecraft:emerald", items.getAsJsonObject("5").get("id").getAsString());
    }

    @Test
    void editorEdgeRulesAndCloseDropsPricesOfEmptiedSlots() throws Exception {
        Host h = new Host();
        class_3222 a = shop(h);
        // Slot numbers in commands start at 1, so this price belongs to menu slot 0. The Q click
        // below empties that slot, so the price is dropped at close, while the stack shift-clicked
        // into menu slot 1 is kept under key 1.
        h.run(a, "omni chest price small shop set 1 30");
        h.run(a, "omni chest editchest small shop");
        h.click(a, 0, 1, PICK); // right click: one item
        assertEquals(1, a.field_7512.method_34255().method_7947());
        h.click(a, 0, 1, PICK); // right click back onto the matching stack
        assertEquals(11, at(a, 0).method_7947());
        assertTrue(a.field_7512.method_34255().method_7960());
        h.click(a, 54, 0, SHIFT); // hotbar 0 shift-clicked: into the first free chest slot
        assertEquals(10, at(a, 1).method_7947());
        assertTrue(a.method_31548().method_5438(0).method_7960());
        h.click(a, 0, 0, Q);
        a.method_7346();
        JsonObject c = stored("small:shop");
        assertEquals(Set.of("1"), c.getAsJsonObject("items").keySet());
        assertEquals(0, c.getAsJsonObject("prices").size());
    }

    @Test
    void openShowsChestOrKitAndHandsOutCopiesWithoutChangingIt() throws Exception {
        Host h = new Host();
        class_3222 a = h.join("Alice", true), b = h.join("Bob", false);
        a.method_31548().method_5447(0, st("minecraft:diamond", 10));
        a.method_31548().method_5447(39, st("minecraft:iron_helmet", 1));
        h.run(a, "omni kit save k");
        h.console("omni chest open small k Bob"); // no chest k: the kit laid out, armour first
        assertEquals("minecraft:iron_helmet", at(b, 0).getId());
        assertEquals(10, at(b, 1).method_7947());
        h.run(a, "omni chest fromkit small shop k");
        // The stored JSON text is captured here. After the viewer's clicks and a stop, any change
        // to the chest would show up as a different string.
        String before = stored("small:shop").toString();
        h.console("omni chest open small shop Bob");
        assertEquals("shop", b.screenTitle);
        h.click(b, 1, 0, SHIFT);  // a copy into the inventory
        h.click(b, 1, 0, PICK);   // a copy onto the cursor
        h.click(b, 30, 1, PICK);  // one of it placed in player slot 12
        h.click(b, 2, 0, PICK);   // cannot be put into an empty chest slot
        h.click(b, 0, 0, PICK);   // nor swapped onto another item
        h.click(b, 1, 0, Q);
        // Menu slot 1 still holds 10 after a copy, a pick and a Q click, and slot 2 is still
        // empty, so the viewer's clicks did not change the chest.
        assertEquals(10, at(b, 1).method_7947());
        assertTrue(at(b, 2).method_7960());
        b.method_7346();
        assertEquals(19, b.method_31548().method_5438(0).method_7947()); // shift copy + rest of cursor
        assertEquals(1, b.method_31548().method_5438(12).method_7947());
        // The host is stopped before the file is compared, so anything written on stop is
        // included.
        h.stop();
        assertEquals(before, stored("small:shop").toString());
    }

    @Test
    void pricedSlotSellsForMoneyOverflowsToClaimBoxAndRefusesThePoor() throws Exception {
        Host h = new Host();
        class_3222 a = shop(h), b = h.join("Bob", false);
        // Price slot 1 is menu slot 0, the slot holding the diamonds, as the lore check below
        // shows.
        h.run(a, "omni chest price small shop set 1 30");
        h.run(a, "omni chest price small shop list");
        assertTrue(Host.last(a).contains("Slot 1: $30"), Host.last(a));
        h.console("omni chest open small shop Bob");
        assertTrue(at(b, 0).lore().contains("Price: $30"), at(b, 0).lore().toString());
        // The click takes $30 from the starting $100, leaving 70, and puts the 10 diamonds into
        // slot 0 of method_31548.
        h.click(b, 0, 0, PICK);
        assertEquals(70, bal(b));
        class_1799 got = b.method_31548().method_5438(0);
        assertEquals(10, got.method_7947());
        assertTrue(got.lore().isEmpty(), "the bought item has no price lore");
        // Filling slots 0 to 35 with full stone stacks leaves no room. The next purchase still
        // charges $30 (70 to 40), but the diamonds go to Bob's claims in Market.
        for (int i = 0; i < 36; i++) b.method_31548().method_5447(i, st("minecraft:stone", 64));
        h.click(b, 0, 0, PICK);
        assertEquals(40, bal(b));
        assertEquals(1, Market.claimsOf(b.method_5667()).size());
        assertTrue(Market.claimsOf(b.method_5667()).get(0).item.toString().contains("minecraft:diamond"));
        assertTrue(Host.last(b).contains("claim box"), Host.last(b));
        // With a balance of $10, the $30 purchase is refused and the balance stays at 10.
        h.console("omni eco set Bob 10");
        h.click(b, 0, 0, PICK);
        assertEquals(10, bal(b));
        assertTrue(Host.last(b).contains("You need $30 but only have $10"), Host.last(b));
        // The second clear checks that a missing price is reported rather than passed over.
        h.run(a, "omni chest price small shop clear 1");
        h.run(a, "omni chest price small shop clear 1");
        assertTrue(Host.last(a).contains("That slot has no price."), Host.last(a));
    }

    @Test
    void slotCommandsRunForTheClickerWithDelaysAndCloseFirst() throws Exception {
        Host h = new Host();
        class_3222 a = shop(h), b = h.join("Bob", false);
        String c = "omni chest cmd small shop ";
        // Four steps go on slot 1 at positions 1 to 4. tmp is then removed and gem's delay changed
        // from 10min to 500ms, so a click runs pay, then gem at +500ms, then bal.
        h.run(a, c + "addconsole 1 pay 1 0 omni eco give {player} 5");
        h.run(a, c + "addconsole 1 gem 2 10min give {player} minecraft:emerald 1");
        h.run(a, c + "add 1 bal 3 0 balance");
        h.run(a, c + "add 1 tmp 4 0 say hi");
        h.run(a, c + "settime 1 gem 500ms");
        h.run(a, c + "remove 1 tmp");
        // close 1 true makes a click on slot 1 also shut the viewer's menu.
        h.run(a, c + "close 1 true");
        // Only the chat lines added by list 1 are joined.
        int from = a.chat.size();
        h.run(a, c + "list 1");
        String list = String.join("\n", a.chat.subList(from, a.chat.size()));
        assertTrue(list.contains("closes chest") && list.contains("gem (+500ms)") && !list.contains("tmp"), list);
        h.console("omni chest open small shop Bob");
        // The click runs pay at once, raising Bob from 100 to 105. gem waits 500ms, and bal, which
        // comes after gem, waits with it.
        h.click(b, 0, 0, PICK);
        assertSame(b.field_7498, b.field_7512, "close true shuts the menu");
        assertEquals(105, bal(b));
        assertTrue(b.method_31548().method_5438(0).method_7960(), "the delayed step waits");
        assertFalse(String.join("\n", b.chat).contains("Your balance: "), "so does the step after it");
        // After 900ms, gem has given the emerald and bal has reported Bob's 105 to him.
        h.pass(900);
        assertEquals("minecraft:emerald", b.method_31548().method_5438(0).getId());
        assertTrue(Host.last(b).contains("Your balance: $105"), Host.last(b)); // player step as Bob
        h.run(a, c + "listall");
        assertTrue(Host.last(a).contains("balance [player]"), Host.last(a));
        // clear 1 removes every step on slot 1, leaving the chest with none.
        h.run(a, c + "clear 1");
        h.run(a, c + "listall");
        assertTrue(Host.last(a).contains("This chest has no commands."), Host.last(a));
    }

    @Test
    void runSlotRunsStepsWithoutOpeningTheMenu() {
        Host h = new Host();
        class_3222 a = shop(h), b = h.join("Bob", false);
        h.run(a, "omni chest cmd small shop addconsole 1 pay 1 0 omni eco give {player} 5");
        // From the console with target Bob, slot 1's pay step runs for Bob without opening a menu,
        // so field_7512 stays the same object as field_7498.
        h.console("omni chest run small shop 1 Bob");
        assertEquals(105, bal(b));
        assertSame(b.field_7498, b.field_7512);
        // With no target, the step runs for the caller, Alice. Slot 2 has no steps, so running it
        // is refused.
        h.run(a, "omni chest run small shop 1");
        assertEquals(105, bal(a));
        h.run(a, "omni chest run small shop 2");
        assertTrue(Host.last(a).contains("Slot 2 has no commands."), Host.last(a));
    }

    @Test
    void managementFollowsInFileAndRenameRewritesReferences() throws Exception {
        Host h = new Host();
        class_3222 a = shop(h), b = h.join("Bob", false);
        // The kit held one stack, so fromkit reports 1 items.
        assertTrue(Host.last(a).contains("built from the kit (1 items)"), Host.last(a));
        h.run(a, "omni chest cmd small shop addconsole 1 pay 1 0 omni eco give {player} 5");
        // Alias buy has a slot step referring to small:shop slot 1, which the rename below must
        // rewrite.
        h.run(a, "omni alias addslot buy s 1 0 small shop 1");
        // Copying to hub twice checks that a name already in use is refused.
        h.run(a, "omni chest copy small shop hub");
        h.run(a, "omni chest copy small shop hub");
        assertTrue(Host.last(a).contains("That name is already used."), Host.last(a));
        // hub slot 1 becomes a step that runs shop slot 1 (only a file edit makes such a chest step)
        JsonObject all = JsonParser.parseString(Files.readString(Store.CHESTS)).getAsJsonObject();
        // The cmds key 0 is hub slot 1, and the step's slot 0 points at shop slot 1, so slots in
        // the file start at 0. omni reload then loads the edited file.
        all.getAsJsonObject("small:hub").getAsJsonObject("cmds").getAsJsonObject("0").add("steps", JsonParser
                .parseString("[{\"name\":\"go\",\"type\":\"slot\",\"ref\":\"small:shop\",\"slot\":0}]"));
        Files.writeString(Store.CHESTS, all.toString());
        h.run(a, "omni reload");
        // Renaming shop to store must update the chests file, the alias file and hub's slot
        // reference.
        h.run(a, "omni chest rename small shop store");
        assertFalse(Files.readString(Store.CHESTS).contains("small:shop"));
        assertFalse(Files.readString(Store.ALIASES).contains("small:shop"));
        assertTrue(Files.readString(Store.ALIASES).contains("small:store"));
        // Bob's balance goes from 100 to 105 through buy and to 110 through hub slot 1, so both
        // references now reach small:store.
        h.run(b, "buy");
        h.console("omni chest run small hub 1 Bob");
        assertEquals(110, bal(b));
        // The list names both chests, and info counts store's single item, its single step on one
        // slot and no prices.
        h.run(a, "omni chest list");
        assertTrue(Host.last(a).contains("Chests (2): small:hub, small:store"), Host.last(a));
        h.run(a, "omni chest info small store");
        assertTrue(Host.last(a).contains("1 items, 1 steps on 1 slots, 0 priced slots"), Host.last(a));
        // Deleting hub removes only its entry, and a second delete is refused.
        h.run(a, "omni chest delete small hub");
        assertFalse(Files.readString(Store.CHESTS).contains("small:hub"));
        assertTrue(Files.readString(Store.CHESTS).contains("small:store"));
        h.run(a, "omni chest delete small hub");
        assertTrue(Host.last(a).contains("No such chest."), Host.last(a));
    }

    @Test
    void badSizesSlotsTimesStepsAndNamesAreRefused() {
        Host h = new Host();
        class_3222 a = shop(h);
        String c = "omni chest cmd small shop ";
        // Each row is a command and a fragment of its refusal. The rows cover slot 28 in a 27-slot
        // chest, a bare 5 and 61min as times, a bad step name, an empty command, X clashing with x
        // regardless of case, a missing chest, a bad size, and a large name that is neither a
        // chest nor a kit.
        String[][] cases = {
                {c + "add 28 x 1 0 say", "This chest only has 27 slots."},
                {c + "add 1 x 1 5 say", "Invalid time \"5\""},
                {c + "add 1 x 1 61min say", "Invalid time"},
                {c + "add 1 a!b 1 0 say", "Step names may only use"},
                {c + "add 1 x 1 0 /", "The command is empty."},
                {c + "add 1 X 1 0 say", "already exists"},
                {"omni chest cmd small nope add 1 x 1 0 say", "No such chest. Create it first"},
                {"omni chest price small shop set 28 5", "This chest only has 27 slots."},
                {"omni chest open medium shop", "Size must be \"large\" or \"small\"."},
                {"omni chest open large shop", "No such chest or kit: shop"},
        };
        // Step x is added first so that the X row fails as a duplicate.
        h.run(a, c + "add 1 x 1 0 say hi");
        for (String[] t : cases) {
            h.run(a, t[0]);
            assertTrue(Host.last(a).contains(t[1]), t[0] + " -> " + Host.last(a));
        }
    }
}
