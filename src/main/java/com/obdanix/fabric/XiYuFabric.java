/*
 * Connects a Fabric server to a remote backend through XiYuClient. It freezes players until the
 * backend logs them in, then offers VIP flight time, a per-player sidebar, a quick-menu clock, an
 * official shop, a player market and home, spawn and tpa commands. Java Edition players get chest
 * screens built on CustomChestHandler, while players that Geyser reports as Bedrock get Cumulus
 * forms wired to the same actions. One server tick handler drives the periodic work: every 20
 * ticks it measures TPS and charges flight time, every 100 ticks it refreshes the sidebar, and
 * every 400 ticks it sends a heartbeat or retries login. Backend calls return futures whose
 * handlers mostly hop back onto the server with execute before touching containers, scoreboards or
 * flight state; all player state lives in UUID-keyed maps in memory, and only the spawn point is
 * written to config/xiyu_config.json.
 */
package com.obdanix.fabric;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.obdanix.common.XiYuClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1263;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2196;
import net.minecraft.class_243;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_2736;
import net.minecraft.class_274;
import net.minecraft.class_2751;
import net.minecraft.class_2757;
import net.minecraft.class_2772;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3917;
import net.minecraft.class_747;
import net.minecraft.class_7923;
import net.minecraft.class_8646;
import net.minecraft.class_9006;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.geyser.api.GeyserApi;

/**
 * Single instance registered as the mod initializer. All maps and counters below are instance
 * fields shared by the tick handler, the event callbacks, the command handlers and the future
 * callbacks set up in onInitialize. The nested static CustomChestHandler holds none of this state;
 * it only forwards clicks to callbacks built here.
 */
public class XiYuFabric implements ModInitializer {
    // Local state for authentication and features
    private final Map<UUID, Boolean> authenticated = new ConcurrentHashMap<>();
    /**
     * Pending teleport request keyed by the target's UUID, with the requester's UUID as value. A
     * target therefore holds at most one request, and a newer /tpa to the same target replaces the
     * older one; /tpaccept removes the entry.
     */
    private final Map<UUID, UUID> tpaRequests = new HashMap<>();
    /**
     * Home coordinates as a three-element array of x, y, z. homeWorlds holds the matching world
     * under the same UUID, and /sethome writes both together so /home can read them as a pair.
     * Neither map is written by saveConfig, so homes last only while the server runs.
     */
    private final Map<UUID, double[]> homes = new HashMap<>();
    private final Map<UUID, class_3218> homeWorlds = new HashMap<>();
    /**
     * Position captured when the player entity loads; the tick handler pulls unauthenticated
     * players back to it. It is overwritten on each load and not cleared on disconnect.
     */
    private final Map<UUID, class_243> spawnPositions = new HashMap<>();
    /**
     * VIP tier from the backend, set to 0 when the backend reports no VIP; written by
     * authenticatePlayer and updateSidebar.
     */
    private final Map<UUID, Integer> vipLevels = new ConcurrentHashMap<>();
    /**
     * VIP flag refreshed by authenticatePlayer and by every successful updateSidebar. It gates
     * flight accounting in the tick handler, the flight button in the menus and toggleFlight.
     */
    private final Map<UUID, Boolean> isVip = new ConcurrentHashMap<>();
    /**
     * Remaining flight time in seconds. It is seeded from the backend's flight_time only when no
     * entry exists, so after the first seed the local countdown wins and the backend learns of it
     * only through syncFlightTime. Disconnect does not remove it, so a reconnect in the same
     * server session resumes the local value; claimFlightTime adds 7200.
     */
    private final Map<UUID, Integer> flightTimeLeft = new HashMap<>(); // Seconds
    /**
     * The player's chosen flight switch. The tick handler grants flight only when this is true and
     * time remains, and stopFlying resets it to false.
     */
    private final Map<UUID, Boolean> flightEnabled = new HashMap<>();
    /**
     * UUIDs whose sidebar setup packet has been sent during this connection. Set.add returning
     * true marks the first refresh, and disconnect clears the entry so the packet is sent again
     * after rejoining.
     */
    private final Set<UUID> sidebarInitialized = new HashSet<>();
    /**
     * Last text sent for each sidebar category per player. The scoreboard line text is itself the
     * score holder name, so sendCategoryScore needs the old text to remove the stale line before
     * adding the new one. Cleared on disconnect together with sidebarInitialized.
     */
    private final Map<UUID, Map<String, String>> sidebarState = new HashMap<>(); // UUID -> Category -> Content
    /**
     * Server-wide spawn coordinates, null until loadConfig finds a spawn entry or an operator runs
     * /setspawn; teleportToSpawn refuses while it is null. Only x, y and z are stored, and at
     * teleport time they are paired with the world from method_30002.
     */
    private class_243 spawnLocation = null;
    /**
     * Ticks counted since the handler started; each periodic task is chosen by taking this modulo
     * 20, 100 or 400.
     */
    private int tickCounter = 0;
    /**
     * Wall-clock time in milliseconds of the previous one-second sample. 0 means no sample yet, so
     * the first sample only records the time.
     */
    private long lastTickTime = 0;
    /**
     * Last measured ticks per second, capped at 20.0 and reported in heartbeats; it stays 20.0
     * until the second sample.
     */
    private double currentTps = 20.0;

    @Override
    public void onInitialize() {
        // Load config
        loadConfig();

        // Register interaction restrictions for unauthenticated players
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
            // Unauthenticated players cannot attack blocks. The first result ends the attack, as
            // the log line says, and the second lets normal handling continue for logged-in
            // players.
            if (!isAuthenticated(player)) {
                System.out.println("[XiYuMod] Block attack blocked for " + player.method_5477().getString());
                return class_1269.field_5814;
            }
            return class_1269.field_5811;
        });

        // Register heartbeat and tick-based logic
        ServerTickEvents.START_SERVER_TICK.register(server -> {
            tickCounter++;
            // At the nominal 20 ticks per second, isSecond fires once a second and isLongPeriod
            // once every 20 seconds; the sidebar check further down uses 100 ticks, about every
            // five seconds.
            boolean isSecond = (tickCounter % 20 == 0);
            boolean isLongPeriod = (tickCounter % 400 == 0);
            
            // TPS Calculation: 20 ticks have passed since the last measurement
            if (isSecond) {
                // TPS is 20 ticks divided by the real seconds since the previous sample. For
                // example, 1250 ms elapsed gives 20 / 1.25 = 16.0, and 950 ms gives about 21.05,
                // which is capped to 20.0. An elapsed time of 0 is skipped to avoid dividing by
                // zero, and lastTickTime is updated either way.
                long now = System.currentTimeMillis();
                if (lastTickTime != 0) {
                    long elapsed = now - lastTickTime;
                    if (elapsed > 0) {
                        currentTps = 20.0 / (elapsed / 1000.0);
                        if (currentTps > 20.0) currentTps = 20.0;
                    }
                }
                lastTickTime = now;
            }

            // Every online player is processed each tick; the branches below decide which periodic
            // work applies to them on this tick.
            for (class_3222 player : server.method_3760().method_14571()) {
                UUID uuid = player.method_5667();
                
                // Authentication check
                if (!authenticated.getOrDefault(uuid, false)) {
                    // Unauthenticated players retry login only every 400 ticks and with refresh
                    // false, so the retry does not ask the backend for a new binding code the way
                    // the load-time call does.
                    if (isLongPeriod) {
                        authenticatePlayer(player, false);
                    }
                    // Freeze player until authenticated
                    class_243 spawn = spawnPositions.get(uuid);
                    // A player who drifts more than 0.5 blocks from the captured load position is
                    // moved back, keeping yaw and pitch; within that radius they can still shift
                    // slightly. With no spawn entry there is no freeze.
                    if (spawn != null && player.method_19538().method_1022(spawn) > 0.5) {
                        player.method_14251(player.method_51469(), spawn.field_1352, spawn.field_1351, spawn.field_1350, player.method_36454(), player.method_36455());
                    }
                    // Skipping the rest of the loop keeps unauthenticated players out of flight
                    // accounting, heartbeats and sidebar updates.
                    continue;
                }

                if (isVip.getOrDefault(uuid, false)) {
                    // Flight is managed only for VIPs; the flight abilities of non-VIP players are
                    // left as they are.
                    int timeLeft = flightTimeLeft.getOrDefault(uuid, 0);
                    boolean flightActive = flightEnabled.getOrDefault(uuid, false);

                    // Flight needs both time left and the switch turned on; otherwise the else
                    // branch below takes flight away.
                    if (timeLeft > 0 && flightActive) {
                        // Ensure they can fly
                        if (!player.method_31549().field_7478) {
                            // The flag is set and the abilities update sent only when the flag is
                            // not already on, so this does not send a packet every tick.
                            player.method_31549().field_7478 = true;
                            player.method_7355();
                        }

                        // If they are currently flying, deduct time
                        if (player.method_31549().field_7479 && isSecond) {
                            // Time is charged only while the player is flying, per the flag
                            // checked above, and only on second boundaries. One second of flight
                            // costs one unit of timeLeft, and standing on the ground with flight
                            // allowed costs nothing.
                            timeLeft--;
                            flightTimeLeft.put(uuid, timeLeft);
                            // Sync to backend every 60s of flight
                            if (timeLeft % 60 == 0) {
                                // Syncs each time the remaining time lands on a multiple of 60.
                                // Counting down from 3600, the first sync happens at 3540, then
                                // 3480, and finally at 0; at 0, stopFlying below syncs again.
                                syncFlightTime(player, timeLeft);
                            }
                            
                            // Running out stops flight, clears the switch and tells the player
                            // that their flight time is used up.
                            if (timeLeft <= 0) {
                                stopFlying(player);
                                player.method_43496(class_2561.method_43470("§c[XiYu OS] 您的飞行时间已耗尽").method_27692(class_124.field_1061));
                            }
                        }
                    } else {
                        // Not enough time or disabled, revoke if not creative/spectator
                        if (!player.method_7337() && !player.method_7325()) {
                            // Creative and spectator players keep their own flight, and everyone
                            // else loses it through stopFlying, which also pushes the current time
                            // to the backend. stopFlying runs only while the flag is still set, so
                            // this branch does not sync every tick.
                            if (player.method_31549().field_7478) {
                                stopFlying(player);
                            }
                        }
                    }
                }

                if (isLongPeriod) {
                    // Heartbeats are sent only for authenticated players, each once per 400 ticks.
                    sendHeartbeat(player);
                }
                
                // Every 100 ticks the full sidebar is fetched again from the backend. On the other
                // second boundaries only the flight line is redrawn from local state, so the
                // countdown moves every second without a backend call. On a tick divisible by 100
                // both conditions hold, but the full update already covers the flight line.
                if (tickCounter % 100 == 0) {
                    updateSidebar(player);
                } else if (isSecond) {
                    // Still update flight time on the second
                    updateFlightSidebarOnly(player);
                }
            }
        });

        // Register item interaction for the menu clock
        UseItemCallback.EVENT.register((player, world, hand) -> {
            // Using the clock opens the quick menu. The item check comes before the login check,
            // so only clock use is intercepted, and any other item passes through with the last
            // result.
            class_1799 stack = player.method_5998(hand);
            if (stack.method_31574(class_1802.field_8557) && player instanceof class_3222 serverPlayer) {
                // Clock use by an unauthenticated player is refused with a login hint, returning a
                // different result from the one used after opening the menu.
                if (!requireLogin(serverPlayer)) {
                    return class_1271.method_22431(stack);
                }
                openMenu(serverPlayer);
                return class_1271.method_22427(stack);
            }
            return class_1271.method_22430(stack);
        });

        // Set up player data on load
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // Runs whenever a player entity is loaded into a world, so the same player can pass
            // through here more than once. giveMenuClock checks for an existing clock, and
            // spawnPositions is simply overwritten.
            if (entity instanceof class_3222 player) {
                spawnPositions.put(player.method_5667(), player.method_19538());
                // The single-argument overload asks for a fresh binding code. Its result arrives
                // later, so the clock and the tab list below are handled before login completes.
                authenticatePlayer(player);
                giveMenuClock(player);
                updateTabList(player);
            }
        });
        
        // Clean up on disconnect
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // The -1 default separates having no flight entry from having zero seconds. A player
            // with 0 seconds left is still synced; one who never had a value is not.
            int timeLeft = flightTimeLeft.getOrDefault(handler.field_14140.method_5667(), -1);
            if (timeLeft >= 0) {
                syncFlightTime(handler.field_14140, timeLeft);
            }
            // Only sidebar and login state are dropped; flight time, homes, spawn positions and
            // VIP flags stay in memory for a later reconnect.
            sidebarInitialized.remove(handler.field_14140.method_5667());
            sidebarState.remove(handler.field_14140.method_5667());
            authenticated.remove(handler.field_14140.method_5667());
        });

        // Sync chat logs
        ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> {
            // Chat from players who have not logged in is not forwarded to the backend.
            if (!authenticated.getOrDefault(sender.method_5667(), false)) return;
            JsonObject data = new JsonObject();
            data.addProperty("sender", sender.method_5477().getString());
            data.addProperty("content", message.method_46291().getString());
            // UUIDs are sent to the backend in hex form without dashes, the same format every
            // request in this class uses.
            data.addProperty("mc_uuid", sender.method_5667().toString().replace("-", ""));
            XiYuClient.post("/chat", data);
        });

        // Register Commands
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Universal Login Command Handler
            LiteralArgumentBuilder<class_2168> loginCmd = 
                class_2170.method_9247("login")
                    .then(class_2170.method_9244("password", class_2196.method_9340())
                        .executes(context -> {
                            // The password argument is read as text and handed to verifyPassword,
                            // which decides asynchronously; the command itself always returns 1.
                            String pw = class_2196.method_9339(context, "password").getString();
                            verifyPassword(context.getSource().method_44023(), pw);
                            return 1;
                        }));
            
            // The login node must be registered first because the aliases below look it up by name
            // from the root. /l and /mc login redirect there and so accept the same password
            // argument.
            dispatcher.register(loginCmd);
            dispatcher.register(class_2170.method_9247("l").redirect(dispatcher.getRoot().getChild("login")));
            dispatcher.register(class_2170.method_9247("mc").then(class_2170.method_9247("login").redirect(dispatcher.getRoot().getChild("login"))));
            // /tpa records the request and notifies the target, who accepts with /tpaccept.
            dispatcher.register(class_2170.method_9247("tpa")
                .then(class_2170.method_9244("player", class_2186.method_9305())
                    .executes(context -> {
                        if (!requireLogin(context.getSource().method_44023())) return 0;
                        class_3222 targetPlayer = class_2186.method_9315(context, "player");
                        // The key is the target, so only one pending request per target is
                        // remembered.
                        tpaRequests.put(targetPlayer.method_5667(), context.getSource().method_44023().method_5667());
                        targetPlayer.method_43496(class_2561.method_43470(context.getSource().method_44023().method_5477().getString() + " 请求传送, /tpaccept 接受").method_27692(class_124.field_1075));
                        return 1;
                    })));
            
            dispatcher.register(class_2170.method_9247("tpaccept")
                .executes(context -> {
                    if (!requireLogin(context.getSource().method_44023())) return 0;
                    // Removing the request consumes it even if the requester has since gone
                    // offline.
                    UUID requesterId = tpaRequests.remove(context.getSource().method_44023().method_5667());
                    if (requesterId != null) {
                        // The requester is looked up again by UUID. A null result means they left,
                        // so no teleport happens, but the target still sees the accepted message.
                        class_3222 requester = context.getSource().method_9211().method_3760().method_14602(requesterId);
                        if (requester != null) {
                            // The requester is moved into the accepting player's world and
                            // position and keeps their own rotation.
                            requester.method_14251(context.getSource().method_9225(), 
                                context.getSource().method_44023().method_23317(), 
                                context.getSource().method_44023().method_23318(), 
                                context.getSource().method_44023().method_23321(), 
                                requester.method_36454(), requester.method_36455());
                        }
                        context.getSource().method_45068(class_2561.method_43470("已接受请求").method_27692(class_124.field_1060));
                    }
                    // Returns 1 even when no request was pending; in that case nothing is sent to
                    // the player.
                    return 1;
                }));

            dispatcher.register(class_2170.method_9247("sethome")
                .executes(context -> {
                    class_3222 p = context.getSource().method_44023();
                    if (!requireLogin(p)) return 0;
                    // A new /sethome replaces the previous home; coordinates and world are stored
                    // together.
                    homes.put(p.method_5667(), new double[]{p.method_23317(), p.method_23318(), p.method_23321()});
                    homeWorlds.put(p.method_5667(), p.method_51469());
                    p.method_43496(class_2561.method_43470("家已设置在此").method_27692(class_124.field_1060));
                    return 1;
                }));
            
            dispatcher.register(class_2170.method_9247("home")
                .executes(context -> {
                    class_3222 p = context.getSource().method_44023();
                    if (!requireLogin(p)) return 0;
                    double[] loc = homes.get(p.method_5667());
                    if (loc != null) {
                        // The stored world is passed back as it was saved, so a home set in
                        // another dimension returns the player to that dimension.
                        p.method_14251(homeWorlds.get(p.method_5667()), loc[0], loc[1], loc[2], p.method_36454(), p.method_36455());
                    } else {
                        p.method_43496(class_2561.method_43470("你还没有设置家").method_27692(class_124.field_1061));
                    }
                    return 1;
                }));

            // Plain /market lists the listings in chat without requiring login; the sell and buy
            // subcommands do require it.
            dispatcher.register(class_2170.method_9247("market")
                .executes(context -> {
                    listMarket(context.getSource().method_44023());
                    return 1;
                })
                .then(class_2170.method_9247("sell")
                    .then(class_2170.method_9244("price", IntegerArgumentType.integer())
                        .executes(context -> {
                            if (!requireLogin(context.getSource().method_44023())) return 0;
                            // The price is taken as any integer and forwarded to sellMarket
                            // unchanged; whether it is acceptable is left to the backend.
                            int price = IntegerArgumentType.getInteger(context, "price");
                            sellMarket(context.getSource().method_44023(), price);
                            return 1;
                        })))
                .then(class_2170.method_9247("buy")
                    .then(class_2170.method_9244("id", IntegerArgumentType.integer())
                        .executes(context -> {
                            if (!requireLogin(context.getSource().method_44023())) return 0;
                            int id = IntegerArgumentType.getInteger(context, "id");
                            buyFromMarket(context.getSource().method_44023(), id);
                            return 1;
                        }))));
            // /sellmarket redirects to the sell literal, so its price argument follows directly:
            // /sellmarket 50 behaves like /market sell 50.
            dispatcher.register(class_2170.method_9247("sellmarket").redirect(dispatcher.getRoot().getChild("market").getChild("sell")));

            dispatcher.register(class_2170.method_9247("menu")
                .executes(context -> {
                    if (!requireLogin(context.getSource().method_44023())) return 0;
                    openMenu(context.getSource().method_44023());
                    return 1;
                }));

            dispatcher.register(class_2170.method_9247("shop")
                .executes(context -> {
                    if (!requireLogin(context.getSource().method_44023())) return 0;
                    openShop(context.getSource().method_44023());
                    return 1;
                }));

            dispatcher.register(class_2170.method_9247("market")
                .executes(context -> {
                    if (!requireLogin(context.getSource().method_44023())) return 0;
                    openMarket(context.getSource().method_44023());
                    return 1;
                }));

            dispatcher.register(class_2170.method_9247("spawn")
                .executes(context -> {
                    if (!requireLogin(context.getSource().method_44023())) return 0;
                    teleportToSpawn(context.getSource().method_44023());
                    return 1;
                }));

            // Requires permission level 2. The spawn point is taken from the operator's current
            // position and written to the config file at once.
            dispatcher.register(class_2170.method_9247("setspawn")
                .requires(source -> source.method_9259(2))
                .executes(context -> {
                    class_3222 p = context.getSource().method_44023();
                    spawnLocation = p.method_19538();
                    saveConfig();
                    p.method_43496(class_2561.method_43470("服务器主城点已设置！").method_27692(class_124.field_1060));
                    return 1;
                }));

            // /auth needs no login because it is how unbound players get a fresh binding code; it
            // posts to /auth with refresh set to true.
            dispatcher.register(class_2170.method_9247("auth")
                .executes(context -> {
                    refreshBindingCode(context.getSource().method_44023());
                    return 1;
                }));
        });
    }

    /**
     * Missing entries count as false, so a player the backend has never confirmed is not
     * authenticated.
     */
    private boolean isAuthenticated(class_1657 player) {
        return authenticated.getOrDefault(player.method_5667(), false);
    }

    private boolean requireLogin(class_3222 player) {
        // Callers return 0 from their command when this fails, after the player has been sent the
        // hint about the binding code or /login.
        if (isAuthenticated(player)) return true;
        player.method_43496(class_2561.method_43470("§c[XiYu OS] 您尚未登录或绑定。请查看聊天框顶部的验证码进行绑定，或输入 /login <密码>。").method_27692(class_124.field_1061));
        return false;
    }

    private void giveMenuClock(class_3222 player) {
        class_1661 inv = player.method_31548();
        boolean hasClock = false;
        // Scans every inventory slot for a clock of any kind; a named clock is created only when
        // none is found.
        for (int i = 0; i < inv.method_5439(); i++) {
            if (inv.method_5438(i).method_31574(class_1802.field_8557)) {
                hasClock = true;
                break;
            }
        }
        if (!hasClock) {
            class_1799 clock = new class_1799(class_1802.field_8557);
            clock.method_57379(class_9334.field_49631, class_2561.method_43470("汐语工具箱").method_27695(class_124.field_1065, class_124.field_1067));
            // The new clock goes into index 8, replacing whatever stack was at that index.
            inv.method_5447(8, clock);
        }
    }

    private void openMenu(class_3222 player) {
        // Bedrock players connected through Geyser get a form instead of a chest screen, and
        // nothing below runs for them.
        if (GeyserApi.api().isBedrockPlayer(player.method_5667())) {
            openBedrockMenu(player);
            return;
        }
        // 36 slots make four rows of nine, matching the rows value 4 passed to the handler.
        class_1277 inv = new class_1277(36);
        
        // Fill borders with glass, skipping button slots
        class_1799 border = new class_1799(class_1802.field_8196);
        border.method_57379(class_9334.field_49631, class_2561.method_43470(" "));
        // Glass goes on the outer frame: the top row (i < 9), the bottom row (i >= 27), the left
        // column (i % 9 == 0) and the right column (i % 9 == 8). Slots 28, 31 and 33 lie in the
        // bottom row and are excluded so their buttons are not covered. Slots 10, 13, 15 and 16
        // are inner slots, so excluding them has no effect.
        for (int i = 0; i < 36; i++) {
            if ((i < 9 || i % 9 == 0 || i % 9 == 8 || i >= 27) && i != 10 && i != 13 && i != 15 && i != 16 && i != 28
                    && i != 31 && i != 33) {
                inv.method_5447(i, border);
            }
        }

        // Slot 10: 我的个人中心
        class_1799 profile = new class_1799(class_1802.field_8575);
        profile.method_57379(class_9334.field_49631, class_2561.method_43470("我的个人中心").method_27695(class_124.field_1065, class_124.field_1067));
        inv.method_5447(10, profile);

        // Slot 13: 官方物资商城
        class_1799 shop = new class_1799(class_1802.field_8687);
        shop.method_57379(class_9334.field_49631, class_2561.method_43470("官方物资商城").method_27695(class_124.field_1060, class_124.field_1067));
        inv.method_5447(13, shop);

        // Slot 15: 玩家交易市场
        class_1799 market = new class_1799(class_1802.field_8695);
        market.method_57379(class_9334.field_49631, class_2561.method_43470("玩家交易市场").method_27695(class_124.field_1054, class_124.field_1067));
        inv.method_5447(15, market);

        // Slot 28: 返回主城
        class_1799 spawn = new class_1799(class_1802.field_8251);
        spawn.method_57379(class_9334.field_49631, class_2561.method_43470("返回主城").method_27695(class_124.field_1075, class_124.field_1067));
        inv.method_5447(28, spawn);

        // Slot 16: 会员中心
        class_1799 vipItem = new class_1799(class_1802.field_8137);
        vipItem.method_57379(class_9334.field_49631, class_2561.method_43470("会员中心").method_27695(class_124.field_1076, class_124.field_1067));
        List<class_2561> vipLore = new ArrayList<>();
        // The lore reflects the VIP flag as known when the menu opens and does not change while
        // the screen stays open.
        vipLore.add(class_2561.method_43470("您的会员状态: " + (isVip.getOrDefault(player.method_5667(), false) ? "§b已激活" : "§7未激活")).method_27692(class_124.field_1080));
        vipLore.add(class_2561.method_43470("尊享权益: 官方商城 8 折优惠 / 飞行权").method_27692(class_124.field_1054));
        vipItem.method_57379(class_9334.field_49632, new class_9290(vipLore));
        inv.method_5447(16, vipItem);

        // Slot 31: OS 功能帮助
        class_1799 cmd = new class_1799(class_1802.field_8529);
        cmd.method_57379(class_9334.field_49631, class_2561.method_43470("OS 功能帮助").method_27695(class_124.field_1068, class_124.field_1067));
        inv.method_5447(31, cmd);

        // Slot 33: Flight Toggle (VIP only)
        if (isVip.getOrDefault(player.method_5667(), false)) {
            boolean active = flightEnabled.getOrDefault(player.method_5667(), false);
            class_1799 flight = new class_1799(active ? class_1802.field_8153 : class_1802.field_8054);
            flight.method_57379(class_9334.field_49631, class_2561.method_43470("VIP 飞行开关: " + (active ? "§a开启" : "§c关闭")).method_27695(class_124.field_1075, class_124.field_1067));
            List<class_2561> flightLore = new ArrayList<>();
            int seconds = flightTimeLeft.getOrDefault(player.method_5667(), 0);
            // Seconds are split into minutes and seconds; for example, 125 becomes 2 minutes 5
            // seconds.
            flightLore.add(class_2561.method_43470("剩余时长: " + (seconds/60) + " 分 " + (seconds%60) + " 秒").method_27692(class_124.field_1054));
            flightLore.add(class_2561.method_43470("点击切换状态").method_27692(class_124.field_1080));
            flight.method_57379(class_9334.field_49632, new class_9290(flightLore));
            inv.method_5447(33, flight);
        }

        // The handler receives the same inv instance filled above. Its click callback maps slot
        // indices to actions. Clicks on glass or empty slots match no case and do nothing, and
        // because a callback is set, normal item handling is suppressed for them too.
        player.method_17355(new class_747(
            (syncId, playerInv, playerEnt) -> new CustomChestHandler(class_3917.field_18666, syncId, playerInv, inv, 4, (slot, clicker) -> {
                switch(slot) {
                    case 10: openProfile((class_3222)clicker); break;
                    case 13: openShop((class_3222)clicker); break;
                    case 15: openMarket((class_3222)clicker); break;
                    case 16: openVIPCenter((class_3222)clicker); break;
                    case 28: teleportToSpawn((class_3222)clicker); break;
                    case 31: openCommandCenter((class_3222)clicker); break;
                    case 33: toggleFlight((class_3222)clicker); break;
                }
            }),
            class_2561.method_43470("汐语 OS 快捷菜单")
        ));
    }

    private void openBedrockMenu(class_3222 player) {
        // Flight values are read once while the form is built, so the button text is a snapshot.
        boolean vip = isVip.getOrDefault(player.method_5667(), false);
        int seconds = flightTimeLeft.getOrDefault(player.method_5667(), 0);
        boolean flightOn = flightEnabled.getOrDefault(player.method_5667(), false);

        // Button order defines the ids checked in the handler below: 0 for the profile through 5
        // for help, with 6 present only for VIPs.
        SimpleForm.Builder form = SimpleForm.builder()
                .title("汐语 OS 快捷菜单")
                .content("欢迎回到汐语云端系统，请选择功能：")
                .button("§6§l我的个人中心\n§7查看余额与同步资料")
                .button("§2§l官方物资商城\n§7使用星币购买稀有物资")
                .button("§e§l玩家交易市场\n§7与其他玩家进行自由交易")
                .button("§d§l会员中心\n§7查看专属权益与飞行领用")
                .button("§b§l返回主城\n§7瞬间回到出发点")
                .button("§f§lOS 功能帮助\n§7查看指令手册");
        
        if (vip) {
            form.button("§b§l飞行控制: " + (flightOn ? "§a开启" : "§c关闭") + "\n§7剩余: " + (seconds/60) + "分" + (seconds%60) + "秒");
        }

        // The response handler schedules its work on the server with execute, so opening the next
        // screen or toggling flight happens on the server thread.
        form.validResultHandler((f, response) -> {
            int id = response.clickedButtonId();
            player.method_5682().execute(() -> {
                switch(id) {
                    case 0: openProfile(player); break;
                    case 1: openShop(player); break;
                    case 2: openMarket(player); break;
                    case 3: openVIPCenter(player); break;
                    case 4: teleportToSpawn(player); break;
                    case 5: openCommandCenter(player); break;
                    case 6: toggleFlight(player); break;
                }
            });
        });
        
        GeyserApi.api().sendForm(player.method_5667(), form.build());
    }
    
    private void openBedrockProfile(class_3222 player) {
        // Fetches the account with GET /auth. The form is built inside execute after the response
        // arrives, and its single button reopens the main menu.
        XiYuClient.get("/auth?mc_uuid=" + player.method_5667().toString().replace("-", "")).thenAccept(res -> {
            player.method_5682().execute(() -> {
                // Success needs a present and true success field; anything else, including a null
                // response, shows the error form.
                if (res != null && res.has("success") && res.get("success").getAsBoolean()) {
                    SimpleForm form = SimpleForm.builder()
                        .title("个人中心 - " + player.method_5477().getString())
                        .content("§f账号: §b" + player.method_5477().getString() + "\n" +
                                 "§f余额: §e" + res.get("balance").getAsInt() + " 星币\n" +
                                 "§f金币: §6" + res.get("gold_balance").getAsInt() + " 金币\n" +
                                 "§f绑定状态: §a已绑定\n\n§7提示: 会员充值请前往网页端进行。")
                        .button("§8返回主菜单")
                        .validResultHandler((f, resp) -> player.method_5682().execute(() -> openMenu(player)))
                        .build();
                    GeyserApi.api().sendForm(player.method_5667(), form);
                } else {
                    SimpleForm form = SimpleForm.builder()
                        .title("§c数据加载失败")
                        .content("无法同步您的云端资料，请检查网络连接或 OS 账户状态。")
                        .button("确定")
                        .build();
                    GeyserApi.api().sendForm(player.method_5667(), form);
                }
            });
        });
    }

    private void openBedrockShop(class_3222 player) {
        XiYuClient.get("/shop/list").thenAccept(res -> {
            player.method_5682().execute(() -> {
                // The form is shown only on success; on failure the player gets a chat message and
                // no form.
                if (res != null && res.get("success").getAsBoolean()) {
                    JsonArray items = res.getAsJsonArray("items");
                    SimpleForm.Builder form = SimpleForm.builder().title("官方物资商城");
                    form.content("§7会员特权: 全场 8 折优惠\n请选择您要购买的物资：");
                    
                    boolean vipUser = isVip.getOrDefault(player.method_5667(), false);
                    List<Integer> itemIds = new ArrayList<>();
                    
                    // Each item adds one button in order and its id at the same index of itemIds,
                    // so clicked button i buys itemIds.get(i). The trailing back button has index
                    // items.size().
                    for (int i=0; i<items.size(); i++) {
                        JsonObject item = items.get(i).getAsJsonObject();
                        int price = item.get("price").getAsInt();
                        // The VIP price is the list price times 0.8, truncated to an int: 99
                        // becomes 79. Only the item id is sent when buying, so this figure is for
                        // display.
                        int finalPrice = vipUser ? (int)(price * 0.8) : price;
                        form.button("§l" + item.get("name").getAsString() + "\n§6价格: " + finalPrice + " 星币");
                        itemIds.add(item.get("id").getAsInt());
                    }
                    form.button("§8返回主菜单");
                    form.validResultHandler((f, resp) -> {
                        int id = resp.clickedButtonId();
                        player.method_5682().execute(() -> {
                            // Any id at or past the item count is the back button and reopens the
                            // menu.
                            if (id < itemIds.size()) {
                                buyFromShop(player, itemIds.get(id));
                            } else {
                                openMenu(player);
                            }
                        });
                    });
                    GeyserApi.api().sendForm(player.method_5667(), form.build());
                } else {
                    player.method_43496(class_2561.method_43470("§c同步商城物资失败").method_27692(class_124.field_1061));
                }
            });
        });
    }

    private void openBedrockMarket(class_3222 player) {
        XiYuClient.get("/market/list").thenAccept(res -> {
            player.method_5682().execute(() -> {
                if (res != null && res.get("success").getAsBoolean()) {
                    JsonArray listings = res.getAsJsonArray("listings");
                    SimpleForm.Builder form = SimpleForm.builder().title("玩家交易市场");
                    form.content("§7支持全球商品实时交易，价格由玩家自主设定。");
                    
                    // Listing ids are kept in button order, so the button index maps straight to a
                    // listing id.
                    List<Integer> listingIds = new ArrayList<>();
                    for (int i=0; i<listings.size(); i++) {
                        JsonObject l = listings.get(i).getAsJsonObject();
                        form.button("§l" + l.get("item_name").getAsString() + "\n§b价格: " + l.get("price").getAsInt() + " 金币 | 卖家: " + l.get("seller_name").getAsString());
                        listingIds.add(l.get("id").getAsInt());
                    }
                    // Two buttons follow the listings: index listings.size() is the sell hint, and
                    // listings.size() + 1 goes back to the menu.
                    form.button("§e§l上架物品\n§7指令: /sellmarket <价格>");
                    form.button("§8返回主菜单");
                    form.validResultHandler((f, resp) -> {
                        int id = resp.clickedButtonId();
                        player.method_5682().execute(() -> {
                            if (id < listingIds.size()) {
                                buyFromMarket(player, listingIds.get(id));
                            } else if (id == listingIds.size()) {
                                player.method_43496(class_2561.method_43470("§e请使用指令 §b/sellmarket <价格> §e上架手中物品。").method_27692(class_124.field_1054));
                            } else {
                                openMenu(player);
                            }
                        });
                    });
                    GeyserApi.api().sendForm(player.method_5667(), form.build());
                } else {
                    player.method_43496(class_2561.method_43470("§c由于连接超时，无法访问玩家交易市场。").method_27692(class_124.field_1061));
                }
            });
        });
    }

    private void openBedrockVIPCenter(class_3222 player) {
        // Flight values are read when the form is built; claimFlightTime reopens this form so it
        // shows the updated time.
        boolean active = flightEnabled.getOrDefault(player.method_5667(), false);
        int seconds = flightTimeLeft.getOrDefault(player.method_5667(), 0);
        SimpleForm form = SimpleForm.builder()
                .title("会员中心")
                .content("§d§l汐语会员专享特权：\n" +
                         "§f1. 官方商城物资 §b全场 8 折\n" +
                         "§f2. 专属 §e[VIP] §f聊天前缀称号\n" +
                         "§f3. 专属 §b飞行权限 §f(每天领用 2 小时)\n\n" +
                         "§7当前飞行剩余: §f" + (seconds/60) + "分" + (seconds%60) + "秒")
                .button(active ? "§c§l关闭飞行模式" : "§a§l开启飞行模式")
                .button("§6§l领用今日时长\n§7(每日限领一次)")
                .button("§8返回主菜单")
                .validResultHandler((f, resp) -> {
                    // Button 0 toggles flight, button 1 claims the daily time, and any other id
                    // reopens the main menu.
                    int id = resp.clickedButtonId();
                    player.method_5682().execute(() -> {
                        if (id == 0) toggleFlight(player);
                        else if (id == 1) claimFlightTime(player);
                        else openMenu(player);
                    });
                })
                .build();
        GeyserApi.api().sendForm(player.method_5667(), form);
    }

    private void openBedrockCommandCenter(class_3222 player) {
        // Each button runs the named command with the player's own command source, so the login
        // checks inside those commands still apply. Index 7, the back button, falls to the default
        // case.
        SimpleForm form = SimpleForm.builder()
                .title("OS 功能帮助")
                .content("§7点击下方按钮可快速执行常用指令：")
                .button("§l快捷菜单\n§8/menu")
                .button("§l官方商城\n§8/shop")
                .button("§l玩家市场\n§8/market")
                .button("§l返回主城\n§8/spawn")
                .button("§l设置家点\n§8/sethome")
                .button("§l返回家中\n§8/home")
                .button("§l绑定账号\n§8/auth")
                .button("§8返回")
                .validResultHandler((f, resp) -> {
                    int id = resp.clickedButtonId();
                    player.method_5682().execute(() -> {
                        switch(id) {
                            case 0: player.method_5682().method_3734().method_44252(player.method_5671(), "menu"); break;
                            case 1: player.method_5682().method_3734().method_44252(player.method_5671(), "shop"); break;
                            case 2: player.method_5682().method_3734().method_44252(player.method_5671(), "market"); break;
                            case 3: player.method_5682().method_3734().method_44252(player.method_5671(), "spawn"); break;
                            case 4: player.method_5682().method_3734().method_44252(player.method_5671(), "sethome"); break;
                            case 5: player.method_5682().method_3734().method_44252(player.method_5671(), "home"); break;
                            case 6: player.method_5682().method_3734().method_44252(player.method_5671(), "auth"); break;
                            default: openMenu(player); break;
                        }
                    });
                })
                .build();
        GeyserApi.api().sendForm(player.method_5667(), form);
    }

    /**
     * Asks the backend to grant the daily flight claim; whether the claim is allowed is up to the
     * backend.
     */
    private void claimFlightTime(class_3222 player) {
        JsonObject data = new JsonObject(); 
        data.addProperty("mc_uuid", player.method_5667().toString().replace("-", ""));
        XiYuClient.post("/flight/claim", data).thenAccept(res -> {
            // The backend's message is shown for any non-null response, before the switch to the
            // server thread.
            if (res != null) player.method_43496(class_2561.method_43470(res.get("message").getAsString()));
            player.method_5682().execute(() -> {
                // A successful claim adds 7200 seconds, the two hours quoted in the VIP form, to
                // any remaining time: a missing entry becomes 7200, and 300 becomes 7500.
                if (res != null && res.get("success").getAsBoolean()) flightTimeLeft.merge(player.method_5667(), 7200, Integer::sum);
                // Only Bedrock players get the VIP form again; Java players see just the chat
                // message.
                if (GeyserApi.api().isBedrockPlayer(player.method_5667())) {
                    openBedrockVIPCenter(player);
                }
            });
        });
    }

    private void openBedrockLogin(class_3222 player) {
        // Opened when the backend reports an IP mismatch, or when a password check fails, for a
        // Bedrock player.
        CustomForm form = CustomForm.builder()
                .title("汐语 OS 身份验证")
                .label("检测到您的登录 IP 发生了变动。为了确保账户安全，请输入您的 OS 账户密码：")
                .input("密码", "请输入您的账户密码", "")
                .validResultHandler(resp -> {
                    // The input is at index 1 because the label above takes component 0.
                    String pw = resp.asInput(1);
                    // An empty password never reaches the backend; the form is sent again instead.
                    if (pw != null && !pw.isEmpty()) {
                        player.method_5682().execute(() -> verifyPassword(player, pw));
                    } else {
                        player.method_43496(class_2561.method_43470("§c[XiYu OS] 密码不能为空").method_27692(class_124.field_1061));
                        player.method_5682().execute(() -> openBedrockLogin(player));
                    }
                })
                .closedOrInvalidResultHandler(() -> {
                    // Closing the form only prints a warning. The player stays frozen until a
                    // later retry or /login succeeds.
                    player.method_43496(class_2561.method_43470("§c[XiYu OS] 您必须先完成验证才能进行游戏操作。").method_27692(class_124.field_1061));
                })
                .build();
        GeyserApi.api().sendForm(player.method_5667(), form);
    }

    private void toggleFlight(class_3222 player) {
        // Non-VIPs are ignored silently; VIPs with no time left get a message pointing them to the
        // web-side claim.
        if (!isVip.getOrDefault(player.method_5667(), false)) return;
        int timeLeft = flightTimeLeft.getOrDefault(player.method_5667(), 0);
        if (timeLeft <= 0) {
            player.method_43496(class_2561.method_43470("§c[XiYu OS] 您今日的飞行时长已用完，请前往网页端会员中心领取").method_27692(class_124.field_1061));
            return;
        }

        // The switch is flipped and stored before the abilities change, so the tick handler sees
        // the new state on its next pass.
        boolean newState = !flightEnabled.getOrDefault(player.method_5667(), false);
        flightEnabled.put(player.method_5667(), newState);
        
        player.method_43496(class_2561.method_43470("[XiYu OS] 飞行模式: " + (newState ? "§a已开启" : "§c已关闭")).method_27692(class_124.field_1075));
        
        if (newState) {
            // Turning flight on only grants the ability; the tick handler charges time once the
            // player is actually flying.
            player.method_31549().field_7478 = true;
        } else {
            stopFlying(player);
        }
        // The abilities update is sent in both branches. After it, the menu is reopened so the
        // flight button shows the new state.
        player.method_7355();
        
        // Update menu to reflect toggle state
        openMenu(player);
    }

    private void stopFlying(class_3222 player) {
        // The switch is cleared for every player, but abilities are stripped only outside creative
        // and spectator, who keep their own flight.
        flightEnabled.put(player.method_5667(), false);
        if (!player.method_7337() && !player.method_7325()) {
            player.method_31549().field_7478 = false;
            player.method_31549().field_7479 = false;
            player.method_7355();
        }
        // Each stop pushes the current remaining time to the backend, so a stop from the tick loop
        // at 0 and a stop from the menu both sync.
        syncFlightTime(player, flightTimeLeft.getOrDefault(player.method_5667(), 0));
    }

    private void openProfile(class_3222 player) {
        if (GeyserApi.api().isBedrockPlayer(player.method_5667())) {
            openBedrockProfile(player);
            return;
        }
        // A six-row chest opens at once with a loading marker in the centre slot 22. The backend
        // result later fills the same inv instance, which the open handler already shows.
        class_1277 inv = new class_1277(54);
        class_1799 loading = new class_1799(class_1802.field_8407);
        loading.method_57379(class_9334.field_49631, class_2561.method_43470("正在从云端读取同步资料...").method_27692(class_124.field_1080));
        inv.method_5447(22, loading);

        // The empty click callback is not null, so clicks inside this screen are swallowed instead
        // of moving items.
        player.method_17355(new class_747(
            (syncId, playerInv, playerEnt) -> new CustomChestHandler(class_3917.field_17327, syncId, playerInv, inv, 6, (slot, clicker) -> {}),
            class_2561.method_43470("个人中心")
        ));

        String uuid = player.method_5667().toString().replace("-", "");
        // Sends GET /auth with the dashless UUID, and the reply is applied on the server thread.
        XiYuClient.get("/auth?mc_uuid=" + uuid).thenAccept(res -> {
            player.method_5682().execute(() -> {
                // Clearing first removes the loading marker before the head and balances are laid
                // out in slots 10, 13, 16 and 31.
                inv.method_5448();
                // Player Head info
                class_1799 head = new class_1799(class_1802.field_8575);
                head.method_57379(class_9334.field_49631, class_2561.method_43470(player.method_5477().getString()).method_27695(class_124.field_1068, class_124.field_1067));
                inv.method_5447(10, head);

                // On failure only the head and an error marker in slot 22 are shown.
                if (res != null && res.has("success") && res.get("success").getAsBoolean()) {
                    // Star Coin (Balance)
                    class_1799 sc = new class_1799(class_1802.field_8687);
                    sc.method_57379(class_9334.field_49631, class_2561.method_43470("账户余额 (星币)").method_27692(class_124.field_1075));
                    List<class_2561> scLore = new ArrayList<>();
                    scLore.add(class_2561.method_43470(res.get("balance").getAsInt() + " 星币").method_27692(class_124.field_1054));
                    sc.method_57379(class_9334.field_49632, new class_9290(scLore));
                    inv.method_5447(13, sc);

                    // Gold Balance
                    class_1799 gold = new class_1799(class_1802.field_8695);
                    gold.method_57379(class_9334.field_49631, class_2561.method_43470("生存货币 (金币)").method_27692(class_124.field_1065));
                    List<class_2561> gcLore = new ArrayList<>();
                    gcLore.add(class_2561.method_43470(res.get("gold_balance").getAsInt() + " 金币").method_27692(class_124.field_1054));
                    gold.method_57379(class_9334.field_49632, new class_9290(gcLore));
                    inv.method_5447(16, gold);

                    // Account Info
                    class_1799 info = new class_1799(class_1802.field_8407);
                    info.method_57379(class_9334.field_49631, class_2561.method_43470("绑定状态").method_27692(class_124.field_1068));
                    List<class_2561> infoLore = new ArrayList<>();
                    infoLore.add(class_2561.method_43470("当前绑定状态: " + (res.get("is_bound").getAsBoolean() ? "§a已绑定" : "§c未绑定")).method_27692(class_124.field_1080));
                    info.method_57379(class_9334.field_49632, new class_9290(infoLore));
                    inv.method_5447(31, info);
                } else {
                    class_1799 err = new class_1799(class_1802.field_8077);
                    err.method_57379(class_9334.field_49631, class_2561.method_43470("§c数据加载失败").method_27692(class_124.field_1061));
                    inv.method_5447(22, err);
                }
            });
        });
    }

    private void openShop(class_3222 player) {
        if (GeyserApi.api().isBedrockPlayer(player.method_5667())) {
            openBedrockShop(player);
            return;
        }
        // The loading item fills all 54 slots, so the chest is never empty while waiting.
        class_1277 inv = new class_1277(54);
        class_1799 loading = new class_1799(class_1802.field_8077);
        loading.method_57379(class_9334.field_49631, class_2561.method_43470("正在同步商城物资...").method_27692(class_124.field_1080));
        for(int i=0; i<54; i++) inv.method_5447(i, loading);

        // The first click callback does nothing; it is replaced once the item list arrives.
        player.method_17355(new class_747(
            (syncId, playerInv, playerEnt) -> new CustomChestHandler(class_3917.field_17327, syncId, playerInv, inv, 6, (slot, clicker) -> {}),
            class_2561.method_43470("官方物资商城")
        ));

        XiYuClient.get("/shop/list").thenAccept(res -> {
            player.method_5682().execute(() -> {
                // Only a successful response rebuilds the grid; otherwise the screen is cleared
                // down to one error marker.
                if (res != null && res.get("success").getAsBoolean()) {
                    JsonArray items = res.getAsJsonArray("items");
                    inv.method_5448();
                    Map<Integer, Integer> slotToId = new HashMap<>();
                    boolean vipUser = isVip.getOrDefault(player.method_5667(), false);
                    // At most 28 items are shown, in a 7-by-4 grid inside the glass frame.
                    for (int i=0; i<items.size() && i<28; i++) {
                        JsonObject item = items.get(i).getAsJsonObject();
                        int itemId = item.get("id").getAsInt();
                        // Item index i maps to row i / 7 + 1 and column i % 7 + 1. For example, i
                        // = 0 goes to slot 10, i = 8 to 2 * 9 + 2 = 20, and i = 27 to 4 * 9 + 7 =
                        // 43. Columns 0 and 8 and rows 0 and 5 stay free for glass.
                        int innerSlot = (i / 7 + 1) * 9 + (i % 7 + 1);
                        slotToId.put(innerSlot, itemId);

                        String itemKey = item.get("item_key").getAsString();
                        // The icon comes from the registry entry for item_key. If that gives an
                        // empty stack, a fallback item is shown with the same name and lore.
                        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654(itemKey)));
                        if (stack.method_7960()) stack = new class_1799(class_1802.field_8407);
                        
                        stack.method_57379(class_9334.field_49631, class_2561.method_43470(item.get("name").getAsString()).method_27695(class_124.field_1054, class_124.field_1067));
                        List<class_2561> lore = new ArrayList<>();
                        lore.add(class_2561.method_43470(item.get("description").getAsString()).method_27692(class_124.field_1080));
                        
                        int price = item.get("price").getAsInt();
                        if (vipUser) {
                            // VIP lore shows the list price struck through with the truncated 80
                            // percent price beside it; for example, 150 shows as 120.
                            int discounted = (int)(price * 0.8);
                            lore.add(class_2561.method_43470("价格: §m" + price + "§b " + discounted + " 星币").method_27692(class_124.field_1065));
                        } else {
                            lore.add(class_2561.method_43470("价格: " + price + " 星币").method_27692(class_124.field_1065));
                        }
                        
                        stack.method_57379(class_9334.field_49632, new class_9290(lore));
                        inv.method_5447(innerSlot, stack);
                    }
                    
                    // Fill glass
                    class_1799 glass = new class_1799(class_1802.field_8085);
                    glass.method_57379(class_9334.field_49631, class_2561.method_43470(" "));
                    // Runs after the items are placed, so only empty slots get glass, including
                    // slot 49 before the sell button replaces it.
                    for(int i=0; i<54; i++) if(inv.method_5438(i).method_7960()) inv.method_5447(i, glass);

                    // Sell Button (Center Bottom)
                    class_1799 sellBtn = new class_1799(class_1802.field_8239);
                    sellBtn.method_57379(class_9334.field_49631, class_2561.method_43470("出售手中物品").method_27695(class_124.field_1065, class_124.field_1067));
                    // Slot 49 is row 5, column 4 of a six-row chest, the centre of the bottom row.
                    inv.method_5447(49, sellBtn);

                    // The callback is installed on the screen the player has open when the reply
                    // arrives, provided it is a CustomChestHandler. slotToId is captured so each
                    // click can look up its item id.
                    class_1703 container = player.field_7512;
                    if (container instanceof CustomChestHandler) {
                        ((CustomChestHandler)container).setClickCallback((slot, clicker) -> {
                            if (slot == 49) {
                                // Handle Sell
                                sellHandItem((class_3222)clicker);
                            } else {
                                Integer id = slotToId.get(slot);
                                // Glass and other unmapped slots give a null id and are ignored.
                                if (id != null) buyFromShop((class_3222)clicker, id);
                            }
                        });
                    }
                } else {
                    inv.method_5448();
                    class_1799 error = new class_1799(class_1802.field_8077);
                    error.method_57379(class_9334.field_49631, class_2561.method_43470("§c同步数据失败").method_27692(class_124.field_1061));
                    inv.method_5447(22, error);
                }
            });
        });
    }

    private void openMarket(class_3222 player) {
        if (GeyserApi.api().isBedrockPlayer(player.method_5667())) {
            openBedrockMarket(player);
            return;
        }
        // Follows the same loading pattern as the shop: all 54 slots are filled until the listings
        // arrive.
        class_1277 inv = new class_1277(54);
        class_1799 loading = new class_1799(class_1802.field_8695);
        loading.method_57379(class_9334.field_49631, class_2561.method_43470("正在连接全球市场...").method_27692(class_124.field_1080));
        for(int i=0; i<54; i++) inv.method_5447(i, loading);

        player.method_17355(new class_747(
            (syncId, playerInv, playerEnt) -> new CustomChestHandler(class_3917.field_17327, syncId, playerInv, inv, 6, (slot, clicker) -> {}),
            class_2561.method_43470("玩家交易市场")
        ));

        XiYuClient.get("/market/list").thenAccept(res -> {
            player.method_5682().execute(() -> {
                if (res != null && res.get("success").getAsBoolean()) {
                    JsonArray listings = res.getAsJsonArray("listings");
                    inv.method_5448();
                    Map<Integer, Integer> slotToId = new HashMap<>();
                    // Up to 45 listings fill slots 0 to 44 in order, so slotToId maps slot i
                    // directly to listing i.
                    for (int i=0; i<listings.size() && i<45; i++) {
                        JsonObject l = listings.get(i).getAsJsonObject();
                        int id = l.get("id").getAsInt();
                        slotToId.put(i, id);

                        // The listing's item_name is lowercased and looked up as a registry id; an
                        // empty result falls back to a placeholder item.
                        String itemKey = l.get("item_name").getAsString().toLowerCase();
                        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654(itemKey)));
                        if (stack.method_7960()) stack = new class_1799(class_1802.field_8407);
                        
                        stack.method_57379(class_9334.field_49631, class_2561.method_43470(l.get("item_name").getAsString()).method_27692(class_124.field_1068));
                        List<class_2561> lore = new ArrayList<>();
                        lore.add(class_2561.method_43470("卖家: " + l.get("seller_name").getAsString()).method_27692(class_124.field_1080));
                        lore.add(class_2561.method_43470("价格: " + l.get("price").getAsInt() + " 金币").method_27692(class_124.field_1065));
                        lore.add(class_2561.method_43470("点击支付金币购买").method_27692(class_124.field_1060));
                        stack.method_57379(class_9334.field_49632, new class_9290(lore));
                        inv.method_5447(i, stack);
                    }

                    // Sell Button (Center Bottom)
                    class_1799 sellBtn = new class_1799(class_1802.field_8106);
                    sellBtn.method_57379(class_9334.field_49631, class_2561.method_43470("上架手中物品").method_27695(class_124.field_1065, class_124.field_1067));
                    // After the clear, slots 45 to 53 stay empty except for the sell button at 49.
                    inv.method_5447(49, sellBtn);

                    class_1703 container = player.field_7512;
                    if (container instanceof CustomChestHandler) {
                        ((CustomChestHandler)container).setClickCallback((slot, clicker) -> {
                            if (slot == 49) {
                                // Close the menu and point to the sell command
                                player.method_7346();
                                player.method_43496(class_2561.method_43470("请使用指令 §b/sellmarket <价格> §f上架手中物品").method_27692(class_124.field_1054));
                            } else {
                                Integer id = slotToId.get(slot);
                                if (id != null) buyFromMarket((class_3222)clicker, id);
                            }
                        });
                    }
                } else {
                    inv.method_5448();
                    class_1799 error = new class_1799(class_1802.field_8077);
                    error.method_57379(class_9334.field_49631, class_2561.method_43470("§c连接市场失败").method_27692(class_124.field_1061));
                    inv.method_5447(22, error);
                }
            });
        });
    }

    private void openVIPCenter(class_3222 player) {
        if (GeyserApi.api().isBedrockPlayer(player.method_5667())) {
            openBedrockVIPCenter(player);
            return;
        }
        // Three rows of nine. Its callback does nothing, so every click inside this chest is
        // swallowed.
        class_1277 inv = new class_1277(27);
        
        // Background glass
        class_1799 glass = new class_1799(class_1802.field_8739);
        glass.method_57379(class_9334.field_49631, class_2561.method_43470(" "));
        // Frames the top row, the bottom row (i > 17) and both side columns, leaving slots 10 to
        // 16 open. Slot 13 gets the benefits item below, and slot 22 sits on the bottom frame and
        // has its glass replaced.
        for(int i=0; i<27; i++) if(i < 9 || i > 17 || i % 9 == 0 || i % 9 == 8) inv.method_5447(i, glass);

        // The screen opens before slots 13 and 22 are filled; they still appear because the
        // handler keeps the same inv.
        player.method_17355(new class_747(
            (syncId, playerInv, playerEnt) -> new CustomChestHandler(class_3917.field_17326, syncId, playerInv, inv, 3, (s,c)->{}),
            class_2561.method_43470("会员中心")
        ));

        class_1799 info = new class_1799(class_1802.field_8137);
        info.method_57379(class_9334.field_49631, class_2561.method_43470("汐语会员权益").method_27695(class_124.field_1076, class_124.field_1067));
        List<class_2561> lore = new ArrayList<>();
        lore.add(class_2561.method_43470("1. 官方商城全场 8 折").method_27692(class_124.field_1054));
        lore.add(class_2561.method_43470("2. 专属聊天前缀称号").method_27692(class_124.field_1054));
        lore.add(class_2561.method_43470("3. VIP3+ 开启飞行权限").method_27692(class_124.field_1054));
        lore.add(class_2561.method_43470("4. 更多特权敬请期待...").method_27692(class_124.field_1080));
        info.method_57379(class_9334.field_49632, new class_9290(lore));
        inv.method_5447(13, info);

        class_1799 link = new class_1799(class_1802.field_8407);
        link.method_57379(class_9334.field_49631, class_2561.method_43470("前往 OS 充值").method_27695(class_124.field_1065, class_124.field_1067));
        List<class_2561> linkLore = new ArrayList<>();
        linkLore.add(class_2561.method_43470("请在网页端个人中心进行星币充值").method_27692(class_124.field_1080));
        link.method_57379(class_9334.field_49632, new class_9290(linkLore));
        inv.method_5447(22, link);
    }

    private void teleportToSpawn(class_3222 player) {
        // Without a configured spawn point the player only gets a message.
        if (spawnLocation != null) {
            // The teleport goes to the world from method_30002, whatever world the player is in,
            // and keeps the player's rotation.
            player.method_14251(player.method_5682().method_30002(), spawnLocation.field_1352, spawnLocation.field_1351, spawnLocation.field_1350, player.method_36454(), player.method_36455());
            player.method_43496(class_2561.method_43470("已传送至主城点").method_27692(class_124.field_1060));
        } else {
            player.method_43496(class_2561.method_43470("服务器尚未设置主城点").method_27692(class_124.field_1061));
        }
    }

    private void openCommandCenter(class_3222 player) {
        if (GeyserApi.api().isBedrockPlayer(player.method_5667())) {
            openBedrockCommandCenter(player);
            return;
        }
        // Six rows. Glass first fills every slot, the icons overwrite eight of them, and the last
        // loop covers any slot still empty.
        class_1277 inv = new class_1277(54);
        
        // Background glass
        class_1799 glass = new class_1799(class_1802.field_8871);
        glass.method_57379(class_9334.field_49631, class_2561.method_43470(" "));
        for(int i=0; i<54; i++) inv.method_5447(i, glass);

        player.method_17355(new class_747(
            (syncId, playerInv, playerEnt) -> new CustomChestHandler(class_3917.field_17327, syncId, playerInv, inv, 6, (slot, clicker) -> {
                // Each click runs a command on the server executor with the player's command
                // source, so the command's own login checks apply; slots not listed do nothing.
                player.method_5682().execute(() -> {
                    switch(slot) {
                        case 10: player.method_5682().method_3734().method_44252(player.method_5671(), "menu"); break;
                        case 12: player.method_5682().method_3734().method_44252(player.method_5671(), "shop"); break;
                        case 14: player.method_5682().method_3734().method_44252(player.method_5671(), "market"); break;
                        case 16: player.method_5682().method_3734().method_44252(player.method_5671(), "spawn"); break;
                        case 28: player.method_5682().method_3734().method_44252(player.method_5671(), "sethome"); break;
                        case 30: player.method_5682().method_3734().method_44252(player.method_5671(), "home"); break;
                        case 32: player.method_5682().method_3734().method_44252(player.method_5671(), "tpa"); break;
                        case 34: player.method_5682().method_3734().method_44252(player.method_5671(), "auth"); break;
                    }
                });
            }),
            class_2561.method_43470("汐语 OS 指令控制中心")
        ));

        // Icon slots must match the switch cases above: 10, 12, 14 and 16 on row one, and 28, 30,
        // 32 and 34 on row three.
        addCommandIcon(inv, 10, class_1802.field_8557, "快捷菜单", "/menu");
        addCommandIcon(inv, 12, class_1802.field_8106, "官方商城", "/shop");
        addCommandIcon(inv, 14, class_1802.field_8687, "玩家市场", "/market");
        addCommandIcon(inv, 16, class_1802.field_8251, "返回主城", "/spawn");
        addCommandIcon(inv, 28, class_1802.field_8542, "设置家点", "/sethome");
        addCommandIcon(inv, 30, class_1802.field_8789, "返回家中", "/home");
        addCommandIcon(inv, 32, class_1802.field_8634, "玩家传送", "/tpa <玩家>");
        addCommandIcon(inv, 34, class_1802.field_8407, "绑定账号", "/auth");
        
        // Final border fill
        for(int i=0; i<54; i++) if(inv.method_5438(i).method_7960()) inv.method_5447(i, glass);
    }

    /**
     * Builds one named command icon whose lore shows the command text and a click hint, then
     * places it in the given slot.
     */
    private void addCommandIcon(class_1277 inv, int slot, class_1792 item, String name, String cmd) {
        class_1799 stack = new class_1799(item);
        stack.method_57379(class_9334.field_49631, class_2561.method_43470(name).method_27695(class_124.field_1075, class_124.field_1067));
        List<class_2561> lore = new ArrayList<>();
            lore.add(class_2561.method_43470("对应指令: §e" + cmd).method_27692(class_124.field_1080));
            lore.add(class_2561.method_43470("点击立即执行").method_27692(class_124.field_1054));
        stack.method_57379(class_9334.field_49632, new class_9290(lore));
        inv.method_5447(slot, stack);
    }

    private void loadConfig() {
        try {
            // The path is relative to the server's working directory. A missing file leaves
            // spawnLocation null.
            File file = new File("config/xiyu_config.json");
            if (file.exists()) {
                String content = new String(Files.readAllBytes(file.toPath()));
                JsonObject json = JsonParser.parseString(content).getAsJsonObject();
                if (json.has("spawn")) {
                    JsonObject s = json.getAsJsonObject("spawn");
                    spawnLocation = new class_243(s.get("x").getAsDouble(), s.get("y").getAsDouble(), s.get("z").getAsDouble());
                }
            }
        } catch (Exception e) {
            // Any read or parse failure is printed and otherwise ignored, so the server starts
            // without a spawn point.
            e.printStackTrace();
        }
    }

    private void saveConfig() {
        try {
            File dir = new File("config");
            // Creates the config directory before writing. The file is rewritten in full and holds
            // only the spawn entry, or an empty object when none is set.
            if (!dir.exists()) dir.mkdirs();
            JsonObject json = new JsonObject();
            if (spawnLocation != null) {
                JsonObject s = new JsonObject();
                s.addProperty("x", spawnLocation.field_1352);
                s.addProperty("y", spawnLocation.field_1351);
                s.addProperty("z", spawnLocation.field_1350);
                json.add("spawn", s);
            }
            Files.write(new File("config/xiyu_config.json").toPath(), json.toString().getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendHeartbeat(class_3222 player) {
        JsonObject data = new JsonObject();
        data.addProperty("mc_uuid", player.method_5667().toString().replace("-", ""));
        data.addProperty("health", (int)player.method_6032());
        data.addProperty("pos", String.format("%.0f, %.0f, %.0f", player.method_23317(), player.method_23318(), player.method_23321()));
        // TPS is rounded to one decimal: 19.87 becomes round(198.7) = 199, then 19.9.
        data.addProperty("tps", Math.round(currentTps * 10.0) / 10.0);
        
        Runtime runtime = Runtime.getRuntime();
        // RAM values are whole MiB by integer division. Used memory is the current heap minus its
        // free part, and the total is the JVM's maximum heap.
        data.addProperty("ram_used", (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024);
        data.addProperty("ram_total", runtime.maxMemory() / 1024 / 1024);
        
        XiYuClient.post("/heartbeat", data);
    }

    /**
     * Reports the remaining flight seconds; the response is not inspected.
     */
    private void syncFlightTime(class_3222 player, int seconds) {
        JsonObject data = new JsonObject();
        data.addProperty("mc_uuid", player.method_5667().toString().replace("-", ""));
        data.addProperty("time_left", seconds);
        XiYuClient.post("/flight/sync", data);
    }

    private void sellHandItem(class_3222 player) {
        // Only the main-hand stack is sold, and all of it.
        class_1799 stack = player.method_6047();
        if (stack.method_7960()) {
            player.method_43496(class_2561.method_43470("§c请将要回收的物品拿在主手中"));
            return;
        }
        
        String key = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        int count = stack.method_7947();
        // The whole stack is split off before the request, so the items leave the hand while
        // waiting; taken holds them in case they must be returned.
        class_1799 taken = stack.method_7971(count);
        
        JsonObject data = new JsonObject();
        data.addProperty("mc_uuid", player.method_5667().toString().replace("-", ""));
        data.addProperty("item_name", key);
        data.addProperty("amount", count);
        
        XiYuClient.post("/shop/sell", data).thenAccept(res -> {
            // On success the backend's message is shown and the screen is closed on the server
            // thread.
            if (res != null && res.get("success").getAsBoolean()) {
                player.method_43496(class_2561.method_43470(res.get("message").getAsString()));
                player.method_5682().execute(() -> player.method_7346());
            } else {
                // On failure the removed stack is inserted back into the inventory on the server
                // thread, followed by the backend's error or a generic failure message.
                player.method_5682().execute(() -> player.method_31548().method_7398(taken));
                if (res != null) player.method_43496(class_2561.method_43470("§c错误: " + res.get("message").getAsString()));
                else player.method_43496(class_2561.method_43470("§c回收请求失败"));
            }
        });
    }

    private void buyFromShop(class_3222 player, int id) {
        JsonObject data = new JsonObject();
        data.addProperty("mc_uuid", player.method_5667().toString().replace("-", ""));
        data.addProperty("item_id", id);
        
        // Only the item id is sent; price, payment and delivery are up to the backend. The screen
        // closes whether or not the purchase worked.
        XiYuClient.post("/shop/buy", data).thenAccept(res -> {
            if (res != null) {
                player.method_43496(class_2561.method_43470(res.get("message").getAsString()));
            }
            player.method_5682().execute(() -> player.method_7346());
        });
    }

    /**
     * Chest screen whose clicks inside the chest part go to a replaceable callback instead of
     * normal item handling. The callback can be swapped with setClickCallback after the screen is
     * open, which lets a screen shown with a loading state gain real actions once backend data
     * arrives.
     */
    public static class CustomChestHandler extends class_1707 {
        private BiConsumer<Integer, class_1657> clickCallback;
        public CustomChestHandler(class_3917<?> type, int syncId, class_1661 playerInventory, class_1263 inventory, int rows, BiConsumer<Integer, class_1657> clickCallback) {
            super(type, syncId, playerInventory, inventory, rows);
            this.clickCallback = clickCallback;
        }
        public void setClickCallback(BiConsumer<Integer, class_1657> callback) {
            this.clickCallback = callback;
        }
        @Override
        public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
            // Every click is logged to standard output with its slot index and action type.
            System.out.println("[XiYuMod] onSlotClick: index=" + slotIndex + ", type=" + actionType);
            // Only intercept if it's a click within the container's slots
            if (slotIndex >= 0 && slotIndex < this.method_7629().method_5439()) {
                // With a callback set, the click goes to it and returns before super, so no item
                // moves in the chest; a null callback lets the click behave normally.
                if (clickCallback != null) {
                    clickCallback.accept(slotIndex, player);
                    // Return without calling super to prevent taking items or standard behavior
                    return;
                }
            }
            // Call super for clicks in player inventory or other actions
            super.method_7593(slotIndex, button, actionType, player);
        }
        @Override
        public boolean method_7597(class_1657 player) { return true; }
        /**
         * Returns the empty stack constant for every slot, so this path never hands back an item.
         */
        @Override
        public class_1799 method_7601(class_1657 player, int slot) { return class_1799.field_8037; }
    }

    /**
     * Fetches /status and, on success, updates VIP and flight state, runs commands queued by the
     * backend, shows notifications, then redraws the sidebar lines. A failed or unsuccessful
     * response changes nothing until the next 100-tick refresh.
     */
    private void updateSidebar(class_3222 player) {
        XiYuClient.get("/status?mc_uuid=" + player.method_5667().toString().replace("-", "")).thenAccept(res -> {
            if (res == null || !res.has("success") || !res.get("success").getAsBoolean()) return;
            
            player.method_5682().execute(() -> {
                class_269 scoreboard = player.method_5682().method_3845();
                // The objective name is sb_ plus the first eight characters of the dashed UUID
                // string, so a UUID starting 1a2b3c4d- gives sb_1a2b3c4d. updateFlightSidebarOnly
                // rebuilds the same name.
                String objName = "sb_" + player.method_5667().toString().substring(0, 8);
                class_266 obj = scoreboard.method_1170(objName);
                
                // The objective is created on the server scoreboard once and reused by later
                // refreshes.
                if (obj == null) {
                    obj = scoreboard.method_1168(objName, class_274.field_1468, 
                        class_2561.method_43470(" 汐语 OS ").method_27695(class_124.field_1075, class_124.field_1067), class_274.class_275.field_1472, true, null);
                }

                // Set.add returns true only on the first refresh of this connection, so the
                // class_2751 packet is sent once per session.
                if (sidebarInitialized.add(player.method_5667())) {
                    player.field_13987.method_14364(new class_2751(obj, 0));
                }

                // Category based update
                int gold = res.get("gold").getAsInt();
                // gold and coins must both be present in a successful response; they only feed the
                // sidebar text.
                int coins = res.get("coins").getAsInt();
                
                String vipStr = "§7无";
                // VIP flag and tier are refreshed on every sidebar update, so a VIP change on the
                // backend reaches flight handling within about 100 ticks.
                if (res.get("is_vip").getAsBoolean()) {
                    int tier = res.get("vip_tier").getAsInt();
                    vipStr = "§b§lVIP " + tier;
                    isVip.put(player.method_5667(), true);
                    vipLevels.put(player.method_5667(), tier);
                } else {
                    isVip.put(player.method_5667(), false);
                    vipLevels.put(player.method_5667(), 0);
                }

                if (res.has("flight_time")) {
                    int remoteTime = res.get("flight_time").getAsInt();
                    // The remote flight time only seeds a missing entry; an existing local
                    // countdown is never overwritten here.
                    if (!flightTimeLeft.containsKey(player.method_5667())) {
                        flightTimeLeft.put(player.method_5667(), remoteTime);
                    }
                }

                if (res.has("commands")) {
                    JsonArray cmds = res.getAsJsonArray("commands");
                    for (int j=0; j<cmds.size(); j++) {
                        // Each command string from the backend is run with the player's command
                        // source, in list order.
                        player.method_5682().method_3734().method_44252(player.method_5671(), cmds.get(j).getAsJsonObject().get("command").getAsString());
                    }
                }
                if (res.has("notifications")) {
                    JsonArray notifications = res.getAsJsonArray("notifications");
                    for (int j=0; j<notifications.size(); j++) {
                        player.method_43496(class_2561.method_43470("§d[汐语 OS] §f" + notifications.get(j).getAsString()));
                        // Each notification is shown in chat with its own sound.
                        player.method_5783(class_3417.field_14627, 1.0f, 1.0f);
                    }
                }

                // Category state is created on the first full update; updateFlightSidebarOnly does
                // nothing until it exists.
                Map<String, String> state = sidebarState.computeIfAbsent(player.method_5667(), k -> new HashMap<>());
                
                // Static Info
                sendCategoryScore(player, state, objName, "health", "§c❤ 生命: §f" + (int)player.method_6032(), 6);
                // Scores 6 down to 1 order the lines top to bottom: health, gold, coins, VIP,
                // flight, separator. Text that has not changed sends nothing.
                sendCategoryScore(player, state, objName, "gold", "§6⛁ 金币: §f" + gold, 5);
                sendCategoryScore(player, state, objName, "coins", "§b✦ 星币: §f" + coins, 4);
                sendCategoryScore(player, state, objName, "vip", "§e♛ 会员: " + vipStr, 3);
                
                // Flight Status (if VIP)
                if (isVip.getOrDefault(player.method_5667(), false)) {
                    int seconds = flightTimeLeft.getOrDefault(player.method_5667(), 0);
                    boolean active = flightEnabled.getOrDefault(player.method_5667(), false);
                    String flightStatus = active ? "§a飞行中" : "§7待命";
                    String timeStr = String.format("%d分 %d秒", seconds / 60, seconds % 60);
                    sendCategoryScore(player, state, objName, "flight", "§d✈ 飞行: " + flightStatus + " (" + timeStr + ")", 2);
                } else {
                    // When VIP lapses, the flight line is removed instead of being left stale.
                    removeCategory(player, state, objName, "flight");
                }

                // Separator
                sendCategoryScore(player, state, objName, "sep", "§7-------", 1);

                // The class_2736 packet for the objective is sent after every full update, not
                // only the first.
                player.field_13987.method_14364(new class_2736(class_8646.field_45157, obj));
            });
        });
    }

    /**
     * Redraws only the flight line between full updates, from local flight state and without a
     * backend call.
     */
    private void updateFlightSidebarOnly(class_3222 player) {
        if (!isVip.getOrDefault(player.method_5667(), false)) return;
        
        Map<String, String> state = sidebarState.get(player.method_5667());
        // A missing state map means no full update has run yet, so there is no sidebar line to
        // edit.
        if (state == null) return;

        class_269 scoreboard = player.method_5682().method_3845();
        String objName = "sb_" + player.method_5667().toString().substring(0, 8);
        
        int seconds = flightTimeLeft.getOrDefault(player.method_5667(), 0);
        boolean active = flightEnabled.getOrDefault(player.method_5667(), false);
        String flightStatus = active ? "§a飞行中" : "§7待命";
        String timeStr = String.format("%d分 %d秒", seconds / 60, seconds % 60);
        
        // Uses the same text format and score 2 as updateSidebar, so both paths produce identical
        // lines and sendCategoryScore skips unchanged ones.
        sendCategoryScore(player, state, objName, "flight", "§d✈ 飞行: " + flightStatus + " (" + timeStr + ")", 2);
    }

    /**
     * Each sidebar line is a score holder whose name is the visible text, so changing a line means
     * removing the old holder and adding a new one. Example: health going from 20 to 19 removes
     * the holder ending in 20 and adds one ending in 19 at score 6.
     */
    private void sendCategoryScore(class_3222 player, Map<String, String> state, String objName, String category, String text, int score) {
        String lastText = state.get(category);
        // Identical text sends no packets, which keeps the once-a-second flight refresh quiet when
        // nothing changed.
        if (text.equals(lastText)) return;

        // A category shown for the first time has no previous text, so only the add is sent.
        if (lastText != null) {
            removeScore(player, objName, lastText);
        }
        sendScore(player, objName, text, score);
        state.put(category, text);
    }

    private void removeCategory(class_3222 player, Map<String, String> state, String objName, String category) {
        // Removing a category that was never shown sends nothing.
        String lastText = state.remove(category);
        if (lastText != null) {
            removeScore(player, objName, lastText);
        }
    }

    private void sendScore(class_3222 player, String objName, String holder, int value) {
        // The packet goes to this player only; the holder string is the line text, and the value
        // sets its order.
        player.field_13987.method_14364(new class_2757(holder, objName, value, Optional.empty(), Optional.empty()));
    }

    /**
     * Removes one holder from this player's view of the objective.
     */
    private void removeScore(class_3222 player, String objName, String holder) {
        player.field_13987.method_14364(new class_9006(holder, objName));
    }

    /**
     * Lists the main-hand stack on the player market at the given price in gold.
     */
    private void sellMarket(class_3222 player, int price) {
        class_1799 item = player.method_6047();
        if (item.method_7960()) {
            player.method_43496(class_2561.method_43470("请先手中拿好需要售卖的物品").method_27692(class_124.field_1061));
            return;
        }

        JsonObject data = new JsonObject();
        data.addProperty("mc_uuid", player.method_5667().toString().replace("-", ""));
        data.addProperty("item_name", class_7923.field_41178.method_10221(item.method_7909()).toString());
        data.addProperty("price", price);
        // The stack is removed only after its registry id has been read, and it is kept in taken
        // until the backend answers.
        class_1799 taken = item.method_7971(item.method_7947());

        XiYuClient.post("/market/post", data).thenAccept(res -> {
            if (res != null && res.has("success") && res.get("success").getAsBoolean()) {
                player.method_43496(class_2561.method_43470("物品上架成功！价格: " + price + " 金币").method_27692(class_124.field_1060));
            } else {
                // Any failure, including a null response, puts the stack back on the server thread
                // and shows the backend's message or a generic server error.
                player.method_5682().execute(() -> player.method_31548().method_7398(taken));
                String msg = (res != null && res.has("message")) ? res.get("message").getAsString() : "服务器错误";
                player.method_43496(class_2561.method_43470("上架失败: " + msg).method_27692(class_124.field_1061));
            }
        });
    }

    private void listMarket(class_3222 player) {
        XiYuClient.get("/market/list").thenAccept(res -> {
            // A failed fetch shows nothing at all.
            if (res == null || !res.get("success").getAsBoolean()) return;
            JsonArray listings = res.getAsJsonArray("listings");
            player.method_43496(class_2561.method_43470("--- 汐语 OS 玩家市场 ---").method_27692(class_124.field_1060));
            for (int i=0; i<listings.size(); i++) {
                JsonObject l = listings.get(i).getAsJsonObject();
                // Each line carries a click event with /market buy and the listing id, so clicking
                // it in chat runs the buy subcommand for that listing.
                player.method_43496(class_2561.method_43470("- " + l.get("item_name").getAsString() + " | 价格: " + l.get("price").getAsInt() + " [点击购买]")
                    .method_27692(class_124.field_1054)
                    .method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11750, "/market buy " + l.get("id").getAsInt()))));
            }
        });
    }

    /**
     * Sends only the listing id; the backend handles payment and delivery, and the result is
     * reported in chat.
     */
    private void buyFromMarket(class_3222 player, int id) {
        JsonObject data = new JsonObject();
        data.addProperty("mc_uuid", player.method_5667().toString().replace("-", ""));
        data.addProperty("listing_id", id);

        XiYuClient.post("/market/buy", data).thenAccept(res -> {
            if (res != null && res.get("success").getAsBoolean()) {
                player.method_43496(class_2561.method_43470("购买成功！").method_27692(class_124.field_1060));
            } else {
                player.method_43496(class_2561.method_43470("购买失败: " + (res != null ? res.get("message").getAsString() : "服务器错误")).method_27692(class_124.field_1061));
            }
        });
    }

    /**
     * Used on player load; asks for a refreshed binding code when the player is not yet bound.
     */
    private void authenticatePlayer(class_3222 player) {
        authenticatePlayer(player, true);
    }

    /**
     * /auth sends the same request as a player load, with refresh set to true.
     */
    private void refreshBindingCode(class_3222 player) {
        authenticatePlayer(player, true);
    }

    /**
     * Posts the player's UUID, name, IP and refresh flag to /auth. A success with a matching IP
     * logs the player in and loads VIP data. A success with a different IP asks for a password,
     * through a form on Bedrock or a chat hint on Java. A NOT_BOUND failure prints the binding
     * code, and other failures are only logged.
     */
    private void authenticatePlayer(class_3222 player, boolean refresh) {
        JsonObject data = new JsonObject();
        data.addProperty("mc_uuid", player.method_5667().toString().replace("-", ""));
        data.addProperty("name", player.method_5477().getString());
        // The IP lets the backend compare against the last login; a mismatch leads to the password
        // path.
        data.addProperty("ip", player.method_14209());
        // The tick handler's retry passes false here, so it does not request a new code every 20
        // seconds.
        data.addProperty("refresh", refresh);
        XiYuClient.post("/auth", data).thenAccept(res -> {
            if (res != null && res.get("success").getAsBoolean()) {
                if (res.get("ip_match").getAsBoolean()) {
                    authenticated.put(player.method_5667(), true);
                    isVip.put(player.method_5667(), res.get("is_vip").getAsBoolean());
                    vipLevels.put(player.method_5667(), res.get("vip_tier").getAsInt());
                    System.out.println("[XiYuMod] Auth success (auto) for " + player.method_5477().getString());
                    player.method_43496(class_2561.method_43470("[XiYu OS] 自动登录成功").method_27692(class_124.field_1060));
                    // Refreshes the sidebar at once instead of waiting up to 100 ticks.
                    updateSidebar(player);
                } else {
                    System.out.println("[XiYuMod] IP mismatch for " + player.method_5477().getString());
                    if (GeyserApi.api().isBedrockPlayer(player.method_5667())) {
                        openBedrockLogin(player);
                    } else {
                        player.method_43496(class_2561.method_43470("[XiYu OS] 登录已过期或 IP 变动，请输入 /login <密码> 进行验证").method_27692(class_124.field_1054));
                    }
                }
            } else {
                System.out.println("[XiYuMod] Auth failed/Not bound for " + player.method_5477().getString());
                // Only a NOT_BOUND message leads to showing the binding code.
                if (res != null && "NOT_BOUND".equals(res.get("message").getAsString())) {
                    String code = res.get("binding_code").getAsString();
                    player.method_43496(class_2561.method_43470("§8§m----------------------------------"));
                    player.method_43496(class_2561.method_43470("§6§l[XiYu OS] §e您尚未绑定 OS 账号"));
                    player.method_43496(class_2561.method_43470("§f您的最新绑定验证码为: §b§l" + code));
                    player.method_43496(class_2561.method_43470("§7(每次进服都会刷新，有效期 20 分钟)"));
                    player.method_43496(class_2561.method_43470("§8§m----------------------------------"));
                }
            }
        });
    }

    /**
     * Checks the password with the backend. On success it marks the player logged in and closes
     * any open screen; on failure it asks again, with a new form for Bedrock players.
     */
    private void verifyPassword(class_3222 player, String password) {
        JsonObject data = new JsonObject();
        data.addProperty("mc_uuid", player.method_5667().toString().replace("-", ""));
        data.addProperty("password", password);
        XiYuClient.post("/verify_password", data).thenAccept(res -> {
            if (res != null && res.get("success").getAsBoolean()) {
                // VIP state is not set here; it arrives with the next sidebar refresh, at most
                // about 100 ticks later.
                authenticated.put(player.method_5667(), true);
                player.method_43496(class_2561.method_43470("[XiYu OS] 验证成功").method_27692(class_124.field_1060));
                player.method_5682().execute(() -> player.method_7346());
            } else {
                player.method_43496(class_2561.method_43470("[XiYu OS] 验证失败，请重新输入").method_27692(class_124.field_1061));
                if (GeyserApi.api().isBedrockPlayer(player.method_5667())) {
                    openBedrockLogin(player);
                }
            }
        });
    }

    /**
     * Builds the tab-list header and footer on load from a /auth request that carries only the
     * UUID.
     */
    private void updateTabList(class_3222 player) {
        String uuid = player.method_5667().toString().replace("-", "");
        JsonObject data = new JsonObject();
        data.addProperty("mc_uuid", uuid);
        
        // Send the tab list header and footer
        XiYuClient.post("/auth", data).thenAccept(res -> {
            // The online count is read when the response arrives; balances are added only on
            // success.
            String footerText = "在线人数: " + player.method_5682().method_3760().method_14571().size();
            if (res != null && res.get("success").getAsBoolean()) {
                footerText += "\n星币: " + res.get("balance").getAsInt() + " | 金币: " + res.get("gold_balance").getAsInt();
            }
            
            // The header is fixed text, and the footer holds the player count plus, when
            // available, the star coin and gold balances.
            player.field_13987.method_14364(new class_2772(
                class_2561.method_43470("--- 汐语 OS 云端世界 ---").method_27692(class_124.field_1075),
                class_2561.method_43470(footerText).method_27692(class_124.field_1080)
            ));
        });
    }
}
