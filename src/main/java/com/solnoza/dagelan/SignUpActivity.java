/*
 * Sign-up screen: it collects email, username and password, checks them locally, registers the
 * account through AccountServices, then logs in with the same credentials and stores the result
 * through keepSignedIn. A second path signs up through Facebook login. There the LoginManager
 * callback fetches the profile with a Graph request and registers it as a social account. It then
 * fills PublicParams.CurrentAccount, the Realm AccountInfo row and the PrefManager session itself.
 * Facebook results reach that callback only because onActivityResult forwards every request code
 * other than 666 to the CallbackManager. keepSignedIn is static and takes its activity, Realm and
 * PrefManager as arguments, so it uses no state of this instance.
 */
package com.solnoza.dagelan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.solnoza.dagelan.ProfileActivities.ChangeUsernameActivity;
import com.solnoza.database.AccountInfo;
import com.solnoza.database.DagelanRealm;
import com.solnoza.entity.Account;
import com.solnoza.infrastructure.EmailValidator;
import com.solnoza.infrastructure.Player;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.infrastructure.Utility;
import com.solnoza.notification.MyFireBase;
import com.solnoza.notification.PrefManager;
import com.solnoza.services.AccountServices;
import com.solnoza.services.LogServices;

import io.realm.Realm;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends BaseActivity {

    /**
     * Compared with >=, so a 6-character password passes and a 5-character one is rejected; the
     * short-password toast spells out the same number, so both must change together.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;
    /**
     * An Account whose ID equals this, ignoring case, is treated as a taken username or email
     * rather than a new account, so "UNAVAILABLE" counts as well.
     */
    private final String UNAVAILABLE_CODE = "unavailable";
    /**
     * Anchored at both ends, so every character must be a letter, digit or underscore: "john_doe1"
     * matches and "john doe" fails on the space; the * quantifier also lets an empty username
     * match.
     */
    private String UnamePattern = "^[A-Za-z0-9_]*$"; //uses regex
    /**
     * Created in onCreate, passed to LoginManager.registerCallback and fed in onActivityResult;
     * both sides must use this same instance for Facebook results to reach the callback.
     */
    private CallbackManager callbackManager;
    /**
     * Login session store; createLoginSession is called with the signed-in email on both sign-up
     * paths.
     */
    private PrefManager pref;

    /**
     * Opened in onCreate before any listener can fire; the Facebook callback writes the
     * AccountInfo row through it, and the email path passes it to keepSignedIn.
     */
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        pref = new PrefManager(getApplicationContext());
        realm = DagelanRealm.getRealmInstance(this);

        Button button = (Button) findViewById(R.id.buttonSignUp);

        // Declared final so the anonymous click listener below can read the fields; their text is
        // read when the button is pressed, not at setup time.
        final EditText TextEmail = (EditText) findViewById(R.id.editTextEmail);
        final EditText TextUsername = (EditText) findViewById(R.id.editTextUsername);
        final EditText TextPassword = (EditText) findViewById(R.id.editTextPassword);


        button.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(final View v) {
                        String email = TextEmail.getText().toString();
                        String password = TextPassword.getText().toString();
                        String username = TextUsername.getText().toString();
                        EmailValidator emailValidator = new EmailValidator();
                        // Checks run in the order email, username, password, and the first failure
                        // shows its own toast; no AccountServices call happens until all three
                        // pass.
                        if (emailValidator.validate(email)) {
                            if (username.matches(UnamePattern)) {
                                if (password.length() >= MIN_PASSWORD_LENGTH) {
                                    // Three outcomes are handled: null means registration failed,
                                    // an ID equal to UNAVAILABLE_CODE means the username or email
                                    // is taken, and any other account counts as created.
                                    Account CurrAccount = AccountServices.create(email, password, username, SignUpActivity.this);
                                    if (CurrAccount != null) {
                                        if (CurrAccount.getID().equalsIgnoreCase(UNAVAILABLE_CODE)) {
                                            AlertDialog.Builder confirm_builder = new AlertDialog.Builder(SignUpActivity.this);
                                            // Forgot Password opens ForgotPasswordActivity and
                                            // finishes this screen; OK only dismisses the dialog
                                            // and leaves the entered fields for editing.
                                            confirm_builder.setMessage("Oops! It seems like the username or email is already in use.")
                                                    .setPositiveButton("Forgot Password", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    Intent myIntent = new Intent(v.getContext(), ForgotPasswordActivity.class);
                                                                    Player.Play(SignUpActivity.this, R.raw.button);
                                                                    SignUpActivity.this.startActivity(myIntent);
                                                                    SignUpActivity.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                                                                    SignUpActivity.this.finish();
                                                                }
                                                            }
                                                    ).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    //Do nothing
                                                                }
                                                            }
                                                    );
                                            AlertDialog confirm = confirm_builder.create();
                                            confirm.show();
                                        } else {
                                            // A created account is not yet signed in, so the same
                                            // email and password go to do_login; only a non-null
                                            // result is stored through keepSignedIn.
                                            Account signedIn = AccountServices.do_login(email, password, SignUpActivity.this);
                                            if (signedIn != null) {
                                                keepSignedIn(SignUpActivity.this, signedIn, realm, pref);

                                                // Result code handed to the activity that started
                                                // this one; the Facebook path sets the same value,
                                                // so both sign-up routes end alike for the caller.
                                                setResult(69);
                                                SignUpActivity.this.finish();
                                            } else {
                                                // Registration already succeeded at this point, so
                                                // the toast asks the user to sign in again rather
                                                // than sign up again.
                                                Toast.makeText(SignUpActivity.this, "Oops! We already register you in :Dagelan, but there seems to be a problem signin you in due to connectivity problem. Please try again to sign in again a few second!", Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } else {
                                        // With no device data the failure is reported as a
                                        // device-registration problem; otherwise a general
                                        // connectivity message is shown.
                                        if (Utility.getDeviceData(SignUpActivity.this) == null) {
                                            Toast.makeText(SignUpActivity.this, "Oops! There seems to be a problem registering your device due to connectivity problem. Please try again in a few second!", Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(SignUpActivity.this, "Oops! It seems like we cant register you at the moment due to connectivity problem. Please try again later", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else {
                                    Toast.makeText(SignUpActivity.this.getApplication(), "Oops! Your password is too short. Your password must be at least 6 (six) character!", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(SignUpActivity.this.getApplication(), "Oops! Username may only contain A-Z a-z 0-9 and _ (underscore). Please change your username!", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(SignUpActivity.this.getApplication(), "Oops! Wrong email inputted", Toast.LENGTH_LONG).show();
                        }
                    }
                }
        );

        // Runs before CallbackManager.Factory and LoginManager are used below, since the SDK must
        // be initialized before they are.
        FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i("FB LOG", "Success");
                // Kept in a final local so the Graph callback, which runs later, can pass it to
                // SocmedRegistration and store it as TokenFB.
                final String tokenfb = loginResult.getAccessToken().getToken();
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Log.v("LoginActivity", response.toString());
                                try {
                                    // Graph sends no object with an error; the catch below tells the user.
                                    if (object == null) throw new JSONException(String.valueOf(response.getError()));
                                    // getString throws JSONException when email or name is absent,
                                    // so such a profile ends in the catch block's toast before any
                                    // account call.
                                    String email = object.getString("email");
                                    String name = object.getString("name");
                                    // Fails with JSONException when the id field is missing
                                    object.getString("id");
                                    // Catches an empty email string that getString can still
                                    // return; the method returns after the toast without
                                    // registering.
                                    if (email == null || email.length() <= 0) {
                                        Toast.makeText(SignUpActivity.this,
                                                "Oops! It seems like we can't get your email address or other data required to sign you up / in from Facebook", Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // Spaces in the Facebook name become underscores, so "Jane Q
                                    // Doe" is sent as "Jane_Q_Doe"; other characters pass
                                    // unchanged, and UnamePattern is not applied on this path.
                                    Account CurrAccount = AccountServices.SocmedRegistration(email, name.replaceAll(" ", "_"), tokenfb,
                                            SignUpActivity.this);
                                    if (CurrAccount != null) {
                                        // The registered account is then logged in through the
                                        // social route; the fields copied below come from the
                                        // returned account, not from CurrAccount.
                                        Account NewAccount = AccountServices.do_login_socmed(CurrAccount, SignUpActivity.this);
                                        if (NewAccount != null) {
                                            Log.i("FB LOG", "Sukses Login");
                                            // Only these fields are set here, together with the
                                            // Facebook token; keepSignedIn sets more fields but no
                                            // Facebook token.
                                            PublicParams.CurrentAccount.setID(NewAccount.getID());
                                            PublicParams.CurrentAccount.setDescription(NewAccount.getDescription());
                                            PublicParams.CurrentAccount.setPpString(NewAccount.getPpString());
                                            PublicParams.CurrentAccount.setLine(NewAccount.getLine());
                                            PublicParams.CurrentAccount.setInstagram(NewAccount.getInstagram());
                                            PublicParams.CurrentAccount.setEmail(NewAccount.getEmail());
                                            PublicParams.CurrentAccount.setMaritalStatus(NewAccount.getMaritalStatus());
                                            PublicParams.CurrentAccount.setToken(NewAccount.getToken());
                                            PublicParams.CurrentAccount.setRefreshToken(NewAccount.getRefreshToken());
                                            PublicParams.CurrentAccount.setUsername(NewAccount.getUsername());
                                            PublicParams.CurrentAccount.setTokenFB(tokenfb);

                                            // Deleting every AccountInfo row and copying the new
                                            // one inside one transaction leaves a single stored
                                            // row, built from CurrentAccount after the setters
                                            // above.
                                            realm.beginTransaction();
                                            realm.delete(AccountInfo.class);

                                            AccountInfo ai = new AccountInfo(PublicParams.CurrentAccount);
                                            realm.copyToRealm(ai);
                                            realm.commitTransaction();

                                            pref.createLoginSession(NewAccount.getEmail());

                                            MyFireBase.registerUser(PublicParams.CurrentAccount.getEmail(), SignUpActivity.this);

                                            // New social accounts go to ChangeUsernameActivity
                                            // under request 666, and this screen stays open until
                                            // onActivityResult receives that result; existing
                                            // accounts finish at once with 69.
                                            if(NewAccount.isNew()){
                                                Intent intent = new Intent(getApplicationContext(), ChangeUsernameActivity.class);
                                                startActivityForResult(intent, 666);
                                            }else {
                                                setResult(69);
                                                finish();
                                            }
                                        }
                                        else
                                        {
                                            Toast.makeText(SignUpActivity.this,
                                                    "Oops! It seems like we can't get your email address or other data required to sign you up / in from Facebook", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // Social registration returned no account
                                        if (Utility.getDeviceData(SignUpActivity.this) == null) {
                                            Toast.makeText(SignUpActivity.this, "There seems to be a problem registering your device due to connectivity problem. Please try again in a few second!", Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(SignUpActivity.this,
                                                    "Oops! It seems like we can't get your email address or other data required to sign you up / in from Facebook", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    // Reached, among other cases, when the Graph object is null or
                                    // a requested field is missing.
                                    Toast.makeText(SignUpActivity.this,
                                            "Oops! It seems like we can't get your email address or other data required to sign you up / in from Facebook", Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Fields requested from the Graph me endpoint; the callback reads only id, name
                // and email.
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                // The request runs asynchronously, so onSuccess returns at once and onCompleted
                // handles the response later.
                request.executeAsync();
            }

            @Override
            public void onCancel() {

                Log.d("CANCEL", "On cancel");
            }

            @Override
            public void onError(FacebookException error) {

                Log.e("FB LOG", null, error);
                // An authorization error while a cached access token exists leads to logging out
                // and starting the login again with the same read permissions; without a cached
                // token, or for other errors, only the log line is written.
                if (error instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                        LoginManager.getInstance().logInWithReadPermissions(
                                SignUpActivity.this,
                                Arrays.asList("email", "public_profile"));
                    }
                }
            }
        });
        LinearLayout facebookButton = (LinearLayout) findViewById(R.id.buttonFacebook);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Player.Play(SignUpActivity.this, R.raw.button);

                // The login result comes back through onActivityResult, which forwards it to
                // callbackManager and so to the callback registered above.
                LoginManager.getInstance().logInWithReadPermissions(
                        SignUpActivity.this,
                        Arrays.asList("email", "public_profile"));
            }
        });

        TextView termsCondition = (TextView) findViewById(R.id.signup_terms);
        String strTerms = getApplicationContext().getResources().getString(R.string.signup_terms);
        SpannableString termsConditionSpan = new SpannableString(strTerms);
        termsConditionSpan.setSpan(new myClickableSpan(), strTerms.indexOf("term"), termsConditionSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsCondition.setText(termsConditionSpan);
        // LinkMovementMethod makes the ClickableSpan respond to taps; without it the span only
        // changes how the text is drawn.
        termsCondition.setMovementMethod(LinkMovementMethod.getInstance());

        final TextView textViewLogin = (TextView) findViewById(R.id.textViewLogin);
        textViewLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole label is underlined before LoginActivity starts; this activity is not
                // finished here.
                SpannableString spanString = new SpannableString(textViewLogin.getText());
                spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                textViewLogin.setText(spanString);
                Intent myIntent = new Intent(v.getContext(), LoginActivity.class);
                Player.Play(SignUpActivity.this, R.raw.button);
                startActivity(myIntent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Result 96 replaces the default cancelled result, so the caller can tell a back press
        // apart from the 69 set after a completed sign-up.
        setResult(96);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 666 is the ChangeUsernameActivity request from the Facebook path, and its result code is
        // passed on unchanged as this activity's result. Every other request goes to
        // callbackManager, which is how LoginManager delivers Facebook login results.
        if(requestCode == 666){
            setResult(resultCode);
            finish();
        }else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Span for the terms text: a tap starts an ACTION_VIEW intent for the terms page, so whichever
     * app handles that URI opens it.
     */
    public class myClickableSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://dagelan.example/termsandcondition.htm")));

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // linkColor is set before super, which copies it into the paint color; underlining is
            // turned off after super, because super turns it on.
            ds.linkColor = 0xff27aae1;
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    /**
     * Keeps a signed-in account: CurrentAccount, the one AccountInfo row in Realm, the login
     * session, push registration and the login log. A sign-up and LoginActivity both end here.
     */
    static void keepSignedIn(Activity activity, Account account, Realm realm, PrefManager pref) {
        // All fields go into the shared CurrentAccount first, because the AccountInfo row below is
        // built from CurrentAccount, not from the account argument.
        PublicParams.CurrentAccount.setID(account.getID());
        PublicParams.CurrentAccount.setToken(account.getToken());
        PublicParams.CurrentAccount.setEmail(account.getEmail());
        PublicParams.CurrentAccount.setUsername(account.getUsername());
        PublicParams.CurrentAccount.setJoinDate(account.getJoinDate());
        PublicParams.CurrentAccount.setInstagram(account.getInstagram());
        PublicParams.CurrentAccount.setLine(account.getLine());
        PublicParams.CurrentAccount.setIsActive(account.getIsActive());
        PublicParams.CurrentAccount.setIsBlocked(account.getIsBlocked());
        PublicParams.CurrentAccount.setPostCount(account.getPostCount());
        PublicParams.CurrentAccount.setSubscriber(account.getSubscriber());
        PublicParams.CurrentAccount.setSubscribeTo(account.getSubscribeTo());
        PublicParams.CurrentAccount.setToken(account.getToken());
        PublicParams.CurrentAccount.setRefreshToken(account.getRefreshToken());
        PublicParams.CurrentAccount.setPpString(account.getPpString());
        PublicParams.CurrentAccount.setDescription(account.getDescription());
        PublicParams.CurrentAccount.setMaritalStatus(account.getMaritalStatus());
        PublicParams.CurrentAccount.setLocation(account.getLocation());

        // Deleting all AccountInfo rows and copying one in the same transaction is what keeps a
        // single row stored after commit.
        realm.beginTransaction();
        realm.delete(AccountInfo.class);

        AccountInfo ai = new AccountInfo(PublicParams.CurrentAccount);
        realm.copyToRealm(ai);
        realm.commitTransaction();

        pref.createLoginSession(PublicParams.CurrentAccount.getEmail());

        MyFireBase.registerUser(PublicParams.CurrentAccount.getEmail(), activity);

        try {
            // The package info supplies versionName for the login log entry; if the lookup fails,
            // only the stack trace is printed and no log entry is created, while the steps above
            // stay in effect.
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);

            LogServices.createLoginActivity(PublicParams.CurrentAccount, pInfo.versionName, activity);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
