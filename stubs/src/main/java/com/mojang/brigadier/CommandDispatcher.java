// Working replacement for Brigadier's CommandDispatcher: the command tree, parsing, dispatch and suggestions; not the library.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, null, null);

    public CommandNode<S> getRoot() {
        return root;
    }

    /** Adds a literal under the root (also while the server runs) and returns its node. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses a line against the tree and runs the deepest node's command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = walk(input, source, context);
        // The library reports this with its built-in dispatcher exceptions carrying a cursor
        // position; here it is a plain message.
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(context);
    }

    /** The completions for the last (partial) word of a line the source is typing. */
    public List<String> suggest(String input, S source) {
        // The library has no suggest(String, S) and gives completions through
        // getCompletionSuggestions as a future; here only the last word is completed and any
        // syntax error earlier yields an empty list.
        int space = input.lastIndexOf(' ');
        String partial = input.substring(space + 1);
        CommandContext<S> context = new CommandContext<>(source);
        List<String> out = new ArrayList<>();
        try {
            CommandNode<S> node = space < 0 ? root : walk(input.substring(0, space), source, context);
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                SuggestionsBuilder builder = new SuggestionsBuilder(partial);
                if (child.isLiteral()) {
                    if (child.getName().startsWith(builder.getRemainingLowerCase())) out.add(child.getName());
                } else if (child.getSuggestions() != null) {
                    out.addAll(child.getSuggestions().getSuggestions(context, builder).join().getList());
                } else {
                    out.addAll(child.getType().listSuggestions(context, builder).join().getList());
                }
            }
        } catch (CommandSyntaxException e) {
            return List.of();
        }
        return out;
    }

    /** Follows the words of a line down the tree, putting the arguments read into the context. */
    private CommandNode<S> walk(String input, S source, CommandContext<S> context) throws CommandSyntaxException {
        CommandNode<S> node = root;
        String rest = input;
        while (!rest.isEmpty()) {
            int space = rest.indexOf(' ');
            String word = space < 0 ? rest : rest.substring(0, space);
            CommandNode<S> next = node.getChild(word);
            int used = word.length();
            CommandSyntaxException error = null;
            if (next == null || !next.isLiteral() || !next.canUse(source)) {
                next = null;
                for (CommandNode<S> child : node.getChildren()) {
                    if (child.isLiteral() || !child.canUse(source)) continue;
                    StringReader reader = new StringReader(rest);
                    try {
                        Object value = child.getType().parse(reader);
                        if (reader.canRead() && rest.charAt(reader.getCursor()) != ' ') {
                            throw new CommandSyntaxException("Expected whitespace to end one argument: " + rest);
                        }
                        context.putArgument(child.getName(), value);
                        next = child;
                        used = reader.getCursor();
                        break;
                    } catch (CommandSyntaxException e) {
                        error = e;
                    }
                }
            }
            if (next == null) {
                throw error != null ? error : new CommandSyntaxException("Unknown or incomplete command: " + input);
            }
            node = next;
            rest = used < rest.length() ? rest.substring(used + 1) : "";
        }
        return node;
    }
}
