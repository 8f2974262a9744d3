/*
 * Maps menu titles and event names, all stored lowercase, to the integer action types declared
 * here. A static initializer fills the shared aliases table once, when the class first loads, and
 * callers look up a lowercased string to get the action type. Many titles and event names share
 * one type, and some of them are the same string after lowercasing, so one table entry serves
 * both. A string with no entry gives null from the HashMap lookup, not TYPE_DEFAULT.
 */
package com.mirabex.tunekast3.ui;

import java.util.HashMap;

public class MenuActions {
	
	/**
	 * Public, static and mutable, so any code can add or replace entries after the initializer has
	 * run. All keys are lowercase, so a lookup must use a lowercased string: "Most Played" becomes
	 * "most played" and gives TYPE_PLAYLIST (1).
	 */
	public static HashMap<String, Integer> aliases = new HashMap<String, Integer>();
	
	/**
	 * Action type codes used as the map's values. Several keys resolve to the same code, so a
	 * switch on the looked-up value handles the whole group of aliases in one branch.
	 */
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_PLAYLIST = 1;
	public static final int TYPE_PODCASTS = 2;
	public static final int TYPE_YOUTUBE = 3;
	public static final int TYPE_VIDEOS = 4;
	public static final int TYPE_SCHEDULE = 5;
	public static final int TYPE_WEB_ACTIVITY = 6;
	public static final int TYPE_ALARMS = 8;
	public static final int TYPE_MULTISTATION = 9;
	public static final int TYPE_EXIT = 10;
	public static final int TYPE_CALL_STATION = 11;
	public static final int TYPE_SMS_STATION = 12;
	public static final int TYPE_TEXT_STATION = 13;
	public static final int TYPE_OPEN_MENU = 14;
	public static final int TYPE_WEATHER = 16 ;
	public static final int TYPE_SHARE = 17;
	public static final int TYPE_DOWNLOADS = 18;
	public static final int TYPE_NIELSEN = 19;
	public static final int TYPE_RSS_ITEMS = 20;
	public static final int TYPE_RECORD_AUDIO = 21;
	public static final int TYPE_TRAFFIC = 22;
	public static final int TYPE_SETTINGS = 23;
	public static final int TYPE_HELP = 24;
	public static final int TYPE_CUSTOM = 25;
	public static final int TYPE_WEB_SITE = 26;
	public static final int TYPE_GIGYA_LOGOUT = 27; // gigya logout
	public static final int TYPE_GIGYA_UPDATE_PROFILE = 28; // gigya update profile
	public static final int TYPE_LOCATION_SERVICE = 29;
	public static final int TYPE_MEDIA = 30;
	
	/**
	 * Event names are lowercased when the class initializes, so their camel-case spelling only
	 * shows in the source: "podcastShows" is stored as "podcastshows". Several of them equal a
	 * menu title after lowercasing, such as "playlist", "help" and "logout".
	 */
	public static final String EVENT_CUSTOM = "custom".toLowerCase();
	public static final String EVENT_PODCASTS = "podcastShows".toLowerCase(); 
	public static final String EVENT_FACEBOOK = "facebook".toLowerCase();
	public static final String EVENT_SMS_STATION = "smsStation".toLowerCase(); 
	public static final String EVENT_ALARM = "alarm".toLowerCase();
	public static final String EVENT_RECORD_MESSAGE = "recordMessage".toLowerCase(); 
	public static final String EVENT_EXIT = "exit".toLowerCase();
	public static final String EVENT_VIDEOS = "videos".toLowerCase(); 
	public static final String EVENT_HELP = "help".toLowerCase();
	public static final String EVENT_YOUTUBE = "youtube".toLowerCase(); 
	public static final String EVENT_YOUTUBE_RSS = "youtubeRSS".toLowerCase(); 
	public static final String EVENT_MOST_PLAYED = "playlistMostPlayed".toLowerCase();
	public static final String EVENT_PLAYLIST = "playlist".toLowerCase(); 
	public static final String EVENT_SCHEDULE = "schedule".toLowerCase();
	public static final String EVENT_WEATHER = "weather".toLowerCase(); 
	public static final String EVENT_TRAFFIC = "traffic".toLowerCase();
	public static final String EVENT_STATIONS = "stations".toLowerCase(); 
	public static final String EVENT_PINTEREST = "pinterest".toLowerCase();
	public static final String EVENT_AD = "ad".toLowerCase(); 
	public static final String EVENT_CALL_STUDIO = "callStation".toLowerCase();
	public static final String EVENT_DOWNLOADS ="downloads".toLowerCase(); 
	public static final String EVENT_SETTINGS ="settings".toLowerCase(); 
	public static final String EVENT_INSTAGRAM ="instagram".toLowerCase(); 
	public static final String EVENT_TEXT_STATION ="textStation".toLowerCase();
	public static final String EVENT_SHARE_APP = "shareApp".toLowerCase();
	public static final String EVENT_TWITTER = "twitter".toLowerCase(); 
	public static final String EVENT_NIELSEN  = "nielsen".toLowerCase(); 
	public static final String EVENT_LOCATION_SERVICE = "locationService".toLowerCase();
	public static final String EVENT_WEBSITE = "website".toLowerCase();
	public static final String EVENT_GIGYA_LOGOUT = "logout".toLowerCase();
	public static final String EVENT_GIGYA_UPDATE_PROFILE = "profile".toLowerCase();

	//MenuItems titles
	public static final String PLAYLIST_MENU_NAME = "Playlist".toLowerCase();
	/**
	 * Titles go through the same lowercasing, so "Most Played" becomes "most played" with the
	 * space kept. A title that lowercases to the same text as an event name shares that event's
	 * map entry.
	 */
	public static final String MOSTPLAYED_MENU_NAME = "Most Played".toLowerCase();
	public static final String PODCAST_MENU_NAME = "Podcasts".toLowerCase();
	/**
	 * Lowercased to "podcast_shows", a separate key from both "podcasts" and "podcastshows", and
	 * all three give TYPE_PODCASTS.
	 */
	public static final String PODCAST_SHOWS_MENI_NAME = "podcast_shows".toLowerCase();
	public static final String YOUTUBE_MENU_NAME = "Youtube".toLowerCase();
	public static final String SECOND_YOUTUBE_MENU_NAME = "MainYoutube".toLowerCase();
	public static final String VIDEOS_MENU_NAME = "Videos".toLowerCase();
	public static final String SCHEDULE_MENU_NAME = "Schedule".toLowerCase();
	public static final String TWITTER_MENU_NAME = "Twitter".toLowerCase();
	public static final String TWEETS_MENU_NAME = "Tweets".toLowerCase();
	public static final String NIELSEN_MENU_NAME = "Nielsen".toLowerCase();

	public static final String DOWNLOADS_MENU_NAME = "Downloads".toLowerCase();
	public static final String FACEBOOK_MENU_NAME = "Facebook".toLowerCase();
	public static final String FB_MENU_NAME = "FB".toLowerCase();
	public static final String ALARM_MENU_NAME = "Alarm".toLowerCase();
	public static final String MULTI_STATION_MENU_NAME = "Stations".toLowerCase();

	public static final String WEATHER_MENU_NAME = "Weather".toLowerCase();
	public static final String RECORD_MESSAGE_NAME = "mic".toLowerCase();

	public static final String TRAFFIC_NAME = "Traffic".toLowerCase();
	/**
	 * Both "call station" and "call show" give TYPE_CALL_STATION, and so does the "callstation"
	 * event name.
	 */
	public static final String CALL_STATION = "call station".toLowerCase();
	public static final String CALL_SHOW = "call show".toLowerCase();
	public static final String SMS_STATION = "sms station".toLowerCase();
	/**
	 * The full phrase is the key, so only "text the station" matches. Single words such as "text"
	 * have no entry.
	 */
	public static final String TEXT_STATION = "Text The Station".toLowerCase();
	public static final String  SETTINGS_MENU_NAME= "Settings".toLowerCase();

	public static final String HELP_MENU_NAME = "Help".toLowerCase();
	
	public static final String DO_SHARE = "Share".toLowerCase();
	/**
	 * Lowercases to "logout" and "profile", the same strings as EVENT_GIGYA_LOGOUT and
	 * EVENT_GIGYA_UPDATE_PROFILE.
	 */
	public static final String GIGYA_LOGOUT = "Logout".toLowerCase();
	public static final String GIGYA_UPDATE_PROFILE = "Profile".toLowerCase();
	/**
	 * Lowercases to "locationservice", the same string as EVENT_LOCATION_SERVICE, so the single
	 * put for this title also covers that event name.
	 */
	public static final String LOCATION_SERVICE_MENU_NAME = "LocationService".toLowerCase();
	public static final String MEDIA_MENU_NAME = "Media Upload".toLowerCase();
	
	public static final String OPEN_MENU = "Open menu".toLowerCase();
	public static final String EXIT = "Exit".toLowerCase();
	public static final String RSS_ITEMS = "rss_list_display".toLowerCase();
	
	public static final String CUSTOM_MENU_NAME = "Custom".toLowerCase();
	
	public static final String MEDIA_MENU = "Media".toLowerCase();
	
	
	static {
		// HashMap.put replaces the value of a key that is already present, so when two constants
		// lowercase to the same string, the later put wins. Today every such pair gives the same
		// type, but changing only one side of a pair can be silently overwritten.
		aliases.put(PLAYLIST_MENU_NAME, TYPE_PLAYLIST);
		aliases.put(MOSTPLAYED_MENU_NAME, TYPE_PLAYLIST);
		// "playlistmostplayed" and "most played" both give the plain playlist type. Nothing in
		// this table tells most-played apart from an ordinary playlist.
		aliases.put(EVENT_MOST_PLAYED , TYPE_PLAYLIST);
		aliases.put(EVENT_PLAYLIST , TYPE_PLAYLIST);
		
		aliases.put(PODCAST_MENU_NAME, TYPE_PODCASTS);
		aliases.put(PODCAST_SHOWS_MENI_NAME,TYPE_PODCASTS);
		aliases.put(EVENT_PODCASTS , TYPE_PODCASTS);
		
		aliases.put(YOUTUBE_MENU_NAME, TYPE_YOUTUBE);
		aliases.put(SECOND_YOUTUBE_MENU_NAME,TYPE_YOUTUBE);
		
		aliases.put(EVENT_YOUTUBE , TYPE_YOUTUBE);
		// The YouTube RSS event goes to TYPE_RSS_ITEMS (20), while the plain "youtube" event and
		// titles go to TYPE_YOUTUBE (3).
		aliases.put(EVENT_YOUTUBE_RSS , TYPE_RSS_ITEMS);
		
		aliases.put(VIDEOS_MENU_NAME, TYPE_VIDEOS);
		
		
		aliases.put(EVENT_VIDEOS, TYPE_VIDEOS);
		
		
		aliases.put(SCHEDULE_MENU_NAME, TYPE_SCHEDULE);
		aliases.put(EVENT_SCHEDULE, TYPE_SCHEDULE);
		
		// Twitter, tweets, Pinterest and Instagram all share TYPE_RSS_ITEMS, so one list display
		// handles every one of these feeds.
		aliases.put(TWITTER_MENU_NAME, TYPE_RSS_ITEMS);
		aliases.put(TWEETS_MENU_NAME, TYPE_RSS_ITEMS);
		aliases.put(EVENT_TWITTER , TYPE_RSS_ITEMS);
		aliases.put(EVENT_PINTEREST , TYPE_RSS_ITEMS);		
		aliases.put(EVENT_INSTAGRAM , TYPE_RSS_ITEMS);
		
		// "fb" is a second title for Facebook. Both it and "facebook" give TYPE_RSS_ITEMS.
		aliases.put(FACEBOOK_MENU_NAME, TYPE_RSS_ITEMS);
		aliases.put(FB_MENU_NAME, TYPE_RSS_ITEMS);
		aliases.put(EVENT_FACEBOOK , TYPE_RSS_ITEMS);
				
		// Only the event name "website" is mapped here, and it gives TYPE_WEB_SITE (26).
		aliases.put(EVENT_WEBSITE, TYPE_WEB_SITE);
		aliases.put(ALARM_MENU_NAME, TYPE_ALARMS);
		aliases.put(EVENT_ALARM, TYPE_ALARMS);
		
		aliases.put(MULTI_STATION_MENU_NAME, TYPE_MULTISTATION);
		aliases.put(EVENT_STATIONS, TYPE_MULTISTATION);
		
		aliases.put(EXIT, TYPE_EXIT);
		aliases.put(EVENT_EXIT, TYPE_EXIT);
		
		// "open menu" has no matching event constant, so only this title reaches TYPE_OPEN_MENU.
		aliases.put(OPEN_MENU, TYPE_OPEN_MENU);
		
		aliases.put(CALL_STATION, TYPE_CALL_STATION);
		aliases.put(CALL_SHOW, TYPE_CALL_STATION);
		aliases.put(EVENT_CALL_STUDIO, TYPE_CALL_STATION);
		
		aliases.put(SMS_STATION, TYPE_SMS_STATION);
		aliases.put(EVENT_SMS_STATION, TYPE_SMS_STATION);
		
		aliases.put(TEXT_STATION, TYPE_TEXT_STATION);
		aliases.put(EVENT_TEXT_STATION, TYPE_TEXT_STATION);
		
		aliases.put(WEATHER_MENU_NAME, TYPE_WEATHER);
		aliases.put(EVENT_WEATHER, TYPE_WEATHER );
		
		aliases.put(DO_SHARE, TYPE_SHARE);
		// The "shareapp" event gives TYPE_CUSTOM (25), while the "share" title gives TYPE_SHARE
		// (17), so the two strings lead to different actions.
		aliases.put(EVENT_SHARE_APP, TYPE_CUSTOM);
		
		aliases.put(DOWNLOADS_MENU_NAME, TYPE_DOWNLOADS);
		aliases.put(EVENT_DOWNLOADS, TYPE_DOWNLOADS);
		
		aliases.put(NIELSEN_MENU_NAME, TYPE_NIELSEN);
		aliases.put(EVENT_NIELSEN, TYPE_NIELSEN);
		
		//rss items
		aliases.put(RSS_ITEMS, TYPE_RSS_ITEMS);
		
		// The title "mic" and the event "recordmessage" both give TYPE_RECORD_AUDIO.
		aliases.put(RECORD_MESSAGE_NAME, TYPE_RECORD_AUDIO);
		aliases.put(EVENT_RECORD_MESSAGE, TYPE_RECORD_AUDIO);
		
		aliases.put(TRAFFIC_NAME, TYPE_TRAFFIC);
		aliases.put(EVENT_TRAFFIC, TYPE_TRAFFIC);
		
		aliases.put(SETTINGS_MENU_NAME, TYPE_SETTINGS);
		aliases.put(EVENT_SETTINGS, TYPE_SETTINGS);
		
		// Both constants lowercase to "help", so the second put only writes the same value again.
		aliases.put(EVENT_HELP, TYPE_HELP);
		aliases.put(HELP_MENU_NAME, TYPE_HELP);
		
		aliases.put(EVENT_CUSTOM, TYPE_CUSTOM);
		aliases.put(CUSTOM_MENU_NAME, TYPE_CUSTOM);
		
		aliases.put(EVENT_GIGYA_LOGOUT, TYPE_GIGYA_LOGOUT);
		aliases.put(GIGYA_LOGOUT , TYPE_GIGYA_LOGOUT );
		
		aliases.put(EVENT_GIGYA_UPDATE_PROFILE, TYPE_GIGYA_UPDATE_PROFILE);
		aliases.put(GIGYA_UPDATE_PROFILE , TYPE_GIGYA_UPDATE_PROFILE );
		
		aliases.put(LOCATION_SERVICE_MENU_NAME , TYPE_LOCATION_SERVICE );
		
		// "media" and "media upload" both give TYPE_MEDIA (30).
		aliases.put(MEDIA_MENU , TYPE_MEDIA );
		aliases.put(MEDIA_MENU_NAME , TYPE_MEDIA );
		
	}

	
}
