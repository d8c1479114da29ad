// Stand-in for Minecraft's PermissionLevel (intermediary class_12094); not the game.
package net.minecraft;

public enum class_12094 {
    /** The level operator commands need. */
    field_63198(2);

    public final int level;

    class_12094(int level) {
        this.level = level;
    }
}
