// Stand-in for the Vault API.
// The plugin reads nothing of it, so it carries nothing.
package net.milkbowl.vault.economy;

public class EconomyResponse {
}
