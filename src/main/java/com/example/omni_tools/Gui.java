package com.example.omni_tools;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Chest-style GUI built directly on the server-side screen handler.
 * Upper slots run the click action and lower slots are normal inventory slots.
 */
final class Gui extends class_1707 {

    interface Click {
        void on(class_3222 p, boolean rightButton, boolean shift);
    }

    /** Lower-inventory click. Slot 0-8 is the hotbar and 9-35 is main storage. */
    interface InvClick {
        void on(class_3222 p, int invSlot);
    }

    static final class Btn {
        final class_1799 stack;
        final Click click;

        Btn(class_1799 s, Click c) {
            stack = s;
            click = c;
        }
    }

    /** Slot number -> button map, displayed from slot 0. */
    final Map<Integer, Btn> btns = new TreeMap<>();

    final MinecraftServer sv;

    /** Invoked with the inventory slot for clicks below the GUI. */
    InvClick invClick;

    private final class_1277 box;
    private final int size;
    /** Set by the first click; render only resyncs after that. */
    private boolean ready;

    private Gui(int id, class_1661 inv, class_1277 box, int rows, MinecraftServer sv) {
        // The screen type matches the row count, so the client shows as many slots as the server.
        super(OmniMenu.type(rows), id, inv, box, rows);
        this.box = box;
        size = rows * 9;
        this.sv = sv;
    }

    /** Opens a menu with pre-set buttons. */
    static Gui open(MinecraftServer sv, class_3222 p, String title, int rows, Consumer<Gui> c) {
        // The array lets the factory lambda hand out the created Gui. The method returns null if
        // opening fails.
        Gui[] holder = new Gui[1];
        var f = OmniMenu.provider(title, (id, inv) -> {
            Gui g = new Gui(id, inv, new class_1277(rows * 9), rows, sv);
            holder[0] = g;
            // Buttons added by c are placed before the menu is first shown.
            c.accept(g); g.fill(); return g;
        });
        return Mc.open(p, f) ? holder[0] : null;
    }

    private void fill() {
        // The box is cleared first so removed buttons disappear. Keys outside 0..size-1 are
        // ignored.
        box.method_5448();
        for (var e : btns.entrySet())
            if (e.getKey() >= 0 && e.getKey() < size)
                box.method_5447(e.getKey(), e.getValue().stack);
    }

    /** Re-fills the slots after a change and resyncs once the menu has been clicked. */
    void render() { fill(); if (ready) method_34252(); }

    /** Player inventory slot for a handler slot below the GUI, or -1. */
    private int invIndex(int slot) {
        // Below the GUI, the first 27 handler slots map to storage 9-35 and the next 9 to hotbar
        // 0-8. With 3 rows, slot 27 maps to 9, slot 54 maps to 0, and slot 63 maps to -1.
        int k = slot - size;
        if (k < 0 || k >= 36) return -1;
        return k < 27 ? 9 + k : k - 27;
    }

    /**
     * Always returns air, so shift-clicking never moves stacks between inventories.
     */
    @Override
    public class_1799 method_7601(class_1657 player, int slot) { return Mc.air(); }

    @Override
    public boolean method_7597(class_1657 player) { return true; }

    /** Every click is fully handled and no vanilla slot mutation occurs. */
    @Override
    public void method_7593(int slot, int button, class_1713 type, class_1657 player) {
        ready = true;
        // Slot -999 or any negative slot only resyncs.
        if (slot == -999 || slot < 0) { method_34252(); return; }
        if (!(player instanceof class_3222 sp)) return;
        // Only these two click types trigger actions. The right button counts only on a pickup
        // click.
        boolean pickup = type == class_1713.field_7790;
        boolean quickMove = type == class_1713.field_7794;
        try {
            if (slot < size) {
                Btn b = btns.get(slot);
                if (b != null && b.click != null && (pickup || quickMove))
                    b.click.on(sp, pickup && button == 1, quickMove);
            } else if (invClick != null && (pickup || quickMove)) {
                int idx = invIndex(slot);
                if (idx >= 0) invClick.on(sp, idx);
            }
        } catch (Exception e) {
            Mc.LOG.error("GUI click error", e);
        }
        if (sp.field_7512 == this) method_34252(); // sync only while the player still has the menu open
    }
}
