package com.JalveTix.TradeAds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives TradeAds as the stand-in server loads it: onEnable on a fresh data folder, console lines
 * for players' commands and for ticks, and what they are sent, what is broadcast and config.yml.
 */
class TradeAdsTest {
	/**
	 * JUnit makes a new empty folder for each test, and the server puts the plugin's data folder,
	 * TradeAds, inside it, so saved settings and adverts don't carry over between tests.
	 */
	@TempDir
	File plugins;
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;
	JavaPlugin plugin;

	@BeforeEach
	void enable() throws Exception {
		// Constructing the server also makes it Bukkit's static server, which the stubs reach
		// through Bukkit.getServer; autoflush puts each printed line in the buffer at once.
		server = new Server(new PrintStream(out, true, StandardCharsets.UTF_8));
		// Loads the main class that plugin.yml names, gives it the data folder plugins/TradeAds
		// and calls onEnable; the returned plugin lets a test call onCommand directly.
		plugin = server.enable(plugins);
	}

	// What the console shows for these lines
	String run(String... lines) {
		// Clearing first drops earlier output, including what onEnable logged, so asserts see only
		// these lines.
		out.reset();
		for (String line : lines)
			server.dispatch(line);
		return out.toString(StandardCharsets.UTF_8);
	}

	// The lines of config.yml
	List<String> config() throws IOException {
		return Files.readAllLines(new File(plugins, "TradeAds/config.yml").toPath());
	}

	@Test
	void enableWritesConfigAndCreatesAdsTable() throws Exception {
		// Nothing has reset the buffer since enable, so the enable log line is still in it.
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("[log INFO] TradeAds enabled"));
		assertTrue(config().contains("Interval: 5"));
		// Querying the table directly shows it exists, since executeQuery throws on a missing
		// table, and next() being false shows it starts empty.
		try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(plugins, "TradeAds/TradeAds.db"))) {
			assertFalse(db.createStatement().executeQuery("SELECT * FROM Ads").next());
		}
	}

	@Test
	void disableLogs() {
		out.reset();
		server.disable();
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("[log INFO] TradeAds disabled"));
	}

	@Test
	void helpShowsSettingsAndAdminLinesOnlyToOperators() {
		String help = run("Steve /tradeads");
		// Steve isn't an operator, and permissions that default to op are denied to him, so the
		// operator-only settings lines are absent.
		assertTrue(help.contains("every §a5 minutes") && help.contains("display §a10 times"));
		assertFalse(help.contains("Current probability"));
		// An unknown subcommand such as foo still gets the help.
		assertTrue(run("op Admin", "Admin /tradeads foo").contains("[Admin] §fCurrent probability: §a10.0%"));
	}

	@Test
	void sell() {
		assertTrue(run("Steve /tradeads sell Iron").contains("[Steve] §aYour advert was added!"));
		assertTrue(run("Steve /tradeads show").contains("Offering: Iron  - Want: nothing"));
	}

	@Test
	void buyThenSellFillOneAdvert() {
		assertTrue(run("Steve /tradeads buy Gold").contains("[Steve] §aYour advert was added!"));
		run("Steve /tradeads sell Iron");
		// Sell after buy fills the empty side of the same advert instead of adding a second one.
		assertTrue(run("Steve /tradeads show").contains("Offering: Iron  - Want: Gold "));
	}

	@Test
	void show() {
		assertTrue(run("Steve /tradeads show").contains("[Steve] §3[TradeAds] §f You don't currently have an advert listed"));
		run("Steve /tradeads sell Iron");
		assertTrue(run("Steve /tradeads show").contains("Your advert will show 10 more times"));
	}

	@Test
	void delete() {
		run("Steve /tradeads sell Iron");
		assertTrue(run("Steve /tradeads delete").contains("[Steve] §aYour advert was removed!"));
		assertTrue(run("Steve /tradeads show").contains("You don't currently have an advert listed"));
	}

	@Test
	void listKeepsQuotesAndMarksEmptySides() {
		assertTrue(run("Steve /tradeads list").contains("There are no adverts!"));
		// The server splits lines on whitespace, so Steve's Sword arrives as two arguments; the
		// list shows them joined again with the apostrophe intact.
		run("Steve /tradeads sell Steve's Sword", "Alex /tradeads buy Gold");
		String list = run("Steve /tradeads list");
		assertTrue(list.contains("ID: [1] §6Steve§b Offering: §fSteve's Sword §d Wants: §fNot specified"));
		assertTrue(list.contains("ID: [2] §6Alex§b Offering: §fNot specified§d Wants: §fGold"));
	}

	@Test
	void searchMatchesBothSidesWhateverTheCase() {
		run("Steve /tradeads sell Iron Ore", "Alex /tradeads buy iron bars", "Bob /tradeads sell Gold");
		// IRON matches Steve's offer and Alex's want whatever the case; Bob's Gold doesn't match.
		String found = run("Bob /tradeads search IRON");
		assertTrue(found.contains("§6Steve") && found.contains("§6Alex"));
		assertFalse(found.contains("§6Bob"));
	}

	@Test
	void intervalBelowOneIsOneAndSetsTheBroadcastTimer() throws IOException {
		assertTrue(run("op Admin", "Admin /tradeads interval 0").contains("Interval set to 1 minutes"));
		assertTrue(config().contains("Interval: 1"));
		run("Admin /tradeads interval 2", "Admin /tradeads probability 0", "Steve /tradeads sell Iron");
		// One tick is too soon for a broadcast, and the next 1200 ticks (a minute at 20 ticks a
		// second) bring one; probability 0 makes it Steve's advert and not the standard message.
		assertFalse(run("tick 1").contains("[broadcast]"));
		assertTrue(run("tick 1200").contains("[broadcast] §3[TradeAds] §fSteve is offering Iron"));
	}

	@Test
	void impressions() throws IOException {
		assertTrue(run("op Admin", "Admin /tradeads impressions 3").contains("MaxImpressions set to 3"));
		assertTrue(config().contains("MaxImpressions: 3"));
		run("Steve /tradeads sell Iron");
		assertTrue(run("Steve /tradeads show").contains("will show 3 more times"));
	}

	@Test
	void admindelOfAnIdThatIsAndIsNotThere() {
		run("Steve /tradeads sell Iron", "op Admin");
		assertTrue(run("Admin /tradeads admindel 1").contains("[Admin] [TradeAds]§a Advert deleted"));
		assertTrue(run("Admin /tradeads admindel 1").contains("Advert wasn't found"));
		assertTrue(run("Steve /tradeads list").contains("There are no adverts!"));
	}

	@Test
	void prefixIsSavedUntranslated() throws IOException {
		assertTrue(run("op Admin", "Admin /tradeads prefix &2[Ads] &f").contains("Broadcast now looks like: §2[Ads] §fThe broadcast"));
		// The & form is kept; SnakeYAML quotes it because a plain value beginning with & would be
		// read as a YAML anchor.
		assertTrue(config().contains("Prefix: '&2[Ads] &f'"));
		assertTrue(run("Admin /tradeads probability 100", "Admin /tradeads interval 1", "tick 1").contains("[broadcast] §2[Ads] §fAdvertise here"));
	}

	@Test
	void probabilityIsClampedAndChoosesTheStandardMessage() throws IOException {
		run("Steve /tradeads sell Iron", "op Admin", "Admin /tradeads interval 1");
		// -3 is clamped to 0.0 and 150 to 100.0, so the upper bound is what ends up saved.
		assertTrue(run("Admin /tradeads probability -3").contains("Standard Message Probability set to 0.0"));
		assertTrue(run("Admin /tradeads probability 150").contains("Standard Message Probability set to 100.0"));
		assertTrue(config().contains("StandardMessageProbability: 100.0"));
		String broadcast = run("tick 1");
		// At 100 the standard message wins even though Steve has an advert.
		assertTrue(broadcast.contains("Advertise here for trading!") && !broadcast.contains("is offering"));
	}

	@Test
	void randomToggles() throws IOException {
		run("Steve /tradeads sell Iron", "op Admin", "Admin /tradeads interval 1", "Admin /tradeads probability 0");
		assertTrue(run("Admin /tradeads random").contains("RandomBroadcast set to true"));
		assertTrue(config().contains("RandomBroadcast: true"));
		assertTrue(run("tick 1").contains("Steve is offering Iron"));
	}

	@Test
	void henableWithoutHerochatKeepsBroadcastingServerWide() throws IOException {
		run("op Admin", "Admin /tradeads sell Iron", "Admin /tradeads interval 1", "Admin /tradeads probability 0");
		// No Herochat is registered on this server, so henable sets the flag, finds Herochat
		// missing and turns support off again; broadcasts stay server-wide.
		String said = run("Admin /tradeads henable");
		assertTrue(said.contains("Herochat active set to true") && said.contains("Disabling Herochat support"));
		assertTrue(config().contains("HerochatEnabled: false"));
		assertTrue(run("tick 1").contains("[broadcast] §3[TradeAds] §fAdmin is offering Iron"));
	}

	@Test
	void hchannel() throws IOException {
		assertTrue(run("op Admin", "Admin /tradeads hchannel Market").contains("Broadcasts will be sent to channel: Market"));
		assertTrue(config().contains("HerochatChannel: Market"));
	}

	@Test
	void broadcastPicksFewestImpressionsAndExpiresAdverts() {
		run("op Admin", "Admin /tradeads interval 1", "Admin /tradeads probability 0", "Admin /tradeads impressions 2",
				"Steve /tradeads sell Iron", "Alex /tradeads sell Gold");
		// Both adverts start at 0 showings and Steve's is shown; he then has 1 of his 2 left.
		assertTrue(run("tick 1").contains("Steve is offering Iron"));
		assertTrue(run("Steve /tradeads show").contains("will show 1 more times"));
		// Alex's advert now has the fewest showings, 0 against Steve's 1.
		assertTrue(run("tick 1200").contains("Alex is offering Gold"));
		// This is Steve's second showing, reaching MaxImpressions 2, so the next show finds his
		// advert gone.
		assertTrue(run("tick 1200").contains("Steve is offering Iron"));
		assertTrue(run("Steve /tradeads show").contains("You don't currently have an advert listed"));
	}

	@Test
	void broadcastWithNoAdvertsIsTheStandardMessage() {
		run("op Admin", "Admin /tradeads interval 1", "Admin /tradeads probability 0");
		assertTrue(run("tick 1").contains("[broadcast] §3[TradeAds] §fAdvertise here for trading! Type§a /tradeads §fto get help"));
	}

	@Test
	void herochatChannelGetsAdvertsInItsColourAndIsNamedInTheStandardMessage() {
		server.runHerochat("Trade", "T", ChatColor.DARK_GREEN);
		run("op Admin", "Admin /tradeads interval 1", "Admin /tradeads probability 0", "Steve /tradeads sell Iron");
		String said = run("Admin /tradeads henable");
		assertTrue(said.contains("Herochat active set to true") && !said.contains("Disabling"));
		assertTrue(run("tick 1").contains("[channel Trade] §3[TradeAds] §f§2Steve is offering Iron"));
		// The standard message names the channel and gives its nick, lower-cased, to join it.
		assertTrue(run("Admin /tradeads probability 100", "tick 1200").contains("join the 'Trade' channel by typing /ch t"));
	}

	@Test
	void refusals() {
		// The console holds every permission, yet sell from it prints only the usage line, which
		// the server shows when onCommand returns false.
		assertEquals("[console] /tradeads [sell|buy <ITEM>|show|delete|list|search <TERM>]\n", run("/tradeads sell Iron"));
		assertTrue(run("Steve /tradeads interval 1").contains("[Steve] §cSorry, you don't have permission for that command"));
		List<String> sent = new ArrayList<>();
		// A player denied every permission; calling onCommand directly lands its messages in sent
		// instead of on the console.
		Player withoutUse = new Player() {
			public String getName() {
				return "Guest";
			}

			public boolean hasPermission(String name) {
				return false;
			}

			public void sendMessage(String message) {
				sent.add(message);
			}
		};
		assertFalse(plugin.onCommand(withoutUse, new Command(""), "tradeads", new String[] {"sell", "Iron"}));
		assertEquals(List.of("§cSorry, you don't have permission for that command"), sent);
		// The refused sell added no advert.
		assertTrue(run("Steve /tradeads list").contains("There are no adverts!"));
	}

	@Test
	void settingsAreReadBackOnTheNextEnable() throws Exception {
		server.runHerochat("Trade", "T", ChatColor.DARK_GREEN);
		run("op Admin", "Admin /tradeads interval 3", "Admin /tradeads henable");
		server.disable();
		// A second server on the same buffer and folder, this time without Herochat; its
		// constructor replaces Bukkit's static server.
		server = new Server(new PrintStream(out, true, StandardCharsets.UTF_8));
		out.reset();
		server.enable(plugins);
		// HerochatEnabled was read back as true, but no Herochat is registered now.
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("[log WARNING] Herochat is set enabled but not running"));
		assertTrue(run("Steve /tradeads").contains("every §a3 minutes"));
	}
}
