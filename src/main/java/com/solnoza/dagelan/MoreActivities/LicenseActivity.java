/*
 * Shows the license layout with a back button that finishes the activity, returning to whichever
 * screen started it.
 */
package com.solnoza.dagelan.MoreActivities;

import android.os.Bundle;
import android.view.View;

import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;

public class LicenseActivity extends ToolbarActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_license);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() 
        {			
			@Override
			public void onClick(View v) 
			{
				// finish pops this screen; nothing is saved.
				LicenseActivity.this.finish();				
			}
		});
    }

}
