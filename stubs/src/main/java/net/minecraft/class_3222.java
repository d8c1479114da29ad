// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222); not the game.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** A player with a name, UUID, operator flag, position, 20 health, an inventory and a chat log. */
public class class_3222 extends class_1657 {
    private final MinecraftServer server;
    private final String name;
    private final UUID uuid;
    public final boolean op;
    /** What the player was told, § codes removed. */
    public final List<String> chat = new ArrayList<>();
    /** The title of the open menu. */
    public String screenTitle = "";
    private class_3218 world;
    private double x, y, z;
    private float yaw, pitch;
    private float health = 20;
    private int nextSyncId = 1;

    public class_3222(MinecraftServer server, String name, boolean op, class_3218 world) {
        this.server = server;
        this.name = name;
        this.op = op;
        // The UUID is always the offline-mode one made from the name; in online mode the game
        // takes it from the login profile.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        method_48105(world, 0.5, world.surfaceY + 1, 0.5, Set.of(), 0, 0, true);
    }

    /** getName */
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    /** getUuid */
    public UUID method_5667() {
        return uuid;
    }

    /** sendMessage (overlay: the action bar) */
    public void method_7353(class_2561 text, boolean overlay) {
        String line = MinecraftServer.plain(text.getString());
        chat.add(line);
        server.print("[" + name + (overlay ? " action bar" : "") + "] " + line);
    }

    /** getMainHandStack */
    public class_1799 method_6047() {
        return method_31548().method_5438(method_31548().selectedSlot);
    }

    /** openHandledScreen: closes the open menu first. */
    public OptionalInt method_17355(class_3908 factory) {
        if (field_7512 != field_7498) method_7346();
        // Sync ids here count up without bound; the game's player wraps them to cycle from 1 to
        // 100.
        class_1703 handler = factory.createMenu(nextSyncId++, method_31548(), this);
        if (handler == null) return OptionalInt.empty();
        field_7512 = handler;
        screenTitle = MinecraftServer.plain(factory.method_5476().getString());
        return OptionalInt.of(handler.syncId);
    }

    /** closeHandledScreen */
    public void method_7346() {
        if (field_7512 == field_7498) return;
        field_7512.method_7595(this);
        field_7512 = field_7498;
        screenTitle = "";
    }

    /** getCommandSource */
    public class_2168 method_64396() {
        return new class_2168(server, this, op ? 4 : 0, false);
    }

    /** getEntityWorld */
    public class_3218 method_51469() {
        return world;
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    /** getYaw */
    public float method_36454() {
        return yaw;
    }

    /** getPitch */
    public float method_36455() {
        return pitch;
    }

    /** teleport, across worlds */
    public boolean method_48105(class_3218 world, double x, double y, double z, Set<?> flags, float yaw, float pitch,
                                boolean resetCamera) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        server.print(name + " is at " + world.method_27983().method_29177() + " " + x + " " + y + " " + z);
        return true;
    }

    /** isDead */
    public boolean method_29504() {
        return health <= 0;
    }

    /** setHealth */
    public void method_6033(float health) {
        // Health is stored as given; the game clamps it between 0 and the maximum health.
        this.health = health;
    }

    /** getMaxHealth */
    public float method_6063() {
        return 20;
    }
}
