// Stand-in for Minecraft's ItemStack (intermediary class_1799); not the game.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;

/** An item id, a count and a components JSON object (custom name, lore, ...). */
public final class class_1799 {
    /** EMPTY */
    public static final class_1799 field_8037 = new class_1799("minecraft:air", 0, new JsonObject());

    /** CODEC: {"id": "minecraft:diamond", "count": 3, "components": {...}}, in the JSON format only. */
    @SuppressWarnings("unchecked")
    public static final Codec<class_1799> field_24671 = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_1799 stack) {
            if (stack.method_7960()) return DataResult.error("Empty stacks cannot be encoded");
            JsonObject json = new JsonObject();
            json.addProperty("id", stack.id);
            json.addProperty("count", stack.count);
            if (stack.components.size() > 0) json.add("components", stack.components.deepCopy());
            return DataResult.success((T) json);
        }

        @Override
        public <T> DataResult<class_1799> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof JsonObject json)) return DataResult.error("Not an item object: " + input);
            try {
                String id = json.has("id") ? json.get("id").getAsString() : "";
                if (!id.contains(":")) id = "minecraft:" + id;
                // Accepts any well-formed id, whereas the game's codec rejects ids that name no
                // registered item.
                if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) return DataResult.error("Malformed item id: " + id);
                if (id.equals("minecraft:air")) return DataResult.error("Air is not an item stack");
                int count = json.has("count") ? json.get("count").getAsInt() : 1;
                if (count < 1 || count > 99) return DataResult.error("Count out of range 1-99: " + count);
                JsonObject components = json.has("components") ? json.getAsJsonObject("components") : new JsonObject();
                return DataResult.success(new class_1799(id, count, components.deepCopy()));
            } catch (RuntimeException e) {
                return DataResult.error("Malformed item: " + e.getMessage());
            }
        }
    };

    private final String id;
    private int count;
    private final JsonObject components;

    public class_1799(String id, int count, JsonObject components) {
        this.id = id;
        this.count = count;
        this.components = components;
    }

    public String getId() {
        return id;
    }

    /** isEmpty */
    public boolean method_7960() {
        return this == field_8037 || count <= 0 || id.equals("minecraft:air");
    }

    /** copy */
    public class_1799 method_7972() {
        return method_46651(count);
    }

    /** copyWithCount */
    public class_1799 method_46651(int n) {
        return method_7960() ? field_8037 : new class_1799(id, n, components.deepCopy());
    }

    /** getCount */
    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    /** getMaxCount: 1 for tools, weapons and armour, 16 for pearls, eggs, snowballs, signs and buckets, else 64. */
    public int method_7914() {
        // Guessed from the id here, whereas the game takes the maximum from the stack's max stack
        // size component.
        String path = id.substring(id.indexOf(':') + 1);
        if (path.matches(".*_(sword|pickaxe|axe|shovel|hoe|helmet|chestplate|leggings|boots)|bow|crossbow|trident"
                + "|shield|elytra|mace|.*potion|enchanted_book|.*_bucket")) {
            return 1;
        }
        if (path.matches("ender_pearl|egg|snowball|.*_sign|bucket")) return 16;
        return 64;
    }

    /** areItemsAndComponentsEqual */
    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.id.equals(b.id) && a.components.equals(b.components);
    }

    /** getName: the custom name, else a readable name from the id. */
    public class_2561 method_7964() {
        if (components.has("minecraft:custom_name")) {
            return class_2561.method_43470(plain(components.get("minecraft:custom_name")));
        }
        // Title-cases the id path here; without a custom name, the game gives the item's
        // translatable name.
        StringBuilder name = new StringBuilder();
        for (String word : id.substring(id.indexOf(':') + 1).split("_")) {
            if (word.isEmpty()) continue;
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return class_2561.method_43470(name.toString());
    }

    /** The lore lines as plain text. */
    public List<String> lore() {
        List<String> out = new ArrayList<>();
        if (components.has("minecraft:lore")) {
            for (JsonElement line : components.getAsJsonArray("minecraft:lore")) out.add(plain(line));
        }
        return out;
    }

    private static String plain(JsonElement text) {
        if (text.isJsonObject()) return text.getAsJsonObject().has("text") ? text.getAsJsonObject().get("text").getAsString() : "";
        return text.getAsString();
    }

    /** increment */
    public void method_7933(int n) {
        count += n;
    }

    /** decrement */
    public void method_7934(int n) {
        count -= n;
    }
}
