/*
 * Builds the Brigadier trees for the eco and market subcommands and holds every handler they
 * dispatch to. Each handler reads its arguments from the CommandContext and usually calls
 * Store.ensure first. It then checks its inputs, hands the actual change to Eco, Market, Settings
 * or MarketGui, saves what it touched and replies through OmniCommand.ok, line or fail. Player
 * names typed by users go through resolve, which prefers an online player and falls back to known
 * Eco accounts. Handlers return 1 or a count of lines shown on success, and pass on whatever
 * OmniCommand.fail returns on failure. All mutable state lives in those other classes; this one
 * keeps only constants.
 */
package com.example.omni_tools;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The marketplace commands: /omni eco and /omni market.
 *
 * /omni market sell is price-first (/omni market sell 500 64). Console usage
 * of the personal verbs fails with a clear message.
 *
 * Operator commands are guarded with OmniCommand::admin.
 */
final class MarketCmd {
    /**
     * Upper bound for every money argument in both trees and for the maxprice setting. At one
     * trillion it leaves ample room in a long for price * taxPercent (at most 10^14) in sellHand.
     */
    private static final long MAX_MONEY = 1_000_000_000_000L;

    /**
     * Static helpers only, so no instances are made.
     */
    private MarketCmd() {}

    // ============================== shared ==============================

    private static final class Who {
        /**
         * The key that Eco balances, stored notices and listing limits are looked up by; name is
         * used only in messages.
         */
        final UUID id;
        final String name;

        Who(UUID id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** online first (current name), then the known accounts by name */
    private static Who resolve(MinecraftServer server, String name) {
        class_3222 online = Mc.playerByName(server, name);
        if (online != null) return new Who(Mc.uuid(online), Mc.nameOf(online));
        // Eco.find matches on the stored account name, so an offline player is found only if they
        // already have an account.
        Map.Entry<UUID, Eco.Account> cached = Eco.find(name);
        if (cached != null) return new Who(cached.getKey(), cached.getValue().name);
        // Every caller turns null into an "Unknown player" failure before doing anything else.
        return null;
    }

    private static SuggestionProvider<class_2168> playerNames() {
        return (ctx, b) -> {
            // getRemainingLowerCase lowercases the typed prefix and each candidate is lowercased
            // too. Matching therefore ignores case, while the suggestion keeps the name's own
            // spelling.
            String start = b.getRemainingLowerCase();
            // The try covers only the online players. If the source has no server, the exception
            // is swallowed and account names are still offered by the loop below.
            try {
                for (class_3222 sp : Mc.online(ctx.getSource().method_9211())) {
                    String name = Mc.nameOf(sp);
                    if (name.toLowerCase(Locale.ROOT).startsWith(start)) b.suggest(name);
                }
            } catch (Exception ignored) {
                // no server in this context - best effort only
            }
            // Accounts with an empty name are skipped because there is nothing to offer. An online
            // player who also has an account can be offered by both loops.
            for (Eco.Account acc : Eco.accounts.values()) {
                if (!acc.name.isEmpty() && acc.name.toLowerCase(Locale.ROOT).startsWith(start)) b.suggest(acc.name);
            }
            return b.buildFuture();
        };
    }

    private static SuggestionProvider<class_2168> marketNames() {
        return (c, b) -> {
            String start = b.getRemainingLowerCase();
            // Stored market names are compared as they are against the lowercased prefix. Names
            // added through adminCreate pass a lowercase-only pattern, so they can match.
            for (String m : Market.markets) if (m.startsWith(start)) b.suggest(m);
            return b.buildFuture();
        };
    }

    /** listing ids, optionally only the caller's own listings */
    private static SuggestionProvider<class_2168> listingIds(boolean ownOnly) {
        return (ctx, b) -> {
            String start = b.getRemainingLowerCase();
            try {
                // With ownOnly set, a non-player source makes method_9207 throw and the catch
                // leaves no suggestions. Without it, me stays null and every listing id is a
                // candidate.
                UUID me = ownOnly ? Mc.uuid(ctx.getSource().method_9207()) : null;
                for (Market.Listing listing : Market.listings.values()) {
                    if (me != null && !listing.seller.equals(me)) continue;
                    if (listing.id.startsWith(start)) b.suggest(listing.id);
                }
            } catch (Exception ignored) {
                // no player - the id is just typed by hand
            }
            return b.buildFuture();
        };
    }

    /**
     * Shared by the key suggestions and the unknown-key failure in adminSet, so both list the same
     * keys. A key added here also needs its own case in adminSet.
     */
    private static final String[] SET_KEYS = {"tax", "fee", "minprice", "maxprice", "maxlistings", "duration", "confirm", "currency"};

    private static SuggestionProvider<class_2168> setKeys() {
        return (c, b) -> {
            String start = b.getRemainingLowerCase();
            for (String k : SET_KEYS) if (k.startsWith(start)) b.suggest(k);
            return b.buildFuture();
        };
    }

    /** counts the command as activity */
    private static void touch(class_2168 src) {
        Ticker.touch(src.method_9211());
    }

    /** a message the player reads live if they are online, otherwise a stored notice */
    private static void tellOrNotice(MinecraftServer server, Who who, String text) {
        // The live path needs the recipient online by UUID. Otherwise the text is kept as a
        // Market.Notice stamped with the recipient and the current time.
        class_3222 online = Mc.playerByUuid(server, who.id);
        if (online != null) {
            Mc.tell(online, "\u00a78[\u00a7bOmni\u00a78] \u00a77" + text);
            return;
        }
        Market.Notice note = new Market.Notice();
        note.to = who.id;
        note.text = text;
        note.time = System.currentTimeMillis();
        Market.notices.add(note);
        // cap to 100 notices per player by dropping the oldest one
        int entries = 0;
        for (Market.Notice entry : Market.notices) if (entry.to.equals(who.id)) entries++;
        // Counting happens after the add, so a player already at NOTICE_MAX goes one over and
        // loses exactly one entry. The entry removed is the first match the iterator reaches,
        // which is the earliest added when the collection keeps insertion order.
        if (entries > Market.NOTICE_MAX) {
            Iterator<Market.Notice> it = Market.notices.iterator();
            while (it.hasNext()) if (it.next().to.equals(who.id)) {
                it.remove();
                break;
            }
        }
        // Only the stored-notice path saves; the live path returns earlier and changes nothing on
        // disk.
        Market.save();
    }

    private static String ago(long time) {
        // A timestamp in the future gives a negative difference, which is clamped to 0 seconds.
        // Each unit runs up to 90 (hours up to 48) before the next is used, and all divisions
        // truncate. For example, 150 s gives "2m ago", 5400 s gives m = 90 and so "1h ago", and 48
        // hours gives "2d ago".
        long s = Math.max(0, (System.currentTimeMillis() - time) / 1000);
        if (s < 90) return s + "s ago";
        long m = s / 60;
        if (m < 90) return m + "m ago";
        long h = m / 60;
        if (h < 48) return h + "h ago";
        return (h / 24) + "d ago";
    }

    // ============================== /omni eco ==============================

    static LiteralArgumentBuilder<class_2168> ecoTree() {
        // Brigadier enforces the number ranges before any handler runs: pay, give and take accept
        // 1 to MAX_MONEY, set accepts 0 to MAX_MONEY and top pages run 1 to 1000. The give, take,
        // set and reset verbs carry requires(OmniCommand::admin), so a source that fails the check
        // cannot use them.
        return OmniCommand.lit("eco")
                .then(OmniCommand.lit("balance")
                        .executes(ctx -> balance(ctx, null))
                        .then(OmniCommand.arg("player", StringArgumentType.word())
                                .suggests(playerNames())
                                .executes(ctx -> balance(ctx, OmniCommand.str(ctx, "player")))))
                .then(OmniCommand.lit("pay")
                        .then(OmniCommand.arg("player", StringArgumentType.word())
                                .suggests(playerNames())
                                .then(OmniCommand.arg("amount", LongArgumentType.longArg(1, MAX_MONEY))
                                        .executes(MarketCmd::pay))))
                .then(OmniCommand.lit("top")
                        .executes(ctx -> top(ctx, 1))
                        .then(OmniCommand.arg("page", IntegerArgumentType.integer(1, 1000))
                                .executes(ctx -> top(ctx, IntegerArgumentType.getInteger(ctx, "page")))))
                .then(OmniCommand.lit("give").requires(OmniCommand::admin)
                        .then(OmniCommand.arg("player", StringArgumentType.word())
                                .suggests(playerNames())
                                .then(OmniCommand.arg("amount", LongArgumentType.longArg(1, MAX_MONEY))
                                        .executes(ctx -> adminEco(ctx, "give")))))
                .then(OmniCommand.lit("take").requires(OmniCommand::admin)
                        .then(OmniCommand.arg("player", StringArgumentType.word())
                                .suggests(playerNames())
                                .then(OmniCommand.arg("amount", LongArgumentType.longArg(1, MAX_MONEY))
                                        .executes(ctx -> adminEco(ctx, "take")))))
                .then(OmniCommand.lit("set").requires(OmniCommand::admin)
                        .then(OmniCommand.arg("player", StringArgumentType.word())
                                .suggests(playerNames())
                                .then(OmniCommand.arg("amount", LongArgumentType.longArg(0, MAX_MONEY))
                                        .executes(ctx -> adminEco(ctx, "set")))))
                .then(OmniCommand.lit("reset").requires(OmniCommand::admin)
                        .then(OmniCommand.arg("player", StringArgumentType.word())
                                .suggests(playerNames())
                                .executes(ctx -> adminEco(ctx, "reset"))));
    }

    private static int balance(CommandContext<class_2168> ctx, String name) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        MinecraftServer server = src.method_9211();
        touch(src);
        // The no-name form needs a player. method_9207 throws for the console, which gets a hint
        // to name a player instead.
        if (name == null) {
            class_3222 sp;
            try {
                sp = src.method_9207();
            } catch (CommandSyntaxException e) {
                return OmniCommand.fail(src, "The console has no balance. Use /omni eco balance <player>.");
            }
            // The caller's own balance is read through Eco.account with their current UUID and
            // name. Another player's balance goes through resolve and Eco.bal by UUID.
            Eco.Account acc = Eco.account(Mc.uuid(sp), Mc.nameOf(sp));
            OmniCommand.ok(src, "Your balance: \u00a76" + Settings.money(acc.bal));
            return 1;
        }
        Who who = resolve(server, name);
        if (who == null) return OmniCommand.fail(src, "Unknown player: " + name);
        OmniCommand.ok(src, "\u00a7e" + who.name + "\u00a77 has \u00a76" + Settings.money(Eco.bal(who.id)));
        return 1;
    }

    private static int pay(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        MinecraftServer server = src.method_9211();
        touch(src);
        class_3222 sp;
        try {
            sp = src.method_9207();
        } catch (CommandSyntaxException e) {
            return OmniCommand.fail(src, "Only players can pay. Operators can use /omni eco give.");
        }
        // The target may be offline, as long as resolve finds an Eco account under that name.
        Who who = resolve(server, OmniCommand.str(ctx, "player"));
        if (who == null) return OmniCommand.fail(src, "Unknown player: " + OmniCommand.str(ctx, "player")
                + ". They must have joined the server before.");
        UUID me = Mc.uuid(sp);
        // Compared by UUID, so any name that resolves to the caller's own account is refused.
        if (who.id.equals(me)) return OmniCommand.fail(src, "You cannot pay yourself.");
        long amount = LongArgumentType.getLong(ctx, "amount");
        // Repeats the argument's minimum of 1 inside the handler.
        if (amount < 1) return OmniCommand.fail(src, "The amount must be at least 1.");
        // Both limits are checked before any money moves. With 100 on hand, paying 150 fails here.
        // A recipient at 900 with maxBalance 1000 cannot be paid 200.
        if (Eco.bal(me) < amount) return OmniCommand.fail(src, "You only have " + Settings.money(Eco.bal(me)) + ".");
        if (Eco.bal(who.id) + amount > Settings.maxBalance) {
            return OmniCommand.fail(src, who.name + " cannot hold that much money.");
        }
        // Take and add run back to back after all the checks, and a single Eco.save then writes
        // both sides.
        Eco.take(me, Mc.nameOf(sp), amount);
        Eco.add(who.id, who.name, amount);
        Eco.save();
        OmniCommand.ok(src, "You paid \u00a7e" + who.name + " \u00a76" + Settings.money(amount) + "\u00a77. New balance: \u00a76" + Settings.money(Eco.bal(me)));
        // the recipient gets a live message or a stored notice
        tellOrNotice(server, who, "\u00a7e" + Mc.nameOf(sp) + "\u00a77 paid you \u00a76" + Settings.money(amount) + "\u00a77.");
        return 1;
    }

    private static int top(CommandContext<class_2168> ctx, int page) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        // Eco.top is asked for exactly as many leading entries as the page needs. For page 3 it
        // fetches 30, start is 20, and rows 21 to 30 are printed with rank i + 1. If the list ends
        // before start, as with fewer than 21 accounts on page 3, the page is reported as empty.
        List<Map.Entry<UUID, Eco.Account>> list = Eco.top(page * 10);
        int start = (page - 1) * 10;
        if (start >= list.size()) return OmniCommand.fail(src, "There is nothing on that page.");
        OmniCommand.ok(src, "Richest players (page " + page + "):");
        for (int i = start; i < list.size(); i++) {
            Eco.Account acc = list.get(i).getValue();
            // An account with an empty name is shown as "?".
            OmniCommand.line(src, "\u00a78" + (i + 1) + ". \u00a7e" + (acc.name.isEmpty() ? "?" : acc.name)
                    + " \u00a77- \u00a76" + Settings.money(acc.bal));
        }
        // Returns the number of rows printed, which is below 10 on a short last page.
        return list.size() - start;
    }

    private static int adminEco(CommandContext<class_2168> ctx, String op) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        MinecraftServer server = src.method_9211();
        Who who = resolve(server, OmniCommand.str(ctx, "player"));
        if (who == null) return OmniCommand.fail(src, "Unknown player: " + OmniCommand.str(ctx, "player")
                + ". They must have joined the server before.");
        // reset has no amount argument, so it uses Settings.startingBalance. It then falls into
        // the default branch together with set, which writes the amount directly.
        long amount = op.equals("reset") ? Settings.startingBalance : LongArgumentType.getLong(ctx, "amount");
        switch (op) {
            case "give" -> {
                // give respects maxBalance the way pay does. set and reset are not checked against
                // it here, although the argument range still caps set at MAX_MONEY.
                if (Eco.bal(who.id) + amount > Settings.maxBalance) {
                    return OmniCommand.fail(src, "That would go over the maximum balance ("
                            + Settings.money(Settings.maxBalance) + ").");
                }
                Eco.add(who.id, who.name, amount);
            }
            case "take" -> {
                // A false result from Eco.take is reported as the player not holding enough, and
                // set is named as the way to go lower.
                if (!Eco.take(who.id, who.name, amount)) {
                    return OmniCommand.fail(src, who.name + " only has " + Settings.money(Eco.bal(who.id)) + ". Use set to go lower.");
                }
            }
            default -> Eco.set(who.id, who.name, amount);
        }
        Eco.save();
        OmniCommand.ok(src, "\u00a7e" + who.name + "\u00a77 now has \u00a76" + Settings.money(Eco.bal(who.id)) + "\u00a77.");
        // The target hears about the change only if online. Unlike pay, no stored notice is kept
        // for an offline player.
        class_3222 online = Mc.playerByUuid(server, who.id);
        if (online != null) {
            Mc.tell(online, "\u00a78[\u00a7bOmni\u00a78] \u00a77Your balance is now \u00a76" + Settings.money(Eco.bal(who.id)) + "\u00a77.");
        }
        return 1;
    }

    // ============================== /omni market ==============================

    static LiteralArgumentBuilder<class_2168> marketTree() {
        // The bare market command and open without a name both browse Market.MAIN. A named market
        // goes through Store.norm first so the lookup in open matches stored names. sell alone
        // opens a menu, sell <price> lists the whole held stack, and sell <price> <amount> lists 1
        // to 99 of it. price and cancel suggest only the caller's own listings, while remove
        // suggests all of them. Every verb from list onward requires OmniCommand::admin.
        return OmniCommand.lit("market")
                .executes(ctx -> open(ctx, Market.MAIN))
                .then(OmniCommand.lit("open")
                        .executes(ctx -> open(ctx, Market.MAIN))
                        .then(OmniCommand.arg("market", StringArgumentType.word())
                                .suggests(marketNames())
                                .executes(ctx -> open(ctx, Store.norm(OmniCommand.str(ctx, "market"))))))
                .then(OmniCommand.lit("search")
                        .then(OmniCommand.arg("text", StringArgumentType.greedyString())
                                .executes(MarketCmd::search)))
                .then(OmniCommand.lit("seller")
                        .then(OmniCommand.arg("name", StringArgumentType.word())
                                .suggests(playerNames())
                                .executes(MarketCmd::seller)))
                .then(OmniCommand.lit("sell")
                        .executes(MarketCmd::sellGui)
                        .then(OmniCommand.arg("price", LongArgumentType.longArg(1, MAX_MONEY))
                                .executes(ctx -> sellHand(ctx, false))
                                .then(OmniCommand.arg("amount", IntegerArgumentType.integer(1, 99))
                                        .executes(ctx -> sellHand(ctx, true)))))
                .then(OmniCommand.lit("mine").executes(MarketCmd::mine))
                .then(OmniCommand.lit("claim").executes(MarketCmd::claim))
                .then(OmniCommand.lit("history").executes(MarketCmd::history))
                .then(OmniCommand.lit("price")
                        .then(OmniCommand.arg("id", StringArgumentType.word())
                                .suggests(listingIds(true))
                                .then(OmniCommand.arg("price", LongArgumentType.longArg(1, MAX_MONEY))
                                        .executes(MarketCmd::price))))
                .then(OmniCommand.lit("cancel")
                        .then(OmniCommand.arg("id", StringArgumentType.word())
                                .suggests(listingIds(true))
                                .executes(MarketCmd::cancel)))
                // operator verbs from here on
                .then(OmniCommand.lit("list").requires(OmniCommand::admin)
                        .executes(ctx -> adminList(ctx, null))
                        .then(OmniCommand.arg("player", StringArgumentType.word())
                                .suggests(playerNames())
                                .executes(ctx -> adminList(ctx, OmniCommand.str(ctx, "player")))))
                .then(OmniCommand.lit("remove").requires(OmniCommand::admin)
                        .then(OmniCommand.arg("id", StringArgumentType.word())
                                .suggests(listingIds(false))
                                .executes(MarketCmd::adminRemove)))
                .then(OmniCommand.lit("log").requires(OmniCommand::admin)
                        .executes(ctx -> adminLog(ctx, 10))
                        .then(OmniCommand.arg("n", IntegerArgumentType.integer(1, 50))
                                .executes(ctx -> adminLog(ctx, IntegerArgumentType.getInteger(ctx, "n")))))
                .then(OmniCommand.lit("create").requires(OmniCommand::admin)
                        .then(OmniCommand.arg("name", StringArgumentType.word())
                                .executes(MarketCmd::adminCreate)))
                .then(OmniCommand.lit("delete").requires(OmniCommand::admin)
                        .then(OmniCommand.arg("name", StringArgumentType.word())
                                .suggests(marketNames())
                                .executes(MarketCmd::adminDelete)))
                .then(OmniCommand.lit("blacklist").requires(OmniCommand::admin)
                        .then(OmniCommand.lit("add")
                                .then(OmniCommand.arg("item", StringArgumentType.greedyString())
                                        .executes(ctx -> blacklist(ctx, "add"))))
                        .then(OmniCommand.lit("remove")
                                .then(OmniCommand.arg("item", StringArgumentType.greedyString())
                                        .executes(ctx -> blacklist(ctx, "remove"))))
                        .then(OmniCommand.lit("list")
                                .executes(ctx -> blacklist(ctx, "list"))))
                .then(OmniCommand.lit("set").requires(OmniCommand::admin)
                        .then(OmniCommand.arg("key", StringArgumentType.word())
                                .suggests(setKeys())
                                .then(OmniCommand.arg("value", StringArgumentType.greedyString())
                                        .executes(MarketCmd::adminSet))))
                .then(OmniCommand.lit("settings").requires(OmniCommand::admin)
                        .executes(MarketCmd::adminSettings))
                .then(OmniCommand.lit("limit").requires(OmniCommand::admin)
                        .then(OmniCommand.arg("player", StringArgumentType.word())
                                .suggests(playerNames())
                                .then(OmniCommand.arg("value", StringArgumentType.word())
                                        .executes(MarketCmd::adminLimit))))
                .then(OmniCommand.lit("sweep").requires(OmniCommand::admin)
                        .executes(MarketCmd::adminSweep));
    }

    /**
     * Sends the failure message itself and returns null, so each caller simply returns 0 without a
     * second message. Used by the verbs that need a player rather than the console.
     */
    private static class_3222 player(class_2168 src) {
        try {
            return src.method_9207();
        } catch (CommandSyntaxException e) {
            OmniCommand.fail(src, "Only players can use this command.");
            return null;
        }
    }

    // ---- browsing ----

    private static int open(CommandContext<class_2168> ctx, String market) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        class_3222 sp = player(src);
        if (sp == null) return 0;
        // Existence is checked before touch, so a mistyped market name does not count as activity.
        if (!Market.markets.contains(market)) return OmniCommand.fail(src, "That market does not exist.");
        touch(src);
        // Each view starts from a fresh MarketGui.State. Only the field for the verb is set:
        // market here, search or sellerName in the next two handlers.
        MarketGui.State st = new MarketGui.State();
        st.market = market;
        // A null from openBrowse means the screen was not built; the player is pointed to the
        // server log for details.
        if (MarketGui.openBrowse(src.method_9211(), sp, st) == null) {
            return OmniCommand.fail(src, "Could not open the market (see logs\\latest.log).");
        }
        return 1;
    }

    private static int search(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        class_3222 sp = player(src);
        if (sp == null) return 0;
        touch(src);
        MarketGui.State st = new MarketGui.State();
        // Trimmed and lowercased once here. The greedy argument keeps inner spaces, so a
        // multi-word search is passed whole.
        st.search = OmniCommand.str(ctx, "text").trim().toLowerCase(Locale.ROOT);
        if (MarketGui.openBrowse(src.method_9211(), sp, st) == null) {
            return OmniCommand.fail(src, "Could not open the market (see logs\\latest.log).");
        }
        return 1;
    }

    private static int seller(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        class_3222 sp = player(src);
        if (sp == null) return 0;
        touch(src);
        MarketGui.State st = new MarketGui.State();
        // The name is stored as typed and is not passed through resolve, so it is not checked
        // against known players here.
        st.sellerName = OmniCommand.str(ctx, "name");
        if (MarketGui.openBrowse(src.method_9211(), sp, st) == null) {
            return OmniCommand.fail(src, "Could not open the market (see logs\\latest.log).");
        }
        return 1;
    }

    // ---- selling ----

    private static int sellGui(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        class_3222 sp = player(src);
        if (sp == null) return 0;
        touch(src);
        // Same null-on-failure convention as the browse views.
        if (MarketGui.openSell(src.method_9211(), sp, new MarketGui.State()) == null) {
            return OmniCommand.fail(src, "Could not open the sell menu (see logs\\latest.log).");
        }
        return 1;
    }

    private static int sellHand(CommandContext<class_2168> ctx, boolean hasAmount) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        class_3222 sp = player(src);
        if (sp == null) return 0;
        touch(src);
        MinecraftServer server = src.method_9211();
        class_1799 hand = Mc.mainHand(sp);
        // An empty hand is refused before the count or name is read from the stack.
        if (Mc.empty(hand)) return OmniCommand.fail(src, "You are not holding anything to sell.");
        // Without an amount argument the whole held count is listed; a given amount comes from the
        // argument, bounded 1 to 99.
        int amount = hasAmount ? IntegerArgumentType.getInteger(ctx, "amount") : Mc.count(hand);
        long price = LongArgumentType.getLong(ctx, "price");
        // Built before Market.sell runs, so the label describes the stack as held when the command
        // started.
        String label = Mc.itemName(hand) + (amount > 1 ? " x" + amount : "");
        // Listings made by command always go to Market.MAIN. A non-null result is an error text
        // ready to show.
        String err = Market.sell(server, sp, hand, amount, price, Market.MAIN);
        if (err != null) return OmniCommand.fail(src, err);
        // Only the tax is taken off here, and integer division rounds it down in the seller's
        // favour. Price 500 at 5 % gives 500 - 2500 / 100 = 475. Price 30 at 5 % gives 30 - 150 /
        // 100 = 29.
        long afterTax = price - price * Settings.taxPercent / 100;
        OmniCommand.ok(src, "Listed \u00a7f" + label + "\u00a77 for \u00a76" + Settings.money(price)
                + "\u00a77. You will receive \u00a76" + Settings.money(afterTax) + "\u00a77 when it sells."
                + " Browse with \u00a7e/" + Settings.cmd("market") + "\u00a77.");
        Mc.sound(server, sp, "minecraft:entity.experience_orb.pickup");
        return 1;
    }

    // ---- your corner of the market ----

    private static int mine(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        class_3222 sp = player(src);
        if (sp == null) return 0;
        touch(src);
        // openMine and openClaim follow the same null-on-failure convention as the browse views.
        if (MarketGui.openMine(src.method_9211(), sp, new MarketGui.State()) == null) {
            return OmniCommand.fail(src, "Could not open the menu (see logs\\latest.log).");
        }
        return 1;
    }

    private static int claim(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        class_3222 sp = player(src);
        if (sp == null) return 0;
        touch(src);
        // Opens the claim view from a fresh state.
        if (MarketGui.openClaim(src.method_9211(), sp, new MarketGui.State()) == null) {
            return OmniCommand.fail(src, "Could not open the menu (see logs\\latest.log).");
        }
        return 1;
    }

    private static int history(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        class_3222 sp = player(src);
        if (sp == null) return 0;
        UUID me = Mc.uuid(sp);
        int shown = 0;
        // Walks Market.history from its last element backwards, keeps only the caller's sales and
        // stops after 10. If entries are appended as sales happen, the newest are shown first.
        for (int i = Market.history.size() - 1; i >= 0 && shown < 10; i--) {
            Market.Sale sale = Market.history.get(i);
            if (!sale.seller.equals(me)) continue;
            // The heading is printed on the first match only, so a player with no sales sees
            // nothing but the failure below.
            if (shown == 0) OmniCommand.ok(src, "Your last sales:");
            // The count is shown only above 1 and the tax only when positive; ago turns the sale
            // time into a short relative age.
            OmniCommand.line(src, "\u00a78#" + sale.id + " \u00a7f" + Market.pretty(sale.itemId)
                    + (sale.count > 1 ? " x" + sale.count : "") + " \u00a77for \u00a76" + Settings.money(sale.price)
                    + (sale.tax > 0 ? " \u00a78(tax " + Settings.money(sale.tax) + ")" : "")
                    + " \u00a77to \u00a7e" + sale.buyerName + " \u00a78" + ago(sale.time));
            shown++;
        }
        if (shown == 0) return OmniCommand.fail(src, "You have not sold anything yet.");
        // Returns how many sales were listed, at most 10.
        return shown;
    }

    private static int price(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        class_3222 sp = player(src);
        if (sp == null) return 0;
        String id = OmniCommand.str(ctx, "id");
        long price = LongArgumentType.getLong(ctx, "price");
        // Market.setPrice receives the id, the new price and whether the source passes
        // OmniCommand.admin, and returns an error text or null.
        String err = Market.setPrice(sp, id, price, OmniCommand.admin(src));
        if (err != null) return OmniCommand.fail(src, err);
        OmniCommand.ok(src, "Listing \u00a7f#" + id + "\u00a77 now costs \u00a76" + Settings.money(price) + "\u00a77.");
        return 1;
    }

    private static int cancel(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        class_3222 sp = player(src);
        if (sp == null) return 0;
        String id = OmniCommand.str(ctx, "id");
        // Market.cancel gets the same admin flag as in price. The success text names both possible
        // destinations because this handler is not told which one was used.
        String err = Market.cancel(src.method_9211(), sp, id, OmniCommand.admin(src));
        if (err != null) return OmniCommand.fail(src, err);
        OmniCommand.ok(src, "Listing \u00a7f#" + id + "\u00a77 cancelled. The item went back to you (or to your claim box).");
        return 1;
    }

    // ---- operators ----

    private static int adminList(CommandContext<class_2168> ctx, String who) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        int shown = 0;
        for (Market.Listing listing : Market.listings.values()) {
            // Filters on the name stored on each listing, ignoring case, instead of resolving the
            // player. Any stored seller name can be used even when resolve would not find it.
            if (who != null && !listing.sellerName.equalsIgnoreCase(who)) continue;
            if (shown == 0) OmniCommand.ok(src, "Active listings" + (who != null ? " of " + who : "") + ":");
            // The post-increment lets 25 listings print. The next match prints "..." and ends the
            // loop, leaving shown at 26.
            if (shown++ >= 25) {
                OmniCommand.line(src, "\u00a78...");
                break;
            }
            OmniCommand.line(src, "\u00a78#" + listing.id + " \u00a7f" + Market.label(listing.item) + " \u00a77for \u00a76"
                    + Settings.money(listing.price) + " \u00a77by \u00a7e" + listing.sellerName + " \u00a78["
                    + listing.market + ", " + Market.timeLeft(listing.expires) + "]");
        }
        if (shown == 0) return OmniCommand.fail(src, "No listings found.");
        // Returns shown, the number of matches counted up to the cut-off.
        return shown;
    }

    private static int adminRemove(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        // A console source leaves sp null and still removes the listing. The admin flag is passed
        // as true because the verb already requires OmniCommand::admin.
        class_3222 sp = null;
        try {
            sp = src.method_9207();
        } catch (CommandSyntaxException ignored) {
            // from the console - no player
        }
        String err = Market.cancel(src.method_9211(), sp, OmniCommand.str(ctx, "id"), true);
        if (err != null) return OmniCommand.fail(src, err);
        OmniCommand.ok(src, "Listing \u00a7f#" + OmniCommand.str(ctx, "id") + "\u00a77 removed. The item is in the owner's claim box.");
        return 1;
    }

    private static int adminLog(CommandContext<class_2168> ctx, int n) {
        class_2168 src = ctx.getSource();
        // Prints whatever Market.tailLog(n) returns, one chat line each. n is 10 by default and at
        // most 50 by the argument range.
        List<String> lines = Market.tailLog(n);
        if (lines.isEmpty()) return OmniCommand.fail(src, "The market log is empty.");
        for (String line : lines) OmniCommand.line(src, "\u00a78" + line);
        return lines.size();
    }

    private static int adminCreate(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        // Normalised with Store.norm before the pattern check. The pattern then allows 1 to 24
        // characters of lowercase letters, digits, _ and -, so "my_shop" passes and "shop.1" fails
        // on the dot.
        String name = Store.norm(OmniCommand.str(ctx, "name"));
        if (!name.matches("[a-z0-9_-]{1,24}")) {
            return OmniCommand.fail(src, "Market names may only use letters, numbers, _ and - (max 24).");
        }
        // add reports false when the name is already present, which doubles as the duplicate check
        // before saving.
        if (!Market.markets.add(name)) return OmniCommand.fail(src, "That market already exists.");
        Market.save();
        OmniCommand.ok(src, "Market \u00a7e" + name + "\u00a77 created. Open it with /omni market open " + name + ".");
        return 1;
    }

    private static int adminDelete(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        String name = Store.norm(OmniCommand.str(ctx, "name"));
        // The main market is protected, and a market that still has any listing is refused, so no
        // listing is left naming a deleted market.
        if (name.equals(Market.MAIN)) return OmniCommand.fail(src, "The main market cannot be deleted.");
        if (!Market.markets.contains(name)) return OmniCommand.fail(src, "That market does not exist.");
        for (Market.Listing listing : Market.listings.values()) {
            if (listing.market.equals(name)) return OmniCommand.fail(src, "That market still has listings. Remove them first.");
        }
        Market.markets.remove(name);
        Market.save();
        OmniCommand.ok(src, "Market \u00a7e" + name + "\u00a77 deleted.");
        return 1;
    }

    private static int blacklist(CommandContext<class_2168> ctx, String op) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        // list needs no item argument and returns the number of blacklisted entries.
        if (op.equals("list")) {
            if (Settings.blacklist.isEmpty()) return OmniCommand.fail(src, "The blacklist is empty.");
            OmniCommand.ok(src, "Blacklisted items (\u00a7f" + Settings.blacklist.size() + "\u00a77): \u00a7e"
                    + String.join("\u00a77, \u00a7e", Settings.blacklist));
            return Settings.blacklist.size();
        }
        String item = OmniCommand.str(ctx, "item").trim().toLowerCase(Locale.ROOT);
        // The greedy argument can hold spaces, so after trimming anything with an inner space is
        // refused, as is an empty value.
        if (item.isEmpty() || item.contains(" ")) {
            return OmniCommand.fail(src, "Give one item id, for example minecraft:bedrock (a * wildcard is allowed).");
        }
        // A bare id gets the minecraft namespace, so "bedrock" becomes "minecraft:bedrock", while
        // "mymod:thing" is kept as given.
        if (!item.contains(":")) item = "minecraft:" + item;
        // add and remove return false when nothing changes. That becomes the already-present or
        // not-present failure, and no save happens.
        if (op.equals("add")) {
            if (!Settings.blacklist.add(item)) return OmniCommand.fail(src, item + " is already blacklisted.");
        } else if (!Settings.blacklist.remove(item)) {
            return OmniCommand.fail(src, item + " is not on the blacklist.");
        }
        Settings.save();
        OmniCommand.ok(src, "\u00a7e" + item + "\u00a77 " + (op.equals("add") ? "added to" : "removed from") + " the blacklist.");
        return 1;
    }

    private static int adminSet(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        // The key is lowercased, so "TAX" works like "tax". The value is only trimmed, and that
        // trimmed text is what the success message echoes.
        String key = OmniCommand.str(ctx, "key").toLowerCase(Locale.ROOT);
        String raw = OmniCommand.str(ctx, "value").trim();
        // One try covers every numeric parse, so non-numeric text for any number key lands in the
        // NumberFormatException branch. Each case returns before assigning when its value is out
        // of range, so a failure leaves Settings unchanged and unsaved.
        try {
            switch (key) {
                case "tax" -> {
                    int tax = Integer.parseInt(raw);
                    if (tax < 0 || tax > 100) return OmniCommand.fail(src, "Tax must be between 0 and 100.");
                    Settings.taxPercent = tax;
                }
                case "fee" -> {
                    long fee = Long.parseLong(raw);
                    if (fee < 0) return OmniCommand.fail(src, "The fee cannot be negative.");
                    Settings.listingFee = fee;
                }
                case "minprice" -> {
                    long min = Long.parseLong(raw);
                    // minprice and maxprice are each checked against the other's current value, so
                    // this command cannot leave minPrice above maxPrice. With maxPrice at 1000,
                    // minprice 2000 fails; with minPrice at 50, maxprice 20 fails.
                    if (min < 1 || min > Settings.maxPrice) {
                        return OmniCommand.fail(src, "The minimum price must be between 1 and the maximum price.");
                    }
                    Settings.minPrice = min;
                }
                case "maxprice" -> {
                    long max = Long.parseLong(raw);
                    if (max < Settings.minPrice || max > MAX_MONEY) {
                        return OmniCommand.fail(src, "The maximum price must be at least the minimum price.");
                    }
                    Settings.maxPrice = max;
                }
                case "maxlistings" -> {
                    int ml = Integer.parseInt(raw);
                    if (ml < 1 || ml > 1000) return OmniCommand.fail(src, "Max listings must be between 1 and 1000.");
                    Settings.maxListings = ml;
                }
                case "duration" -> {
                    int d = Integer.parseInt(raw);
                    if (d < 1 || d > 8760) return OmniCommand.fail(src, "Duration is in hours (1 to 8760).");
                    Settings.durationHours = d;
                }
                case "confirm" -> {
                    // Only "true" or "false" in any case is accepted, because Boolean.parseBoolean
                    // would read any other text as false.
                    if (!raw.equalsIgnoreCase("true") && !raw.equalsIgnoreCase("false")) {
                        return OmniCommand.fail(src, "Use true or false.");
                    }
                    Settings.confirmPurchase = Boolean.parseBoolean(raw);
                }
                case "currency" -> {
                    // The length limit counts the Java chars of the trimmed value.
                    if (raw.isEmpty() || raw.length() > 4) {
                        return OmniCommand.fail(src, "The currency symbol must be 1 to 4 characters.");
                    }
                    Settings.symbol = raw;
                }
                default -> {
                    return OmniCommand.fail(src, "Unknown key. Use: " + String.join(", ", SET_KEYS));
                }
            }
        } catch (NumberFormatException e) {
            return OmniCommand.fail(src, "\"" + raw + "\" is not a valid number.");
        }
        Settings.save();
        OmniCommand.ok(src, "\u00a7e" + key + "\u00a77 set to \u00a7f" + raw + "\u00a77.");
        return 1;
    }

    private static int adminSettings(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        OmniCommand.ok(src, "Market settings:");
        // Three chat lines read straight from Settings and Market: pricing first, then listing
        // rules, then the market names and the blacklist size.
        OmniCommand.line(src, "\u00a77tax: \u00a7f" + Settings.taxPercent + "%  \u00a77fee: \u00a7f"
                + Settings.money(Settings.listingFee) + "  \u00a77minprice: \u00a7f" + Settings.money(Settings.minPrice)
                + "  \u00a77maxprice: \u00a7f" + Settings.money(Settings.maxPrice));
        OmniCommand.line(src, "\u00a77maxlistings: \u00a7f" + Settings.maxListings + "  \u00a77duration: \u00a7f"
                + Settings.durationHours + "h  \u00a77confirm: \u00a7f" + Settings.confirmPurchase
                + "  \u00a77currency: \u00a7f" + Settings.symbol);
        OmniCommand.line(src, "\u00a77markets: \u00a7e" + String.join("\u00a77, \u00a7e", Market.markets)
                + "  \u00a77blacklisted items: \u00a7f" + Settings.blacklist.size());
        return 1;
    }

    private static int adminLimit(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        Who who = resolve(src.method_9211(), OmniCommand.str(ctx, "player"));
        if (who == null) return OmniCommand.fail(src, "Unknown player: " + OmniCommand.str(ctx, "player"));
        // Lowercased so that "reset" matches in any case; numbers are unaffected.
        String raw = OmniCommand.str(ctx, "value").toLowerCase(Locale.ROOT);
        // Removing the per-player entry makes Settings.maxListings apply again, as the message
        // reports.
        if (raw.equals("reset")) {
            Market.limits.remove(who.id);
            Market.save();
            OmniCommand.ok(src, "\u00a7e" + who.name + "\u00a77 uses the default limit (\u00a7f" + Settings.maxListings + "\u00a77).");
            return 1;
        }
        int n;
        try {
            n = Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            return OmniCommand.fail(src, "Use a number or \"reset\".");
        }
        // 0 is accepted and stored like any other value; the upper bound is the same 1000 used by
        // the maxlistings setting.
        if (n < 0 || n > 1000) return OmniCommand.fail(src, "The limit must be between 0 and 1000.");
        Market.limits.put(who.id, n);
        Market.save();
        OmniCommand.ok(src, "\u00a7e" + who.name + "\u00a77 may now have \u00a7f" + n + "\u00a77 active listings.");
        return 1;
    }

    private static int adminSweep(CommandContext<class_2168> ctx) {
        class_2168 src = ctx.getSource();
        Store.ensure();
        // Market.sweep returns how many expired listings it moved. That count is both reported and
        // returned, so a sweep that moves nothing still replies with a success message.
        int n = Market.sweep(src.method_9211());
        OmniCommand.ok(src, n + " expired listing(s) moved to claim boxes.");
        return n;
    }
}
