// Stand-in for Minecraft's Permission (intermediary class_12087); not the game.
package net.minecraft;

public interface class_12087 {
    /** Permission.Level: the permission of a level. */
    record class_12089(class_12094 level) implements class_12087 {
    }
}
