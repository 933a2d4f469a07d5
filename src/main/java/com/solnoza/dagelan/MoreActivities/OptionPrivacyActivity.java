/*
 * Runs a change-password form: it shows the account email, checks the three password fields on
 * save and, when they pass, calls AccountServices.ChangePassword in GetDataAsync off the main
 * thread. The task's "true" or "false" result comes back through processFinish, which closes the
 * progress dialog and shows a matching alert. The isAsked flag is set when a request starts and
 * cleared when its result is handled, so repeated taps while one is pending start no second
 * request.
 */
package com.solnoza.dagelan.MoreActivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;
import com.solnoza.infrastructure.AsyncResponse;
import com.solnoza.infrastructure.Player;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.services.AccountServices;

public class OptionPrivacyActivity extends ToolbarActivity implements AsyncResponse 
{
	private ProgressDialog progress;
	/**
	 * True only between starting GetDataAsync and handling its result; it guards both the save
	 * handler and processFinish.
	 */
	private boolean isAsked = false;
	/**
	 * New passwords shorter than this are rejected before any request; the toast text is built
	 * from the same value.
	 */
	private final int MIN_PASSWORD_LENGTH = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_privacy);

		((TextView)findViewById(R.id.privacy_email_text)).setText(PublicParams.CurrentAccount.getEmail());
		
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() 
        {			
			@Override
			public void onClick(View v) 
			{
				OptionPrivacyActivity.this.finish();				
			}
		});
		
		
		final EditText CurrentPass = (EditText) findViewById(R.id.current_password);		
		final EditText Password = (EditText) findViewById(R.id.new_password);
        final EditText RePassword = (EditText) findViewById(R.id.re_new_password);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_privacy);
        
        // Created on the main thread, so the delayed scroll posted to it runs on the UI thread.
        final Handler focusHandler = new Handler();
        Password.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{			
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				  Runnable runnable = new Runnable() {
				        @Override
				        public void run()
				        {
				           scrollView.smoothScrollTo(0, 500);
				        }
				    };
				    // The scroll to y = 500 is posted 200 ms later and runs whether focus is
				    // gained or lost, since hasFocus is not consulted.
				    focusHandler.postDelayed(runnable, 200);				
			}
		});
			
			
		progress=new ProgressDialog(this);

        Button saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(new View.OnClickListener() 
        {			
			@Override
			public void onClick(View v)
			{
				Player.Play(OptionPrivacyActivity.this, R.raw.button);
				
                // Passes only when the current password is non-empty, differs from the new one,
                // and the new one equals its repeat. For example current "abc" with new and repeat
                // "secret1" passes, and length 7 ≥ 6 sends the request; "abc12" (length 5) gets
                // the length toast instead.
                if((CurrentPass.getText().length() > 0 &&
                    !CurrentPass.getText().toString().equals(Password.getText().toString())) &&
                    Password.getText().toString().equals(RePassword.getText().toString()))
                {
                    if(Password.getText().toString().length() < MIN_PASSWORD_LENGTH)
                    {
                        Toast.makeText(getApplicationContext(), "Your password must be at least " + MIN_PASSWORD_LENGTH + " character long", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        if (!isAsked)
                        {
                            isAsked = true;
                            progress.setTitle("Loading");
                            progress.setMessage("Please wait...");
                            progress.show();
                            GetDataAsync async = new GetDataAsync();
                            async.delegate = OptionPrivacyActivity.this;
                            // Arguments go in the order new password, then current password,
                            // matching the indexes read in doInBackground.
                            async.execute(Password.getText().toString(), CurrentPass.getText().toString());
                        }
                    }
                }
                else if(CurrentPass.getText().length() == 0)
                {
                    Toast.makeText(getApplicationContext(), "You need to provide your old password to change the current one",
                            Toast.LENGTH_SHORT).show();
                }
                else if(CurrentPass.getText().toString().equals(Password.getText().toString()))
                {
                    Toast.makeText(getApplicationContext(), "Your old password and your new password is the same. Please provide a different one if you want to change it.",
                            Toast.LENGTH_SHORT).show();
                }
                else
                {
                    Toast.makeText(getApplicationContext(),
                            "Your password doesn't match.", Toast.LENGTH_SHORT).show();
                }
			}
		});
	}

	@Override
	public void processFinish(String output)
	{
		// Results that arrive while isAsked is false are ignored entirely.
		if (isAsked)
		{
			progress.dismiss();
			// "true" and "false" each show an alert; the empty string from doInBackground shows
			// none, but isAsked is still reset.
			if (output.equalsIgnoreCase("true"))
			{
				new AlertDialog.Builder(this).setTitle("Password Changed")
				.setMessage("Your password has been changed.")
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}

				}).show();
			} else if (output.equalsIgnoreCase("false"))
			{
				new AlertDialog.Builder(this).setTitle("Failed Change Password")
						.setMessage("Oops! The old password you provided is not correct")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which) {
									}

								}).show();
			}
			isAsked = false;
		}
	}


	/**
	 * Wraps ChangePassword so the service call stays off the main thread, and maps its boolean to
	 * "true" or "false" text.
	 */
	private class GetDataAsync extends AsyncTask<String, Void, String>
	{
		public AsyncResponse delegate = null;

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected String doInBackground(String... params)
		{
			boolean result = false;

			String newPass = params[0];
			String currentPass = params[1];
			// An empty new password skips the call and yields ""; the save handler's length check
			// keeps that from happening from this screen.
			if (newPass.length() > 0)
			{

				result = AccountServices.ChangePassword(PublicParams.CurrentAccount, currentPass, newPass, OptionPrivacyActivity.this);
				if (result)
					return "true";
				else
					return "false";
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result)
		{
			delegate.processFinish(result);
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
		}
	}
}
