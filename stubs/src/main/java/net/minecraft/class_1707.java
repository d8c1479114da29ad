// Stand-in for Minecraft's GenericContainerScreenHandler (intermediary class_1707); not the game.
package net.minecraft;

/** The chest's rows x 9 slots, then 27 slots for player slots 9-35, then 9 for the hotbar 0-8. */
public abstract class class_1707 extends class_1703 {
    protected class_1707(class_3917 type, int syncId, class_1661 playerInventory, class_1263 inventory, int rows) {
        super(type, syncId);
        for (int i = 0; i < rows * 9; i++) addSlot(new class_1735(inventory, i));
        for (int i = 9; i < 36; i++) addSlot(new class_1735(playerInventory, i));
        for (int i = 0; i < 9; i++) addSlot(new class_1735(playerInventory, i));
    }
}
