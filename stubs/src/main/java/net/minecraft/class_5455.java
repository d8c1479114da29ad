// Stand-in for Minecraft's DynamicRegistryManager (intermediary class_5455); not the game.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public interface class_5455 {
    /** DynamicRegistryManager.Immutable */
    final class class_6890 implements class_5455 {
        /** The registry-aware ops the item codec reads; this stand-in has no registries to add. */
        public <T> DynamicOps<T> method_57093(DynamicOps<T> ops) {
            return ops;
        }
    }
}
