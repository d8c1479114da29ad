/*
 * Runs the player market through Host. Players sell by typed commands or menus, others browse, buy
 * and claim by clicking menu slots, and operators change settings from the console. Tests read
 * state from Market's static collections (listings, history, claims, notices) and from Eco
 * balances. Some tests write into those collections directly to build cases, such as 45 filler
 * listings or a made-up sale. The helpers read menu slots through the open screen, count items
 * over inventory slots 0 to 40, and search chat for replies.
 */
package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

class MarketTest {
    /**
     * L is a plain click and SHIFT a shift click; every menu click below uses one of them.
     */
    private static final class_1713 L = class_1713.field_7790, SHIFT = class_1713.field_7794;

    /** Joins a player and gives them items (in hotbar slot 0, the main hand). */
    private static class_3222 join(Host h, String name, boolean op, String item, int n) {
        class_3222 p = h.join(name, op);
        // A null item joins the player with nothing in the inventory.
        if (item != null) h.console("give " + name + " minecraft:" + item + " " + n);
        return p;
    }

    private static class_1799 at(class_3222 p, int slot) {
        // Reads the stack shown in a slot of the player's open screen, so slot numbers here are
        // menu positions, not inventory slots.
        return p.field_7512.method_7611(slot).method_7677();
    }

    private static String idAt(class_3222 p, int slot) {
        class_1799 s = at(p, slot);
        return s.method_7960() ? "" : s.getId();
    }

    private static Market.Listing only(class_3222 seller) {
        // Fails the test unless the seller has exactly one listing, then returns that listing.
        List<Market.Listing> mine = Market.mine(seller.method_5667());
        assertEquals(1, mine.size());
        return mine.get(0);
    }

    private static int count(class_3222 p, String item) {
        int n = 0;
        // Adds up the counts of every stack with the given id across slots 0 to 40.
        for (int i = 0; i < 41; i++) {
            class_1799 s = p.method_31548().method_5438(i);
            if (!s.method_7960() && s.getId().equals("minecraft:" + item)) n += s.method_7947();
        }
        return n;
    }

    private static boolean told(class_3222 p, String text) {
        return p.chat.stream().anyMatch(l -> l.contains(text));
    }

    private static void fill(class_3222 p) {
        // Fills slots 0 to 35 with full stone stacks so bought or claimed items find no room;
        // slots 36 to 40 stay as they were.
        for (int i = 0; i < 36; i++) p.method_31548().method_5447(i, new class_1799("minecraft:stone", 64, new com.google.gson.JsonObject()));
    }

    /** Job 22: listings with price, seller, time left and average; category, sort, pages, info, refresh, bottom buttons. */
    @Test
    void browse() throws Exception {
        Host host = new Host();
        class_3222 bob = join(host, "Bob", false, "diamond", 10);
        host.run(bob, "sell 500");
        host.pass(5); // a later creation time
        host.console("give Bob minecraft:dirt 5");
        host.run(bob, "sell 20");
        Market.Sale sale = new Market.Sale();
        sale.seller = sale.buyer = UUID.randomUUID();
        sale.itemId = "minecraft:diamond";
        sale.count = 2;
        sale.price = 100;
        // A sale of 2 diamonds for $100 makes the diamond listing show an average of $50 each, the
        // price divided by the count.
        Market.history.add(sale);
        class_3222 alice = host.join("Alice", false);
        host.run(alice, "market");
        assertEquals("Market", alice.screenTitle);
        // The default sort is newest first, so the later dirt listing is in slot 0 and the diamond
        // in slot 1.
        assertEquals("minecraft:dirt", idAt(alice, 0));
        List<String> lore = at(alice, 1).lore();
        // The time left is just under 168 hours, shown as 6d 23h in whole days and hours.
        assertTrue(lore.containsAll(List.of("Price: $500", "Seller: Bob", "Expires in: 6d 23h",
                "Avg sold price: $50 each", "Click to buy")), lore.toString());

        host.click(alice, 46, 0, L); // category: Blocks
        // Under Blocks only the dirt remains.
        assertEquals("minecraft:dirt", idAt(alice, 0));
        assertEquals("", idAt(alice, 1));
        host.click(alice, 46, 1, L); // right click: back to All
        assertEquals("minecraft:diamond", idAt(alice, 1));
        host.click(alice, 46, 1, L); // Miscellaneous
        // Right clicking from All wraps back to the last category, where nothing is listed.
        assertEquals("", idAt(alice, 0));
        host.click(alice, 49, 1, L); // info right click clears filters
        assertEquals("minecraft:diamond", idAt(alice, 1));
        host.click(alice, 47, 0, L); // sort: oldest first
        assertEquals("minecraft:diamond", idAt(alice, 0));

        // 45 stick listings, created at 1000 plus i with no expiry, sort as the oldest and bring
        // the total to 47, more than the 45 listing slots of a page.
        for (int i = 0; i < 45; i++) {
            Market.Listing l = new Market.Listing();
            l.id = "x" + i;
            l.seller = UUID.randomUUID();
            l.item = JsonParser.parseString("{\"id\":\"minecraft:stick\"}");
            l.price = 1;
            l.created = 1000 + i;
            l.expires = Long.MAX_VALUE;
            Market.listings.put(l.id, l);
        }
        // The open menu does not show listings added directly until refresh is clicked.
        host.click(alice, 52, 0, L); // refresh
        assertEquals("minecraft:stick", idAt(alice, 0));
        // Page 2 holds listings 46 and 47 in oldest-first order, diamond then dirt, and slot 2 is
        // empty.
        host.click(alice, 53, 0, L); // next page: 2 of the 47, oldest first
        assertEquals(List.of("minecraft:dirt", ""), List.of(idAt(alice, 1), idAt(alice, 2)));
        // Going back a page, the last stick, created latest, fills the final listing slot 44.
        host.click(alice, 45, 0, L);
        assertEquals("minecraft:stick", idAt(alice, 44));

        // 48, 50 and 51 open the sell menu, my listings and the claim box; the clicks on 38 and 45
        // between them are made on those screens.
        host.click(alice, 48, 0, L);
        assertEquals("Sell an item", alice.screenTitle);
        host.click(alice, 38, 0, L);
        host.click(alice, 50, 0, L);
        assertEquals("My listings", alice.screenTitle);
        host.click(alice, 45, 0, L);
        host.click(alice, 51, 0, L);
        assertEquals("Claim box", alice.screenTitle);
    }

    /** Job 23: search and seller filters show only matching listings. */
    @Test
    void filters() {
        Host host = new Host();
        class_3222 bob = join(host, "Bob", false, "diamond", 3);
        host.run(bob, "sell 50");
        class_3222 carol = join(host, "Carol", false, "oak_log", 3);
        host.run(carol, "sell 50");
        class_3222 alice = host.join("Alice", false);
        host.run(alice, "market search DIAM");
        // Search ignores case: DIAM shows the diamond listing and nothing else.
        assertEquals(List.of("minecraft:diamond", ""), List.of(idAt(alice, 0), idAt(alice, 1)));
        // The seller filter also ignores case, so carol finds Carol's listing.
        host.run(alice, "market seller carol");
        assertEquals(List.of("minecraft:oak_log", ""), List.of(idAt(alice, 0), idAt(alice, 1)));
    }

    /** Job 24: confirm screen, buyer pays, seller gets price less tax at once, item delivered; history and log; full inventory goes to the claim box. */
    @Test
    void buyListing() throws Exception {
        Host host = new Host();
        class_3222 bob = join(host, "Bob", false, "diamond", 20);
        host.run(bob, "sell 999 10");
        class_3222 alice = host.join("Alice", true);
        // Alice has 2000 after the refused purchase, so she started with 100 before this 1900.
        host.console("omni eco give Alice 1900");
        host.run(alice, "omni market");
        // With confirm on, clicking a listing opens the confirm screen instead of buying.
        host.click(alice, 0, 0, L);
        assertEquals("Confirm purchase", alice.screenTitle);
        String id = only(bob).id;
        host.run(bob, "market price " + id + " 1000");
        host.click(alice, 11, 0, L); // the screen still shows $999
        // The price changed after the screen opened, so the purchase is refused and Alice keeps
        // all 2000.
        assertEquals(2000, Eco.bal(alice.method_5667()));
        host.run(bob, "market price " + id + " 999");
        host.click(alice, 0, 0, L);
        host.click(alice, 11, 0, L);
        // 2000 - 999 = 1001.
        assertEquals(1001, Eco.bal(alice.method_5667()));
        // Tax is 5% of 999 rounded down, 49, so Bob gets 950 on top of his 100: 1050.
        assertEquals(1050, Eco.bal(bob.method_5667()));
        assertTrue(told(bob, "Sold Diamond x10 to Alice for $950 (tax $49)"), bob.chat.toString());
        assertEquals(10, count(alice, "diamond"));
        Market.Sale sale = Market.history.get(Market.history.size() - 1);
        assertEquals(List.of(999L, 49L, 10), List.of(sale.price, sale.tax, sale.count));
        assertEquals(alice.method_5667(), sale.buyer);
        // Each sale also appends a line to the market log file.
        assertTrue(Files.readString(Market.LOG).contains("Bob -> Alice Diamond x10 for 999 (tax 49)"));

        host.run(bob, "sell 100 10");
        // With confirm off, a click buys at once.
        host.console("omni market set confirm false");
        // Alice's slots 0 to 35 are full, so the 10 diamonds bought for 100 go to a claim, and she
        // has 1001 - 100 = 901.
        fill(alice);
        host.run(alice, "omni market");
        host.click(alice, 0, 0, L);
        assertEquals("Market", alice.screenTitle);
        assertEquals(901, Eco.bal(alice.method_5667()));
        List<Market.Claim> claims = Market.claimsOf(alice.method_5667());
        assertEquals(1, claims.size());
        assertEquals(10, Market.itemCount(claims.get(0).item));
        // The listing is gone, even though the items went to the claim box.
        assertTrue(Market.listings.isEmpty());
    }

    /** Job 25: pick an item in the sell menu, set amount and price with buttons, list it. */
    @Test
    void sellByMenu() {
        Host host = new Host();
        class_3222 bob = join(host, "Bob", false, "diamond", 20);
        host.run(bob, "sell");
        assertEquals("Sell an item", bob.screenTitle);
        host.click(bob, 81, 0, L); // hotbar slot 0
        host.click(bob, 30, 0, L); // amount 19
        host.click(bob, 29, 0, L); // amount 11
        host.click(bob, 25, 0, L); // price 1 + 100
        host.click(bob, 28, 0, L); // price x 2
        host.click(bob, 42, 0, L);
        // The amount starts at the full 20 and the price at 1, so the buttons give 19 then 11, and
        // 1 + 100 = 101 doubled to 202.
        Market.Listing l = only(bob);
        assertEquals(202, l.price);
        assertEquals(11, Market.itemCount(l.item));
        assertEquals(9, count(bob, "diamond"));
        assertEquals("Market", bob.screenTitle);
    }

    /** Job 26: a listing of the held items. */
    @Test
    void sellFromHand() {
        Host host = new Host();
        class_3222 bob = join(host, "Bob", false, "diamond", 10);
        host.run(bob, "sell 500 4");
        // $475 is the price less the 5% tax taken at sale: 500 - 25.
        assertTrue(Host.last(bob).startsWith("[Omni] Listed Diamond x4 for $500. You will receive $475"), Host.last(bob));
        Market.Listing l = only(bob);
        assertEquals(500, l.price);
        assertEquals("minecraft:diamond", Market.itemId(l.item));
        assertEquals(4, Market.itemCount(l.item));
        // The other 6 stay in hotbar slot 0.
        assertEquals(6, bob.method_31548().method_5438(0).method_7947());
    }

    /** Job 26 rules: blacklist, price bounds, listing limit and per-player limit, listing fee. */
    @Test
    void sellRefusals() {
        Host host = new Host();
        // Bedrock is on the default blacklist, so it is not listed and Bob keeps it.
        class_3222 bob = join(host, "Bob", false, "bedrock", 1);
        host.run(bob, "sell 5");
        assertEquals("That item cannot be sold on the market.", Host.last(bob));
        assertEquals(1, count(bob, "bedrock"));
        host.console("omni market blacklist remove bedrock");
        host.console("omni market set minprice 10");
        host.console("omni market set maxprice 1000");
        // Prices outside the new range of 10 to 1000 are refused, and the message writes 1000 with
        // a thousands separator.
        host.run(bob, "sell 9");
        assertEquals("The minimum price is $10.", Host.last(bob));
        host.run(bob, "sell 1001");
        assertEquals("The maximum price is $1,000.", Host.last(bob));
        host.console("omni market set fee 101");
        // Bob has 100, so he cannot pay a fee of 101 and nothing is listed.
        host.run(bob, "sell 10");
        assertEquals("The listing fee is $101 and you do not have enough.", Host.last(bob));
        host.console("omni market set fee 30");
        host.console("omni market set maxlistings 1");
        host.run(bob, "sell 10");
        // The fee of 30 is taken when listing: 100 - 30 = 70.
        assertEquals(70, Eco.bal(bob.method_5667()));
        host.console("give Bob minecraft:dirt 2");
        host.run(bob, "sell 10 1");
        // The dirt is now held, but the global limit of 1 stops a second listing.
        assertEquals("You already have 1 active listings (the limit).", Host.last(bob));
        host.console("omni market limit Bob 2");
        // A per-player limit of 2 overrides the global 1, so one dirt is listed for another fee of
        // 30: 70 - 30 = 40.
        host.run(bob, "sell 10 1");
        assertEquals(2, Market.mine(bob.method_5667()).size());
        assertEquals(1, count(bob, "dirt"));
        assertEquals(40, Eco.bal(bob.method_5667()));

        // command_block is also on the default blacklist; the wildcard added below is removed
        // again afterwards.
        assertTrue(Settings.blacklisted("minecraft:command_block"));
        Settings.blacklist.add("minecraft:*_potion");
        assertTrue(Settings.blacklisted("minecraft:splash_potion"));
        assertFalse(Settings.blacklisted("minecraft:potion"));
        Settings.blacklist.remove("minecraft:*_potion");
    }

    /** Job 27: my listings menu (cancel, price editor, renew) and the price/cancel commands; only the seller may. */
    @Test
    void myListings() {
        Host host = new Host();
        class_3222 bob = join(host, "Bob", false, "diamond", 4);
        // Three listings of one diamond each at 10, so Bob keeps 1 of his 4.
        for (int i = 0; i < 3; i++) host.run(bob, "sell 10 1");
        List<Market.Listing> mine = Market.mine(bob.method_5667());
        Market.Listing second = mine.get(1), third = mine.get(2);
        // The third is set to expire in one second, so the renew check can see its expiry move
        // forward.
        third.expires = System.currentTimeMillis() + 1000;
        host.run(bob, "mylistings");
        assertEquals("My listings", bob.screenTitle);
        host.click(bob, 0, 0, L); // cancel the first
        // Cancelling returns the diamond: 1 kept + 1 = 2.
        assertEquals(2, count(bob, "diamond"));
        assertEquals(List.of(second, third), Market.mine(bob.method_5667()));
        host.click(bob, 0, 1, L); // price editor for the second
        assertEquals("Change price", bob.screenTitle);
        host.click(bob, 15, 0, L); // +10
        // 22 confirms the edited price, 10 + 10 = 20, and goes back to my listings.
        host.click(bob, 22, 0, L);
        assertEquals(20, second.price);
        assertEquals("My listings", bob.screenTitle);
        host.click(bob, 1, 0, SHIFT); // renew the third
        // Renewing pushes the expiry more than 167 hours ahead.
        assertTrue(third.expires > System.currentTimeMillis() + 167 * 3_600_000L);

        host.run(bob, "market price " + second.id + " 35");
        assertEquals(35, second.price);
        class_3222 carol = join(host, "Carol", false, "dirt", 1);
        host.run(carol, "sell 10");
        String carols = only(carol).id;
        host.run(bob, "market cancel " + carols);
        assertEquals("That is not your listing.", Host.last(bob));
        host.run(bob, "market price " + carols + " 1");
        assertEquals("That is not your listing.", Host.last(bob));
        // Called directly, renew returns the refusal text.
        assertEquals("That is not your listing.", Market.renew(bob, carols));
        host.run(bob, "market cancel " + third.id);
        assertEquals(List.of(second), Market.mine(bob.method_5667()));
        // Cancelling by command also returns the item: 2 + 1 = 3.
        assertEquals(3, count(bob, "diamond"));
    }

    /** Job 28: claim one, full inventory keeps the claim, take all; history lists own sales. */
    @Test
    void claimAndHistory() {
        Host host = new Host();
        class_3222 bob = join(host, "Bob", false, "diamond", 3);
        for (int i = 0; i < 3; i++) host.run(bob, "sell 10 1");
        class_3222 alice = host.join("Alice", true);
        host.console("omni market set confirm false");
        host.run(alice, "omni market");
        // With confirm off, Alice buys the first of Bob's three listings at once.
        host.click(alice, 0, 0, L);
        host.run(alice, "omni market history");
        // history lists only the caller's own sales, and Alice has sold nothing.
        assertEquals("You have not sold anything yet.", Host.last(alice));
        host.run(bob, "market history");
        assertTrue(bob.chat.get(bob.chat.size() - 2).endsWith("Your last sales:"));
        // The entry gives the id, the item, the price, the buyer and the age; a single diamond is
        // shown without a count.
        assertTrue(Host.last(bob).matches("#\\d+ Diamond for \\$10 to Alice 0s ago"), Host.last(bob));

        // Removal by an operator turns each of the two remaining listings into a claim for Bob.
        for (Market.Listing l : Market.mine(bob.method_5667())) host.console("omni market remove " + l.id);
        assertEquals(2, Market.claimsOf(bob.method_5667()).size());
        host.run(bob, "claim");
        assertEquals("Claim box", bob.screenTitle);
        // Clicking a claim delivers it and drops it from the box.
        host.click(bob, 0, 0, L);
        assertEquals(1, count(bob, "diamond"));
        assertEquals(1, Market.claimsOf(bob.method_5667()).size());
        fill(bob);
        host.click(bob, 49, 0, L); // take all
        assertEquals("[Omni] Your inventory is full.", Host.last(bob));
        assertEquals(1, Market.claimsOf(bob.method_5667()).size());
        bob.method_31548().method_5448();
        host.click(bob, 49, 0, L);
        // Take all delivers the last diamond, and the claim box screen shows slot 0 empty.
        assertEquals(1, count(bob, "diamond"));
        assertTrue(Market.claimsOf(bob.method_5667()).isEmpty());
        assertEquals("", idAt(bob, 0));
    }

    /** Job 29: the operator market verbs change what they say and save it. */
    @Test
    void marketAdmin() throws Exception {
        Host host = new Host();
        class_3222 bob = join(host, "Bob", false, "diamond", 2);
        host.run(bob, "sell 10 1");
        String id = only(bob).id;
        // create stores the name in lowercase, which is why the file is later checked for shop.
        host.console("omni market create Shop");
        host.console("omni market set tax 10");
        // A tax of 101 is refused, and the 10 set just before stays.
        host.console("omni market set tax 101");
        // blacklist add takes a bare name and stores it as minecraft:diamond.
        host.console("omni market blacklist add diamond");
        host.console("omni market limit Bob 3");
        host.console("omni market delete main");
        host.console("omni market list bob");
        host.console("omni market settings");
        host.console("omni market log");
        String out = String.join("\n", host.server.output);
        assertTrue(out.contains("Tax must be between 0 and 100."));
        assertTrue(out.contains("The main market cannot be deleted."));
        // list shows each listing with its market (main here) and the time left.
        assertTrue(out.contains("#" + id + " Diamond for $10 by Bob [main, 6d 23h]"), out);
        assertTrue(out.contains("tax: 10%"));
        // The log holds a line for each listing in the form list: #id seller item for price.
        assertTrue(out.contains("list: #" + id + " Bob Diamond for 10"));
        assertEquals(10, Settings.taxPercent);
        assertEquals(3, Market.maxListingsFor(bob.method_5667()));
        String settings = Files.readString(Settings.FILE), market = Files.readString(Market.FILE);
        assertTrue(settings.contains("\"salesTaxPercent\": 10") && settings.contains("\"minecraft:diamond\""));
        // The per-player limit is saved in the market file under the player's UUID.
        assertTrue(market.contains("\"shop\"") && market.contains("\"" + bob.method_5667() + "\": 3"));

        // Removal by an operator sends the item back as a claim and tells the seller.
        host.console("omni market remove " + id);
        assertTrue(Market.listings.isEmpty());
        assertEquals(1, Market.claimsOf(bob.method_5667()).size());
        assertTrue(told(bob, "was removed by an operator"));
        host.console("omni market delete shop");
        assertFalse(Market.markets.contains("shop"));
        // Deleting a market also drops it from the saved file.
        assertFalse(Files.readString(Market.FILE).contains("\"shop\""));
    }

    /** Job 30: an offline seller's sale notice, an expired listing and the claim reminder reach him when he joins. */
    @Test
    void joinNoticesAndExpiry() throws Exception {
        Host host = new Host();
        class_3222 bob = join(host, "Bob", false, "diamond", 20);
        host.run(bob, "sell 100 10");
        host.pass(5); // a later creation time
        host.run(bob, "sell 50 10");
        // Listings come back oldest first, so index 1 is the later one at 50.
        Market.Listing expiring = Market.mine(bob.method_5667()).get(1);
        // Bob leaves so that the sale and expiry notices have to wait for his next join.
        host.server.leave(bob);
        class_3222 alice = host.join("Alice", true);
        host.console("omni market set confirm false");
        host.run(alice, "omni market");
        host.click(alice, 1, 0, L); // the older, 100 listing
        // Bob still had his 100; the sale pays 100 less 5 tax, so he has 195.
        assertEquals(195, Eco.bal(bob.method_5667()));
        // Setting the expiry one millisecond in the past makes the sweep expire it and move its
        // items to a claim.
        expiring.expires = System.currentTimeMillis() - 1;
        host.console("omni market sweep");
        assertTrue(Market.listings.isEmpty());
        assertEquals(1, Market.claimsOf(bob.method_5667()).size());
        assertEquals("Listing expired", Market.claimsOf(bob.method_5667()).get(0).reason);

        bob = host.join("Bob", false);
        // Six seconds pass with server tasks running, giving the join notices time to be sent.
        host.pass(6000);
        assertTrue(told(bob, "Sold Diamond x10 to Alice for $95 (tax $5)"), bob.chat.toString());
        assertTrue(told(bob, "Your listing of Diamond x10 expired."));
        assertTrue(Host.last(bob).contains("You have 1 item(s) in your claim box. Use /claim."));
        // Delivered notices are taken off the queue.
        assertTrue(Market.notices.isEmpty());
    }

    /** Market.catOf: potion before armor, diamond_ore is a resource, cooked_ prefix, misc. */
    @Test
    void categories() {
        assertEquals(Market.Cat.POTIONS, Market.catOf("minecraft:splash_potion"));
        // mod:potion_helmet shows the potion check beats helmet and ignores the namespace.
        assertEquals(Market.Cat.POTIONS, Market.catOf("mod:potion_helmet"));
        assertEquals(Market.Cat.ARMOR, Market.catOf("minecraft:iron_helmet"));
        assertEquals(Market.Cat.RESOURCES, Market.catOf("minecraft:diamond_ore"));
        // The cooked_ prefix makes food in any namespace.
        assertEquals(Market.Cat.FOOD, Market.catOf("mod:cooked_squid"));
        assertEquals(Market.Cat.MISC, Market.catOf("minecraft:name_tag"));
    }
}
