// Stand-in for Minecraft's ServerWorld (intermediary class_3218); not the game.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** A flat world: stone up to the surface block at surfaceY, air above; single blocks can be set. */
public final class class_3218 {
    private final class_5321 key;
    public final int surfaceY;
    /** The block on top of every column that has no block set; may be changed (e.g. to water). */
    public String surfaceBlock;
    private final Map<class_2338, String> blocks = new HashMap<>();

    public class_3218(String id, int surfaceY, String surfaceBlock) {
        this.key = new class_5321(new class_2960(id));
        this.surfaceY = surfaceY;
        this.surfaceBlock = surfaceBlock;
    }

    /** getRegistryKey */
    public class_5321 method_27983() {
        return key;
    }

    /** getBlockState */
    public class_2680 method_8320(class_2338 pos) {
        String set = blocks.get(pos);
        if (set != null) return new class_2680(set);
        if (pos.y() > surfaceY) return new class_2680("minecraft:air");
        return new class_2680(pos.y() == surfaceY ? surfaceBlock : "minecraft:stone");
    }

    public void setBlock(class_2338 pos, String blockId) {
        blocks.put(pos, blockId);
    }
}
