/*
 * When a player is killed by another player, pays the killer the victim's total bounty and clears
 * that bounty from the store. If enabled in settings, it then moves a percentage of the victim's
 * balance to the killer. The two payouts are independent, so one death can trigger both.
 */
package at.pelrarex.wanted.listeners;

import at.pelrarex.wanted.Wanted;
import at.pelrarex.wanted.utils.Config;
import at.pelrarex.wanted.utils.WantedFile;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class PlayerDeathListener implements Listener {
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // getKiller gives null for deaths not caused by a player, and instanceof is false for
        // null, so those deaths change nothing.
        if (player.getKiller() instanceof Player) {
            String playerUUID = player.getUniqueId().toString();
            Player killer = player.getKiller();
            // if bounty exists
            if (WantedFile.getConfig().contains(playerUUID)) {
                // get total bounty
                double totalBounty = WantedFile.getTotalBounty(player);
                // give money to killer
                Wanted.getInstance().getEconomy().depositPlayer(killer, totalBounty);
                // send killer message
                killer.sendMessage(WantedFile.killWanted(player, totalBounty));
            }
            // if money on death is enabled
            if (Config.getBoolean("settings.get-player-money-on-death")) {
                // get percent
                int percentage = Config.getInt("settings.player-money-on-death-percentage");
                // calculate amount to transfer
                Economy economy = Wanted.getInstance().getEconomy();
                // Divides by 100 before multiplying: a balance of 250 at 20 percent gives 2.5
                // times 20, which is 50. Balances are read only after the transfer, so both
                // messages show the new values.
                double amount = economy.getBalance(player) / 100 * percentage;
                // withdraw money from player and deposit it for killer
                economy.withdrawPlayer(player, amount);
                economy.depositPlayer(killer, amount);
                // get new balances
                double killerBalance = economy.getBalance(killer);
                double playerBalance = economy.getBalance(player);
                // send messages
                killer.sendMessage(Config.getString("messages.player-money-on-kill",
                                player, percentage, amount, killerBalance));
                player.sendMessage(Config.getString("messages.player-money-on-death",
                        killer, percentage, amount, playerBalance));
            }
        }
    }
}
