/*
 * Builds all mod state before any tick: listeners are cleared, Geyser forms go to the matching
 * online player, each main entrypoint is initialized, and only then are commands registered.
 * Console lines are queued through execute, so each runs on the server thread before
 * START_SERVER_TICK.
 */
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_7157;
import net.minecraft.class_7471;
import net.minecraft.class_7923;
import org.geysermc.cumulus.form.Form;
import org.geysermc.geyser.api.GeyserApi;

/**
 * Stand-in for Minecraft 1.21.1's dedicated server (MinecraftServer keeps its name in intermediary), doing the
 * host's part of Fabric Loader too: it loads each fabric.mod.json's "main" entrypoints, fires command registration,
 * runs queued work then START_SERVER_TICK each tick, and takes console lines (the verbs in the README).
 * It has no blocks or network: its three dimensions are empty, and players are joined from the console.
 */
public class MinecraftServer implements Executor {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_2170 commandManager = new class_2170();
    private final class_3324 playerManager = new class_3324();
    private final class_2995 scoreboard = new class_2995();
    private final class_3218 world = new class_3218("minecraft:overworld");
    private final List<class_3218> worlds = List.of(world, new class_3218("minecraft:the_nether"), new class_3218("minecraft:the_end"));
    private final PrintStream out;
    public volatile boolean running = true;

    public MinecraftServer(PrintStream out) throws Exception {
        this.out = out;
        Event.clearAll();
        GeyserApi.api().formSent = (uuid, form) -> {
            class_3222 player = playerManager.method_14602(uuid);
            if (player != null) player.show("form: " + form);
        };
        for (URL url : Collections.list(getClass().getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                for (JsonElement entrypoint : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                    ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
                }
            }
        }
        CommandRegistrationCallback.EVENT.invoker().register(commandManager.method_9235(), new class_7157() { }, class_2170.class_5364.field_25421);
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_2995 method_3845() {
        return scoreboard;
    }

    public class_3218 method_30002() {
        return world;
    }

    /** Queues work for the server thread; it runs at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        // Tasks queued during this loop run in the same pass; a failing task is printed and the
        // rest still run.
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
    }

    public void print(String line) {
        out.println(line);
    }

    public class_3222 join(String name, String ip, boolean bedrock) {
        if (playerManager.method_14566(name) != null) throw new IllegalArgumentException(name + " is already online");
        class_3222 player = new class_3222(this, name, ip);
        GeyserApi.api().connect(player.method_5667(), bedrock);
        playerManager.players.add(player);
        print(name + " joined from " + ip + (bedrock ? " (Bedrock)" : ""));
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(player, world);
        return player;
    }

    public void leave(class_3222 player) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, this);
        playerManager.players.remove(player);
        GeyserApi.api().connect(player.method_5667(), false);
        print(player.method_5477().getString() + " left");
    }

    /** Runs one console line; a mistake prints a short error and changes nothing. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1], words.length > 2 && !words[2].equals("bedrock") ? words[2] : "127.0.0.1", words.length > 2 && words[words.length - 1].equals("bedrock"));
                case "leave" -> leave(player(words[1]));
                case "op" -> player(words[1]).permissionLevel = 4;
                case "stop" -> {
                    playerManager.players.forEach(this::leave);
                    running = false;
                }
                // Other first words name a player; action is the rest of the line, such as
                // "/gamemode creative".
                default -> playerAction(player(words[0]), words, line.trim().substring(words[0].length()).trim());
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            print("error: missing argument in '" + line.trim() + "'");
        } catch (RuntimeException e) {
            print("error: " + e.getMessage());
        }
    }

    private class_3222 player(String name) {
        class_3222 player = playerManager.method_14566(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " is online");
        return player;
    }

    private void playerAction(class_3222 player, String[] words, String action) {
        String name = player.method_5477().getString();
        String rest = action.substring(words[1].length()).trim();
        class_1661 inventory = player.method_31548();
        if (words[1].startsWith("/")) {
            // The whole action, slash included, goes to the command manager.
            commandManager.method_44252(player.method_5671(), action);
            return;
        }
        switch (words[1]) {
            case "say" -> {
                print("<" + name + "> " + rest);
                ServerMessageEvents.CHAT_MESSAGE.invoker().onChatMessage(new class_7471(class_2561.method_43470(rest)), player, new class_2556.class_7602(player.method_5477()));
            }
            case "hold" -> {
                class_1792 item = class_7923.field_41178.method_10223(class_2960.method_60654(words[2]));
                if (item == class_1802.field_8162) throw new IllegalArgumentException("unknown item " + words[2]);
                inventory.method_5447(inventory.field_7545, new class_1799(item, words.length > 3 ? Integer.parseInt(words[3]) : 1));
            }
            case "select" -> inventory.field_7545 = slot(words[2], 9);
            case "use" -> UseItemCallback.EVENT.invoker().interact(player, world, class_1268.field_5808);
            case "hit" -> {
                class_2338 pos = new class_2338(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
                class_1269 result = AttackBlockCallback.EVENT.invoker().interact(player, world, class_1268.field_5808, pos, class_2350.field_11036);
                print(name + " hit " + pos.x() + " " + pos.y() + " " + pos.z() + ": " + (result == class_1269.field_5811 ? "went through" : "cancelled"));
            }
            case "move" -> {
                double x = Double.parseDouble(words[2]), y = Double.parseDouble(words[3]), z = Double.parseDouble(words[4]);
                // A sixth word picks the first dimension whose id ends with it, such as nether,
                // keeping yaw and pitch.
                if (words.length < 6) player.setPos(x, y, z);
                else player.method_14251(worlds.stream().filter(w -> w.id.endsWith(words[5])).findFirst().orElseThrow(() -> new IllegalArgumentException("unknown world " + words[5])),
                        x, y, z, player.method_36454(), player.method_36455());
            }
            case "fly" -> {
                if (!player.method_31549().field_7478) throw new IllegalStateException(name + " may not fly");
                player.method_31549().field_7479 = !player.method_31549().field_7479;
                print(name + (player.method_31549().field_7479 ? " starts flying" : " stops flying"));
            }
            case "click" -> {
                class_1707 screen = openScreen(player);
                // Chest slots come first, then the player's 36; with 3 rows the valid range is
                // 0-62.
                screen.method_7593(slot(words[2], screen.method_17388() * 9 + 36), 0, words.length > 3 && words[3].equals("shift") ? class_1713.field_7794 : class_1713.field_7790, player);
            }
            case "screen" -> {
                class_1707 screen = openScreen(player);
                print(name + " screen: " + player.screenTitle);
                printSlots(screen.method_7629().method_5439(), screen.method_7629()::method_5438);
            }
            case "inv" -> {
                print(name + " inventory (selected slot " + inventory.field_7545 + "):");
                printSlots(inventory.method_5439(), inventory::method_5438);
            }
            case "form" -> {
                Form form = GeyserApi.api().takeForm(player.method_5667());
                if (form == null) throw new IllegalStateException(name + " has no form open");
                form.handle(rest.equals("close") ? null : rest);
            }
            default -> throw new IllegalArgumentException("unknown verb " + words[1]);
        }
    }

    private static class_1707 openScreen(class_3222 player) {
        if (!(player.field_7512 instanceof class_1707 screen)) throw new IllegalStateException(player.method_5477().getString() + " has no screen open");
        return screen;
    }

    private static int slot(String word, int count) {
        int slot = Integer.parseInt(word);
        if (slot < 0 || slot >= count) throw new IllegalArgumentException("slot " + slot + " is out of range 0-" + (count - 1));
        return slot;
    }

    private void printSlots(int size, java.util.function.IntFunction<class_1799> stacks) {
        for (int i = 0; i < size; i++) {
            if (!stacks.apply(i).method_7960()) print("  [" + i + "] " + stacks.apply(i));
        }
    }

    /** The console: ticks 20 times a second on the server thread and runs each line of standard input there. */
    public static void main(String[] args) throws Exception {
        MinecraftServer server = new MinecraftServer(System.out);
        Thread thread = new Thread(() -> {
            // next grows by 50 ms a pass, so a slow tick shortens the next wait instead of
            // shifting the schedule.
            for (long next = System.nanoTime(); server.running; next += 50_000_000L) {
                server.tick();
                LockSupport.parkNanos(next + 50_000_000L - System.nanoTime());
            }
        }, "Server thread");
        thread.start();
        server.print("Ready: join NAME [IP] [bedrock], then NAME /COMMAND, NAME say|hold|select|use|hit|move|fly|click|screen|inv|form ..., op, leave, wait, stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.running && (line = in.readLine()) != null; ) {
            // wait sleeps this reading thread, holding back later lines while ticks go on; "wait
            // 1.5" is 1500 ms.
            if (line.trim().startsWith("wait")) {
                try {
                    Thread.sleep((long) (Double.parseDouble(line.trim().substring(4)) * 1000));
                } catch (NumberFormatException e) {
                    server.print("error: wait takes seconds");
                }
            } else {
                String console = line;
                server.execute(() -> server.console(console));
            }
        }
        // On end of input this stop makes the server thread leave everyone and end its loop before
        // exit.
        server.execute(() -> server.console("stop"));
        thread.join();
        System.exit(0);
    }
}
