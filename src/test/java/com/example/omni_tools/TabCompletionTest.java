/*
 * Checks that the command tree completes the last word with names drawn from each kind of saved
 * data and from the server: kits, chests of both sizes, aliases, slot labels, duel arenas,
 * markets, listings, players and worlds. Setup commands run as Alice create one of each, then each
 * case asks the dispatcher what it suggests for a partial line.
 */
package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;

import net.minecraft.class_1799;
import net.minecraft.class_3222;

class TabCompletionTest {
    @Test
    void suggestsNamesOfEveryKind() {
        Host host = new Host();
        class_3222 alice = host.join("Alice", true);
        host.join("Bob", false);
        alice.method_31548().insert(new class_1799("minecraft:diamond", 5, new JsonObject()));
        for (String c : new String[]{"omni kit save pvp", "omni chest fromkit large shop pvp",
                "omni chest fromkit small mini pvp", "omni chest cmd large shop add 1 buy 1 0 say hi",
                "omni alias add greet first 1 0 say hi", "omni duel arena set a1 1", "omni market create east",
                "omni market sell 10"}) host.run(alice, c);
        // Listing ids are generated, so the expected completion is read back from Market.listings
        // rather than written out.
        String id = Market.listings.keySet().iterator().next();
        // Each pair is a partial line and its expected completions; a trailing space asks for a
        // whole next word, otherwise the last word filters by prefix, as p does for pvp.
        String[][] cases = {
                {"omni kit give p", "pvp"},
                {"omni chest open small ", "mini pvp"},
                {"omni chest info large ", "shop"},
                {"omni chest open ", "large small"},
                {"omni alias info g", "greet"},
                {"omni alias settime greet ", "first"},
                {"omni chest cmd large shop remove 1 ", "buy"},
                {"omni duel request Bob ", "a1"},
                {"omni market open ", "east main"},
                {"omni market cancel ", id},
                {"omni market seller ", "Alice Bob"},
                {"omni tpa B", "Bob"},
                {"omni rtp ", "overworld the_end the_nether"},
                {"omni market set t", "tax"},
                {"omni alias permission greet ", "everyone op"},
        };
        for (String[] c : cases) {
            List<String> got = host.server.method_3734().getDispatcher().suggest(c[0], alice.method_64396());
            // Sorting and de-duplicating through a TreeSet before joining makes the check ignore
            // the order and repeats of suggestions.
            assertEquals(c[1], String.join(" ", new TreeSet<>(got)), c[0]);
        }
    }
}
