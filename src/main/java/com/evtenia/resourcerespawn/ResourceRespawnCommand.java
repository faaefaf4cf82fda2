/*
 * Handles the reload command: a sender holding resourcerespawn.reload who passes exactly one
 * argument, reload in any case, triggers ResourceRespawn.reloadPluginState; anything else gets the
 * usage line.
 */
package com.evtenia.resourcerespawn;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class ResourceRespawnCommand implements CommandExecutor {

    private final ResourceRespawn resourceRespawn;

    public ResourceRespawnCommand(ResourceRespawn resourceRespawn) {
        this.resourceRespawn = resourceRespawn;
    }

    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String label, String[] args) {
        // Permission is checked before arguments, so unauthorized senders never see the usage
        // text.
        if (!commandSender.hasPermission("resourcerespawn.reload")) {
            commandSender.sendMessage(ChatColor.RED + "You do not have permission to use that command!");
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            resourceRespawn.reloadPluginState();
            commandSender.sendMessage(ChatColor.GREEN + "ResourceRespawn reloaded its config and respawn data.");
            return true;
        }

        commandSender.sendMessage(ChatColor.RED + "Usage: /" + label + " reload");
        // Returning true keeps Bukkit from also printing the usage from plugin.yml.
        return true;
    }
}
