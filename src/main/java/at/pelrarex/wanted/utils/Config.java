/*
 * Static accessors over the plugin's main config. The getString overloads build on each other:
 * each calls a smaller overload, then fills one more placeholder, and the base form turns every &
 * into the section-sign color code. Overloads that take a Player insert its display name, while
 * those that take an OfflinePlayer insert its account name. getInt and getBoolean pass straight
 * through to the config.
 */
package at.pelrarex.wanted.utils;

import at.pelrarex.wanted.Wanted;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class Config {

    private static FileConfiguration getConfig() {
        return Wanted.getInstance().getConfig();
    }

    public static String getString(String path) {
        // replaceAll treats its first argument as a regular expression. The & has no special
        // meaning there, so every literal & is replaced.
        return getConfig().getString(path).replaceAll("&", "§");
    }

    public static String getString(String path, Player player) {
        return getString(path).replaceAll("%player%", player.getDisplayName());
    }

    public static String getString(String path, Player player, int percentage, double amount, double balance) {
        // Fills the death-transfer placeholders. The amount and balance use Double.toString, so 50
        // shows as "50.0".
        return getString(path, player).replaceAll("%percentage%", Integer.toString(percentage))
                .replaceAll("%amount%", Double.toString(amount))
                .replaceAll("%balance%", Double.toString(balance));
    }

    public static String getString(String path, Player player, OfflinePlayer target) {
        return getString(path, player).replaceAll("%target%", target.getName());
    }

    public static String getString(String path, OfflinePlayer player) {
        return getString(path).replaceAll("%player%", player.getName());
    }

    public static String getString(String path, Player player, double bounty) {
        return getString(path, player).replaceAll("%bounty%", Double.toString(bounty));
    }

    public static String getString(String path, Player player, OfflinePlayer target, double bounty) {
        return getString(path, player, target).replaceAll("%bounty%", Double.toString(bounty));
    }

    public static String getString(String path, OfflinePlayer player, double bounty) {
        return getString(path, player).replaceAll("%bounty%", Double.toString(bounty));
    }

    public static String getString(String path, OfflinePlayer player, double bounty, int rank) {
        return getString(path, player, bounty).replaceAll("%rank%", Integer.toString(rank));
    }

    /**
     * The from argument is applied as a regular expression. The callers pass %usage%, which
     * contains no special regex characters.
     */
    public static String getString(String path, String from, String to) {
        return getString(path).replaceAll(from, to);
    }

    public static int getInt(String path) {
        return getConfig().getInt(path);
    }

    public static boolean getBoolean(String path) {
        return getConfig().getBoolean(path);
    }
}
