package com.fenvinor.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvinor.android.sdk.example.AppDavisExampleActivity;
import com.fenvinor.android.sdk.http.ImpTaskInfoCache;
import com.fenvinor.android.sdk.icon.ADVSIconAdLoadListener;
import com.fenvinor.android.sdk.icon.ADVSIconAdLoader;
import com.fenvinor.android.sdk.icon.IconAdView;
import com.fenvinor.android.sdk.model.InstreamInfoModelImpl;
import com.fenvinor.android.sdk.util.AppInstallationReceiver;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import adserver.AdServer;

/**
 * The SDK's jobs, run from the example host Activity against the stand-in ad server. The SDK's
 * classes are instrumented so that their retry delays wait on Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenvinor.android.sdk")
public class AppDavisTest {
	private AdServer server;
	private ActivityController<AppDavisExampleActivity> controller;

	@Before
	public void setUp() throws Exception {
		System.setProperty("appdavis.devhost", AdServer.HOST);
		ImpTaskInfoCache.clear();
		server = new AdServer().start();
	}

	/** Lets the SDK's tasks finish against the server, so none is left retrying into the next test. */
	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AppDavis.ADVSFixedThreadPool;
		await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		server.stop();
	}

	@Test
	public void initFetchesTheAppConfRetryingWhileTheServerIsDown() throws Exception {
		server.refresh.put("Maximum", 90);
		server.stop();
		AppDavisExampleActivity activity = launch();
		await(() -> AppDavis.ADVSInitException != null);
		assertEquals("Null Response", AppDavis.ADVSInitException.getMessage());

		server.start();
		awaitAdvancingTheClock(() -> AppDavis.ADVSInitStatus == AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone);
		Map<String, String> request = server.received("/appconf").get(0);
		assertEquals(activity.getPackageName(), request.get("identifier"));
		assertEquals(AppDavisExampleActivity.MEDIA_ID, request.get("media_id"));
		assertEquals(90, AppDavis.getAppConfInfo().getIconAdConf().getRefreshMax());
	}

	@Test
	public void appLaunchIsReported() throws Exception {
		AppDavisExampleActivity activity = launch();
		await(() -> activity.events.contains("appimp done"));
		assertEquals(AppDavisExampleActivity.MEDIA_ID, server.received("/appimp").get(0).get("media_id"));
	}

	@Test
	public void iconAdsAreDrawnWithTitlesRefreshedAndTheirClicksReported() throws Exception {
		server.refresh.put("Minimum", 0);
		AppDavisExampleActivity activity = launch();
		await(() -> title(activity.iconViews[1]).equals("Example News"));
		assertEquals("Example Game", title(activity.iconViews[0]));
		await(() -> imps("101") == 1 && imps("102") == 1);

		// in a vertical ScrollView, which leaves the height unspecified, an icon is as tall as in the row
		ScrollView scroll = new ScrollView(activity);
		IconAdView scrolled = new IconAdView(activity);
		scroll.addView(scrolled);
		layOut(scroll);
		assertTrue(activity.iconViews[0].getHeight() > 0);
		assertEquals(activity.iconViews[0].getHeight(), scrolled.getHeight());

		activity.iconAdLoader.setRefreshInterval(0.2f);
		activity.iconAdLoader.startAutoRefreshing();
		await(() -> count(activity.events, "icons loaded") == 2);
		assertEquals("1", iconRequests().get(1).get("sequence"));
		assertEquals("an impression is sent once per ad", 1, imps("101"));

		activity.iconViews[1].getChildAt(0).performClick();
		Uri click = Uri.parse(shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
		assertEquals("http://127.0.0.1:5003/click", click.getScheme() + "://" + click.getAuthority() + click.getPath());
		assertEquals("102", click.getQueryParameter("ad_id"));
		assertEquals("", click.getQueryParameter("mode"));
	}

	@Test
	public void inStreamAdsArePlacedInTheListThroughTheAdapter() throws Exception {
		Collections.reverse(server.instreamAds.get("zone1")); // the later position comes first
		AppDavisExampleActivity activity = launch();
		await(() -> activity.events.contains("adapter loaded"));
		ListView list = activity.adapterList;
		assertEquals(22, list.getAdapter().getCount());
		assertEquals("Item 1", list.getAdapter().getItem(1));
		assertEquals("201", ((InstreamInfoModelImpl) list.getAdapter().getItem(2)).ad_id());
		assertEquals("Item 2", list.getAdapter().getItem(3));
		assertEquals("202", ((InstreamInfoModelImpl) list.getAdapter().getItem(6)).ad_id());

		layOut(list);
		View photo = list.getChildAt(2);
		assertEquals("Example Shop", ((TextView) photo.findViewById(R.id.appdavis_instream_advertiser_name)).getText());
		assertEquals(R.id.appdavis_instream_ad_webview_frame, list.getChildAt(6).getId());
		await(() -> ImpTaskInfoCache.contains((InstreamInfoModelImpl) list.getAdapter().getItem(2)));
		await(() -> imps("202") == 1);

		// a recycled view of the other format is not reused, and no impression is sent again
		View again = list.getAdapter().getView(2, list.getChildAt(6), list);
		assertEquals("Example Shop", ((TextView) again.findViewById(R.id.appdavis_instream_advertiser_name)).getText());
		assertEquals(1, imps("201"));
	}

	@Test
	public void inStreamAdsArePlacedThroughThePlacerWithItsViewBinder() throws Exception {
		AppDavisExampleActivity activity = launch();
		await(() -> activity.events.contains("placer loaded"));
		ListView list = activity.placerList;
		assertEquals(21, list.getAdapter().getCount());

		layOut(list);
		View ad = list.getChildAt(3);
		assertEquals("Example Books", ((TextView) ad.findViewById(R.id.appdavis_instream_advertiser_name)).getText());
		assertEquals("Item 3", ((TextView) list.getChildAt(4)).getText());
		await(() -> imps("401") == 1);

		ad.performClick();
		assertTrue(activity.events.contains("placer clicked: https://store.example/apps/com.example.books"));
	}

	@Test
	public void theWallShowsItsAdsAndReportsATappedOne() throws Exception {
		AppDavisExampleActivity activity = launch();
		activity.wallButton.performClick();
		await(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView wall = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		String html = shadowOf(wall).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Example Puzzle"));

		Matcher link = Pattern.compile("href=\"([^\"]*ad_id=302[^\"]*)\"").matcher(html);
		assertTrue(link.find());
		assertTrue(shadowOf(wall).getWebViewClient().shouldOverrideUrlLoading(wall, link.group(1).replace("&amp;", "&")));
		Uri click = shadowOf(activity.getApplication()).getNextStartedActivity().getData();
		assertEquals("/click", click.getPath());
		assertEquals("302", click.getQueryParameter("ad_id"));
		assertEquals("https://store.example/apps/com.example.music", click.getQueryParameter("redirect_url"));
	}

	@Test
	public void aClickWithConversionTypeZeroSendsTheBeaconAndTheInstallSendsTheConversion() throws Exception {
		AppDavisExampleActivity activity = launch();
		await(() -> title(activity.iconViews[0]).equals("Example Game"));

		activity.iconViews[0].getChildAt(0).performClick();
		Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("https://store.example/apps/com.example.game", store.getDataString());
		await(() -> server.received("/click").size() == 1);
		assertEquals("beacon", server.received("/click").get(0).get("mode"));
		assertEquals("101", server.received("/click").get(0).get("ad_id"));

		// Robolectric registers manifest receivers by action only, so the install is delivered to
		// the receiver that the manifest resolves it to
		Intent installed = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
		List<ResolveInfo> receivers = activity.getPackageManager().queryBroadcastReceivers(installed, 0);
		assertEquals(AppInstallationReceiver.class.getName(), receivers.get(0).activityInfo.name);
		new AppInstallationReceiver().onReceive(activity, installed);
		await(() -> server.received("/conv").size() == 1);
		assertEquals("7", server.received("/conv").get(0).get("advertiser_id"));
		assertEquals("session-101", server.received("/conv").get(0).get("session_id"));
	}

	@Test
	public void noAdsIsReported() throws Exception {
		server.iconAds.clear();
		server.instreamAds.get("zone1").clear();
		AppDavisExampleActivity activity = launch();
		await(() -> activity.events.contains("icons failed: No ads") && activity.events.contains("adapter failed: No ads"));
		assertEquals(20, activity.adapterList.getAdapter().getCount());
	}

	@Test
	public void iconAdsAreRetriedAfterAServerError() throws Exception {
		ADVSIconAdLoader loader = initAndCreateIconAdLoader();
		List<String> events = listen(loader);
		server.fail("/ad", 1);
		loader.loadAd();
		await(() -> iconRequests().size() == 1);

		awaitAdvancingTheClock(() -> events.contains("loaded"));
		assertEquals(2, iconRequests().size());
		assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("failed")));
		loader.stopAutoRefreshing();
	}

	@Test
	public void theRefreshIntervalIsClampedToTheAppConf() throws Exception {
		server.refresh.put("Minimum", 0);
		server.refresh.put("Maximum", 1);
		ADVSIconAdLoader loader = initAndCreateIconAdLoader();
		List<String> events = listen(loader);
		loader.setRefreshInterval(3600);
		loader.loadAd();
		await(() -> count(events, "loaded") == 2); // after 1 s, not an hour
		loader.stopAutoRefreshing();
	}

	private AppDavisExampleActivity launch() {
		controller = Robolectric.buildActivity(AppDavisExampleActivity.class).setup();
		return controller.get();
	}

	private ADVSIconAdLoader initAndCreateIconAdLoader() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppDavis.init(app, "test-media");
		await(() -> AppDavis.ADVSInitStatus == AppDavis.ADVSInitStatusType.ADVSInitStatusTypeDone);
		ADVSIconAdLoader loader = AppDavis.createIconAdLoader(app);
		loader.addIconView(new IconAdView(app));
		return loader;
	}

	private static List<String> listen(ADVSIconAdLoader loader) {
		final List<String> events = new CopyOnWriteArrayList<String>();
		loader.setOnIconAdLoadListener(new ADVSIconAdLoadListener() {
			public void iconAdLoaderDidFailToLoadAdError(String msg) { events.add("failed: " + msg); }
			public void iconAdLoaderDisStartLoadingAd() { }
			public void iconAdLoaderDidFinishLoadingAd() { events.add("loaded"); }
		});
		return events;
	}

	private long imps(String adId) {
		return server.received("/imp").stream().filter(imp -> adId.equals(imp.get("ad_id"))).count();
	}

	private List<Map<String, String>> iconRequests() {
		return server.received("/ad").stream().filter(ad -> "2".equals(ad.get("ad_type"))).collect(Collectors.toList());
	}

	private static String title(IconAdView view) {
		return ((TextView) view.getChildAt(1)).getText().toString();
	}

	private static long count(List<String> events, String event) {
		return events.stream().filter(event::equals).count();
	}

	private static void layOut(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 4000);
	}

	/** As await, with Robolectric's clock a second on at each look, so the SDK's retries come due. */
	private static void awaitAdvancingTheClock(Callable<Boolean> condition) throws Exception {
		await(() -> {
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			return condition.call();
		});
	}

	/**
	 * Runs the main looper until the SDK's background work has made the condition true (at most
	 * about 5 s of real time).
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
