/*
 * Shows an invite form whose send button plays a click sound and, when the email field is not
 * empty, sends an invitation for the current account through AccountServices.Invite and reports
 * the boolean outcome in a toast. An SMS send callback shows whether the message went out or timed
 * out, then closes the screen.
 */
package com.solnoza.dagelan.MoreActivities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;
import com.solnoza.infrastructure.Player;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.infrastructure.SmsSendObserver;
import com.solnoza.services.AccountServices;

public class InviteActivity extends ToolbarActivity implements SmsSendObserver.SmsSendListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invite_friend);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        final EditText cellPhone = (EditText) findViewById(R.id.editTextPhone);
        final EditText email = (EditText) findViewById(R.id.editTextEmailInvite);

        Button sendButton = (Button) findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Player.Play(InviteActivity.this, R.raw.button);

                boolean okPhone = cellPhone.getText().length() > 0;
                boolean okEmail = email.getText().length() > 0;

                // With an empty email field the tap ends after the click sound: no request is made
                // and no toast appears.
                if(okEmail)
                {
                    String mail = email.getText().toString();
                    // The boolean returned here alone selects the thanks toast or the retry toast.
                    boolean isOK = AccountServices.Invite(PublicParams.CurrentAccount, mail, InviteActivity.this);

                    if(isOK)
                    {
                        Toast.makeText(InviteActivity.this, "Your invitation has been sent. Thank you for sharing :Dagelan to your friends", Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(InviteActivity.this, "Oops! There seems to be a problem sending your invitation. Please try again in a few moment!", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    @Override
    public void onSmsSendEvent(boolean sent)
    {
        // sent true gives the sent message and false the time-out message; either way the activity
        // finishes afterwards.
        Toast.makeText(InviteActivity.this, sent ? "Message was sent" : "Timed out", Toast.LENGTH_SHORT).show();

        finish();
    }
}
