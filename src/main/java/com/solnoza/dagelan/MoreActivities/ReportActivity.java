/*
 * Lets the user submit a problem report: the title comes from the REPORT_MESSAGE extra or a
 * default, and an optional POST_ID extra ties the report to a post. The report button sends both,
 * plus the typed details, through ReportPostServices.create; on success it thanks the user and
 * closes, and on failure it shows a retry toast and stays open. Without a current account ID the
 * screen hands over to LoginActivity at once.
 */
package com.solnoza.dagelan.MoreActivities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solnoza.dagelan.LoginActivity;
import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;
import com.solnoza.infrastructure.Player;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.services.ReportPostServices;

public class ReportActivity extends ToolbarActivity 
{
	/**
	 * Report subject shown as the title and sent with the report; replaced by the REPORT_MESSAGE
	 * extra when present.
	 */
	private String PERIHAL = "SOMETHING IS NOT WORKING";
	/**
	 * Empty unless a POST_ID extra is supplied; its length picks the branch in the report handler.
	 */
	private String POSTID = "";
	private View RootView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.report_activity);

		RootView = findViewById(R.id.myCoordinatorLayoutReport);
		
		findViewById(R.id.back_button_report).setOnClickListener(new View.OnClickListener() 
        {			
			@Override
			public void onClick(View v) 
			{
				ReportActivity.this.finish();
			}
		});
		
		if (getIntent().hasExtra("REPORT_MESSAGE"))
			PERIHAL = getIntent().getStringExtra("REPORT_MESSAGE");

		if (getIntent().hasExtra("POST_ID"))
			POSTID = getIntent().getStringExtra("POST_ID");
	
		((TextView)findViewById(R.id.report_title)).setText(PERIHAL);
		final EditText detailProblem = (EditText)findViewById(R.id.reported_problem_text);
		
		Button reportButton = (Button) findViewById(R.id.report_button);
		reportButton.setOnClickListener(new View.OnClickListener()
        {			
			@Override
			public void onClick(View v) 
			{
				Player.Play(ReportActivity.this, R.raw.button);
				
				boolean isSuccess = false;

				// Both branches call create with the same subject and details; the post ID is the
				// given one here and an empty string below.
				if (POSTID.length() > 0)
				{
					isSuccess = ReportPostServices.create(PublicParams.CurrentAccount, POSTID, PERIHAL, detailProblem.getText().toString(),
							ReportActivity.this);

					if (isSuccess)
					{
						Toast.makeText(getApplicationContext(), 
								   "Thank you for your report. We will process your report immediately.", 
								   Toast.LENGTH_SHORT).show();
						
						ReportActivity.this.finish();
					}
					else
					{
						Toast.makeText(getApplicationContext(), 
					   				   "Oops! There seem to be a problem submitting your report. Please try again in a few moment!", 
					   				   Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					isSuccess = ReportPostServices.create(PublicParams.CurrentAccount, "", PERIHAL, detailProblem.getText().toString(), ReportActivity.this);

					if(isSuccess)
					{					
		   				Toast.makeText(getApplicationContext(), 
		   							   "Thank you for your report. We will process your report immediately.", 
		   							   Toast.LENGTH_SHORT).show();

		   				ReportActivity.this.finish();
					}
					else
					{
						Toast.makeText(getApplicationContext(), 
		   				   			   "Oops! There seem to be a problem submitting your report. Please try again in a few moment!", 
		   				   			   Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// Runs after the listeners are wired, so the layout is built even when the screen closes
		// at once; finish keeps the report screen off the back stack behind the login screen.
		if(PublicParams.CurrentAccount.getID() == null) 
		{ 
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish(); 
		}
	}
}
