/*
 * Builds the admin subcommands for managing named aliases, each an ordered list of delayed steps
 * kept in Store, and registers every valid alias name as a top-level command that runs those steps
 * through Seq. registerAll must run first: it stores the dispatcher that ensureNode and resync
 * need, and until then ensureNode refuses every name. Handlers that create an alias register its
 * node before saving. Edits read and write Store.aliases directly and then call Store.saveAliases.
 * The ours set records which names this class registered, and the in-memory cooldowns map
 * throttles non-operator use of alias nodes per player.
 */
package com.example.omni_tools;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2168;
import net.minecraft.class_2186;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The /omni alias command tree, plus the registered aliases themselves.
 *
 * Every alias that exists in {@link Store} and whose name is free becomes a real
 * command node here, so a player can run it as /&lt;name&gt; directly.
 */
final class AliasCmd {

    /**
     * Only quoted in the error text of nameProblem. The length limit itself is enforced by the 32
     * in the validName regex, so the two must change together.
     */
    static final int MAX_NAME = 32;

    /** The dispatcher, kept so aliases can be registered or resynced at runtime. */
    private static CommandDispatcher<class_2168> dispatcher;

    /** Names registered as command nodes by this class. */
    private static final Set<String> ours = new HashSet<>();

    /** Per-alias cooldown deadlines, keyed by "alias|uuid". Memory only. */
    private static final Map<String, Long> cooldowns = new HashMap<>();

    private AliasCmd() {}

    // Registration.

    static void registerAll(CommandDispatcher<class_2168> d) {
        // Keeps the dispatcher for later ensureNode calls from resync and the add handlers.
        dispatcher = d;
        // ours describes nodes in a previous dispatcher. Without clearing it, the contains check
        // in ensureNode would report those names as registered and skip adding them to this one.
        ours.clear();
        // Store.ensure runs before Store.aliases is read, as in the handlers that read it.
        Store.ensure();
        for (String name : Store.aliases.keySet()) {
            // Names rejected here stay in Store, and list later flags them because they are absent
            // from ours.
            if (!ensureNode(name)) {
                Mc.LOG.warn("Alias '{}' was not registered: another command already uses that name", name);
            }
        }
    }

    /** Registers any aliases that still lack a node and pushes the command trees out. */
    static void resync(MinecraftServer server) {
        // Return values are ignored. Names that still fail stay unregistered and show as conflicts
        // in list.
        for (String name : Store.aliases.keySet()) ensureNode(name);
        // The trees are pushed even if no new node was added.
        Mc.refreshCommandTrees(server);
    }

    /** True if this mod owns the alias node <code>name</code> on the server. */
    static boolean registered(String name) { return ours.contains(name); }

    /** Registers an alias as a command node. False if the name is invalid, taken, or there is no dispatcher. */
    private static boolean ensureNode(String name) {
        // Before registerAll there is no dispatcher, so every name is refused.
        if (dispatcher == null) return false;
        // Checked before the root lookup because a node this class made is itself a child of the
        // root and would otherwise look taken.
        if (ours.contains(name)) return true;
        if (!validName(name)) return false;
        if (dispatcher.getRoot().getChild(name) != null) return false; // someone else's command
        // The name joins ours only after registration. deleteAlias never removes names from ours,
        // so a deleted alias's name stays owned and add can reuse it without registering again.
        dispatcher.register(node(name));
        ours.add(name);
        return true;
    }

    /** Lowercase letters, digits, _ and -, up to 32 characters; "omni" is reserved. */
    private static boolean validName(String name) {
        // For example "my-home_2" passes, while "Home" (uppercase), "a b" and any 33-character
        // name fail.
        return name.matches("[a-z0-9_-]{1,32}") && !name.equals("omni");
    }

    // The alias node itself.

    /** Looked up on every check, so changes to the alias take effect at once. */
    private static boolean canUse(String name, class_2168 src) {
        // Reading Store on each check means a change made by the permission handler applies
        // without re-registering the node.
        Store.Alias alias = Store.aliases.get(name);
        if (alias == null) return false; // deleted at runtime; stay invisible
        // opOnly aliases need OmniCommand.allowed. Any other alias is visible to every source.
        return !alias.opOnly || OmniCommand.allowed(src);
    }

    /**
     * Builds /name with an optional greedy args tail. Both forms go through invoke, the bare form
     * with an empty string.
     */
    private static LiteralArgumentBuilder<class_2168> node(String name) {
        return OmniCommand.lit(name)
            .requires(src -> canUse(name, src))
            .executes(c -> invoke(c, name, ""))
            .then(OmniCommand.arg("args", StringArgumentType.greedyString())
                .executes(c -> invoke(c, name, OmniCommand.str(c, "args"))));
    }

    private static int invoke(CommandContext<class_2168> c, String name, String rawArgs) {
        class_2168 src = c.getSource();
        // Fetched again at run time, since the alias may have been deleted after the node's
        // requires check.
        Store.Alias alias = Store.aliases.get(name);
        if (alias == null) return OmniCommand.fail(src, "That command no longer exists.");

        class_3222 player;
        // A CommandSyntaxException from method_9207 ends the call. The reply points operators to
        // the run subcommand, which takes explicit targets.
        try {
            player = src.method_9207();
        } catch (CommandSyntaxException e) {
            return OmniCommand.fail(src, "Only players can use this command. Operators can use "
                + "/omni alias run " + name + " <players>.");
        }
        // Empty step lists are refused before sanitising and before any cooldown is charged.
        if (alias.steps.isEmpty()) return OmniCommand.fail(src, "That command is not set up yet.");

        // Untrusted input: never let it reach a command before sanitising.
        String args = Seq.sanitizeArgs(rawArgs);
        // Seq.sanitizeArgs signals rejection with null. The message tells the player which
        // characters and how many words are allowed.
        if (args == null)
            return OmniCommand.fail(src, "Invalid arguments. Use only letters, numbers and _ - . : (max 5 words).");

        long now = System.currentTimeMillis();
        // Sources passing OmniCommand.op skip the cooldown entirely and never create map entries.
        if (alias.cooldownMs > 0 && !OmniCommand.op(src)) {
            // "|" never appears in a name or UUID, so the key cannot collide.
            String key = name + "|" + Mc.uuid(player);
            Long until = cooldowns.get(key);
            // The remaining time is rounded up to whole seconds. With 1500 ms left, (1500 + 999) /
            // 1000 = 2. With exactly 1000 ms left it gives 1, so the message never says 0s while
            // the player is still blocked.
            if (until != null && now < until)
                return OmniCommand.fail(src, "Wait " + ((until - now + 999) / 1000) + "s before using /" + name + " again.");
            // The new deadline is stored before Seq.run, so it is charged whenever the checks
            // above pass.
            cooldowns.put(key, now + alias.cooldownMs);
        }
        // method_9211 supplies the server handed to Seq.run, along with the player, the steps and
        // the sanitised args.
        Seq.run(src.method_9211(), player, alias.steps, args);
        return 1;
    }

    // Tree.

    private static SuggestionProvider<class_2168> aliasNames() {
        // Suggests stored alias names that start with the typed lowercase text, including names
        // not registered as nodes.
        return (ctx, b) -> {
            Store.ensure();
            String rem = b.getRemainingLowerCase();
            for (String name : Store.aliases.keySet())
                if (name.startsWith(rem)) b.suggest(name);
            return b.buildFuture();
        };
    }

    /** Suggests the steps of the alias currently being edited. */
    private static SuggestionProvider<class_2168> stepNames() {
        return (ctx, b) -> {
            Store.ensure();
            String rem = b.getRemainingLowerCase();
            try {
                // The alias argument is read from the partly parsed context and normalised the
                // same way the handlers do. Any exception from this lookup leaves no step
                // suggestions instead of failing completion.
                Store.Alias alias = Store.aliases.get(Store.norm(OmniCommand.str(ctx, "alias")));
                if (alias != null)
                    for (Store.Step step : alias.steps)
                        if (step.name.toLowerCase(Locale.ROOT).startsWith(rem)) b.suggest(step.name);
            } catch (Exception ignored) {
            }
            return b.buildFuture();
        };
    }

    /**
     * The only two values the permission handler accepts.
     */
    private static SuggestionProvider<class_2168> perms() {
        return (ctx, b) -> {
            b.suggest("everyone");
            b.suggest("op");
            return b.buildFuture();
        };
    }

    /**
     * Only sources passing OmniCommand.admin see any of these subcommands, so the handlers below
     * do not recheck permission. In particular, run skips an alias's opOnly flag and cooldown.
     */
    static LiteralArgumentBuilder<class_2168> tree() {
        return OmniCommand.lit("alias").requires(OmniCommand::admin)
            // Add steps
            .then(OmniCommand.lit("add")
                .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                    .then(OmniCommand.arg("step", StringArgumentType.word()).suggests(stepNames())
                        .then(OmniCommand.arg("number", IntegerArgumentType.integer(1, 20))
                            .then(OmniCommand.arg("time", StringArgumentType.word())
                                .then(OmniCommand.arg("command", StringArgumentType.greedyString())
                                    .executes(c -> add(c, false))))))))
            .then(OmniCommand.lit("addconsole")
                .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                    .then(OmniCommand.arg("step", StringArgumentType.word()).suggests(stepNames())
                        .then(OmniCommand.arg("number", IntegerArgumentType.integer(1, 20))
                            .then(OmniCommand.arg("time", StringArgumentType.word())
                                .then(OmniCommand.arg("command", StringArgumentType.greedyString())
                                    .executes(c -> add(c, true))))))))
            .then(OmniCommand.lit("addslot")
                .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                    .then(OmniCommand.arg("step", StringArgumentType.word()).suggests(stepNames())
                        .then(OmniCommand.arg("number", IntegerArgumentType.integer(1, 20))
                            .then(OmniCommand.arg("time", StringArgumentType.word())
                                .then(OmniCommand.arg("size", StringArgumentType.word()).suggests(OmniCommand.sizes())
                                    .then(OmniCommand.arg("chest", StringArgumentType.word())
                                        .suggests(OmniCommand.chestNames(false))
                                        .then(OmniCommand.arg("slot", IntegerArgumentType.integer(1, 54))
                                            .executes(AliasCmd::addSlot)))))))))
            // Remove
            .then(OmniCommand.lit("delete")
                .then(OmniCommand.lit("command")
                    .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                        .then(OmniCommand.arg("step", StringArgumentType.word()).suggests(stepNames())
                            .executes(AliasCmd::deleteCommand))))
                .then(OmniCommand.lit("alias")
                    .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                        .executes(AliasCmd::deleteAlias))))
            // Show
            .then(OmniCommand.lit("list").executes(AliasCmd::list))
            .then(OmniCommand.lit("info")
                .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                    .executes(AliasCmd::info)))
            // Use
            .then(OmniCommand.lit("run")
                .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                    .executes(c -> run(c, false))
                    .then(OmniCommand.arg("targets", class_2186.method_9308())
                        .executes(c -> run(c, true)))))
            // Tune
            .then(OmniCommand.lit("settime")
                .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                    .then(OmniCommand.arg("step", StringArgumentType.word()).suggests(stepNames())
                        .then(OmniCommand.arg("time", StringArgumentType.word())
                            .executes(AliasCmd::setTime)))))
            .then(OmniCommand.lit("cooldown")
                .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                    .then(OmniCommand.arg("time", StringArgumentType.word())
                        .executes(AliasCmd::cooldown))))
            .then(OmniCommand.lit("permission")
                .then(OmniCommand.arg("alias", StringArgumentType.word()).suggests(aliasNames())
                    .then(OmniCommand.arg("who", StringArgumentType.word()).suggests(perms())
                        .executes(AliasCmd::permission))));
    }

    // Handlers.

    private static String aname(CommandContext<class_2168> c) {
        // Every handler keys Store.aliases by this normalised name, so lookups, saves and messages
        // agree.
        return Store.norm(OmniCommand.str(c, "alias"));
    }

    private static Store.Alias get(CommandContext<class_2168> c) {
        Store.ensure();
        return Store.aliases.get(aname(c));
    }

    /** Parses a wait time or reports why not. Negative on failure. */
    private static long timeOrFail(class_2168 src, String text) {
        // Seq.parseTime signals failure with a negative value. The error is sent here, so callers
        // just return 0 when they see it.
        long ms = Seq.parseTime(text);
        if (ms < 0) OmniCommand.fail(src, "Invalid time \"" + text + "\". Use 0, 500ms, 5sec or 2min (max 60min).");
        return ms;
    }

    /** Registers the command node for <code>name</code>; returns why that is not possible, or null. */
    private static String nameProblem(String name) {
        // Checked before validName, which also rejects omni, so the reserved case gets its own
        // message.
        if (name.equals("omni")) return "The name \"omni\" is reserved.";
        if (!validName(name)) return "Alias names may only use letters, numbers, _ and - (max "
            + MAX_NAME + ").";
        // On success the node is registered right away, before the caller has stored the alias.
        if (!ensureNode(name))
            return "/" + name + " is already used by another command. Pick a different name.";
        return null;
    }

    /** Pushes the updated command trees out. */
    private static void refresh(class_2168 src) {
        Mc.refreshCommandTrees(src.method_9211());
    }

    private static int add(CommandContext<class_2168> c, boolean console) {
        class_2168 src = c.getSource();
        Store.ensure();
        String name = aname(c);
        String step = Store.norm(OmniCommand.str(c, "step"));
        if (!Seq.validStepName(step))
            return OmniCommand.fail(src, "Step names may only use letters, numbers and _ . + - (max 32).");
        long delay = timeOrFail(src, OmniCommand.str(c, "time"));
        if (delay < 0) return 0;
        String cmd = OmniCommand.str(c, "command").trim();
        // A leading slash and the spaces after it are dropped, so "/ give" and "give" store the
        // same command.
        if (cmd.startsWith("/")) cmd = cmd.substring(1).trim();
        if (cmd.isEmpty()) return OmniCommand.fail(src, "The command is empty.");

        // Only the first word is compared. For example, alias home with command "home spawn" is
        // refused.
        String root = cmd.split("\\s+")[0].toLowerCase(Locale.ROOT);
        if (root.equals(name))
            return OmniCommand.fail(src, "An alias cannot call itself.");

        Store.Alias alias = Store.aliases.get(name);
        boolean isNew = alias == null;
        // New aliases validate and register their name first. An existing alias skips this, so a
        // name that lost to another command stays unregistered.
        if (isNew) {
            String problem = nameProblem(name);
            if (problem != null) return OmniCommand.fail(src, problem);
            alias = new Store.Alias();
        }

        Store.Step st = new Store.Step();
        st.name = step;
        st.cmd = cmd;
        st.console = console;
        st.delayMs = delay;
        // Seq.addStep places the step using the 1 to 20 number and returns an error message or
        // null. On error nothing is saved.
        String problem = Seq.addStep(alias.steps, st, IntegerArgumentType.getInteger(c, "number"));
        if (problem != null) return OmniCommand.fail(src, problem);

        // The alias goes into Store only after its first step is accepted. If addStep refuses it,
        // the node from nameProblem is already registered, but canUse keeps it hidden because
        // Store has no entry.
        if (isNew) Store.aliases.put(name, alias);
        Store.saveAliases();
        // The trees are pushed only for new aliases, since only they can add a node.
        if (isNew) refresh(src);

        // The number shown is read back from the step's list position rather than taken from the
        // argument.
        OmniCommand.ok(src, "Alias \u00a7e/" + name + "\u00a77 step \u00a7f#" + (alias.steps.indexOf(st) + 1)
            + " " + step + "\u00a77: wait " + Seq.fmt(delay) + ", then \u00a7e/" + cmd
            + "\u00a77 [" + (console ? "console" : "player") + "]");
        // Warns only when player-chosen words replace {args} in a console step or an /omni
        // command.
        if (cmd.contains("{args}") && (console || root.equals("omni")))
            OmniCommand.line(src, "\u00a76Warning: players choose the words that replace {args}. Only use it where "
                + "every possible continuation is safe for players" + (console ? " (console steps have full permissions)." : "."));
        if (isNew) OmniCommand.ok(src, "Players can now use \u00a7e/" + name + "\u00a77.");
        return 1;
    }

    private static int addSlot(CommandContext<class_2168> c) {
        class_2168 src = c.getSource();
        Store.ensure();
        String name = aname(c);
        String step = Store.norm(OmniCommand.str(c, "step"));
        if (!Seq.validStepName(step))
            return OmniCommand.fail(src, "Step names may only use letters, numbers and _ . + - (max 32).");
        long delay = timeOrFail(src, OmniCommand.str(c, "time"));
        if (delay < 0) return 0;
        // Store.rowsOf maps the size word to a row count, negative for unknown words. That count
        // also selects which chest key is looked up.
        int rows = Store.rowsOf(OmniCommand.str(c, "size"));
        if (rows < 0) return OmniCommand.fail(src, "Size must be \"large\" or \"small\".");
        int slot = IntegerArgumentType.getInteger(c, "slot");
        String chest = Store.key(rows, OmniCommand.str(c, "chest"));
        Store.Chest ch = Store.chests.get(chest);
        if (ch == null) return OmniCommand.fail(src, "No such chest: " + chest);
        // The slot argument allows up to 54, so smaller chests are checked against their own rows.
        // A chest with 3 rows has 27 slots, and slot 28 is refused.
        if (slot > ch.rows * 9)
            return OmniCommand.fail(src, "A " + Store.sizeName(ch.rows) + " chest only has "
                + (ch.rows * 9) + " slots.");

        Store.Alias alias = Store.aliases.get(name);
        boolean isNew = alias == null;
        if (isNew) {
            String problem = nameProblem(name);
            if (problem != null) return OmniCommand.fail(src, problem);
            alias = new Store.Alias();
        }

        Store.Step st = new Store.Step();
        st.name = step;
        st.type = "slot";
        st.ref = chest;
        // Stored zero-based, while the user typed a one-based number, so slot 1 becomes 0.
        st.slot = slot - 1;
        st.delayMs = delay;
        String problem = Seq.addStep(alias.steps, st, IntegerArgumentType.getInteger(c, "number"));
        if (problem != null) return OmniCommand.fail(src, problem);

        if (isNew) Store.aliases.put(name, alias);
        Store.saveAliases();
        if (isNew) refresh(src);

        // Only a hint: the slot need not have commands yet, since they are read when the alias
        // runs.
        boolean has = ch.cmds.containsKey(slot - 1);
        OmniCommand.ok(src, "Alias \u00a7e/" + name + "\u00a77 step \u00a7f#" + (alias.steps.indexOf(st) + 1)
            + " " + step + "\u00a77: wait " + Seq.fmt(delay) + ", then run slot \u00a7f" + slot
            + "\u00a77 of chest \u00a7e" + chest + "\u00a77." + (has ? "" :
                " \u00a7c(That slot has no commands yet. They are read when the alias runs.)"));
        if (isNew) OmniCommand.ok(src, "Players can now use \u00a7e/" + name + "\u00a77.");
        return 1;
    }

    private static int deleteCommand(CommandContext<class_2168> c) {
        class_2168 src = c.getSource();
        Store.Alias alias = get(c);
        if (alias == null) return OmniCommand.fail(src, "No such alias.");
        String step = OmniCommand.str(c, "step");
        // removeStep reports false when no step matches, leaving the list and the file untouched.
        if (!Seq.removeStep(alias.steps, step))
            return OmniCommand.fail(src, "No step named " + step + " in /" + aname(c) + ".");
        Store.saveAliases();
        OmniCommand.ok(src, "Step \u00a7f" + step + "\u00a77 removed from \u00a7e/" + aname(c)
            + "\u00a77." + (alias.steps.isEmpty() ? " The alias has no steps left, so it does nothing." : ""));
        return 1;
    }

    private static int deleteAlias(CommandContext<class_2168> c) {
        class_2168 src = c.getSource();
        Store.ensure();
        // remove returns null when the name is absent, which doubles as the existence check.
        if (Store.aliases.remove(aname(c)) == null) return OmniCommand.fail(src, "No such alias.");
        Store.saveAliases();
        // The command node stays registered but stops working and disappears
        // from new tab completions once the config no longer knows it.
        refresh(src);
        // aname is read again from the context and does not depend on the removed entry.
        OmniCommand.ok(src, "Alias \u00a7e/" + aname(c) + "\u00a77 deleted.");
        return 1;
    }

    private static int list(CommandContext<class_2168> c) {
        class_2168 src = c.getSource();
        Store.ensure();
        if (Store.aliases.isEmpty())
            return OmniCommand.fail(src, "There are no aliases. Create one with "
                + "/omni alias add <alias> <step> <number> <time> <command>");
        // Each line marks aliases missing from ours, the names that lost to another command.
        for (var e : Store.aliases.entrySet()) {
            Store.Alias a = e.getValue();
            OmniCommand.line(src, "\u00a7e/" + e.getKey() + " \u00a77- " + a.steps.size() + " step(s), "
                + (a.opOnly ? "operators only" : "everyone")
                + (a.cooldownMs > 0 ? ", cooldown " + Seq.fmt(a.cooldownMs) : "")
                + (ours.contains(e.getKey()) ? "" : " \u00a7c(name conflict: not registered)"));
        }
        // The alias count becomes the command result.
        return Store.aliases.size();
    }

    private static int info(CommandContext<class_2168> c) {
        class_2168 src = c.getSource();
        Store.Alias alias = get(c);
        if (alias == null) return OmniCommand.fail(src, "No such alias.");
        OmniCommand.ok(src, "\u00a7e/" + aname(c) + "\u00a77: " + (alias.opOnly ? "operators only" : "everyone")
            + (alias.cooldownMs > 0 ? ", cooldown " + Seq.fmt(alias.cooldownMs) : ""));
        if (alias.steps.isEmpty()) OmniCommand.line(src, "\u00a78(no steps)");
        // Numbering starts at 1, matching the step numbers that add reports.
        int i = 1;
        for (Store.Step st : alias.steps)
            OmniCommand.line(src, "\u00a78" + i++ + ". \u00a7f" + st.name + " \u00a77(+" + Seq.fmt(st.delayMs)
                + ") \u00a7e" + Seq.describe(st));
        // Returns the step count, so an alias with no steps gives 0.
        return alias.steps.size();
    }

    private static int run(CommandContext<class_2168> c, boolean targeted) throws CommandSyntaxException {
        class_2168 src = c.getSource();
        Store.Alias alias = get(c);
        if (alias == null) return OmniCommand.fail(src, "No such alias.");
        if (alias.steps.isEmpty()) return OmniCommand.fail(src, "That alias has no steps.");

        Collection<class_3222> targets;
        if (targeted) {
            // The targets argument is resolved through class_2186.method_9312. A
            // CommandSyntaxException from it propagates out, which is why this method declares it.
            targets = class_2186.method_9312(c, "targets");
        } else {
            // Without targets, the calling player is the only target. A source for which
            // method_9207 throws gets a hint to name players.
            targets = new ArrayList<>();
            try {
                targets.add(src.method_9207());
            } catch (CommandSyntaxException e) {
                return OmniCommand.fail(src, "The console has no player. Use /omni alias run "
                    + aname(c) + " <players>.");
            }
        }
        MinecraftServer server = src.method_9211();
        // Each target gets its own Seq.run with an empty args string, and no cooldown is checked
        // or recorded.
        for (class_3222 p : targets) Seq.run(server, p, alias.steps, "");
        OmniCommand.ok(src, "Ran \u00a7e/" + aname(c) + "\u00a77 for \u00a7f" + targets.size() + "\u00a77 player(s).");
        return targets.size();
    }

    private static int setTime(CommandContext<class_2168> c) {
        class_2168 src = c.getSource();
        Store.Alias alias = get(c);
        if (alias == null) return OmniCommand.fail(src, "No such alias.");
        // Seq.find looks up the step by the typed name. Only its delay changes, and its position
        // in the list stays the same.
        Store.Step st = Seq.find(alias.steps, OmniCommand.str(c, "step"));
        if (st == null) return OmniCommand.fail(src, "No such step.");
        long delay = timeOrFail(src, OmniCommand.str(c, "time"));
        if (delay < 0) return 0;
        // The step object is edited in place, so the saved list picks up the new delay.
        st.delayMs = delay;
        Store.saveAliases();
        OmniCommand.ok(src, "Step \u00a7f" + st.name + "\u00a77 now waits \u00a7f" + Seq.fmt(delay) + "\u00a77.");
        return 1;
    }

    private static int cooldown(CommandContext<class_2168> c) {
        class_2168 src = c.getSource();
        Store.Alias alias = get(c);
        if (alias == null) return OmniCommand.fail(src, "No such alias.");
        // Accepts 0, which turns the cooldown off because invoke applies it only when cooldownMs
        // is positive.
        long ms = timeOrFail(src, OmniCommand.str(c, "time"));
        if (ms < 0) return 0;
        // Existing entries in cooldowns keep their stored deadlines. The new value applies from
        // each player's next accepted use.
        alias.cooldownMs = ms;
        Store.saveAliases();
        OmniCommand.ok(src, "Cooldown of \u00a7e/" + aname(c) + "\u00a77: \u00a7f" + Seq.fmt(ms)
            + "\u00a77 per player (operators ignore it).");
        return 1;
    }

    private static int permission(CommandContext<class_2168> c) {
        class_2168 src = c.getSource();
        Store.Alias alias = get(c);
        if (alias == null) return OmniCommand.fail(src, "No such alias.");
        // Lowercased so "OP" and "Everyone" are accepted.
        String who = OmniCommand.str(c, "who").toLowerCase(Locale.ROOT);
        if (!who.equals("everyone") && !who.equals("op"))
            return OmniCommand.fail(src, "Use \"everyone\" or \"op\".");
        alias.opOnly = who.equals("op");
        Store.saveAliases();
        // Everyone's tab lists have to be rebuilt for this to show up in them;
        // the node's requires check enforces it regardless.
        refresh(src);
        OmniCommand.ok(src, "\u00a7e/" + aname(c) + "\u00a77 can now be used by \u00a7f"
            + (alias.opOnly ? "operators only" : "everyone") + "\u00a77.");
        return 1;
    }
}
