package com.example.omni_tools;

import com.mojang.brigadier.CommandDispatcher;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.fabricmc.api.ModInitializer;
import net.minecraft.server.MinecraftServer;

/**
 * Entry point of the OmniTools mod.
 *
 * Registers the command tree and two server lifecycle hooks.
 * All real work happens in the sub-commands.
 *
 * The Fabric API is reached only through reflection (see {@link #hook}):
 * if an event does not fit this mod build, the server does not crash -
 * you get a log error, and everything else keeps working.
 */
public class OmniTools implements ModInitializer {

    public static final String MOD_ID = "omnitools";
    public static final String VERSION = "1.1.0";
    public static final int BUILD_NUMBER = 2;
    public static final String BUILD_ID = "44d99c14-c90d-4717-88d5-01d0e75d419a";

    @Override
    public void onInitialize() {
        // CommandRegistrationCallback is passed as both holder and listener because its EVENT
        // field is declared on the listener interface itself. The first listener argument is the
        // dispatcher.
        hook("command registration",
                "net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback",
                "net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback",
                "EVENT", "register",
                args -> OmniCommand.register((CommandDispatcher) args[0]));

        hook("server started",
                "net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents",
                "net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents$ServerStarted",
                "SERVER_STARTED", "onServerStarted",
                args -> Ticker.touch((MinecraftServer) args[0]));

        // All data is saved before the ticker is stopped.
        hook("server stopping",
                "net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents",
                "net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents$ServerStopping",
                "SERVER_STOPPING", "onServerStopping",
                args -> {
                    Store.saveAll();
                    Ticker.stop();
                });

        Mc.LOG.info("[OmniTools] {} initialized (build {}, {})", VERSION, BUILD_NUMBER, BUILD_ID);
    }

    /**
     * A single hook registration through reflection and a dynamic proxy.
     *
     * The event holder, the listener interface and {@code Event.register} are
     * looked up by name; a proxy implementing the listener interface forwards
     * the call of the given method to the handler.
     *
     * Every step is guarded: if the Fabric API does not fit, you get a log
     * line and there is no crash.
     */
    private interface Handler {
        void handle(Object[] args);
    }

    private static void hook(String label, String holderName, String listenerName,
                             String eventField, String method, Handler handler) {
        try {
            Class<?> holderClass = Class.forName(holderName);
            Class<?> listenerClass = Class.forName(listenerName);
            Object event = holderClass.getField(eventField).get(null);
            // Event.register is looked up with an Object parameter, since the listener type is
            // only known at run time.
            Method registerEvent = Class.forName("net.fabricmc.fabric.api.event.Event")
                    .getMethod("register", Object.class);
            // Only the listener's own method reaches the handler. A call without arguments arrives
            // with args null and is passed on as an empty array.
            InvocationHandler proxyHandler = (proxy, called, args) -> {
                String name = called.getName();
                if (name.equals(method)) {
                    try {
                        handler.handle(args == null ? new Object[0] : args);
                    } catch (Throwable error) {
                        // Errors in a handler never propagate to the event caller.
                        Mc.LOG.error("[OmniTools] error in the " + label + " hook", error);
                    }
                    // The hooked listener methods return void, so null is the answer.
                    return null;
                }
                // Object methods the proxy has to answer itself.
                if (name.equals("toString") && called.getParameterCount() == 0) {
                    return "OmniTools-" + label;
                }
                if (name.equals("hashCode") && called.getParameterCount() == 0) {
                    // The identity hash matches the identity equals below, so the listener behaves
                    // correctly in hash-based collections.
                    return System.identityHashCode(proxy);
                }
                if (name.equals("equals") && called.getParameterCount() == 1) {
                    return proxy == args[0];
                }
                // Any other method answers null. A method with a primitive return type would then
                // make the proxy throw NullPointerException.
                return null;
            };
            Object listener = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class<?>[]{listenerClass},
                    proxyHandler);
            registerEvent.invoke(event, listener);
        } catch (Throwable error) {
            Mc.LOG.error("[OmniTools] could not hook into: " + label
                    + " (the rest of the mod keeps working)", error);
        }
    }
}
