package com.example.omni_tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.server.MinecraftServer;

/**
 * Shared helpers for building GUI item stacks. Items are composed as JSON and decoded
 * into real stacks with {@link Mc#decodeQuiet}.
 */
final class Ui {

    private Ui() {}

    /** A single non-italic text component with an optional color. */
    static JsonObject line(String text, String color) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        if (color != null) o.addProperty("color", color);
        // Set to false because custom names and lore otherwise render in italics.
        o.addProperty("italic", false);
        return o;
    }

    /** Builds a lore list from full (already-styled) component lines. */
    static List<JsonObject> lore(JsonObject... lines) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : lines) out.add(l);
        return out;
    }

    /** Builds a complete item JSON object with an optional custom name and lore. */
    static JsonObject itemJson(String id, int count, JsonObject name, List<JsonObject> lore) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        // Left out at 1, which is the stack size when no count is given.
        if (count != 1) item.addProperty("count", count);
        JsonObject comps = new JsonObject();
        if (name != null) comps.add("minecraft:custom_name", name);
        if (lore != null && !lore.isEmpty()) {
            JsonArray arr = new JsonArray();
            for (JsonObject l : lore) arr.add(l);
            comps.add("minecraft:lore", arr);
        }
        // Always present, even as an empty object when there is no name and no lore.
        item.add("components", comps);
        return item;
    }

    /**
     * Decodes an item; if that fails or yields an empty stack, falls back to a paper item
     * with the given name and lore, and finally to air.
     */
    static class_1799 stack(MinecraftServer server, JsonElement item, String nameFallback,
            List<JsonObject> loreFallback) {
        class_1799 s = Mc.decodeQuiet(server, item);
        // A failed decode (null) and a stack that decodes as empty both take the paper fallback.
        if (s == null || Mc.empty(s)) {
            s = Mc.decodeQuiet(server, itemJson("minecraft:paper", 1,
                    line(nameFallback, "yellow"), loreFallback));
            // Only null leads to air; the paper result is not checked for emptiness.
            if (s == null) s = Mc.air();
        }
        return s;
    }

    /** A simple titled item with one styled name and optional lore lines. */
    static class_1799 tile(MinecraftServer server, String id, String title, String titleColor,
            List<JsonObject> lore) {
        // The title and lore are passed again as the fallback, so an id that fails to decode still
        // shows the same text on paper.
        return stack(server, itemJson(id, 1, line(title, titleColor), lore), title, lore);
    }

    /** tile() with an explicit stack count. */
    static class_1799 tile(MinecraftServer server, String id, int count, String title, String titleColor,
            List<JsonObject> lore) {
        return stack(server, itemJson(id, count, line(title, titleColor), lore), title, lore);
    }

    /** A blank " " gray stained glass pane used as decoration. */
    static class_1799 filler(MinecraftServer server) {
        // A single-space name replaces the pane's default name with blank text.
        return stack(server, itemJson("minecraft:gray_stained_glass_pane", 1, line(" ", null), null),
                " ", null);
    }
}
