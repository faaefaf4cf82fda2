/*
 * Parses /settimer <time> <s/m/h/d> and passes the number with its matching TimeUnit to
 * ResourceRespawn.setTimer, which updates the live delay and config.yml.
 */
package com.evtenia.resourcerespawn;

import java.util.concurrent.TimeUnit;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class SetTimerCommand implements CommandExecutor {

    private final ResourceRespawn resourceRespawn;

    public SetTimerCommand(ResourceRespawn resourceRespawn) {
        this.resourceRespawn = resourceRespawn;
    }

    @Override
    public boolean onCommand(CommandSender commandSender, Command command, String label, String[] args) {
        if (!commandSender.hasPermission("resourcerespawn.settimer")) {
            commandSender.sendMessage(ChatColor.RED + "You do not have permission to use that command!");
            return true;
        }

        // Exactly two arguments are required; extra ones are rejected, not ignored.
        if (args.length != 2) {
            commandSender.sendMessage(ChatColor.RED + "Invalid Usage! Use /settimer <time> <s/m/h/d>");
            return true;
        }

        long value;
        try {
            // Any long is accepted here, zero and negatives included; setTimer raises values below
            // 1 to 1, while the reply below repeats the number as typed.
            value = Long.parseLong(args[0]);
        } catch (NumberFormatException exception) {
            commandSender.sendMessage(ChatColor.RED + "Time must be a number.");
            return true;
        }

        TimeUnit unit;
        // Unit letters match in any case and only these four are accepted; other TimeUnits can
        // only be set through config.yml.
        if (args[1].equalsIgnoreCase("s")) {
            unit = TimeUnit.SECONDS;
        } else if (args[1].equalsIgnoreCase("m")) {
            unit = TimeUnit.MINUTES;
        } else if (args[1].equalsIgnoreCase("h")) {
            unit = TimeUnit.HOURS;
        } else if (args[1].equalsIgnoreCase("d")) {
            unit = TimeUnit.DAYS;
        } else {
            commandSender.sendMessage(ChatColor.RED + "Invalid Usage! Use /settimer <time> <s/m/h/d>");
            return true;
        }

        // The new delay applies to later breaks; pending respawns keep the time they were given.
        resourceRespawn.setTimer(value, unit);
        commandSender.sendMessage(ChatColor.GREEN + "You set the default timer to " + value + " " + args[1].toLowerCase() + ".");
        return true;
    }
}
