// Stand-in for Minecraft's Slot (intermediary class_1735); not the game.
package net.minecraft;

/** A slot of an inventory. */
public class class_1735 {
    private final class_1263 inventory;
    private final int index;

    public class_1735(class_1263 inventory, int index) {
        this.inventory = inventory;
        this.index = index;
    }

    /** getStack */
    public class_1799 method_7677() {
        return inventory.method_5438(index);
    }

    /** setStack */
    public void method_7673(class_1799 stack) {
        inventory.method_5447(index, stack);
    }
}
