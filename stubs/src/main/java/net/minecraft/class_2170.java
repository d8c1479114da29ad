// Stand-in for Minecraft's CommandManager (intermediary class_2170), with the game commands give, kill and playsound; not the game.
package net.minecraft;

import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import java.util.function.Predicate;

public final class class_2170 {
    private static final Predicate<class_2168> OP =
            src -> src.method_75037().hasPermission(new class_12087.class_12089(class_12094.field_63198));

    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    /**
     * Registers only give, kill and playsound, whereas the game's manager registers all of its
     * commands.
     */
    public class_2170() {
        dispatcher.register(method_9247("give").requires(OP)
                .then(method_9244("targets", class_2186.method_9308())
                        .then(method_9244("item", StringArgumentType.word())
                                .executes(c -> give(c, 1))
                                .then(method_9244("count", IntegerArgumentType.integer(1, 6400))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        dispatcher.register(method_9247("kill").requires(OP)
                .then(method_9244("targets", class_2186.method_9308()).executes(c -> {
                    for (class_3222 p : class_2186.method_9312(c, "targets")) {
                        // Sets health to zero rather than calling the game's kill method.
                        p.method_6033(0);
                        c.getSource().method_9226(() -> class_2561.method_43470("Killed " + p.method_5477().getString()), true);
                    }
                    return 1;
                })));
        dispatcher.register(method_9247("playsound").requires(OP)
                .then(method_9244("sound", StringArgumentType.word())
                        .then(method_9244("source", StringArgumentType.word())
                                .then(method_9244("targets", class_2186.method_9308()).executes(c -> {
                                    for (class_3222 p : class_2186.method_9312(c, "targets")) {
                                        // Only prints to the console, whereas the game's playsound
                                        // plays the sound to each target.
                                        c.getSource().method_9211().print(p.method_5477().getString() + " hears "
                                                + StringArgumentType.getString(c, "sound"));
                                    }
                                    return 1;
                                })))));
    }

    private static int give(CommandContext<class_2168> c, int count) throws CommandSyntaxException {
        // A plain word id, whereas the game's item argument also accepts components.
        String item = StringArgumentType.getString(c, "item");
        JsonObject json = new JsonObject();
        json.addProperty("id", item);
        class_1799 stack = class_1799.field_24671.parse(JsonOps.INSTANCE, json).result()
                .orElseThrow(() -> new CommandSyntaxException("Unknown item '" + item + "'"));
        for (class_3222 p : class_2186.method_9312(c, "targets")) {
            for (int left = count; left > 0; left -= stack.method_7914()) {
                // Items that do not fit are discarded here, whereas the game drops them at the
                // player.
                p.method_31548().insert(stack.method_46651(Math.min(left, stack.method_7914())));
            }
            c.getSource().method_9226(() -> class_2561.method_43470("Gave " + count + " ["
                    + stack.method_7964().getString() + "] to " + p.method_5477().getString()), true);
        }
        return 1;
    }

    /** literal */
    public static LiteralArgumentBuilder<class_2168> method_9247(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<class_2168> getDispatcher() {
        return dispatcher;
    }

    /** executeWithPrefix: errors go to the source instead of being thrown. */
    public void method_44252(class_2168 source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470("§c" + e.getMessage()));
        } catch (RuntimeException e) {
            source.method_9213(class_2561.method_43470("§cAn unexpected error occurred trying to execute that command: " + e));
        }
    }

    /** sendCommandTree: there is no client to send it to. */
    public void method_9241(class_3222 player) {
    }
}
