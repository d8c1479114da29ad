package com.example.omni_tools;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Internal balances, stored in economy.json. It stores numbers only and does not move real items. */
final class Eco {

    static final Path FILE = Store.DIR.resolve("economy.json");

    /**
     * name holds the last known player name and is what find searches.
     */
    static final class Account {
        String name = "";
        long bal;
    }

    static final Map<UUID, Account> accounts = new HashMap<>();

    private Eco() { }

    /** Returns the account, creating it with the starting balance, and records the last known name. */
    static Account account(UUID u, String name) {
        Account a = accounts.get(u);
        if (a == null) {
            a = new Account();
            // New accounts start at Settings.startingBalance, not zero. Even bal() on an unknown
            // UUID creates one.
            a.bal = Settings.startingBalance;
            accounts.put(u, a);
        }
        // A null or empty name keeps the stored name.
        if (name != null && !name.isEmpty()) a.name = name;
        return a;
    }

    static long bal(UUID u) {
        return account(u, null).bal;
    }

    /** Debits the amount if the balance covers it; returns false for insufficient funds or a negative amount. */
    static boolean take(UUID u, String name, long amount) {
        Account a = account(u, name);
        // A zero amount succeeds and leaves the balance unchanged.
        if (amount < 0 || a.bal < amount) return false;
        a.bal -= amount;
        return true;
    }

    static void add(UUID u, String name, long amount) {
        Account a = account(u, name);
        // Negative amounts count as zero and the result is capped. For example, with max 1000 and
        // balance 900, adding 500 gives 1000.
        a.bal = Math.min(Settings.maxBalance, a.bal + Math.max(0, amount));
    }

    static void set(UUID u, String name, long amount) {
        Account acc = account(u, name);
        // Clamped to 0..maxBalance, so -5 becomes 0.
        acc.bal = Math.max(0, Math.min(Settings.maxBalance, amount));
    }

    /** Case-insensitive lookup by last known name, also for offline players. */
    static Map.Entry<UUID, Account> find(String name) {
        // If several accounts share a name, the first one iterated wins.
        for (var e : accounts.entrySet())
            if (e.getValue().name.equalsIgnoreCase(name)) return e;
        return null;
    }

    static List<Map.Entry<UUID, Account>> top(int n) {
        List<Map.Entry<UUID, Account>> all = new ArrayList<>(accounts.entrySet());
        // Sorted by balance, highest first.
        all.sort((a, b) -> Long.compare(b.getValue().bal, a.getValue().bal));
        return all.size() > n ? new ArrayList<>(all.subList(0, n)) : all;
    }

    static synchronized void load() {
        // Cleared first. A missing file leaves no accounts, and a parse error keeps only the
        // entries read before it and leaves the file unwritten until the next reload.
        accounts.clear();
        try {
            if (!Files.exists(FILE)) return;
            JsonObject o = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8)).getAsJsonObject();
            for (var e : o.entrySet()) {
                JsonObject j = e.getValue().getAsJsonObject();
                Account a = new Account();
                a.name = j.has("name") ? j.get("name").getAsString() : "";
                // A missing balance loads as 0, not the starting balance. Loaded values are not
                // clamped.
                a.bal = j.has("balance") ? j.get("balance").getAsLong() : 0;
                accounts.put(UUID.fromString(e.getKey()), a);
            }
        } catch (Exception e) {
            Mc.LOG.error("economy.json could not be read", e);
            Store.unreadable.add(FILE);
        }
    }

    static synchronized void save() {
        try {
            JsonObject root = new JsonObject();
            for (var e : accounts.entrySet()) {
                JsonObject j = new JsonObject();
                j.addProperty("name", e.getValue().name);
                j.addProperty("balance", e.getValue().bal);
                root.add(e.getKey().toString(), j);
            }
            Store.write(FILE, Store.GSON.toJson(root));
        } catch (Exception e) {
            Mc.LOG.error("economy.json could not be written", e);
        }
    }
}
