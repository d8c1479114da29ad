package com.example.omni_tools;

import com.google.gson.JsonElement;

import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The kit system: snapshot every slot of a player's inventory and later apply it
 * back onto anyone with a chance and replace/add mode.
 */
final class Kit {

    private Kit() {
    }

    /** Snapshot of a player's inventory as encoded items, keyed by slot. */
    static Map<Integer, JsonElement> snapshot(MinecraftServer server, class_1657 player) {
        // TreeMap keeps slot keys in ascending order, so apply hands items out lowest slot first.
        Map<Integer, JsonElement> map = new TreeMap<>();
        class_1661 inv = player.method_31548();
        int size = inv.method_5439();
        for (int i = 0; i < size; i++) {
            class_1799 stack = inv.method_5438(i);
            if (Mc.empty(stack)) {
                continue;
            }
            JsonElement json = Mc.encode(server, stack);
            // A stack the codec cannot encode is left out of the kit rather than stored as null.
            if (json != null) {
                map.put(i, json);
            }
        }
        return map;
    }

    /**
     * Applies a kit to a player. The chance is per item: chance below 100 means
     * each item independently has that % to be given, so partial kits are possible.
     * Replace mode wipes the target's inventory first and puts items back into their
     * own slots; add mode keeps the inventory and gives the items like a pickup.
     * Returns how many items were handed out.
     */
    static int apply(MinecraftServer server, Map<Integer, JsonElement> kit, class_3222 player,
                     int chance, Random random, boolean replace) {
        class_1661 inv = player.method_31548();
        if (replace) {
            inv.method_5448();
        }
        int placed = 0;
        for (Map.Entry<Integer, JsonElement> e : kit.entrySet()) {
            // No random number is drawn at 100 or more. At chance 30, nextInt(100) gives 0..99 and
            // only 0..29 pass, so each item has about a 30% chance.
            if (chance < 100 && random.nextInt(100) >= chance) {
                continue;
            }
            class_1799 stack = Mc.decode(server, e.getValue());
            if (Mc.empty(stack)) {
                continue;
            }
            int slot = e.getKey();
            // Slots the target's inventory lacks fall back to give. Leftovers that do not fit are
            // lost but still counted in placed.
            if (replace && slot < inv.method_5439()) {
                inv.method_5447(slot, stack);
            } else {
                Mc.give(player, stack);
            }
            placed++;
        }
        Mc.sync(player);
        return placed;
    }
}
