/*
 * Keeps the player marketplace in static in-memory collections: listings keyed by id, a claim box
 * of items owed to players, a capped sale history, queued notices for offline players, market
 * names and per-player listing limits. load rebuilds all of them from market.json, and save writes
 * them all back as one JSON document. Each operation that changes listings (sell, buy, cancel,
 * setPrice, renew, sweep) edits the collections, appends a line through log and then calls save.
 * Items are stored as JSON made by Mc.encode and turned back into stacks with Mc.decode when
 * handed over. Whatever does not fit in an inventory becomes a claim, and listing and claim ids
 * both come from the shared, persisted counter nextId.
 */
package com.example.omni_tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Player marketplace: listings, a claim box for things that could not be delivered, and notices for sellers who were offline. */
final class Market {
    /**
     * Snapshot of all market state, rewritten whole by save and read by load.
     */
    final static Path FILE = Store.DIR.resolve("market.json");
    /**
     * JSON Lines file: log appends one compact object per line with time, type and detail, and
     * tailLog reads it back.
     */
    final static Path LOG = Store.DIR.resolve("market-log.jsonl");
    /**
     * Name of the default market. load always puts it in markets, and it is used when a stored
     * listing or sale has no market field.
     */
    final static String MAIN = "main";

    /**
     * An item put up for sale. item is the encoded stack including its count, price is the total
     * for the whole stack, and created and expires are epoch milliseconds.
     */
    static final class Listing {
        String id;
        UUID seller;
        String sellerName = "";
        JsonElement item;
        long price;
        long created;
        long expires;
        String market = MAIN;
    }

    /**
     * An item owed to owner that is waiting to be taken with takeClaim; reason is the text
     * explaining why it ended up there.
     */
    static final class Claim {
        String id;
        UUID owner;
        String ownerName = "";
        JsonElement item;
        String reason = "";
        long time;
    }

    /**
     * A completed purchase. It keeps only the item id and count, not the full encoded item, and
     * its id is the id of the listing that was bought.
     */
    static final class Sale {
        String id;
        String market = MAIN;
        UUID seller;
        String sellerName = "";
        UUID buyer;
        String buyerName = "";
        String itemId = "";
        int count = 1;
        long price;
        long tax;
        long time;
    }

    /**
     * A message queued for a player who was offline when the event happened; onJoin delivers and
     * removes it.
     */
    static final class Notice {
        UUID to;
        String text = "";
        long time;
    }

    /**
     * Insertion-ordered, so save, mine and sweep visit listings in the order they were loaded or
     * created.
     */
    final static Map<String, Listing> listings = new LinkedHashMap<>();
    /**
     * Shared by all players and filtered by owner in claimsOf; new claims are appended, so it is
     * oldest first.
     */
    final static List<Claim> claims = new ArrayList<>();
    /**
     * Oldest first; buy appends and trims from the front so it never grows past HISTORY_MAX.
     */
    final static List<Sale> history = new ArrayList<>();
    final static List<Notice> notices = new ArrayList<>();
    /**
     * A TreeSet, so market names are saved and iterated in sorted order.
     */
    final static Set<String> markets = new TreeSet<>();
    /**
     * Per-player overrides of Settings.maxListings, read by maxListingsFor.
     */
    final static Map<UUID, Integer> limits = new HashMap<>();
    /**
     * Counter behind newId; restored from the file so ids keep rising across restarts.
     */
    static long nextId = 1;

    private final static int HISTORY_MAX = 2000;
    /**
     * Cap on queued notices per player, not on the whole list; notice enforces it.
     */
    final static int NOTICE_MAX = 100;

    private Market() {
    }

    // ----------------------------------------------------------- item data

    static String itemId(JsonElement item) {
        try {
            return item.getAsJsonObject().get("id").getAsString();
        } catch (Exception ignored) {
            return "minecraft:air";
        }
    }

    /**
     * A missing or unreadable count is treated as 1.
     */
    static int itemCount(JsonElement item) {
        try {
            JsonObject obj = item.getAsJsonObject();
            return obj.has("count") ? obj.get("count").getAsInt() : 1;
        } catch (Exception ignored) {
            return 1;
        }
    }

    /**
     * Works on a deep copy, so the caller's element is not changed. It throws if the item is not a
     * JSON object.
     */
    static JsonElement withCount(JsonElement item, int count) {
        JsonObject copy = item.deepCopy().getAsJsonObject();
        copy.addProperty("count", count);
        return copy;
    }

    /** snake_case id to a readable name, without the namespace. */
    static String pretty(String id) {
        // Example: "minecraft:golden_apple" becomes "golden_apple" here, and the loop then gives
        // "Golden Apple"; empty pieces from doubled underscores are skipped.
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        StringBuilder out = new StringBuilder();
        for (String word : path.split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /**
     * Example: an encoded "minecraft:oak_log" with count 16 gives "Oak Log x16"; a count of 1 adds
     * no suffix.
     */
    static String label(JsonElement item) {
        int count = itemCount(item);
        return pretty(itemId(item)) + (count > 1 ? " x" + count : "");
    }

    /** Adds lore lines to an encoded item by merging into its component list. */
    static JsonElement withLore(JsonElement item, List<JsonObject> lines) {
        // Everything below edits only the copy: components and lore are taken from or attached to
        // it, so the argument stays unchanged.
        JsonObject copy = item.deepCopy().getAsJsonObject();
        JsonObject components = copy.has("components") ? copy.getAsJsonObject("components") : new JsonObject();
        // Existing lore is kept and the new lines are appended after it.
        JsonArray lore = components.has("minecraft:lore") ? components.getAsJsonArray("minecraft:lore") : new JsonArray();
        for (JsonObject line : lines) {
            lore.add(line);
        }
        // Re-adding both objects covers the case where they were freshly created; when they
        // already existed this just replaces them with themselves.
        components.add("minecraft:lore", lore);
        copy.add("components", components);
        return copy;
    }

    // ----------------------------------------------------------- categories

    /** Buckets the market is organised into. */
    enum Cat {
        ALL("All items"),
        BLOCKS("Blocks"),
        TOOLS("Tools"),
        WEAPONS("Weapons"),
        ARMOR("Armor"),
        FOOD("Food"),
        POTIONS("Potions"),
        BOOKS("Enchanted books"),
        RESOURCES("Resources"),
        MISC("Miscellaneous");

        final String label;

        Cat(String label) {
            this.label = label;
        }
    }

    /**
     * Matched as substrings by has, so "stew" also catches any id containing it, not just the bare
     * word.
     */
    private final static String[] FOODS = {"apple", "bread", "beef", "porkchop",
            "mutton", "chicken", "rabbit", "cod", "salmon", "carrot", "potato", "beetroot", "melon_slice",
            "sweet_berries", "glow_berries", "cookie", "cake", "pumpkin_pie", "stew", "soup", "honey_bottle",
            "dried_kelp", "chorus_fruit", "tropical_fish", "pufferfish", "rotten_flesh", "spider_eye",
            "golden_carrot", "baked_potato", "poisonous_potato", "suspicious_stew", "milk_bucket"};
    /**
     * Checked before BLOCKS, so an id such as "coal_ore" contains "coal" and lands in RESOURCES
     * rather than BLOCKS. "raw_" catches every id with that piece.
     */
    private final static String[] RESOURCES = {"ingot", "nugget", "diamond", "emerald", "coal",
            "charcoal", "redstone", "lapis_lazuli", "raw_", "amethyst_shard", "netherite_scrap", "string",
            "feather", "leather", "bone", "gunpowder", "blaze_rod", "ender_pearl", "slime_ball", "stick",
            "paper", "flint", "clay_ball", "quartz", "glowstone_dust", "sugar", "egg", "ink_sac",
            "prismarine_shard"};
    private final static String[] BLOCKS = {"block", "stone", "planks", "log", "wood", "dirt",
            "grass", "sand", "gravel", "glass", "concrete", "wool", "terracotta", "brick", "slab", "stairs",
            "ore", "deepslate", "wall", "fence", "door", "leaves", "sapling", "ice", "snow", "clay",
            "obsidian", "netherrack", "prismarine", "purpur", "copper", "carpet", "bed", "basalt", "tuff",
            "calcite", "andesite", "diorite", "granite", "mud", "moss", "sponge", "cobweb", "lantern", "torch"};

    /**
     * Plain substring test that returns at the first needle found in path.
     */
    private static boolean has(String path, String[] needles) {
        for (String needle : needles) {
            if (path.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The rules are tried in order and the first match wins, so order decides overlaps. For
     * example, "milk_bucket" is excluded from TOOLS and then reaches FOOD through FOODS, and
     * "splash_potion" is caught by the potion rule before anything else.
     */
    static Cat catOf(String id) {
        String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        if (path.equals("enchanted_book")) {
            return Cat.BOOKS;
        }
        if (path.contains("potion")) {
            return Cat.POTIONS;
        }
        if (path.endsWith("_helmet") || path.endsWith("_chestplate") || path.endsWith("_leggings")
                || path.endsWith("_boots") || path.equals("shield") || path.equals("elytra")
                || path.endsWith("_horse_armor") || path.endsWith("_wolf_armor")) {
            return Cat.ARMOR;
        }
        if (path.endsWith("_sword") || path.equals("bow") || path.equals("crossbow") || path.equals("trident")
                || path.equals("mace") || path.endsWith("arrow") || path.endsWith("_spear")) {
            return Cat.WEAPONS;
        }
        if (path.endsWith("_pickaxe") || path.endsWith("_shovel") || path.endsWith("_hoe") || path.endsWith("_axe")
                || path.equals("shears") || path.equals("fishing_rod") || path.equals("flint_and_steel")
                || path.equals("brush") || path.equals("compass") || path.equals("clock") || path.equals("spyglass")
                || (path.endsWith("bucket") && !path.equals("milk_bucket"))) {
            return Cat.TOOLS;
        }
        if (path.startsWith("cooked_") || has(path, FOODS)) {
            return Cat.FOOD;
        }
        if (has(path, RESOURCES)) {
            return Cat.RESOURCES;
        }
        if (has(path, BLOCKS)) {
            return Cat.BLOCKS;
        }
        return Cat.MISC;
    }

    // ----------------------------------------------------------- persistence

    private static void put(JsonObject obj, String key, String value) {
        if (value != null) {
            obj.addProperty(key, value);
        }
    }

    /**
     * Clears all state first, so a missing file gives an empty market with just MAIN. A malformed
     * entry ends the load at that point: sections read before it stay filled, later ones stay
     * empty, the error is logged, and the file is not written until the next reload.
     */
    static synchronized void load() {
        listings.clear();
        claims.clear();
        history.clear();
        notices.clear();
        markets.clear();
        limits.clear();
        nextId = 1;
        // MAIN is added before reading, so it exists even when the file is missing or lists no
        // markets.
        markets.add(MAIN);
        try {
            if (!Files.exists(FILE)) {
                return;
            }
            JsonObject root = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject();
            if (root.has("nextId")) {
                // The stored counter replaces the reset value, so new ids continue after the
                // highest one handed out before the save.
                nextId = root.get("nextId").getAsLong();
            }
            if (root.has("markets")) {
                for (JsonElement market : root.getAsJsonArray("markets")) {
                    // Names from the file are added alongside MAIN; duplicates collapse in the
                    // set.
                    markets.add(market.getAsString());
                }
            }
            if (root.has("listings")) {
                for (JsonElement element : root.getAsJsonArray("listings")) {
                    JsonObject obj = element.getAsJsonObject();
                    Listing listing = new Listing();
                    // Required fields use get() with no has() check, so a missing one throws and
                    // ends the load through the catch below.
                    listing.id = obj.get("id").getAsString();
                    listing.seller = UUID.fromString(obj.get("seller").getAsString());
                    listing.sellerName = obj.has("sellerName") ? obj.get("sellerName").getAsString() : "";
                    // The item JSON is kept exactly as stored and is only decoded when it is
                    // handed over.
                    listing.item = obj.get("item");
                    listing.price = obj.get("price").getAsLong();
                    listing.created = obj.get("created").getAsLong();
                    listing.expires = obj.get("expires").getAsLong();
                    listing.market = obj.has("market") ? obj.get("market").getAsString() : MAIN;
                    // If two entries share an id, the later one replaces the earlier one in the
                    // map.
                    listings.put(listing.id, listing);
                }
            }
            if (root.has("claims")) {
                for (JsonElement element : root.getAsJsonArray("claims")) {
                    JsonObject obj = element.getAsJsonObject();
                    Claim claim = new Claim();
                    claim.id = obj.get("id").getAsString();
                    claim.owner = UUID.fromString(obj.get("owner").getAsString());
                    claim.ownerName = obj.has("ownerName") ? obj.get("ownerName").getAsString() : "";
                    claim.item = obj.get("item");
                    claim.reason = obj.has("reason") ? obj.get("reason").getAsString() : "";
                    // Optional fields fall back to defaults, so older files without them still
                    // load.
                    claim.time = obj.has("time") ? obj.get("time").getAsLong() : 0;
                    claims.add(claim);
                }
            }
            if (root.has("history")) {
                for (JsonElement element : root.getAsJsonArray("history")) {
                    JsonObject obj = element.getAsJsonObject();
                    Sale sale = new Sale();
                    sale.id = obj.get("id").getAsString();
                    sale.market = obj.has("market") ? obj.get("market").getAsString() : MAIN;
                    sale.seller = UUID.fromString(obj.get("seller").getAsString());
                    sale.sellerName = obj.has("sellerName") ? obj.get("sellerName").getAsString() : "";
                    sale.buyer = UUID.fromString(obj.get("buyer").getAsString());
                    sale.buyerName = obj.has("buyerName") ? obj.get("buyerName").getAsString() : "";
                    sale.itemId = obj.has("item") ? obj.get("item").getAsString() : "";
                    sale.count = obj.has("count") ? obj.get("count").getAsInt() : 1;
                    sale.price = obj.get("price").getAsLong();
                    sale.tax = obj.has("tax") ? obj.get("tax").getAsLong() : 0;
                    sale.time = obj.has("time") ? obj.get("time").getAsLong() : 0;
                    history.add(sale);
                }
            }
            if (root.has("notices")) {
                for (JsonElement element : root.getAsJsonArray("notices")) {
                    JsonObject obj = element.getAsJsonObject();
                    Notice notice = new Notice();
                    notice.to = UUID.fromString(obj.get("to").getAsString());
                    notice.text = obj.get("text").getAsString();
                    notice.time = obj.has("time") ? obj.get("time").getAsLong() : 0;
                    notices.add(notice);
                }
            }
            if (root.has("limits")) {
                for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("limits").entrySet()) {
                    // Keys must be UUID strings and values integers; anything else ends the load.
                    limits.put(UUID.fromString(entry.getKey()), entry.getValue().getAsInt());
                }
            }
        } catch (Exception e) {
            Mc.LOG.error("market.json could not be read", e);
            // FILE is recorded in Store.unreadable along with the logged error.
            Store.unreadable.add(FILE);
        }
    }

    /**
     * Builds the full document from memory on every call. Errors are only logged, and the
     * in-memory state is left as it is.
     */
    static synchronized void save() {
        try {
            JsonObject root = new JsonObject();
            // Written first so load restores the counter before any ids are read.
            root.addProperty("nextId", nextId);
            JsonArray mk = new JsonArray();
            for (String market : markets) {
                mk.add(market);
            }
            root.add("markets", mk);

            JsonArray ls = new JsonArray();
            for (Listing listing : listings.values()) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", listing.id);
                obj.addProperty("seller", listing.seller.toString());
                obj.addProperty("sellerName", listing.sellerName);
                // The encoded item is added as a nested JSON element, matching how load reads it
                // back with get("item").
                obj.add("item", listing.item);
                obj.addProperty("price", listing.price);
                obj.addProperty("created", listing.created);
                obj.addProperty("expires", listing.expires);
                obj.addProperty("market", listing.market);
                ls.add(obj);
            }
            root.add("listings", ls);

            JsonArray cl = new JsonArray();
            for (Claim claim : claims) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", claim.id);
                obj.addProperty("owner", claim.owner.toString());
                obj.addProperty("ownerName", claim.ownerName);
                obj.add("item", claim.item);
                obj.addProperty("reason", claim.reason);
                obj.addProperty("time", claim.time);
                cl.add(obj);
            }
            root.add("claims", cl);

            JsonArray hs = new JsonArray();
            for (Sale sale : history) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", sale.id);
                // Every field is written, so load's defaults only apply to files written by
                // something else.
                obj.addProperty("market", sale.market);
                obj.addProperty("seller", sale.seller.toString());
                obj.addProperty("sellerName", sale.sellerName);
                obj.addProperty("buyer", sale.buyer.toString());
                obj.addProperty("buyerName", sale.buyerName);
                obj.addProperty("item", sale.itemId);
                obj.addProperty("count", sale.count);
                obj.addProperty("price", sale.price);
                obj.addProperty("tax", sale.tax);
                obj.addProperty("time", sale.time);
                hs.add(obj);
            }
            root.add("history", hs);

            JsonArray nt = new JsonArray();
            for (Notice notice : notices) {
                JsonObject obj = new JsonObject();
                obj.addProperty("to", notice.to.toString());
                obj.addProperty("text", notice.text);
                obj.addProperty("time", notice.time);
                nt.add(obj);
            }
            root.add("notices", nt);

            JsonObject lim = new JsonObject();
            // UUIDs become string keys, which load turns back with UUID.fromString.
            for (Map.Entry<UUID, Integer> entry : limits.entrySet()) {
                lim.addProperty(entry.getKey().toString(), entry.getValue());
            }
            root.add("limits", lim);

            // Serialisation with Store.GSON and the file write are both left to Store.write.
            Store.write(FILE, Store.GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("market.json could not be written", e);
        }
    }

    /**
     * Failures are caught and only warned about, so a market action never fails because the log
     * could not be written.
     */
    static void log(String type, String detail) {
        try {
            JsonObject entry = new JsonObject();
            entry.addProperty("time", System.currentTimeMillis());
            entry.addProperty("type", type);
            entry.addProperty("detail", detail);
            // Creates the data directory if needed, so the first append works even before any
            // save.
            Files.createDirectories(Store.DIR);
            // A JsonObject's toString is compact single-line JSON, so each entry stays on its own
            // line, which tailLog relies on.
            Files.writeString(LOG, entry + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception e) {
            Mc.LOG.warn("market log could not be written: {}", e.toString());
        }
    }

    /** Most recent lines of the market log, oldest first. */
    static List<String> tailLog(int max) {
        // Reads the whole file, then keeps the last max lines. Example: 500 lines with max 20
        // start at index 480.
        List<String> out = new ArrayList<>();
        try {
            if (!Files.exists(LOG)) {
                return out;
            }
            List<String> all = Files.readAllLines(LOG, StandardCharsets.UTF_8);
            for (int i = Math.max(0, all.size() - max); i < all.size(); i++) {
                try {
                    JsonObject obj = JsonParser.parseString(all.get(i)).getAsJsonObject();
                    out.add(obj.get("type").getAsString() + ": " + obj.get("detail").getAsString());
                } catch (Exception ignored) {
                    // A line that is not a JSON object with type and detail is returned as raw
                    // text instead of being dropped.
                    out.add(all.get(i));
                }
            }
        } catch (Exception e) {
            Mc.LOG.warn("market log could not be read: {}", e.toString());
        }
        return out;
    }

    /**
     * Returns the current value, then advances it. The first id after a fresh load is "1".
     */
    static String newId() {
        return Long.toString(nextId++);
    }

    // ----------------------------------------------------------- queries

    static List<Listing> mine(UUID seller) {
        List<Listing> out = new ArrayList<>();
        for (Listing listing : listings.values()) {
            if (listing.seller.equals(seller)) {
                out.add(listing);
            }
        }
        return out;
    }

    static List<Claim> claimsOf(UUID owner) {
        List<Claim> out = new ArrayList<>();
        for (Claim claim : claims) {
            if (claim.owner.equals(owner)) {
                out.add(claim);
            }
        }
        return out;
    }

    /**
     * A per-player entry in limits takes precedence over the global setting.
     */
    static int maxListingsFor(UUID player) {
        Integer override = limits.get(player);
        return override != null ? override : Settings.maxListings;
    }

    /** Average price per single item for each item id, from the last 300 sales. */
    static Map<String, Long> avgUnit() {
        Map<String, long[]> acc = new HashMap<>();
        for (int i = Math.max(0, history.size() - 300); i < history.size(); i++) {
            Sale sale = history.get(i);
            long[] pair = acc.computeIfAbsent(sale.itemId, k -> new long[2]);
            pair[0] += sale.price / Math.max(1, sale.count);
            pair[1]++;
        }
        Map<String, Long> out = new HashMap<>();
        for (Map.Entry<String, long[]> entry : acc.entrySet()) {
            out.put(entry.getKey(), entry.getValue()[0] / Math.max(1, entry.getValue()[1]));
        }
        return out;
    }

    // ----------------------------------------------------------- lifecycle

    static String timeLeft(long expires) {
        long ms = expires - System.currentTimeMillis();
        if (ms <= 0) {
            return "expired";
        }
        long minutes = ms / 60000;
        long days = minutes / 1440;
        long hours = (minutes % 1440) / 60;
        long mins = minutes % 60;
        if (days > 0) {
            return days + "d " + hours + "h";
        }
        if (hours > 0) {
            return hours + "h " + mins + "m";
        }
        return Math.max(1, mins) + "m";
    }

    /**
     * An online player is told at once, and the sound plays only for sales. For an offline player
     * the text is queued and the per-player cap is applied.
     */
    private static void notice(MinecraftServer server, UUID to, String sellerName, String text, boolean sale) {
        class_3222 online = Mc.playerByUuid(server, to);
        if (online != null) {
            Mc.tell(online, "§8[§bOmni§8] §7" + text);
            if (sale) {
                Mc.sound(server, online, "minecraft:entity.experience_orb.pickup");
            }
            return;
        }
        Notice notice = new Notice();
        notice.to = to;
        notice.text = text;
        notice.time = System.currentTimeMillis();
        notices.add(notice);
        // Counted after the add, so the cap check includes the new notice.
        int mine = 0;
        for (Notice n : notices) {
            if (n.to.equals(to)) {
                mine++;
            }
        }
        if (mine > NOTICE_MAX) {
            // Drop the oldest queued notice for this player.
            for (Iterator<Notice> it = notices.iterator(); it.hasNext(); ) {
                if (it.next().to.equals(to)) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Takes its id from the shared counter but does not save; every caller shown here calls save
     * afterwards.
     */
    static void addClaim(UUID owner, String ownerName, JsonElement item, String reason) {
        Claim claim = new Claim();
        claim.id = newId();
        claim.owner = owner;
        claim.ownerName = ownerName;
        claim.item = item;
        claim.reason = reason;
        claim.time = System.currentTimeMillis();
        claims.add(claim);
    }

    private static boolean validMarket(String name) {
        return markets.contains(name);
    }

    /** Lists what the seller is holding. Fails with a reason, or null on success. */
    static String sell(MinecraftServer server, class_3222 seller, class_1799 held, int amount, long price, String market) {
        if (!validMarket(market)) {
            return "That market does not exist.";
        }
        if (Mc.empty(held)) {
            return "You are not holding anything to sell.";
        }
        if (amount < 1 || amount > Mc.count(held)) {
            return "You only have " + Mc.count(held) + " of that item.";
        }
        if (price < Settings.minPrice) {
            return "The minimum price is " + Settings.money(Settings.minPrice) + ".";
        }
        if (price > Settings.maxPrice) {
            return "The maximum price is " + Settings.money(Settings.maxPrice) + ".";
        }
        UUID uuid = Mc.uuid(seller);
        // Counts all listings still in the map, including expired ones that have not been swept
        // yet.
        if (mine(uuid).size() >= maxListingsFor(uuid)) {
            return "You already have " + maxListingsFor(uuid) + " active listings (the limit).";
        }

        // The listed amount is copied and encoded before the held stack is touched, so a failed
        // encoding leaves the inventory intact.
        JsonElement encoded = Mc.encode(server, Mc.copy(held, amount));
        if (encoded == null) {
            return "That item could not be listed.";
        }
        // The blacklist is checked against the id of the encoded item, not the name of the held
        // stack.
        if (Settings.blacklisted(itemId(encoded))) {
            return "That item cannot be sold on the market.";
        }

        long fee = Settings.listingFee;
        if (fee > 0 && Eco.bal(uuid) < fee) {
            return "The listing fee is " + Settings.money(fee) + " and you do not have enough.";
        }
        if (fee > 0) {
            Eco.take(uuid, Mc.nameOf(seller), fee);
        }

        // The held stack is changed through method_7934 with the listed amount, and the seller is
        // then synced so the client sees the new inventory.
        held.method_7934(amount);
        Mc.sync(seller);

        Listing listing = new Listing();
        listing.id = newId();
        listing.seller = uuid;
        listing.sellerName = Mc.nameOf(seller);
        listing.item = encoded;
        listing.price = price;
        listing.created = System.currentTimeMillis();
        // The long literal keeps the multiplication in long. Example: 48 hours adds 172,800,000
        // ms.
        listing.expires = listing.created + Settings.durationHours * 3_600_000L;
        listing.market = market;
        listings.put(listing.id, listing);
        log("list", "#" + listing.id + " " + listing.sellerName + " " + label(encoded) + " for " + price);
        save();
        if (fee > 0) {
            Eco.save();
        }
        return null;
    }

    /** Buys a listing. Fails with a reason, or null on success. */
    static String buy(MinecraftServer server, class_3222 buyer, String listingId) {
        Listing listing = listings.get(listingId);
        if (listing == null || listing.expires <= System.currentTimeMillis()) {
            return "That listing is no longer available.";
        }
        UUID uuid = Mc.uuid(buyer);
        if (listing.seller.equals(uuid)) {
            return "You cannot buy your own listing.";
        }
        if (Eco.bal(uuid) < listing.price) {
            return "You need " + Settings.money(listing.price) + " but only have " + Settings.money(Eco.bal(uuid)) + ".";
        }

        class_1799 stack = Mc.decode(server, listing.item);
        if (Mc.empty(stack)) {
            return "That item is damaged and cannot be bought. Ask an operator.";
        }

        // The listing is removed before any money moves, so it cannot be bought a second time.
        listings.remove(listingId);
        Eco.take(uuid, Mc.nameOf(buyer), listing.price);
        // Integer division rounds tax down. Example: price 1000 at 5% gives tax 50 and payout 950,
        // while price 19 at 5% gives tax 0.
        long tax = listing.price * Settings.taxPercent / 100;
        long payout = listing.price - tax;
        Eco.add(listing.seller, listing.sellerName, payout);

        // Hand over what fits, keep the rest in the claim box.
        class_1799 left = Mc.insert(buyer, stack);
        boolean claimed = !Mc.empty(left);
        if (claimed) {
            JsonElement leftEnc = Mc.encode(server, left);
            if (leftEnc != null) {
                addClaim(uuid, Mc.nameOf(buyer), leftEnc, "Inventory was full when you bought it");
            }
        }
        Mc.sync(buyer);

        Sale sale = new Sale();
        // The sale reuses the listing id, so sale ids follow listing ids rather than drawing new
        // ones.
        sale.id = listing.id;
        sale.market = listing.market;
        sale.seller = listing.seller;
        sale.sellerName = listing.sellerName;
        sale.buyer = uuid;
        sale.buyerName = Mc.nameOf(buyer);
        sale.itemId = itemId(listing.item);
        // Taken from the listing item, so the count is the full amount bought even if part of it
        // went to the claim box.
        sale.count = itemCount(listing.item);
        sale.price = listing.price;
        sale.tax = tax;
        sale.time = System.currentTimeMillis();
        history.add(sale);
        // Drops the oldest sales so history stays at HISTORY_MAX; avgUnit only reads the last 300
        // of these.
        while (history.size() > HISTORY_MAX) {
            history.remove(0);
        }

        log("sale", "#" + listing.id + " " + listing.sellerName + " -> " + sale.buyerName + " " + label(listing.item) + " for " + listing.price + " (tax " + tax + ")");
        // The seller hears about the payout after tax, either now or on their next join.
        notice(server, listing.seller, listing.sellerName,
                "§aSold §f" + label(listing.item) + "§a to §e" + sale.buyerName + "§a for §6" + Settings.money(payout)
                        + (tax > 0 ? " §7(tax " + Settings.money(tax) + ")" : ""), true);

        save();
        // The market and the economy are saved separately, since both changed.
        Eco.save();
        if (claimed) {
            return "Bought, but your inventory was full. The rest is waiting in your claim box (/" + Settings.cmd("claim") + ").";
        }
        return null;
    }

    /** Removes a listing and returns the items to its seller. {@code operator} allows removing other people's listings. */
    static String cancel(MinecraftServer server, class_3222 actor, String listingId, boolean operator) {
        Listing listing = listings.get(listingId);
        if (listing == null) {
            return "That listing does not exist.";
        }
        // The owner check wins over the operator flag, so an operator cancelling their own listing
        // gets the items directly.
        boolean own = actor != null && listing.seller.equals(Mc.uuid(actor));
        if (!own && !operator) {
            return "That is not your listing.";
        }
        listings.remove(listingId);
        log("cancel", "#" + listing.id + " " + listing.sellerName + " " + label(listing.item) + (own ? "" : " (by operator)"));

        if (own) {
            class_1799 stack = Mc.decode(server, listing.item);
            if (Mc.empty(stack)) {
                // If the item cannot be decoded, the stored JSON goes to the claim box unchanged
                // so it is kept.
                addClaim(listing.seller, listing.sellerName, listing.item, "Listing cancelled");
            } else {
                class_1799 left = Mc.insert(actor, stack);
                if (!Mc.empty(left)) {
                    JsonElement leftEnc = Mc.encode(server, left);
                    // Falls back to the full original item if the leftover cannot be encoded.
                    addClaim(listing.seller, listing.sellerName, leftEnc != null ? leftEnc : listing.item,
                            "Listing cancelled, inventory was full");
                }
                Mc.sync(actor);
            }
        } else {
            addClaim(listing.seller, listing.sellerName, listing.item, "Removed by an operator");
            notice(server, listing.seller, listing.sellerName,
                    "§eYour listing of §f" + label(listing.item) + "§e was removed by an operator. Check your claim box.", false);
        }
        save();
        return null;
    }

    /** Changes the asking price of a listing; {@code operator} allows changing other people's listings. */
    static String setPrice(class_3222 actor, String listingId, long price, boolean operator) {
        Listing listing = listings.get(listingId);
        if (listing == null) {
            return "That listing does not exist.";
        }
        if (!operator && (actor == null || !listing.seller.equals(Mc.uuid(actor)))) {
            return "That is not your listing.";
        }
        if (price < Settings.minPrice) {
            return "The minimum price is " + Settings.money(Settings.minPrice) + ".";
        }
        if (price > Settings.maxPrice) {
            return "The maximum price is " + Settings.money(Settings.maxPrice) + ".";
        }
        listing.price = price;
        log("price", "#" + listing.id + " now " + price);
        save();
        return null;
    }

    /** Resets a listing's expiry to a full listing duration from now, charging the listing fee again. */
    static String renew(class_3222 actor, String listingId) {
        Listing listing = listings.get(listingId);
        if (listing == null) {
            return "That listing does not exist.";
        }
        UUID uuid = Mc.uuid(actor);
        if (!listing.seller.equals(uuid)) {
            return "That is not your listing.";
        }
        long fee = Settings.listingFee;
        // The boolean from Eco.take doubles as the balance check, so there is no separate Eco.bal
        // call here.
        if (fee > 0 && !Eco.take(uuid, Mc.nameOf(actor), fee)) {
            return "Renewing costs " + Settings.money(fee) + " and you do not have enough.";
        }
        // The new duration counts from now, not from the old expiry.
        listing.expires = System.currentTimeMillis() + Settings.durationHours * 3_600_000L;
        log("renew", "#" + listing.id);
        save();
        if (fee > 0) {
            Eco.save();
        }
        return null;
    }

    /** Moves expired listings into the claim box. */
    static int sweep(MinecraftServer server) {
        long now = System.currentTimeMillis();
        int returned = 0;
        for (Iterator<Listing> it = listings.values().iterator(); it.hasNext(); ) {
            Listing listing = it.next();
            if (listing.expires > now) {
                continue;
            }
            it.remove();
            addClaim(listing.seller, listing.sellerName, listing.item, "Listing expired");
            notice(server, listing.seller, listing.sellerName,
                    "§eYour listing of §f" + label(listing.item) + "§e expired. It is in your claim box (/" + Settings.cmd("claim") + ").", false);
            log("expire", "#" + listing.id + " " + listing.sellerName + " " + label(listing.item));
            returned++;
        }
        // Saves only when at least one listing was moved; the return value is the number moved.
        if (returned > 0) {
            save();
        }
        return returned;
    }

    /** Takes a claim item into the player's inventory. Fails with a reason, or null on success. */
    static String takeClaim(MinecraftServer server, class_3222 player, String claimId) {
        Claim claim = null;
        for (Claim c : claims) {
            if (c.id.equals(claimId)) {
                claim = c;
            }
        }
        if (claim == null || !claim.owner.equals(Mc.uuid(player))) {
            return "That claim no longer exists.";
        }
        class_1799 stack = Mc.decode(server, claim.item);
        if (Mc.empty(stack)) {
            return "That item is damaged. Ask an operator.";
        }
        class_1799 left = Mc.insert(player, stack);
        Mc.sync(player);
        if (Mc.empty(left)) {
            // Claim does not override equals, so this removes this exact object.
            claims.remove(claim);
        } else {
            JsonElement leftEnc = Mc.encode(server, left);
            if (leftEnc != null) {
                // The claim keeps only what is left over, so a partial take shrinks it. If the
                // leftover cannot be encoded, the claim keeps its old item.
                claim.item = leftEnc;
            }
            // When nothing at all fit, the call reports a full inventory. A partial take still
            // returns null as a success.
            if (Mc.count(left) == Mc.count(stack)) {
                save();
                return "Your inventory is full.";
            }
        }
        save();
        return null;
    }

    /** Delivers queued notices and announces claims. */
    static void onJoin(MinecraftServer server, class_3222 player) {
        UUID uuid = Mc.uuid(player);
        // Make sure the account exists.
        Eco.account(uuid, Mc.nameOf(player));

        boolean delivered = false;
        for (Iterator<Notice> it = notices.iterator(); it.hasNext(); ) {
            Notice notice = it.next();
            if (notice.to.equals(uuid)) {
                Mc.tell(player, "§8[§bOmni§8] §7" + notice.text);
                it.remove();
                delivered = true;
            }
        }
        int waiting = claimsOf(uuid).size();
        if (waiting > 0) {
            Mc.tell(player, "§8[§bOmni§8] §7§eYou have §f" + waiting + "§e item(s) in your claim box. Use §f/" + Settings.cmd("claim") + "§e.");
        }
        if (delivered) {
            save();
            Mc.sound(server, player, "minecraft:entity.experience_orb.pickup");
        }
    }
}
