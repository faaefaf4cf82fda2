/*
 * Immutable record of one pending respawn: the world, block coordinates, the ore's material name
 * and when it should return, with factories for a live block and for a saved respawns.yml section.
 */
package com.evtenia.resourcerespawn;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;

public record RespawnEntry(String worldUuid, String worldName, int x, int y, int z, String originalMaterialName, long respawnAtMillis) {

    public static RespawnEntry fromBlock(Block block, long respawnAtMillis) {
        return new RespawnEntry(
            block.getWorld().getUID().toString(),
            block.getWorld().getName(),
            block.getX(),
            block.getY(),
            block.getZ(),
            block.getType().name(),
            respawnAtMillis
        );
    }

    /**
     * Returns null instead of throwing for any bad entry: a coordinate key with fewer than three
     * or non-integer parts, a missing world name or material, or a material matchMaterial does not
     * know. A missing respawnAt reads as 0, already past, so the entry restores on the next tick;
     * names are normalized, so diamond_ore is stored as DIAMOND_ORE.
     */
    public static RespawnEntry fromSection(String worldUuid, String coordinateKey, ConfigurationSection section) {
        try {
            String[] parts = coordinateKey.split(",");
            int x = Integer.parseInt(parts[0]);
            int y = Integer.parseInt(parts[1]);
            int z = Integer.parseInt(parts[2]);
            String worldName = section.getString("world-name");
            String materialName = section.getString("material");
            long respawnAtMillis = section.getLong("respawnAt");

            if (worldName == null || materialName == null) {
                return null;
            }

            Material material = Material.matchMaterial(materialName);
            if (material == null) {
                return null;
            }

            return new RespawnEntry(worldUuid, worldName, x, y, z, material.name(), respawnAtMillis);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Matches the coordinate part of createLocationKey; key prefixes it with the world UUID and a
     * colon.
     */
    public String locationKey() {
        return x + "," + y + "," + z;
    }

    public String key() {
        return worldUuid + ":" + locationKey();
    }
}
