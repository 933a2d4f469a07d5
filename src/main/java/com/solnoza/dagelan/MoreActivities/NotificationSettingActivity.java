/*
 * Shows the notification options layout and wires its back button to finish the activity; no
 * setting on that layout is read or written here.
 */
package com.solnoza.dagelan.MoreActivities;

import android.os.Bundle;
import android.view.View;

import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;

public class NotificationSettingActivity extends ToolbarActivity 
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.option_notification);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener()
        {                   
            @Override
            public void onClick(View v)
            {
                // Closing is the only action handled, so the previous screen resumes.
                NotificationSettingActivity.this.finish();                  
            }
        });
    }

}
