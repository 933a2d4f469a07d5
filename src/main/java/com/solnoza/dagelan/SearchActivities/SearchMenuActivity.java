/*
 * Shows the search menu: a search field and button that open a results screen, two areas that open
 * top-user lists, and three avatar slots each for top contributors and top commenters. onCreate
 * wires the listeners, logs the screen view to Google Analytics and starts GetDataAsync. Its
 * background step joins two AccountServices responses with a divider string. processFinish then
 * runs on the UI thread through the AsyncResponse delegate, splits that string, decrypts each
 * part's account fields and loads avatars into the slots. Pressing back returns to HomeSwipe and
 * finishes this screen.
 */
package com.solnoza.dagelan.SearchActivities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnoza.adapter.NotificationAdapter;
import com.solnoza.dagelan.Dagelan;
import com.solnoza.dagelan.HomeActivites.HomeSwipe;
import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;
import com.solnoza.database.DeviceInfo;
import com.solnoza.encryption.AESEncryption;
import com.solnoza.encryption.ClientDataEncryptionManager;
import com.solnoza.entity.Account;
import com.solnoza.infrastructure.AsyncResponse;
import com.solnoza.infrastructure.CircleImageView;
import com.solnoza.infrastructure.Utility;
import com.solnoza.model.NotificationItem;
import com.solnoza.services.AccountServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMenuActivity extends ToolbarActivity implements AsyncResponse{

	/**
	 * Values sent as the "type" extra to TopSomethingActivity; index 0 is used by both contributor
	 * views and index 1 by both commenter views.
	 */
	private String[] TopType = new String[]{"contributor", "commenter"};
	private List<NotificationItem> ListItem;
	private List<Account> ListTopContributor = new ArrayList<>();
	private List<Account> ListTopCommenter = new ArrayList<>();
	/**
	 * Number of accounts asked for from each AccountServices call; the avatar loops also stop
	 * after three slots.
	 */
	private final int Limit = 3;
	/**
	 * Placed between the two responses in doInBackground and split on in processFinish; if it
	 * appeared inside a response, the split would yield extra parts.
	 */
	private final String DIVIDER = "++DIVIDER";
	private NotificationAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		// Declared final so the anonymous listeners below can read its text.
		final EditText searchBar = (EditText) findViewById(R.id.search_bar);
		searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a search; returning false for other
				// actions leaves them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH){
					performSearch(searchBar.getText().toString());
					return true;
				}
				return false;
			}
		});

		ImageView go = (ImageView) findViewById(R.id.search_button);
		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performSearch(searchBar.getText().toString());
			}
		});

		LinearLayout topContributor = (LinearLayout) findViewById(R.id.top_contributor_layout);
		// Returning false leaves the touch event unconsumed, so the view's own handling still
		// runs.
		topContributor.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				GoToTopSomething(TopType[0]);
				return false;
			}
		});
		ImageView topContributor2 = (ImageView) findViewById(R.id.go_to_top_contibutor);
		topContributor2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				GoToTopSomething(TopType[0]);
				return false;
			}
		});

		LinearLayout topCommenter = (LinearLayout) findViewById(R.id.top_commenter_layout);
		topCommenter.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				GoToTopSomething(TopType[1]);
				return false;
			}
		});
		ImageView topCommenter2 = (ImageView) findViewById(R.id.go_to_top_commenter);
		topCommenter2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				GoToTopSomething(TopType[1]);
				return false;
			}
		});

		// The delegate must be set before execute, because onPostExecute calls it without a null
		// check; doInBackground ignores the empty-string argument.
		GetDataAsync getDataAsync = new GetDataAsync();
		getDataAsync.delegate = this;
		getDataAsync.execute(new String[]{""});

		// Tracking / Statistic with Google Analytics
		Tracker t = ((Dagelan) getApplication()).getDefaultTracker();
		t.enableAdvertisingIdCollection(true);
		t.setScreenName("Search Tab");
		t.send(new HitBuilders.ScreenViewBuilder().build());
		t.send(new HitBuilders.EventBuilder().setCategory("Search").setAction("View Search Page").build());
	}

	private void GoToTopSomething(String type){

		// A null or empty type opens nothing.
		if (type != null && type.length() > 0) {
			Intent myIntent = new Intent(getApplicationContext(), TopSomethingActivity.class);
			myIntent.putExtra("type", type);
			startActivity(myIntent);
		}

	}

	private void performSearch(String query){

		// Queries of three or more characters open SearchResultActivity with the query under
		// "key"; for example "cat" (length 3) opens it, while "ab" (length 2) falls to the
		// too-short toast.
		if (query != null && query.length() > 2){
			Intent searchResultActivity = new Intent(getApplicationContext(), SearchResultActivity.class);
			searchResultActivity.putExtra("key", query);
			startActivity(searchResultActivity);
		}
		else {
			if (query != null && query.length() <= 2){
				CharSequence message = "Oops! Your keyword is too short. Please provide a longer keyword! :D";
				Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
				toast.show();
			}
			else {
				// Reached only when the query is null, since any non-null query failed the first
				// test by being two characters or shorter.
				CharSequence message = "Oops! We can't search without a keyword. Search Text Must Not Empty. :D";
				Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
				toast.show();
			}
		}

	}

	/**
	 * Runs both AccountServices calls off the UI thread and hands the joined text to the delegate.
	 */
	private class GetDataAsync extends AsyncTask<String, Void, String> {

		public AsyncResponse delegate = null;

		@Override
		protected String doInBackground(String... params) {
			String result;
			// The result reads: contributors response, then DIVIDER, then most-active response;
			// processFinish relies on this order.
			result =  AccountServices.getTopContributors(Limit, SearchMenuActivity.this);
			result += DIVIDER;
			result += AccountServices.getMostActive(Limit, SearchMenuActivity.this);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the UI thread, so processFinish may touch views directly.
			delegate.processFinish(result);

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}
	}

	@Override
	public void processFinish(String output){

		// Output of length 0 or 1 is dropped without any message.
		if (output != null && output.length() > 1){
			if (output != null){
				try {
					if (output.length() > 0){
						// Without stored device data nothing is parsed, because the device's
						// private key is needed to unwrap each AES key.
						DeviceInfo deviceInfo = Utility.getDeviceData(this);
						if (deviceInfo != null){
							// The backslash escapes the first '+', which is a regex quantifier;
							// the pattern then matches one or more literal '+' followed by
							// "DIVIDER". Part 0 is the contributor response and part 1 the
							// commenter response.
							String contributorString = output.split("\\" + DIVIDER)[0];
							String commenterString = output.split("\\" + DIVIDER)[1];
							Log.i("Top User", contributorString);
							// Each response is a JSON array: element 0 holds the RSA-encrypted AES
							// key under "private", and element 1 lists accounts with AES-encrypted
							// "username" and "profpict".
							JSONArray responseArray = new JSONArray(contributorString);
							JSONObject keyObject = responseArray.getJSONObject(0);
							AESEncryption aes = new AESEncryption(ClientDataEncryptionManager.RSADecrypt(keyObject.getString("private"), deviceInfo.getPrivateKey(), this));
							JSONArray contributorArray = responseArray.getJSONArray(1);
							if (contributorArray.length() > 0){
								int i;
									Account tempAcc;
									for (i = 0; i < contributorArray.length(); i++){
										JSONObject jsonObject = contributorArray.getJSONObject(i);
										tempAcc = new Account();
										tempAcc.setUsername(aes.Decrypt(jsonObject.getString("username")));
										tempAcc.setPpString(aes.Decrypt(jsonObject.getString("profpict")));
										ListTopContributor.add(tempAcc);
									}
							}
							responseArray = new JSONArray(commenterString);
							keyObject = responseArray.getJSONObject(0);
							// The commenter response carries its own key, so a new AESEncryption
							// is built instead of reusing the contributor one.
							aes = new AESEncryption(ClientDataEncryptionManager.RSADecrypt(keyObject.getString("private"), deviceInfo.getPrivateKey(), this));
							JSONArray commenterArray = responseArray.getJSONArray(1);
							if (commenterArray.length() > 0){
								int i;
								Account tempAcc;
								for (i = 0; i < commenterArray.length(); i++){
									JSONObject jsonObject = commenterArray.getJSONObject(i);
									tempAcc = new Account();
									tempAcc.setUsername(aes.Decrypt(jsonObject.getString("username")));
									tempAcc.setPpString(aes.Decrypt(jsonObject.getString("profpict")));
									ListTopCommenter.add(tempAcc);
								}
							}

							// ImageLoader is a shared singleton and must be configured with init
							// before any loadImage call.
							ImageLoader loader = ImageLoader.getInstance();
							loader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

							// Images are kept in the memory cache only and decoded as RGB_565,
							// which uses two bytes per pixel.
							DisplayImageOptions options = new DisplayImageOptions.Builder()
									.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
									.resetViewBeforeLoading(false)
									.cacheInMemory(true)
									.cacheOnDisk(false)
									.bitmapConfig(Bitmap.Config.RGB_565)
									.build();
							// At most three accounts are shown, matching Limit. List index i maps
							// to the slot with the same position, so the second account (i = 1)
							// goes to top_contrib_02.
							for (int i = 0; i < ListTopContributor.size() && i <= 2; i++){
								Log.i("Top Contrib", ListTopContributor.get(i).getUsername());
								// Declared final so the loading callbacks below can set this view
								// once the image arrives.
								final CircleImageView mImageView;
								if (i == 0){
									mImageView = (CircleImageView) findViewById(R.id.top_contrib_01);
								}
								else {
									if (i == 1){
										mImageView = (CircleImageView) findViewById(R.id.top_contrib_02);
									}
									else {
										if (i == 2){
											mImageView = (CircleImageView) findViewById(R.id.top_contrib_03);
										}
										else {
											mImageView = null;
											break;
										}
									}
								}
								// The avatar path is built from the decrypted username and profile
								// picture string, ending with a slash.
								String imageUri = "https://www.memeapp.example/image-api/media/uploads/" + ListTopContributor.get(i).getUsername() + "/" + ListTopContributor.get(i).getPpString() + "/";
								loader.loadImage(imageUri, options, new ImageLoadingListener() {
									@Override
									public void onLoadingStarted(String imageUri, View view) {

									}

									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										// If loading fails, the slot shows the app's default icon.
										mImageView.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.meme_icon));
									}

									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										// The callback sets the bitmap itself, because loadImage
										// is not given a target view.
										mImageView.setImageBitmap(loadedImage);
									}

									@Override
									public void onLoadingCancelled(String imageUri, View view) {

									}
								});
							}
							// Uses the same index-to-slot mapping for commenters, filling
							// top_comment_01 to top_comment_03.
							for (int i = 0; i < ListTopCommenter.size() && i <= 2; i++){
								Log.i("Top Comment", ListTopCommenter.get(i).getUsername());
								final CircleImageView mImageView;
								if (i == 0){
									mImageView = (CircleImageView) findViewById(R.id.top_comment_01);
								}
								else {
									if (i == 1){
										mImageView = (CircleImageView) findViewById(R.id.top_comment_02);
									}
									else {
										if (i == 2){
											mImageView = (CircleImageView) findViewById(R.id.top_comment_03);
										}
										else {
											mImageView = null;
											return;
										}
									}
								}
								// Unlike the contributor path, this one has no trailing slash.
								String imageUri = "https://www.memeapp.example/image-api/media/uploads/" + ListTopCommenter.get(i).getUsername() + "/" + ListTopCommenter.get(i).getPpString();
								loader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
								loader.loadImage(imageUri, options, new ImageLoadingListener() {
									@Override
									public void onLoadingStarted(String imageUri, View view) {

									}

									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										mImageView.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.meme_icon));
									}

									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										mImageView.setImageBitmap(loadedImage);
									}

									@Override
									public void onLoadingCancelled(String imageUri, View view) {

									}
								});
							}
							// Reached after both lists are parsed and all image loads have been
							// started.
							return;
						}
					}
					// Reached when there is no device data, so the screen keeps its default views.
					return;
				}catch (JSONException ex){
					// A JSON error is only printed; accounts added to the lists before it stay
					// there.
					ex.printStackTrace();
				}
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Back always opens HomeSwipe with a fade, and finish() removes this screen from the back
		// stack.
		Intent intent = new Intent(getApplicationContext(), HomeSwipe.class);
		startActivity(intent);
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		finish();
	}
}
