/*
 * Builds the options screen: links to the privacy and notification screens, a sound-effect toggle
 * stored in shared preferences, a back button and an account-deletion flow. Deletion goes from a
 * confirm dialog to DeleteAccountAsync, which calls AccountServices.MarkDelete off the main
 * thread, then to processFinish on the main thread through the AsyncResponse delegate. On an "OK"
 * result a second dialog, once acknowledged, wipes the local account data, the notification key
 * and the sound preference, and opens ExploreActivity. The loading spinner is shown before the
 * task starts and hidden when its result arrives, whatever that result is.
 */
package com.solnoza.dagelan.MoreActivities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.solnoza.dagelan.ExploreActivity.ExploreActivity;
import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;
import com.solnoza.database.AccountInfo;
import com.solnoza.database.DagelanRealm;
import com.solnoza.infrastructure.AsyncResponse;
import com.solnoza.infrastructure.Player;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.notification.MyFireBase;
import com.solnoza.services.AccountServices;

import io.realm.Realm;

public class OptionActivity extends ToolbarActivity implements AsyncResponse
{
    /**
     * Overlay made visible when the deletion task starts and hidden in processFinish; it is looked
     * up in onCreate before any click can use it.
     */
    RelativeLayout loadingSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_option);
        
        findViewById(R.id.option_privacy).setOnClickListener(new View.OnClickListener()
        {            
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getApplicationContext(), OptionPrivacyActivity.class);
                Player.Play(OptionActivity.this, R.raw.button);
                startActivity(intent);
                // Swaps the default activity transition for a fade.
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
        
        findViewById(R.id.option_notification).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getApplicationContext(), NotificationSettingActivity.class));
            }
        });

        final ToggleButton switchSound = (ToggleButton)findViewById(R.id.switch_sound_effect);

        // The file and the key share the name sound_pref; a missing key reads as true, so sound is
        // on for a fresh install or after the reset in processFinish.
        final SharedPreferences sound = getSharedPreferences("sound_pref", MODE_PRIVATE);
        switchSound.setChecked(sound.getBoolean("sound_pref", true));
        // The listener is attached after setChecked so that restoring the saved state does not
        // write the preference back or show a toast.
        switchSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) 
            {
                SharedPreferences.Editor editor = sound.edit();
                editor.putBoolean("sound_pref", isChecked);
                // commit writes synchronously before the toast, so the new value is stored once
                // this returns.
                editor.commit();

                if (isChecked)
                {
                    Toast.makeText(OptionActivity.this, "Sound Enabled", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(OptionActivity.this, "Sound Disabled", Toast.LENGTH_SHORT).show();
                }
            }
        });


        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OptionActivity.this.finish();
            }
        });

        LinearLayout delete = (LinearLayout) findViewById(R.id.option_delete_account);
        loadingSpinner = (RelativeLayout) findViewById(R.id.loading_spinner);
        delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(OptionActivity.this);
                builder.setMessage("Are you sure you want to delete your account ? This action is irreversible, you cannot use :Dagelan after this action is completed.")
                       .setPositiveButton("DELETE ACCOUNT", new DialogInterface.OnClickListener()
                       {
                           @Override
                           public void onClick(DialogInterface dialog, int which)
                           {
                                // The spinner goes up before the task so the wait is visible;
                                // processFinish hides it for every result.
                                loadingSpinner.setVisibility(View.VISIBLE);
                               DeleteAccountAsync async = new DeleteAccountAsync();
                               // The delegate must be set before execute, since onPostExecute
                               // calls it unconditionally.
                               async.delegate = OptionActivity.this;
                               // "DELETE" is the one argument doInBackground acts on.
                               async.execute("DELETE");
                           }
                       })
                       .setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
                       {
                           // Empty handler: the dialog dismisses itself and nothing changes.
                           public void onClick(DialogInterface dialog, int id)
                           {

                           }
                       });

                // Create the AlertDialog object and show it
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

    }

    @Override
    public void processFinish(String output)
    {
        loadingSpinner.setVisibility(View.GONE);

        // Null, "FAILED" or any other result ends here with only the spinner hidden and no
        // message.
        if(output != null && output.equalsIgnoreCase("OK"))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Your account has been successfully marked for delete")
                   .setPositiveButton("OK", new DialogInterface.OnClickListener()
                   {
                       @Override
                       public void onClick(DialogInterface dialog, int which)
                       {
                           //remove notification key
                           MyFireBase.removeNotificationKey(PublicParams.CurrentAccount.getEmail(), OptionActivity.this);
                           //remove local db
                           Realm realm = DagelanRealm.getRealmInstance(OptionActivity.this);
                           // All AccountInfo rows are deleted inside one Realm write transaction,
                           // which Realm requires for this delete.
                           realm.beginTransaction();
                           realm.delete(AccountInfo.class);
                           realm.commitTransaction();

                           // These fields are cleared only after the notification key call above
                           // has read the email, so moving them earlier would pass a null email.
                           PublicParams.CurrentAccount.setID(null);
                           PublicParams.CurrentAccount.setEmail(null);
                           PublicParams.CurrentAccount.setUsername(null);

                           //remove shared sound preferences
                           SharedPreferences sound = getSharedPreferences("sound_pref", MODE_PRIVATE);
                           SharedPreferences.Editor editor = sound.edit();
                           editor.putBoolean("sound_pref", true);
                           // SharedPreferences applies clear before any put at commit, whatever
                           // the call order, so the file ends with only sound_pref set to true.
                           editor.clear();
                           editor.commit();

                           //start ExploreActivity
                           Intent intent = new Intent(getApplicationContext(), ExploreActivity.class);
                           Player.Play(OptionActivity.this, R.raw.button);
                           startActivity(intent);
                           overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                       }
                   });

            // Create the AlertDialog object and show it
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    /**
     * Runs the server-side delete request off the main thread and hands a string result to its
     * delegate.
     */
    private class DeleteAccountAsync extends AsyncTask<String, Void, String>
    {
        public AsyncResponse delegate = null;

        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Result mapping: no arguments, or any first argument other than "DELETE"
            // (case-insensitive), gives null; otherwise MarkDelete true gives "OK" and false gives
            // "FAILED".
            if(params.length>0)
            {
                if(params[0].equalsIgnoreCase("DELETE"))
                {
                    boolean result = AccountServices.MarkDelete(PublicParams.CurrentAccount, OptionActivity.this);
                    if(result)
                    {
                        return "OK";
                    }
                    else
                        return "FAILED";
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the main thread, so processFinish may touch views; a null delegate would
            // throw here.
            delegate.processFinish(result);
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
        }
    }
}
