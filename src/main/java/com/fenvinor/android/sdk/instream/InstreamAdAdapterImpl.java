/*
 * Wraps a client ListAdapter and merges ad rows into its rows. A shared
 * InstreamAdPositionAdjusterImpl maps merged positions to original ones, and InstreamAdPlacerImpl
 * fetches ads and builds their views. Changes in the wrapped adapter and newly loaded ads both end
 * in notifyDataSetChanged here. Placer events are passed on to the optional client listener. View
 * type 0 is kept for ads, and each original view type is shifted up by one.
 */
package com.fenvinor.android.sdk.instream;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.fenvinor.android.sdk.model.ADVSInstreamInfoModel;

import java.util.List;

public class InstreamAdAdapterImpl<T extends ListAdapter> extends BaseAdapter implements ADVSInstreamAdAdapter<T> {

	private final ADVSInstreamAdPlacer adPlacer;
	private final T originalAdapter;
	private final InstreamAdPositionAdjusterImpl adjuster;
	private ADVSInstreamAdLoadListener clientAdListener;

	public InstreamAdAdapterImpl(final Context context, T originalAdapter, String adSpotId, int adCount,
			List<Integer> positions) {
		// The same adjuster is passed to the placer, so ads it inserts after a load are seen at
		// once by getCount and getView here.
		this.adjuster = new InstreamAdPositionAdjusterImpl();
		this.adPlacer = new InstreamAdPlacerImpl(context, adjuster, adSpotId, adCount, positions);
		this.originalAdapter = originalAdapter;
		// Changes in the wrapped adapter are passed on so the list re-reads the merged count.
		this.originalAdapter.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				InstreamAdAdapterImpl.this.notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				InstreamAdAdapterImpl.this.notifyDataSetInvalidated();
			}
		});

		this.adPlacer.setAdListener(new ADVSInstreamAdPlacerListener() {
			@Override
			public void onAdsLoaded(List<? extends ADVSInstreamInfoModel> ads) {
				// The list is refreshed before the client is told, so new ad rows are already
				// counted when the callback runs.
				InstreamAdAdapterImpl.this.notifyDataSetChanged();
				if (null != InstreamAdAdapterImpl.this.clientAdListener) {
					InstreamAdAdapterImpl.this.clientAdListener.instreamAdLoaderDidFinishLoadingAds();
				}
			}

			@Override
			public void onAdMainImageLoaded(String redirectUrl) {
				if (null != InstreamAdAdapterImpl.this.clientAdListener) {
					InstreamAdAdapterImpl.this.clientAdListener.instreamAdLoaderDidFinishLoadingMainImage(redirectUrl);
				}
			}

			@Override
			public void onAdIconImageLoaded(String redirectUrl) {
				if (null != InstreamAdAdapterImpl.this.clientAdListener) {
					InstreamAdAdapterImpl.this.clientAdListener.instreamAdLoaderDidFinishLoadingIconImage(redirectUrl);
				}
			}

			@Override
			public void onAdsLoadedFail(String errorString) {
				if (null != InstreamAdAdapterImpl.this.clientAdListener) {
					InstreamAdAdapterImpl.this.clientAdListener.instreamAdLoaderDidFailToLoadAdError(errorString);
				}
			}

			@Override
			public void onAdImageLoadedFail(String url, String errorString) {
				if (null != InstreamAdAdapterImpl.this.clientAdListener) {
					// Only the error text reaches the client; the failing url is dropped.
					InstreamAdAdapterImpl.this.clientAdListener.instreamAdLoaderDidFailToLoadImageError(errorString);
				}
			}

			@Override
			public void onAdClicked(String redirectUrl) {
				if (null != InstreamAdAdapterImpl.this.clientAdListener) {
					InstreamAdAdapterImpl.this.clientAdListener.instreamAdLoaderDidClick(redirectUrl);
				}
			}
		});
	}

	@Override
	public void loadAd() {
		if (null != clientAdListener) {
			clientAdListener.instreamAdLoaderDidStartLoadingAd();
		}
		// The request is asynchronous, so the size recorded next is the merged count before the
		// new ads arrive. insertAds later uses it to drop ads placed past the end.
		adPlacer.loadAd();
		adjuster.setCurrentAdapterSize(getCount());
	}

	@Override
	public void setAdListener(ADVSInstreamAdLoadListener listener) {
		this.clientAdListener = listener;
	}

	@Override
	public int getCount() {
		// For example, 10 original rows with ads at 3 and 8 give 12 rows. An empty wrapped adapter
		// gives 0, so ads never show alone.
		return adjuster.getAdjustedCount(originalAdapter.getCount());
	}

	@Override
	public int getViewTypeCount() {
		return 1 + originalAdapter.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		// With one ad at position 3, position 5 maps to original row 4, and that row's type t is
		// returned as t+1.
		return adjuster.isAd(position) ? 0 : 1 + originalAdapter.getItemViewType(adjuster.getOriginalPosition(position));
	}

	@Override
	public Object getItem(int position) {
		// Non-ad positions give null here, so the lookup falls through to the wrapped adapter.
		Object adData = adjuster.getAdData(position);
		if (null == adData) {
			adData = originalAdapter.getItem(adjuster.getOriginalPosition(position));
		}
		return adData;
	}

	@Override
	public long getItemId(int position) {
		// Ids are merged positions, so a row's id changes when ads are inserted above it.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Ad rows are always enabled; other rows answer through the wrapped adapter.
		return adjuster.isAd(position) || originalAdapter.isEnabled(adjuster.getOriginalPosition(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		return originalAdapter.areAllItemsEnabled();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ADVSInstreamInfoModel adData = (ADVSInstreamInfoModel) adjuster.getAdData(position);
		if (null == adData) {
			return originalAdapter.getView(adjuster.getOriginalPosition(position), convertView, parent);
		}
		// Ad rows never reach the wrapped adapter; the placer builds or reuses their view.
		return adPlacer.placeAd(adData, convertView, parent);
	}
}
