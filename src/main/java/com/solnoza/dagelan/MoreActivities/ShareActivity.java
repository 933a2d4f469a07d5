/*
 * Lets the user share the app through toggles: each tap of the share button runs the Facebook Open
 * Graph share dialog and an image send to a single target package, each only when its toggle is
 * checked. The Facebook SDK is initialised in onCreate, and one CallbackManager collects both the
 * login callbacks and the share dialog callbacks; onActivityResult forwards results to it so those
 * callbacks fire. A successful login also starts the Facebook share, and a successful share shows
 * a thank-you snackbar on the root view.
 */
package com.solnoza.dagelan.MoreActivities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;
import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;
import com.solnoza.infrastructure.Utility;

import java.io.File;
import java.util.Arrays;

public class ShareActivity extends ToolbarActivity  {
    /**
     * Shared by LoginManager and every ShareDialog created in ShareAppFB; it only delivers results
     * passed to it by onActivityResult.
     */
    private CallbackManager callbackManager;
    /**
     * Anchor view for the snackbar shown after a successful share.
     */
    View rootView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        rootView = findViewById(R.id.myCoordinatorLayoutShareApp);
        final ToggleButton switchfb = (ToggleButton) findViewById(R.id.switch_faacebook_share_app);
        final ToggleButton switchtw = (ToggleButton) findViewById(R.id.switch_twitter_share_app);
        final ToggleButton switchig = (ToggleButton) findViewById(R.id.switch_instagram_share_app);

        // Must run before CallbackManager and the other SDK calls below are used.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        // Callback registration
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i("FB LOG", "Success");
                String accessToken = loginResult.getAccessToken().getToken();

                // logged in, now share the app on Facebook
                ShareAppFB();
            }

            @Override
            public void onCancel() {
                Log.d("CANCEL", "On cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e("FB LOG", null, exception);
                // Only an authorization error with a current token is handled: the session is
                // logged out and publish_actions is requested again; other errors are only logged.
                if (exception instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                        LoginManager
                                .getInstance()
                                .logInWithPublishPermissions(
                                        ShareActivity.this,
                                        Arrays.asList("publish_actions"));
                    }
                }

            }
        });

        Button shareButton = (Button) findViewById(R.id.share_app_btn);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each checked toggle fires independently, so several targets can open from one
                // tap.
                if (switchfb.isChecked()) {
                    ShareAppFB();
                }
                if (switchtw.isChecked()) {
                    share_twitter();
                }
                if (switchig.isChecked()) {
                    share_instagram();
                }
            }
        });

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShareActivity.this.finish();
            }
        });

    }


    private void share_instagram() {
        // The bundled share image is decoded and written to a file by Utility.saveForShare; the
        // intent then points at that file by its absolute path.
        File media = Utility.saveForShare(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                R.drawable.image_share_app));

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://"+media.getAbsolutePath()));
        // setPackage limits the send intent to that single app instead of offering a chooser.
        share.setPackage("com.instagram.android");

        startActivity(share);
    }


    private void share_twitter() {
    }

    private void ShareAppFB() {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentTitle("Hi, I'm Using :Dagelan Apps")
                .setContentDescription(
                        ":Dagelan Apps your source of happiness")
                .setContentUrl(
                        Uri.parse("http://jokeshare.example/"))
                .build();

        // The same drawable used for the image send is decoded again here as the photo attached to
        // the action.
        Bitmap srcBmp = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.image_share_app);
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(srcBmp)
                .setUserGenerated(true)
                .build();

        ShareOpenGraphObject swipeHerapeApp = new ShareOpenGraphObject.Builder()
                .putString("og:type", "dagelanapp:dagelan_app")
                .putString("og:title", "Hi! Cobain Yuk :Dagelan Apps! Seru Loh!")
                .putString("og:url", "http://jokeshare.example")
                .build();

        // The action carries the object under the key dagelan_app and the bundled image as a
        // user-generated photo; fb:explicitly_shared marks it as shared by the user.
        ShareOpenGraphAction ogAction = new ShareOpenGraphAction.Builder()
                .setActionType("dagelanapp:share")
                .putObject("dagelan_app", swipeHerapeApp)
                .putPhoto("image", photo)
                .putBoolean("fb:explicitly_shared", true)
                .build();

        // setPreviewPropertyName names the action property to preview, so it must equal the
        // putObject key above.
        ShareOpenGraphContent contentog = new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName("dagelan_app")
                .setAction(ogAction)
                .build();

        ShareDialog shareDialog = new ShareDialog(this);
        // Registering on the same callbackManager is what routes this dialog's result back through
        // onActivityResult to onSuccess.
        shareDialog.registerCallback(callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Snackbar.make(rootView, "Thank you for sharing :Dagelan on Facebook", Snackbar.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {

                    }
                });

        shareDialog.show(contentog);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding neither the login callbacks nor the share callbacks would run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
