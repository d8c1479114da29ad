// Working replacement for Brigadier's StringArgumentType; not the library.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** Up to the next space. */
    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    /** The rest of the line. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        String text = greedy ? reader.readRemaining() : reader.readUnquotedWord();
        // The library returns an empty string instead of failing, and its word() also stops at
        // characters other than letters, digits and _-.+.
        if (text.isEmpty()) throw new CommandSyntaxException("Expected " + (greedy ? "text" : "a word"));
        return text;
    }
}
