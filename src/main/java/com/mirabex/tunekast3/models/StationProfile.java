/*
 * Holds one station's settings as plain fields: mostly URL strings, some paired with an Md5
 * string, plus int codes, counts, long values and flags. Each has a getter and a setter that store
 * values as given, without checks. The ad sync fields differ: they have setters only and are read
 * together through getAdSync, which packs them into a new immutable AdSync. Unset fields keep Java
 * defaults: null for strings and streamUrls, 0 for numbers, false for flags.
 */
package com.mirabex.tunekast3.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * No serialVersionUID is declared, so Java derives one from the class's shape; adding, removing or
 * renaming a field makes instances serialized before the change fail to deserialize.
 */
public class StationProfile implements Serializable
{
	/**
	 * Station type and menu type are bare ints: nothing here names their values or limits their
	 * range, and an unset profile reports 0.
	 */
	private int stationType;
	/**
	 * The two call signs are kept separately; setting one never changes the other.
	 */
	private String callSign;
	private String multistationCallSign;
	private String displayStationName;
	private String groupName;
	/**
	 * The only collection field; unlike the lists in the other models it starts null, so readers
	 * must expect null until setStreamUrls is called.
	 */
	private ArrayList<String> streamUrls;
	private String streamUrlSrc;
	private boolean radioAutoOn;
	private int menuType;
	/**
	 * Player colour, sample rate and channel count are bare ints with no range check; each reads 0
	 * until set.
	 */
	private int playerBgColor;
	private int sampleRate;
	private int channelCount;
	private String logoUrl;
	/**
	 * Each Md5 field pairs with the URL field of the same prefix, such as logoMd5 with logoUrl,
	 * yet the two are set separately, so changing a URL leaves its old Md5 in place until its own
	 * setter runs.
	 */
	private String logoMd5;
	private String iconUrl;
	/**
	 * The field and its accessors are spelled splashScreenUlr; renaming the field also changes the
	 * serialized form.
	 */
	private String splashScreenUlr;
	private String splashScreenMd5;
	private String noCoverUrl;
	private String noCoverMd5;
	private String currentUrl;
	private String navigationControlUrl;
	private String bottomBarUrl;
	private String pageMasterUrl;
	private String sliderUrl;
	private String rssUrl;
	/**
	 * A count with no bound: it is 0 when unset, and negative values are stored as they are.
	 */
	private int rssHeadlines;
	private String stationListUrl;
	private boolean fullMultistationMenu;
	private String trafficUrl;
	private String trafficAudioUrl;
	private String trafficServiceUrl;
	/**
	 * Traffic alert images come as enabled and pressed URLs, each with its own Md5.
	 */
	private String trafficAlertEnabledImgUrl;
	private String trafficAlertEnabledImgMd5;
	private String trafficAlertPressedImgUrl;
	private String trafficAlertPressedImgMd5;
	private String weatherUrl;
	private String weatherAudioUrl;
	/**
	 * Weather alert images use the same enabled and pressed URL and Md5 layout as the traffic
	 * ones, each field set on its own.
	 */
	private String weatherAlertEnabledImgUrl;
	private String weatherAlertEnabledImgMd5;
	private String weatherAlertPressedImgUrl;
	private String weatherAlertPressedImgMd5;
	private String alarmUrl;
	private String alarmIntro;
	private String audioMessageUrl;
	/**
	 * A long with no range check and no unit fixed here; 0 when unset.
	 */
	private long audioMessageDuration;
	private String clickToCallUrl;
	private String appSharingUrl;
	private String privacyPolicySettingsUrl;
	private String internalPolicySystemUrl;
	private String externalPolicySystemUrl;
	private String externalPolicySystemName;
	private String adSdkUrl;
	/**
	 * Another long stored without checks; 0 when unset.
	 */
	private long adPrerollVideoRestartInBackground;
	/**
	 * Read through getPodcastPreRoll rather than an is-prefixed getter, unlike radioAutoOn and
	 * fullMultistationMenu.
	 */
	private boolean podcastPreRoll;
	private String instreamaticType;
	/**
	 * instreamaticId is an int, while instreamaticType and instreamaticGroup are strings.
	 */
	private int instreamaticId;
	private String instreamaticGroup;
	private String tritonPassStreamUrl;
	private String tritonBroadcasterKey;
	private String tritonMountKey;
	private String tritonStationNameKey;
	private String privacyPolicyUrl;
	private String privacyPolicyMd5;
	private String webSiteUrl;
	private String appLogUrl;
	private String minAppVersion;
	/**
	 * The three ad sync fields have no getters of their own; getAdSync is their only read path.
	 */
	private String adSyncUrl;
	private long adSyncPoll;
	private boolean adSync;

	public AdSync getAdSync()
	{
		// Builds a new AdSync on every call, so each result is a snapshot. Later calls to
		// setAdSyncUrl, setAdSyncPoll or setAdSync leave an AdSync already returned unchanged, and
		// two calls give distinct objects with equal values.
		return new AdSync(adSyncUrl, adSyncPoll, adSync);
	}

	/**
	 * An immutable holder: its fields are public and final, set once in the constructor.
	 */
	public static class AdSync
	{
		public final String adSyncUrl;
		public final long adSyncPoll;
		public final boolean adSync;

		/**
		 * Stores the values as passed, so a null URL, even alongside a true flag, is accepted.
		 */
		public AdSync(String adSyncUrl, long adSyncPoll, boolean adSync)
		{
			this.adSyncUrl = adSyncUrl;
			this.adSyncPoll = adSyncPoll;
			this.adSync = adSync;
		}
	}

	public int getStationType()
	{
		return stationType;
	}

	/**
	 * Any int is stored; no list of codes is checked.
	 */
	public void setStationType(int stationType)
	{
		this.stationType = stationType;
	}

	public String getCallSign()
	{
		return callSign;
	}

	public void setCallSign(String callSign)
	{
		this.callSign = callSign;
	}

	public String getMultistationCallSign()
	{
		return multistationCallSign;
	}

	public void setMultistationCallSign(String multistationCallSign)
	{
		this.multistationCallSign = multistationCallSign;
	}

	public String getDisplayStationName()
	{
		return displayStationName;
	}

	public void setDisplayStationName(String displayStationName)
	{
		this.displayStationName = displayStationName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	/**
	 * Returns the stored list itself, so a caller that adds or removes URLs changes this profile.
	 */
	public ArrayList<String> getStreamUrls()
	{
		return streamUrls;
	}

	/**
	 * Keeps the passed list, not a copy, and accepts null; later changes to that list show here.
	 */
	public void setStreamUrls(ArrayList<String> streamUrls)
	{
		this.streamUrls = streamUrls;
	}

	public String getStreamUrlSrc()
	{
		return streamUrlSrc;
	}

	public void setStreamUrlSrc(String streamUrlSrc)
	{
		this.streamUrlSrc = streamUrlSrc;
	}

	public boolean isRadioAutoOn()
	{
		return radioAutoOn;
	}

	public void setRadioAutoOn(boolean radioAutoOn)
	{
		this.radioAutoOn = radioAutoOn;
	}

	public int getMenuType()
	{
		return menuType;
	}

	public void setMenuType(int menuType)
	{
		this.menuType = menuType;
	}

	public int getPlayerBgColor()
	{
		return playerBgColor;
	}

	public void setPlayerBgColor(int playerBgColor)
	{
		this.playerBgColor = playerBgColor;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public String getLogoUrl()
	{
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl)
	{
		this.logoUrl = logoUrl;
	}

	public String getLogoMd5()
	{
		return logoMd5;
	}

	public void setLogoMd5(String logoMd5)
	{
		this.logoMd5 = logoMd5;
	}

	public String getIconUrl()
	{
		return iconUrl;
	}

	public void setIconUrl(String iconUrl)
	{
		this.iconUrl = iconUrl;
	}

	public String getSplashScreenUlr()
	{
		return splashScreenUlr;
	}

	public void setSplashScreenUlr(String splashScreenUlr)
	{
		this.splashScreenUlr = splashScreenUlr;
	}

	public String getSplashScreenMd5()
	{
		return splashScreenMd5;
	}

	public void setSplashScreenMd5(String splashScreenMd5)
	{
		this.splashScreenMd5 = splashScreenMd5;
	}

	public String getNoCoverUrl()
	{
		return noCoverUrl;
	}

	public void setNoCoverUrl(String noCoverUrl)
	{
		this.noCoverUrl = noCoverUrl;
	}

	public String getNoCoverMd5()
	{
		return noCoverMd5;
	}

	public void setNoCoverMd5(String noCoverMd5)
	{
		this.noCoverMd5 = noCoverMd5;
	}

	public String getCurrentUrl()
	{
		return currentUrl;
	}

	public void setCurrentUrl(String currentUrl)
	{
		this.currentUrl = currentUrl;
	}

	public String getNavigationControlUrl()
	{
		return navigationControlUrl;
	}

	public void setNavigationControlUrl(String navigationControlUrl)
	{
		this.navigationControlUrl = navigationControlUrl;
	}

	public String getBottomBarUrl()
	{
		return bottomBarUrl;
	}

	public void setBottomBarUrl(String bottomBarUrl)
	{
		this.bottomBarUrl = bottomBarUrl;
	}

	public String getPageMasterUrl()
	{
		return pageMasterUrl;
	}

	public void setPageMasterUrl(String pageMasterUrl)
	{
		this.pageMasterUrl = pageMasterUrl;
	}

	public String getSliderUrl()
	{
		return sliderUrl;
	}

	public void setSliderUrl(String sliderUrl)
	{
		this.sliderUrl = sliderUrl;
	}

	public String getRssUrl()
	{
		return rssUrl;
	}

	public void setRssUrl(String rssUrl)
	{
		this.rssUrl = rssUrl;
	}

	public int getRssHeadlines()
	{
		return rssHeadlines;
	}

	public void setRssHeadlines(int rssHeadlines)
	{
		this.rssHeadlines = rssHeadlines;
	}

	public String getStationListUrl()
	{
		return stationListUrl;
	}

	public void setStationListUrl(String stationListUrl)
	{
		this.stationListUrl = stationListUrl;
	}

	public boolean isFullMultistationMenu()
	{
		return fullMultistationMenu;
	}

	public void setFullMultistationMenu(boolean fullMultistationMenu)
	{
		this.fullMultistationMenu = fullMultistationMenu;
	}

	public String getTrafficUrl()
	{
		return trafficUrl;
	}

	public void setTrafficUrl(String trafficUrl)
	{
		this.trafficUrl = trafficUrl;
	}

	public String getTrafficAudioUrl()
	{
		return trafficAudioUrl;
	}

	public void setTrafficAudioUrl(String trafficAudioUrl)
	{
		this.trafficAudioUrl = trafficAudioUrl;
	}

	public String getTrafficServiceUrl()
	{
		return trafficServiceUrl;
	}

	public void setTrafficServiceUrl(String trafficServiceUrl)
	{
		this.trafficServiceUrl = trafficServiceUrl;
	}

	public String getTrafficAlertEnabledImgUrl()
	{
		return trafficAlertEnabledImgUrl;
	}

	public void setTrafficAlertEnabledImgUrl(String trafficAlertEnabledImgUrl)
	{
		this.trafficAlertEnabledImgUrl = trafficAlertEnabledImgUrl;
	}

	public String getTrafficAlertEnabledImgMd5()
	{
		return trafficAlertEnabledImgMd5;
	}

	public void setTrafficAlertEnabledImgMd5(String trafficAlertEnabledImgMd5)
	{
		this.trafficAlertEnabledImgMd5 = trafficAlertEnabledImgMd5;
	}

	public String getTrafficAlertPressedImgUrl()
	{
		return trafficAlertPressedImgUrl;
	}

	public void setTrafficAlertPressedImgUrl(String trafficAlertPressedImgUrl)
	{
		this.trafficAlertPressedImgUrl = trafficAlertPressedImgUrl;
	}

	public String getTrafficAlertPressedImgMd5()
	{
		return trafficAlertPressedImgMd5;
	}

	public void setTrafficAlertPressedImgMd5(String trafficAlertPressedImgMd5)
	{
		this.trafficAlertPressedImgMd5 = trafficAlertPressedImgMd5;
	}

	public String getWeatherUrl()
	{
		return weatherUrl;
	}

	public void setWeatherUrl(String weatherUrl)
	{
		this.weatherUrl = weatherUrl;
	}

	public String getWeatherAudioUrl()
	{
		return weatherAudioUrl;
	}

	public void setWeatherAudioUrl(String weatherAudioUrl)
	{
		this.weatherAudioUrl = weatherAudioUrl;
	}

	public String getWeatherAlertEnabledImgUrl()
	{
		return weatherAlertEnabledImgUrl;
	}

	public void setWeatherAlertEnabledImgUrl(String weatherAlertEnabledImgUrl)
	{
		this.weatherAlertEnabledImgUrl = weatherAlertEnabledImgUrl;
	}

	public String getWeatherAlertEnabledImgMd5()
	{
		return weatherAlertEnabledImgMd5;
	}

	public void setWeatherAlertEnabledImgMd5(String weatherAlertEnabledImgMd5)
	{
		this.weatherAlertEnabledImgMd5 = weatherAlertEnabledImgMd5;
	}

	public String getWeatherAlertPressedImgUrl()
	{
		return weatherAlertPressedImgUrl;
	}

	public void setWeatherAlertPressedImgUrl(String weatherAlertPressedImgUrl)
	{
		this.weatherAlertPressedImgUrl = weatherAlertPressedImgUrl;
	}

	public String getWeatherAlertPressedImgMd5()
	{
		return weatherAlertPressedImgMd5;
	}

	public void setWeatherAlertPressedImgMd5(String weatherAlertPressedImgMd5)
	{
		this.weatherAlertPressedImgMd5 = weatherAlertPressedImgMd5;
	}

	public String getAlarmUrl()
	{
		return alarmUrl;
	}

	public void setAlarmUrl(String alarmUrl)
	{
		this.alarmUrl = alarmUrl;
	}

	public String getAlarmIntro()
	{
		return alarmIntro;
	}

	public void setAlarmIntro(String alarmIntro)
	{
		this.alarmIntro = alarmIntro;
	}

	public String getAudioMessageUrl()
	{
		return audioMessageUrl;
	}

	public void setAudioMessageUrl(String audioMessageUrl)
	{
		this.audioMessageUrl = audioMessageUrl;
	}

	public long getAudioMessageDuration()
	{
		return audioMessageDuration;
	}

	public void setAudioMessageDuration(long audioMessageDuration)
	{
		this.audioMessageDuration = audioMessageDuration;
	}

	public String getClickToCallUrl()
	{
		return clickToCallUrl;
	}

	public void setClickToCallUrl(String clickToCallUrl)
	{
		this.clickToCallUrl = clickToCallUrl;
	}

	public String getAppSharingUrl()
	{
		return appSharingUrl;
	}

	public void setAppSharingUrl(String appSharingUrl)
	{
		this.appSharingUrl = appSharingUrl;
	}

	public String getPrivacyPolicySettingsUrl()
	{
		return privacyPolicySettingsUrl;
	}

	public void setPrivacyPolicySettingsUrl(String privacyPolicySettingsUrl)
	{
		this.privacyPolicySettingsUrl = privacyPolicySettingsUrl;
	}

	public String getInternalPolicySystemUrl()
	{
		return internalPolicySystemUrl;
	}

	public void setInternalPolicySystemUrl(String internalPolicySystemUrl)
	{
		this.internalPolicySystemUrl = internalPolicySystemUrl;
	}

	public String getExternalPolicySystemUrl()
	{
		return externalPolicySystemUrl;
	}

	public void setExternalPolicySystemUrl(String externalPolicySystemUrl)
	{
		this.externalPolicySystemUrl = externalPolicySystemUrl;
	}

	public String getExternalPolicySystemName()
	{
		return externalPolicySystemName;
	}

	public void setExternalPolicySystemName(String externalPolicySystemName)
	{
		this.externalPolicySystemName = externalPolicySystemName;
	}

	public String getAdSdkUrl()
	{
		return adSdkUrl;
	}

	public void setAdSdkUrl(String adSdkUrl)
	{
		this.adSdkUrl = adSdkUrl;
	}

	public long getAdPrerollVideoRestartInBackground()
	{
		return adPrerollVideoRestartInBackground;
	}

	public void setAdPrerollVideoRestartInBackground(long adPrerollVideoRestartInBackground)
	{
		this.adPrerollVideoRestartInBackground = adPrerollVideoRestartInBackground;
	}

	public boolean getPodcastPreRoll()
	{
		return podcastPreRoll;
	}

	public void setPodcastPreRoll(boolean podcastPreRoll)
	{
		this.podcastPreRoll = podcastPreRoll;
	}

	public String getInstreamaticType()
	{
		return instreamaticType;
	}

	public void setInstreamaticType(String instreamaticType)
	{
		this.instreamaticType = instreamaticType;
	}

	public int getInstreamaticId()
	{
		return instreamaticId;
	}

	public void setInstreamaticId(int instreamaticId)
	{
		this.instreamaticId = instreamaticId;
	}

	public String getInstreamaticGroup()
	{
		return instreamaticGroup;
	}

	public void setInstreamaticGroup(String instreamaticGroup)
	{
		this.instreamaticGroup = instreamaticGroup;
	}

	public String getTritonPassStreamUrl()
	{
		return tritonPassStreamUrl;
	}

	public void setTritonPassStreamUrl(String tritonPassStreamUrl)
	{
		this.tritonPassStreamUrl = tritonPassStreamUrl;
	}

	public String getTritonBroadcasterKey()
	{
		return tritonBroadcasterKey;
	}

	public void setTritonBroadcasterKey(String tritonBroadcasterKey)
	{
		this.tritonBroadcasterKey = tritonBroadcasterKey;
	}

	public String getTritonMountKey()
	{
		return tritonMountKey;
	}

	public void setTritonMountKey(String tritonMountKey)
	{
		this.tritonMountKey = tritonMountKey;
	}

	public String getTritonStationNameKey()
	{
		return tritonStationNameKey;
	}

	public void setTritonStationNameKey(String tritonStationNameKey)
	{
		this.tritonStationNameKey = tritonStationNameKey;
	}

	public String getPrivacyPolicyUrl()
	{
		return privacyPolicyUrl;
	}

	public void setPrivacyPolicyUrl(String privacyPolicyUrl)
	{
		this.privacyPolicyUrl = privacyPolicyUrl;
	}

	public String getPrivacyPolicyMd5()
	{
		return privacyPolicyMd5;
	}

	public void setPrivacyPolicyMd5(String privacyPolicyMd5)
	{
		this.privacyPolicyMd5 = privacyPolicyMd5;
	}

	public String getWebSiteUrl()
	{
		return webSiteUrl;
	}

	public void setWebSiteUrl(String webSiteUrl)
	{
		this.webSiteUrl = webSiteUrl;
	}

	public String getAppLogUrl()
	{
		return appLogUrl;
	}

	public void setAppLogUrl(String appLogUrl)
	{
		this.appLogUrl = appLogUrl;
	}

	/**
	 * The oldest version of the app the station works with ("8.2.0"); empty for any.
	 */
	public String getMinAppVersion()
	{
		return minAppVersion;
	}

	/**
	 * Stores the string as given: the dotted form described on the getter is not checked, and null
	 * is kept as null, distinct from the empty string.
	 */
	public void setMinAppVersion(String minAppVersion)
	{
		this.minAppVersion = minAppVersion;
	}

	/**
	 * Visible to readers only through getAdSync.
	 */
	public void setAdSyncUrl(String adSyncUrl)
	{
		this.adSyncUrl = adSyncUrl;
	}

	/**
	 * The poll value is stored without a range check; 0 when unset.
	 */
	public void setAdSyncPoll(long adSyncPoll)
	{
		this.adSyncPoll = adSyncPoll;
	}

	/**
	 * The flag is independent of the URL and poll value, so any combination can be stored.
	 */
	public void setAdSync(boolean adSync)
	{
		this.adSync = adSync;
	}
}
