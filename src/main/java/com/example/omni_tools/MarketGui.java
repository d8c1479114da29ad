/*
 * Builds every chest screen of the market from a shared State: the browse grid, the purchase
 * confirmation, the sell screen, the seller's own listings, the price editor and the claim box.
 * Each screen has a build method that clears the Gui's button map and refills it from current
 * Market data. A refresh method rebuilds and then calls render. Click handlers change State, or a
 * per-screen holder such as Sell or a one-element price array, then refresh or open another
 * screen. State is passed along so filters, sort and page carry over when moving between screens.
 * Market, Eco and Settings do the actual buying, selling and money work, and these screens turn
 * their returned error strings into chat messages and a sound.
 */
package com.example.omni_tools;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

// The main market screen: browse, sort, filter, sell, manage your own
// listings, edit prices with +/- buttons, and the claim box.
final class MarketGui {

  /**
   * 45 is five chest rows of nine, so slots 0-44 hold listings and the sixth row (45-53) is left
   * for controls.
   */
  private static final int PAGE = 45;          // listing slots per page
  private static final String PICKUP = "minecraft:entity.experience_orb.pickup";
  private static final String NO = "minecraft:entity.villager.no";

  enum Sort {
    NEWEST("Newest first"),
    OLDEST("Oldest first"),
    PRICE_ASC("Price: low to high"),
    PRICE_DESC("Price: high to low"),
    NAME("Name A-Z");

    final String label;
    Sort(String l) { label = l; }
    /**
     * Wraps around both ways: NAME (ordinal 4) goes to (4+1)%5 = 0, NEWEST.
     */
    Sort next() { return values()[(ordinal() + 1) % values().length]; }
    /**
     * Adding length - 1 steps back one without a negative index: NEWEST (0) goes to (0+5-1)%5 = 4,
     * NAME.
     */
    Sort prev() { return values()[(ordinal() + values().length - 1) % values().length]; }
  }

  // Browsing state; filters, sort and page persist while you move between screens.
  static final class State {
    /**
     * Every field is mutated in place by the click handlers of all screens that receive this
     * object.
     */
    String market = Market.MAIN;
    Market.Cat cat = Market.Cat.ALL;
    Sort sort = Sort.NEWEST;
    String search = "";
    /**
     * When not null, only listings whose seller name matches it, ignoring case, are shown.
     */
    String sellerName = null;   // optional seller filter
    /**
     * May go out of range after a click; buildBrowse clamps it before each draw.
     */
    int page = 0;
  }

  private MarketGui() {}

  // ---------- shared helpers ----------

  private static JsonObject gray(String text) {
    return Ui.line(text, "gray");
  }

  private static JsonObject blank() {
    return Ui.line(" ", null);
  }

  private static class_1799 tile(MinecraftServer s, String id, String name, String color,
                                 JsonObject... lines) {
    return Ui.tile(s, id, name, color, Ui.lore(lines));
  }

  private static Gui.Btn btn(class_1799 item, Gui.Click click) {
    return new Gui.Btn(item, click);
  }

  private static void msg(class_3222 p, String body) {
    Mc.tell(p, "\u00A78[\u00A7bOmni\u00A78] \u00A77" + body);
  }

  private static void bad(MinecraftServer s, class_3222 p, String text) {
    msg(p, "\u00A7c" + text);
    Mc.sound(s, p, NO);
  }

  /**
   * Forces a price into the configured range; every stepper result passes through here.
   */
  private static long clamp(long price) {
    return Math.max(Settings.minPrice, Math.min(Settings.maxPrice, price));
  }

  /**
   * Prices above half of maxPrice go straight to maxPrice, so the doubling step never runs on a
   * value that could exceed the range. With a max of 1,000,000, a price of 600,000 becomes
   * 1,000,000.
   */
  private static long dbl(long price) {
    return price > Settings.maxPrice / 2 ? Settings.maxPrice : clamp(price * 2);
  }

  /**
   * Search works on the whole lower-cased JSON text of the encoded item, so a query can match the
   * item id or any text stored in it. A null item gives "", which only the empty query matches.
   */
  private static String json(JsonElement item) {
    return item == null ? "" : item.toString().toLowerCase(Locale.ROOT);
  }

  // A listing drawn as its item plus the standard extra lore.
  private static class_1799 listingTile(MinecraftServer s, Market.Listing l, List<JsonObject> extra) {
    return Ui.stack(s, Market.withLore(l.item, extra), Market.label(l.item), extra);
  }

  /**
   * Each call returns a new list, so callers can append their own lines without affecting other
   * tiles.
   */
  private static List<JsonObject> listingLore(Market.Listing l, Map<String, Long> avg) {
    List<JsonObject> lore = new ArrayList<>();
    lore.add(blank());
    lore.add(Ui.line("Price: " + Settings.money(l.price), "gold"));
    lore.add(gray("Seller: " + l.sellerName));
    lore.add(gray("Expires in: " + Market.timeLeft(l.expires)));
    // The average is keyed by item id, so the reference line appears only for items with recorded
    // sales.
    Long ref = avg.get(Market.itemId(l.item));
    if (ref != null) {
      lore.add(gray("Avg sold price: " + Settings.money(ref) + " each"));
    }
    lore.add(Ui.line("ID: #" + l.id, "dark_gray"));
    return lore;
  }

  // ---------- browse ----------

  static Gui openBrowse(MinecraftServer s, class_3222 p, State st) {
    // Listings in the main market get the plain title, and any other market name is added to the
    // title.
    String title = st.market.equals(Market.MAIN) ? "Market" : "Market: " + st.market;
    return Gui.open(s, p, title, 6, g -> buildBrowse(g, s, p, st));
  }

  // Filtered, sorted listing set for the current view.
  private static List<Market.Listing> filtered(State st) {
    // Read once, so every listing in this pass is judged against the same instant.
    long now = System.currentTimeMillis();
    List<Market.Listing> out = new ArrayList<>();
    String q = st.search == null ? "" : st.search.toLowerCase(Locale.ROOT);
    for (Market.Listing l : Market.listings.values()) {
      // Listings at or past their expiry time are hidden here even if they are still in the map.
      if (!l.market.equals(st.market) || l.expires <= now) {
        continue;
      }
      if (st.cat != Market.Cat.ALL && Market.catOf(Market.itemId(l.item)) != st.cat) {
        continue;
      }
      if (st.sellerName != null && !l.sellerName.equalsIgnoreCase(st.sellerName)) {
        continue;
      }
      // A null search was already turned into "" above, so an empty or missing search skips this
      // filter.
      if (!q.isEmpty() && !json(l.item).contains(q)) {
        continue;
      }
      out.add(l);
    }
    // NEWEST is the default branch, which sorts by creation time, largest first.
    Comparator<Market.Listing> cmp;
    switch (st.sort) {
      case OLDEST -> cmp = Comparator.comparingLong(l -> l.created);
      case PRICE_ASC -> cmp = Comparator.comparingLong(l -> l.price);
      case PRICE_DESC -> cmp = (a, b) -> Long.compare(b.price, a.price);
      case NAME -> cmp = Comparator.comparing(l -> Market.pretty(Market.itemId(l.item)));
      default -> cmp = (a, b) -> Long.compare(b.created, a.created);
    }
    out.sort(cmp);
    return out;
  }

  private static void refreshBrowse(Gui g, MinecraftServer s, class_3222 p, State st) {
    buildBrowse(g, s, p, st);
    g.render();
  }

  private static void buildBrowse(Gui g, MinecraftServer s, class_3222 p, State st) {
    // Clears the old buttons first so that no slot from a previous page or filter keeps a stale
    // handler.
    g.btns.clear();
    List<Market.Listing> rows = filtered(st);
    // Ceiling division with a minimum of one page: 0 listings give 1 page, 45 give 1, and 46 give
    // (46+44)/45 = 2.
    int pages = Math.max(1, (rows.size() + PAGE - 1) / PAGE);
    // This clamp is what keeps the page buttons in range. Previous on page 0 sets -1, which
    // becomes 0 here, and next past the last page snaps back to the last one.
    st.page = Math.max(0, Math.min(pages - 1, st.page));
    Map<String, Long> avg = Market.avgUnit();
    UUID uuid = Mc.uuid(p);

    // Page 2 (index 1) starts at row 45 and shows at most rows 45-89 in slots 0-44.
    int start = st.page * PAGE;
    for (int i = 0; i < PAGE && start + i < rows.size(); i++) {
      Market.Listing l = rows.get(start + i);
      boolean ownListing = l.seller.equals(uuid);
      List<JsonObject> lore = listingLore(l, avg);
      lore.add(ownListing ? Ui.line("This is your listing", "yellow") : Ui.line("Click to buy", "green"));
      // The handler keeps only the id, and clickListing looks the listing up again, so a click on
      // an outdated tile sees the current state.
      g.btns.put(i, btn(listingTile(s, l, lore),
          (who, right, shift) -> clickListing(s, who, g, st, l.id)));
    }

    // Bottom strip. Rows 0-4 are listings, row 5 is controls.
    g.btns.put(45, btn(tile(s, "minecraft:arrow", "Previous page", "yellow",
        gray("Page " + (st.page + 1) + " of " + pages)),
        (who, r, sh) -> { st.page--; refreshBrowse(g, s, who, st); }));

    // Lists every category and marks the active one, so the tile also works as a legend for the
    // left and right click cycling.
    List<JsonObject> catLore = new ArrayList<>();
    for (Market.Cat c : Market.Cat.values()) {
      catLore.add(c == st.cat ? Ui.line("> " + c.label, "green") : gray("  " + c.label));
    }
    catLore.add(blank());
    catLore.add(Ui.line("Left-click: next, right-click: previous", "dark_gray"));
    g.btns.put(46, btn(Ui.tile(s, "minecraft:compass", "Category: " + st.cat.label, "aqua", catLore),
        (who, r, sh) -> {
          Market.Cat[] all = Market.Cat.values();
          // Adding length - 1 steps back one without a negative index. With 10 categories, ordinal
          // 0 goes to (0 + 9) % 10 = 9.
          int step = r ? all.length - 1 : 1;
          st.cat = all[(st.cat.ordinal() + step) % all.length];
          st.page = 0;
          refreshBrowse(g, s, who, st);
        }));

    List<JsonObject> sortLore = new ArrayList<>();
    for (Sort so : Sort.values()) {
      sortLore.add(so == st.sort ? Ui.line("> " + so.label, "green") : gray("  " + so.label));
    }
    sortLore.add(blank());
    sortLore.add(Ui.line("Left-click: next, right-click: previous", "dark_gray"));
    g.btns.put(47, btn(Ui.tile(s, "minecraft:hopper", "Sort: " + st.sort.label, "aqua", sortLore),
        (who, r, sh) -> {
          // Changing category or sort resets to page 0, because the old page number may not exist
          // in the new result set.
          st.sort = r ? st.sort.prev() : st.sort.next();
          st.page = 0;
          refreshBrowse(g, s, who, st);
        }));

    // A new Sell holder is made on each open, so no half-finished sale carries over.
    g.btns.put(48, btn(tile(s, "minecraft:emerald", "Sell an item", "green",
        gray("Pick an item from your inventory")),
        (who, r, sh) -> openSell(s, who, st)));

    List<JsonObject> info = new ArrayList<>();
    info.add(gray("Page " + (st.page + 1) + " of " + pages));
    info.add(gray("Listings: " + rows.size()));
    info.add(Ui.line("Your balance: " + Settings.money(Eco.bal(uuid)), "gold"));
    if (st.cat != Market.Cat.ALL) {
      info.add(gray("Category: " + st.cat.label));
    }
    if (st.search != null && !st.search.isEmpty()) {
      info.add(gray("Search: " + st.search));
    }
    if (st.sellerName != null) {
      info.add(gray("Seller: " + st.sellerName));
    }
    info.add(blank());
    info.add(Ui.line("Right-click: clear filters", "dark_gray"));
    g.btns.put(49, btn(Ui.tile(s, "minecraft:paper", "Market info", "yellow", info),
        (who, r, sh) -> {
          // Only a right-click does anything. It resets category, search and seller but keeps
          // market and sort.
          if (r) {
            st.cat = Market.Cat.ALL;
            st.search = "";
            st.sellerName = null;
            st.page = 0;
            refreshBrowse(g, s, who, st);
          }
        }));

    g.btns.put(50, btn(tile(s, "minecraft:chest", "My listings", "yellow",
        gray("Cancel, re-price or renew")),
        (who, r, sh) -> openMine(s, who, st)));

    // The claim count is kept between 1 and 64 before it is passed to the tile, so 0 claims gives
    // 1 and 100 gives 64.
    int claims = Market.claimsOf(uuid).size();
    g.btns.put(51, btn(Ui.tile(s, "minecraft:ender_chest",
        Math.max(1, Math.min(64, claims)), "Claim box", claims > 0 ? "light_purple" : "gray",
        Ui.lore(gray(claims + " item(s) waiting"))),
        (who, r, sh) -> openClaim(s, who, st)));

    // Rebuilds from Market data, so new, sold or expired listings show up without reopening.
    g.btns.put(52, btn(tile(s, "minecraft:clock", "Refresh", "white", gray("Reload the listings")),
        (who, r, sh) -> refreshBrowse(g, s, who, st)));

    // Increments freely; the clamp in buildBrowse stops it at the last page.
    g.btns.put(53, btn(tile(s, "minecraft:arrow", "Next page", "yellow",
        gray("Page " + (st.page + 1) + " of " + pages)),
        (who, r, sh) -> { st.page++; refreshBrowse(g, s, who, st); }));
  }

  // Clicking a listing: your own only gets a hint, others are bought (with a confirm screen if enabled).
  private static void clickListing(MinecraftServer s, class_3222 p, Gui g, State st, String id) {
    // The listing is checked again at click time because it may have been sold, cancelled or
    // expired since the grid was drawn.
    Market.Listing l = Market.listings.get(id);
    if (l == null || l.expires <= System.currentTimeMillis()) {
      bad(s, p, "That listing is no longer available.");
      refreshBrowse(g, s, p, st);
      return;
    }
    // Your own listing is never bought, and the handler returns before the confirm or buy step.
    if (l.seller.equals(Mc.uuid(p))) {
      msg(p, "\u00A7eThis is your listing. Manage it with \u00A7f/" + Settings.cmd("mylistings") + "\u00A7e.");
      return;
    }
    // With confirmation on, the grid is replaced by the confirm screen; otherwise the purchase
    // happens at once and the same grid is rebuilt.
    if (Settings.confirmPurchase) {
      openConfirm(s, p, st, id);
    } else {
      purchase(s, p, id);
      refreshBrowse(g, s, p, st);
    }
  }

  private static boolean purchase(MinecraftServer s, class_3222 p, String id) {
    // Name and price are read before Market.buy, so the success message uses the values seen
    // before buying. A missing listing gives an empty name and price 0, and buy's error result
    // then decides the outcome.
    Market.Listing l = Market.listings.get(id);
    String name = l == null ? "" : Market.label(l.item);
    long price = l == null ? 0 : l.price;
    // A null result means success; any other string is an error message, apart from the case
    // below.
    String err = Market.buy(s, p, id);
    if (err == null) {
      msg(p, "\u00A7aBought \u00A7f" + name + "\u00A7a for \u00A76" + Settings.money(price) + "\u00A7a.");
      Mc.sound(s, p, PICKUP);
      return true;
    }
    if (err.startsWith("Bought")) {
      // A message starting with "Bought" still means the purchase went through.
      msg(p, "\u00A7e" + err);
      Mc.sound(s, p, PICKUP);
      return true;
    }
    bad(s, p, err);
    return false;
  }

  static Gui openConfirm(MinecraftServer s, class_3222 p, State st, String id) {
    Market.Listing l = Market.listings.get(id);
    if (l == null) {
      bad(s, p, "That listing is no longer available.");
      return openBrowse(s, p, st);
    }
    // The lore shows the price at the moment the screen opened. The confirm button buys by id
    // only while the listing still has that price.
    long shown = l.price;
    // The lambda captures the listing object itself, so l.price here is read again on each build
    // of this screen.
    return Gui.open(s, p, "Confirm purchase", 3, g -> {
      List<JsonObject> lore = new ArrayList<>();
      lore.add(blank());
      lore.add(Ui.line("Price: " + Settings.money(l.price), "gold"));
      lore.add(gray("Seller: " + l.sellerName));
      g.btns.put(13, btn(listingTile(s, l, lore), null));
      g.btns.put(11, btn(tile(s, "minecraft:lime_stained_glass_pane",
          "Confirm purchase", "green",
          Ui.line("Pay " + Settings.money(l.price), "gold"),
          gray("Your balance: " + Settings.money(Eco.bal(Mc.uuid(p))))),
          (who, r, sh) -> {
            // Compares the live price with the captured one. If they differ, nothing is bought and
            // the player sees the new price, then goes back to browsing either way.
            if (l.price != shown) bad(s, who, "The price has changed to " + Settings.money(l.price) + ".");
            else purchase(s, who, id);
            openBrowse(s, who, st);
          }));
      g.btns.put(15, btn(tile(s, "minecraft:red_stained_glass_pane",
          "Cancel", "red", gray("Back to the market")),
          (who, r, sh) -> openBrowse(s, who, st)));
    });
  }

  // ---------- price controls (shared by sell and edit) ----------

  // Stepper buttons, laid out in a row starting at slot base: -1000 -100 -10 -1
  // [price] +1 +10 +100 +1000.
  private static void priceControls(Gui g, MinecraftServer s, int base,
                                    LongSupplier getter, LongConsumer setter, Runnable refresh) {
    // The 0 entry fills the middle slot with a price display, so the row is exactly nine slots
    // wide.
    long[] deltas = {-1000, -100, -10, -1, 0, 1, 10, 100, 1000};
    for (int i = 0; i < deltas.length; i++) {
      long d = deltas[i];
      if (d == 0) {
        g.btns.put(base + i, btn(tile(s, "minecraft:gold_ingot",
            "Price: " + Settings.money(getter.getAsLong()), "gold",
            gray("Min " + Settings.money(Settings.minPrice) + ", max " + Settings.money(Settings.maxPrice))),
            null));
      } else {
        // Labels come from the delta itself, for example -100 or +1000.
        String label = (d > 0 ? "+" : "-") + Math.abs(d);
        g.btns.put(base + i, btn(tile(s, d > 0 ? "minecraft:lime_stained_glass_pane"
            : "minecraft:red_stained_glass_pane", label, d > 0 ? "green" : "red"),
            (who, r, sh) -> {
              // Steps below the minimum are clamped, not rejected: with a minimum of 1, a price of
              // 5 and -10 gives clamp(-5) = 1.
              setter.accept(clamp(getter.getAsLong() + d));
              refresh.run();
            }));
      }
    }
  }

  private static void halfDouble(Gui g, MinecraftServer s, int half, int dbl,
                                 LongSupplier getter, LongConsumer setter, Runnable refresh) {
    // Integer division rounds down, so 7 becomes 3 before clamping.
    g.btns.put(half, btn(tile(s, "minecraft:orange_stained_glass_pane", "Price / 2", "gold"),
        (who, r, sh) -> { setter.accept(clamp(getter.getAsLong() / 2)); refresh.run(); }));
    g.btns.put(dbl, btn(tile(s, "minecraft:orange_stained_glass_pane", "Price x 2", "gold"),
        (who, r, sh) -> { setter.accept(dbl(getter.getAsLong())); refresh.run(); }));
  }

  // ---------- sell ----------

  private static final class Sell {
    /**
     * Index into the player's inventory; -1 means nothing is picked.
     */
    int inv = -1;          // chosen inventory slot
    /**
     * Kept as a copy so sellConfirm can check that the slot still holds the same stack before
     * listing.
     */
    class_1799 snap;       // exact stack details for re-verification
    /**
     * Always kept between 1 and the picked stack's count by the amount buttons.
     */
    int amount = 1;
    long price = Settings.minPrice;
  }

  static Gui openSell(MinecraftServer s, class_3222 p, State st) {
    // The holder is created here and captured by all the sell handlers, so it lives as long as
    // this screen.
    Sell ss = new Sell();
    return Gui.open(s, p, "Sell an item", 6, g -> {
      // Clicks in the player's inventory area are passed to pick with the clicked slot.
      g.invClick = (who, slot) -> pick(s, who, g, st, ss, slot);
      buildSell(g, s, p, st, ss);
    });
  }

  private static void refreshSell(Gui g, MinecraftServer s, class_3222 p, State st, Sell ss) {
    buildSell(g, s, p, st, ss);
    g.render();
  }

  // A click in the player's own inventory picks that stack for selling.
  private static void pick(MinecraftServer s, class_3222 p, Gui g, State st, Sell ss, int slot) {
    // Reads the live stack in the player's inventory at the clicked index.
    class_1799 stack = p.method_31548().method_5438(slot);
    if (Mc.empty(stack)) {
      return;
    }
    // Encodes a copy for checks only; a null encoding means the item cannot be turned into listing
    // data.
    JsonElement enc = Mc.encode(s, Mc.copy(stack));
    if (enc == null) {
      bad(s, p, "That item cannot be listed.");
      return;
    }
    String iid = Market.itemId(enc);
    // The blacklist check uses the encoded item id, the same key used for the average price map.
    if (Settings.blacklisted(iid)) {
      bad(s, p, "That item cannot be sold on the market.");
      return;
    }
    ss.inv = slot;
    ss.snap = Mc.copy(stack);
    ss.amount = Mc.count(stack);
    Long ref = Market.avgUnit().get(iid);
    // Suggests a price from recent sales: an average of 12 each for a 16-item stack gives 192,
    // then clamped. Without sales data it starts at the minimum price.
    ss.price = clamp(ref == null ? Settings.minPrice : ref * ss.amount);
    refreshSell(g, s, p, st, ss);
  }

  private static void buildSell(Gui g, MinecraftServer s, class_3222 p, State st, Sell ss) {
    g.btns.clear();
    Runnable refresh = () -> refreshSell(g, s, p, st, ss);
    // Most buttons stay present without a picked item, and sellConfirm rejects the listing
    // attempt.
    boolean has = ss.snap != null;

    if (has) {
      // The preview shows a copy with the chosen amount, not the whole stack in the inventory.
      g.btns.put(4, btn(Mc.copy(ss.snap, ss.amount), null));
    } else {
      g.btns.put(4, btn(tile(s, "minecraft:paper", "Pick an item", "yellow",
          gray("Click an item in your own inventory"),
          gray("(the bottom part of this screen)")), null));
    }

    // Price stepper row in slots 18-26, with halve and double below in 27 and 28.
    priceControls(g, s, 18, () -> ss.price, v -> ss.price = v, refresh);
    halfDouble(g, s, 27, 28, () -> ss.price, v -> ss.price = v, refresh);

    // Computed once per build; the amount handlers capture this value, which is fixed again on
    // every refresh. With nothing picked it is 1, so the amount stays at 1.
    int max = has ? Mc.count(ss.snap) : 1;
    g.btns.put(29, btn(tile(s, "minecraft:red_stained_glass_pane", "Amount -8", "red"),
        (who, r, sh) -> { ss.amount = Math.max(1, ss.amount - 8); refresh.run(); }));
    g.btns.put(30, btn(tile(s, "minecraft:red_stained_glass_pane", "Amount -1", "red"),
        (who, r, sh) -> { ss.amount = Math.max(1, ss.amount - 1); refresh.run(); }));
    g.btns.put(31, btn(tile(s, "minecraft:paper", "Amount: " + ss.amount, "white",
        gray(has ? "You hold " + max : "Pick an item first")), null));
    g.btns.put(32, btn(tile(s, "minecraft:lime_stained_glass_pane", "Amount +1", "green"),
        (who, r, sh) -> { ss.amount = Math.min(max, ss.amount + 1); refresh.run(); }));
    g.btns.put(33, btn(tile(s, "minecraft:lime_stained_glass_pane", "Amount +8", "green"),
        (who, r, sh) -> { ss.amount = Math.min(max, ss.amount + 8); refresh.run(); }));
    g.btns.put(34, btn(tile(s, "minecraft:lime_stained_glass_pane", "All", "green",
        gray("Use everything in the stack")),
        (who, r, sh) -> { ss.amount = max; refresh.run(); }));

    g.btns.put(38, btn(tile(s, "minecraft:red_stained_glass_pane", "Cancel", "red",
        gray("Back to the market")),
        (who, r, sh) -> openBrowse(s, who, st)));

    // Integer percent, rounded down: a price of 250 at 5% gives 12, not 12.5.
    long tax = ss.price * Settings.taxPercent / 100;
    List<JsonObject> summary = new ArrayList<>();
    if (has) {
      summary.add(gray("Item: " + Mc.itemName(ss.snap) + " x" + ss.amount));
      summary.add(Ui.line("Price: " + Settings.money(ss.price), "gold"));
      if (Settings.listingFee > 0) {
        summary.add(gray("Listing fee: " + Settings.money(Settings.listingFee)));
      }
      summary.add(gray("Sales tax: " + Settings.taxPercent + "% (" + Settings.money(tax) + ")"));
      // The listing fee is shown separately and is not subtracted from this amount.
      summary.add(Ui.line("You receive: " + Settings.money(ss.price - tax), "green"));
    } else {
      summary.add(gray("Pick an item to see the summary"));
    }
    g.btns.put(40, btn(Ui.tile(s, "minecraft:paper", "Summary", "yellow", summary), null));

    g.btns.put(42, btn(tile(s, "minecraft:lime_stained_glass_pane", "List for sale", "green",
        gray(has ? "Put it on the market" : "Pick an item first")),
        (who, r, sh) -> sellConfirm(s, who, g, st, ss)));
  }

  private static void sellConfirm(MinecraftServer s, class_3222 p, Gui g, State st, Sell ss) {
    if (ss.snap == null) {
      bad(s, p, "Pick an item from your inventory first.");
      return;
    }
    // Reads the slot again at confirm time, since the player may have moved, used or swapped items
    // since picking.
    class_1799 live = p.method_31548().method_5438(ss.inv);
    // A mismatch clears the selection so the player must pick again and no wrong stack is listed.
    if (Mc.empty(live) || !Mc.same(live, ss.snap)) {
      bad(s, p, "That item moved or changed. Pick it again.");
      ss.snap = null;
      ss.inv = -1;
      refreshSell(g, s, p, st, ss);
      return;
    }
    // Lowers the amount to what is left and returns without listing, so the player confirms the
    // smaller amount with another click.
    if (ss.amount > Mc.count(live)) {
      ss.amount = Mc.count(live);
      ss.snap = Mc.copy(live);
      bad(s, p, "You no longer have that many. The amount was lowered.");
      refreshSell(g, s, p, st, ss);
      return;
    }
    String name = Mc.itemName(live) + (ss.amount > 1 ? " x" + ss.amount : "");
    // Market.sell gets the live stack, and a non-null return is an error shown to the player while
    // the screen stays open.
    String err = Market.sell(s, p, live, ss.amount, ss.price, st.market);
    if (err != null) {
      bad(s, p, err);
      refreshSell(g, s, p, st, ss);
      return;
    }
    msg(p, "\u00A7aListed \u00A7f" + name + "\u00A7a for \u00A76" + Settings.money(ss.price) + "\u00A7a.");
    Mc.sound(s, p, PICKUP);
    // After a successful listing the sell screen is replaced by the browse screen, keeping the
    // player's filters.
    openBrowse(s, p, st);
  }

  // ---------- my listings ----------

  static Gui openMine(MinecraftServer s, class_3222 p, State st) {
    return Gui.open(s, p, "My listings", 6, g -> buildMine(g, s, p, st));
  }

  private static void refreshMine(Gui g, MinecraftServer s, class_3222 p, State st) {
    buildMine(g, s, p, st);
    g.render();
  }

  private static void buildMine(Gui g, MinecraftServer s, class_3222 p, State st) {
    g.btns.clear();
    UUID uuid = Mc.uuid(p);
    // Only the first 45 entries are drawn; there are no page buttons on this screen.
    List<Market.Listing> rows = Market.mine(uuid);
    Map<String, Long> avg = Market.avgUnit();

    for (int i = 0; i < PAGE && i < rows.size(); i++) {
      Market.Listing l = rows.get(i);
      List<JsonObject> lore = listingLore(l, avg);
      lore.add(blank());
      lore.add(Ui.line("Left-click: cancel listing", "yellow"));
      lore.add(Ui.line("Right-click: change price", "yellow"));
      lore.add(Ui.line("Shift-click: renew", "yellow"));
      g.btns.put(i, btn(listingTile(s, l, lore),
          (who, r, sh) -> {
            // Shift is checked first, so a shift-right-click renews and does not open the price
            // editor.
            if (sh) {
              String err = Market.renew(who, l.id);
              if (err != null) {
                bad(s, who, err);
              } else {
                msg(who, "\u00A7aListing #" + l.id + " renewed for " + Settings.durationHours + " hours.");
              }
              refreshMine(g, s, who, st);
            } else if (r) {
              openPriceEdit(s, who, st, l.id);
            } else {
              // A plain left-click cancels at once, with no confirmation step.
              String err = Market.cancel(s, who, l.id, false);
              if (err != null) {
                bad(s, who, err);
              } else {
                msg(who, "\u00A7aListing #" + l.id + " cancelled. The item is back in your inventory (or claim box).");
              }
              refreshMine(g, s, who, st);
            }
          }));
    }

    g.btns.put(45, btn(tile(s, "minecraft:arrow", "Back", "yellow", gray("Back to the market")),
        (who, r, sh) -> openBrowse(s, who, st)));
    // Slot 49 has no click handler; it only shows how many listing slots are used out of the
    // player's limit.
    g.btns.put(49, btn(tile(s, "minecraft:paper", "Your listings", "yellow",
        gray(rows.size() + " of " + Market.maxListingsFor(uuid) + " used"),
        gray("Fee to list: " + Settings.money(Settings.listingFee))), null));
  }

  // Change the price of one of your listings, with +/- controls like when selling.
  static Gui openPriceEdit(MinecraftServer s, class_3222 p, State st, String id) {
    Market.Listing l = Market.listings.get(id);
    if (l == null || !l.seller.equals(Mc.uuid(p))) {
      bad(s, p, "That listing does not exist.");
      return openMine(s, p, st);
    }
    // A one-element array acts as a mutable price holder that the stepper lambdas can change; it
    // starts at the current price.
    long[] box = {l.price};
    return Gui.open(s, p, "Change price", 3, g -> buildPriceEdit(g, s, p, st, id, box));
  }

  private static void buildPriceEdit(Gui g, MinecraftServer s, class_3222 p, State st, String id,
                                     long[] box) {
    g.btns.clear();
    Runnable refresh = () -> {
      buildPriceEdit(g, s, p, st, id, box);
      g.render();
    };
    // Looked up again on every rebuild. If the listing has gone, the preview is left out but the
    // controls still work, and Apply reports Market's error.
    Market.Listing l = Market.listings.get(id);
    if (l != null) {
      List<JsonObject> lore = new ArrayList<>();
      lore.add(blank());
      lore.add(Ui.line("Current price: " + Settings.money(l.price), "gold"));
      lore.add(Ui.line("New price: " + Settings.money(box[0]), "green"));
      g.btns.put(4, btn(listingTile(s, l, lore), null));
    }
    // Same stepper row as the sell screen, moved up to slots 9-17, with halve and double in 18 and
    // 19.
    priceControls(g, s, 9, () -> box[0], v -> box[0] = v, refresh);
    halfDouble(g, s, 18, 19, () -> box[0], v -> box[0] = v, refresh);
    g.btns.put(22, btn(tile(s, "minecraft:lime_stained_glass_pane", "Apply", "green",
        Ui.line("New price: " + Settings.money(box[0]), "gold")),
        (who, r, sh) -> {
          // Only box[0] is sent here; every later message and check depends on Market.setPrice's
          // return value.
          String err = Market.setPrice(who, id, box[0], false);
          if (err != null) {
            bad(s, who, err);
          } else {
            msg(who, "\u00A7aListing #" + id + " now costs \u00A76" + Settings.money(box[0]) + "\u00A7a.");
          }
          // Returns to the seller's list whether or not the change worked.
          openMine(s, who, st);
        }));
    g.btns.put(24, btn(tile(s, "minecraft:red_stained_glass_pane", "Cancel", "red",
        gray("Keep the old price")),
        (who, r, sh) -> openMine(s, who, st)));
  }

  // ---------- claim box ----------

  static Gui openClaim(MinecraftServer s, class_3222 p, State st) {
    return Gui.open(s, p, "Claim box", 6, g -> buildClaim(g, s, p, st));
  }

  private static void refreshClaim(Gui g, MinecraftServer s, class_3222 p, State st) {
    buildClaim(g, s, p, st);
    g.render();
  }

  private static void buildClaim(Gui g, MinecraftServer s, class_3222 p, State st) {
    g.btns.clear();
    // Slots 0-44 hold at most 45 claims, and any more show after earlier ones are taken.
    List<Market.Claim> rows = Market.claimsOf(Mc.uuid(p));
    for (int i = 0; i < PAGE && i < rows.size(); i++) {
      Market.Claim c = rows.get(i);
      List<JsonObject> lore = new ArrayList<>();
      lore.add(blank());
      // Claims with no reason text get no extra line.
      if (!c.reason.isEmpty()) {
        lore.add(gray(c.reason));
      }
      lore.add(Ui.line("Click to claim", "green"));
      g.btns.put(i, btn(Ui.stack(s, Market.withLore(c.item, lore), Market.label(c.item), lore),
          (who, r, sh) -> {
            // Each click takes only that claim by id, then the whole box is rebuilt so the
            // remaining items shift into place.
            String err = Market.takeClaim(s, who, c.id);
            if (err != null) {
              bad(s, who, err);
            } else {
              Mc.sound(s, who, PICKUP);
            }
            refreshClaim(g, s, who, st);
          }));
    }
    g.btns.put(45, btn(tile(s, "minecraft:arrow", "Back", "yellow", gray("Back to the market")),
        (who, r, sh) -> openBrowse(s, who, st)));
    g.btns.put(49, btn(tile(s, "minecraft:hopper", "Take all", "green",
        gray(rows.size() + " item(s) waiting")),
        (who, r, sh) -> {
          // The count before and after is compared, so the message reports how many claims really
          // left the box, even if the loop stopped early.
          int before = Market.claimsOf(Mc.uuid(who)).size();
          String err = null;
          // Takes claims one by one and stops at the first error, so later claims stay in the box.
          for (Market.Claim c : Market.claimsOf(Mc.uuid(who))) {
            err = Market.takeClaim(s, who, c.id);
            if (err != null) {
              break;
            }
          }
          // With 3 waiting and an error on the third, 3 - 1 = 2 is reported, followed by the
          // error.
          int taken = before - Market.claimsOf(Mc.uuid(who)).size();
          if (taken > 0) {
            msg(who, "\u00A7aClaimed " + taken + " item stack(s).");
            Mc.sound(s, who, PICKUP);
          }
          if (err != null) {
            bad(s, who, err);
          }
          refreshClaim(g, s, who, st);
        }));
  }
}
