/*
 * Builds the Brigadier command tree rooted at the literal "omni" and runs each subcommand against
 * the shared maps held in Store: kits, chests, aliases and arenas. register calls Store.ensure,
 * registers the root, and then lets AliasCmd register its own commands. The alias, market,
 * economy, duel, TPA and RTP branches come from other classes and hang under the same root. Each
 * handler reads its arguments from the CommandContext and looks up or edits a Store entry. After a
 * change it calls the matching Store save method, then answers through ok or line on success or
 * fail on error. Handlers return a count or 1 on success and 0 through fail, and Brigadier sees
 * that number as the command result.
 */
package com.example.omni_tools;

import com.google.gson.JsonElement;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.minecraft.class_12087;
import net.minecraft.class_12094;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_3222;

/** Wires every subcommand under /omni. */
public final class OmniCommand {

    /**
     * Prefix that ok puts in front of every status message, built from section-sign formatting
     * codes; line sends its text without it.
     */
    static final String P = "§8[§bOmni§8] §7";

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private OmniCommand() {}

    /**
     * Entry point that registers everything. Store.ensure runs before the tree is built.
     * AliasCmd.registerAll runs after the root, so its commands go onto the same dispatcher next
     * to /omni.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        Store.ensure();
        dispatcher.register(root());
        AliasCmd.registerAll(dispatcher);
    }

    // --- shared guards ---

    static boolean op(class_2168 src) {
        // Asks the source's permission set whether it holds the permission built from
        // class_12094.field_63198. Both allowed and admin come down to this single check.
        return src.method_75037().hasPermission(
                new class_12087.class_12089(class_12094.field_63198));
    }

    /** The /omni root needs op or an active trust. */
    static boolean allowed(class_2168 src) {
        // Trust.active takes no source, so while it returns true every source passes the root
        // requirement. Branches that also carry requires(admin) still need op, because Brigadier
        // checks each node's requirement separately.
        return op(src) || Trust.active();
    }

    /** Subcommands reserved for operators. */
    static boolean admin(class_2168 src) {
        // Gives the operator-only branches a name of their own. It currently gives the same answer
        // as op, and unlike allowed it never consults Trust.
        return op(src);
    }

    // --- output ---

    static void ok(class_2168 src, String msg) {
        // Success output: the message gets the P prefix, while line sends its text unchanged.
        src.method_9226(() -> Mc.text(P + msg), false);
    }

    /**
     * Sends the text exactly as given, so callers put in their own colour codes, as help and
     * kitInfo do for listing rows.
     */
    static void line(class_2168 src, String msg) {
        src.method_9226(() -> Mc.text(msg), false);
    }

    /**
     * Sends the message with the red colour code and returns 0, so a handler can end with return
     * fail(...) and report a zero result to Brigadier in one statement.
     */
    static int fail(class_2168 src, String msg) {
        src.method_9213(Mc.text("§c" + msg));
        return 0;
    }

    // --- tiny Brigadier helpers ---

    static LiteralArgumentBuilder<class_2168> lit(String s) {
        // Literal node builder typed to the command source, so the trees below don't repeat the
        // generic type.
        return class_2170.method_9247(s);
    }

    /**
     * Required-argument counterpart of lit; the type parameter follows the ArgumentType passed in.
     */
    static <T> RequiredArgumentBuilder<class_2168, T> arg(String name, ArgumentType<T> type) {
        return class_2170.method_9244(name, type);
    }

    /**
     * StringArgumentType.getString throws IllegalArgumentException when the context has no
     * argument of that name. Suggestion providers that read arguments which may not exist yet
     * therefore wrap it in try.
     */
    static String str(CommandContext<class_2168> ctx, String name) {
        return StringArgumentType.getString(ctx, name);
    }

    /**
     * Kit and step names go through this before lookups, so what the user typed matches the keys
     * Store holds.
     */
    static String norm(String s) {
        return Store.norm(s);
    }

    /**
     * Offers every kit key that starts with the lowercased text typed so far. An empty prefix
     * matches all kits, so pressing tab on an empty argument lists every kit.
     */
    static SuggestionProvider<class_2168> kitNames() {
        return (ctx, b) -> {
            Store.ensure();
            String left = b.getRemainingLowerCase();
            for (String k : Store.kits.keySet()) {
                if (k.startsWith(left)) b.suggest(k);
            }
            return b.buildFuture();
        };
    }

    /**
     * Only two choices are offered; typing "s" leaves just "small", and an empty argument offers
     * both.
     */
    static SuggestionProvider<class_2168> sizes() {
        return (ctx, b) -> {
            String left = b.getRemainingLowerCase();
            for (String s : new String[] { "large", "small" }) {
                if (s.startsWith(left)) b.suggest(s);
            }
            return b.buildFuture();
        };
    }

    /** Chest name suggestions depend on the chosen size. */
    static SuggestionProvider<class_2168> chestNames(boolean alsoKits) {
        // Chest keys in Store.chests carry a "<sizeName>:" prefix, where sizeName comes from
        // Store.sizeName(rows). Suggestions strip that prefix so the user types only the bare
        // name. For example, the key "X:shop" is offered as "shop" when X is the prefix for the
        // chosen size.
        return (ctx, b) -> {
            Store.ensure();
            String left = b.getRemainingLowerCase();
            String size = "";
            // If the size argument is missing from the context, str throws; the exception is
            // swallowed and size stays empty, so no chest names are offered.
            try { size = str(ctx, "size"); } catch (Exception ignored) {}
            int rows = Store.rowsOf(size);
            // Chest names are listed only when the size resolves to a positive row count. When it
            // does not, the provider can still offer kit names.
            if (rows > 0) {
                String prefix = Store.sizeName(rows) + ":";
                for (String k : Store.chests.keySet()) {
                    // Both the size prefix and the remaining typed text must match, so chests of
                    // the other size are never suggested.
                    if (k.startsWith(prefix) && k.substring(prefix.length()).startsWith(left)) {
                        b.suggest(k.substring(prefix.length()));
                    }
                }
            }
            // Only the open branch passes true, because room falls back to a kit of the same name
            // when no chest exists. Listing kits there offers names that really open something.
            if (alsoKits) {
                for (String k : Store.kits.keySet()) {
                    if (k.startsWith(left)) b.suggest(k);
                }
            }
            return b.buildFuture();
        };
    }

    /** Looks up the kit named by the given argument. */
    private static Map<Integer, JsonElement> kitOf(CommandContext<class_2168> ctx, String arg) {
        // Returns null when no kit is stored under the normalized name, and every caller checks
        // for that before using the map. Store.ensure runs first, so the lookup reads the kits map
        // only after that call.
        Store.ensure();
        return Store.kits.get(norm(str(ctx, arg)));
    }

    // --- root tree ---

    private static LiteralArgumentBuilder<class_2168> root() {
        // Both a bare /omni and /omni help print the help text. reload is the only root-level
        // action limited to operators, while the rest of the limits sit inside each sub-tree.
        return lit("omni")
                .requires(OmniCommand::allowed)
                .executes(ctx -> help(ctx.getSource()))
                .then(lit("help").executes(ctx -> help(ctx.getSource())))
                .then(lit("about").executes(ctx -> about(ctx.getSource())))
                .then(lit("reload").requires(OmniCommand::admin)
                        .executes(OmniCommand::reload))
                .then(kitTree())
                .then(chestTree())
                .then(AliasCmd.tree())
                .then(MarketCmd.marketTree())
                .then(MarketCmd.ecoTree())
                .then(DuelCmd.tree())
                .then(TpaCmd.tree())
                .then(RtpCmd.tree());
    }

    private static int about(class_2168 src) {
        // Reports the version, build number and build id that OmniTools exposes, and returns 1.
        ok(src, "§bOmniTools§7 v" + OmniTools.VERSION + " (build " + OmniTools.BUILD_NUMBER + ")");
        line(src, "§7Build ID: §f" + OmniTools.BUILD_ID);
        line(src, "§7Kits, chest menus, aliases, economy, market, duels, TPA and RTP for Fabric servers.");
        return 1;
    }

    /**
     * Player commands are printed through Settings.cmd, so the names shown follow whatever command
     * names Settings returns. The operator block is added only when op(src) holds. A source
     * admitted through Trust alone therefore sees just the player lines.
     */
    private static int help(class_2168 src) {
        ok(src, "§bOmniTools§7 commands:");
        // Each row is a single chat line, and its text and § codes appear exactly as players will
        // see them.
        String[] players = {
                "/" + Settings.cmd("tpa") + " <player> | here <player> | accept | deny | cancel",
                "/" + Settings.cmd("rtp") + " [world] [minRadius] [maxRadius] "
                        + "§7- random teleport",
                "/" + Settings.cmd("duel") + " request <player> <arena> | accept | deny | forfeit",
                "/" + Settings.cmd("market") + " §7- open the market  §e/"
                        + Settings.cmd("sell") + " <price> [amount]§7 sells what you hold",
                "/" + Settings.cmd("mylistings") + " §7| §e/"
                        + Settings.cmd("claim") + " §7- your listings and your claim box",
                "/" + Settings.cmd("balance") + " [player] §7| §e/" + Settings.cmd("pay")
                        + " <player> <amount> §7| §e/" + Settings.cmd("baltop")
        };
        // Each row gets the yellow code in front, so rows that switch to grey part-way return to
        // grey only where they say so.
        for (String s : players) line(src, "§e" + s);
        // Operator help sits behind op rather than allowed, so it matches the requires(admin)
        // limits on the commands it lists.
        if (op(src)) {
            String[] admin = {
                    "§6-- operators: /omni is for operators only, players use aliases --",
                    "§6-- kit --",
                    "/omni kit save <name> §7- save your inventory as a kit",
                    "/omni kit saveplayer <name> <player> | remove <name> | rename <old> <new> | copy <name> <new>",
                    "/omni kit give <kit> <players> [gearPercent] §7- clear inventory, then give",
                    "/omni kit add <kit> <players> §7- add to free slots, no clearing",
                    "/omni kit giveall <kit> [playerPercent] [gearPercent]",
                    "/omni kit randomall <kit percent kit percent ...> §7- random kit for everyone online",
                    "/omni kit clear <players> | list | info <name>",
                    "§6-- chest --",
                    "/omni chest editchest <large|small> <name> §7- edit (Q = delete, close = save)",
                    "/omni chest open <large|small> <name> [players] §7- open a chest menu",
                    "/omni chest run <large|small> <name> <slot> [players] §7- run a slot's steps without opening",
                    "/omni chest fromkit <large|small> <name> <kit>",
                    "/omni chest list | info | delete | copy | rename",
                    "/omni chest cmd <size> <name> add <slot> <step> <number> <time> <command>  §7(player)",
                    "/omni chest cmd <size> <name> addconsole <slot> <step> <number> <time> <command>  §7(console)",
                    "/omni chest cmd <size> <name> remove <slot> <step> | settime <slot> <step> <time>",
                    "/omni chest cmd <size> <name> clear <slot> | list <slot> | listall | close <slot> <true|false>",
                    "/omni chest price <size> <name> set <slot> <price> | clear <slot> | list §7- server shop slots",
                    "§6-- aliases --",
                    "/omni alias add|addconsole <alias> <step> <number> <time> <command>",
                    "/omni alias addslot <alias> <step> <number> <time> <size> <chest> <slot>",
                    "/omni alias delete command <alias> <step> | delete alias <alias>",
                    "/omni alias list | info <alias> | run <alias> [players] | settime <alias> <step> <time>",
                    "/omni alias cooldown <alias> <time> | permission <alias> <everyone|op>",
                    "§7Time: 0, 500ms, 5sec, 2min. In commands use {player} {uuid} "
                            + "{x} {y} {z} {world} {args}.",
                    "§7Player-mode steps cannot use selectors (@s, @a) for non-operators: use {player}.",
                    "§6-- economy / market --",
                    "/omni eco give|take|set|reset <player> <amount> | balance | pay | top",
                    "/omni market list [player] | remove <id> | log [n] | create <name> | delete <name>",
                    "/omni market blacklist add|remove|list <itemId> | set <key> <value> | settings | limit <player> <n|reset> | sweep",
                    "§6-- duel arenas --",
                    "/omni duel arena set <name> <1|2> §7- set spawn point 1 or 2 where you stand",
                    "/omni duel arena remove <name> | list",
                    "/omni reload §7- re-read config files"
            };
            for (String s : admin) line(src, "§e" + s);
        }
        // Returns 1 whether or not the operator block was printed.
        return 1;
    }

    /**
     * Reloads the store and then calls AliasCmd.resync with the server taken from the source. The
     * counts in the reply are read after both calls, so they describe the maps as they stand after
     * the reload.
     */
    private static int reload(CommandContext<class_2168> ctx) {
        Store.reload();
        AliasCmd.resync(ctx.getSource().method_9211());
        ok(ctx.getSource(), "Reloaded: §f" + Store.kits.size() + "§7 kits, §f"
                + Store.chests.size() + "§7 chests, §f" + Store.aliases.size()
                + "§7 aliases, §f" + Store.arenas.size() + "§7 arenas.");
        return 1;
    }

    // --- kit ---

    private static LiteralArgumentBuilder<class_2168> kitTree() {
        // save, saveplayer, remove, rename and copy need admin. list, info, give, add, giveall,
        // randomall and clear only need root access. give clears the inventory first and add does
        // not; both default gear to 100. giveall takes an optional player percent and gear
        // percent, each limited to 0 to 100.
        return lit("kit")
                .then(lit("save").requires(OmniCommand::admin)
                        .then(arg("name", StringArgumentType.word())
                                .executes(ctx -> kitSave(ctx, ctx.getSource().method_9207()))))
                .then(lit("saveplayer").requires(OmniCommand::admin)
                        .then(arg("name", StringArgumentType.word())
                                .then(arg("player", class_2186.method_9305())
                                        .executes(ctx -> kitSave(ctx,
                                                class_2186.method_9315(ctx, "player"))))))
                .then(lit("remove").requires(OmniCommand::admin)
                        .then(arg("name", StringArgumentType.word()).suggests(kitNames())
                                .executes(OmniCommand::kitRemove)))
                .then(lit("rename").requires(OmniCommand::admin)
                        .then(arg("name", StringArgumentType.word()).suggests(kitNames())
                                .then(arg("new", StringArgumentType.word())
                                        .executes(ctx -> kitCopy(ctx, true)))))
                .then(lit("copy").requires(OmniCommand::admin)
                        .then(arg("name", StringArgumentType.word()).suggests(kitNames())
                                .then(arg("new", StringArgumentType.word())
                                        .executes(ctx -> kitCopy(ctx, false)))))
                .then(lit("list").executes(OmniCommand::kitList))
                .then(lit("info")
                        .then(arg("name", StringArgumentType.word()).suggests(kitNames())
                                .executes(OmniCommand::kitInfo)))
                .then(lit("give")
                        .then(arg("kit", StringArgumentType.word()).suggests(kitNames())
                                .then(arg("targets", class_2186.method_9308())
                                        .executes(ctx -> kitGive(ctx, 100, true))
                                        .then(arg("gear", IntegerArgumentType.integer(0, 100))
                                                .executes(ctx -> kitGive(ctx,
                                                        IntegerArgumentType.getInteger(ctx, "gear"), true))))))
                .then(lit("add")
                        .then(arg("kit", StringArgumentType.word()).suggests(kitNames())
                                .then(arg("targets", class_2186.method_9308())
                                        .executes(ctx -> kitGive(ctx, 100, false)))))
                .then(lit("giveall")
                        .then(arg("kit", StringArgumentType.word()).suggests(kitNames())
                                .executes(ctx -> kitGiveAll(ctx, 100, 100))
                                .then(arg("players", IntegerArgumentType.integer(0, 100))
                                        .executes(ctx -> kitGiveAll(ctx,
                                                IntegerArgumentType.getInteger(ctx, "players"), 100))
                                        .then(arg("gear", IntegerArgumentType.integer(0, 100))
                                                .executes(ctx -> kitGiveAll(ctx,
                                                        IntegerArgumentType.getInteger(ctx, "players"),
                                                        IntegerArgumentType.getInteger(ctx, "gear")))))))
                .then(lit("randomall")
                        .then(arg("pairs", StringArgumentType.greedyString())
                                .executes(OmniCommand::kitRandomAll)))
                .then(lit("clear")
                        .then(arg("targets", class_2186.method_9308())
                                .executes(OmniCommand::kitClear)));
    }

    /**
     * Snapshots the target's inventory through Kit.snapshot. An empty snapshot is refused, so a
     * kit with no items is never stored. Map.put overwrites an existing kit of the same name
     * without warning, and saveKits runs only after the map has changed.
     */
    private static int kitSave(CommandContext<class_2168> ctx, class_3222 target) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        String name = norm(str(ctx, "name"));
        Map<Integer, JsonElement> snap = Kit.snapshot(src.method_9211(), target);
        if (snap.isEmpty()) return fail(src, "That inventory is empty, no kit was created.");
        Store.kits.put(name, snap);
        Store.saveKits();
        ok(src, "Kit §e" + name + "§7 saved (§f" + snap.size() + "§7 items).");
        return 1;
    }

    private static int kitRemove(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        String name = norm(str(ctx, "name"));
        Store.ensure();
        // Map.remove returns null when the name is absent, which turns into the failure message.
        // Nothing is saved in that case.
        if (Store.kits.remove(name) == null) return fail(src, "No such kit: " + name);
        Store.saveKits();
        ok(src, "Kit §e" + name + "§7 removed.");
        return 1;
    }

    /**
     * Serves both rename and copy. The target name is checked before anything is written, so
     * renaming a kit to its own name fails on the "already used" check. The new entry gets a fresh
     * TreeMap of the slot entries. When renaming, the old key is removed only after the new one is
     * in place, and a single saveKits covers both steps.
     */
    private static int kitCopy(CommandContext<class_2168> ctx, boolean rename) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        String name = norm(str(ctx, "name"));
        String nw = norm(str(ctx, "new"));
        Map<Integer, JsonElement> snap = Store.kits.get(name);
        if (snap == null) return fail(src, "No such kit: " + name);
        if (Store.kits.containsKey(nw)) return fail(src, "That name is already used: " + nw);
        Store.kits.put(nw, new TreeMap<>(snap));
        if (rename) Store.kits.remove(name);
        Store.saveKits();
        ok(src, "Kit §e" + name + "§7 -> §e" + nw);
        return 1;
    }

    private static int kitList(CommandContext<class_2168> ctx) {
        Store.ensure();
        // Fails with 0 when the map is empty; otherwise it returns the number of kits.
        if (Store.kits.isEmpty()) return fail(ctx.getSource(), "There are no kits yet. Use /omni kit save <name>");
        ok(ctx.getSource(), "Kits (§f" + Store.kits.size() + "§7): §e"
                + String.join("§7, §e", Store.kits.keySet()));
        return Store.kits.size();
    }

    /**
     * Prints at most 20 entries. shown is counted before decoding, so entries that decode to an
     * empty stack still use up one of the 20. For example, a kit with 25 entries prints up to 20
     * rows and then "..."; a kit with exactly 20 entries prints no "...". The return value is the
     * full entry count, not the number shown.
     */
    private static int kitInfo(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Map<Integer, JsonElement> snap = kitOf(ctx, "name");
        if (snap == null) return fail(src, "No such kit.");
        var srv = src.method_9211();
        ok(src, "Kit §e" + norm(str(ctx, "name")) + "§7: §f" + snap.size() + "§7 items");
        int shown = 0;
        for (var e : snap.entrySet()) {
            if (shown++ >= 20) {
                line(src, "§8...");
                break;
            }
            var stack = Mc.decode(srv, e.getValue());
            if (Mc.empty(stack)) continue;
            line(src, "§8" + e.getKey() + ": §f" + Mc.itemName(stack)
                    + " §7x" + Mc.count(stack));
        }
        return snap.size();
    }

    /**
     * gear is the percent passed on to Kit.apply, and clear selects give (true) or add (false).
     * One Random is shared across all targets. The reply mentions gear only when it is below 100.
     * The return value is the number of selected players.
     */
    private static int kitGive(CommandContext<class_2168> ctx, int gear, boolean clear)
            throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        Map<Integer, JsonElement> snap = kitOf(ctx, "kit");
        if (snap == null) return fail(src, "No such kit: " + norm(str(ctx, "kit")));
        Collection<class_3222> targets = class_2186.method_9312(ctx, "targets");
        var srv = src.method_9211();
        var rng = new Random();
        for (var t : targets) Kit.apply(srv, snap, t, gear, rng, clear);
        ok(src, "Kit §e" + norm(str(ctx, "kit")) + "§7 given to §f" + targets.size()
                + "§7 player(s)" + (gear < 100 ? " (gear " + gear + "%)" : "") + ".");
        return targets.size();
    }

    /**
     * Runs through every online player, always clearing before applying. Below 100, each player
     * draws nextInt(100), a value from 0 to 99, and is skipped when that value is at least
     * players. With players=30, draws 0 to 29 get the kit, about 30 percent. With 0 nobody gets
     * it, and with 100 no draw is made at all.
     */
    private static int kitGiveAll(CommandContext<class_2168> ctx, int players, int gear) {
        class_2168 src = ctx.getSource();
        Map<Integer, JsonElement> snap = kitOf(ctx, "kit");
        if (snap == null) return fail(src, "No such kit: " + norm(str(ctx, "kit")));
        var srv = src.method_9211();
        var rng = new Random();
        int given = 0;
        // Iterates a copy of the online player list, so the loop never walks the server's own list
        // while kits are applied.
        for (var p : new ArrayList<>(srv.method_3760().method_14571())) {
            if (players < 100 && rng.nextInt(100) >= players) continue;
            Kit.apply(srv, snap, p, gear, rng, true);
            given++;
        }
        ok(src, "Kit §e" + norm(str(ctx, "kit")) + "§7 given to §f" + given
                + "§7 player(s) (players " + players + "%, gear " + gear + "%).");
        return given;
    }

    /** randomall <kit> <percent> [<kit> <percent> ...], percents of online players. */
    private static int kitRandomAll(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        String raw = str(ctx, "pairs").trim();
        // Splits the greedy argument on runs of whitespace, so extra spaces between pairs are
        // harmless.
        String[] tok = raw.split("\\s+");
        // Needs at least one pair and an even token count. "warrior 30 archer" has three tokens
        // and is rejected.
        if (tok.length < 2 || tok.length % 2 != 0) {
            return fail(src, "Format: /omni kit randomall <kit> <percent> [<kit> <percent> ...]");
        }
        List<String> names = new ArrayList<>();
        List<Integer> bounds = new ArrayList<>();
        // cumul turns the percents into cumulative upper bounds. "warrior 30 archer 50" gives
        // bounds [30, 80].
        int cumul = 0;
        // Every kit name and percent is checked before any player is touched. One bad pair aborts
        // the whole command with no inventories changed.
        for (int i = 0; i < tok.length; i += 2) {
            String kit = norm(tok[i]);
            if (!Store.kits.containsKey(kit)) return fail(src, "No such kit: " + kit);
            int pct;
            try {
                pct = Integer.parseInt(tok[i + 1]);
            } catch (NumberFormatException e) {
                return fail(src, "Percent must be a number: " + tok[i + 1]);
            }
            // Zero is accepted: that kit's bound equals the one before it, so it can never be
            // picked. Listing the same kit twice is allowed, and each pair counts on its own.
            if (pct < 0) return fail(src, "Percent cannot be negative.");
            cumul += pct;
            names.add(kit);
            bounds.add(cumul);
        }
        // A total over 100 is refused. A total under 100 leaves the remainder as the chance of
        // getting no kit.
        if (cumul > 100) {
            return fail(src, "Percentages add up to more than 100 (now " + cumul + ").");
        }
        var srv = src.method_9211();
        var rng = new Random();
        int[] counts = new int[names.size()];
        int rest = 0;
        for (var p : new ArrayList<>(srv.method_3760().method_14571())) {
            // Each player draws a value from 0 to 99, and the first bound greater than the draw
            // picks the kit. With bounds [30, 80], a draw of 45 gives archer, 12 gives warrior,
            // and 85 matches nothing and counts under rest.
            int roll = rng.nextInt(100);
            int pick = -1;
            for (int i = 0; i < bounds.size(); i++) {
                if (roll < bounds.get(i)) {
                    pick = i;
                    break;
                }
            }
            if (pick < 0) {
                rest++;
                continue;
            }
            // Kits handed out this way always use full gear and clear the inventory first.
            Kit.apply(srv, Store.kits.get(names.get(pick)), p, 100, rng, true);
            counts[pick]++;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            sb.append("§e").append(names.get(i)).append("§7=").append(counts[i]).append(" ");
        }
        // The no-kit count is added to the reply only when at least one player got nothing. The
        // command returns 1 whatever the spread.
        ok(src, "Distribution: " + sb + (rest > 0 ? "§7(no kit: " + rest + ")" : ""));
        return 1;
    }

    /**
     * Empties the inventory of every selected player and calls Mc.sync for each one right after.
     * It returns the number of players.
     */
    private static int kitClear(CommandContext<class_2168> ctx)
            throws CommandSyntaxException {
        Collection<class_3222> targets = class_2186.method_9312(ctx, "targets");
        for (var t : targets) {
            t.method_31548().method_5448();
            Mc.sync(t);
        }
        ok(ctx.getSource(), "Cleared the inventory of §f" + targets.size() + "§7 player(s).");
        return targets.size();
    }

    // --- chest ---

    private static LiteralArgumentBuilder<class_2168> chestTree() {
        // open and run need only root access; editchest, fromkit, list, info, delete, copy,
        // rename, cmd and price need admin. Slot arguments are 1 to 54 and one-based, and handlers
        // subtract 1 before using them as map keys. open and run take optional targets; without
        // them they act on the source's own player.
        return lit("chest")
                .then(lit("open")
                        .then(arg("size", StringArgumentType.word()).suggests(sizes())
                                .then(arg("name", StringArgumentType.word()).suggests(chestNames(true))
                                        .executes(ctx -> room(ctx, false))
                                        .then(arg("targets", class_2186.method_9308())
                                                .executes(ctx -> room(ctx, true))))))
                .then(lit("run")
                        .then(arg("size", StringArgumentType.word()).suggests(sizes())
                                .then(arg("name", StringArgumentType.word()).suggests(chestNames(false))
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .executes(ctx -> runSlot(ctx, false))
                                                .then(arg("targets", class_2186.method_9308())
                                                        .executes(ctx -> runSlot(ctx, true)))))))
                .then(lit("editchest").requires(OmniCommand::admin)
                        .then(arg("size", StringArgumentType.word()).suggests(sizes())
                                .then(arg("name", StringArgumentType.word()).suggests(chestNames(false))
                                        .executes(OmniCommand::editChest))))
                .then(lit("fromkit").requires(OmniCommand::admin)
                        .then(arg("size", StringArgumentType.word()).suggests(sizes())
                                .then(arg("name", StringArgumentType.word()).suggests(chestNames(false))
                                        .then(arg("kit", StringArgumentType.word()).suggests(kitNames())
                                                .executes(OmniCommand::fromKit)))))
                .then(lit("list").requires(OmniCommand::admin)
                        .executes(OmniCommand::chestList))
                .then(lit("info").requires(OmniCommand::admin)
                        .then(arg("size", StringArgumentType.word()).suggests(sizes())
                                .then(arg("name", StringArgumentType.word()).suggests(chestNames(false))
                                        .executes(OmniCommand::chestInfo))))
                .then(lit("delete").requires(OmniCommand::admin)
                        .then(arg("size", StringArgumentType.word()).suggests(sizes())
                                .then(arg("name", StringArgumentType.word()).suggests(chestNames(false))
                                        .executes(OmniCommand::chestDelete))))
                .then(lit("copy").requires(OmniCommand::admin)
                        .then(arg("size", StringArgumentType.word()).suggests(sizes())
                                .then(arg("name", StringArgumentType.word()).suggests(chestNames(false))
                                        .then(arg("new", StringArgumentType.word())
                                                .executes(ctx -> chestCopy(ctx, false))))))
                .then(lit("rename").requires(OmniCommand::admin)
                        .then(arg("size", StringArgumentType.word()).suggests(sizes())
                                .then(arg("name", StringArgumentType.word()).suggests(chestNames(false))
                                        .then(arg("new", StringArgumentType.word())
                                                .executes(ctx -> chestCopy(ctx, true))))))
                .then(cmdTree())
                .then(priceTree());
    }

    /**
     * Returns null both for a size that rowsOf rejects (a negative value) and for a missing chest.
     * Callers therefore answer a bad size and an unknown name with the same "No such chest".
     */
    private static Store.Chest chestArg(CommandContext<class_2168> ctx) {
        Store.ensure();
        int rows = Store.rowsOf(str(ctx, "size"));
        if (rows < 0) return null;
        return Store.chests.get(Store.key(rows, str(ctx, "name")));
    }

    /**
     * Resolves the target list first, then the contents. forOthers takes the players from the
     * selector; otherwise only the source's own player is used.
     */
    private static int room(CommandContext<class_2168> ctx, boolean forOthers)
            throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        Store.ensure();
        int rows = Store.rowsOf(str(ctx, "size"));
        if (rows < 0) return fail(src, "Size must be \"large\" or \"small\".");
        String name = norm(str(ctx, "name"));
        Collection<class_3222> targets = new ArrayList<>();
        if (forOthers) {
            targets.addAll(class_2186.method_9312(ctx, "targets"));
        } else {
            targets.add(src.method_9207());
        }
        // prefer a real chest (items + server-side slot commands); fall back to a kit
        Map<Integer, JsonElement> items;
        Map<Integer, Store.Cmd> cmds;
        Map<Integer, Long> prices;
        // A kit opened as a room gets a layout made from its items for rows*9 slots and empty
        // command and price maps. Its slots therefore carry no commands and no prices.
        Store.Chest chest = Store.chests.get(Store.key(rows, name));
        if (chest != null) {
            items = chest.items;
            cmds = chest.cmds;
            prices = chest.prices;
        } else {
            Map<Integer, JsonElement> snap = Store.kits.get(name);
            if (snap == null) return fail(src, "No such chest or kit: " + name);
            items = Store.layoutFromKit(snap, rows * 9);
            cmds = new TreeMap<>();
            prices = new TreeMap<>();
        }
        var srv = src.method_9211();
        int opened = 0;
        for (var t : targets) {
            // Counts only the players for whom OmniMenu.openRoom returned true, and that count is
            // the command result.
            if (OmniMenu.openRoom(srv, t, name, rows, items, cmds, prices)) opened++;
        }
        // The confirmation appears only when opening for others and the source is an operator.
        // Opening for yourself gives no reply when it works.
        if (forOthers && admin(src)) {
            ok(src, "Chest §e" + name + "§7 opened for §f" + opened + "§7 player(s).");
        }
        return opened;
    }

    /** Runs a slot's step sequence for the targets, without opening the room. */
    private static int runSlot(CommandContext<class_2168> ctx, boolean forOthers)
            throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        Store.Chest chest = chestArg(ctx);
        if (chest == null) return fail(src, "No such chest.");
        int slot = IntegerArgumentType.getInteger(ctx, "slot") - 1;
        Store.Cmd cmd = chest.cmds.get(slot);
        if (cmd == null || cmd.steps.isEmpty()) {
            return fail(src, "Slot " + (slot + 1) + " has no commands.");
        }
        Collection<class_3222> targets = new ArrayList<>();
        if (forOthers) {
            targets.addAll(class_2186.method_9312(ctx, "targets"));
        } else {
            targets.add(src.method_9207());
        }
        var srv = src.method_9211();
        for (var t : targets) Seq.run(srv, t, cmd.steps, "");
        // Only operators get the confirmation; the result is the number of targets either way.
        if (admin(src)) ok(src, "Ran slot §f" + (slot + 1) + "§7 for §f"
                + targets.size() + "§7 player(s).");
        return targets.size();
    }

    /**
     * A missing chest is created with the chosen row count and put into Store.chests before the
     * editor opens. The reply says whether the chest was new. Nothing is saved here.
     */
    private static int editChest(CommandContext<class_2168> ctx)
            throws CommandSyntaxException {
        class_2168 src = ctx.getSource();
        Store.ensure();
        int rows = Store.rowsOf(str(ctx, "size"));
        if (rows < 0) return fail(src, "Size must be \"large\" or \"small\".");
        String name = norm(str(ctx, "name"));
        class_3222 p = src.method_9207();
        Store.Chest chest = Store.chests.get(Store.key(rows, name));
        boolean fresh = chest == null;
        if (chest == null) {
            chest = new Store.Chest();
            chest.rows = rows;
            Store.chests.put(Store.key(rows, name), chest);
        }
        if (!OmniMenu.openEdit(src.method_9211(), p, "§6[Edit] " + name, chest)) {
            return fail(src, "Could not open the chest (see logs\\latest.log).");
        }
        // The message goes straight to the editing player and includes the editing instructions.
        Mc.tell(p, P + (fresh ? "New chest created. " : "")
                + "Put items in, take copies out, §fQ§7 deletes. Closing saves.");
        return 1;
    }

    private static int fromKit(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        int rows = Store.rowsOf(str(ctx, "size"));
        if (rows < 0) return fail(src, "Size must be \"large\" or \"small\".");
        Map<Integer, JsonElement> snap = kitOf(ctx, "kit");
        if (snap == null) return fail(src, "No such kit: " + norm(str(ctx, "kit")));
        // name here is the full Store key, size prefix included, and the reply shows it in that
        // form too.
        String name = Store.key(rows, str(ctx, "name"));
        Store.Chest chest = Store.chests.get(name);
        if (chest == null) {
            chest = new Store.Chest();
            chest.rows = rows;
            Store.chests.put(name, chest);
        }
        // Replaces the items entirely with the kit layout, while any slot commands already on the
        // chest are kept.
        chest.items.clear();
        chest.items.putAll(Store.layoutFromKit(snap, rows * 9));
        // chest is reassigned above, so it is not effectively final and the lambda cannot capture
        // it. The final copy c exists for removeIf.
        Store.Chest c = chest;
        // Drops prices for slots that no longer hold an item after the rebuild, so a price cannot
        // outlive its slot's item.
        c.prices.keySet().removeIf(s -> !c.items.containsKey(s));
        Store.saveChests();
        // The difference between kit entries and placed items is reported as items that did not
        // fit. For example, 60 kit entries with 54 placed shows "6 did not fit"; when nothing was
        // lost the note is left out.
        int overflow = snap.size() - chest.items.size();
        ok(src, "Chest §e" + name + "§7 built from the kit (§f" + chest.items.size() + "§7 items"
                + (overflow > 0 ? ", §c" + overflow + "§7 did not fit" : "") + ").");
        return 1;
    }

    /**
     * Lists the full keys, so each name appears with its size prefix.
     */
    private static int chestList(CommandContext<class_2168> ctx) {
        Store.ensure();
        if (Store.chests.isEmpty()) {
            return fail(ctx.getSource(), "There are no chests yet. Use /omni chest editchest <large|small> <name>");
        }
        ok(ctx.getSource(), "Chests (§f" + Store.chests.size() + "§7): §e"
                + String.join("§7, §e", Store.chests.keySet()));
        return Store.chests.size();
    }

    /**
     * Adds up the step counts across all slots. Two slots with 3 and 2 steps report "5 steps on 2
     * slots".
     */
    private static int chestInfo(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.Chest chest = chestArg(ctx);
        if (chest == null) return fail(src, "No such chest.");
        int steps = 0;
        for (Store.Cmd c : chest.cmds.values()) steps += c.steps.size();
        ok(src, "Chest §e" + Store.key(chest.rows, str(ctx, "name")) + "§7: §f" + chest.items.size()
                + "§7 items, §f" + steps + "§7 steps on §f" + chest.cmds.size()
                + "§7 slots, §f" + chest.prices.size() + "§7 priced slots.");
        return 1;
    }

    private static int chestDelete(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        int rows = Store.rowsOf(str(ctx, "size"));
        // An invalid size short-circuits before remove, so no entry is touched. Steps elsewhere
        // that name this chest are left as they are.
        if (rows < 0 || Store.chests.remove(Store.key(rows, str(ctx, "name"))) == null) {
            return fail(src, "No such chest.");
        }
        Store.saveChests();
        ok(src, "Chest deleted.");
        return 1;
    }

    /**
     * Old and new keys are built with the same rows, so a copy or rename keeps the size. Items are
     * duplicated with Gson's JsonElement.deepCopy, steps through Step.copy, and price values are
     * copied into a new map. The target key must be free, checked before the copy is stored.
     */
    private static int chestCopy(CommandContext<class_2168> ctx, boolean rename) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        int rows = Store.rowsOf(str(ctx, "size"));
        if (rows < 0) return fail(src, "Size must be \"large\" or \"small\".");
        String name = Store.key(rows, str(ctx, "name"));
        String nw = Store.key(rows, str(ctx, "new"));
        Store.Chest original = Store.chests.get(name);
        if (original == null) return fail(src, "No such chest.");
        if (Store.chests.containsKey(nw)) return fail(src, "That name is already used.");
        Store.Chest copy = new Store.Chest();
        copy.rows = original.rows;
        for (var e : original.items.entrySet()) copy.items.put(e.getKey(), e.getValue().deepCopy());
        copy.prices.putAll(original.prices);
        for (var e : original.cmds.entrySet()) {
            Store.Cmd nc = new Store.Cmd();
            nc.close = e.getValue().close;
            for (Store.Step s : e.getValue().steps) {
                Store.Step ns = s.copy();
                // On rename, "slot" steps inside the copy that point at the old key are retargeted
                // to the new key. A chest whose own slots refer to itself keeps working.
                if (rename && "slot".equals(ns.type) && name.equals(ns.ref)) ns.ref = nw;
                nc.steps.add(ns);
            }
            copy.cmds.put(e.getKey(), nc);
        }
        Store.chests.put(nw, copy);
        if (rename) {
            // The old key is removed before the other chests are scanned, so the loop below visits
            // every remaining chest, the new copy included.
            Store.chests.remove(name);
            // fix aliases and other chests referencing this room
            boolean aliasTouched = false;
            // Every alias step of type "slot" that points at the old key is moved to the new one.
            // aliasTouched records whether any changed, so saveAliases runs only when needed.
            for (Store.Alias a : Store.aliases.values()) {
                for (Store.Step s : a.steps) {
                    if ("slot".equals(s.type) && name.equals(s.ref)) {
                        s.ref = nw;
                        aliasTouched = true;
                    }
                }
            }
            // Slot steps in every other chest are retargeted the same way, and the saveChests call
            // below persists them.
            for (Store.Chest other : Store.chests.values()) {
                for (Store.Cmd c : other.cmds.values()) {
                    for (Store.Step s : c.steps) {
                        if ("slot".equals(s.type) && name.equals(s.ref)) s.ref = nw;
                    }
                }
            }
            if (aliasTouched) Store.saveAliases();
        }
        // Runs for both copy and rename, and saves every change made to the chests map.
        Store.saveChests();
        ok(src, "Chest §e" + name + "§7 -> §e" + nw);
        return 1;
    }

    // --- chest cmd ---

    private static SuggestionProvider<class_2168> slotStepNames() {
        // Suggests the step names already on the chosen slot, matching the typed prefix regardless
        // of case. Any failure, such as a bad size, an unknown chest or a slot not yet parsed, is
        // caught and gives no suggestions instead of an error.
        return (ctx, b) -> {
            String left = b.getRemainingLowerCase();
            try {
                Store.Chest chest = chestArg(ctx);
                Store.Cmd cmd = chest == null ? null
                        : chest.cmds.get(IntegerArgumentType.getInteger(ctx, "slot") - 1);
                if (cmd != null) {
                    for (Store.Step s : cmd.steps) {
                        if (s.name.toLowerCase().startsWith(left)) b.suggest(s.name);
                    }
                }
            } catch (Exception ignored) {}
            return b.buildFuture();
        };
    }

    private static LiteralArgumentBuilder<class_2168> cmdTree() {
        // The whole cmd branch needs admin. add and addconsole differ only in the console flag.
        // number is a position from 1 to 20 handed to Seq.addStep, and time is a string that
        // Seq.parseTime turns into milliseconds.
        return lit("cmd").requires(OmniCommand::admin)
                .then(arg("size", StringArgumentType.word()).suggests(sizes())
                        .then(arg("name", StringArgumentType.word()).suggests(chestNames(false))
                                .then(lit("add")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .then(arg("step", StringArgumentType.word()).suggests(slotStepNames())
                                                        .then(arg("number", IntegerArgumentType.integer(1, 20))
                                                                .then(arg("time", StringArgumentType.word())
                                                                        .then(arg("command", StringArgumentType.greedyString())
                                                                                .executes(ctx -> cmdAdd(ctx, false))))))))
                                .then(lit("addconsole")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .then(arg("step", StringArgumentType.word()).suggests(slotStepNames())
                                                        .then(arg("number", IntegerArgumentType.integer(1, 20))
                                                                .then(arg("time", StringArgumentType.word())
                                                                        .then(arg("command", StringArgumentType.greedyString())
                                                                                .executes(ctx -> cmdAdd(ctx, true))))))))
                                .then(lit("remove")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .then(arg("step", StringArgumentType.word()).suggests(slotStepNames())
                                                        .executes(OmniCommand::cmdRemove))))
                                .then(lit("settime")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .then(arg("step", StringArgumentType.word()).suggests(slotStepNames())
                                                        .then(arg("time", StringArgumentType.word())
                                                                .executes(OmniCommand::cmdSetTime)))))
                                .then(lit("clear")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .executes(OmniCommand::cmdClearSlot)))
                                .then(lit("list")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .executes(OmniCommand::cmdListSlot)))
                                .then(lit("listall").executes(OmniCommand::cmdListAll))
                                .then(lit("close")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .then(arg("value", BoolArgumentType.bool())
                                                        .executes(OmniCommand::cmdClose))))));
    }

    /**
     * Adds one step to a slot's step list, and the slot's Cmd is created if this is its first
     * step.
     */
    private static int cmdAdd(CommandContext<class_2168> ctx, boolean console) {
        class_2168 src = ctx.getSource();
        Store.Chest chest = chestArg(ctx);
        if (chest == null) return fail(src, "No such chest. Create it first with /omni chest editchest.");
        int slot = IntegerArgumentType.getInteger(ctx, "slot") - 1;
        // The argument allows up to 54 whatever the chest size, so the real bound is rows*9. A
        // 3-row chest has 27 slots; slot 28 becomes index 27 and is rejected.
        if (slot >= chest.rows * 9) return fail(src, "This chest only has " + chest.rows * 9 + " slots.");
        String step = norm(str(ctx, "step"));
        if (!Seq.validStepName(step)) {
            return fail(src, "Step names may only use letters, numbers and _ . + - (max 32).");
        }
        // Seq.parseTime signals a time it cannot use with a negative value. The error text gives
        // the accepted forms.
        long ms = Seq.parseTime(str(ctx, "time"));
        if (ms < 0) {
            return fail(src, "Invalid time \"" + str(ctx, "time") + "\". Use 0, 500ms, 5sec or 2min (max 60min).");
        }
        String cmd = str(ctx, "command").trim();
        // A leading slash is dropped and the rest trimmed again, so "/ say hi" is stored as "say
        // hi". What remains must not be empty.
        if (cmd.startsWith("/")) cmd = cmd.substring(1).trim();
        if (cmd.isEmpty()) return fail(src, "The command is empty.");
        Store.Cmd c = chest.cmds.get(slot);
        boolean fresh = c == null;
        if (fresh) c = new Store.Cmd();
        Store.Step s = new Store.Step();
        s.name = step;
        s.cmd = cmd;
        s.console = console;
        s.delayMs = ms;
        String err = Seq.addStep(c.steps, s, IntegerArgumentType.getInteger(ctx, "number"));
        if (err != null) return fail(src, err);
        // A new Cmd goes into the map only after Seq.addStep has accepted the step, so a rejected
        // step leaves no empty Cmd behind.
        if (fresh) chest.cmds.put(slot, c);
        Store.saveChests();
        // A slot without an item still keeps the step, but the reply carries a warning.
        String itemWarn = chest.items.containsKey(slot) ? ""
                : " §c(warning: this slot has no item, so it cannot be clicked)";
        // indexOf reports where the step actually ended up after addStep placed it, shown
        // one-based.
        ok(src, "Slot §f" + (slot + 1) + "§7 step §f#" + (c.steps.indexOf(s) + 1) + " " + step
                + "§7: wait " + Seq.fmt(ms) + ", then §e/" + cmd
                + "§7 [" + (console ? "console" : "player") + "]" + itemWarn);
        return 1;
    }

    /**
     * Removes one named step. Once the last step is gone, the whole slot entry is dropped, so
     * listall does not show empty slots.
     */
    private static int cmdRemove(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.Chest chest = chestArg(ctx);
        if (chest == null) return fail(src, "No such chest.");
        int slot = IntegerArgumentType.getInteger(ctx, "slot") - 1;
        Store.Cmd c = chest.cmds.get(slot);
        if (c == null || !Seq.removeStep(c.steps, str(ctx, "step"))) {
            return fail(src, "No step named " + str(ctx, "step") + " on that slot.");
        }
        if (c.steps.isEmpty()) chest.cmds.remove(slot);
        Store.saveChests();
        ok(src, "Step removed from slot §f" + (slot + 1) + "§7.");
        return 1;
    }

    /**
     * The step must exist before the time is parsed, so an unknown step is reported even when the
     * time is also bad. Only the delay changes; the name, command and position stay the same.
     */
    private static int cmdSetTime(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.Chest chest = chestArg(ctx);
        if (chest == null) return fail(src, "No such chest.");
        int slot = IntegerArgumentType.getInteger(ctx, "slot") - 1;
        Store.Cmd c = chest.cmds.get(slot);
        Store.Step s = c == null ? null : Seq.find(c.steps, str(ctx, "step"));
        if (s == null) return fail(src, "No step named " + str(ctx, "step") + " on that slot.");
        long ms = Seq.parseTime(str(ctx, "time"));
        if (ms < 0) {
            return fail(src, "Invalid time \"" + str(ctx, "time") + "\". Use 0, 500ms, 5sec or 2min (max 60min).");
        }
        s.delayMs = ms;
        Store.saveChests();
        ok(src, "Step §f" + s.name + "§7 on slot §f" + (slot + 1) + "§7 now waits §f" + Seq.fmt(ms) + "§7.");
        return 1;
    }

    /**
     * Removes the slot's whole Cmd, including every step and its close flag.
     */
    private static int cmdClearSlot(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.Chest chest = chestArg(ctx);
        if (chest == null) return fail(src, "No such chest.");
        int slot = IntegerArgumentType.getInteger(ctx, "slot") - 1;
        if (chest.cmds.remove(slot) == null) return fail(src, "That slot has no commands.");
        Store.saveChests();
        ok(src, "Slot §f" + (slot + 1) + "§7 cleared.");
        return 1;
    }

    /**
     * Prints the slot header with a marker when the slot closes the chest, then numbers the steps
     * one-based with their delay and Seq.describe text.
     */
    private static void printSlot(class_2168 src, int slot, Store.Cmd c) {
        line(src, "§8Slot " + (slot + 1) + (c.close ? " §7[closes chest]" : "") + ":");
        int i = 1;
        for (Store.Step s : c.steps) {
            line(src, "  §8" + i++ + ". §f" + s.name + " §7(+" + Seq.fmt(s.delayMs)
                    + ") §e" + Seq.describe(s));
        }
    }

    /**
     * Returns the number of steps on that slot, or 0 through fail when the slot has none.
     */
    private static int cmdListSlot(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.Chest chest = chestArg(ctx);
        if (chest == null) return fail(src, "No such chest.");
        int slot = IntegerArgumentType.getInteger(ctx, "slot") - 1;
        Store.Cmd c = chest.cmds.get(slot);
        if (c == null) return fail(src, "That slot has no commands.");
        printSlot(src, slot, c);
        return c.steps.size();
    }

    /**
     * Prints every slot that has commands and returns how many slots that is.
     */
    private static int cmdListAll(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.Chest chest = chestArg(ctx);
        if (chest == null) return fail(src, "No such chest.");
        if (chest.cmds.isEmpty()) return fail(src, "This chest has no commands.");
        for (var e : chest.cmds.entrySet()) printSlot(src, e.getKey(), e.getValue());
        return chest.cmds.size();
    }

    /**
     * Needs an existing Cmd, so the close flag can only be set on a slot that already has at least
     * one step.
     */
    private static int cmdClose(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.Chest chest = chestArg(ctx);
        if (chest == null) return fail(src, "No such chest.");
        int slot = IntegerArgumentType.getInteger(ctx, "slot") - 1;
        Store.Cmd c = chest.cmds.get(slot);
        if (c == null) return fail(src, "That slot has no commands.");
        c.close = BoolArgumentType.getBool(ctx, "value");
        Store.saveChests();
        ok(src, "Slot §f" + (slot + 1) + "§7 closes the chest on click: §f" + c.close);
        return 1;
    }

    // --- chest price (server shop) ---

    private static LiteralArgumentBuilder<class_2168> priceTree() {
        // The whole price branch needs admin. Prices are longs from 1 to 1_000_000_000_000, so
        // zero and negative prices are refused before priceSet runs.
        return lit("price").requires(OmniCommand::admin)
                .then(arg("size", StringArgumentType.word()).suggests(sizes())
                        .then(arg("name", StringArgumentType.word()).suggests(chestNames(false))
                                .then(lit("set")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .then(arg("price",
                                                        LongArgumentType.longArg(1L, 1_000_000_000_000L))
                                                        .executes(OmniCommand::priceSet))))
                                .then(lit("clear")
                                        .then(arg("slot", IntegerArgumentType.integer(1, 54))
                                                .executes(OmniCommand::priceClear)))
                                .then(lit("list").executes(OmniCommand::priceList))));
    }

    /**
     * Stores or overwrites the price for one slot, bound-checked against rows*9 as in cmdAdd. The
     * reply formats the amount with Settings.money. It also warns when the slot has no item and
     * when the slot also has commands.
     */
    private static int priceSet(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.Chest chest = chestArg(ctx);
        if (chest == null) return fail(src, "No such chest.");
        int slot = IntegerArgumentType.getInteger(ctx, "slot") - 1;
        if (slot >= chest.rows * 9) {
            return fail(src, "This chest only has " + chest.rows * 9 + " slots.");
        }
        long price = LongArgumentType.getLong(ctx, "price");
        chest.prices.put(slot, price);
        Store.saveChests();
        ok(src, "Slot §f" + (slot + 1) + "§7 now sells for §6" + Settings.money(price) + "§7."
                + (chest.items.containsKey(slot) ? ""
                        : " §c(warning: this slot has no item)")
                + (chest.cmds.containsKey(slot)
                        ? " §e(this slot has commands, and commands win over the price)" : ""));
        return 1;
    }

    /**
     * Fails when the slot had no price, and saves only when a price was actually removed.
     */
    private static int priceClear(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.Chest chest = chestArg(ctx);
        if (chest == null) return fail(src, "No such chest.");
        int slot = IntegerArgumentType.getInteger(ctx, "slot") - 1;
        if (chest.prices.remove(slot) == null) return fail(src, "That slot has no price.");
        Store.saveChests();
        ok(src, "Price of slot §f" + (slot + 1) + "§7 removed.");
        return 1;
    }

    /**
     * Prints each priced slot one-based with its formatted amount and returns the number of priced
     * slots.
     */
    private static int priceList(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.Chest chest = chestArg(ctx);
        if (chest == null) return fail(src, "No such chest.");
        if (chest.prices.isEmpty()) return fail(src, "This chest has no priced slots.");
        for (var e : chest.prices.entrySet()) {
            line(src, "§8Slot " + (e.getKey() + 1) + ": §6" + Settings.money(e.getValue()));
        }
        return chest.prices.size();
    }
}
