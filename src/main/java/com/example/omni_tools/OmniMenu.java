package com.example.omni_tools;

import com.google.gson.JsonElement;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_3917;
import net.minecraft.server.MinecraftServer;

/**
 * A chest-style menu with two modes:
 *  - ROOM: a shop/command window. Clicks hand out copies, buy priced items or run
 *    the slot's commands; the chest contents themselves never change.
 *  - EDIT: an editor onto a stored chest, written back and saved on close.
 */
final class OmniMenu extends class_1707 {

    enum Mode {ROOM, EDIT}

    /** Builds the screen handler for an opened menu. */
    interface Maker {
        class_1703 make(int syncId, class_1661 playerInventory);
    }

    private final Mode mode;
    private final class_1277 box;
    private final int size;

    private final MinecraftServer server;
    /**
     * Null in ROOM mode.
     */
    private final Store.Chest chest;          // EDIT only — live storage

    private final Map<Integer, Store.Cmd> cmds;
    private final Map<Integer, Long> prices;
    /** Slot → the item exactly as the shop holds it, no lore (handed out on purchase). */
    private final Map<Integer, class_1799> clean;

    private OmniMenu(int syncId, class_1661 inv, class_1277 box, int rows, Mode mode,
                     MinecraftServer server,
                     Store.Chest chest, Map<Integer, Store.Cmd> cmds,
                     Map<Integer, Long> prices,
                     Map<Integer, class_1799> clean) {
        super(type(rows), syncId, inv, box, rows);
        this.mode = mode;
        this.box = box;
        // Counts chest slots only. With 3 rows that is 27, so GUI slot 27 onward belongs to the
        // player's inventory.
        this.size = rows * 9;
        this.server = server;
        this.chest = chest;
        this.cmds = cmds;
        this.prices = prices;
        this.clean = clean;
    }

    /** The chest screen type with rows x 9 slots; six or more rows give six. */
    static class_3917 type(int rows) {
        return switch (rows) {
            case 1 -> class_3917.field_18664;
            case 2 -> class_3917.field_18665;
            case 3 -> class_3917.field_17326;
            case 4 -> class_3917.field_18666;
            case 5 -> class_3917.field_18667;
            default -> class_3917.field_17327;
        };
    }

    /** Wraps a Maker into a menu factory with the given title. */
    static class_3908 provider(String title, Maker maker) {
        class_2561 t = Mc.text(title);
        return new class_3908() {
            @Override
            public class_2561 method_5476() {
                return t;
            }

            @Override
            public class_1703 createMenu(int syncId, class_1661 inv, class_1657 player) {
                return maker.make(syncId, inv);
            }
        };
    }

    private static class_1277 fill(MinecraftServer server, int rows,
                                   Map<Integer, JsonElement> items) {
        class_1277 box = new class_1277(rows * 9);
        for (Map.Entry<Integer, JsonElement> e : items.entrySet()) {
            // Keys outside 0..rows*9-1 are skipped; key 30 in a 3-row chest is dropped.
            if (e.getKey() < 0 || e.getKey() >= rows * 9) {
                continue;
            }
            class_1799 s = Mc.decode(server, e.getValue());
            // An undecodable entry leaves the slot empty. In EDIT, closing then drops it from
            // storage, because write-back saves only what the box holds.
            if (!Mc.empty(s)) {
                box.method_5447(e.getKey(), s);
            }
        }
        return box;
    }

    /** The shop window: priced slots get a price lore line and a "Click to buy" hint. */
    private static class_1277 fillRoom(MinecraftServer server, int rows,
                                       Map<Integer, JsonElement> items,
                                       Map<Integer, Long> prices,
                                       Map<Integer, class_1799> clean) {
        class_1277 box = new class_1277(rows * 9);
        for (Map.Entry<Integer, JsonElement> e : items.entrySet()) {
            if (e.getKey() < 0 || e.getKey() >= rows * 9) {
                continue;
            }
            class_1799 s = Mc.decode(server, e.getValue());
            if (Mc.empty(s)) {
                continue;
            }
            Long price = prices.get(e.getKey());
            if (price == null) {
                box.method_5447(e.getKey(), s);
            } else {
                // Stored before any lore is added; this is the copy a purchase hands out.
                clean.put(e.getKey(), s.method_7972());
                // Shown with the price lore; the plain item is shown if that cannot be
                // decoded. The clean copy above is what a purchase hands out.
                class_1799 dec = Mc.decodeQuiet(server, Market.withLore(e.getValue(), Ui.lore(
                        Ui.line(" ", null),
                        Ui.line("Price: " + Settings.money(price), "gold"),
                        Ui.line("Click to buy", "green"))));
                box.method_5447(e.getKey(), Mc.empty(dec) ? s : dec);
            }
        }
        return box;
    }

    // ------------------------------------------------------------------------
    // The room window: copies of the given items, priced slots sold by clicking,
    // command slots run their steps.
    // ------------------------------------------------------------------------

    static boolean openRoom(MinecraftServer server, class_3222 player, String title, int rows,
                            Map<Integer, JsonElement> items,
                            Map<Integer, Store.Cmd> cmds,
                            Map<Integer, Long> prices) {
        // Copies made here, so the menu is built from the maps as they were when openRoom was
        // called.
        Map<Integer, JsonElement> captured = new TreeMap<>(items);
        Map<Integer, Store.Cmd> capturedCmds = new TreeMap<>(cmds);
        Map<Integer, Long> capturedPrices = new TreeMap<>(prices);
        return Mc.open(player, provider(title, (id, inv) -> {
            // A fresh map per menu. fillRoom fills it before the constructor keeps it.
            Map<Integer, class_1799> clean = new TreeMap<>();
            return new OmniMenu(id, inv, fillRoom(server, rows, captured, capturedPrices, clean), rows, Mode.ROOM,
                    server, null, capturedCmds, capturedPrices, clean);
        }));
    }

    // ------------------------------------------------------------------------
    // The edit window: a pre-filled chest screen onto a stored chest.
    // ------------------------------------------------------------------------

    /** Opens the editor for a stored chest; false if the menu could not be opened. */
    static boolean openEdit(MinecraftServer server, class_3222 target, String title,
                            Store.Chest chest) {
        // Only items are copied. cmds and prices are the chest's live maps, so the close handler's
        // price pruning edits stored data.
        Map<Integer, JsonElement> captured = new TreeMap<>(chest.items);
        return Mc.open(target, provider(title,
                (id, inv) -> new OmniMenu(id, inv,
                        fill(server, chest.rows, captured), chest.rows, Mode.EDIT, server, chest,
                        chest.cmds, chest.prices, new TreeMap<>())));
    }

    // ------------------------------------------------------------------------
    // Click handling.
    // ------------------------------------------------------------------------

    @Override
    public class_1799 method_7601(class_1657 player, int index) {
        // Returning empty makes vanilla's shift-click handling move nothing.
        return Mc.air(); // shift-click moves nothing, in EITHER mode
    }

    @Override
    public boolean method_7597(class_1657 player) {
        return true; // always usable
    }

    @Override
    public void method_7593(int slotId, int button, class_1713 type, class_1657 player) {
        // Negative ids land here too. They reach vanilla handling unless one of the cases below
        // catches them.
        if (slotId < 0 || slotId >= size) {
            // Clicks outside the chest area: drag-placing in ROOM, collect-all and
            // shift-clicks from the player's inventory are swallowed (EDIT moves the
            // shift-clicked stack into the first free chest slot); the rest is vanilla.
            if (mode == Mode.ROOM && type == class_1713.field_7789) {
                method_34252();
            } else if (type == class_1713.field_7793) {
                method_34252();
            } else if (type == class_1713.field_7794 && slotId >= size) {
                if (mode == Mode.EDIT) {
                    moveIn(slotId);
                }
                method_34252();
            } else {
                super.method_7593(slotId, button, type, player);
            }
            return;
        }
        // Chest slots never go through super.
        try {
            // Errors are logged and swallowed, so the resync below still runs.
            chestClick(slotId, button, type, player);
        } catch (Exception e) {
            Mc.LOG.error("Chest click error", e);
        }
        // Resync the client unless the click closed this menu.
        if (player.field_7512 == this) {
            method_34252();
        }
    }

    private void chestClick(int slotId, int button, class_1713 type, class_1657 player) {
        class_1799 slotStack = box.method_5438(slotId);

        if (mode == Mode.ROOM) {
            if (Mc.empty(slotStack)) {
                return;
            }
            // A command slot with steps wins over prices and copying. A command with no steps
            // falls through to the checks below.
            if (type == class_1713.field_7790 || type == class_1713.field_7794) {
                Store.Cmd cmd = cmds.get(slotId);
                if (cmd != null && !cmd.steps.isEmpty()) {
                    runCmds(player, cmd);
                    return;
                }
            }
            Long price = prices.get(slotId);
            if (price != null && clean.containsKey(slotId)) {
                // Only left click or shift-click buys. Any other click on a priced slot does
                // nothing.
                if ((type == class_1713.field_7790 && button == 0)
                        || type == class_1713.field_7794) {
                    buy(player, slotId, price);
                }
                return;
            }
            takeCopy(player, slotStack, type, button);
            return;
        }

        // EDIT — direct mutation of the chest contents, per click type.
        class_1661 inv = player.method_31548();
        if (type == class_1713.field_7790) {
            class_1799 cursor = method_34255();
            if (Mc.empty(cursor)) {
                // Empty cursor — left takes a copy of the whole stack, right a copy of one.
                if (!Mc.empty(slotStack)) {
                    // Right click takes one item; left click takes the whole stack, e.g. all 16 of
                    // 16.
                    int count = button == 1 ? 1 : Mc.count(slotStack);
                    method_34254(Mc.copy(slotStack, count));
                }
            } else if (button == 1) {
                // Right-click with a cursor — one item onto a matching, non-full stack,
                // otherwise the slot becomes a single cursor item.
                if (Mc.empty(slotStack) || !Mc.same(slotStack, cursor)
                        || Mc.count(slotStack) >= Mc.max(slotStack)) {
                    // A different or full stack in the slot is replaced by the single item, not
                    // swapped to the cursor.
                    box.method_5447(slotId, Mc.copy(cursor, 1));
                } else {
                    slotStack.method_7933(1);
                }
                // The cursor loses one item in both branches.
                cursor.method_7934(1);
            } else {
                // Left-click with a cursor — the cursor stack replaces the slot.
                box.method_5447(slotId, cursor);
                // The cursor stack object now lives in the slot, so the cursor is cleared and the
                // two do not share it.
                method_34254(Mc.air());
            }
        } else if (type == class_1713.field_7794) {
            if (!Mc.empty(slotStack)) { // shift-click gives a copy, the chest keeps its stack
                // Anything that does not fit in the player's inventory is not kept.
                Mc.give(player, Mc.copy(slotStack));
            }
        } else if (type == class_1713.field_7795) {
            // This click type clears the slot without giving the item to anyone.
            box.method_5447(slotId, Mc.air());
        } else if (type == class_1713.field_7791) {
            int hotbar = button;
            // Only hotbar indices 0..8 and 40 are accepted, and only if the inventory has that
            // index.
            if (hotbar >= 0 && hotbar < inv.method_5439() && (hotbar < 9 || hotbar == 40)) {
                class_1799 invStack = inv.method_5438(hotbar);
                if (Mc.empty(invStack)) {
                    if (!Mc.empty(slotStack)) {
                        // Copies into an empty hotbar slot; the chest keeps its stack.
                        inv.method_5447(hotbar, Mc.copy(slotStack));
                    }
                } else {
                    // A hotbar stack moves into the chest and overwrites whatever the slot held.
                    box.method_5447(slotId, invStack);
                    inv.method_5447(hotbar, Mc.air());
                }
            }
        }
        // Other click types change nothing.
    }

    /** ROOM: hands out a copy of a slot's stack (cursor, shift-click or hotbar key). */
    private void takeCopy(class_1657 player, class_1799 stack, class_1713 type, int button) {
        if (type == class_1713.field_7790) {
            int count = button == 1 ? 1 : Mc.count(stack);
            class_1799 cursor = method_34255();
            if (Mc.empty(cursor)) {
                method_34254(Mc.copy(stack, count));
            } else if (Mc.same(cursor, stack)) {
                // Tops the cursor up to its max: with a max of 64, a cursor of 60 and a left click
                // gain 4.
                int add = Math.min(Mc.max(cursor) - Mc.count(cursor), count);
                if (add > 0) {
                    cursor.method_7933(add);
                }
            }
        } else if (type == class_1713.field_7794) {
            // Leftover that does not fit in the player's inventory is not kept.
            Mc.give(player, Mc.copy(stack));
        } else if (type == class_1713.field_7791) {
            int hotbar = button;
            class_1661 inv = player.method_31548();
            if (hotbar >= 0 && hotbar < inv.method_5439() && (hotbar < 9 || hotbar == 40)
                    && Mc.empty(inv.method_5438(hotbar))) {
                // Only into an empty hotbar slot; an occupied one is left alone.
                inv.method_5447(hotbar, Mc.copy(stack));
            }
        }
    }

    /** ROOM: sells the clean item of a priced slot; what does not fit goes to the claim box. */
    private void buy(class_1657 player, int slotId, long price) {
        if (!(player instanceof class_3222 p)) {
            return;
        }
        class_1799 item = clean.get(slotId);
        if (Mc.empty(item)) {
            return;
        }
        UUID id = Mc.uuid(p);
        String name = Mc.nameOf(p);
        // Money is taken before the item is inserted. Overflow then goes to the claim box.
        if (!Eco.take(id, name, price)) {
            Mc.tell(p,
                    "\u00a78[\u00a7bOmni\u00a78] \u00a77\u00a7cYou need " + Settings.money(price) + " but only have "
                    + Settings.money(Eco.bal(id)) + ".");
            return;
        }
        // Inserts a copy, so the clean item stays intact for the next buyer.
        class_1799 rest = Mc.insert(p, Mc.copy(item));
        boolean overflow = !Mc.empty(rest);
        if (overflow) {
            JsonElement json = Mc.encode(server, rest);
            if (json != null) {
                Market.addClaim(id, name, json, "Shop purchase (inventory was full)");
            }
            Market.save();
        }
        Mc.sync(p);
        Eco.save();
        Mc.tell(p,
                "\u00a78[\u00a7bOmni\u00a78] \u00a77\u00a7aBought \u00a7f" + Mc.itemName(item)
                + (Mc.count(item) > 1 ? " x" + Mc.count(item) : "") + "\u00a7a for \u00a76"
                + Settings.money(price) + "\u00a7a." + (overflow
                ? " \u00a7eYour inventory was full: the rest is in your claim box (/" + Settings.cmd("claim") + ")."
                : ""));
        Mc.sound(server, p, "minecraft:entity.experience_orb.pickup");
    }

    // ------------------------------------------------------------------------

    /** Moves a live slot's stack into the first free storage index (EDIT shift-click). */
    private void moveIn(int guiSlot) {
        class_1735 src = method_7611(guiSlot);
        class_1799 s = src.method_7677();
        if (Mc.empty(s)) {
            return;
        }
        // The first empty chest index gets the stack. If the chest is full, nothing moves.
        for (int i = 0; i < size; i++) {
            if (Mc.empty(box.method_5438(i))) {
                box.method_5447(i, Mc.copy(s));
                // The source is emptied only after the copy has been placed.
                src.method_7673(Mc.air());
                return;
            }
        }
    }

    /** Runs a slot's command steps for the clicking player, closing the menu first if asked. */
    private void runCmds(class_1657 player, Store.Cmd cmd) {
        if (!(player instanceof class_3222 p)) {
            return;
        }
        if (cmd.close) {
            // Closing first means the resync after the click is skipped.
            Mc.close(p);
        }
        Seq.run(server, p, cmd.steps, "");
    }

    // ------------------------------------------------------------------------

    @Override
    public void method_7595(class_1657 player) {
        // The base close logic runs first, in both modes.
        super.method_7595(player);
        if (mode != Mode.EDIT || chest == null) {
            return;
        }
        // Write the edited contents back into the stored chest.
        chest.items.clear();
        for (int i = 0; i < size; i++) {
            class_1799 s = box.method_5438(i);
            if (!Mc.empty(s)) {
                JsonElement v = Mc.encode(server, s);
                if (v != null) {
                    chest.items.put(i, v);
                }
            }
        }
        // Prices of slots that are now empty are dropped.
        chest.prices.keySet().removeIf(idx -> !chest.items.containsKey(idx));
        // Saved on every EDIT close, even if nothing changed.
        Store.saveChests();
    }
}
