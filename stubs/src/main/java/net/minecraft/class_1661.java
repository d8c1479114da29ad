// Stand-in for Minecraft's PlayerInventory (intermediary class_1661); not the game.
package net.minecraft;

/** 41 slots: 0-8 hotbar, 9-35 main, 36-39 armour, 40 off hand; the main hand is the selected hotbar slot. */
public class class_1661 extends class_1277 {
    public int selectedSlot;

    public class_1661() {
        super(41);
    }

    /** Merges into matching stacks, then fills empty slots (0-35); returns how many items did not fit. */
    public int insert(class_1799 stack) {
        int left = stack.method_7947();
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int i = 0; i < 36 && left > 0; i++) {
                class_1799 cur = method_5438(i);
                if (pass == 0 && !cur.method_7960() && class_1799.method_31577(cur, stack)) {
                    int moved = Math.min(left, cur.method_7914() - cur.method_7947());
                    if (moved > 0) {
                        cur.method_7933(moved);
                        left -= moved;
                    }
                } else if (pass == 1 && cur.method_7960()) {
                    int moved = Math.min(left, stack.method_7914());
                    method_5447(i, stack.method_46651(moved));
                    left -= moved;
                }
            }
        }
        return left;
    }
}
