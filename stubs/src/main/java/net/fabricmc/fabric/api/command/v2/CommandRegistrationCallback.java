// Stand-in for Fabric API's CommandRegistrationCallback; not Fabric.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2168;

public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>();

    /**
     * Fabric's v2 callback also receives registry access and the registration environment.
     */
    void register(CommandDispatcher<class_2168> dispatcher);
}
