/*
 * Holds the loaded ads, each carrying its position in the merged list, and maps between merged
 * positions and original adapter positions. On each query the ad positions are collected, sorted
 * and binary-searched. insertAds shifts incoming positions by beforeAdapterSize, drops any past
 * the current end, and replaces an ad already at the same position. Every ad is cast to
 * InstreamInfoModelImpl.
 */
package com.fenvinor.android.sdk.instream;

import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;
import com.fenvinor.android.sdk.model.InstreamInfoModelImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InstreamAdPositionAdjusterImpl {

	private List<ADVSClickURLInfoModel> ads = new ArrayList<ADVSClickURLInfoModel>();
	private int currentAdapterSize = 0;
	/**
	 * Offset added to the next batch's positions, so a new load places its ads after the rows
	 * present at the last insert.
	 */
	private int beforeAdapterSize = 0;

	public void setCurrentAdapterSize(int currentAdapterSize) {
		this.currentAdapterSize = currentAdapterSize;
	}

	public int getAdjustedCount(int count) {
		if (count == 0) {
			return 0;
		}

		return count + getAdsSize(ads, count);
	}

	public int getOriginalPosition(int viewPosition) {
		int index = Arrays.binarySearch(getAdPositions(ads), viewPosition);

		if (0 > index) {
			// ~index is the number of ads before this position. With ads at 3 and 8, position 5
			// gives index -2, ~index 1, and original row 4. An ad position returns -1.
			return viewPosition - (~index);
		}

		return -1;
	}

	public boolean isAd(int viewPosition) {
		return 0 <= Arrays.binarySearch(getAdPositions(ads), viewPosition);
	}

	public ADVSClickURLInfoModel getAdData(int viewPosition) {
		// ads keep the order they came in, so the ad is found by its position
		for (ADVSClickURLInfoModel ad : ads) {
			if (((InstreamInfoModelImpl) ad).position() == viewPosition) {
				return ad;
			}
		}
		return null;
	}

	public void clearAds() {
		ads.clear();
		currentAdapterSize = 0;
		beforeAdapterSize = 0;
	}

	public void insertAds(List<? extends ADVSClickURLInfoModel> ads) {
		if (null == ads || ads.size() < 1) {
			return;
		}

		// Counted on the raw incoming positions, before they are shifted by beforeAdapterSize.
		int adsSize = getAdsSize(ads, currentAdapterSize);
		int insertSize = 0;
		for (ADVSClickURLInfoModel data : ads) {
			InstreamInfoModelImpl model = (InstreamInfoModelImpl) data;
			// For example, with beforeAdapterSize 12 an incoming position 3 becomes 15. It is kept
			// only if it does not exceed currentAdapterSize plus adsSize.
			int adjustedPosition = model.position() + beforeAdapterSize;
			// Ad position is over current items size + ad counts of supply
			if (currentAdapterSize + adsSize < adjustedPosition) {
				continue;
			}
			// The incoming model is changed in place and then stored.
			model.setPosition(adjustedPosition);
			int replaceIndex = -1;

			for (int i = 0; i < this.ads.size(); i++) {
				if (adjustedPosition == ((InstreamInfoModelImpl) this.ads.get(i)).position()) {
					// replace value
					replaceIndex = i;
					break;
				}
			}

			if (-1 < replaceIndex) {
				this.ads.set(replaceIndex, model);
			} else {
				this.ads.add(model);
			}
			// Replacements are counted too, so insertSize is the number of ads kept from this
			// batch.
			insertSize++;
		}

		// For example, a current size of 12 with 2 ads kept makes the next batch start at offset
		// 14.
		beforeAdapterSize = currentAdapterSize + insertSize;
	}

	List<? extends ADVSClickURLInfoModel> getAds() {
		return ads;
	}

	private int[] getAdPositions(List<? extends ADVSClickURLInfoModel> ads) {
		int[] adPositions = new int[ads.size()];
		for (int i = 0; i < ads.size(); i++) {
			adPositions[i] = ((InstreamInfoModelImpl) ads.get(i)).position();
		}
		Arrays.sort(adPositions);
		return adPositions;
	}

	private int getAdsSize(List<? extends ADVSClickURLInfoModel> ads, int adapterSize) {
		int size = 0;
		// counted in position order, whatever order the ads came in
		for (int position : getAdPositions(ads)) {
			// Each counted ad pushes later rows down by one, so the limit grows. With positions 3
			// and 8 and 5 rows, 3 fits (3 ≤ 5) but 8 does not (8 > 6), giving 1.
			if (position <= size + adapterSize) {
				++size;
			}
		}
		return size;
	}
}
