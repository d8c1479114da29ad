// The start: a console that does a Fabric dedicated server's part for the mod, and no more; not the game.
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_3222;

public final class Main {
    private static volatile boolean running = true;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        try (Reader json = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject mod = JsonParser.parseReader(json).getAsJsonObject();
            // Only the first main entrypoint is created and initialised here; in the game, Fabric
            // Loader loads the mod and runs every main entrypoint listed.
            String entry = mod.getAsJsonObject("entrypoints").getAsJsonArray("main").get(0).getAsString();
            ((ModInitializer) Class.forName(entry).getDeclaredConstructor().newInstance()).onInitialize();
        }
        MinecraftServer server = new MinecraftServer();
        CommandRegistrationCallback.EVENT.listeners().forEach(l -> l.register(server.method_3734().getDispatcher()));
        ServerLifecycleEvents.SERVER_STARTED.listeners().forEach(l -> l.onServerStarted(server));
        // This loop only drains the task queue every 50 ms; the game's server thread also ticks
        // worlds, entities and players.
        Thread thread = new Thread(() -> {
            while (running) {
                server.runTasks();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "Server thread");
        thread.start();
        server.print("Server started: type stop to stop it");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Here "stop" ends the input directly; in the game it is an ordinary command.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            String cmd = line.stripLeading();
            if (cmd.startsWith("wait ")) {
                Thread.sleep((long) (Double.parseDouble(cmd.substring(5).trim()) * 1000));
            } else if (!cmd.isEmpty()) {
                onServerThread(server, () -> console(server, cmd));
            }
        }
        onServerThread(server, () -> ServerLifecycleEvents.SERVER_STOPPING.listeners().forEach(l -> l.onServerStopping(server)));
        onServerThread(server, () -> List.copyOf(server.method_3760().method_14571()).forEach(server::leave));
        running = false;
        thread.join();
        server.print("Server stopped");
    }

    private static void onServerThread(MinecraftServer server, Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                server.print("Bad console line: " + e);
            }
            done.complete(null);
        });
        done.join();
    }

    /** One console line (see the README). */
    private static void console(MinecraftServer server, String line) {
        String[] w = line.split(" +");
        if (w[0].endsWith(":")) {
            class_3222 p = player(server, w[0].substring(0, w[0].length() - 1));
            server.method_3734().method_44252(p.method_64396(), line.substring(w[0].length()).trim());
            return;
        }
        // Only the default case sends the line to the command dispatcher, as the game's console
        // does; join, leave, tab, select, inv, screen, click and close are words of this console
        // that the game lacks.
        switch (w[0]) {
            case "join" -> server.join(w[1], w.length > 2 && w[2].equals("op"));
            case "leave" -> server.leave(player(server, w[1]));
            case "tab" -> {
                String partial = line.substring(line.indexOf(w[1], 3) + w[1].length() + 1).replaceFirst("^/", "");
                server.print("Suggestions: " + String.join(", ",
                        server.method_3734().getDispatcher().suggest(partial, player(server, w[1]).method_64396())));
            }
            case "select" -> player(server, w[1]).method_31548().selectedSlot = Integer.parseInt(w[2]);
            case "inv" -> {
                class_3222 p = player(server, w[1]);
                for (int i = 0; i < p.method_31548().method_5439(); i++) show(server, i, p.method_31548().method_5438(i));
            }
            case "screen" -> {
                class_3222 p = player(server, w[1]);
                if (p.field_7512 == p.field_7498) {
                    server.print(w[1] + " has no screen open");
                    return;
                }
                server.print("Screen: " + p.screenTitle);
                for (int i = 0; i < p.field_7512.slots.size() - 36; i++) show(server, i, p.field_7512.method_7611(i).method_7677());
            }
            case "click" -> {
                class_3222 p = player(server, w[1]);
                String how = w.length > 3 ? w[3] : "left";
                int button = how.equals("right") ? 1 : how.equals("key") ? Integer.parseInt(w[4]) : 0;
                class_1713 type = switch (how) {
                    case "shift" -> class_1713.field_7794;
                    case "q" -> class_1713.field_7795;
                    case "key" -> class_1713.field_7791;
                    default -> class_1713.field_7790;
                };
                p.field_7512.method_7593(Integer.parseInt(w[2]), button, type, p);
            }
            case "close" -> player(server, w[1]).method_7346();
            default -> server.method_3734().method_44252(server.method_3739(), line);
        }
    }

    private static class_3222 player(MinecraftServer server, String name) {
        class_3222 p = server.player(name);
        if (p == null) throw new IllegalArgumentException("no player named " + name + " is online");
        return p;
    }

    private static void show(MinecraftServer server, int slot, class_1799 stack) {
        if (stack.method_7960()) return;
        server.print("  slot " + slot + ": " + stack.method_7947() + " " + stack.method_7964().getString());
        for (String lore : stack.lore()) server.print("      " + lore);
    }
}
