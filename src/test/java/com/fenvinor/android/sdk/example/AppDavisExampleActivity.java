package com.fenvinor.android.sdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvinor.android.sdk.AppDavis;
import com.fenvinor.android.sdk.appimp.ADVSAppImpLoadListener;
import com.fenvinor.android.sdk.appimp.ADVSAppImpLoader;
import com.fenvinor.android.sdk.icon.ADVSIconAdLoadListener;
import com.fenvinor.android.sdk.icon.ADVSIconAdLoader;
import com.fenvinor.android.sdk.icon.IconAdView;
import com.fenvinor.android.sdk.instream.ADVSInstreamAdAdapter;
import com.fenvinor.android.sdk.instream.ADVSInstreamAdLoadListener;
import com.fenvinor.android.sdk.instream.ADVSInstreamAdPlacer;
import com.fenvinor.android.sdk.instream.ADVSInstreamAdPlacerListener;
import com.fenvinor.android.sdk.instream.InstreamAdViewBinderImpl;
import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A host app using the ad SDK: init and the launch report, two icon ads, a list with in-stream
 * ads through the SDK's adapter, a list of its own with ads from the placer, and the ad wall
 * behind a button. What the SDK reports is kept in {@link #events}.
 */
public class AppDavisExampleActivity extends Activity {
	public static final String MEDIA_ID = "example-media";

	public final List<String> events = new CopyOnWriteArrayList<String>();
	public final List<String> items = new ArrayList<String>();
	public IconAdView[] iconViews;
	public ADVSIconAdLoader iconAdLoader;
	public ListView adapterList;
	public ListView placerList;
	public Button wallButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppDavis.init(this, MEDIA_ID);
		ADVSAppImpLoader appImpLoader = AppDavis.createAppImpLoader(this);
		appImpLoader.setOnAppImpLoadListener(new ADVSAppImpLoadListener() {
			public void appImpLoaderDidFailToNotifyingAppError(String msg) { events.add("appimp failed: " + msg); }
			public void appImpLoaderDidFinishNotifyingApp() { events.add("appimp done"); }
		});
		appImpLoader.notifyAppImp();
		for (int i = 0; i < 20; i++) {
			items.add("Item " + i);
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout icons = new LinearLayout(this);
		iconViews = new IconAdView[] { new IconAdView(this), new IconAdView(this) };
		iconAdLoader = AppDavis.createIconAdLoader(this);
		for (IconAdView view : iconViews) {
			icons.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			iconAdLoader.addIconView(view);
		}
		iconAdLoader.setOnIconAdLoadListener(new ADVSIconAdLoadListener() {
			public void iconAdLoaderDidFailToLoadAdError(String msg) { events.add("icons failed: " + msg); }
			public void iconAdLoaderDisStartLoadingAd() { events.add("icons loading"); }
			public void iconAdLoaderDidFinishLoadingAd() { events.add("icons loaded"); }
		});
		iconAdLoader.loadAd();
		root.addView(icons);

		wallButton = new Button(this);
		wallButton.setText("Ad wall");
		wallButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { AppDavis.createWallAdLoader(AppDavisExampleActivity.this).loadAd(); }
		});
		root.addView(wallButton);

		ADVSInstreamAdAdapter<ArrayAdapter<String>> adAdapter = AppDavis.createInstreamAdAdapter(this,
				new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items), "zone1");
		adAdapter.setAdListener(new ADVSInstreamAdLoadListener() {
			public void instreamAdLoaderDidStartLoadingAd() { events.add("adapter loading"); }
			public void instreamAdLoaderDidFinishLoadingAds() { events.add("adapter loaded"); }
			public void instreamAdLoaderDidFinishLoadingMainImage(String url) { }
			public void instreamAdLoaderDidFinishLoadingIconImage(String url) { }
			public void instreamAdLoaderDidFailToLoadAdError(String msg) { events.add("adapter failed: " + msg); }
			public void instreamAdLoaderDidFailToLoadImageError(String msg) { }
			public void instreamAdLoaderDidClick(String redirectUrl) { events.add("adapter clicked: " + redirectUrl); }
		});
		adapterList = new ListView(this);
		adapterList.setAdapter(adAdapter);
		adAdapter.loadAd();
		root.addView(adapterList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		final ADVSInstreamAdPlacer placer = AppDavis.createInstreamAdPlacer(this, "zone2");
		final PlacerAdapter placerAdapter = new PlacerAdapter(placer);
		placer.registerAdViewBinder(new InstreamAdViewBinderImpl(this));
		placer.setAdListener(new ADVSInstreamAdPlacerListener() {
			public void onAdsLoaded(List<? extends ADVSInstreamInfoModel> ads) { placerAdapter.setAds(ads); events.add("placer loaded"); }
			public void onAdMainImageLoaded(String url) { }
			public void onAdIconImageLoaded(String url) { }
			public void onAdsLoadedFail(String msg) { events.add("placer failed: " + msg); }
			public void onAdImageLoadedFail(String url, String msg) { }
			public void onAdClicked(String redirectUrl) { events.add("placer clicked: " + redirectUrl); }
		});
		placer.loadAd();
		placerList = new ListView(this);
		placerList.setAdapter(placerAdapter);
		root.addView(placerList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
	}

	@Override
	protected void onDestroy() {
		iconAdLoader.stopAutoRefreshing();
		super.onDestroy();
	}

	/** The host's own list: its items, with the placer's ads put in at their positions. */
	private class PlacerAdapter extends BaseAdapter {
		private final ADVSInstreamAdPlacer placer;
		private final List<Object> rows = new ArrayList<Object>(items);

		PlacerAdapter(ADVSInstreamAdPlacer placer) {
			this.placer = placer;
		}

		void setAds(List<? extends ADVSInstreamInfoModel> ads) {
			for (ADVSInstreamInfoModel ad : ads) {
				rows.add(Math.min(ad.position(), rows.size()), ad);
			}
			notifyDataSetChanged();
		}

		public int getCount() { return rows.size(); }

		public Object getItem(int position) { return rows.get(position); }

		public long getItemId(int position) { return position; }

		public int getViewTypeCount() { return 2; }

		public int getItemViewType(int position) { return rows.get(position) instanceof ADVSInstreamInfoModel ? 1 : 0; }

		public View getView(int position, View convertView, ViewGroup parent) {
			Object row = rows.get(position);
			if (row instanceof ADVSInstreamInfoModel) {
				return placer.placeAd((ADVSInstreamInfoModel) row, convertView, parent);
			}
			TextView view = convertView != null ? (TextView) convertView : new TextView(AppDavisExampleActivity.this);
			view.setText((String) row);
			return view;
		}
	}
}
