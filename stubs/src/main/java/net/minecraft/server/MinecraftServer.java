// Stand-in for Minecraft's dedicated server (MinecraftServer); not the game.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_5455;

/** Three flat worlds, the players online, the command manager and the server thread's task queue. */
public class MinecraftServer implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_3324 players = new class_3324();
    /**
     * Three fixed flat worlds are made here; the game loads its worlds from the save.
     */
    private final List<class_3218> worlds = List.of(
            new class_3218("minecraft:overworld", 64, "minecraft:grass_block"),
            new class_3218("minecraft:the_nether", 64, "minecraft:netherrack"),
            new class_3218("minecraft:the_end", 64, "minecraft:end_stone"));
    private final class_2170 commands = new class_2170();
    private final class_5455.class_6890 registries = new class_5455.class_6890();
    /** Everything printed, § codes removed. */
    public final List<String> output = new ArrayList<>();

    /** Queues a task for the server thread. */
    @Override
    public void execute(Runnable task) {
        // Every task is queued here; the game's server runs a task at once when it is called on
        // the server thread.
        tasks.add(task);
    }

    /** Runs the queued tasks: the server thread's tick. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                print("Error in a server task: " + e);
            }
        }
    }

    /** getPlayerManager */
    public class_3324 method_3760() {
        return players;
    }

    /** getWorlds */
    public Iterable<class_3218> method_3738() {
        return worlds;
    }

    /** getCommandManager */
    public class_2170 method_3734() {
        return commands;
    }

    /** getCommandSource: the console, with full permissions. */
    public class_2168 method_3739() {
        return new class_2168(this, null, 4, false);
    }

    /** getRegistryManager */
    public class_5455.class_6890 method_30611() {
        return registries;
    }

    public class_3222 join(String name, boolean op) {
        class_3222 player = new class_3222(this, name, op, worlds.get(0));
        players.method_14571().add(player);
        print(name + " joined the game" + (op ? " (operator)" : ""));
        return player;
    }

    public void leave(class_3222 player) {
        player.method_7346();
        players.method_14571().remove(player);
        print(player.method_5477().getString() + " left the game");
    }

    public class_3222 player(String name) {
        for (class_3222 p : players.method_14571()) {
            if (p.method_5477().getString().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public void print(String line) {
        String plain = plain(line);
        output.add(plain);
        System.out.println(plain);
    }

    /** Text without its § colour codes. */
    public static String plain(String text) {
        return text.replaceAll("§.", "");
    }
}
