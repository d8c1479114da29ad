/*
 * Keeps kits, chests, arenas and command aliases in static TreeMaps, and mirrors each map to its
 * own pretty-printed JSON file under config/omnitools. Callers run ensure before first use, which
 * triggers a single reload. That reload clears the maps, parses the four files in a fixed order,
 * then calls Eco.load and Market.load. Each save method rebuilds one JSON tree from its map and
 * passes it to write, which stages a temp file, keeps one backup and swaps the file in. The
 * unreadable set links the two sides: write refuses a file that failed to parse until a later
 * reload reads it cleanly. The loading and saving methods are synchronized on the class.
 */
package com.example.omni_tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

final class Store {

    /**
     * All four files sit in one relative directory, so their real location depends on the process
     * working directory; write and reload create it when it is missing.
     */
    static final Path DIR = Path.of("config", "omnitools");
    static final Path KITS = DIR.resolve("kits.json");
    static final Path CHESTS = DIR.resolve("chests.json");
    static final Path ARENAS = DIR.resolve("arenas.json");
    static final Path ALIASES = DIR.resolve("aliases.json");

    /** Bir komut zincirinin tipli adımı. */
    static final class Step {
        /** Adımın adı. */
        String name = "";
        /** Adım tipi ("cmd", "slot"…). */
        String type = "cmd";
        /** Çalıştırılacak komut. */
        String cmd = "";
        /** Komut konsoldan mı çalışsın. */
        boolean console;
        /** Gecikme (ms). */
        long delayMs;
        /** type=slot: hedef çekmece id'si. */
        String ref = "";
        /** type=slot: slot indeksi. */
        int slot;

        /**
         * A field-by-field copy; every field is a String or a primitive, so the copy shares no
         * mutable state with the original.
         */
        Step copy() {
            Step s = new Step();
            s.name = name;
            s.type = type;
            s.cmd = cmd;
            s.console = console;
            s.delayMs = delayMs;
            s.ref = ref;
            s.slot = slot;
            return s;
        }
    }

    /** Bir komut modülü (çekmece listesi): adımları + çalışınca kapansın mı. */
    static final class Cmd {
        /**
         * The list is final, so readCmd appends steps to it instead of assigning a new list.
         */
        final List<Step> steps = new ArrayList<>();
        /**
         * Defaults to false, which is also what readCmd uses when the JSON has no close key.
         */
        boolean close;
    }

    /**
     * Every save method uses this instance, so all four files get the same indented layout.
     */
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Kit adı → (slot → eşya). */
    static final Map<String, Map<Integer, JsonElement>> kits = new TreeMap<>();

    /**
     * Rows are not stored in a chest's JSON; reload derives them from the "small:" or "large:"
     * prefix of the map key, so a chest's rows must agree with the key that key() builds.
     */
    static final class Chest {
        /** Düzen: satır sayısı (3 küçük, 6 büyük). */
        int rows = 6;
        /** slot → item. */
        final Map<Integer, JsonElement> items = new TreeMap<>();
        /** slot → komut modülü. */
        final Map<Integer, Cmd> cmds = new TreeMap<>();
        /** slot → fiyat. */
        final Map<Integer, Long> prices = new TreeMap<>();
    }

    /** "boyut:ad" → çekmece. */
    static final Map<String, Chest> chests = new TreeMap<>();

    static final class Alias {
        /** Tetiklenince çalıştırılan adımlar. */
        final List<Step> steps = new ArrayList<>();
        /** Yalnız op'lar kullanabilsin mi. */
        boolean opOnly;
        /** Oyuncu başına yeniden-çalıştırma beklemesi (ms). */
        long cooldownMs;
    }

    /** Kısayol adı → komut zinciri. */
    static final Map<String, Alias> aliases = new TreeMap<>();

    /** Arena: iki nokta + dünya. */
    static final class Arena {
        /**
         * The world stays at this default when the JSON omits it. has1 and has2 record which point
         * was set; the coordinates of an unset point stay 0 and are not saved.
         */
        String world = "minecraft:overworld";
        boolean has1, has2;
        double x1, y1, z1, x2, y2, z2;
        float yaw1, yaw2;
        /**
         * Becomes true only once both points exist; a file entry with x1 but no x2 loads as not
         * ready.
         */
        boolean ready() { return has1 && has2; }
    }

    /**
     * Arena name to arena; reload stores the names exactly as they appear in the file, without
     * norm.
     */
    static final Map<String, Arena> arenas = new TreeMap<>();

    private Store() {}

    /**
     * Locale.ROOT keeps the lowercasing independent of the server's default locale; under a
     * Turkish locale, "KIT" would otherwise become "kıt" with a dotless i.
     */
    static String norm(String s) { return s.toLowerCase(java.util.Locale.ROOT); }

    /**
     * The match ignores case; any other text, including null, yields -1, which callers must treat
     * as an invalid size.
     */
    static int rowsOf(String size) {
        if ("large".equalsIgnoreCase(size)) return 6;
        if ("small".equalsIgnoreCase(size)) return 3;
        return -1;
    }

    /**
     * Any row count below 6 maps to "small" (for example 3 or 0), and 6 or more maps to "large".
     */
    static String sizeName(int rows) { return rows >= 6 ? "large" : "small"; }

    /**
     * Builds the chests map key; for example, key(3, "Shop") gives "small:shop", and reload turns
     * that prefix back into 3 rows.
     */
    static String key(int rows, String name) { return sizeName(rows) + ":" + norm(name); }

    /** Atomik yaz: .tmp → önceki dosya .bak (tek jenerasyon) → tmp'yi yerleştir. */
    static synchronized void write(Path file, String content) throws IOException {
        // A file whose last read failed keeps its content until a reload reads it cleanly.
        if (unreadable.contains(file)) throw new IOException(file.getFileName() + " was not read cleanly, so it is not written");
        // Creating the parent first lets the very first save succeed when the directory does not
        // yet exist.
        Files.createDirectories(file.getParent());
        // The temp file sits beside the target, so the later move stays on the same file system,
        // which an atomic move needs.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, content, StandardCharsets.UTF_8);
        // A failed backup copy is swallowed, so losing the .bak never blocks saving new content;
        // REPLACE_EXISTING keeps only the one previous version.
        if (Files.exists(file)) {
            try {
                Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
        }
        try {
            // With ATOMIC_MOVE, readers see either the old file or the new one, never a partly
            // written file.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception atomicFailed) {
            // When the file system cannot move atomically, a plain replacing move runs instead, so
            // the write still completes.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Files whose last read failed; write refuses them. */
    static final Set<Path> unreadable = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Yapılandırma bir kez yüklendi mi. */
    private static boolean loaded;

    /**
     * Costs nothing after the first call, because reload sets loaded at its start; even a failed
     * reload is therefore not retried from here.
     */
    static synchronized void ensure() {
        if (!loaded) reload();
    }

    /** Tüm durumu diske yazar. */
    static synchronized void saveAll() {
        // Each of these four save methods catches and logs its own errors, so one failing file
        // does not stop the others from being written.
        saveKits();
        saveChests();
        saveArenas();
        saveAliases();
        Eco.save();
        Market.save();
    }

    /** Eski "omni chest kitroom" komutlarını "omni chest open" biçimine çevirir. */
    static String fixCmd(String s) {
        // Null becomes an empty command, so callers can store the result directly.
        if (s == null) return "";
        // Rewrites "kitroom" to "open" only in a leading "omni chest kitroom" (any case, optional
        // slash and spaces); "/omni chest kitroom pvp" becomes "/omni chest open pvp", while the
        // word boundary leaves "kitrooms" unchanged.
        return s.replaceFirst("(?i)^(/?\\s*omni\\s+chest\\s+)kitroom\\b", "$1open");
    }

    /**
     * i is the 1-based position in the array, so the third unnamed step becomes "c3". Missing keys
     * fall back to the Step defaults, and cmd goes through fixCmd, so old commands are upgraded
     * when loaded.
     */
    private static Step readStep(JsonObject o, int i) {
        Step s = new Step();
        s.name = o.has("name") ? o.get("name").getAsString() : "c" + i;
        s.type = o.has("type") ? o.get("type").getAsString() : "cmd";
        s.cmd = fixCmd(o.has("cmd") ? o.get("cmd").getAsString() : "");
        s.console = o.has("console") && o.get("console").getAsBoolean();
        s.delayMs = o.has("delay") ? o.get("delay").getAsLong() : 0L;
        s.ref = o.has("ref") ? o.get("ref").getAsString() : "";
        s.slot = o.has("slot") ? o.get("slot").getAsInt() : 0;
        return s;
    }

    /**
     * Writes only the fields its type uses: slot steps keep ref and slot, and every other type
     * keeps cmd and console. A slot step's cmd is therefore dropped on save and reads back as
     * empty. Delay is written for all types under "delay", the key readStep reads.
     */
    private static JsonObject writeStep(Step s) {
        JsonObject o = new JsonObject();
        o.addProperty("name", s.name);
        o.addProperty("type", s.type);
        if ("slot".equals(s.type)) {
            o.addProperty("ref", s.ref);
            o.addProperty("slot", s.slot);
        } else {
            o.addProperty("cmd", s.cmd);
            o.addProperty("console", s.console);
        }
        o.addProperty("delay", s.delayMs);
        return o;
    }

    /**
     * Accepts three layouts, checked in this priority: a "steps" array, a flat "entries" list,
     * then a single "cmd". An object with none of them yields a module with no steps, and close
     * defaults to false.
     */
    private static Cmd readCmd(JsonObject o) {
        Cmd cmd = new Cmd();
        cmd.close = o.has("close") && o.get("close").getAsBoolean();
        if (o.has("steps")) {
            int i = 1;
            for (JsonElement st : o.getAsJsonArray("steps")) cmd.steps.add(readStep(st.getAsJsonObject(), i++));
        } else if (o.has("entries")) {
            // düz liste biçimi → adımlara çevir
            int i = 1;
            // Entries carry only cmd and console; names are generated as c1, c2 and so on, while
            // type and delay keep the Step defaults.
            for (JsonElement je : o.getAsJsonArray("entries")) {
                JsonObject e = je.getAsJsonObject();
                Step s = new Step();
                s.name = "c" + i++;
                s.cmd = fixCmd(e.has("cmd") ? e.get("cmd").getAsString() : "");
                s.console = e.has("console") && e.get("console").getAsBoolean();
                cmd.steps.add(s);
            }
        } else if (o.has("cmd")) {
            // tek-komut biçimi → tek adım
            Step s = new Step();
            s.name = "c1";
            s.cmd = fixCmd(o.get("cmd").getAsString());
            s.console = o.has("console") && o.get("console").getAsBoolean();
            cmd.steps.add(s);
        }
        return cmd;
    }

    /**
     * Clears all four maps before reading, so anything removed from disk also disappears from
     * memory. loaded is set before any file is read, so ensure never calls reload a second time,
     * even when this reload fails.
     */
    static synchronized void reload() {
        kits.clear();
        chests.clear();
        arenas.clear();
        aliases.clear();
        loaded = true;
        // Clearing the set lets files that now parse cleanly be written again.
        unreadable.clear();
        // Files are read in the order kits, chests, arenas, aliases. The first malformed file is
        // logged, and it and the files after it stay empty and unwritten until the next reload.
        Path reading = KITS;
        try {
            Files.createDirectories(DIR);
            // Settings.load runs before any seeding, and seed names each alias through
            // Settings.cmd.
            Settings.load();
            if (Files.exists(KITS)) {
                // A missing file leaves its map empty; a parse error or a root that is not an
                // object throws and jumps to the catch below.
                JsonObject root = JsonParser.parseString(Files.readString(KITS, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                    Map<Integer, JsonElement> set = new TreeMap<>();
                    for (Map.Entry<String, JsonElement> i : e.getValue().getAsJsonObject().entrySet()) {
                        // Slot keys are JSON strings parsed back to integers; a non-numeric key
                        // throws NumberFormatException, which marks this file and every later one
                        // unreadable.
                        set.put(Integer.parseInt(i.getKey()), i.getValue());
                    }
                    kits.put(e.getKey(), set);
                }
            }
            // reading is advanced just before each file, so the catch knows which file failed.
            reading = CHESTS;
            if (Files.exists(CHESTS)) {
                JsonObject root = JsonParser.parseString(Files.readString(CHESTS, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                    JsonObject o = e.getValue().getAsJsonObject();
                    Chest c = new Chest();
                    // anahtar "small:" ile başlamıyorsa büyük varsay.
                    c.rows = e.getKey().startsWith("small:") ? 3 : 6;
                    if (o.has("items")) for (Map.Entry<String, JsonElement> i : o.getAsJsonObject("items").entrySet()) {
                        c.items.put(Integer.parseInt(i.getKey()), i.getValue());
                    }
                    // Command modules go through readCmd, so every accepted layout loads;
                    // saveChests writes them back in the "steps" layout.
                    if (o.has("cmds")) for (Map.Entry<String, JsonElement> i : o.getAsJsonObject("cmds").entrySet()) {
                        c.cmds.put(Integer.parseInt(i.getKey()), readCmd(i.getValue().getAsJsonObject()));
                    }
                    if (o.has("prices")) for (Map.Entry<String, JsonElement> i : o.getAsJsonObject("prices").entrySet()) {
                        c.prices.put(Integer.parseInt(i.getKey()), i.getValue().getAsLong());
                    }
                    chests.put(e.getKey(), c);
                }
            }
            reading = ARENAS;
            if (Files.exists(ARENAS)) {
                JsonObject root = JsonParser.parseString(Files.readString(ARENAS, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                    JsonObject o = e.getValue().getAsJsonObject();
                    Arena a = new Arena();
                    if (o.has("world")) a.world = o.get("world").getAsString();
                    // A point counts as set when its x key exists, and y and z are then read as
                    // well; a missing yaw reads as 0. An entry with only x1, y1 and z1 loads with
                    // has1 true, yaw1 0 and has2 false.
                    a.has1 = o.has("x1");
                    a.has2 = o.has("x2");
                    if (a.has1) { a.x1 = o.get("x1").getAsDouble(); a.y1 = o.get("y1").getAsDouble(); a.z1 = o.get("z1").getAsDouble();
                        a.yaw1 = o.has("yaw1") ? o.get("yaw1").getAsFloat() : 0f; }
                    if (a.has2) { a.x2 = o.get("x2").getAsDouble(); a.y2 = o.get("y2").getAsDouble(); a.z2 = o.get("z2").getAsDouble();
                        a.yaw2 = o.has("yaw2") ? o.get("yaw2").getAsFloat() : 0f; }
                    arenas.put(e.getKey(), a);
                }
            }
            reading = ALIASES;
            if (Files.exists(ALIASES)) {
                JsonObject root = JsonParser.parseString(Files.readString(ALIASES, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                    JsonObject o = e.getValue().getAsJsonObject();
                    Alias a = new Alias();
                    // A missing opOnly means false, and a missing cooldown means 0 ms.
                    a.opOnly = o.has("opOnly") && o.get("opOnly").getAsBoolean();
                    a.cooldownMs = o.has("cooldown") ? o.get("cooldown").getAsLong() : 0L;
                    if (o.has("steps")) {
                        int i = 1;
                        for (JsonElement st : o.getAsJsonArray("steps")) a.steps.add(readStep(st.getAsJsonObject(), i++));
                    }
                    aliases.put(e.getKey(), a);
                }
            } else {
                // Defaults are seeded only when aliases.json is absent, not when an earlier file
                // fails to parse. They are saved at once, so the file exists on the next start.
                seedAliases();
                saveAliases();
            }
        } catch (Exception e) {
            Mc.LOG.error("OmniTools config could not be read", e);
            List<Path> files = List.of(KITS, CHESTS, ARENAS, ALIASES);
            // A parse error in chests.json marks chests, arenas and aliases unreadable, while
            // kits, already loaded, stays writable. A failure in createDirectories or
            // Settings.load leaves reading at KITS, so all four files are marked.
            unreadable.addAll(files.subList(files.indexOf(reading), files.size()));
        }
        // Runs after the catch, so the economy and market load whether or not these files were
        // read.
        Eco.load();
        Market.load();
    }

    /** İlk kurulumda varsayılan kısayol atamaları. */
    private static void seedAliases() {
        // Each default alias gets one step that runs a single omni subcommand.
        seed("tpa", "omni tpa {args}");
        seed("rtp", "omni rtp {args}");
        seed("duel", "omni duel {args}");
        seed("market", "omni market {args}");
        seed("sell", "omni market sell {args}");
        seed("mylistings", "omni market mine");
        seed("claim", "omni market claim");
        // Ekonomi kısayolları
        seed("balance", "omni eco balance {args}");
        seed("pay", "omni eco pay {args}");
        seed("baltop", "omni eco top");
    }

    /**
     * Builds one step named "run" with the default "cmd" type, no delay, not op-only and no
     * cooldown; the map key comes from Settings.cmd(name) rather than from name itself.
     */
    private static void seed(String name, String cmd) {
        Alias a = new Alias();
        Step s = new Step();
        s.name = "run";
        s.cmd = cmd;
        a.steps.add(s);
        aliases.put(Settings.cmd(name), a);
    }

    /**
     * Slot keys are written as decimal strings, the form reload parses with Integer.parseInt.
     * Errors, including write refusing an unreadable file, are logged rather than thrown.
     */
    static synchronized void saveKits() {
        try {
            JsonObject root = new JsonObject();
            for (Map.Entry<String, Map<Integer, JsonElement>> e : kits.entrySet()) {
                JsonObject o = new JsonObject();
                for (Map.Entry<Integer, JsonElement> i : e.getValue().entrySet()) o.add(Integer.toString(i.getKey()), i.getValue());
                root.add(e.getKey(), o);
            }
            write(KITS, GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("kits.json could not be written", e);
        }
    }

    /**
     * Rows are not written, since the key prefix carries them. items, cmds and prices are always
     * written, even when empty, and every command module is written in the "steps" layout with its
     * close flag.
     */
    static synchronized void saveChests() {
        try {
            JsonObject root = new JsonObject();
            for (Map.Entry<String, Chest> e : chests.entrySet()) {
                JsonObject o = new JsonObject();
                JsonObject items = new JsonObject();
                for (Map.Entry<Integer, JsonElement> i : e.getValue().items.entrySet()) {
                    items.add(Integer.toString(i.getKey()), i.getValue());
                }
                JsonObject cmds = new JsonObject();
                for (Map.Entry<Integer, Cmd> i : e.getValue().cmds.entrySet()) {
                    JsonObject co = new JsonObject();
                    JsonArray steps = new JsonArray();
                    for (Step s : i.getValue().steps) steps.add(writeStep(s));
                    co.add("steps", steps);
                    co.addProperty("close", i.getValue().close);
                    cmds.add(Integer.toString(i.getKey()), co);
                }
                JsonObject prices = new JsonObject();
                for (Map.Entry<Integer, Long> i : e.getValue().prices.entrySet()) {
                    prices.addProperty(Integer.toString(i.getKey()), i.getValue());
                }
                o.add("items", items);
                o.add("cmds", cmds);
                o.add("prices", prices);
                root.add(e.getKey(), o);
            }
            write(CHESTS, GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("chests.json could not be written", e);
        }
    }

    /**
     * Writes coordinates only for points that are set, so reload recovers has1 and has2 from the
     * presence of x1 and x2.
     */
    static synchronized void saveArenas() {
        try {
            JsonObject root = new JsonObject();
            for (Map.Entry<String, Arena> e : arenas.entrySet()) {
                Arena a = e.getValue();
                JsonObject o = new JsonObject();
                o.addProperty("world", a.world);
                if (a.has1) { o.addProperty("x1", a.x1); o.addProperty("y1", a.y1); o.addProperty("z1", a.z1);
                    o.addProperty("yaw1", a.yaw1); }
                if (a.has2) { o.addProperty("x2", a.x2); o.addProperty("y2", a.y2); o.addProperty("z2", a.z2);
                    o.addProperty("yaw2", a.yaw2); }
                root.add(e.getKey(), o);
            }
            write(ARENAS, GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("arenas.json could not be written", e);
        }
    }

    /**
     * Writes steps, opOnly and cooldownMs; the last is stored under "cooldown", the key reload
     * reads.
     */
    static synchronized void saveAliases() {
        try {
            JsonObject root = new JsonObject();
            for (Map.Entry<String, Alias> e : aliases.entrySet()) {
                JsonObject o = new JsonObject();
                JsonArray steps = new JsonArray();
                for (Step s : e.getValue().steps) steps.add(writeStep(s));
                o.add("steps", steps);
                o.addProperty("opOnly", e.getValue().opOnly);
                o.addProperty("cooldown", e.getValue().cooldownMs);
                root.add(e.getKey(), o);
            }
            write(ALIASES, GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("aliases.json could not be written", e);
        }
    }

    /** Kit sırasını çekmece düzenine çevirir: zırh ve yan el, hotbar, sonra depo — toplam limitli. */
    static Map<Integer, JsonElement> layoutFromKit(Map<Integer, JsonElement> kitSlots, int limit) {
        // Source slots are visited as 39, 38, 37, 36, 40, then 0 to 8, then 9 to 35. Present items
        // are packed into consecutive output slots starting at 0, and empty source slots are
        // skipped.
        List<Integer> order = new ArrayList<>();
        order.add(39); order.add(38); order.add(37); order.add(36); order.add(40);
        for (int i = 0; i <= 8; i++) order.add(i);
        for (int i = 9; i <= 35; i++) order.add(i);
        Map<Integer, JsonElement> out = new TreeMap<>();
        int slot = 0;
        for (int src : order) {
            JsonElement el = kitSlots.get(src);
            // Once limit items are placed, the rest are skipped. For example, kit {0: a, 12: c,
            // 39: b} with limit 2 gives {0: b, 1: a} and drops c; a limit of 0 or less yields an
            // empty map.
            if (el == null || slot >= limit) continue;
            out.put(slot++, el);
        }
        return out;
    }
}
