package com.example.omni_tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Runs a list of steps ({@link Store.Step}).
 *
 * A step with the delay 0 executes immediately. If a delay is given,
 * the step is counted in {@link #PENDING} and runs on the server thread
 * after the delay. "slot" steps run the steps of a chest slot instead.
 */
final class Seq {

    private Seq() {
    }

    // --- Limits --------------------------------------------------------

    static final int MAX_STEPS = 20;
    /**
     * One hour, the upper bound for any single parsed delay.
     */
    static final long MAX_DELAY_MS = 60L * 60 * 1000;

    /**
     * At most nine digits, so even n * 60,000 stays well inside a long.
     */
    private static final Pattern TIME = Pattern.compile(
            "^(\\d{1,9})(ms|mlsec|msec|s|sec|secs|m|min|mins)?$", Pattern.CASE_INSENSITIVE);

    /** Reads a time in milliseconds; a number without unit is only valid as 0. -1 = invalid. */
    static long parseTime(String in) {
        if (in == null) {
            return -1;
        }
        Matcher m = TIME.matcher(in.trim());
        if (!m.matches()) {
            return -1;
        }
        long n = Long.parseLong(m.group(1));
        String u = m.group(2);
        long ms;
        // A bare number is accepted only as 0, e.g. "0" gives 0 and "5" gives -1.
        if (u == null) {
            if (n == 0) {
                return 0;
            }
            return -1;
        }
        u = u.toLowerCase(Locale.ROOT);
        if (u.equals("ms") || u.equals("mlsec") || u.equals("msec")) {
            ms = n;
        } else if (u.startsWith("s")) {
            ms = n * 1000;
        } else {
            ms = n * 60_000;
        }
        // For example, "60min" gives 3,600,000 and is allowed, while "61min" gives 3,660,000 and
        // is rejected.
        return ms > MAX_DELAY_MS ? -1 : ms;
    }

    /** Delay in a form parseTime reads back, e.g. "10s", "250ms", "2min". */
    static String fmt(long ms) {
        if (ms <= 0) {
            return "0";
        }
        // Uses the largest unit that divides exactly. For example, 120,000 gives "2min", 90,000
        // gives "90s" and 1,500 gives "1500ms".
        if (ms % 60_000 == 0) {
            return (ms / 60_000) + "min";
        }
        if (ms % 1000 == 0) {
            return (ms / 1000) + "s";
        }
        return ms + "ms";
    }

    /** Step names: short, clean tokens. */
    private static final Pattern STEP_NAME = Pattern.compile("[a-z0-9_.+-]{1,32}");
    /** A single user argument: letters, digits and _ . : - only. */
    private static final Pattern ARG = Pattern.compile("[A-Za-z0-9_.:-]{1,32}");

    static boolean validStepName(String n) {
        // The name is lower-cased before matching, so upper-case input is accepted. n must not be
        // null.
        return STEP_NAME.matcher(n.toLowerCase(Locale.ROOT)).matches();
    }

    /** User arguments: split on whitespace, at most 5 arguments. Returns null if invalid. */
    static String sanitizeArgs(String in) {
        if (in == null) {
            return "";
        }
        // Null or blank input counts as no arguments (""). Only null as a return value means
        // invalid.
        String trimmed = in.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        String[] parts = trimmed.split("\\s+");
        if (parts.length > 5) {
            return null;
        }
        for (String part : parts) {
            if (!ARG.matcher(part).matches()) {
                return null;
            }
        }
        // Parts are re-joined with single spaces, e.g. "a   b" becomes "a b".
        return String.join(" ", parts);
    }

    /**
     * Inserts a step at the 1-based position pos (clamped to the list).
     * Returns the error message, or null if successful.
     */
    static String addStep(List<Store.Step> list, Store.Step step, int pos) {
        // The size limit is checked before duplicates, so a full list always reports the limit.
        if (list.size() >= MAX_STEPS) {
            return "A sequence can have at most " + MAX_STEPS + " steps.";
        }
        for (Store.Step existing : list) {
            if (existing.name.equalsIgnoreCase(step.name)) {
                return "A step named '" + step.name + "' already exists.";
            }
        }
        // Clamps the 1-based position to a list index. pos 0 or less inserts at the front. With
        // three steps, pos 10 inserts at index 3, the end.
        int at = Math.max(0, Math.min(list.size(), pos - 1));
        list.add(at, step);
        return null;
    }

    static boolean removeStep(List<Store.Step> list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).name.equalsIgnoreCase(name)) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    static Store.Step find(List<Store.Step> list, String name) {
        for (Store.Step s : list) {
            if (s.name.equalsIgnoreCase(name)) {
                return s;
            }
        }
        return null;
    }

    static String describe(Store.Step s) {
        if ("slot".equals(s.type)) {
            return "chest slot " + s.ref + " #" + (s.slot + 1);
        }
        return "/" + s.cmd + " [" + (s.console ? "console" : "player") + "]";
    }

    /** Maximum depth for nested steps (anti-loop). */
    private static final int MAX_DEPTH = 8;

    /** Maximum number of queued delayed steps per player. */
    private static final int MAX_PENDING = 200;

    // --- scheduler -----------------------------------------------------

    /** Everything fixed for running a sequence - the player ID, not the player object. */
    private static final class Run {
        final MinecraftServer server;
        final UUID player;
        final String args;

        Run(MinecraftServer server, UUID player, String args) {
            this.server = server;
            this.player = player;
            this.args = args;
        }
    }

    static void run(MinecraftServer server, class_3222 p, List<Store.Step> steps, String args) {
        Ticker.touch(server);
        // The step list is copied, and the player is kept as a UUID that is looked up again when
        // each step runs. Null args become "".
        schedule(new Run(server, Mc.uuid(p), args == null ? "" : args), new ArrayList<>(steps));
    }

    /** A single timer thread for all delays - not its own thread per step. */
    private static ScheduledExecutorService timer;

    /**
     * Created lazily under the class lock. The daemon thread does not keep the JVM alive.
     */
    private static synchronized ScheduledExecutorService timer() {
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "omnitools-seq");
                t.setDaemon(true);
                return t;
            });
        }
        return timer;
    }

    /** Number of delayed steps currently waiting, per player. */
    private static final Map<UUID, Integer> PENDING = new HashMap<>();

    /** Current nesting depth of running steps. */
    private static int depth;

    /** Schedules a list of steps; delays add up along the list. */
    private static void schedule(Run run, List<Store.Step> steps) {
        // Delays add up. For example, steps with delays 0, 5s and 2s fire at 0, 5 s and 7 s.
        long acc = 0;
        for (Store.Step s : steps) {
            acc += s.delayMs;
            fire(run, s.copy(), acc);
        }
    }

    private static void fire(Run run, Store.Step step, long d) {
        // A delay of zero runs synchronously in the caller and is not counted in PENDING.
        if (d <= 0) {
            now(run, step);
            return;
        }
        int pending = PENDING.getOrDefault(run.player, 0);
        // Over the limit, the step is dropped. The player is told only if online.
        if (pending >= MAX_PENDING) {
            class_3222 p = Mc.playerByUuid(run.server, run.player);
            if (p != null) {
                Mc.tell(p, "§8[§bOmni§8] §7§cToo many delayed steps are waiting.");
            }
            return;
        }
        // Counted before scheduling and uncounted on the server thread just before the step runs.
        PENDING.put(run.player, pending + 1);
        timer().schedule(
                () -> {
                    try {
                        Mc.runOnServer(run.server, () -> {
                            PENDING.merge(run.player, -1, Integer::sum);
                            now(run, step);
                        });
                    } catch (Throwable ignored) {
                        // Server has already stopped - nothing to do
                    }
                },
                d, TimeUnit.MILLISECONDS);
    }

    private static void now(Run run, Store.Step step) {
        class_3222 p = Mc.playerByUuid(run.server, run.player);
        if (p == null) {
            return;
        }
        // Only immediate steps increase depth, since delayed steps start after depth has dropped
        // back. This limits chest slots that refer to each other without delay.
        if (depth >= MAX_DEPTH) {
            Mc.tell(p, "§8[§bOmni§8] §7§cStopped: sequences are nested too deeply.");
            return;
        }
        depth++;
        try {
            if ("slot".equals(step.type)) {
                Store.Chest chest = Store.chests.get(step.ref);
                Store.Cmd sub = chest == null ? null : chest.cmds.get(step.slot);
                if (sub == null) {
                    Mc.tell(p, "§8[§bOmni§8] §7§cMissing chest slot: " + step.ref + " #" + (step.slot + 1));
                    return;
                }
                // Nested steps get delays counted from now, not from the parent's position in its
                // own list.
                schedule(run, new ArrayList<>(sub.steps));
                return;
            }
            String cmd = resolve(step.cmd, p, run.args);
            // A command that is empty after placeholders and trimming runs nothing.
            if (cmd.isEmpty()) {
                return;
            }
            Mc.exec(run.server, p, cmd, step.console);
        } catch (Exception e) {
            Mc.LOG.warn("Step '{}' failed: {}", step.name, e.toString());
        } finally {
            // depth is restored on every path, including the early returns and exceptions above.
            depth--;
        }
    }

    /** Replaces the placeholders in a step command and strips a leading slash. */
    static String resolve(String text, class_3222 p, String args) {
        Mc.Loc l = Mc.loc(p);
        // Replacements run in order, with {args} last. Placeholder text inside the arguments is
        // therefore left as it is.
        String r = text
                .replace("{player}", Mc.nameOf(p))
                .replace("{uuid}", Mc.uuid(p).toString())
                .replace("{x}", Integer.toString((int) Math.floor(l.x)))
                .replace("{y}", Integer.toString((int) Math.floor(l.y)))
                .replace("{z}", Integer.toString((int) Math.floor(l.z)))
                .replace("{world}", Mc.worldId(l.world))
                .replace("{args}", args == null ? "" : args)
                .trim();
        // Only one leading slash is removed, e.g. "//x" becomes "/x".
        if (r.startsWith("/")) {
            r = r.substring(1).trim();
        }
        return r;
    }
}
