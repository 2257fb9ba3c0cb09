/*
 * Handles the /bounty command for players. It dispatches first on the argument count: one argument
 * for list, two for get or remove, three for add. Each branch checks its matching wanted.bounty
 * permission, then hands off to WantedFile, which reads or writes the bounty store and either
 * sends or returns the reply. Any input that matches no branch falls through to sendUsage, which
 * tailors the usage line to what the player may do. Tab completion uses the same subcommand names
 * and permissions.
 */
package at.pelrarex.wanted.commands;

import at.pelrarex.wanted.utils.Config;
import at.pelrarex.wanted.utils.WantedFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public class CommandBounty implements TabExecutor {

    /**
     * Picks one of eight replies from the three permissions, testing combinations from the largest
     * to single ones so that a player with all three gets the full line. For example, a player
     * with get and add but not remove sees "/bounty get/add <player> <bounty>". The list
     * subcommand never appears in this text. A player with none of the three gets the
     * no-permissions message instead.
     */
    public void sendUsage(Player player) {
        boolean permissionGet = player.hasPermission("wanted.bounty.get");
        boolean permissionRemove = player.hasPermission("wanted.bounty.remove");
        boolean permissionAdd = player.hasPermission("wanted.bounty.add");
        if (permissionGet && permissionRemove && permissionAdd) {
            player.sendMessage(Config.getString("messages.usage", "%usage%", "/bounty get/remove/add <player> (bounty)"));
        } else if (permissionGet && permissionRemove) {
            player.sendMessage(Config.getString("messages.usage", "%usage%", "/bounty get/remove <player>"));
        } else if (permissionGet && permissionAdd) {
            player.sendMessage(Config.getString("messages.usage", "%usage%", "/bounty get/add <player> <bounty>"));
        } else if (permissionAdd && permissionRemove) {
            player.sendMessage(Config.getString("messages.usage", "%usage%", "/bounty remove/add <player> (bounty)"));
        } else if (permissionGet) {
            player.sendMessage(Config.getString("messages.usage", "%usage%", "/bounty get <player>"));
        } else if (permissionAdd) {
            player.sendMessage(Config.getString("messages.usage", "%usage%", "/bounty add <player> <bounty>"));
        } else if (permissionRemove) {
            player.sendMessage(Config.getString("messages.usage", "%usage%", "/bounty remove <player>"));
        } else {
            player.sendMessage(Config.getString("messages.no-permissions"));
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every subcommand needs a Player for permissions, economy calls and replies, so the
        // console and other senders only get the only-players message.
        if (sender instanceof Player) {
            Player player = (Player) sender;
            if (args.length == 1) {
                if (args[0].equalsIgnoreCase("list")) {
                    if (player.hasPermission("wanted.bounty.list")) {
                        WantedFile.listWanted(player);
                    } else {
                        player.sendMessage(Config.getString("messages.no-permissions"));
                    }
                } else {
                    sendUsage(player);
                }
            } else if (args.length == 2) {
                if (args[0].equalsIgnoreCase("get")) {
                    if (player.hasPermission("wanted.bounty.get")) {
                        // getOfflinePlayer by name returns an object even for names never seen.
                        // WantedFile checks isOnline and hasPlayedBefore and answers with
                        // unknown-player.
                        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                        player.sendMessage(WantedFile.getTotalBountyString(target));
                    } else {
                        player.sendMessage(Config.getString("messages.no-permissions"));
                    }
                } else if (args[0].equalsIgnoreCase("remove")) {
                    if (player.hasPermission("wanted.bounty.remove")) {
                        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                        player.sendMessage(WantedFile.removeWanted(player, target));
                    } else {
                        player.sendMessage(Config.getString("messages.no-permissions"));
                    }
                } else {
                    sendUsage(player);
                }
            } else if (args.length == 3) {
                if (args[0].equalsIgnoreCase("add")) {
                    if (player.hasPermission("wanted.bounty.add")) {
                        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
                        try {
                            // Zero, negatives and NaN all fail the bounty > 0 test. Unparseable
                            // text throws and is caught below with the same message, so "-5" and
                            // "abc" both give negative-bounty.
                            double bounty = Double.parseDouble(args[2]);
                            if (bounty > 0) {
                                WantedFile.addWanted(player, target, bounty);
                            } else {
                                player.sendMessage(Config.getString("messages.negative-bounty"));
                            }
                        } catch (Exception exception) {
                            player.sendMessage(Config.getString("messages.negative-bounty"));
                        }
                    } else {
                        player.sendMessage(Config.getString("messages.no-permissions"));
                    }
                } else {
                    sendUsage(player);
                }
            } else {
                sendUsage(player);
            }
        } else {
            sender.sendMessage(Config.getString("messages.only-players"));
        }
        // Returning true in every path keeps Bukkit from printing the descriptor's usage text,
        // since sendUsage already replies.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Collects the suggestions. It stays empty for non-player senders and is filled by the
        // branch for the argument position being typed.
        List<String> arguments = new ArrayList<>();
        if (sender instanceof Player) {
            Player player = (Player) sender;
            // the argument currently being typed
            String input = args[args.length - 1].toLowerCase();
            // Save permissions to look up them later
            Map<String, String> argumentPermissions = new HashMap<>();
            argumentPermissions.put("list", "wanted.bounty.list");
            argumentPermissions.put("add", "wanted.bounty.add");
            argumentPermissions.put("remove", "wanted.bounty.remove");
            argumentPermissions.put("get", "wanted.bounty.get");
            // Offers each subcommand whose name starts with the typed prefix and whose permission
            // the player holds. The order comes from the HashMap iteration, not a fixed sequence.
            if (args.length == 1) {
                for (String argument : argumentPermissions.keySet()) {
                    String permission = argumentPermissions.get(argument);
                    // If the start string of the input  fits to to the beginning of the command and the player has the permission,...
                    if (argument.startsWith(input) && player.hasPermission(permission)) {
                        // ... add this command
                        arguments.add(argument);
                    }
                }
            } else if (args.length == 2) {

                // suggest online player names if the player may use add, get or remove
                if (player.hasPermission(argumentPermissions.get("add")) || player.hasPermission(argumentPermissions.get("get")) || player.hasPermission(argumentPermissions.get("remove"))) {
                    for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                        // Display names are compared in lowercase against the lowercased input, so
                        // matching ignores case, but the suggestion keeps the name's original
                        // case.
                        String onlinePlayerName = onlinePlayer.getDisplayName();
                        // If the start string of the input  fits to to the beginning of the name...
                        if (onlinePlayerName.toLowerCase().startsWith(input)) {
                            // ... add this name
                            arguments.add(onlinePlayerName);
                        }
                    }
                }
            } else if (args.length == 3) {
                // if it is an add command and has the permission for it
                if (player.hasPermission(argumentPermissions.get("add"))) {
                    //because it is a bounty send input while making sure it is a number
                    try {
                        //check if it is a double
                        Double.valueOf(input);
                        arguments.add(input);
                    } catch (Exception ignored) {
                        //this is not a double so we can ignore this
                    }
                }
            }
        }
        // When nothing matched, a single red "Invalid argument" entry is returned so the client
        // shows a hint rather than an empty list.
        if (arguments.size() == 0) {
            arguments.add("§cInvalid argument");
        }
        return arguments;
    }
}
