/*
 * Lets the user pick a new username. The name is checked here against letters, digits and
 * underscore before a background call asks the server to apply it. GetDataAsync turns the server's
 * boolean into "true" or "false". On "true", processFinish updates the in-memory account, rewrites
 * the stored AccountInfo in Realm and closes with result 69; on "false" it asks for another name.
 * Backing out instead asks the user to confirm keeping the old name, and confirming also closes
 * with 69.
 */
package com.solnoza.dagelan.ProfileActivities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solnoza.dagelan.BaseActivity;
import com.solnoza.dagelan.R;
import com.solnoza.database.AccountInfo;
import com.solnoza.database.DagelanRealm;
import com.solnoza.infrastructure.AsyncResponse;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.services.AccountServices;

import io.realm.Realm;

public class ChangeUsernameActivity extends BaseActivity implements AsyncResponse{

    /**
     * The pattern is anchored and uses *, so the empty string passes too. For example, "joe_99"
     * passes, but "joe-99" fails on the hyphen.
     */
    private String UnamePattern = "^[A-Za-z0-9_]*$";
    private String  newUname;
    private String prevUname;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_username);

        // Kept so the back dialog can name it and the success toast can be skipped when the same
        // name is saved again (compared ignoring case).
        this.prevUname = PublicParams.CurrentAccount.getUsername();
        final EditText NewUname = (EditText)findViewById(R.id.username);
        NewUname.setText(PublicParams.CurrentAccount.getUsername());
        Button save_button  = (Button)findViewById(R.id.save_username_button);
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newUname = NewUname.getText().toString();
                if(newUname.matches(UnamePattern)) {
                    // Stored on the activity because processFinish needs the submitted name after
                    // the task returns.
                    ChangeUsernameActivity.this.newUname = newUname;
                    GetDataAsync asyncTask = new GetDataAsync();
                    asyncTask.delegate = ChangeUsernameActivity.this;
                    asyncTask.execute(newUname);
                }

                else
                    Toast.makeText(getApplication(),"Oops! Username may only contain A-Z a-z 0-9 and _ (underscore). Please change your username!",Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Confirming finishes with result 69 and keeps the old name; the negative button only
        // closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage("Yakin nih mau gunain username "+ prevUname+ " ? ")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Yakin", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(69);
                        finish();
                    }

                })
                .setNegativeButton("Ganti dong!", null)
                .show();
    }

    @Override
    public void processFinish(String output) {
        // Empty output, which the task returns when it gets no params, is ignored and the screen
        // stays open.
        if(output != null && output.length() > 0)
        {
            // Boolean.valueOf is true only for "true" in any case, so any other text is treated as
            // a taken name.
            Boolean result = Boolean.valueOf(output);
            if(result == false)
            {
                Toast.makeText(getApplicationContext(), "Oops! It seems like this username is already taken. Please pick another username!", Toast.LENGTH_LONG).show();
            }
            else
            {
                PublicParams.CurrentAccount.setUsername(this.newUname);
                Realm realm = DagelanRealm.getRealmInstance(this);
                realm.beginTransaction();
                // Deletes every stored AccountInfo before writing the current account, so one row
                // remains after the commit.
                realm.delete(AccountInfo.class);
                realm.copyToRealm(new AccountInfo(PublicParams.CurrentAccount));
                realm.commitTransaction();
                if(!prevUname.equalsIgnoreCase(newUname))
                    Toast.makeText(getApplicationContext(), "Your username has been changed into "+newUname+". Have fun! :D", Toast.LENGTH_LONG).show();
                // Uses the same result code as the back dialog, so the caller sees 69 whether the
                // name changed or not.
                setResult(69);
                finish();
            }
        }
    }
    private class GetDataAsync extends AsyncTask<String, Void, String>
    {
        public AsyncResponse delegate = null;
        @Override
        protected String doInBackground(String... params) {
            if(params.length > 0)
            {
                String new_username = params[0];
                // Runs the server change on the background thread; its boolean becomes the text
                // that processFinish parses.
                boolean res = AccountServices.ChangeUname(PublicParams.CurrentAccount,new_username, ChangeUsernameActivity.this);
                String result = "";
                if(res)
                {
                    result = "true";
                }
                else
                {
                    result = "false";
                }
                return result;
            }
            else
                return "";
        }

        @Override
        protected void onPostExecute(String s) {

            // The delegate must be set before execute, as onClick does, since it is called here
            // without a check.
            delegate.processFinish(s);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }
}
