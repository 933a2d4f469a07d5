/*
 * Lists the top accounts of one kind, contributors or most active, chosen by the type extra.
 * onCreate settles the type, sets the header and starts GetDataAsync, whose background step asks
 * the matching account service for up to Limit entries; onPostExecute passes the reply to
 * processFinish, which decrypts each account's username and picture and shows them in a grid. The
 * type field is read by both steps and is settled before the task starts.
 */
package com.solnoza.dagelan.SearchActivities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnoza.adapter.TopUserAdapter;
import com.solnoza.dagelan.Dagelan;
import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;
import com.solnoza.database.DeviceInfo;
import com.solnoza.encryption.AESEncryption;
import com.solnoza.encryption.ClientDataEncryptionManager;
import com.solnoza.entity.Account;
import com.solnoza.infrastructure.AsyncResponse;
import com.solnoza.infrastructure.Utility;
import com.solnoza.services.AccountServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopSomethingActivity extends ToolbarActivity implements AsyncResponse {

    private String type = "" ;
    /**
     * Index 0 is also the fallback type when no usable extra is given.
     */
    private String[] TopType = {"contributor" , "commenter"};
    /**
     * Number of accounts requested from either service.
     */
    private int Limit = 9 ;

    /**
     * Filled by processFinish and handed to the grid adapter.
     */
    private List<Account> DataUser = new ArrayList<>() ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.top_something_layout);

        type = getIntent().getStringExtra("type") ;
        // A missing or empty extra falls back to contributor; any other text, such as commenter,
        // is kept as given.
        if(type == null || type != null && type.length() == 0){
            type = TopType[0] ;
        }

        // - set header text
        TextView TopName = (TextView) findViewById(R.id.title_top_something) ;
        // Only contributor gets its own title; every other type, including one neither service
        // handles, shows MOST ACTIVE.
        if(type.equalsIgnoreCase(TopType[0])){
            TopName.setText("TOP CONTRIBUTOR") ;
        }else{
            TopName.setText("MOST ACTIVE") ;
        }

        ImageView btnBack = (ImageView) findViewById(R.id.back_button);
        btnBack.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TopSomethingActivity.this.finish();
                return false;
            }
        });


        // Google Analytics
        Tracker t = ((Dagelan) getApplication()).getDefaultTracker();
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("Search Tab");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        // The event action embeds the raw type text, for example View Top contributor Page.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("Search")
                .setAction("View Top " + type + " Page")
                .build());

        GetDataAsync getDataAsync = new GetDataAsync();
        getDataAsync.delegate = this;
        // doInBackground never reads this argument; the request depends only on type and Limit.
        getDataAsync.execute("");
    }

    @Override
    public void processFinish(String output){

        // An unknown type makes doInBackground return the empty string, which this check skips, so
        // the grid stays empty.
        if(output != null && output.length() > 1){
            DeviceInfo deviceInfo = Utility.getDeviceData(this);
            if(deviceInfo != null){

                try {
                    // Same reply shape as the search screens: element 0 carries the RSA-encrypted
                    // AES key, element 1 the AES-encrypted accounts.
                    JSONArray JsonArr = new JSONArray(output);
                    JSONObject JsonObj = JsonArr.getJSONObject(0);
                    AESEncryption aes = new AESEncryption(ClientDataEncryptionManager.RSADecrypt(JsonObj.getString("private"), deviceInfo.getPrivateKey() , this));
                    JSONArray UserArr = JsonArr.getJSONArray(1) ;

                    if(UserArr.length() > 0){

                        for(int i=0; i<UserArr.length(); i++){
                            JSONObject userJson = UserArr.getJSONObject(i) ;

                            Account acc = new Account() ;
                            acc.setUsername(aes.Decrypt(userJson.getString("username"))) ;
                            acc.setPpString(aes.Decrypt(userJson.getString("profpict"))) ;

                            // Both branches add the account the same way, so either known type
                            // shows every account returned.
                            if(type.equalsIgnoreCase(TopType[0])){
                                DataUser.add(acc) ;
                            }else if(type.equalsIgnoreCase(TopType[1])){
                                DataUser.add(acc) ;
                            }
                        }

                        // view all user
                        GridView gridView = (GridView) findViewById(R.id.top_user_grid) ;
                        // The adapter is set only when at least one account came back.
                        gridView.setAdapter(new TopUserAdapter(this, DataUser));
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * delegate must be set before the task completes, since onPostExecute calls it without a
     * check.
     */
    private class GetDataAsync extends AsyncTask<String, Void, String>{

        public AsyncResponse delegate = null;

        @Override
        protected void onPreExecute(){
        }

        @Override
        protected void onProgressUpdate(Void...a){
        }

        @Override
        protected String doInBackground(String... data) {
            String result = "" ;

            // Picks the service from the type; a type matching neither leaves the result empty.
            if(type.equalsIgnoreCase(TopType[0])){
                result = AccountServices.getTopContributors(Limit , TopSomethingActivity.this);
            }else if(type.equalsIgnoreCase(TopType[1])){
                result = AccountServices.getMostActive(Limit , TopSomethingActivity.this);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result){
            // Pass response to the delegate
            delegate.processFinish(result);
        }
    }
}
