package com.JalveTix.TradeAds;

import com.dthielke.herochat.ChannelManager;
import com.dthielke.herochat.Herochat;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

import lib.PatPeter.SQLibrary.SQLite;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Scheduled task that shows one trade advert, or a standard help message, every CounterThreshold
 * runs, through a Herochat channel or to the whole server.
 */
public class Broadcaster extends BukkitRunnable {
	main plugin;
	String BroadcastMessage;
	private int Counter = 1;
	private int CounterThreshold = 1;
	private String TradePrefix;
	private String DatabasePath;
	public SQLite sql;
	private int MaxImpressions = 0;
	private double StandardMessageProbability = 0;
	private boolean RandomBroadcast;
	private String HerochatChannel;
	private boolean herochatEnabled;
	private double rnd;
	
	public Broadcaster(main main) {
        this.plugin = main;
    }
  
  	@Override  
  	public void run() {
	    // Counter starts at 1, so a threshold of 3 broadcasts on every third run (1, 2, then 3
	    // fires and resets to 1); a threshold of 1 or less fires every run.
	    if (Counter >= CounterThreshold) {
	    	// reset the timer for the next broadcast
			Counter = 1;
			// create a random number used to identify when to display a standard message
			rnd = Math.random()*100;
			// rnd lies in [0, 100), so the probability is a percentage: 25 shows the standard
			// message on about a quarter of broadcasts, 0 never, and 100 or more always.
			if(StandardMessageProbability > rnd) {
				// send standard message if 'randomly' triggered
				Bukkit.getServer().broadcastMessage(this.TradePrefix + "Advertise here for trading! Type" + ChatColor.GREEN +
						" /tradeads " + ChatColor.WHITE + "to get help");
				// if Herochat is enabled then also inform players of how to join the Herochat channel to see adverts
				if(herochatEnabled) {
					// The configured channel must exist in Herochat, because its nick is read
					// directly from the lookup.
					ChannelManager channelmgr = Herochat.getChannelManager();
					Bukkit.getServer().broadcastMessage(this.TradePrefix + "To see broadcast adverts you need to join the '" + this.HerochatChannel + 
							"' channel by typing /ch " + channelmgr.getChannel(this.HerochatChannel).getNick().toLowerCase());
				}	
			} else if(herochatEnabled) {
			    // Retrieve the herochat channel colour and build the broadcast message
		        ChannelManager channelmgr = Herochat.getChannelManager();
		        // The advert takes the channel's colour so it matches other text in that channel.
		        BroadcastMessage = BuildBroadcastMessage(channelmgr.getChannel(this.HerochatChannel).getColor(), herochatEnabled);
		        // Broadcast the message to the herochat channel's listeners.
		        channelmgr.getChannel(this.HerochatChannel).announce(BroadcastMessage);
			} else {
				// if herochat is not in use then set the message colour to white and build the broadcast message
				BroadcastMessage = BuildBroadcastMessage(ChatColor.WHITE, herochatEnabled);
				// broadcast the message to everyone on the server
				Bukkit.getServer().broadcastMessage(BroadcastMessage);
			}
		// increment tick counter if the counter threshold has not been reached		
		} else Counter++;
	}
	
	// Function to build up the broadcast message
	public String BuildBroadcastMessage(ChatColor channelColor, boolean hEnabled) {
	
	// initialise local variables
    String Message = "";
    ResultSet rs;
    int ID = 0;
    int Impressions = 0;
    Logger TradeAdsLogger = Bukkit.getLogger();
    sql = new SQLite(TradeAdsLogger, "[TradeAds] ", this.DatabasePath, "TradeAds", ".db");
    // The query only runs when the new connection was not already open; otherwise the message
    // stays empty and ID stays 0.
    if(!sql.isOpen()){
	    // Open a connection to the database
	    sql.open();
	    
	    try {
	    	// query the small ads table for an advert to display, either at random
	    	// or the one with the fewest impressions
	    	if(RandomBroadcast) rs = sql.query("SELECT * FROM Ads ORDER BY RANDOM() LIMIT 1");
	    	else rs = sql.query("SELECT * FROM Ads ORDER BY impressions LIMIT 1");
	    	// With no adverts the generic message is used, but ID and Impressions stay 0 and the
	    	// impressions update below still runs for id 0.
	    	if(rs.next() == false){
					// if there are no records then display a generic message about how to submit
					// an advert, otherwise use the advert
	    		    Message = TradePrefix + "Advertise here for trading! Type" + ChatColor.GREEN +
							" /tradeads " + ChatColor.WHITE + "to get help";
	    	} else {
	    			try {
	    				// extract returned values out of result set
	    				String PlayerName = rs.getString("playername");
		    			String BuyItem = rs.getString("buyitem");
		    			String SellItem = rs.getString("sellitem");
		    			// ID and Impressions are kept so the shown advert's count can be updated
		    			// after the connection closes.
		    			ID = rs.getInt("id");
		    			Impressions = rs.getInt("impressions");
		    			// build message that will be shown to the player
		    			Message = TradePrefix;
		    			// set message colour to the herochat channel colour if herochat is being used
		    			if (hEnabled) {
		    				Message += channelColor;
		    			}
		    			Message += PlayerName;
		    			// A null sell or buy item reads as being open to offers.
		    			if(SellItem == null) Message += " seems to be open to trading offers,";
		    			else Message += " is offering " + SellItem + " for trade,";
		    			
		    			if(BuyItem == null) Message += " and seems to be open to trading offers";
		    			else Message += " and wants " + BuyItem;
	    			} catch (SQLException e1) {
						e1.printStackTrace();
	    			}
	    	}
	    // close the database connection and the recordset
	    sql.close();
	    rs.close();
	    } catch (SQLException e) {
	    	// if there is an error, print the stack trace to standard error
			e.printStackTrace();
	    }
	    sql.close();
	}
    // set the advert's new impression count
    UpdateImpressions(ID, Impressions);
    // return the message back to the calling procedure
    return Message;
	}
	// Function to update number of impressions of a particular advert and delete
	// once the maximum number of impressions has been reached
	public void UpdateImpressions(int ID, int Impressions) {
		Logger TradeAdsLogger = Bukkit.getLogger();
	    sql = new SQLite(TradeAdsLogger, "[TradeAds] ", this.DatabasePath, "TradeAds", ".db");
		// The count is increased before the check, so with MaxImpressions 5 an advert stored at 4
		// is deleted on this showing. With the default of 0, every advert is deleted after its
		// first showing.
		Impressions++;
		if(!sql.isOpen()) sql.open();
		
		// if the maximum number of impressions has been reached then delete the 
		// seller's trade advert
		if(Impressions >= this.MaxImpressions) {
			try {
				sql.query("DELETE FROM Ads WHERE id=" + ID);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else try {
			sql.query("UPDATE Ads SET impressions=" + Impressions + " WHERE id=" + ID);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// close the database connection
		sql.close();
	}
	public void SetCounterThreshold(final int tradeInterval) {
		CounterThreshold = tradeInterval;
   	}
	public void setTradePrefix(String NewPrefix){
			// Converts '&' colour codes in the configured prefix into chat colours.
			TradePrefix = ChatColor.translateAlternateColorCodes('&', NewPrefix);
	}
	public void setDatabasePath(String Path){
		DatabasePath = Path;
	}
	public void setMaxImpressions(int NewMaxImpressions) {
		MaxImpressions = NewMaxImpressions;
	}
	public void setStandardMessageProbability(double NewProbability) {
		StandardMessageProbability = NewProbability;
	}
	public void setRandomBroadcast(boolean RndBroadcast) {
		RandomBroadcast = RndBroadcast;
	}
	public void setHerochatChannel(String channel) {
		HerochatChannel = channel;
	}
	public void setherochatEnabled(boolean hEnable) {
		herochatEnabled = hEnable;
	}

}
