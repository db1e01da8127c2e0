package com.obdanix.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonParser;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import xiyuos.XiYuOsStandIn;

/** The mod as the stand-in server loads it through fabric.mod.json, against the XiYu OS stand-in on a free port. */
class XiYuFabricTest {
    XiYuOsStandIn backend;
    MinecraftServer server;

    @BeforeEach
    void start() throws Exception {
        Files.deleteIfExists(Path.of("config/xiyu_config.json"));
        backend = new XiYuOsStandIn(0, JsonParser.parseString("""
                {"accounts": [
                  {"username": "vip", "password": "pw1", "vip_tier": 3, "balance": 1000, "gold_balance": 100, "flight_time": 0,
                   "mc_uuid": "%s", "trusted_ip": "127.0.0.1", "commands": [], "notifications": []},
                  {"username": "plain", "password": "pw2", "vip_tier": 0, "balance": 50, "gold_balance": 10, "flight_time": 0,
                   "mc_uuid": "%s", "trusted_ip": "127.0.0.1", "commands": [], "notifications": []},
                  {"username": "fresh", "password": "pw3", "vip_tier": 0, "balance": 0, "gold_balance": 0, "flight_time": 0}],
                 "shop": [{"id": 1, "name": "珍珠", "item_key": "minecraft:ender_pearl", "description": "d", "price": 99}],
                 "recycle": {"minecraft:paper": 2}}
                """.formatted(uuid("Vip"), uuid("Plain"))).getAsJsonObject());
        System.setProperty("xiyu.api", "http://127.0.0.1:" + backend.port());
        server = new MinecraftServer(System.out);
    }

    @AfterEach
    void stop() {
        backend.stop();
    }

    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /** Ticks until the condition holds, for at most ten seconds. */
    void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(2)) {
            server.tick();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    static boolean got(class_3222 player, String text) {
        synchronized (player.received) {
            return player.received.stream().anyMatch(line -> line.contains(text));
        }
    }

    /** Joins a player and waits until the backend's answer to the join has arrived. */
    class_3222 join(String line, String awaited) throws InterruptedException {
        server.console("join " + line);
        class_3222 player = server.method_3760().method_14566(line.split(" ")[0]);
        await(() -> got(player, awaited));
        return player;
    }

    @Test
    void homeBringsThePlayerBack() throws Exception {
        class_3222 vip = join("Vip", "自动登录成功");
        server.console("Vip move 10 70 -5");
        server.console("Vip /sethome");
        server.console("Vip move 100 64 100");
        server.console("Vip /home");
        assertEquals(10, vip.method_23317());
        assertEquals(-5, vip.method_23321());
        class_3222 plain = join("Plain", "自动登录成功");
        server.console("Plain /home");
        assertTrue(got(plain, "你还没有设置家"));
    }
}
