// Stand-in for the Bukkit API, which no registry here serves.
package org.bukkit;

import java.io.File;
import java.util.UUID;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The hook through which a server plugs in.
 */
public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    World getWorld(UUID uid);

    World getWorld(String name);

    File getPluginsFolder();
}
