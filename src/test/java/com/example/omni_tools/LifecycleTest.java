package com.example.omni_tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import net.minecraft.class_3222;

class LifecycleTest {
    @Test
    void startRegistersOmniWritesDefaultsAndStopSavesEverything() throws Exception {
        Host host = new Host();
        assertTrue(host.server.method_3734().getDispatcher().getRoot().getChild("omni") != null);
        assertTrue(Files.readString(Store.DIR.resolve("aliases.json")).contains("\"baltop\""));
        assertTrue(Files.exists(Settings.FILE));
        class_3222 alice = host.join("Alice", true);
        host.run(alice, "omni about");
        assertTrue(alice.chat.get(0).contains("OmniTools v1.1.0"));
        host.stop();
        for (String f : new String[]{"kits", "chests", "arenas", "aliases", "economy", "market"}) {
            assertTrue(Files.exists(Store.DIR.resolve(f + ".json")), f);
        }
    }
}
