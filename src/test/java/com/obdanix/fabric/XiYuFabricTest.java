package com.obdanix.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdanix.common.XiYuClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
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
                  {"username": "flyer", "password": "pw4", "vip_tier": 1, "balance": 7, "gold_balance": 8, "flight_time": 61,
                   "mc_uuid": "%s", "trusted_ip": "127.0.0.1", "commands": ["home"], "notifications": ["hello"]},
                  {"username": "fresh", "password": "pw3", "vip_tier": 0, "balance": 0, "gold_balance": 0, "flight_time": 0}],
                 "shop": [{"id": 1, "name": "珍珠", "item_key": "minecraft:ender_pearl", "description": "d", "price": 99}],
                 "recycle": {"minecraft:paper": 2}}
                """.formatted(uuid("Vip"), uuid("Plain"), uuid("Flyer"))).getAsJsonObject());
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
        return count(player, text) > 0;
    }

    void run(String... lines) {
        for (String line : lines) server.console(line);
    }

    void expect(class_3222 player, String text) throws InterruptedException {
        await(() -> got(player, text));
    }

    static long count(class_3222 player, String text) {
        synchronized (player.received) {
            return player.received.stream().filter(line -> line.contains(text)).count();
        }
    }

    boolean logged(String text) {
        synchronized (backend.log) {
            return backend.log.stream().anyMatch(line -> line.contains(text));
        }
    }

    /** The stack in a slot of the player's open chest screen, as the console prints it. */
    static String slot(class_3222 player, int slot) {
        return player.field_7512 instanceof class_1707 screen ? screen.method_7629().method_5438(slot).toString() : "";
    }

    static String code(class_3222 player) {
        Matcher matcher = Pattern.compile("验证码为: §b§l(\\d{6})").matcher(String.join("\n", player.received));
        assertTrue(matcher.find());
        return matcher.group(1);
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
        server.console("Vip move 10 70 -5 the_nether");
        server.console("Vip /sethome");
        server.console("Vip move 100 64 100 overworld");
        server.console("Vip /home");
        assertEquals(10, vip.method_23317());
        assertEquals(-5, vip.method_23321());
        assertEquals("minecraft:the_nether", vip.method_51469().toString());
        class_3222 plain = join("Plain", "自动登录成功");
        server.console("Plain /home");
        assertTrue(got(plain, "你还没有设置家"));
    }

    @Test
    void trustedIpLogsInAutomaticallyWithTheVipState() throws Exception {
        class_3222 vip = join("Vip", "自动登录成功");
        class_3222 plain = join("Plain", "自动登录成功");
        run("Vip select 8", "Vip use", "Plain /menu");
        expect(vip, "screen opened: 汐语 OS 快捷菜单");
        assertTrue(slot(vip, 33).contains("VIP 飞行开关"));
        assertEquals("", slot(plain, 33).replace("minecraft:air x0", ""));
    }

    @Test
    void unboundPlayerBindsWithTheCodeAndTheRetryLogsIn() throws Exception {
        class_3222 fresh = join("Fresh", "绑定验证码");
        String first = code(fresh);
        fresh.received.clear();
        run("Fresh /auth");
        expect(fresh, "绑定验证码");
        String second = code(fresh);
        assertNotEquals(first, second);
        JsonObject bind = new JsonObject();
        bind.addProperty("code", second);
        bind.addProperty("username", "fresh");
        bind.addProperty("password", "pw3");
        assertTrue(XiYuClient.post("/bind", bind).get().get("success").getAsBoolean());
        expect(fresh, "自动登录成功");
    }

    @Test
    void changedIpNeedsThePasswordByCommandOrForm() throws Exception {
        class_3222 vip = join("Vip 10.9.9.9", "/login <密码>");
        run("Vip /login wrong");
        expect(vip, "验证失败");
        run("Vip /login pw1", "Vip /l pw1", "Vip /mc login pw1");
        await(() -> count(vip, "验证成功") == 3);
        class_3222 plain = join("Plain 10.9.9.8 bedrock", "form: 汐语 OS 身份验证");
        run("Plain form");
        await(() -> count(plain, "form: 汐语 OS 身份验证") == 2);
        assertTrue(got(plain, "密码不能为空"));
        run("Plain form pw2");
        expect(plain, "验证成功");
    }

    @Test
    void playerIsFrozenUntilLoggedIn() throws Exception {
        class_3222 fresh = join("Fresh", "绑定验证码");
        class_3222 vip = join("Vip", "自动登录成功");
        run("Fresh move 9 64 9", "Vip move 9 64 9");
        await(() -> fresh.method_23317() == 0);
        assertEquals(9, vip.method_23317());
        assertEquals(class_1269.field_5814, AttackBlockCallback.EVENT.invoker().interact(fresh, null, class_1268.field_5808, null, null));
        assertEquals(class_1269.field_5811, AttackBlockCallback.EVENT.invoker().interact(vip, null, class_1268.field_5808, null, null));
        run("Fresh select 8", "Fresh use", "Fresh /shop", "Fresh /market buy 1");
        await(() -> count(fresh, "您尚未登录或绑定") == 3);
        assertFalse(got(fresh, "screen opened") || logged("/market/buy"));
    }

    @Test
    void menuClockOpensTheMenuAndEachSlotItsScreen() throws Exception {
        class_3222 vip = join("Vip", "自动登录成功");
        class_1661 inventory = vip.method_31548();
        assertTrue(inventory.method_5438(8).method_31574(class_1802.field_8557));
        inventory.method_5447(8, class_1799.field_8037);
        inventory.method_5447(3, new class_1799(class_1802.field_8557));
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(vip, null);
        assertTrue(inventory.method_5438(8).method_7960());
        run("Vip select 3", "Vip use");
        expect(vip, "screen opened: 汐语 OS 快捷菜单");
        String[][] slots = {{"10", "opened: 个人中心"}, {"13", "opened: 官方物资商城"}, {"15", "opened: 玩家交易市场"}, {"16", "opened: 会员中心"},
            {"28", "服务器尚未设置主城点"}, {"31", "opened: 汐语 OS 指令控制中心"}, {"33", "飞行时长已用完"}};
        for (String[] slot : slots) {
            run("Vip /menu", "Vip click " + slot[0]);
            expect(vip, slot[1]);
        }
        run("Vip select 0", "Vip hold minecraft:feather 5", "Vip /menu", "Vip click 63 shift");
        assertTrue(inventory.method_5438(0).method_31574(class_1802.field_8153) && slot(vip, 11).contains("air"));
    }

    @Test
    void profileShowsTheBackendsDataOrThatItFailed() throws Exception {
        class_3222 vip = join("Vip", "自动登录成功");
        run("Vip /menu", "Vip click 10");
        await(() -> slot(vip, 13).contains("1000 星币"));
        assertTrue(slot(vip, 16).contains("100 金币") && slot(vip, 31).contains("已绑定"));
        System.setProperty("xiyu.api", "http://127.0.0.1:1");
        run("Vip /menu", "Vip click 10");
        await(() -> slot(vip, 22).contains("数据加载失败"));
    }

    @Test
    void shopSellsAtTheVipPriceAndRecyclesTheHeldItem() throws Exception {
        class_3222 vip = join("Vip", "自动登录成功");
        class_3222 plain = join("Plain", "自动登录成功");
        run("Plain /shop", "Vip /shop");
        await(() -> slot(plain, 10).contains("价格: 99 星币") && slot(vip, 10).contains("79 星币"));
        run("Vip click 10");
        expect(vip, "screen closed: 官方物资商城");
        assertTrue(got(vip, "花费 79 星币"));
        run("Vip hold minecraft:paper 3", "Vip /shop");
        await(() -> slot(vip, 49).contains("出售手中物品"));
        run("Vip click 49");
        await(() -> count(vip, "screen closed: 官方物资商城") == 2);
        assertTrue(got(vip, "获得 6 金币"));
        assertTrue(vip.method_6047().method_7960());
        run("Vip hold minecraft:book", "Vip /shop");
        await(() -> slot(vip, 49).contains("出售手中物品"));
        run("Vip click 49");
        expect(vip, "错误: 该物品无法回收");
        await(() -> vip.method_6047().method_31574(class_1802.field_8529));
    }

    @Test
    void marketPostsTheHeldItemListsAndBuys() throws Exception {
        class_3222 vip = join("Vip", "自动登录成功");
        class_3222 plain = join("Plain", "自动登录成功");
        run("Vip hold minecraft:feather 2", "Vip /sellmarket 30");
        expect(vip, "价格: 30 金币");
        run("Vip hold minecraft:paper", "Vip /market sell 5");
        expect(vip, "价格: 5 金币");
        run("Vip hold minecraft:book", "Vip /market sell 0");
        expect(vip, "上架失败");
        await(() -> vip.method_6047().method_31574(class_1802.field_8529));
        run("Plain /market");
        await(() -> slot(plain, 0).contains("minecraft:feather") && slot(plain, 0).contains("价格: 30 金币"));
        run("Plain click 0");
        expect(plain, "购买失败: 金币不足");
        run("Plain /market buy 2");
        expect(plain, "购买成功");
    }

    @Test
    void vipFlightCountsDownSyncsStopsAndIsClaimed() throws Exception {
        class_3222 flyer = join("Flyer", "自动登录成功");
        expect(flyer, "飞行: §7待命 (1分 1秒)");
        run("Flyer /menu", "Flyer click 33");
        expect(flyer, "飞行模式: §a已开启");
        run("Flyer fly");
        await(() -> logged("\"time_left\":60"));
        expect(flyer, "您的飞行时间已耗尽");
        assertFalse(flyer.method_31549().field_7478);
        run("Flyer /menu", "Flyer click 33");
        expect(flyer, "飞行时长已用完");
        class_3222 vip = join("Vip 127.0.0.1 bedrock", "自动登录成功");
        run("Vip /menu", "Vip form 3");
        await(() -> got(vip, "form: 会员中心"));
        run("Vip form 1");
        await(() -> count(vip, "form: 会员中心") == 2);
        run("Vip form 0");
        expect(vip, "飞行模式: §a已开启");
    }

    @Test
    void spawnIsSetWithPermissionSavedAndReadAtStart() throws Exception {
        class_3222 plain = join("Plain", "自动登录成功");
        run("Plain /spawn", "Plain /setspawn");
        assertTrue(got(plain, "服务器尚未设置主城点") && got(plain, "Unknown or incomplete command"));
        run("op Plain", "Plain move 7 65 7", "Plain /setspawn", "Plain move 50 64 50 the_end", "Plain /spawn");
        assertEquals(7, plain.method_23317());
        assertEquals("minecraft:overworld", plain.method_51469().toString());
        assertTrue(Files.readString(Path.of("config/xiyu_config.json")).contains("\"x\":7.0"));
        server = new MinecraftServer(System.out);
        class_3222 again = join("Plain", "自动登录成功");
        run("Plain /spawn");
        assertEquals(65, again.method_23318());
    }

    @Test
    void tpaAsksTheTargetAndTpacceptBringsTheRequester() throws Exception {
        class_3222 vip = join("Vip", "自动登录成功");
        class_3222 plain = join("Plain", "自动登录成功");
        run("Plain move 3 70 3", "Vip /tpa Plain");
        assertTrue(got(plain, "Vip 请求传送"));
        run("Plain /tpaccept");
        assertEquals(70, vip.method_23318());
        run("Vip /tpa Nobody");
        assertTrue(got(vip, "No player was found"));
    }

    @Test
    void commandCentreRunsTheCommandClickedOrChosen() throws Exception {
        class_3222 plain = join("Plain", "自动登录成功");
        run("Plain /menu", "Plain click 31", "Plain click 12");
        expect(plain, "screen opened: 官方物资商城");
        class_3222 vip = join("Vip 127.0.0.1 bedrock", "自动登录成功");
        run("Vip /menu", "Vip form 5");
        expect(vip, "form: OS 功能帮助");
        run("Vip form 3");
        expect(vip, "服务器尚未设置主城点");
    }

    @Test
    void sidebarShowsTheStatusAndRunsQueuedCommandsAndNotifications() throws Exception {
        class_3222 flyer = join("Flyer", "自动登录成功");
        for (String text : new String[] {"金币: §f8", "星币: §f7", "会员: §b§lVIP 1", "飞行: §7待命 (1分 1秒)", "display sidebar",
            "你还没有设置家", "§d[汐语 OS] §fhello", "sound: minecraft:entity.experience_orb.pickup"}) {
            expect(flyer, text);
        }
    }

    @Test
    void heartbeatReportsHealthPositionAndTps() throws Exception {
        join("Vip", "自动登录成功");
        await(() -> logged("POST /heartbeat"));
        assertTrue(logged(uuid("Vip") + "\",\"health\":20,\"pos\":\"0, 64, 0\",\"tps\":"));
    }

    @Test
    void onlyALoggedInPlayersChatReachesTheBackend() throws Exception {
        join("Fresh", "绑定验证码");
        join("Vip", "自动登录成功");
        run("Fresh say secret", "Vip say hi");
        await(() -> logged("\"content\":\"hi\""));
        assertFalse(logged("secret"));
    }

    @Test
    void tabListShowsTheOnlineCountAndBalances() throws Exception {
        class_3222 vip = join("Vip", "footer '在线人数: 1 / 星币: 1000 | 金币: 100'");
        assertTrue(got(vip, "header '--- 汐语 OS 云端世界 ---'"));
        join("Fresh", "footer '在线人数: 2'");
    }

    @Test
    void leavingSyncsFlightTimeAndLogsOut() throws Exception {
        class_3222 flyer = join("Flyer", "自动登录成功");
        expect(flyer, "(1分 1秒)");
        run("leave Flyer");
        await(() -> logged("\"time_left\":61"));
        class_3222 again = join("Flyer 10.0.0.2", "/login <密码>");
        run("Flyer move 5 64 5");
        await(() -> again.method_23317() == 0);
    }
}
