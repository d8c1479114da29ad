// Working replacement for Brigadier's LongArgumentType; not the library.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class LongArgumentType implements ArgumentType<Long> {
    private final long min;
    private final long max;

    private LongArgumentType(long min, long max) {
        this.min = min;
        this.max = max;
    }

    public static LongArgumentType longArg(long min, long max) {
        return new LongArgumentType(min, max);
    }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        return bounded(reader.readUnquotedWord(), min, max, "long");
    }

    /** A whole number within min..max, or a syntax error saying why not. */
    static long bounded(String text, long min, long max, String kind) throws CommandSyntaxException {
        long value;
        try {
            // Long.parseLong accepts a leading plus sign, which the library's readLong refuses;
            // errors here are plain messages rather than the library's built-in exception types.
            value = Long.parseLong(text);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Invalid " + kind + " '" + text + "'");
        }
        if (value < min) throw new CommandSyntaxException(value + " is below the minimum " + min);
        if (value > max) throw new CommandSyntaxException(value + " is above the maximum " + max);
        return value;
    }
}
