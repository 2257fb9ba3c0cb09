package at.pelrarex.wanted;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.pelrarex.stubs.StandInServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WantedTest {

    /**
     * JUnit gives each test a new empty folder, so players.txt and plugins/Wanted start empty in
     * every test; two run calls within one test share it.
     */
    @TempDir
    Path folder;

    // starts the stand-in server with the plugin and types the lines; returns what players got, colour codes and INFO lines left out
    private String run(boolean economy, String lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The path is relative to the working directory, so target/classes must already hold the
        // compiled plugin and its plugin.yml; the PrintStream flushes on each println into the
        // byte buffer.
        new StandInServer(new File("target/classes"), folder.toFile(), economy, new PrintStream(out, true, UTF_8))
                .run(new BufferedReader(new StringReader(lines)));
        // The (?m) flag lets ^ match at every line start, and the trailing \n removes the whole
        // INFO line; § followed by any one character is dropped.
        return out.toString(UTF_8).replaceAll("§.", "").replaceAll("(?m)^\\[INFO].*\\n", "");
    }

    /**
     * Most tests need Vault's economy present, otherwise the plugin disables itself on enable.
     */
    private String run(String lines) throws Exception {
        return run(true, lines);
    }

    /**
     * Call this before run, since the plugin reads config.yml while it is enabled in the server's
     * constructor; keys left out keep the plugin's defaults.
     */
    private void config(String yaml) throws Exception {
        Files.createDirectories(folder.resolve("plugins/Wanted"));
        Files.writeString(folder.resolve("plugins/Wanted/config.yml"), yaml);
    }

    /**
     * Files.readString throws NoSuchFileException if the plugin never wrote this file.
     */
    private String bounties() throws Exception {
        return Files.readString(folder.resolve("plugins/Wanted/wantedPlayers.yml"));
    }

    @Test
    void enableWritesEveryDefaultAndNeedsAnEconomy() throws Exception {
        config("settings:\n  bounty-list-amount: 3\n");
        run("");
        String config = Files.readString(folder.resolve("plugins/Wanted/config.yml"));
        // Counts full lines indented by exactly two spaces with a lower-case, dash-joined key,
        // i.e. entries one level under a section; 22 must be there, with the given
        // bounty-list-amount of 3 kept.
        assertEquals(22, config.lines().filter(line -> line.matches(" {2}[a-z-]+: .*")).count());
        assertTrue(config.contains("bounty-list-amount: 3") && config.contains("broadcast-bounty: true"));
        assertEquals("""
                [SEVERE] [Wanted] Disabled due to no Vault dependency found!
                [alice] Unknown command: /bounty
                """, run(false, "join alice\ncmd alice bounty list"));
    }

    @Test
    void addTakesTheMoneyStoresAndAddsUp() throws Exception {
        String out = run("""
                join alice 100
                join bob
                cmd alice bounty add bob 30
                cmd alice bounty add bob 20
                balance alice
                """);
        // Adds of 30 and 20 by the same player sum to 50 on bob and take alice from 100 to 50; the
        // broadcast follows because broadcast-bounty is true by default.
        assertTrue(out.contains("[alice] The bounty of player bob is now 50.0.\n"
                + "[broadcast] The player alice has added a bounty on bob! New Bounty: 50.0$\n[balance] alice 50.0"));
        assertTrue(bounties().contains(": 50.0"));
    }

    @Test
    void addRefusesBadBountiesStrangersAndTooLittleMoney() throws Exception {
        // With broadcasts off, the whole output can be compared exactly.
        config("settings:\n  broadcast-bounty: false\n");
        // alice starts with 10: abc and -5 are refused, carol never joined, 50 is more than 10,
        // and only the add of 5 passes, leaving 10 - 5 = 5, so refused adds cost nothing.
        assertEquals("""
                [alice] The bounty must be a positive numerical value!
                [alice] The bounty must be a positive numerical value!
                [alice] The player carol has never played on this server before!
                [alice] You dont have enough money for this bounty!
                [alice] The bounty of player bob is now 5.0.
                [balance] alice 5.0
                """, run("""
                join alice 10
                join bob
                cmd alice bounty add bob abc
                cmd alice bounty add bob -5
                cmd alice bounty add carol 5
                cmd alice bounty add bob 50
                cmd alice bounty add bob 5
                balance alice
                """));
    }

    @Test
    void getAddsUpEveryonesBounty() throws Exception {
        String out = run("""
                join alice 100
                join carol 100
                join bob
                cmd alice bounty add bob 30
                cmd carol bounty add bob 20
                cmd bob bounty get bob
                cmd bob bounty get nobody
                """);
        // bob's total is alice's 30 plus carol's 20; nobody never joined, so it counts as never
        // having played.
        assertTrue(out.endsWith("[bob] The total bounty of player bob is 50.0.\n"
                + "[bob] The player nobody has never played on this server before!\n"));
    }

    @Test
    void removeRefundsOnlyYourOwnBounty() throws Exception {
        config("settings:\n  money-percentage-on-remove: 50\n  broadcast-bounty: false\n");
        String out = run("""
                join alice 100
                join carol 100
                join bob
                cmd alice bounty add bob 40
                cmd carol bounty add bob 10
                cmd alice bounty remove bob
                cmd alice bounty remove bob
                cmd alice bounty get bob
                cmd carol bounty remove bob
                cmd carol bounty remove bob
                balance alice
                """);
        // With a 50% refund alice gets 20 of her 40 back and ends at 100 - 40 + 20 = 80, while
        // carol's 10 stays on bob until she removes it for 5; a second remove by the same player
        // finds no bounty of theirs.
        assertTrue(out.endsWith("""
                [alice] You removed the bounty of player bob. You got 20.0$ back.
                [alice] The player bob has no bounty!
                [alice] The total bounty of player bob is 10.0.
                [carol] You removed the bounty of player bob. You got 5.0$ back.
                [carol] The player bob has no bounty!
                [balance] alice 80.0
                """));
        // Once both bounties are removed, the file holds an empty YAML map.
        assertEquals("{}\n", bounties());
    }

    @Test
    void listShowsTheHighestUpToTheSetAmount() throws Exception {
        config("settings:\n  bounty-list-amount: 2\n  broadcast-bounty: false\n");
        String out = run("""
                join alice 100
                join bob
                join carol
                join dave
                cmd alice bounty list
                cmd alice bounty add bob 10
                cmd alice bounty add carol 30
                cmd alice bounty add dave 20
                cmd alice bounty list
                """);
        assertTrue(out.startsWith("[alice] No player has a bounty!\n"));
        // Of 10, 30 and 20 with a list amount of 2, the highest two are listed in falling order
        // and bob's 10 is left out.
        assertTrue(out.endsWith("""
                [alice] The top bounties are listed below:
                [alice] 1 carol - 30.0
                [alice] 2 dave - 20.0
                """));
    }

    @Test
    void deathPaysTheKillerTheBounty() throws Exception {
        String out = run("""
                join alice 100
                join bob
                join dave
                cmd alice bounty add bob 50
                kill bob
                kill bob dave
                balance dave
                """);
        // the death with no killer sends nothing and leaves the bounty
        assertTrue(out.endsWith("New Bounty: 50.0$\n[dave] You killed bob and got his bounty: 50.0$.\n[balance] dave 50.0\n"));
        // dave joined with no balance, so his 50.0 is exactly the bounty, and the paid bounty is
        // gone from the file.
        assertEquals("{}\n", bounties());
    }

    @Test
    void deathMovesAShareOfMoneyWhenSet() throws Exception {
        config("settings:\n  get-player-money-on-death: true\n");
        // bob has no bounty, so only money moves: 20% of bob's 100 is 20, giving dave 10 + 20 = 30
        // and bob 100 - 20 = 80.
        assertEquals("""
                [dave] You killed bob and got 20% of his money. New balance: 30.0 (+20.0)
                [bob] dave  kill you and got 20% of your money. New balance: 80.0 (-20.0)
                """, run("join bob 100\njoin dave 10\nkill bob dave"));
    }

    @Test
    void repliesFollowPermissionsAndSender() throws Exception {
        String[] subcommands = {"get", "remove", "add"};
        StringBuilder lines = new StringBuilder("join alice\ncmd console bounty list\ncmd alice bounty foo\n"
                + "cmd alice bounty foo bob\ncmd alice bounty foo bob 5\ncmd alice bounty add bob 5 6\n");
        // Bit i of mask grants subcommands[i] (get bit 0, remove bit 1, add bit 2), so counting
        // down from 7 to 0 walks the usage lines from all three to none; e.g. mask 5 grants get
        // and add.
        for (int mask = 7; mask >= 0; mask--) {
            for (int i = 0; i < 3; i++) {
                lines.append("perm alice wanted.bounty.").append(subcommands[i]).append((mask >> i & 1) == 1 ? " true\n" : " false\n");
            }
            lines.append("cmd alice bounty\n");
        }
        // Mask 0 gave the first of the five denied replies; these four commands, run after list is
        // also forbidden, give the rest.
        lines.append("perm alice wanted.bounty.list false\ncmd alice bounty list\ncmd alice bounty get bob\n"
                + "cmd alice bounty remove bob\ncmd alice bounty add bob 5\n");
        String all = "[alice] Usage: /bounty get/remove/add <player> (bounty)\n";
        String denied = "[alice] You are not allowed to execute this command!\n";
        // The five full usage lines are the four malformed commands, sent before any perm line,
        // plus mask 7.
        assertEquals("[console] Only players are allowed to execute this command!\n" + all.repeat(5) + """
                [alice] Usage: /bounty remove/add <player> (bounty)
                [alice] Usage: /bounty get/add <player> <bounty>
                [alice] Usage: /bounty add <player> <bounty>
                [alice] Usage: /bounty get/remove <player>
                [alice] Usage: /bounty remove <player>
                [alice] Usage: /bounty get <player>
                """ + denied.repeat(5), run(lines.toString()));
    }

    @Test
    void tabSuggestsWhatMayBeTyped() throws Exception {
        assertEquals("""
                [tab] add, get, list, remove
                [tab] remove
                [tab] bob
                [tab] 12
                [tab] Invalid argument
                [tab] Invalid argument
                """, run("""
                join alice
                join bob
                tab alice bounty\s
                tab alice bounty r
                tab alice bounty add b
                tab alice bounty add bob 12
                tab alice bounty add bob x
                perm alice wanted.bounty.remove false
                tab alice bounty r
                """));
    }
}
