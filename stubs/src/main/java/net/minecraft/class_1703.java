// Stand-in for Minecraft's ScreenHandler (intermediary class_1703); not the game.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Slots, a cursor stack and the game's slot clicks; there is no client to sync with. */
public abstract class class_1703 {
    public final List<class_1735> slots = new ArrayList<>();
    public final int syncId;
    private class_1799 cursor = class_1799.field_8037;

    protected class_1703(class_3917 type, int syncId) {
        this.syncId = syncId;
    }

    protected void addSlot(class_1735 slot) {
        slots.add(slot);
    }

    /** getSlot */
    public class_1735 method_7611(int index) {
        return slots.get(index);
    }

    /** getCursorStack */
    public class_1799 method_34255() {
        return cursor;
    }

    /** setCursorStack */
    public void method_34254(class_1799 stack) {
        cursor = stack == null ? class_1799.field_8037 : stack;
    }

    /** quickMove (shift-click) */
    public abstract class_1799 method_7601(class_1657 player, int slot);

    /** canUse */
    public abstract boolean method_7597(class_1657 player);

    /**
     * onSlotClick: a pickup click takes, places, merges or swaps with the cursor (right button: half, or one),
     * a shift-click quick-moves, a hotbar key (button 0-8 or 40) swaps, Q drops one (button 1: the stack).
     */
    public void method_7593(int slotIndex, int button, class_1713 type, class_1657 player) {
        if (slotIndex < 0 || slotIndex >= slots.size()) {
            if (type == class_1713.field_7790 && slotIndex == -999) method_34254(class_1799.field_8037);
            return;
        }
        class_1735 slot = method_7611(slotIndex);
        class_1799 stack = slot.method_7677();
        switch (type) {
            case field_7790 -> {
                if (cursor.method_7960()) {
                    if (stack.method_7960()) return;
                    int take = button == 1 ? (stack.method_7947() + 1) / 2 : stack.method_7947();
                    method_34254(stack.method_46651(take));
                    stack.method_7934(take);
                    if (stack.method_7960()) slot.method_7673(class_1799.field_8037);
                } else if (stack.method_7960()) {
                    int put = button == 1 ? 1 : cursor.method_7947();
                    slot.method_7673(cursor.method_46651(put));
                    cursor.method_7934(put);
                } else if (class_1799.method_31577(stack, cursor)) {
                    int put = Math.min(button == 1 ? 1 : cursor.method_7947(), stack.method_7914() - stack.method_7947());
                    stack.method_7933(put);
                    cursor.method_7934(put);
                } else {
                    slot.method_7673(cursor);
                    method_34254(stack);
                }
                if (cursor.method_7960()) method_34254(class_1799.field_8037);
            }
            case field_7794 -> method_7601(player, slotIndex);
            case field_7791 -> {
                if ((button < 0 || button > 8) && button != 40) return;
                class_1661 inv = player.method_31548();
                slot.method_7673(inv.method_5438(button));
                inv.method_5447(button, stack);
            }
            case field_7795 -> {
                if (stack.method_7960()) return;
                stack.method_7934(button == 1 ? stack.method_7947() : 1);
                if (stack.method_7960()) slot.method_7673(class_1799.field_8037);
            }
            default -> {
            }
        }
    }

    /** onClosed: the cursor stack goes back into the player's inventory. */
    public void method_7595(class_1657 player) {
        if (!cursor.method_7960()) player.method_31548().insert(cursor);
        method_34254(class_1799.field_8037);
    }

    /** syncState: no client to send to. */
    public void method_34252() {
    }

    /** sendContentUpdates: no client to send to. */
    public void method_7623() {
    }
}
