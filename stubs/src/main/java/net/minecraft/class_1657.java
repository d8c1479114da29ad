// Stand-in for Minecraft's PlayerEntity (intermediary class_1657); not the game.
package net.minecraft;

public abstract class class_1657 {
    private final class_1661 inventory = new class_1661();
    /** playerScreenHandler: the player's own screen, current while no menu is open. */
    public final class_1703 field_7498 = new class_1703(null, 0) {
        @Override
        public class_1799 method_7601(class_1657 player, int slot) {
            return class_1799.field_8037;
        }

        @Override
        public boolean method_7597(class_1657 player) {
            return true;
        }
    };
    /** currentScreenHandler */
    public class_1703 field_7512 = field_7498;

    /** getInventory */
    public class_1661 method_31548() {
        return inventory;
    }
}
