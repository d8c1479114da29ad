// Stand-in for Minecraft's Identifier (intermediary class_2960); not the game.
package net.minecraft;

public final class class_2960 {
    private final String id;

    public class_2960(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
