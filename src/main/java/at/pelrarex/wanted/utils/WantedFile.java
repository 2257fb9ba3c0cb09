/*
 * Keeps bounties in wantedPlayers.yml in the data folder, keyed first by target UUID and then by
 * the UUID of the player who placed each bounty, with the amount as the value. addWanted withdraws
 * the amount from the placer and adds it to their entry. removeWanted refunds a placer's own entry
 * at the configured percentage. killWanted drops a target's whole section once the listener has
 * paid out. listWanted ranks targets by their summed totals. The static config is reloaded from
 * disk before most reads and after each save, so the file stays the reference copy.
 */
package at.pelrarex.wanted.utils;

import at.pelrarex.wanted.Wanted;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class WantedFile {

    /**
     * These static fields load the first time the class is used, which needs Wanted.getInstance
     * already set. The plugin constructor sets it.
     */
    private static File file = new File(Wanted.getInstance().getDataFolder() + "/wantedPlayers.yml");
    private static FileConfiguration config = YamlConfiguration.loadConfiguration(file);

    private static void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Reloads before returning, so callers see the file's current contents rather than stale
     * memory.
     */
    public static FileConfiguration getConfig() {
        reloadConfig();
        return config;
    }

    /**
     * If saving fails, the stack trace is printed and the reload reads back whatever is on disk,
     * so the unsaved in-memory changes are lost.
     */
    public static void saveConfig() {
        try {
            config.save(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        reloadConfig();
    }

    public static void addWanted(Player player, OfflinePlayer target, double bounty) {
        // A target counts as unknown only when it is neither online nor has played before.
        if (!target.isOnline() && !target.hasPlayedBefore()) {
            player.sendMessage(Config.getString("messages.unknown-player", target));
            return;
        }
        // The balance is checked before withdrawing, and the money leaves the placer before the
        // file is written.
        if (Wanted.getInstance().getEconomy().getBalance(player) >= bounty) {

            Wanted.getInstance().getEconomy().withdrawPlayer(player, bounty);
            reloadConfig();

            String playerUUID = player.getUniqueId().toString();
            String targetUUID = target.getUniqueId().toString();
            // One entry exists per placer and target pair, so repeated adds accumulate. For
            // example, adding 50 then 30 stores 80, and the messages report 80.
            String path = targetUUID + "." + playerUUID;
            double currentBounty = 0;
            // If bounty already exists
            if (config.contains(path)) {
                currentBounty = config.getDouble(path);
            }
            config.set(path, bounty + currentBounty);
            saveConfig();

            player.sendMessage(Config.getString("messages.add-wanted", target, bounty + currentBounty));
            if (Config.getBoolean("settings.broadcast-bounty")) {
                Bukkit.broadcastMessage(Config.getString("messages.bounty-broadcast",
                        player, target, bounty + currentBounty));
            }
        } else {
            player.sendMessage(Config.getString("messages.not-enough-money"));
        }
    }

    /**
     * Sums every value under the target's section. With two placers holding 80 and 20, the result
     * is 100. A target with no section returns 0.
     */
    public static double getTotalBounty(OfflinePlayer target) {
        reloadConfig();
        String targetUUID = target.getUniqueId().toString();
        double bounty = 0;
        if (config.contains(targetUUID)) {
            Map<String, Object> bounties = config.getConfigurationSection(targetUUID).getValues(true);
            for (String key : bounties.keySet()) {
                bounty += config.getDouble(targetUUID + "." + key);
            }
        }
        return bounty;
    }

    public static String getTotalBountyString(OfflinePlayer target) {
        if (!target.isOnline() && !target.hasPlayedBefore()) {
            return Config.getString("messages.unknown-player", target);
        }
        return Config.getString("messages.get-total-bounty", target, getTotalBounty(target));
    }

    public static String removeWanted(Player player, OfflinePlayer target) {
        if (!target.isOnline() && !target.hasPlayedBefore()) {
            return Config.getString("messages.unknown-player", target);
        }
        String targetUUID = target.getUniqueId().toString();
        // check if bounty exists
        if (config.contains(targetUUID)) {
            // get bounties
            Map<String, Object> bounties = config.getConfigurationSection(targetUUID).getValues(true);
            // check if bounty was published by player
            String playerUUID = player.getUniqueId().toString();
            boolean keyFound = false;
            // Scans the section's keys for the caller's UUID. Only a bounty the caller placed can
            // be removed.
            for (String key : bounties.keySet()) {
                if (key.equals(playerUUID)) {
                    keyFound = true;
                }
            }
            if (keyFound) {
                // calculate return
                double bounty = config.getDouble(targetUUID + "." + playerUUID)
                        / 100 * Config.getInt("settings.money-percentage-on-remove");
                // if other bounties exists
                if (bounties.size() > 1) {
                    config.set(targetUUID + "." + playerUUID, null);
                } else { // remove player
                    config.set(targetUUID, null);
                }
                // return money and save data
                Wanted.getInstance().getEconomy().depositPlayer(player, bounty);
                saveConfig();
                // send message
                return Config.getString("messages.remove-wanted", target, bounty);

            } else { // player doesn't has a bounty
                return Config.getString("messages.no-bounty", target);
            }
        } else { // no bounty
            return Config.getString("messages.no-bounty", target);
        }
    }

    /**
     * Deletes every entry for the target without paying anything. The caller deposits the total
     * before calling this.
     */
    public static String killWanted(Player target, double bounty) {
        String targetUUID = target.getUniqueId().toString();

        // Remove player from data
        config.set(targetUUID, null);
        saveConfig();

        // send message
        return Config.getString("messages.kill-wanted", target, bounty);
    }

    public static void listWanted(Player player) {
        reloadConfig();
        Map<OfflinePlayer, Double> bounties = new HashMap<>();
        // Reads top-level keys only, each a target UUID. UUID.fromString throws if a key is not in
        // UUID form.
        for (String key : config.getKeys(false)) {
            OfflinePlayer target = Bukkit.getOfflinePlayer(UUID.fromString(key));
            double totalBounty = getTotalBounty(target);
            bounties.put(target, totalBounty);
        }
        if (bounties.size() == 0) {
            player.sendMessage(Config.getString("messages.empty-bounty-list"));
            return;
        }

        LinkedHashMap<OfflinePlayer, Double> sortedBounties = new LinkedHashMap<>();
        // Sorts the totals from highest to lowest and keeps the first bounty-list-amount entries,
        // so 15 targets with a setting of 10 list only the top 10. The LinkedHashMap preserves
        // that order, and tied totals have no set order.
        bounties.entrySet().stream()
                .sorted(Map.Entry.<OfflinePlayer, Double>comparingByValue().reversed())
                .limit(Config.getInt("settings.bounty-list-amount"))
                .forEachOrdered(x -> sortedBounties.put(x.getKey(), x.getValue()));

        // Send list
        player.sendMessage(Config.getString("messages.bounty-list-title"));
        // Ranks start at 1 and follow the sorted order of sortedBounties.
        int rank = 1;
        for (OfflinePlayer target : sortedBounties.keySet()) {
            double bounty = sortedBounties.get(target);
            player.sendMessage(Config.getString("messages.bounty-list-entry",
                    target, bounty, rank));
            rank++;
        }
    }
}
