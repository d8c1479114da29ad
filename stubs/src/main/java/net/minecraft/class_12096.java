// Stand-in for Minecraft's PermissionSet (intermediary class_12096); not the game.
package net.minecraft;

/** The permission level of a command source: 4 for an operator or the console, 0 for other players. */
public final class class_12096 {
    private final int level;

    public class_12096(int level) {
        this.level = level;
    }

    public boolean hasPermission(class_12087 permission) {
        return permission instanceof class_12087.class_12089 needed && level >= needed.level().level;
    }
}
