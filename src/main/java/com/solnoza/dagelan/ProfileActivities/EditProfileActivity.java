/*
 * Lets the signed-in user edit their bio, line and Instagram IDs, relationship status, city and
 * avatar, starting from the values in PublicParams.CurrentAccount. onCreate fills the form and
 * wires the buttons. The avatar button opens a bottom sheet that starts either the camera or the
 * gallery; onActivityResult then calls getBitmap, which finds a file path, loads a downscaled copy
 * and crops it to a square in mBitmapData. The save button checks the text fields, sends them with
 * mBitmapData to AccountServices.EditAccount, and on success copies the returned values into the
 * stored AccountInfo row before opening ProfileActivity.
 */
package com.solnoza.dagelan.ProfileActivities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnoza.dagelan.Dagelan;
import com.solnoza.dagelan.LoginActivity;
import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;
import com.solnoza.database.AccountInfo;
import com.solnoza.database.DagelanRealm;
import com.solnoza.entity.Account;
import com.solnoza.infrastructure.CircleImageView;
import com.solnoza.infrastructure.Player;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.notification.MyFireBase;
import com.solnoza.services.AccountServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;

public class EditProfileActivity extends ToolbarActivity {
    /**
     * Absolute path of the file the camera writes to. It is set when the camera is launched and
     * cleared by a gallery pick, and getBitmap reads it before mCurrentPhotoPath.
     */
    private String mFilePath;
    /**
     * String form of the URI returned by the gallery picker; getBitmap reads it only when
     * mFilePath is null.
     */
    private String mCurrentPhotoPath;
    /**
     * Square-cropped avatar from the last successful load. It stays null until a picture finishes
     * loading, and the save handler passes it to EditAccount in whatever state it is in.
     */
    private Bitmap mBitmapData;
    private CircleImageView mImageView;
    private String currentPP;
    /**
     * Shared loader singleton. It is initialised in onCreate and again in getBitmap before each
     * load.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        final ScrollView scrollView = (ScrollView) findViewById(R.id.parent_scrollview);

        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

        mImageView = (CircleImageView) findViewById(R.id.user_avatar);

        final Spinner spinner = (Spinner) findViewById(R.id.edit_relationship);
        // Spinner entries come from relationship_array, and the same array is read just below, so
        // array indexes match spinner positions.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.relationship_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        String[] status_array = getResources().getStringArray(R.array.relationship_array);

        // If no account is held in memory, DagelanRealm is asked to load it before the form is
        // filled in.
        if(PublicParams.CurrentAccount == null){
            DagelanRealm.GetCurrentUser(this);
            if(PublicParams.CurrentAccount == null){
                MyFireBase.removeNotificationKey(PublicParams.CurrentAccount.getEmail(), this);
                Realm realm = DagelanRealm.getRealmInstance(this);
                // Persist your data in a transaction
                realm.beginTransaction();
                realm.delete(AccountInfo.class);
                realm.commitTransaction();
                PublicParams.CurrentAccount.setID(null);
                PublicParams.CurrentAccount.setEmail(null);
                PublicParams.CurrentAccount.setUsername(null);
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("sound_pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("sound_pref", true);
                editor.clear();
                editor.commit();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                Player.Play(EditProfileActivity.this, R.raw.button);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        }

        // Selects the spinner entry that matches the stored status, ignoring case, and stops at
        // the first match. With a null status or no match the spinner keeps its default first
        // entry.
        for(int i=0; i<status_array.length; i++)
        {
            if(PublicParams.CurrentAccount.getMaritalStatus()!=null && PublicParams.CurrentAccount.getMaritalStatus().equalsIgnoreCase(status_array[i])) {
                spinner.setSelection(i, true);
                break;
            }
        }

        displayCurrentProfpict(mImageView);

        ImageView imageView = (ImageView) findViewById(R.id.edit_avatar_button);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Player.Play(EditProfileActivity.this, R.raw.button);
                change_avatar(view);
            }
        });

        LinearLayout back_button = (LinearLayout) findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only closes the screen, so unsaved edits are dropped.
                finish();
            }
        });

        TextView username_edit_profile = (TextView) findViewById(R.id.username_edit_profile);

        username_edit_profile.setText(PublicParams.CurrentAccount.getUsername());

        final EditText bio = (EditText) findViewById(R.id.edit_bio);

        String mBio = PublicParams.CurrentAccount.getDescription();
        // The literal string "null" counts as no bio, and the field then shows "-", the same
        // placeholder the save handler stores for an empty bio.
        if(mBio == null || mBio.equals("null")){
            mBio = "-";
        }
        bio.setText(mBio);

        final EditText instagram = (EditText) findViewById(R.id.edit_instagram);

        String insta = PublicParams.CurrentAccount.getInstagram();
        // A missing value, "null" or "none" in any case leaves the field empty; an empty field is
        // saved as null again.
        if(insta == null || insta.equalsIgnoreCase("null") || insta.equalsIgnoreCase("none")){
            instagram.setText("");
        } else {
            instagram.setText(insta);
        }

        final EditText line = (EditText) findViewById(R.id.edit_line);

        String lines = PublicParams.CurrentAccount.getLine();
        // Unlike the Instagram check, "null" is compared here with case, while "none" is compared
        // without case.
        if(lines == null || lines.equals("null") || lines.equalsIgnoreCase("none")){
            line.setText("");
        }else{
            line.setText(lines);
        }

        final EditText city = (EditText) findViewById(R.id.edit_location);
        city.setText(PublicParams.CurrentAccount.getLocation());

        // Anchor view for every snackbar the save handler shows.
        final View viewPos = findViewById(R.id.edit_profile_frame);

        Button save_profil_button = (Button) findViewById(R.id.save_profile_button);
        save_profil_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker t = ((Dagelan) getApplication()).getDefaultTracker();
                t.enableAdvertisingIdCollection(true);
                // The analytics event is sent before validation, so rejected save attempts are
                // counted as edits too.
                t.send(new HitBuilders.EventBuilder().setCategory("Profile").setAction("Edit").setLabel("User "+PublicParams.CurrentAccount.getUsername()+" editted his/her profile").build());

                String mBio = bio.getText().toString();
                String mLine = line.getText().toString();
                String mInstagram = instagram.getText().toString();
                String mStatus = spinner.getSelectedItem().toString();
                String mCity = city.getText().toString();

                // Holds only the form values plus the current picture string; it is passed to
                // EditAccount next to the current account.
                Account edited = new Account();

                // An empty bio is stored as "-", and empty line, Instagram and city fields become
                // null instead of "".
                edited.setDescription(mBio.length()==0?"-":mBio);
                edited.setLine(mLine.length()==0 ? null : mLine);
                edited.setInstagram(mInstagram.length()==0 ? null :mInstagram);
                edited.setMaritalStatus(mStatus);
                edited.setLocation(mCity.length()==0?null:mCity);
                edited.setPpString(PublicParams.CurrentAccount.getPpString());

                // Only the first failing rule is reported, and the length checks come before the
                // space check. For example, a 40-character line ID that contains a space shows the
                // "too long" message. City is not checked.
                if(mLine.contains(" ") || mInstagram.contains(" ") || mLine.length()>35 || mInstagram.length()>35 || mBio.length()>65){
                    if(mLine.length()>35){
                        Snackbar.make(viewPos, "Oops! Your line name is too long.", Snackbar.LENGTH_SHORT).show();
                    }else if(mInstagram.length()>35){
                        Snackbar.make(viewPos, "Oops! Your instagram name is too long.", Snackbar.LENGTH_SHORT).show();
                    } else if(mBio.length()>65){
                        Snackbar.make(viewPos, "Oops! Your short-bio is too long.", Snackbar.LENGTH_SHORT).show();
                    }else if(mLine.contains(" ") || mInstagram.contains(" ")){
                        Snackbar.make(viewPos, "Oops! We're sorry its seems like your line ID or instagram ID contains forbidden character.", Snackbar.LENGTH_SHORT).show();
                    }
                }else {
                    // mBitmapData is null when no new picture has loaded. A null result means the
                    // update failed, and the form stays open.
                    Account currentAccount = AccountServices.EditAccount(PublicParams.CurrentAccount, edited, mBitmapData, EditProfileActivity.this);
                    if (currentAccount != null) {
                        Realm realm = DagelanRealm.getRealmInstance(EditProfileActivity.this);
                        // Updates the first stored AccountInfo row inside a transaction, because
                        // Realm only allows writes to managed objects within one. Only the five
                        // fields set below are copied.
                        AccountInfo currentAcc = realm.where(AccountInfo.class).findFirst();
                        realm.beginTransaction();
                        currentAcc.setShortBio(currentAccount.getDescription());
                        currentAcc.setLine(currentAccount.getLine());
                        currentAcc.setInstagram(currentAccount.getInstagram());
                        currentAcc.setMaritalStatus(currentAccount.getMaritalStatus());
                        currentAcc.setProfilePicture(currentAccount.getPpString());
                        realm.commitTransaction();

                        // Reloads the in-memory current user from Realm so other screens see the
                        // new values.
                        DagelanRealm.GetCurrentUser(EditProfileActivity.this);

                        Snackbar.make(viewPos, "Success updating your profile", Snackbar.LENGTH_SHORT).show();
                        Intent profileIntent = new Intent(getApplicationContext(), ProfileActivity.class);
                        Player.Play(EditProfileActivity.this, R.raw.button);
                        startActivity(profileIntent);

                        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                        // Closing this screen means pressing back on the profile screen does not
                        // return to the edit form.
                        finish();
                    } else {
                        Snackbar.make(viewPos, "We're sorry, there seems to be a problem updating your profile. Please try again later!", Snackbar.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Sends a screen view and an event each time the activity is created, including on
        // recreation.
        Tracker t = ((Dagelan) getApplication()).getDefaultTracker();
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("Edit Profile");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        t.send(new HitBuilders.EventBuilder().setCategory("Profile").setAction("Edit Private Profile").build());
    }


    private void change_avatar(View view) {
        // The sheet's entries come from post_menu, and which is the id of the menu item the user
        // tapped.
        new BottomSheet.Builder(this, R.style.BottomSheet_StyleDialog).sheet(R.menu.post_menu).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case R.id.post_from_camera:
                        Intent takePictureIntent;
                        takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // resolveActivity returns null when no app can handle image capture, and
                        // then tapping the entry does nothing.
                        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                            File photoFile = null;
                            try {
                                // If the file cannot be created, photoFile stays null and the
                                // camera is not started.
                                photoFile = createImageFile();
                            } catch (IOException ex) {
                                // Error occurred while creating the File
                                Log.e("ERROR", "IOException", ex);
                            }
                            if (photoFile != null) {
                                // With EXTRA_OUTPUT the camera writes the full image to this file,
                                // which is why the camera result reads mFilePath and ignores the
                                // returned Intent.
                                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                Player.Play(EditProfileActivity.this, R.raw.button);
                                startActivityForResult(takePictureIntent, REQUEST_CAMERA);
                                // getBitmap prefers this path over mCurrentPhotoPath until a
                                // gallery pick clears it. Assigning it after the launch still
                                // works because the result arrives later.
                                mFilePath = photoFile.getAbsolutePath();
                            }
                        }
                        break;
                    case R.id.post_from_gallery:
                        // Asks the user to pick from external images; the chosen content URI comes
                        // back in onActivityResult.
                        Intent galleryIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        Player.Play(EditProfileActivity.this, R.raw.button);
                        startActivityForResult(galleryIntent, REQUEST_GALLERY);
                        break;
                    default:
                }
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful camera shot is added to the gallery when its path is known, and then
        // loaded.
        if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            //Add the data to Gallery
            if (mFilePath != null) {
                galleryAddPic();
            }
            getBitmap();
        } else if (resultCode == RESULT_OK) {
            Uri imageUri = data.getData();
            mFilePath = null; // a gallery pick replaces an earlier camera shot
            mCurrentPhotoPath = imageUri.toString();
            Log.d("INFORMATION", "Path : " + mCurrentPhotoPath);
            getBitmap();
        }
    }

    public void getBitmap() {
        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        // The first decode only fills outWidth and outHeight without allocating pixels, so the
        // target size can be worked out cheaply.
        bmpFactoryOptions.inJustDecodeBounds = true;
        String photoPath = mFilePath;
        if (photoPath == null) {
            if (mCurrentPhotoPath.contains("/storage/")) {
                photoPath = mCurrentPhotoPath.substring(mCurrentPhotoPath.indexOf("/storage/"));
            } else {
                Uri uri = Uri.parse(mCurrentPhotoPath);
                photoPath = this.getRealPathFromURI(getApplicationContext(), uri);
            }
        }

        if(photoPath!=null) {
            BitmapFactory.decodeFile(photoPath, bmpFactoryOptions);

            int photoWidth = bmpFactoryOptions.outWidth;
            int photoHeight = bmpFactoryOptions.outHeight;
            // Wide images are scaled to 300 pixels wide while keeping their aspect ratio. For
            // example, 1200x900 gives a divider of 0.25, so 300x225; intValue truncates any
            // fractional height.
            if(photoWidth > 300) {
                double divider = 300.00 / photoWidth;
                photoHeight = Double.valueOf(photoHeight*divider).intValue();
                photoWidth = 300;
            }

            ImageSize targetSize = new ImageSize(photoWidth, photoHeight);

            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
            // EXACTLY scales to the target size, and with both caches off, picking the same path
            // again rereads the file.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .build();

            // The load runs asynchronously, so mBitmapData changes only when onLoadingComplete
            // runs. The failure and cancel callbacks are empty, leaving the previous avatar in
            // place.
            imageLoader.loadImage("file://"+photoPath, targetSize, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Crop the loaded image to a centered square
                    if(loadedImage.getWidth()>=loadedImage.getHeight()){
                        // For landscape or square images the crop side is the height, centred
                        // horizontally. For example, 300x225 gives x = 150 - 112 = 38, y = 0 and
                        // side 225.
                        mBitmapData = Bitmap.createBitmap(
                                loadedImage,
                                loadedImage.getWidth()/2 - loadedImage.getHeight()/2,
                                0,
                                loadedImage.getHeight(),
                                loadedImage.getHeight()
                        );
                    }else{
                        // For portrait images the crop side is the width, centred vertically. For
                        // example, 225x300 gives y = 150 - 112 = 38 and side 225.
                        mBitmapData = Bitmap.createBitmap(
                                loadedImage,
                                0,
                                loadedImage.getHeight()/2 - loadedImage.getWidth()/2,
                                loadedImage.getWidth(),
                                loadedImage.getWidth()
                        );
                    }

                    mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    mImageView.setImageBitmap(mBitmapData);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

        } else {
            // Shown when no file path could be found for the chosen image.
            Toast.makeText(getApplicationContext(), "Oops! Sorry, we're" +
                    "unable to display the image you've selected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up the MediaStore DATA column of a content URI to get a file path. It returns null
     * when the query gives no cursor or no rows, and the finally block closes the cursor on every
     * return path.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            if (cursor == null) return null;
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (!cursor.moveToFirst()) return null;
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
