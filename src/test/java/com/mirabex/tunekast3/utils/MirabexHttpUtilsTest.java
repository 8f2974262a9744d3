/*
 * Exercises MirabexHttpUtils against a StationTestServer that serves the sample station from
 * stubs/station/sample on a free local port. Each asynchronous load reports to a
 * StationTestServer.Result. Its model() idles the main looper for up to 20 s until an outcome
 * arrives, and fails if the load failed or the model came off the main thread; failure() returns
 * the exception instead. The first test starts from the station profile and loads each document
 * URL the profile lists. Others cover podcasts, search, playlist and schedule, the station-list
 * checksum, several kinds of failure, Config lookups and URL parameter rewriting.
 */
package com.mirabex.tunekast3.utils;

import com.mirabex.tunekast3.models.AdMaster;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.MultistationMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.Playlist;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.models.PodcastEpisode;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.Schedule;
import com.mirabex.tunekast3.models.SliderMaster;
import com.mirabex.tunekast3.models.StationProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MirabexHttpUtilsTest
{
	private StationTestServer station;

	@Before
	public void setUp() throws Exception
	{
		// Each test gets its own server. Its constructor also sets the system property holding the
		// profile URL, which tearDown clears again.
		station = new StationTestServer();
	}

	@After
	public void tearDown()
	{
		station.stop();
	}

	private <T> T load(String url, Class<T> modelClass) throws InterruptedException
	{
		StationTestServer.Result<T> result = new StationTestServer.Result<T>();
		// The callback may run on another thread; model() below waits and checks that delivery
		// came on the main looper.
		station.http.getData(url, modelClass, station.handler, result);
		return result.model();
	}

	@Test
	public void stationProfileAndItsDocumentsComeBackAsModelsOnTheMainThread() throws Exception
	{
		StationTestServer.Result<StationProfile> result = new StationTestServer.Result<StationProfile>();
		// getStationProfile takes no URL. It is expected to reach the /profile.json URL that the
		// server's constructor put into the property Config reports, as the config test shows.
		station.http.getStationProfile(station.handler, result);
		StationProfile profile = result.model();
		assertEquals("WTKS", profile.getCallSign());
		assertEquals("TuneKast Sample FM", profile.getDisplayStationName());
		// The sample profile's URLs resolve to this server's base URL, which is why the document
		// loads below can follow them.
		assertEquals(station.url("/audio/silence.mp3"), profile.getStreamUrls().get(0));

		// The expected counts and texts are those held in the sample station's files.
		assertEquals(18, load(profile.getNavigationControlUrl(), NavigationControl.class).getMenuItems().size());
		assertEquals("Quiet Song", load(profile.getCurrentUrl(), CurrentMaster.class).getCurrentMasterItems().get(0).getLine2());
		assertEquals(8, load(profile.getPageMasterUrl(), PageMaster.class).getPageMasterItems().size());
		assertEquals("Sample Show", load(profile.getSliderUrl(), SliderMaster.class).getSliderMasterItems().get(0).getLine1());
		assertEquals(2, load(profile.getRssUrl(), RssChannel.class).getItems().size());
		assertEquals("Sampletown", load(profile.getStationListUrl(), MultistationMaster.class).getStations().get(1).getCity());

		StationTestServer.Result<AdMaster> ads = new StationTestServer.Result<AdMaster>();
		station.http.getAdSdkMaster(profile.getAdSdkUrl(), station.handler, ads);
		// The ad master is looked up by the name "interstitial"; its data must carry a delay of
		// 30.
		assertEquals(30, ads.model().byName("interstitial").getData().optInt("delay"));
	}

	@Test
	public void podcastsPlaylistAndScheduleComeBackAsModels() throws Exception
	{
		StationTestServer.Result<Podcast> podcasts = new StationTestServer.Result<Podcast>();
		station.http.getPodcast(station.url("/podcasts.json"), station.handler, podcasts);
		assertEquals(2, podcasts.model().getPodcastItems().size());

		// The next-screen URL of the first podcast leads to that show's episode list.
		String showUrl = podcasts.model().getPodcastItems().get(0).getNxtScrnUrl();
		StationTestServer.Result<PodcastEpisode> episodes = new StationTestServer.Result<PodcastEpisode>();
		station.http.getPodcastEpisodes(showUrl, station.handler, episodes);
		assertEquals(2, episodes.model().getEpisodes().size());
		assertEquals(station.url("/audio/silence.mp3"), episodes.model().getEpisodes().get(0).getAudioUrl());

		StationTestServer.Result<PodcastEpisode> found = new StationTestServer.Result<PodcastEpisode>();
		// "EVENING" in upper case is expected to find one of the two episodes, "Evening talk", so
		// the match ignores case.
		station.http.serachPodcastsEpisodes(episodes.model().getSearchUrl(), "EVENING", station.handler, found);
		assertEquals(1, found.model().getEpisodes().size());
		assertEquals("Evening talk", found.model().getEpisodes().get(0).getEpisodeTitle());

		StationTestServer.Result<Playlist> playlist = new StationTestServer.Result<Playlist>();
		station.http.getPlaylist(station.url("/playlist.json"), station.handler, playlist);
		assertEquals("Quiet Song", playlist.model().getPlaylistCells().get(0).getFirstPlaylistItem().getLine1());

		StationTestServer.Result<Schedule> schedule = new StationTestServer.Result<Schedule>();
		// Latitude, longitude and a timestamp go in as strings; the expected show is in the
		// seventh entry of the by-days array.
		station.http.getLocalSchedule(station.url("/schedule.json"), "1.5", "2.5", "1700000000", station.handler, schedule);
		assertEquals("Morning Show", schedule.model().getScheduleByDaysList()[6].getScheduleItems().get(0).getShowName());
	}

	@Test
	public void stationListChecksumIsTheServersMd5OfTheList() throws Exception
	{
		// data=md5 asks the server for the list's checksum. The expected value is the MD5 of the
		// sample file as 32 lowercase hex digits, with %032x keeping leading zeros.
		String url = MirabexHttpUtils.replaceParameter(station.url("/stations.json"), "data", "md5");
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
				.digest(Files.readAllBytes(new File("stubs/station/sample/stations.json").toPath()))));
		// getDataSync returns the model directly instead of through a callback.
		assertEquals(md5, station.http.getDataSync(url, MultistationMaster.class, station.handler).getListMd5());
	}

	@Test
	public void unreachableServerAndMalformedDocumentComeBackAsFailures() throws Exception
	{
		int closedPort;
		// Binding port 0 takes a free port; closing it leaves that port with no listener, so the
		// request below cannot connect.
		ServerSocket socket = new ServerSocket(0);
		closedPort = socket.getLocalPort();
		socket.close();
		StationTestServer.Result<Playlist> unreachable = new StationTestServer.Result<Playlist>();
		station.http.getPlaylist("http://127.0.0.1:" + closedPort + "/playlist.json", station.handler, unreachable);
		assertNotNull(unreachable.failure());

		StationTestServer.Result<Playlist> notJson = new StationTestServer.Result<Playlist>();
		// An XML document loaded as a Playlist, a JSON profile loaded as an RssChannel and a path
		// the server lacks must each end in onError or onTimeout.
		station.http.getPlaylist(station.url("/rss.xml"), station.handler, notJson);
		assertNotNull(notJson.failure());

		StationTestServer.Result<RssChannel> notRss = new StationTestServer.Result<RssChannel>();
		station.http.getData(station.url("/profile.json"), RssChannel.class, station.handler, notRss);
		assertNotNull(notRss.failure());

		StationTestServer.Result<Schedule> missing = new StationTestServer.Result<Schedule>();
		station.http.getSchedule(station.url("/no-such-schedule.json"), station.handler, missing);
		assertNotNull(missing.failure());
	}

	@Test
	public void configReadsTheAppsSettingsUnlessTheJvmOverridesThem()
	{
		Config config = new Config(RuntimeEnvironment.getApplication());
		// "uploader" comes from the app's settings and an unknown key falls back to the given
		// default. The profile URL comes from the system property that StationTestServer set.
		assertEquals("Mirabex", config.getProperty("uploader"));
		assertEquals("x", config.getProperty("noSuchSetting", "x"));
		assertEquals(station.url("/profile.json"), config.getProperty(MirabexHttpUtils.STATION_PROFILE_URL_KEY));
	}

	@Test
	public void replaceParameterSetsOrAddsTheValue()
	{
		// An empty lat is filled in place, keeping the order of a and b. A URL without a query
		// gets "?data=md5". "a b" is form-encoded as "a+b" and added before the #top fragment.
		assertEquals("http://h/p?a=1&lat=2.5&b=3", MirabexHttpUtils.replaceParameter("http://h/p?a=1&lat=&b=3", "lat", "2.5"));
		assertEquals("http://h/p?data=md5", MirabexHttpUtils.replaceParameter("http://h/p", "data", "md5"));
		assertEquals("http://h/p?a=1&q=a+b#top", MirabexHttpUtils.replaceParameter("http://h/p?a=1#top", "q", "a b"));
		// The common parameters are expected to switch msg_fmt from xml to json and append
		// did=andr and lts.
		String url = station.http.setCommonDynamicParameters("http://h/p?sid=9&msg_fmt=xml");
		assertTrue(url, url.contains("sid=9&msg_fmt=json") && url.contains("&did=andr") && url.contains("&lts="));
	}
}
