/*
 * A Bukkit plugin that lets each player keep one trade advert, holding a sell item and/or a buy
 * item, in an SQLite table, and feeds its broadcast settings to a Broadcaster timer task. onEnable
 * loads the config, checks for Herochat, schedules the Broadcaster, pushes every setting to it and
 * creates the Ads table. onCommand dispatches /tradeads subcommands on args[0]. Setting changes go
 * through the Set* methods, which write the config, save it and push the new value to the
 * Broadcaster, so config, fields and Broadcaster stay in step. Each database method puts a fresh
 * SQLite object in the shared sql field, opens it, runs queries built from escaped strings, and
 * closes it.
 */
package com.JalveTix.TradeAds;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Logger;

import lib.PatPeter.SQLibrary.Database;
import lib.PatPeter.SQLibrary.SQLite;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class main extends JavaPlugin {
	
        /**
         * Server-wide logger taken from Bukkit in onEnable; the database objects also log through
         * it with a "[TradeAds] " prefix.
         */
        Logger logTradeAdsLogger;
        /**
         * Broadcast interval in minutes, from the "Interval" key; it is handed to the Broadcaster
         * as its counter threshold and shown in the help text.
         */
        int intTradeInterval;
        /**
         * Prefix with '&' colour codes already translated, used at the start of chat lines this
         * class sends; the raw '&' form lives in the config.
         */
        public String strTradePrefix;
        Broadcaster TradeBroadcast;
        /**
         * Number of times an advert is shown before it expires; ShowAdvert subtracts the stored
         * impressions from it to report how many showings remain.
         */
        public int intMaxImpressions;
        /**
         * Percentage from 0 to 100; the probability command clamps it to that range, but the value
         * read at startup is used as it stands.
         */
        public double dblStandardMessageProbability;	
        /**
         * Mirrors the "RandomBroadcast" key; the random command flips it before persisting it.
         */
        private boolean fRandomBroadcast;
        /**
         * Can be false even when the config says true, because onEnable clears it for the session
         * when Herochat is not loaded.
         */
        private boolean fHerochatEnabled;
        private String strHerochatChannel;
        /**
         * Replaced by a new SQLite instance on every database call, so onDisable only sees the
         * most recently created one.
         */
        private Database sql;		// SQLite object
		
	public void onEnable() {
		logTradeAdsLogger = Bukkit.getLogger();
		logTradeAdsLogger.info("TradeAds enabled");
		// With copyDefaults set, keys missing from the saved config fall back to the bundled
		// defaults; saveDefaultConfig writes the bundled file only when none exists yet.
		getConfig().options().copyDefaults(true);
		getConfig().options().copyHeader(true);   
	        saveDefaultConfig();
		intTradeInterval = getConfig().getInt("Interval");
		intMaxImpressions = getConfig().getInt("MaxImpressions");
		dblStandardMessageProbability = getConfig().getDouble("StandardMessageProbability");
		strTradePrefix = getConfig().getString("Prefix");
		// Turns '&' codes into Minecraft colour codes, e.g. "&3[Ads] &f" becomes dark aqua "[Ads]
		// " followed by white text.
		strTradePrefix = ChatColor.translateAlternateColorCodes('&', strTradePrefix);
		fRandomBroadcast = getConfig().getBoolean("RandomBroadcast");
		fHerochatEnabled = getConfig().getBoolean("HerochatEnabled");
		strHerochatChannel = getConfig().getString("HerochatChannel");
		
		// If Herochat is requested but not loaded, support is turned off only in memory; the
		// config key stays true, so the check repeats on the next start.
		if(fHerochatEnabled){
                    Plugin hChat = getServer().getPluginManager().getPlugin("Herochat");
                    if (hChat == null) {
                        logTradeAdsLogger.warning("Herochat is set enabled but not running");
                        logTradeAdsLogger.info("Disabling Herochat support");
                        fHerochatEnabled = false;
                    }
                }
                
		TradeBroadcast = new Broadcaster(this);
        // The task starts with no delay and repeats every 1200 ticks (20 * 60), which is one
        // minute at the normal 20 ticks per second.
        TradeBroadcast.runTaskTimer(this, 0, 20 * 60);      
        TradeBroadcast.setTradePrefix(strTradePrefix);
        TradeBroadcast.SetCounterThreshold(intTradeInterval);
        // The Broadcaster gets the same data folder that the SQLite objects here use for
        // TradeAds.db.
        TradeBroadcast.setDatabasePath(getDataFolder().getAbsolutePath());
        TradeBroadcast.setMaxImpressions(intMaxImpressions);
        TradeBroadcast.setStandardMessageProbability(dblStandardMessageProbability);
        TradeBroadcast.setRandomBroadcast(fRandomBroadcast);
        TradeBroadcast.setHerochatChannel(strHerochatChannel);
        TradeBroadcast.setherochatEnabled(fHerochatEnabled);
                
		//Set up database
        sql = new SQLite(logTradeAdsLogger, "[TradeAds] ", getDataFolder().getAbsolutePath(), "TradeAds", ".db");	
		if(!(sql.isOpen())) {
			sql.open();
			try {
				// One row per player by convention of UpdateDatabase; sellitem and buyitem stay
				// NULL until set, and impressions starts at 0.
				sql.query("CREATE TABLE IF NOT EXISTS Ads (id INTEGER PRIMARY KEY, " +	//Item ID
						"playername VARCHAR(50)," +									//The player that owns the advert
						"sellitem VARCHAR(50)," +									//The sell item
						"buyitem VARCHAR(50)," + 									//The buy item
						"impressions INT)");										//The number of times the ad has been shown
				} catch (SQLException e) {
					e.printStackTrace();
				}
			// The connection is closed straight away; later database calls open their own.
			sql.close();  
		}
	}
	
	public void onDisable() {
		// Closes only the last SQLite object assigned to sql, if it is still open.
		if(sql.isOpen())
    		sql.close();	        
        logTradeAdsLogger.info("TradeAds disabled");
	}
	
	/**
	 * Expects a whole number of minutes; Integer.parseInt throws NumberFormatException on text
	 * such as "ten", before anything is saved.
	 */
	public void SetInterval(String NewInterval){

    	intTradeInterval = Integer.parseInt(NewInterval);
    	// Values below 1 are raised to 1, e.g. "0" or "-5" becomes a 1 minute interval.
    	if(intTradeInterval < 1)
    		intTradeInterval = 1;
    	getConfig().set("Interval", intTradeInterval);
    	saveConfig();
        // The Broadcaster is updated after the config save, so the new interval applies without a
        // restart.
        TradeBroadcast.SetCounterThreshold(intTradeInterval);
	}
	
	/**
	 * The caller has already updated fRandomBroadcast; this only persists the value and passes it
	 * on.
	 */
	public void SetRandomBroadcast(boolean RandomBroadcast){
	      
    	getConfig().set("RandomBroadcast", RandomBroadcast);
    	saveConfig();
        TradeBroadcast.setRandomBroadcast(RandomBroadcast);
	}
	
	/**
	 * Does not touch fHerochatEnabled or check that Herochat is loaded; onCommand does both around
	 * its calls.
	 */
	public void SetHerochatEnabled(boolean hEnable){
	      
    	getConfig().set("HerochatEnabled", hEnable);
    	saveConfig();
        TradeBroadcast.setherochatEnabled(hEnable);
	}
	
	public void SetStandardMessageProbability(String NewProbability){
    	dblStandardMessageProbability = Double.parseDouble(NewProbability);
    	// Clamps to 0..100, e.g. "150" becomes 100, "-3" becomes 0 and "26.2" is kept.
    	if(dblStandardMessageProbability < 0.0 )dblStandardMessageProbability = 0;
    	if(dblStandardMessageProbability > 100)dblStandardMessageProbability = 100;
    	
    	getConfig().set("StandardMessageProbability", dblStandardMessageProbability);
    	saveConfig();
    	TradeBroadcast.setStandardMessageProbability(dblStandardMessageProbability);
	}
	
	/**
	 * No range check is made here; any integer Integer.parseInt accepts is stored.
	 */
	public void SetMaxImpressions(String NewMaxImpressions){
    	intMaxImpressions = Integer.parseInt(NewMaxImpressions);
    	getConfig().set("MaxImpressions", intMaxImpressions);
    	saveConfig();
    	TradeBroadcast.setMaxImpressions(intMaxImpressions);
	}
	
	public void SetPrefix(String NewPrefix){
    	strTradePrefix = NewPrefix;
    	// The config and the Broadcaster receive the raw text with '&' codes; only afterwards is
    	// the local field translated for use in chat.
    	getConfig().set("Prefix", strTradePrefix);
    	saveConfig();
        TradeBroadcast.setTradePrefix(strTradePrefix);
        strTradePrefix = ChatColor.translateAlternateColorCodes('&', strTradePrefix);
	}
	
	public void SetChannel(String channel){
    	getConfig().set("HerochatChannel", channel);
    	saveConfig();
    	TradeBroadcast.setHerochatChannel(channel);
	}
	
	/**
	 * Only players are handled; any other sender gets false back with no message. Subcommands are
	 * tested with separate if blocks rather than else-if; each matched branch sets cmdIsGood, and
	 * when none matches the help text is shown.
	 */
	public boolean onCommand(CommandSender Sender, Command cmd, String commandLabel, String[] args) {

    	boolean cmdIsGood = false;
    	        
	    //If Sender is a player	    	
		if (Sender instanceof Player)
		{    
			Player thePlayer = (Player)Sender;
			// Only the exact label "tradeads" is handled, compared without regard to case.
			if (commandLabel.equalsIgnoreCase("tradeads"))
			{
				//Player has permission to use TradeAds commands
				if(thePlayer.hasPermission("tradeads.use"))
				{
					// With no arguments the whole block is skipped and cmdIsGood stays false,
					// which leads to the help text.
					if(args.length >= 1)
					{
						//Set broadcast interval in minutes
						if(args[0].equalsIgnoreCase("interval"))
						{
							if(thePlayer.hasPermission("tradeads.admin"))
					    	{
					    		// The minutes value is read from args[1]; the message reports the
					    		// field after SetInterval has clamped it.
					    		SetInterval(args[1]);
					    		thePlayer.sendMessage(ChatColor.AQUA + "[TradeAds]" + ChatColor.WHITE + " Interval set to " + intTradeInterval + " minutes");
					    		cmdIsGood = true;
					    	}
					    	else
					    	{
					    		thePlayer.sendMessage(ChatColor.RED + "Sorry, you don't have permission for that command");
					    		cmdIsGood = true;
					    	}
						}
						//Permanently delete an advert by id
						if(args[0].equalsIgnoreCase("admindel"))
						{
							if(thePlayer.hasPermission("tradeads.admin"))
					    	{
					    		// AdminDeleteAdvert gives false both when no row has that id and
					    		// when a query throws, so both cases show "wasn't found".
					    		if(AdminDeleteAdvert(args[1]))
					    		{
					    			thePlayer.sendMessage("[TradeAds]"+ ChatColor.GREEN + " Advert deleted");
					    		}
					    		else
					    		{
					    			thePlayer.sendMessage("[TradeAds]" + ChatColor.RED + " Advert wasn't found");
					    		}
					    		cmdIsGood = true;
					    	}
					    	else
					    	{
					    		thePlayer.sendMessage(ChatColor.RED + "Sorry, you don't have permission for that command");
					    		cmdIsGood = true;
					    	}
						}
						//Set the number of times an advert displays
						if(args[0].equalsIgnoreCase("impressions"))
						{
							if(thePlayer.hasPermission("tradeads.admin"))
					    	{
					    		SetMaxImpressions(args[1]);
					    		thePlayer.sendMessage(ChatColor.AQUA + "[TradeAds]" + ChatColor.WHITE + " MaxImpressions set to " + intMaxImpressions);
					    		cmdIsGood = true;
					    	}
					    	else
					    	{
					    		thePlayer.sendMessage(ChatColor.RED + "Sorry, you don't have permission for that command");
					    		cmdIsGood = true;
					    	}
						}
						//Change random broadcast setting (if true, a randomly selected ad will display after each interval
						//if false adverts display in order
						if(args[0].equalsIgnoreCase("random"))
						{
							if(thePlayer.hasPermission("tradeads.admin"))
					    	{
								// The field is flipped first, then persisted and passed to the
								// Broadcaster, so the reply shows the new state.
								fRandomBroadcast = !fRandomBroadcast;
					    		SetRandomBroadcast(fRandomBroadcast);
					    		thePlayer.sendMessage(ChatColor.AQUA + "[TradeAds]" + ChatColor.WHITE + " RandomBroadcast set to " + fRandomBroadcast);
					    		cmdIsGood = true;
					    	}
					    	else
					    	{
					    		thePlayer.sendMessage(ChatColor.RED + "Sorry, you don't have permission for that command");
					    		cmdIsGood = true;
					    	}
						}
						//Toggle sending broadcasts to the herochat channel
						if(args[0].equalsIgnoreCase("henable"))
						{
							if(thePlayer.hasPermission("tradeads.admin"))
					    	{
								// Flipped locally before the Herochat check below may flip it
								// back.
								fHerochatEnabled = !fHerochatEnabled;
					    		SetHerochatEnabled(fHerochatEnabled);
					    		thePlayer.sendMessage(ChatColor.AQUA + "[TradeAds]" + ChatColor.WHITE + " Herochat active set to " + fHerochatEnabled);
					    		
					    		if(fHerochatEnabled){
					                    Plugin hChat = getServer().getPluginManager().getPlugin("Herochat");
					                    // When Herochat is not loaded, the just-saved true is
					                    // overwritten with false in both the field and the config.
					                    if (hChat == null) {
					                        thePlayer.sendMessage(strTradePrefix + ChatColor.RED + "Herochat is set enabled but not running");
					                        thePlayer.sendMessage(strTradePrefix + ChatColor.RED + "Disabling Herochat support");
					                        fHerochatEnabled = false;
					                        SetHerochatEnabled(false);
					                    }
					            }
					    		
					    		cmdIsGood = true;
					    	}
					    	else
					    	{
					    		thePlayer.sendMessage(ChatColor.RED + "Sorry, you don't have permission for that command");
					    		cmdIsGood = true;
					    	}
						}
						//Change Herochannel
						if(args[0].equalsIgnoreCase("hchannel"))
						{
							if(thePlayer.hasPermission("tradeads.admin"))
					    	{
								// Only the first word after "hchannel" is used as the channel
								// name.
								strHerochatChannel = args[1];
					    		SetChannel(strHerochatChannel);
					    		thePlayer.sendMessage(ChatColor.AQUA + "[TradeAds]" + ChatColor.WHITE + " Broadcasts will be sent to channel: " + strHerochatChannel);
					    		cmdIsGood = true;
					    	}
					    	else
					    	{
					    		thePlayer.sendMessage(ChatColor.RED + "Sorry, you don't have permission for that command");
					    		cmdIsGood = true;
					    	}
						}
						//Set probability of the Standard message (eg come buy this server!) displaying
						if(args[0].equalsIgnoreCase("probability"))
						{
							if(thePlayer.hasPermission("tradeads.admin"))
					    	{
					    		// The reply reads the field after SetStandardMessageProbability
					    		// has clamped it, e.g. input "120" replies 100.0.
					    		SetStandardMessageProbability(args[1]);
					    		thePlayer.sendMessage(ChatColor.AQUA + "[TradeAds]" + ChatColor.WHITE + " Standard Message Probability set to " + dblStandardMessageProbability);
					    		cmdIsGood = true;
					    	}
					    	else
					    	{
					    		thePlayer.sendMessage(ChatColor.RED + "Sorry, you don't have permission for that command");
					    		cmdIsGood = true;
					    	}
						}
						//Set the broadcast prefix
						if(args[0].equalsIgnoreCase("prefix"))
						{
							if(thePlayer.hasPermission("tradeads.admin"))
					    	{
					    		// All words after "prefix" are joined with single spaces, e.g.
					    		// "/tradeads prefix &3[Adverts!] &f" gives "&3[Adverts!] &f".
					    		strTradePrefix = "";
					    		for(int i = 1; i < args.length; i++) {
					    			strTradePrefix = strTradePrefix + args[i] + " ";
						    	}
					    		strTradePrefix = strTradePrefix.trim(); //Remove the trailing space on the last term
					    				    		
					    		SetPrefix(strTradePrefix);
					    		// strTradePrefix has been colour-translated inside SetPrefix by
					    		// this point, so the preview shows the real colours.
					    		thePlayer.sendMessage(ChatColor.AQUA + "[TradeAds] Broadcast now looks like: " + strTradePrefix + "The broadcast will be this colour");
					    		cmdIsGood = true;
					    	}
					    	else
					    	{
					    		thePlayer.sendMessage(ChatColor.RED + "Sorry, you don't have permission for that command");
					    		cmdIsGood = true;
					    	}
						}
						//Make a new sell advert
						if(args[0].equalsIgnoreCase("sell"))
						{
						    // Joining leaves a trailing space, so "sell Iron" stores "Iron " with
						    // the space kept.
						    String Item = ""; 
						    
						    for(int i = 1; i < args.length; i++) {
						        Item = Item + args[i] + " ";
						    }

						    // Cut to 49 characters to fit the VARCHAR(50) column, e.g. a 60
						    // character item keeps its first 49.
						    if(Item.length() > 49)
						      Item = Item.substring(0, 49);
						    
						    // Any player may post; this path needs only tradeads.use, not
						    // tradeads.admin.
						    if(UpdateDatabase(thePlayer.getName(), Item, "Sell"))
						    {
						    	thePlayer.sendMessage(ChatColor.GREEN + "Your advert was added!");
						    }
						    else
						    {
						    	thePlayer.sendMessage(ChatColor.RED + "Something went wrong. Your advert was not added!");
						    }
						    cmdIsGood = true;
						}
					
						//Make a new buy ad
						if(args[0].equalsIgnoreCase("buy"))
						{
						    String Item = ""; 
						    
						    for(int i = 1; i < args.length; i++) {
						        Item = Item + args[i] + " ";
						    }

						    if(Item.length() > 49)Item = Item.substring(0, 49);
						    
						    if(UpdateDatabase(thePlayer.getName(), Item, "Buy"))
						        thePlayer.sendMessage(ChatColor.GREEN + "Your advert was added!");
						    else
			            	    thePlayer.sendMessage(ChatColor.RED + "Something went wrong. Your advert was not added!");
						    
						    cmdIsGood = true;
						}
						
						//Search for a term in the sell and buy items
						if(args[0].equalsIgnoreCase("search"))
						{
						    // The trailing space from joining is removed inside SearchAdverts, not
						    // here, so the echoed term still ends with a space.
						    String Search = ""; 
						    
						    for(int i = 1; i < args.length; i++) {
						        Search = Search + args[i] + " ";
						    }
						    
						    thePlayer.sendMessage(strTradePrefix + ChatColor.WHITE + "Displaying adverts containing: " + ChatColor.GREEN + Search);
						    SearchAdverts(thePlayer, Search);
						    
						    cmdIsGood = true;
						}
						
						//Delete player's advert
						if(args[0].equalsIgnoreCase("delete"))
						{
						    // Removes the player's whole row, both the sell item and the buy item.
						    if(DeleteAdvert(thePlayer.getName()))
						    	thePlayer.sendMessage(ChatColor.GREEN + "Your advert was removed!");
						    else
			            	    thePlayer.sendMessage(ChatColor.RED + "Something went wrong. Your advert could not be removed!");
						    
						    cmdIsGood = true;
						}
						
						//Show the player their advert
						if(args[0].equalsIgnoreCase("show"))
						{
							// ShowAdvert returns a single ready-made line, including the
							// not-listed case.
							thePlayer.sendMessage(ShowAdvert(thePlayer.getName()));
							cmdIsGood = true;
						}
						
						//List all adverts
						if(args[0].equalsIgnoreCase("list"))
						{
							ListAdverts(thePlayer);
							cmdIsGood = true;
						}
	    							    					    				    				
					}//End if(args.length >= 1)
					
					// Reached for an unknown subcommand or for no arguments; the settings section
					// below is shown only to holders of tradeads.admin.
					if (!cmdIsGood)
				    {
				    	thePlayer.sendMessage(ChatColor.YELLOW + "================================================");
				    	thePlayer.sendMessage(ChatColor.YELLOW + "TradeAds v1.0 by Example_Maker");
				    	thePlayer.sendMessage(ChatColor.YELLOW + "================================================");
				    	thePlayer.sendMessage(ChatColor.AQUA +"[TradeAds] " + ChatColor.WHITE + "Advertise to trade goods. A random trade advert will be broadcast every " + ChatColor.GREEN + intTradeInterval + " minutes");
				    	thePlayer.sendMessage(ChatColor.AQUA +"[TradeAds] " + ChatColor.WHITE + "Adverts will display " + ChatColor.GREEN + intMaxImpressions + " times" + ChatColor.WHITE + " then expire"); 
				    	thePlayer.sendMessage(ChatColor.YELLOW + "================================================");
				    	thePlayer.sendMessage(ChatColor.YELLOW + "Use the following commands to advertise:");
				    	thePlayer.sendMessage(ChatColor.YELLOW + "================================================");
				    	
				    	thePlayer.sendMessage(ChatColor.GREEN + "/tradeads sell <ITEM>" + ChatColor.WHITE + " if you have a surplus you want to get rid of");
				    	thePlayer.sendMessage(ChatColor.GREEN + "/tradeads buy <ITEM>" + ChatColor.WHITE + " if there's something you need");
				    	thePlayer.sendMessage(ChatColor.WHITE + "You can use any text for <ITEM>");
				    	thePlayer.sendMessage(ChatColor.AQUA + "For example: " + ChatColor.GREEN + "/tradeads sell Iron, /tradeads buy Enchanted Books");
				    	thePlayer.sendMessage(ChatColor.GREEN + "/tradeads show" + ChatColor.WHITE + " view your advert");
				    	thePlayer.sendMessage(ChatColor.GREEN + "/tradeads delete" + ChatColor.WHITE + " delete your advert");
				    	thePlayer.sendMessage(ChatColor.GREEN + "/tradeads list" + ChatColor.WHITE + " show all adverts");
				    	thePlayer.sendMessage(ChatColor.GREEN + "/tradeads search <SEARCH TERM>" + ChatColor.WHITE + " search adverts for your search term");
	
				        if (thePlayer.hasPermission("tradeads.admin"))
				        {
				        	thePlayer.sendMessage(ChatColor.YELLOW + "================================================");
				        	thePlayer.sendMessage(ChatColor.YELLOW + "Use the following commands to change settings:");
				        	thePlayer.sendMessage(ChatColor.YELLOW + "================================================");
				        	thePlayer.sendMessage(ChatColor.GREEN + "/tradeads interval <MINUTES>" + ChatColor.WHITE + " to change broadcast timer");
				        	thePlayer.sendMessage(ChatColor.AQUA + "For example: " + ChatColor.GREEN + " /tradeads interval 10");
				        	thePlayer.sendMessage(ChatColor.GREEN + "/tradeads impressions <N>" + ChatColor.WHITE + " to change maximum impressions");
				        	thePlayer.sendMessage(ChatColor.AQUA + "For example: " + ChatColor.GREEN + " /tradeads impressions 10");
				        	thePlayer.sendMessage(ChatColor.GREEN + "/tradeads admindel <ID>" + ChatColor.WHITE + " to delete an advert");
				        	thePlayer.sendMessage(ChatColor.GREEN + "/tradeads prefix <PREFIX>" + ChatColor.WHITE + " to change broadcast prefix");
				        	thePlayer.sendMessage(ChatColor.AQUA + "For example: " + ChatColor.GREEN + " /tradeads prefix &3[Adverts!] &f");
				        	thePlayer.sendMessage(ChatColor.GREEN + "/tradeads probability <PERCENTAGE>" + ChatColor.WHITE + " to change probability of a standard message displaying instead of an advert");
				        	thePlayer.sendMessage(ChatColor.AQUA + "For example: " + ChatColor.GREEN + " /tradeads probability 26.2");
				        	thePlayer.sendMessage(ChatColor.WHITE + "Current probability: " + ChatColor.GREEN + dblStandardMessageProbability + "%");
				        	thePlayer.sendMessage(ChatColor.GREEN + "/tradeads random"+ ChatColor.WHITE + " toggle random or ordered advert selection");
				        	thePlayer.sendMessage(ChatColor.AQUA + "Current random setting: " + ChatColor.GREEN + fRandomBroadcast);
				        	thePlayer.sendMessage(ChatColor.GREEN + "/tradeads henable"+ ChatColor.WHITE + " toggle Herochat enable");
				        	thePlayer.sendMessage(ChatColor.AQUA + "Current Herochat setting: " + ChatColor.GREEN + fHerochatEnabled);
				        	thePlayer.sendMessage(ChatColor.GREEN + "/tradeads hchannel"+ ChatColor.WHITE + " Set the Herochat channel to use for broadcasts");
				        	thePlayer.sendMessage(ChatColor.AQUA + "Current Herochat channel: " + ChatColor.GREEN + strHerochatChannel);
				        }
				     }//End if (!cmdIsGood)
											    
				} // End if(thePlayer.hasPermission(
				else
				{			
				   	 thePlayer.sendMessage(ChatColor.RED + "Sorry, you don't have permission for that command");				 				    	 
				}	
			}
		}
	// Stays false for non-players, for players lacking tradeads.use and for unmatched subcommands,
	// which Bukkit treats as a failed command.
	return cmdIsGood;
	}
	
	//Double single quotes so the text can sit inside an SQL string literal
	private static String escapeSql(String text)
	{
		// For example, Steve's sword becomes Steve''s sword, which SQLite reads back as the
		// original text.
		return text.replace("'", "''");
	}
	
	//Insert/update new advert into db
	public boolean UpdateDatabase(String PlayerName, String Item, String BuyOrSell)
	{
		
		ResultSet rs;
		boolean ResultSuccess = false;

		// Overwrites the shared sql field, so onDisable later sees this instance.
		sql = new SQLite(logTradeAdsLogger, "[TradeAds] ", getDataFolder().getAbsolutePath(), "TradeAds", ".db");	
		if(BuyOrSell.equalsIgnoreCase("Buy"))
		{
			if(!(sql.isOpen())) {
				sql.open();
				try {
					rs =  sql.query("SELECT * FROM Ads WHERE playername ='" + escapeSql(PlayerName) + "'");
					// No row for this player yet, so a new one is inserted instead of updated.
					if(!(rs.next()))
					{
						//Add the new ad to the db table
						try {
							// sellitem is left NULL here, which ShowAdvert and ListAdverts display
							// as "nothing" or "Not specified".
							sql.query("INSERT INTO Ads(playername, buyitem, impressions) VALUES('" + escapeSql(PlayerName) + "', '" + escapeSql(Item) + "', 0)");
							ResultSuccess = true;
						} catch (SQLException e) {
							e.printStackTrace();
						}
						sql.close();
						rs.close();
					}
					else
					{
						//Update existing ad buyitem
						try {
							// Only buyitem changes; an existing sell item and the impressions
							// count are kept.
							sql.query("UPDATE Ads SET buyitem='" + escapeSql(Item) + "' WHERE playername='" + escapeSql(PlayerName) + "'");
							ResultSuccess = true;
						} catch (SQLException e) {
							e.printStackTrace();
						}
						sql.close();
						rs.close();
					}
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				// Also closes the connection when the SELECT itself threw and the inner close
				// calls were never reached.
				sql.close();
			}
		}
		else
		{
			if(!(sql.isOpen())) {
				sql.open();
				try {
					rs =  sql.query("SELECT * FROM Ads WHERE playername ='" + escapeSql(PlayerName) + "'");
					// Same lookup as the buy path; from here only the column written differs.
					if(!(rs.next()))
					{
						//Add the new ad to the db table
						try {
							sql.query("INSERT INTO Ads(playername, sellitem, impressions) VALUES('" + escapeSql(PlayerName) + "', '" + escapeSql(Item) + "',0)");
							ResultSuccess = true;
						} catch (SQLException e) {
							e.printStackTrace();
						}
						sql.close();
						rs.close();
					}
					else
					{
						//Update existing ad sellitem
						try {
							// Posting a new sell item does not reset impressions.
							sql.query("UPDATE Ads SET sellitem='" + escapeSql(Item) + "' WHERE playername='" + escapeSql(PlayerName) + "'");
							ResultSuccess = true;
						} catch (SQLException e) {
							e.printStackTrace();
						}
						sql.close();
						rs.close();
					}
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				sql.close();
			}
		}
		
		return ResultSuccess;
	}
	

	//Delete the player's advert
	public boolean DeleteAdvert(String PlayerName)
	{
		// True once the DELETE runs without throwing; false if it throws.
		boolean Result = false;
		sql = new SQLite(logTradeAdsLogger, "[TradeAds] ", getDataFolder().getAbsolutePath(), "TradeAds", ".db");
		if(!(sql.isOpen())) {
			sql.open();
			try {
				//Delete the advert
					sql.query("DELETE FROM Ads WHERE playername='" + escapeSql(PlayerName) + "'");
					Result = true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
			sql.close();
		}
		return Result;
	}

	//Delete an advert by ID
	public boolean AdminDeleteAdvert(String ID)
	{
		boolean Result = false;
		sql = new SQLite(logTradeAdsLogger, "[TradeAds] ", getDataFolder().getAbsolutePath(), "TradeAds", ".db");
		if(!(sql.isOpen())) {
			sql.open();
			try {
				// The existence check lets the caller tell "not found" apart from a delete. The id
				// arrives as text, and SQLite applies the column's integer affinity, so '5'
				// matches row 5.
				ResultSet rs =  sql.query("SELECT id FROM Ads WHERE id='" + escapeSql(ID) + "'");
				if(!(rs.next()))
				{
					Result = false;
				}
				else
				{
					//Delete the advert
					sql.query("DELETE FROM Ads WHERE id='" + escapeSql(ID) + "'");
					Result = true;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			sql.close();
		}
		return Result;
	}
	
	//Show the player their advert
	public String ShowAdvert(String PlayerName)
	{
		// Stays empty unless one of the branches below assigns it.
		String Message = "";
		
		//Get the player's advert and its current impressions count from the db
		sql = new SQLite(logTradeAdsLogger, "[TradeAds] ", getDataFolder().getAbsolutePath(), "TradeAds", ".db");
		if(!(sql.isOpen())) {
			sql.open();
			ResultSet rs;
			try {
				rs =  sql.query("SELECT * FROM Ads WHERE playername='" + escapeSql(PlayerName) + "'");
			    if(!(rs.next()))
			    {
			    	// Unlike the advert line below, this text puts a space right after the prefix.
			    	Message = strTradePrefix + " You don't currently have an advert listed";
			    }
			    else
			    {
			    	try {
			    		String BuyItem = rs.getString("buyitem");
			    		String SellItem = rs.getString("sellitem");
			    		int Impressions = rs.getInt("impressions");
									    		
			    		Message = strTradePrefix +"Offering:";
			    		
			    		// A NULL column prints as "nothing", e.g. sell "Iron " with no buy item
			    		// gives "Offering: Iron  - Want: nothing".
			    		if(SellItem == null)Message = Message + " nothing - Want:"; else Message = Message + " " + SellItem + " - Want:";
						if(BuyItem == null)Message = Message + " nothing"; else Message = Message + " " + BuyItem;
						// Remaining showings are max minus stored impressions, e.g. 10 - 3 = 7;
						// after the maximum is lowered below the count, the number is negative.
						Message = Message + " - Your advert will show " + (intMaxImpressions - Impressions) + " more times";
			    		
			    	} catch (SQLException e1) {
			    		e1.printStackTrace();
			    	}
			    }//End else
				// The row is read fully before closing; the outer close below runs again on every
				// path.
				sql.close();
				rs.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			sql.close();
		}
		//End if(!(sql.isOpen()))
		return Message;			
    }
	
	//List all adverts
	public void ListAdverts(Player thePlayer)
	{
		// Builds every line first and sends them only after the result set and connection are
		// closed.
		String ID;
		String PlayerName;
		String BuyItem;
		String SellItem;
		String AdvertLine;
		ArrayList<String> AdvertLines = new ArrayList<String>();
		
		sql = new SQLite(logTradeAdsLogger, "[TradeAds] ", getDataFolder().getAbsolutePath(), "TradeAds", ".db");
		if(!(sql.isOpen())) {
			sql.open();
			ResultSet rs;
			try {
				rs =  sql.query("SELECT * FROM Ads");
			    // This first next() already moves onto row one, so a do-while is used below to
			    // avoid skipping it.
			    if(!(rs.next()))
			    {
			    	thePlayer.sendMessage(strTradePrefix + ChatColor.YELLOW + "There are no adverts!");
			    }
			    else
			    {
			    	do{
			    		ID = "[" + rs.getInt("id") + "]";
			    		PlayerName = rs.getString("playername");
			    		BuyItem = rs.getString("buyitem");
			    		// NULL item columns become "Not specified" so the line never shows the
			    		// word null.
			    		if(BuyItem == null) BuyItem = "Not specified";
			    		SellItem = rs.getString("sellitem");
			    		if(SellItem == null) SellItem = "Not specified";
			    		
			    		// Same line format as SearchAdverts, e.g. "ID: [3] Name Offering: Iron
			    		// Wants: Not specified".
			    		AdvertLine = ChatColor.GREEN + "ID: " + ID + " " + ChatColor.GOLD + PlayerName + ChatColor.AQUA +" Offering: " + ChatColor.WHITE +
			    				SellItem + ChatColor.LIGHT_PURPLE + " Wants: " + ChatColor.WHITE + BuyItem;
			    		
			    		AdvertLines.add(AdvertLine);
			    	} while(rs.next());

						 				
			    }//End else
				rs.close();
				sql.close();
				
				//Output all adverts
				for(int i = 0; i < AdvertLines.size(); i++) thePlayer.sendMessage(AdvertLines.get(i));
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
			sql.close();
		}
		//End if(!(sql.isOpen()))
    }
	
	//Search for a term in all adverts
	public void SearchAdverts(Player thePlayer, String SearchTerm)
	{
		String ID;
		String PlayerName;
		String BuyItem;
		String SellItem;
		String AdvertLine;
		ArrayList<String> AdvertLines = new ArrayList<String>();		
		ResultSet rs;
		// Wraps the trimmed term for LIKE, e.g. "iron " becomes "%iron%", which matches it
		// anywhere in the column; SQLite's LIKE ignores case for ASCII letters.
		SearchTerm = "%" + SearchTerm.trim() + "%";
		sql = new SQLite(logTradeAdsLogger, "[TradeAds] ", getDataFolder().getAbsolutePath(), "TradeAds", ".db");
		
		if(!(sql.isOpen())) {
			sql.open();
			
			//Search sellitems
			try {
				// Sell matches are collected first; an advert whose sell and buy items both match
				// appears twice, once from each query.
				rs =  sql.query("SELECT * FROM Ads WHERE sellitem LIKE '" + escapeSql(SearchTerm) + "'");
				while(rs.next())
				{
					ID = "[" + rs.getInt("id") + "]";
		    		PlayerName = rs.getString("playername");
		    		BuyItem = rs.getString("buyitem");
		    		if(BuyItem == null) BuyItem = "Not specified";
		    		SellItem = rs.getString("sellitem");
		    		if(SellItem == null) SellItem = "Not specified";
				    
				    AdvertLine = ChatColor.GREEN + "ID: " + ID + " " + ChatColor.GOLD + PlayerName + ChatColor.AQUA +" Offering: " + ChatColor.WHITE +
			    				SellItem + ChatColor.LIGHT_PURPLE + " Wants: " + ChatColor.WHITE + BuyItem;
				    AdvertLines.add(AdvertLine);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

			//Search buyitems
			try {
				// Buy matches are appended after the sell matches in the same list.
				rs =  sql.query("SELECT * FROM Ads WHERE buyitem LIKE '" + escapeSql(SearchTerm) + "'");
				while(rs.next())
				{
					ID = "[" + rs.getInt("id") + "]";
		    		PlayerName = rs.getString("playername");
		    		BuyItem = rs.getString("buyitem");
		    		if(BuyItem == null) BuyItem = "Not specified";
		    		SellItem = rs.getString("sellitem");
		    		if(SellItem == null) SellItem = "Not specified";
				    
				    AdvertLine = ChatColor.GREEN + "ID: " + ID + " " + ChatColor.GOLD + PlayerName + ChatColor.AQUA +" Offering: " + ChatColor.WHITE +
			    				SellItem + ChatColor.LIGHT_PURPLE + " Wants: " + ChatColor.WHITE + BuyItem;
				    AdvertLines.add(AdvertLine);
				}
				// Closing happens only on this second path, after both queries; the close after
				// the catch covers a throw here.
				rs.close();
				sql.close();
				
				//Output all adverts
				for(int i = 0; i < AdvertLines.size(); i++) thePlayer.sendMessage(AdvertLines.get(i));
				
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Runs on both normal and failing paths, after the close inside the try on success.
			sql.close();
		}
	}
}//Class ends
