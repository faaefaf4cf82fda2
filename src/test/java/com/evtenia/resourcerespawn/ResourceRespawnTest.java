/*
 * Runs the ResourceRespawn plug-in end to end. Each test builds a fresh StandInServer over its own
 * temporary plugins folder, feeds it console lines and advances its scheduler tick by tick. It
 * then checks block types, the lines in server.output and the YAML files saved under
 * ResourceRespawn. Config files and listeners that a test prepares come before start, because
 * loading enables the plug-in at once. The expected timings count 20 ticks per second, so the
 * one-minute default is 1200 ticks.
 */
package com.evtenia.resourcerespawn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Each test loads the plug-in through the stand-in server, as plugin.yml names it, into a temporary plugins folder.
 */
class ResourceRespawnTest {

    /**
     * JUnit gives each test its own empty directory, so config.yml and respawns.yml never carry
     * over between tests.
     */
    @TempDir
    File plugins;
    StandInServer server;

    @BeforeEach
    void createServer() {
        // The constructor also installs this server in Bukkit, so static Bukkit calls reach this
        // test's server, even before start.
        server = new StandInServer(plugins);
    }

    private void start() throws Exception {
        server.load(getClass().getClassLoader());
    }

    private void run(String... lines) {
        for (String line : lines) {
            // A failing line does not throw: console prints it as an Error line, so a typo shows
            // up only as a later failed assertion.
            server.console(line);
        }
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    private Material block(String world, int x) {
        // Every test block sits at y 64, z 0, so x alone names it. A world that no set or break
        // line has named yet makes this throw.
        return Bukkit.getWorld(world).getBlockAt(x, 64, 0).getType();
    }

    private boolean said(String text) {
        // Matches a substring of any line printed since the server started, with colour codes
        // already stripped.
        return server.output.stream().anyMatch(line -> line.contains(text));
    }

    private YamlConfiguration file(String name) {
        // Reads the file afresh on each call, so it shows what the plug-in has saved, not what it
        // holds in memory. A missing file reads as empty.
        return YamlConfiguration.loadConfiguration(new File(plugins, "ResourceRespawn/" + name));
    }

    private void write(String name, String yaml) throws IOException {
        File file = new File(plugins, "ResourceRespawn/" + name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), yaml);
    }

    private String entry(int x) {
        // Builds the path of one saved respawn: entry(0) gives respawns.<uid of world>.0,64,0. The
        // coordinates form a single key because they hold no dots, and world must already exist.
        return "respawns." + Bukkit.getWorld("world").getUID() + "." + x + ",64,0";
    }

    @Test
    void enableWritesConfigAndRegistersCommands() throws Exception {
        start();
        assertEquals("BEDROCK", file("config.yml").getString("settings.respawn-block"));
        // Both commands are sent without arguments. The console is op, so the replies are usage
        // messages rather than permission refusals.
        run("settimer", "resourcerespawn");
        assertTrue(said("[to CONSOLE] Invalid Usage! Use /settimer <time> <s/m/h/d>"));
        assertTrue(said("[to CONSOLE] Usage: /resourcerespawn reload"));
    }

    /** Cancels every break at x = 2, as a protection plug-in would. */
    public static class Protection implements Listener {
        @EventHandler
        public void protect(BlockBreakEvent event) {
            // Sets the flag on every break, so at any x but 2 it also clears a cancel set by a
            // listener called earlier.
            event.setCancelled(event.getBlock().getX() == 2);
        }
    }

    @Test
    void minedOreTurnsIntoMarkerAndRespawns() throws Exception {
        // Registered before start, so it is called ahead of any listener the plug-in registers on
        // enable. StandInServer ignores the null plugin.
        Bukkit.getPluginManager().registerEvents(new Protection(), null);
        start();
        run("set world 0 64 0 COAL_ORE", "set world 1 64 0 STONE", "break steve world 0 64 0", "break steve world 1 64 0");
        run("set world 2 64 0 COAL_ORE", "break steve world 2 64 0");
        // The server sets air right after the listeners run, so the marker can only appear a tick
        // later.
        assertEquals(Material.AIR, block("world", 0));
        ticks(1);
        assertEquals(Material.BEDROCK, block("world", 0));
        assertEquals(Material.AIR, block("world", 1));
        assertEquals(Material.COAL_ORE, block("world", 2));
        ticks(100);
        assertEquals("COAL_ORE", file("respawns.yml").getString(entry(0) + ".material"));
        assertFalse(file("respawns.yml").contains(entry(1)));
        assertFalse(file("respawns.yml").contains(entry(2)));
        // The one-minute default is 1200 ticks: at tick 1101 the marker remains, and by tick 1201
        // the ore is back.
        ticks(1000);
        assertEquals(Material.BEDROCK, block("world", 0));
        ticks(100);
        assertEquals(Material.COAL_ORE, block("world", 0));
        ticks(100);
        // An emptied respawns map would still read as a section, so this expects the key to be
        // removed entirely.
        assertNull(file("respawns.yml").getConfigurationSection("respawns"));
    }

    @Test
    void onlySneakingWithPermissionRemovesOreForGood() throws Exception {
        start();
        // sneak toggles, so each name is set once: steve is op and sneaking, alex is only sneaking
        // and bob is only op.
        run("op steve", "sneak steve", "sneak alex", "op bob");
        run("set world 0 64 0 COAL_ORE", "set world 1 64 0 COAL_ORE", "set world 2 64 0 COAL_ORE");
        run("break steve world 0 64 0", "break alex world 1 64 0", "break bob world 2 64 0");
        ticks(101);
        assertTrue(said("[to steve] You stopped COAL_ORE from respawning."));
        assertEquals(Material.AIR, block("world", 0));
        assertFalse(file("respawns.yml").contains(entry(0)));
        assertEquals(Material.BEDROCK, block("world", 1));
        assertEquals(Material.BEDROCK, block("world", 2));
    }

    @Test
    void setTimerAppliesToOresMinedLater() throws Exception {
        start();
        run("set world 0 64 0 COAL_ORE", "break steve world 0 64 0", "settimer 2 s");
        run("set world 1 64 0 COAL_ORE", "break steve world 1 64 0");
        assertTrue(said("[to CONSOLE] You set the default timer to 2 s."));
        YamlConfiguration config = file("config.yml");
        assertEquals(2, config.getLong("settings.default-timer.value"));
        assertEquals("SECONDS", config.getString("settings.default-timer.unit"));
        assertEquals(2000, config.getLong("respawn-delay-millis"));
        // 41 ticks cover the 40 of two seconds, so x 1 is back, while x 0 keeps the one-minute
        // timer it was mined under.
        ticks(41);
        assertEquals(Material.COAL_ORE, block("world", 1));
        assertEquals(Material.BEDROCK, block("world", 0));
    }

    @Test
    void setTimerChecksPermissionUsageNumberAndClamps() throws Exception {
        start();
        // Steve is not op. settimer 5 lacks a unit and w is no unit; these are the two invalid
        // usages counted below. five is not a number. -3 M is expected to leave the timer at 1
        // MINUTES.
        run("as steve settimer 5 s", "settimer 5", "settimer 5 w", "settimer five s", "settimer -3 M");
        assertTrue(said("[to steve] You do not have permission to use that command!"));
        assertEquals(2, server.output.stream().filter(line -> line.contains("Invalid Usage!")).count());
        assertTrue(said("[to CONSOLE] Time must be a number."));
        assertEquals(1, file("config.yml").getLong("settings.default-timer.value"));
        assertEquals("MINUTES", file("config.yml").getString("settings.default-timer.unit"));
    }

    @Test
    void reloadFlushesAndRereadsConfigAndRespawns() throws Exception {
        start();
        run("set world 0 64 0 COAL_ORE", "break steve world 0 64 0");
        ticks(1);
        write("config.yml", "settings:\n  default-timer: {value: 1, unit: SECONDS}\n  ore-types: [STONE]\n");
        run("resourcerespawn reload");
        assertTrue(said("[to CONSOLE] ResourceRespawn reloaded its config and respawn data."));
        assertEquals("COAL_ORE", file("respawns.yml").getString(entry(0) + ".material"));
        run("set world 1 64 0 STONE", "break steve world 1 64 0", "set world 2 64 0 COAL_ORE", "break steve world 2 64 0");
        ticks(21);
        assertEquals(Material.STONE, block("world", 1));
        assertEquals(Material.AIR, block("world", 2));
        // x 0 keeps the one-minute timer it was mined under: it is still the marker at tick 22,
        // and the ore is back by tick 1222.
        assertEquals(Material.BEDROCK, block("world", 0));
        ticks(1200);
        assertEquals(Material.COAL_ORE, block("world", 0));
    }

    @Test
    void reloadChecksPermissionAndArguments() throws Exception {
        start();
        // The uppercase label still finds the command, because the server lowercases it only for
        // lookup and passes it on as typed, which the usage line echoes.
        run("as steve resourcerespawn reload", "RESOURCERESPAWN", "resourcerespawn reload now");
        assertTrue(said("[to steve] You do not have permission to use that command!"));
        assertTrue(said("[to CONSOLE] Usage: /RESOURCERESPAWN reload"));
        assertTrue(said("[to CONSOLE] Usage: /resourcerespawn reload"));
    }

    @Test
    void pendingRespawnSurvivesRestart() throws Exception {
        start();
        run("settimer 1 s", "set world 0 64 0 COAL_ORE", "break steve world 0 64 0");
        ticks(1);
        run("reload");
        assertEquals("COAL_ORE", file("respawns.yml").getString(entry(0) + ".material"));
        ticks(10);
        assertEquals(Material.BEDROCK, block("world", 0));
        ticks(11);
        assertEquals(Material.COAL_ORE, block("world", 0));
    }

    @Test
    void restartRestoresOverdueEntriesAndSkipsBrokenOnes() throws Exception {
        run("set world 0 64 0 BEDROCK", "set world 2 64 0 BEDROCK", "set world 3 64 0 BEDROCK");
        // The entries are: a lowercase material, only two coordinates, a non-number coordinate, no
        // world-name and an unknown material.
        write("respawns.yml", "respawns:\n  " + Bukkit.getWorld("world").getUID() + ":\n"
            + "    0,64,0: {world-name: world, material: coal_ore}\n"
            + "    1,64: {world-name: world, material: COAL_ORE}\n"
            + "    a,64,0: {world-name: world, material: COAL_ORE}\n"
            + "    2,64,0: {material: COAL_ORE}\n"
            + "    3,64,0: {world-name: world, material: NOPE}\n");
        start();
        ticks(1);
        assertEquals(Material.COAL_ORE, block("world", 0));
        ticks(100);
        assertEquals(Material.BEDROCK, block("world", 2));
        assertEquals(Material.BEDROCK, block("world", 3));
        assertNull(file("respawns.yml").getConfigurationSection("respawns"));
    }

    @Test
    void legacyKeysAreCopiedUnderSettings() throws Exception {
        write("config.yml", "respawn-delay-millis: 1500\nrespawn-block: cobblestone\nsave-debounce-ticks: 5\nore-blocks: [stone]\n");
        start();
        YamlConfiguration config = file("config.yml");
        assertEquals(1500, config.getLong("settings.default-timer.value"));
        assertEquals("MILLISECONDS", config.getString("settings.default-timer.unit"));
        assertEquals("cobblestone", config.getString("settings.respawn-block"));
        assertEquals(5, config.getLong("settings.save-debounce-ticks"));
        assertEquals(List.of("stone"), config.getStringList("settings.ore-types"));
        run("set world 0 64 0 STONE", "break steve world 0 64 0");
        ticks(5);
        assertEquals(Material.COBBLESTONE, block("world", 0));
        assertTrue(file("respawns.yml").contains(entry(0)));
        ticks(26);
        assertEquals(Material.STONE, block("world", 0));
    }

    @Test
    void unknownUnitMarkerAndOresFallBack() throws Exception {
        // The unit, marker and ore names are all unknown. The ore list falls back, so COAL_ORE
        // still counts, and the marker falls back to BEDROCK.
        write("config.yml", "settings:\n  default-timer: {value: 2, unit: weeks}\n  respawn-block: NOPE\n  ore-types: [NOPE]\n");
        start();
        run("set world 0 64 0 COAL_ORE", "break steve world 0 64 0");
        ticks(30);
        assertEquals(Material.BEDROCK, block("world", 0));
        ticks(11);
        // The ore returns between ticks 31 and 41, which matches the value 2 read as seconds, 40
        // ticks.
        assertEquals(Material.COAL_ORE, block("world", 0));
    }

    @Test
    void changedMarkerIsLeftAloneAndEntryDropped() throws Exception {
        start();
        run("settimer 1 s", "set world 0 64 0 COAL_ORE", "break steve world 0 64 0");
        ticks(1);
        write("config.yml", "settings:\n  default-timer: {value: 1, unit: SECONDS}\n  respawn-block: COBBLESTONE\n");
        run("resourcerespawn reload");
        ticks(120);
        // The block no longer holds the current marker, so it is left alone and its entry is
        // removed.
        assertEquals(Material.BEDROCK, block("world", 0));
        assertNull(file("respawns.yml").getConfigurationSection("respawns"));
    }

    @Test
    void restoreIsRetriedUntilTheWorldIsLoaded() throws Exception {
        // The UUID matches no world and nether does not exist yet, so the entry can only be found
        // by world-name once the set line creates that world.
        write("respawns.yml", "respawns:\n  " + UUID.randomUUID() + ":\n    0,64,0: {world-name: nether, material: COAL_ORE}\n");
        start();
        ticks(30);
        run("set nether 0 64 0 BEDROCK");
        ticks(20);
        assertEquals(Material.COAL_ORE, block("nether", 0));
    }
}
