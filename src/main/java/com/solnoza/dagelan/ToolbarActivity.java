/*
 * setContentView is the hook: each subclass calls it with its own layout, and it wraps that layout
 * in a vertical LinearLayout with the navigation bar below, then wires the bar's five buttons. The
 * post button opens a bottom sheet; the camera path writes into a file from createImageFile and
 * relies on mCurrentPhotoPath still being set when onActivityResult runs, while the gallery path
 * uses the uri the picker returns. Either way onActivityResult hands the path and its source,
 * "photo" or "gallery", to UploadImageActivity. Subclasses that override onActivityResult must
 * call super to keep this flow.
 */
package com.solnoza.dagelan;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.cocosw.bottomsheet.BottomSheet;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solnoza.dagelan.HomeActivites.HomeSwipe;
import com.solnoza.dagelan.IntegrationActivity.BrowseActivity;
import com.solnoza.dagelan.PostActivities.UploadImageActivity;
import com.solnoza.dagelan.ProfileActivities.ProfileActivity;
import com.solnoza.dagelan.SearchActivities.SearchMenuActivity;
import com.solnoza.infrastructure.CircleImageView;
import com.solnoza.infrastructure.Player;
import com.solnoza.infrastructure.PublicParams;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the app's main screens. Under each screen's own layout it puts the navigation bar:
 * Home, Search, News, Post (a photo from the camera or the gallery, handed to UploadImageActivity)
 * and the own profile (the login screen when signed out). It also holds the photo helpers its
 * subclasses use.
 */
public class ToolbarActivity extends BaseActivity {
    /** Request codes of the post button; UploadImageActivity and EditProfileActivity use the same. */
    protected static final int REQUEST_GALLERY = 0;
    /**
     * Both codes are handled only in this class's onActivityResult, so a subclass must pass them
     * to super.
     */
    protected static final int REQUEST_CAMERA = 1;
    /**
     * Set by createImageFile as a "file:" uri string and read after the camera returns; it is a
     * plain field, not kept in saved instance state.
     */
    private String mCurrentPhotoPath;

    @Override
    public void setContentView(int layoutResID) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the screen's layout all height the bar leaves; in a 1920 px
        // window with a 150 px bar the content gets 1770 px.
        root.addView(getLayoutInflater().inflate(layoutResID, root, false),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // attachToRoot true appends the bar after the content, so it sits at the bottom.
        getLayoutInflater().inflate(R.layout.navigation_bar, root, true);
        super.setContentView(root);

        // Wired after super.setContentView, because findViewById finds the bar's buttons only once
        // root is installed.
        setNavigation(R.id.nav_home, HomeSwipe.class);
        setNavigation(R.id.nav_search, SearchMenuActivity.class);
        setNavigation(R.id.nav_news, BrowseActivity.class);
        setNavigation(R.id.nav_profile, ProfileActivity.class);
        findViewById(R.id.nav_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Player.Play(ToolbarActivity.this, R.raw.button);
                choosePhoto();
            }
        });
    }

    private void setNavigation(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sign-in check runs on each tap, so signing in or out later changes where the
                // button leads without rewiring.
                Class<?> target = screen;
                // The own profile needs an account: signed out, the button asks for a login.
                if (target == ProfileActivity.class && PublicParams.CurrentAccount.getID() == null) {
                    target = LoginActivity.class;
                }
                Player.Play(ToolbarActivity.this, R.raw.button);
                startActivity(new Intent(getApplicationContext(), target));
                // Must follow startActivity directly to replace the default animation with a fade.
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        });
    }

    private void choosePhoto() {
        new BottomSheet.Builder(this, R.style.BottomSheet_StyleDialog).sheet(R.menu.post_menu).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the id of the tapped post_menu item; other items do nothing.
                if (which == R.id.post_from_camera) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Without an app that handles image capture the tap does nothing.
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        try {
                            // Made before the camera starts, so its path is known when the result
                            // comes back.
                            File photoFile = createImageFile();
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            startActivityForResult(takePictureIntent, REQUEST_CAMERA);
                        } catch (IOException ex) {
                            // On IOException the camera is not started and nothing is shown to the
                            // user.
                            Log.e("ERROR", "IOException", ex);
                        }
                    }
                } else if (which == R.id.post_from_gallery) {
                    // The picker's result carries a content: uri, read in onActivityResult.
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
                }
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or picker leads to no upload.
        if (resultCode != RESULT_OK) {
            return;
        }
        String photoPath = null;
        String source = null;
        // With EXTRA_OUTPUT set the camera result may carry no data, so the path comes from the
        // field instead.
        if (requestCode == REQUEST_CAMERA && mCurrentPhotoPath != null) {
            galleryAddPic();
            photoPath = mCurrentPhotoPath;
            source = "photo";
        } else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
            // A content: uri string, not a file path; UploadImageActivity tells the two kinds
            // apart by source.
            photoPath = data.getData().toString();
            source = "gallery";
        }
        // Null when the request code is unknown, the camera path was not set, or the gallery
        // returned no uri.
        if (photoPath != null) {
            Intent intent = new Intent(getApplicationContext(), UploadImageActivity.class);
            intent.putExtra("photoPath", photoPath);
            intent.putExtra("source", source);
            startActivity(intent);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
    }

    /** An empty jpg for the camera to write into; its "file:" path is kept for galleryAddPic. */
    protected File createImageFile() throws IOException {
        // Locale.US keeps ASCII digits in the timestamp whatever the device locale.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // createTempFile adds digits after the prefix, so two photos in the same second still get
        // distinct names; a null directory falls back to the system temp directory.
        File image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        // The "file:" prefix lets galleryAddPic parse it as a uri, and UploadImageActivity
        // receives it with the prefix.
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /** Lets the media scanner add the last camera photo to the gallery. */
    protected void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // Relies on createImageFile having set the path; onActivityResult calls this only when it
        // is non-null.
        mediaScanIntent.setData(Uri.parse(mCurrentPhotoPath));
        sendBroadcast(mediaScanIntent);
    }

    /** Shows the signed-in user's profile picture, or a default avatar when there is none. */
    protected void displayCurrentProfpict(CircleImageView imageView) {
        String profpict = PublicParams.CurrentAccount.getPpString();
        // A name of "None" in any letter case is treated like null: no picture, so the bundled
        // avatar shows.
        if (profpict == null || profpict.equalsIgnoreCase("None")) {
            imageView.setImageResource(R.drawable.default_avatar_01);
            return;
        }
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Sets up the shared ImageLoader with defaults on first use; an existing setup is kept.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        // Disk caching is turned on here, and a failed download shows the default avatar.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.default_avatar_01)
                .cacheOnDisk(true)
                .build();
        // The image address is the uploads path followed by the username and the picture name,
        // e.g. user "ana" with "p.jpg" ends in "/ana/p.jpg".
        imageLoader.displayImage("https://www.app-host.example/image-api/media/uploads/"
                + PublicParams.CurrentAccount.getUsername() + "/" + profpict, imageView, options);
    }
}
