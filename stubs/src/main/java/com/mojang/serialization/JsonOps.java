// Working replacement for DataFixerUpper's JsonOps; not the library.
package com.mojang.serialization;

import com.google.gson.JsonElement;

/** The JSON format: codecs given these ops read and write Gson elements. */
public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }
}
