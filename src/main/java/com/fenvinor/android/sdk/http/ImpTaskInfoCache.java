package com.fenvinor.android.sdk.http;

import com.fenvinor.android.sdk.model.ADVSClickURLInfoModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache to prevent sending duplicated imp requests
 * 
 */
public class ImpTaskInfoCache {
	
	/**
	 * Holds "ad_id:session_id" keys, not the models. The same ad in a new session counts as new.
	 * The list only grows until clear() is called.
	 */
	static private List<String> cache = new ArrayList<String>();
	
	/**
	 * To check if the cache contains the specified ad
	 * 
	 * @param advsClickURLInfoModel to check if the cache contains this ad 
	 * @return true if the cache contains the specified ad. Otherwise return false
	 */
	static public boolean contains(ADVSClickURLInfoModel advsClickURLInfoModel){
		return cache.contains(getCustomIdentifier(advsClickURLInfoModel));
	}
	
	/**
	 * Extracting that the cache doesn't contain from the list
	 * 
	 * @param advsClickURLInfoModelList
	 * @return List of AD not contained in the cache
	 */
	static public List<ADVSClickURLInfoModel> getListNotContained(List<ADVSClickURLInfoModel> advsClickURLInfoModelList) {
		
		List<ADVSClickURLInfoModel> notContainedList = new ArrayList<ADVSClickURLInfoModel>();
		// Keeps the input order. A null list throws, because the for-each loop dereferences it.
		for (ADVSClickURLInfoModel model : advsClickURLInfoModelList) {
			if (!contains(model)) {
				notContainedList.add(model);
			}
		}
		return notContainedList;
	}
	
	/**
	 * To clear the cache
	 */
	static public void clear() {
		cache.clear();
	}
	
	/**
	 * To add the specified ad to the cache
	 * 
	 * @param advsClickURLInfoModel to be set to the cache
	 */
	static void setInfo(ADVSClickURLInfoModel advsClickURLInfoModel){
		// No duplicate check is made, so a key can be stored more than once. contains() is not
		// affected by this.
		cache.add(getCustomIdentifier(advsClickURLInfoModel));
	}

	/**
	 * Creating cache key from ad_id and session_id of the ad
	 * 
	 * @param advsClickURLInfoModel to be extracted ad_id and session_id to create key
	 * @return String of key
	 */
	static private String getCustomIdentifier(ADVSClickURLInfoModel advsClickURLInfoModel) {
		// For example, ad_id 12 with session_id "s1" gives the key "12:s1".
		return String.valueOf(advsClickURLInfoModel.ad_id())+":"+advsClickURLInfoModel.session_id();
	}
}
