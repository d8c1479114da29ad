// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168); not the game.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/** Who runs a command: the console or a player, with a permission level; output goes to its chat or the console. */
public final class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final class_3222 output;
    private final int level;
    private final boolean silent;

    public class_2168(MinecraftServer server, class_3222 player, int level, boolean silent) {
        this(server, player, player, level, silent);
    }

    private class_2168(MinecraftServer server, class_3222 player, class_3222 output, int level, boolean silent) {
        this.server = server;
        this.player = player;
        this.output = output;
        this.level = level;
        this.silent = silent;
    }

    /** getPlayerOrThrow */
    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** getServer */
    public MinecraftServer method_9211() {
        return server;
    }

    /** sendFeedback */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        send(feedback.get());
    }

    /** sendError */
    public void method_9213(class_2561 message) {
        send(message);
    }

    private void send(class_2561 message) {
        if (silent) return;
        if (output != null) {
            output.method_7353(message, false);
        } else {
            server.print(message.getString());
        }
    }

    /** getPermissions */
    public class_12096 method_75037() {
        return new class_12096(level);
    }

    /** withSilent */
    public class_2168 method_9217() {
        return new class_2168(server, player, output, level, true);
    }

    /** withEntity: the same permissions, with that player as @s. */
    public class_2168 method_9232(class_3222 entity) {
        return new class_2168(server, entity, output, level, silent);
    }
}
