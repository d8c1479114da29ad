/*
 * Holds every configurable value as static state: the top-level command names, the economy limits
 * and the market blacklist. load first resets everything through defaults, then overlays what
 * settings.json supplies. It clamps numbers into valid ranges and keeps the default for any value
 * of the wrong type. When the file is absent, load writes the defaults through save instead. save
 * writes the current state in the same JSON layout that load reads. Both methods are synchronized
 * on the class, so the save call inside load re-enters the monitor it already holds.
 */
package com.example.omni_tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Everything that can be configured comes from {@code settings.json} -
 * the command names AND the entire economy system. Missing values fall
 * back to the defaults; if the file does not exist, it is written with
 * the defaults.
 *
 * All command syntax arguments are fixed - only the names change.
 */
final class Settings {

    private Settings() {
    }

    /**
     * Stored in the same directory as the mod's other data and resolved once when the class is
     * initialised.
     */
    static final Path FILE = Store.DIR.resolve("settings.json");

    /** All configurable top-level commands. */
    static final String[] CMD_KEYS = {
            "tpa", "rtp", "duel", "market", "sell", "mylistings", "claim", "balance", "pay", "baltop"
    };

    /** Subcommand name (key) → configured command name (value). */
    static final Map<String, String> names = new LinkedHashMap<>();

    // --- Economy -------------------------------------------------------

    /** Currency symbol in front of all amounts, e.g. "$" or "¤". */
    static String symbol = "$";
    /** Balance a new player starts with. */
    static long startingBalance = 100;
    /** Upper limit of a balance. */
    static long maxBalance = 1_000_000_000_000L;
    /** Fee for creating a market listing. */
    static long listingFee = 0;
    /** Tax on sales in percent. */
    static int taxPercent = 5;
    /** Minimum/maximum price for a listing. */
    static long minPrice = 1;
    /**
     * load raises maxPrice to at least minPrice, so the range is never empty after loading.
     */
    static long maxPrice = 1_000_000_000L;
    /** Maximum number of simultaneous listings per player. */
    static int maxListings = 10;
    /** Duration until a listing expires, in hours (at least 1). */
    static int durationHours = 168;
    /** Whether each purchase has to be confirmed. */
    static boolean confirmPurchase = true;

    /** Item IDs that may not be sold; entries may contain "*" wildcards. */
    static final Set<String> blacklist = new TreeSet<>();

    /**
     * Resets every field to its built-in value; load calls it first so values from an earlier load
     * never survive a reload.
     */
    private static void defaults() {
        names.clear();
        // Each command key maps to itself until the file renames it.
        for (String c : CMD_KEYS) {
            names.put(c, c);
        }
        symbol = "$";
        startingBalance = 100;
        maxBalance = 1_000_000_000_000L;
        listingFee = 0;
        taxPercent = 5;
        minPrice = 1;
        maxPrice = 1_000_000_000;
        maxListings = 10;
        durationHours = 168;
        confirmPurchase = true;
        blacklist.clear();
        // Technical and operator-only items.
        for (String def : new String[]{
                "minecraft:bedrock", "minecraft:barrier", "minecraft:command_block",
                "minecraft:chain_command_block", "minecraft:repeating_command_block",
                "minecraft:command_block_minecart", "minecraft:structure_block",
                "minecraft:structure_void", "minecraft:jigsaw", "minecraft:light",
                "minecraft:debug_stick", "minecraft:knowledge_book", "minecraft:spawner",
                "minecraft:trial_spawner", "minecraft:vault", "minecraft:end_portal_frame"
        }) {
            // These defaults apply only when the file has no blacklist array, since load replaces
            // the whole set otherwise.
            blacklist.add(def);
        }
    }

    static String cmd(String key) {
        // An unknown key falls back to the key itself, so a name is returned even for a key
        // outside CMD_KEYS.
        return names.getOrDefault(key, key);
    }

    // --- Economy helpers -----------------------------------------------

    static String money(long v) {
        // Locale.ROOT grouping uses commas whatever the server locale: money(1234567) gives
        // "$1,234,567" with the default symbol.
        return symbol + String.format(Locale.ROOT, "%,d", v);
    }

    /** true, if the item ID is on the sales blacklist. */
    static boolean blacklisted(String id) {
        // Both the item id and each entry are lowercased, so matching ignores case.
        String lower = id.toLowerCase(Locale.ROOT);
        for (String raw : blacklist) {
            String pattern = raw.toLowerCase(Locale.ROOT);
            if (pattern.contains("*")) {
                // The -1 limit keeps trailing empty parts, so "minecraft:*" splits into
                // "minecraft:" and "" and the star still becomes a trailing ".*".
                String[] parts = pattern.split("\\*", -1);
                StringBuilder re = new StringBuilder();
                for (int i = 0; i < parts.length; i++) {
                    if (i > 0) {
                        re.append(".*");
                    }
                    // Quoting keeps characters such as "." literal, so only the stars act as
                    // wildcards: "*:barrier" becomes ".*" followed by a quoted ":barrier".
                    re.append(Pattern.quote(parts[i]));
                }
                // "*" matches any characters, also across namespaces,
                // e.g. "*:barrier" or "minecraft:*_potion".
                if (lower.matches(re.toString())) {
                    return true;
                }
            } else if (lower.equals(pattern)) {
                return true;
            }
        }
        return false;
    }

    // --- Loading and saving -------------------------------------------

    private static long getLong(JsonObject o, String key, long def) {
        // A missing key and a value Gson cannot convert, such as text where a number is expected,
        // both yield def, so one bad value does not abort the whole load.
        try {
            return o.has(key) ? o.get(key).getAsLong() : def;
        } catch (Exception e) {
            return def;
        }
    }

    private static boolean getBoolean(JsonObject o, String key, boolean def) {
        try {
            return o.has(key) ? o.get(key).getAsBoolean() : def;
        } catch (Exception e) {
            return def;
        }
    }

    private static String getString(JsonObject o, String key, String def) {
        try {
            return o.has(key) ? o.get(key).getAsString() : def;
        } catch (Exception e) {
            return def;
        }
    }

    static synchronized void load() {
        defaults();
        try {
            // On a first start the defaults are written out so the file exists for editing.
            if (!Files.exists(FILE)) {
                save();
                return;
            }
            JsonObject root = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (root.has("commands")) {
                JsonObject cmds = root.getAsJsonObject("commands");
                for (String key : CMD_KEYS) {
                    String configured = getString(cmds, key, key).toLowerCase(Locale.ROOT);
                    // A configured name that fails this pattern is ignored and the default name
                    // stays in names.
                    if (configured.matches("[a-z0-9_-]{1,32}")) {
                        names.put(key, configured);
                    }
                }
            }
            if (root.has("economy")) {
                JsonObject eco = root.getAsJsonObject("economy");
                symbol = getString(eco, "currencySymbol", symbol);
                // A negative starting balance is raised to 0, and maxBalance to at least 1.
                startingBalance = Math.max(0, getLong(eco, "startingBalance", startingBalance));
                maxBalance = Math.max(1, getLong(eco, "maxBalance", maxBalance));
            }
            if (root.has("market")) {
                JsonObject m = root.getAsJsonObject("market");
                listingFee = Math.max(0, getLong(m, "listingFee", listingFee));
                // Clamped to 0..100 before the int cast, so 150 becomes 100 and -5 becomes 0.
                taxPercent = (int) Math.max(0, Math.min(100, getLong(m, "salesTaxPercent", taxPercent)));
                minPrice = Math.max(1, getLong(m, "minPrice", minPrice));
                // Must run after minPrice is set: a maxPrice below minPrice is raised to it, e.g.
                // min 50 and max 10 gives max 50.
                maxPrice = Math.max(minPrice, getLong(m, "maxPrice", maxPrice));
                maxListings = (int) Math.max(1, getLong(m, "maxListingsPerPlayer", maxListings));
                durationHours = (int) Math.max(1, getLong(m, "listingDurationHours", durationHours));
                confirmPurchase = getBoolean(m, "confirmPurchase", confirmPurchase);
                if (m.has("blacklist")) {
                    // A blacklist in the file replaces the default list entirely instead of adding
                    // to it, so an empty array clears it.
                    blacklist.clear();
                    for (JsonElement e : m.getAsJsonArray("blacklist")) {
                        blacklist.add(e.getAsString().toLowerCase(Locale.ROOT));
                    }
                }
            }
        } catch (Exception e) {
            // Values applied before the failure stay in place, and the rest keep their defaults.
            Mc.LOG.error("settings.json could not be read, using defaults", e);
        }
    }

    static synchronized void save() {
        try {
            JsonObject root = new JsonObject();
            JsonObject cmds = new JsonObject();
            for (String key : CMD_KEYS) {
                // cmd(key) writes the effective name, so a key whose configured name was rejected
                // is saved with its default.
                cmds.addProperty(key, cmd(key));
            }
            root.add("commands", cmds);
            JsonObject eco = new JsonObject();
            eco.addProperty("currencySymbol", symbol);
            eco.addProperty("startingBalance", startingBalance);
            eco.addProperty("maxBalance", maxBalance);
            root.add("economy", eco);
            JsonObject m = new JsonObject();
            m.addProperty("listingFee", listingFee);
            m.addProperty("salesTaxPercent", taxPercent);
            m.addProperty("minPrice", minPrice);
            m.addProperty("maxPrice", maxPrice);
            m.addProperty("maxListingsPerPlayer", maxListings);
            m.addProperty("listingDurationHours", durationHours);
            m.addProperty("confirmPurchase", confirmPurchase);
            JsonArray bl = new JsonArray();
            for (String id : blacklist) {
                bl.add(id);
            }
            m.add("blacklist", bl);
            root.add("market", m);
            // Any exception while building or writing the JSON is only logged, and the in-memory
            // settings stay as they are.
            Store.write(FILE, Store.GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("settings.json could not be written", e);
        }
    }
}
