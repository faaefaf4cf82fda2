// Stand-in for the Bukkit API, which no registry here serves.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Reads plugin.yml through the plug-in's own class loader; its data folder is plugins/<name>.
 */
public abstract class JavaPlugin implements Plugin {

    private final File dataFolder;
    private final File configFile;
    private final Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private FileConfiguration config;

    /**
     * Accepts any class loader and reads plugin.yml itself, where Bukkit's constructor throws
     * unless a PluginClassLoader loaded the class.
     */
    protected JavaPlugin() {
        YamlConfiguration description = YamlConfiguration.loadConfiguration(
            new InputStreamReader(getClass().getClassLoader().getResourceAsStream("plugin.yml")));
        String name = description.getString("name");
        dataFolder = new File(Bukkit.getServer().getPluginsFolder(), name);
        configFile = new File(dataFolder, "config.yml");
        logger = Logger.getLogger(name);
        ConfigurationSection declared = description.getConfigurationSection("commands");
        if (declared != null) {
            for (String command : declared.getKeys(false)) {
                commands.put(command, new PluginCommand());
            }
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Null for a command that plugin.yml does not declare.
     */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /**
     * Copies the jar's config.yml into the data folder only when it is absent there.
     */
    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }
        try (InputStream resource = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(resource, configFile.toPath());
        } catch (IOException exception) {
            logger.severe("Could not save " + configFile + ": " + exception.getMessage());
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Sets no defaults from the bundled config.yml, unlike Bukkit, so a key missing from the file
     * reads as absent rather than as the bundled value.
     */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException exception) {
            logger.severe("Could not save " + configFile + ": " + exception.getMessage());
        }
    }
}
