/*
 * Turns mined ore blocks into a marker block and puts the ore back after a configured delay,
 * keeping pending respawns across restarts. A break event records a RespawnEntry in respawnCache
 * under a world-uuid:x,y,z key, schedules one restore task per key in respawnTasks, and queues a
 * debounced save that rewrites respawns.yml from the cache. On enable or reload, settings are read
 * from config.yml, with legacy flat keys first migrated under settings.*, and entries from the
 * file are rescheduled. A restore that finds its world removes its entry whether or not the ore
 * was put back, which queues another save.
 */
package com.evtenia.resourcerespawn;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class ResourceRespawn extends JavaPlugin implements Listener {

    /**
     * Used only when the configured ore list is absent, empty, or names no known material; covers
     * the normal and deepslate variants plus the two nether ores.
     */
    private static final Set<Material> DEFAULT_ORES = Set.of(Material.COAL_ORE, Material.IRON_ORE,
            Material.COPPER_ORE, Material.GOLD_ORE, Material.REDSTONE_ORE, Material.LAPIS_ORE, Material.DIAMOND_ORE,
            Material.EMERALD_ORE, Material.NETHER_QUARTZ_ORE, Material.NETHER_GOLD_ORE, Material.DEEPSLATE_COAL_ORE,
            Material.DEEPSLATE_IRON_ORE, Material.DEEPSLATE_COPPER_ORE, Material.DEEPSLATE_GOLD_ORE,
            Material.DEEPSLATE_REDSTONE_ORE, Material.DEEPSLATE_LAPIS_ORE, Material.DEEPSLATE_DIAMOND_ORE,
            Material.DEEPSLATE_EMERALD_ORE);

    /**
     * Pending respawns keyed by world UUID, a colon, then x,y,z; createLocationKey and
     * RespawnEntry.key build the same string, so a disk-loaded entry and a fresh break at the same
     * block share one key and the later put replaces the earlier.
     */
    private final Map<String, RespawnEntry> respawnCache = new HashMap<>();
    /**
     * Holds at most one pending task per key, because scheduleRespawnTask and scheduleRetry cancel
     * any existing task for a key before storing the new one.
     */
    private final Map<String, BukkitTask> respawnTasks = new HashMap<>();

    private File respawnsFile;
    private FileConfiguration respawnsConfig;
    /**
     * Non-null only while a debounced save is pending; the task clears it before flushing, which
     * lets queueSave schedule the next one.
     */
    private BukkitTask saveTask;

    private long defaultTimerMillis;
    private long saveDebounceTicks;
    private Material respawnBlock;
    /**
     * Starts empty, so no block counts as an ore until loadSettingsFromConfig runs.
     */
    private Set<Material> trackedOres = new HashSet<>();

    @Override
    public void onEnable() {
        // normalizeConfig must follow reloadConfig so it migrates freshly read keys, and precede
        // loadSettingsFromConfig so settings come from the migrated values.
        saveDefaultConfig();
        reloadConfig();
        normalizeConfig();
        loadSettingsFromConfig();

        if (!getDataFolder().exists()) {
            getDataFolder().mkdirs();
        }

        respawnsFile = new File(getDataFolder(), "respawns.yml");
        respawnsConfig = YamlConfiguration.loadConfiguration(respawnsFile);

        Bukkit.getPluginManager().registerEvents(this, this);

        // Each executor is only set if plugin.yml declares the command; otherwise getCommand
        // returns null.
        if (getCommand("settimer") != null) {
            getCommand("settimer").setExecutor(new SetTimerCommand(this));
        }
        if (getCommand("resourcerespawn") != null) {
            getCommand("resourcerespawn").setExecutor(new ResourceRespawnCommand(this));
        }

        // Runs last so the restore tasks it schedules use the settings loaded above; entries
        // already overdue are restored one tick later.
        loadRespawnsFromDisk();
    }

    @Override
    public void onDisable() {
        // The pending debounced save is cancelled because the flush below writes the same data
        // synchronously before the plugin stops.
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }

        // Pending restores are dropped but stay in respawnCache, so the flush keeps them on disk
        // to be rescheduled on the next enable.
        for (BukkitTask task : respawnTasks.values()) {
            task.cancel();
        }
        respawnTasks.clear();

        flushRespawnsToDisk();
    }

    @EventHandler(ignoreCancelled = true)
    public void onMinedBlock(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!isOreBlock(block)) {
            return;
        }

        Player player = event.getPlayer();
        // Sneaking with the remove permission lets the block break normally with no entry and no
        // marker, so it never comes back.
        if (player.isSneaking() && player.hasPermission("resourcerespawn.remove")) {
            player.sendMessage(ChatColor.GREEN + "You stopped " + block.getType().name() + " from respawning.");
            return;
        }

        Location location = block.getLocation();
        long respawnAt = System.currentTimeMillis() + defaultTimerMillis;
        String locationKey = createLocationKey(location);

        // Read from config on every break, so a changed marker takes effect without a reload;
        // captured here for the delayed placement below.
        Material markerBlock = resolveRespawnBlock();
        RespawnEntry entry = RespawnEntry.fromBlock(block, respawnAt);
        respawnCache.put(locationKey, entry);
        scheduleRespawnTask(locationKey, entry);
        queueSave();

        // Placed one tick later because the break is applied after event handlers return, so
        // setting the block now would be overwritten by the break itself.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (location.getBlock().getType() != markerBlock) {
                location.getBlock().setType(markerBlock);
            }
        }, 1L);
    }

    public void reloadPluginState() {
        // Flushing first saves entries a pending debounced save has not written yet, so reading
        // the file back below loses nothing.
        flushRespawnsToDisk();
        reloadConfig();
        normalizeConfig();
        loadSettingsFromConfig();
        respawnsConfig = YamlConfiguration.loadConfiguration(respawnsFile);
        // The cache is rebuilt from the file; loadRespawnsFromDisk also cancels every old restore
        // task before rescheduling.
        respawnCache.clear();
        loadRespawnsFromDisk();
        getLogger().info("ResourceRespawn reloaded with marker block: " + getRespawnBlock().name());
    }

    /**
     * Values below 1 become 1, so 0 seconds stores 1 second (1000 ms). Both the unit-based keys
     * and the legacy millisecond key are written so either form reads back the same delay.
     */
    public void setTimer(long value, TimeUnit timeUnit) {
        long normalizedValue = Math.max(1L, value);
        defaultTimerMillis = timeUnit.toMillis(normalizedValue);
        getConfig().set("settings.default-timer.value", normalizedValue);
        getConfig().set("settings.default-timer.unit", timeUnit.name());
        getConfig().set("respawn-delay-millis", defaultTimerMillis);
        saveConfig();
    }

    public long getTimerMillis() {
        return defaultTimerMillis;
    }

    public Material getRespawnBlock() {
        return respawnBlock;
    }

    public boolean isTrackedOre(Material material) {
        return trackedOres.contains(material);
    }

    private boolean isOreBlock(Block block) {
        return isTrackedOre(block.getType());
    }

    private void loadSettingsFromConfig() {
        // The unit-based setting wins over the legacy millisecond key. Example: value 5 with unit
        // minutes in any case gives 300000 ms; a unit name TimeUnit lacks, such as ticks, treats
        // the value as seconds, giving 5000 ms.
        if (getConfig().contains("settings.default-timer.value")) {
            long value = Math.max(1L, getConfig().getLong("settings.default-timer.value", 60L));
            String unitValue = getConfig().getString("settings.default-timer.unit", TimeUnit.SECONDS.name());
            try {
                TimeUnit unit = TimeUnit.valueOf(unitValue.toUpperCase());
                defaultTimerMillis = unit.toMillis(value);
            } catch (IllegalArgumentException exception) {
                defaultTimerMillis = TimeUnit.SECONDS.toMillis(value);
            }
        } else {
            defaultTimerMillis = Math.max(1L, getConfig().getLong("respawn-delay-millis", TimeUnit.SECONDS.toMillis(60L)));
        }

        String markerName = getConfigString("settings.respawn-block", "respawn-block", Material.BEDROCK.name());
        Material marker = Material.matchMaterial(markerName == null ? Material.BEDROCK.name() : markerName);
        respawnBlock = marker == null ? Material.BEDROCK : marker;

        // Clamped to at least one tick; 100 ticks when neither key is set.
        saveDebounceTicks = Math.max(1L, getConfigLong("settings.save-debounce-ticks", "save-debounce-ticks", 100L));
        trackedOres = loadOreBlocks(getConfigStringList("settings.ore-types", "ore-blocks"));
    }

    /**
     * Names go through Material.matchMaterial, unknown ones are dropped, and duplicates collapse
     * in the set.
     */
    private Set<Material> loadOreBlocks(List<String> names) {
        Set<Material> ores = new HashSet<>();
        if (names != null && !names.isEmpty()) {
            for (String name : names) {
                Material material = Material.matchMaterial(name);
                if (material != null) {
                    ores.add(material);
                }
            }
            // Fall back to the defaults when none of the configured names match a material
            if (ores.isEmpty()) {
                ores.addAll(DEFAULT_ORES);
            }
            return ores;
        }
        ores.addAll(DEFAULT_ORES);
        return ores;
    }

    private void loadRespawnsFromDisk() {
        if (respawnsConfig == null) {
            return;
        }

        // Cancelled first so a reload does not leave old tasks running beside the ones scheduled
        // from the file.
        for (BukkitTask task : respawnTasks.values()) {
            task.cancel();
        }
        respawnTasks.clear();

        ConfigurationSection section = respawnsConfig.getConfigurationSection("respawns");
        if (section == null) {
            return;
        }

        // The file layout is respawns.<world uuid>.<x,y,z>; the section name, not the stored
        // world-uuid field, supplies each entry's UUID, and unreadable entries are skipped rather
        // than failing the load.
        for (String worldId : section.getKeys(false)) {
            ConfigurationSection worldSection = section.getConfigurationSection(worldId);
            if (worldSection == null) {
                continue;
            }

            for (String coordinateKey : worldSection.getKeys(false)) {
                ConfigurationSection data = worldSection.getConfigurationSection(coordinateKey);
                if (data == null) {
                    continue;
                }

                RespawnEntry entry = RespawnEntry.fromSection(worldId, coordinateKey, data);
                if (entry == null) {
                    continue;
                }

                respawnCache.put(entry.key(), entry);
                scheduleRespawnTask(entry.key(), entry);
            }
        }
    }

    private void scheduleRespawnTask(String key, RespawnEntry entry) {
        BukkitTask existing = respawnTasks.remove(key);
        if (existing != null) {
            existing.cancel();
        }

        // Round the remaining milliseconds up to whole ticks (50 ms each)
        long delayMillis = entry.respawnAtMillis() - System.currentTimeMillis();
        // Example: 1001 ms left gives (1001 + 49) / 50 = 21 ticks; an overdue entry at -5000 ms
        // gives -99, raised to 1 so it restores on the next tick.
        long delayTicks = Math.max(1L, (delayMillis + 49L) / 50L);

        BukkitTask task = Bukkit.getScheduler().runTaskLater(this, () -> restoreRespawn(key), delayTicks);
        respawnTasks.put(key, task);
    }

    /**
     * Runs when a key's timer fires; a key no longer in the cache has already been handled and is
     * ignored.
     */
    private void restoreRespawn(String key) {
        RespawnEntry entry = respawnCache.get(key);
        if (entry == null) {
            return;
        }

        World world = getWorld(entry.worldName(), entry.worldUuid());
        if (world == null) {
            // An unloaded world keeps the entry and retries every 20 ticks until the world is
            // available.
            scheduleRetry(key, entry);
            return;
        }

        Location location = new Location(world, entry.x(), entry.y(), entry.z());
        Material markerBlock = resolveRespawnBlock();
        // The ore returns only if the block is still the currently configured marker, so anything
        // placed there since is left alone.
        if (location.getBlock().getType() == markerBlock) {
            Material originalType = Material.matchMaterial(entry.originalMaterialName());
            if (originalType != null) {
                location.getBlock().setType(originalType);
            }
        }

        removeRespawn(key);
    }

    private void scheduleRetry(String key, RespawnEntry entry) {
        BukkitTask existing = respawnTasks.remove(key);
        if (existing != null) {
            existing.cancel();
        }

        BukkitTask task = Bukkit.getScheduler().runTaskLater(this, () -> restoreRespawn(key), 20L);
        respawnTasks.put(key, task);
    }

    /**
     * Looks up by UUID first; if the string does not parse or no loaded world has it, falls back
     * to the stored name, giving null when neither matches.
     */
    private World getWorld(String fallbackName, String worldUuid) {
        if (worldUuid != null) {
            try {
                UUID uuid = UUID.fromString(worldUuid);
                World world = Bukkit.getWorld(uuid);
                if (world != null) {
                    return world;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }

        return fallbackName == null ? null : Bukkit.getWorld(fallbackName);
    }

    /**
     * Must produce the same string as RespawnEntry.key for this world and block, or breaks and
     * disk-loaded entries would not find each other.
     */
    private String createLocationKey(Location location) {
        return location.getWorld().getUID() + ":" + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ();
    }

    /**
     * Drops the entry and its task together and queues a save so the file stops listing it.
     */
    private void removeRespawn(String key) {
        respawnCache.remove(key);
        BukkitTask existing = respawnTasks.remove(key);
        if (existing != null) {
            existing.cancel();
        }
        queueSave();
    }

    private void queueSave() {
        // While a save is pending, later changes ride on it because the flush writes the whole
        // cache; with the default 100 ticks, any number of breaks within five seconds yields one
        // write.
        if (saveTask != null && !saveTask.isCancelled()) {
            return;
        }

        saveTask = Bukkit.getScheduler().runTaskLater(this, () -> {
            saveTask = null;
            flushRespawnsToDisk();
        }, saveDebounceTicks);
    }

    private void flushRespawnsToDisk() {
        if (respawnsFile == null || respawnsConfig == null) {
            return;
        }

        // Clearing the whole section first makes the file mirror the cache exactly, so removed
        // entries do not linger.
        respawnsConfig.set("respawns", null);
        for (RespawnEntry entry : respawnCache.values()) {
            String path = "respawns." + entry.worldUuid() + "." + entry.locationKey();
            respawnsConfig.set(path + ".world-uuid", entry.worldUuid());
            respawnsConfig.set(path + ".world-name", entry.worldName());
            respawnsConfig.set(path + ".x", entry.x());
            respawnsConfig.set(path + ".y", entry.y());
            respawnsConfig.set(path + ".z", entry.z());
            respawnsConfig.set(path + ".material", entry.originalMaterialName());
            respawnsConfig.set(path + ".respawnAt", entry.respawnAtMillis());
        }

        try {
            // A failure is logged and the cache kept in memory, so a later save writes it again.
            respawnsConfig.save(respawnsFile);
        } catch (IOException exception) {
            getLogger().severe("Failed to save respawn data: " + exception.getMessage());
        }
    }

    /**
     * Copies each legacy top-level key under settings.* only when the new key is missing, so
     * new-style values are never overwritten, and saves config.yml once if anything moved. A
     * legacy delay of 90000 ms becomes value 90000 with unit MILLISECONDS.
     */
    private void normalizeConfig() {
        boolean changed = false;

        if (!getConfig().contains("settings.respawn-block") && getConfig().contains("respawn-block")) {
            getConfig().set("settings.respawn-block", getConfig().getString("respawn-block"));
            changed = true;
        }

        if (!getConfig().contains("settings.default-timer.value") && getConfig().contains("respawn-delay-millis")) {
            long millis = Math.max(1L, getConfig().getLong("respawn-delay-millis", TimeUnit.SECONDS.toMillis(60L)));
            getConfig().set("settings.default-timer.value", millis);
            getConfig().set("settings.default-timer.unit", TimeUnit.MILLISECONDS.name());
            changed = true;
        }

        if (!getConfig().contains("settings.save-debounce-ticks") && getConfig().contains("save-debounce-ticks")) {
            getConfig().set("settings.save-debounce-ticks", getConfig().getLong("save-debounce-ticks", 100L));
            changed = true;
        }

        if (!getConfig().contains("settings.ore-types") && getConfig().contains("ore-blocks")) {
            getConfig().set("settings.ore-types", getConfig().getStringList("ore-blocks"));
            changed = true;
        }

        if (changed) {
            saveConfig();
        }
    }

    /**
     * Also refreshes the respawnBlock field, so getRespawnBlock reports the last resolved marker;
     * an unmatched name falls back to bedrock.
     */
    private Material resolveRespawnBlock() {
        String markerName = getConfigString("settings.respawn-block", "respawn-block", Material.BEDROCK.name());
        Material material = Material.matchMaterial(markerName == null ? Material.BEDROCK.name() : markerName);
        respawnBlock = material == null ? Material.BEDROCK : material;
        return respawnBlock;
    }

    /**
     * Lookup order is the new path, then the legacy path, then the default.
     */
    private String getConfigString(String newPath, String legacyPath, String defaultValue) {
        String value = getConfig().getString(newPath);
        if (value != null) {
            return value;
        }

        String legacyValue = getConfig().getString(legacyPath);
        return legacyValue != null ? legacyValue : defaultValue;
    }

    /**
     * Uses contains rather than a null check because getLong yields a number even for a missing
     * key.
     */
    private long getConfigLong(String newPath, String legacyPath, long defaultValue) {
        if (getConfig().contains(newPath)) {
            return getConfig().getLong(newPath, defaultValue);
        }

        if (getConfig().contains(legacyPath)) {
            return getConfig().getLong(legacyPath, defaultValue);
        }

        return defaultValue;
    }

    /**
     * An empty list at the new path counts as unset and falls through to the legacy list;
     * loadOreBlocks turns a final empty list into the defaults.
     */
    private List<String> getConfigStringList(String newPath, String legacyPath) {
        List<String> values = getConfig().getStringList(newPath);
        if (!values.isEmpty()) {
            return values;
        }

        List<String> legacyValues = getConfig().getStringList(legacyPath);
        return legacyValues.isEmpty() ? List.of() : legacyValues;
    }
}
