// Stand-in for Minecraft's EntityArgumentType, for players only (intermediary class_2186); not the game.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/** A player name or the selectors @a (everyone online) and @s (the source's player). */
public final class class_2186 implements ArgumentType<String> {
    private final boolean single;

    private class_2186(boolean single) {
        this.single = single;
    }

    /** player() */
    public static class_2186 method_9305() {
        return new class_2186(true);
    }

    /** players() */
    public static class_2186 method_9308() {
        return new class_2186(false);
    }

    /** getPlayer */
    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        return method_9312(context, name).get(0);
    }

    /** getPlayers: none found is an error; a selector needs the operator level. */
    public static List<class_3222> method_9312(CommandContext<class_2168> context, String name)
            throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        class_2168 source = context.getSource();
        if (selector.startsWith("@")
                && !source.method_75037().hasPermission(new class_12087.class_12089(class_12094.field_63198))) {
            throw new CommandSyntaxException("Selector not allowed");
        }
        List<class_3222> found = new ArrayList<>();
        for (class_3222 p : source.method_9211().method_3760().method_14571()) {
            if (selector.equals("@a") || p.method_5477().getString().equalsIgnoreCase(selector)) found.add(p);
        }
        if (selector.equals("@s")) {
            try {
                found.add(source.method_9207());
            } catch (CommandSyntaxException console) {
                // the console is no player
            }
        }
        if (found.isEmpty()) throw new CommandSyntaxException("No player was found");
        return found;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String text = reader.readUnquotedWord();
        if (text.startsWith("@")) {
            // Only @a and @s are accepted here, and a name must be 1 to 16 letters, digits or
            // underscores; the game's argument also takes other selectors, such as @p, @r and @e,
            // and a UUID.
            if (!text.equals("@a") && !text.equals("@s")) throw new CommandSyntaxException("Unknown selector " + text);
            if (single && text.equals("@a")) throw new CommandSyntaxException("Only one player is allowed here");
        } else if (!text.matches("[A-Za-z0-9_]{1,16}")) {
            throw new CommandSyntaxException("Invalid player name: " + text);
        }
        return text;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        class_2168 source = ((CommandContext<class_2168>) context).getSource();
        for (class_3222 p : source.method_9211().method_3760().method_14571()) {
            String name = p.method_5477().getString();
            // Only the names of online players are suggested here; the game's argument also
            // suggests selectors to a source that may use them.
            if (name.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) builder.suggest(name);
        }
        return builder.buildFuture();
    }
}
