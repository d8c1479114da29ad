// Stand-in for Minecraft's BlockState (intermediary class_2680); not the game.
package net.minecraft;

public final class class_2680 {
    private final String blockId;

    public class_2680(String blockId) {
        this.blockId = blockId;
    }

    /** Reads like the game's block state, e.g. Block{minecraft:grass_block}. */
    @Override
    public String toString() {
        return "Block{" + blockId + "}";
    }
}
