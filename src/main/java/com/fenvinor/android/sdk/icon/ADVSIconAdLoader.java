package com.fenvinor.android.sdk.icon;

/**
 * Loads icon ads into the IconAdViews added to it, and reloads them every refresh interval.
 */
public interface ADVSIconAdLoader {
	void addIconView(IconAdView iconAdView);

	void loadAd();

	void startAutoRefreshing();

	void stopAutoRefreshing();

	void setRefreshInterval(float seconds);

	void setOnIconAdLoadListener(ADVSIconAdLoadListener listener);
}
