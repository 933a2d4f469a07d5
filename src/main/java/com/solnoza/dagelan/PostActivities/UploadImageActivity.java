/*
 * Lets the user preview a photo taken with the camera or picked from the gallery, choose a
 * category and title, and then upload the image as a new post. onCreate reads the photo path and
 * source from the intent and loads a local copy of the image through loadBitmap,
 * copyImageFileToTemp and displayFromTemp. It also builds a right-side category drawer, filled
 * first from the Realm cache and then from the server. Network work runs in SendDataAsync, whose
 * result string of method name, divider and value comes back to processFinish for dispatch.
 * Gallery images are watermarked and uploaded as soon as they load, and the upload task fills the
 * shared uploadedPost. Once isUploaded is set, the create task reuses that file and skips a second
 * upload.
 */
package com.solnoza.dagelan.PostActivities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solnoza.dagelan.Dagelan;
import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;
import com.solnoza.database.DagelanRealm;
import com.solnoza.database.DeviceInfo;
import com.solnoza.entity.Category;
import com.solnoza.entity.Post;
import com.solnoza.infrastructure.AsyncResponse;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.infrastructure.Utility;
import com.solnoza.services.ContainerServices;
import com.solnoza.services.PostCategoryServices;
import com.solnoza.services.PostServices;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerUIUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements AsyncResponse so that each SendDataAsync instance can hand its result string back to
 * processFinish.
 */
public class UploadImageActivity extends ToolbarActivity implements AsyncResponse {
    private ImageView mImageView;
    private SendDataAsync asyncTask;
    /**
     * Plain copies of the categories, in the same order as the drawer items, so a drawer click
     * position indexes straight into this list.
     */
    private List<Category> ListCategory;
    private Drawer emptyDrawer;
    /**
     * The category picker, opened from the right by the pick-category button.
     */
    private Drawer drawerMenu;
    /**
     * Set once a gallery image has been stamped in onLoadingComplete, so neither background task
     * stamps it a second time.
     */
    private boolean isWatermarked = false;
    /**
     * Set by processFinish when the early upload reports "1". The create task then keeps the file
     * fields already in uploadedPost instead of uploading again.
     */
    private boolean isUploaded = false;
    /**
     * For the camera source this holds the text after the first colon. For the gallery it is
     * either a path containing "/storage/" or a content Uri string.
     */
    private String mCurrentPhotoPath;
    private Category selectedCategory;
    /**
     * Any value other than "gallery", ignoring case, takes the camera branches throughout the
     * class.
     */
    private String mSource;
    /**
     * Filled in stages from background threads: the upload sets container, file name, type, size
     * and dimensions, and the create sets title, category and id. processFinish then reads the id.
     */
    private final Post uploadedPost = new Post();
    /**
     * Index 0 fetches categories, index 1 creates the post and index 2 uploads the image file.
     * Each name is both the task's first parameter and the prefix of its result, which is how
     * processFinish tells the replies apart.
     */
    private final String[] METHOD_LISTNG = new String[] {
            "GET-CATEGORY",
            "POST-CONTENT",
            "UPLOAD-IMAGE-FILE"
    };
    private ImageLoader imageLoader;
    private DisplayImageOptions optionLoader;

    /**
     * processFinish splits on this with String.split, which treats it as a regular expression; it
     * has no special characters, so it matches literally.
     */
    private final String DIVIDER = ";::DIVIDER::;";

    private int width ;
    /**
     * The working image. Rotation and watermarking replace it, displayImage draws it and the
     * background tasks read it off the main thread.
     */
    private Bitmap bitmap;
    /**
     * The copy made under Pictures/Dagelan/tmp. Once set, loadBitmap redisplays it instead of
     * copying the source again.
     */
    private File tempFile = null;
    private View drawerView;
    private DrawerLayout drawerLayout;
    /**
     * Images at least this many pixels tall are shown as stacked slices of this height instead of
     * in one ImageView.
     */
    private int MAX_HEIGHT = 2048;
    /**
     * Narrower images only trigger a warning dialog; they are still displayed and can still be
     * posted.
     */
    private int MIN_WIDTH = 320;
    /**
     * Overlay shown during loading and posting; its touch listener swallows touches so the views
     * beneath cannot be used meanwhile.
     */
    private RelativeLayout loadingSpinner;
    private static final int MY_PERMISSION_REQUEST_WRITE_STORAGE = 0;
    private static final long TIMEOUT = 45L;
    private boolean mayGoBack = true;
    Realm realm;
    /**
     * Guards the upload button so a second tap cannot start another create while one is pending or
     * after one succeeded.
     */
    private boolean is_submitted = false;
    private boolean isFailed = false;

    /**
     * Runs the setup in a required order. The photo path is normalised before loadBitmap reads it,
     * and the drawers exist before loadCategories fills drawerMenu. The Realm instance is obtained
     * just before loadCategories, which queries it.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upload_image);
        mImageView = (ImageView) findViewById(R.id.viewImage);
        mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mCurrentPhotoPath = getIntent().getStringExtra("photoPath");
        mSource = getIntent().getStringExtra("source");

        // Strips a scheme-like prefix from camera paths. For example, "file:/storage/a.jpg"
        // becomes "/storage/a.jpg"; a path with no colon gives indexOf -1, and substring(0) keeps
        // it whole.
        if (!mSource.equalsIgnoreCase("gallery")) {
            mCurrentPhotoPath =
                    mCurrentPhotoPath.substring(
                            mCurrentPhotoPath.indexOf(":") + 1);
        }

        // Screen width minus a 16dp margin
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // xdpi / 160 converts dp to pixels. For example, a 1080-pixel-wide screen at 320 xdpi
        // gives 1080 - round(16 * 2) = 1048. The same formula is recomputed wherever image heights
        // are fitted to the screen.
        width = metrics.widthPixels - Math.round(16 * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));

        // Without storage permission this only requests it, and the image is loaded later from
        // onRequestPermissionsResult.
        loadBitmap();

        drawerLayout = new DrawerLayout(this);

        // A bare drawer that is locked closed further down. drawerMenu is appended to it with
        // right gravity.
        emptyDrawer = new DrawerBuilder()
                .withActivity(this)
                .build();

        drawerMenu = new DrawerBuilder()
                .withActivity(this)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Positions match ListCategory because displayCategories adds items in
                        // list order. Positions past the end are ignored, and returning false
                        // leaves the drawer's default click handling in place.
                        if (position < ListCategory.size()) {
                            Category ctg = ListCategory.get(position);

                            findViewById(R.id.text_select_category).setVisibility(View.GONE);

                            ImageView imgView = ((ImageView)findViewById(R.id.image_selected_category));
                            imgView.setVisibility(View.VISIBLE);

                            // The chosen category icon is forced to 200 by 200 pixels.
                            imgView.getLayoutParams().height = 200;
                            imgView.getLayoutParams().width = 200;

                            // The icon URL uses the first comma-separated entry of the category's
                            // icons, the same one the drawer item shows.
                            imageLoader.displayImage("https://www.media-host.example/image-api/media/uploads/" + ctg.getIcons(0), imgView, optionLoader);
                            // The upload button refuses to post until this is set, and the create
                            // task reads its ID.
                            selectedCategory = ctg;
                        }
                        return false;
                    }
                })
                .withDrawerGravity(Gravity.RIGHT)
                .append(emptyDrawer);

        //configure our imageLoader
        DrawerImageLoader.init(new AbstractDrawerImageLoader() {
            @Override
            public void set(ImageView imageView, Uri uri, Drawable placeholder, String tag) {
                Glide.with(imageView.getContext()).load(uri).into(imageView);
            }

            @Override
            public void cancel(ImageView imageView) {
            }

            @Override
            public Drawable placeholder(Context ctx, String tag) {
                //define different placeholders for different imageView targets
                //default tags are accessible via the DrawerImageLoader.Tags
                if (DrawerImageLoader.Tags.PROFILE.name().equals(tag)) {
                    return DrawerUIUtils.getPlaceHolder(ctx);
                } else if (DrawerImageLoader.Tags.ACCOUNT_HEADER.name().equals(tag)) {
                    return new IconicsDrawable(ctx).iconText(" ").backgroundColorRes(R.color.trans_black).sizeDp(56);
                } else if ("customUrlItem".equals(tag)) {
                    return new IconicsDrawable(ctx).iconText(" ").backgroundColorRes(R.color.trans_black).sizeDp(56);
                }

                //we use the default one for any other tag
                return super.placeholder(ctx, tag);
            }
        });

        ListCategory = new ArrayList<Category>();

        // Keeps the bare first drawer from being opened, leaving only the category drawer usable.
        emptyDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        imageLoader = ImageLoader.getInstance();
        // Must run before displayImage calls on imageLoader; displayFromTemp calls init on the
        // same singleton again.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

        // RGB_565 stores 2 bytes per pixel instead of 4. Category icons are cached on disk only
        // and stretched to the 200 by 200 view.
        optionLoader = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        LinearLayout btnSelect = (LinearLayout) findViewById(R.id.pick_category_button);
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerMenu.openDrawer();
            }
        });

        ImageButton btnRotate = (ImageButton) findViewById(R.id.rotate_button);
        btnRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // Rotates 90 degrees counter-clockwise into a new bitmap, which replaces the
                    // field so later uploads send the rotated image.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(-90);
                    bitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);

                    DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
                    int px = metrics.widthPixels - Math.round(16 * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
                    int h = mImageView.getLayoutParams().height;
                    // The formula h * (px / (bD * h)) reduces to px / bD, that is px * height /
                    // width. For example, a rotated 4000x3000 image with px 1048 gives ceil(786.0)
                    // = 786. A layout height of 0 makes the product NaN, and the height becomes 0.
                    double bD = (double) bitmap.getWidth() / bitmap.getHeight();

                    double hD = h * (px / (bD * h));
                    h = new Double(Math.ceil(hD)).intValue();
                    mImageView.getLayoutParams().height = h;

                    mImageView.requestLayout();

                    // Redraws from the rotated bitmap, re-slicing it if it is at least MAX_HEIGHT
                    // tall.
                    displayImage();
                }
        });

        findViewById(R.id.myCoordinatorLayoutUploadPost);
        LinearLayout btnBack = (LinearLayout) findViewById(R.id.back_button);

        // Asks for confirmation with the same dialog as onBackPressed; only the positive button
        // finishes.
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(UploadImageActivity.this)
                        .setMessage("Yakin nih nggak jadi ngepost ? ")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton("Yakin", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setNegativeButton("Salah Klik Doang Tadi", null)
                        .show();
            }
        });

        loadingSpinner = (RelativeLayout) findViewById(R.id.loading_spinner);
                // Returning true consumes every touch that reaches the overlay.
                loadingSpinner.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });

        asyncTask = new SendDataAsync();
        asyncTask.delegate = UploadImageActivity.this;

        final EditText titlePost = (EditText) findViewById(R.id.editTextTitlePost);
        TextView btnUpload = (TextView) findViewById(R.id.upload_button);
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The spinner is shown before any check, and each rejecting branch below hides it
                // again. If is_submitted is already true, nothing else happens and the spinner
                // stays up.
                loadingSpinner.setVisibility(View.VISIBLE);
                mayGoBack = false;

                if (!is_submitted) {
                    // Checks the active network before starting work that needs the server.
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    if (activeNetwork != null && activeNetwork.isConnected()) {
                        // This is set once the post is sent. Only a failed create in
                        // processFinish clears it again.
                        if (selectedCategory != null && titlePost.getText().length() > 0) {
                            // Set before the task starts so that a repeated tap falls through the
                            // is_submitted check above.
                            is_submitted = true;
                            SendDataAsync postTask = new SendDataAsync();
                            postTask.delegate = UploadImageActivity.this;
                            // Parameters are the create method name and the title; the task reads
                            // the category from selectedCategory.
                            postTask.execute(METHOD_LISTNG[1], titlePost.getText().toString());
                        } else {
                            loadingSpinner.setVisibility(View.GONE);
                            mayGoBack = true;
                            Toast.makeText(UploadImageActivity.this, "Please provide a title and choose a category for the post!", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        loadingSpinner.setVisibility(View.GONE);
                        mayGoBack = true;
                        Toast.makeText(UploadImageActivity.this, "Oops! It seems like you don't have an active internet connection. Please try again later.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Opened here because loadCategories queries it immediately and processFinish writes
        // categories back into it.
        realm = DagelanRealm.getRealmInstance(this);
        loadCategories();
    }

    /**
     * Shows any cached categories at once, then fetches the list from the server on every call.
     * processFinish swaps in the server list only if the names differ.
     */
    private void loadCategories() {
        RealmResults<Category> localResults = realm.where(Category.class).findAll();
        if (localResults != null && localResults.size() > 0)
            displayCategories(localResults);

        SendDataAsync asyncTask = new SendDataAsync();
        asyncTask.delegate = UploadImageActivity.this;
        asyncTask.execute(METHOD_LISTNG[0]);
    }

    /**
     * Rebuilds ListCategory and the drawer together so their indices stay aligned. A null or empty
     * list leaves both untouched. Each entry is copied into a new Category so the list does not
     * hold Realm rows, which processFinish deletes when it refreshes the cache.
     */
    private void displayCategories(List<Category> results) {
        if (results != null && results.size() > 0) {
            ListCategory.clear();
            drawerMenu.removeAllItems();
            for (int i = 0; i < results.size(); i++) {
                Category ctg = results.get(i);

                Category copy = new Category();
                copy.setID(ctg.getID());
                copy.setName(ctg.getName());
                copy.setDescription(ctg.getDescription());
                copy.setColor(ctg.getColor());
                // Rebuilds the icons string from entries 0 and 1 joined by a comma, matching how
                // getIcons is read elsewhere.
                copy.setIcons(ctg.getIcons(0) + "," + ctg.getIcons(1));

                ListCategory.add(copy);

                // Each item shows the name and description, with the icon from the first icons
                // entry.
                CategoryDrawerItem item = new CategoryDrawerItem()
                        .withName(copy.getName())
                        .withEmail(copy.getDescription())
                        .withIcon("https://www.media-host.example/image-api/media/uploads/" + copy.getIcons(0));
                drawerMenu.addItem(item);
            }
        }
    }

    /**
     * Handles only the storage request. A grant reruns loadBitmap; a denial or an empty result
     * leaves no image shown and explains why in a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    loadBitmap();

                } else {
                    Toast.makeText(UploadImageActivity.this, "Oops! It seems like you have NOT enabled the storage permission. Please go to your setting and enable storage permission!", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE because the copy goes into the public Pictures folder. An
     * existing tempFile is reused, so repeated calls, such as the one at the end of
     * onActivityResult, do not copy again. A null copy or an IOException hides the spinner.
     */
    public void loadBitmap() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);

            if (tempFile != null) {
                displayFromTemp(tempFile, getApplicationContext());
            } else {
                try {
                    File newFile;
                    newFile = copyImageFileToTemp();
                    if (newFile != null) {
                        tempFile = newFile;
                        displayFromTemp(tempFile, getApplicationContext());
                    } else {
                        findViewById(R.id.loading_spinner).setVisibility(View.GONE);
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                    findViewById(R.id.loading_spinner).setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), "Oops! Sorry, we're unable to display the image you've selected", Toast.LENGTH_SHORT).show();
                }
            }
        }
        else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSION_REQUEST_WRITE_STORAGE);
        }
    }

    /**
     * Draws the current bitmap and always hides the spinner at the end, even when bitmap is null.
     * The width warning does not stop the image from being drawn.
     */
    public void displayImage() {
        if (bitmap != null) {
            if (bitmap.getWidth() < MIN_WIDTH) {
                new AlertDialog.Builder(this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle("Upload Post")
                        .setMessage("Oops! We're sorry. The current image you provided is too small. Please provide an image with more than " + Integer.toString(MIN_WIDTH) + "px width! :D")
                        .setPositiveButton("Ok", null)
                        .show();
            }

            if (bitmap.getHeight() < MAX_HEIGHT) {
                mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                mImageView.setImageBitmap(bitmap);
            } else {
                // Tall images are split into stacked slices of at most MAX_HEIGHT pixels
                LinearLayout container = (LinearLayout) findViewById(R.id.upload_image_parent);
                // Number of slices is the height divided by MAX_HEIGHT, rounded up. For example,
                // 5000 / 2048 = 2.44 gives 3 slices covering rows 0 to 2048, 2048 to 4096, and
                // 4096 to 5000 (904 rows). A height of exactly 2048 gives one slice.
                double repeat = (double) bitmap.getHeight() / MAX_HEIGHT;

                repeat = Math.ceil(repeat);
                int numberRepeat = Double.valueOf(repeat).intValue();

                // Clears earlier slices so that a later call, such as after rotation, does not
                // stack a second set.
                container.removeAllViews();

                for (int i = 0; i < numberRepeat; i++) {
                    int firstY = MAX_HEIGHT * i;
                    int newY = MAX_HEIGHT * i;

                    DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
                    int px = metrics.widthPixels - Math.round(16 * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));

                    ImageView newImage = new ImageView(getApplicationContext());
                    newImage.setBackgroundResource(R.color.bg_gray3);


                    int partHeight = MAX_HEIGHT;

                    // Only the last slice can be shorter; its height is what remains below firstY.
                    if (MAX_HEIGHT + firstY > bitmap.getHeight()) {
                        partHeight = bitmap.getHeight() - firstY;
                    }

                    // Scales the slice height by the same factor as the width. For example, a
                    // 2048-row slice of a 1080-wide image with px 1048 gives ceil(1986.4) = 1987.
                    Double th = Math.ceil((double) partHeight * ((double) px / (double) bitmap.getWidth()));

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, th.intValue());
                    params.setMargins(8, 0, 8, 0);

                    // Slices are 8 pixels in from each side. The first slice gets a 12-pixel top
                    // margin and the last an 8-pixel bottom margin; a single slice takes only the
                    // top margin.
                    if (i == 0)
                        params.setMargins(8, 12, 8, 0);
                    else if (i == numberRepeat - 1) {
                        params.setMargins(8, 0, 8, 8);
                    }

                    newImage.setLayoutParams(params);

                    // The comparison is strict, so an exact multiple still ends correctly. For a
                    // height of 4096, slice 1 falls to the second form and takes 4096 - 2048 =
                    // 2048 rows.
                    Bitmap tempBitmap = ((MAX_HEIGHT * i + MAX_HEIGHT) < bitmap.getHeight()) ? Bitmap.createBitmap(bitmap, 0, newY, bitmap.getWidth(), MAX_HEIGHT) :
                            Bitmap.createBitmap(bitmap, 0, newY, bitmap.getWidth(), bitmap.getHeight() - newY);

                    newImage.setMaxHeight(bitmap.getHeight());
                    newImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    newImage.setImageBitmap(tempBitmap);
                    container.addView(newImage);
                }
            }
        }
        findViewById(R.id.loading_spinner).setVisibility(View.GONE);
    }

    /**
     * Copies the chosen image into Pictures/Dagelan/tmp so it can be decoded from a known file
     * path. createTempFile appends its own random part to the "JPEG_<timestamp>_.jpg" prefix, so
     * names do not collide. Read or write errors propagate as IOException to loadBitmap.
     */
    public File copyImageFileToTemp() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_.jpg";
        String file_path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + File.separator + "Dagelan" + File.separator + "tmp";
        File dir = new File(file_path);
        // mkdirs returns false when the folder already exists; the result is not needed because
        // createTempFile fails if the folder is missing.
        dir.mkdirs();
        File file = File.createTempFile(imageFileName, ".jpg", dir);
        String fullPath = null;
        // Camera paths are already plain file paths. Gallery strings containing "/storage/" are
        // cut to start there, and other gallery strings are resolved through MediaStore.
        if (!mSource.equalsIgnoreCase("gallery")) {
                fullPath = mCurrentPhotoPath;
        }
        else {
            if (mCurrentPhotoPath.contains("/storage/"))
                fullPath = mCurrentPhotoPath.substring(mCurrentPhotoPath.indexOf("/storage/"));
            else {
                Uri uri = Uri.parse(mCurrentPhotoPath);
                fullPath = getRealPathFromURI(getApplicationContext(), uri);
            }
        }

        // A null path, such as from a MediaStore lookup with no row, shows a toast and returns
        // null, leaving the new temp file empty.
        if (fullPath != null) {
            File src = new File(fullPath);

            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(file);

            byte[] buf = new byte[1024];
            int len;
            // Copies 1 KB at a time until read returns -1 at end of stream.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

            return file;
        }
        else {
            Toast.makeText(getApplicationContext(), "Oops! Sorry, we're unable to display the image you've selected", Toast.LENGTH_SHORT).show();
        }

        return null;
    }

    /**
     * Decodes only the image bounds first, which allocates no pixels, to choose a target size,
     * then loads the pixels asynchronously through Universal Image Loader. The path is rebuilt
     * from the Pictures folder and the file name, matching where copyImageFileToTemp created the
     * copy.
     */
    public void displayFromTemp(File file, Context mContext) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;

        final String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getPath()
                + File.separator
                + "Dagelan" + File.separator + "tmp"
                + File.separator + file.getName();

        BitmapFactory.decodeFile(path, bmOptions);
        int imageWidth = bmOptions.outWidth;
        int imageHeight = bmOptions.outHeight;

        final int RESIZED_W = 1080;

        // Caps the width at 1080 while keeping the aspect ratio. For example, 4000x3000 gives 1080
        // by 3000 * 0.27 = 810, and narrower images keep their size.
        if (imageWidth > RESIZED_W) {
            double scaledHeight = (double) imageHeight * ((double) RESIZED_W / (double) imageWidth);

            imageHeight = new Double(scaledHeight).intValue();
            imageWidth = RESIZED_W;
        }

        ImageSize targetSize = new ImageSize(imageWidth, imageHeight); // result Bitmap will be fit to this size
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));
        // The temp file is read once, so neither memory nor disk caching is used.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .resetViewBeforeLoading(true)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        imageLoader.loadImage("file://" + path, targetSize, options, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
                findViewById(R.id.loading_spinner).setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                // Gallery images are stamped right away, the rotate button is hidden and the image
                // file upload starts in the background. The placeholder title is replaced when the
                // create task sets the real title on uploadedPost.
                if (mSource.equalsIgnoreCase("gallery")) {
                    bitmap =
                            Utility.applyWaterMark(loadedImage,
                                    "@" + PublicParams.CurrentAccount.getUsername() + " via :Dagelan",
                                    UploadImageActivity.this);

                    isWatermarked = true;

                    findViewById(R.id.rotate_button).setVisibility(View.GONE);

                    UploadImageActivity.SendDataAsync uploadTask = new UploadImageActivity.SendDataAsync();
                    uploadTask.delegate = UploadImageActivity.this;
                    uploadTask.execute(METHOD_LISTNG[2], "Temporary Post Title");
                }
                else {
                    // Camera images stay unstamped here, so rotation still works; the tasks stamp
                    // them at upload time.
                    bitmap = loadedImage;
                }

                DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
                int px = metrics.widthPixels - Math.round(16 * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
                int h = mImageView.getLayoutParams().height;
                // Same height formula as the rotate handler: px * height / width. For example,
                // 1080x810 with px 1048 gives 786.
                double bD = (double)loadedImage.getWidth() / loadedImage.getHeight();

                double hD = h * (px / (bD * h));
                h = new Double(Math.ceil(hD)).intValue();
                mImageView.getLayoutParams().height = h;

                mImageView.requestLayout();

                displayImage();
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                findViewById(R.id.loading_spinner).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Looks up the file path in the MediaStore DATA column for a content Uri. The cursor is closed
     * in finally on every return path. getColumnIndexOrThrow throws IllegalArgumentException if
     * the column is absent, and that propagates to the caller.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            // A null or empty cursor means no path, which makes copyImageFileToTemp show its
            // toast and return null.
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

    /**
     * Does not call super, so back leaves only through the dialog's positive button.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setMessage("Yakin nih nggak jadi ngepost ? ")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Yakin", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("Salah Klik Doang Tadi", null)
                .show();
    }

    /**
     * A camera result with a known path adds the photo to the gallery and opens a new instance of
     * this screen with source "photo". Any other successful result opens one with source
     * "gallery". Result code 666, the code processFinish sets after a successful create, finishes
     * this screen. loadBitmap runs afterwards in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Camera part

        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK){
            if (mCurrentPhotoPath != null) {
                galleryAddPic();

                Intent intent = new Intent(getApplicationContext(), UploadImageActivity.class);
                intent.putExtra("photoPath", mCurrentPhotoPath);
                intent.putExtra("source", "photo");
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        }
        else if (resultCode == Activity.RESULT_OK) {
            // Any other successful result is treated as a gallery pick, kept as its Uri string.
            mCurrentPhotoPath = data.getData().toString();

            Log.d("INFORMATION", "Path : " + mCurrentPhotoPath);

            Intent intent = new Intent(getApplicationContext(), UploadImageActivity.class);
            intent.putExtra("photoPath", mCurrentPhotoPath);
            intent.putExtra("source", "gallery");
            startActivity(intent);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
        else if (resultCode == 666) {
            finish();
        }

        loadBitmap();
    }

    /**
     * Ignores empty results, and any result that split leaves with fewer than two parts. For
     * example, "GET-CATEGORY;::DIVIDER::;" splits to one part because split drops trailing empty
     * strings.
     */
    @Override
    public void processFinish(String output){
        if (output.length() > 0) {

            final String[] outputs = output.split(DIVIDER);

            if (outputs.length > 1) {
                final String methodName = outputs[0];
                final String result = outputs[1];

                if (methodName.equalsIgnoreCase(METHOD_LISTNG[0])) {
                    List<Category> results = PostCategoryServices.parseCategory(result, this);

                    if (results != null) {
                        boolean isUpdate = true;

                        // Compares the server list with the shown list by name, position by
                        // position. For example, shown [A, B] against server [A, C] mismatches at
                        // index 1 and triggers an update, while equal names in the same order skip
                        // the Realm rewrite.
                        if (ListCategory != null && results != null && ListCategory.size() == results.size()) {
                            isUpdate = false;

                            int i = 0;
                            while (i < results.size()) {
                                Category ctg = ListCategory.get(i);
                                Category newCtg = results.get(i);

                                if (ctg.getName().equalsIgnoreCase(newCtg.getName()))
                                    i++;
                                else {
                                    isUpdate = true;
                                    break;
                                }
                            }
                        }

                        if (isUpdate) {
                            // Replaces the whole cached category table in one transaction, then
                            // redraws the drawer from the parsed server list.
                            realm.beginTransaction();
                            realm.delete(Category.class);

                            for (int i = 0; i < results.size(); i++) {
                                realm.copyToRealm(results.get(i));
                            }
                            realm.commitTransaction();

                            displayCategories(results);
                        }
                    }
                    else {
                        // A reply that is no category list leaves the cached categories shown.
                        Toast.makeText(this,
                                "Oops! It seems like we can't load the categories due to connectivity problem. Please try again later.",
                                Toast.LENGTH_LONG).show();
                    }
                }
                else if (methodName.equalsIgnoreCase(METHOD_LISTNG[2])) {
                    // Only a value other than "0" counts as uploaded. On failure isUploaded stays
                    // false, so the create task uploads the file itself.
                    if (result.length() > 0 && !result.equalsIgnoreCase("0")) {
                        isUploaded = true;
                    }
                }
                else if (methodName.equalsIgnoreCase(METHOD_LISTNG[1])) {
                    // On success, opens the new post in PostSwipeActivity, sets result 666, logs
                    // an analytics event and finishes. On failure, the button is re-enabled by
                    // clearing is_submitted.
                    if (result.length() > 0 && !result.equalsIgnoreCase("0")) {
                        Intent intent = new Intent(getApplicationContext(), PostSwipeActivity.class);
                        intent.putExtra("category", -1);
                        intent.putExtra("position", 0);
                        intent.putExtra("postId", uploadedPost.getId());
                        intent.putExtra("postsCount", 1);
                        intent.putExtra("share_fb", false);
                        intent.putExtra("share_tw", false);
                        intent.putExtra("share_ig", false);
                        intent.putExtra("listPosts", uploadedPost.getId());
                        // Required because the activity is started from the application context
                        // rather than from an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getApplicationContext().startActivity(intent);
                        setResult(666, intent);

                        loadingSpinner.setVisibility(View.GONE);
                        mayGoBack = true;
                        Tracker tracker = ((Dagelan)getApplication()).getDefaultTracker();
                        tracker.enableAdvertisingIdCollection(true);
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Post")
                                .setAction("Create")
                                .setLabel("User " + PublicParams.CurrentAccount.getUsername() + " created a post")
                                .build());
                        finish();
                    }
                    else {
                        Toast.makeText(this,
                                "Oops! It seems like we can't upload your post due to connectivity problem. Please try again later.",
                                Toast.LENGTH_LONG).show();

                        loadingSpinner.setVisibility(View.GONE);
                        mayGoBack = true;
                        is_submitted = false;
                    }
                }
            }
        }
    }

    /**
     * Runs one server call per instance. The first parameter picks the call and the second, where
     * used, is the title. onPostExecute hands the result string to the delegate on the main
     * thread.
     */
    private class SendDataAsync extends AsyncTask<String, Void, String>
    {
        public AsyncResponse delegate = null;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            // Stays empty for an unknown method or a cancelled task. processFinish ignores an
            // empty result, so neither changes the UI. A failed create reports "0".
            String rtnValue = "";
            String methodName = params[0];

            // The raw category response is passed on after the divider, and processFinish parses
            // it.
            if (methodName.equalsIgnoreCase(METHOD_LISTNG[0])) {
                rtnValue = methodName + DIVIDER
                        + PostCategoryServices.getCategory(
                                PublicParams.CurrentAccount,
                                UploadImageActivity.this
                        );
            }
            else if (methodName.equalsIgnoreCase(METHOD_LISTNG[2])) {
                String title = params[1];
                BitmapFactory.Options options = new
                        BitmapFactory.Options();

                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap tempBitmap = bitmap;

                // Launched only from onLoadingComplete after isWatermarked is set, so there the
                // bitmap is saved as is. Otherwise the stamped copy replaces the field and the old
                // bitmap is recycled.
                if (!isWatermarked) {
                    tempBitmap = Utility.applyWaterMark(
                            bitmap,
                            "@" + PublicParams.CurrentAccount.getUsername() + " via :Dagelan App", UploadImageActivity.this.getApplicationContext());
                    bitmap.recycle();
                    bitmap = tempBitmap;
                }

                // Writes the bitmap to a file for upload; the file is deleted after the upload
                // call whatever its result.
                File photo = Utility.savePhoto(bitmap);

                // If the task was cancelled before the network call, rtnValue stays empty and
                // processFinish ignores it.
                if (!isCancelled()) {
                    Post post = ContainerServices.upload_file(
                            Utility.getDeviceData(UploadImageActivity.this),
                            PublicParams.CurrentAccount,
                            title,
                            photo
                    );

                    photo.delete();

                    if (post != null && !isCancelled()) {
                        uploadedPost.setContainer(post.getContainer());
                        uploadedPost.setFileName(post.getFileName());
                        uploadedPost.setType(post.getType());
                        uploadedPost.setSize(post.getSize());
                        // Dimensions come from the bitmap that was actually saved and sent.
                        uploadedPost.setWidth(bitmap.getWidth());
                        uploadedPost.setHeight(bitmap.getHeight());

                        // "1" reports success and "0" failure. processFinish sets isUploaded only
                        // for a value other than "0".
                        rtnValue = methodName + DIVIDER + "1";
                    }
                    else {
                        rtnValue = methodName + DIVIDER + "0";
                    }
                }
            }
            else if (methodName.equalsIgnoreCase(METHOD_LISTNG[1])) {
                String title = params[1];
                DeviceInfo device = Utility.getDeviceData(UploadImageActivity.this);
                try {
                    // Skip the file upload if the image was already uploaded in advance
                    if (!isUploaded) {
                        BitmapFactory.Options options = new
                                BitmapFactory.Options();

                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        Bitmap tempBitmap = bitmap;

                        // The stamped copy is saved and sent; the preview keeps showing bitmap.
                        if (!isWatermarked) {
                            tempBitmap = Utility.applyWaterMark(
                                    bitmap,
                                    "@" + PublicParams.CurrentAccount.getUsername() + " via :Dagelan App", UploadImageActivity.this.getApplicationContext());
                        }

                        File photo = Utility.savePhoto(tempBitmap);

                        Post post = ContainerServices.upload_file(
                                device,
                                PublicParams.CurrentAccount,
                                title,
                                photo
                        );

                        photo.delete();

                        if (post != null && !isCancelled()) {
                            uploadedPost.setContainer(post.getContainer());
                            uploadedPost.setFileName(post.getFileName());
                            uploadedPost.setType(post.getType());
                            uploadedPost.setSize(post.getSize());
                            // Uses tempBitmap's size because the stamped copy, not the preview
                            // bitmap, is the file that was sent.
                            uploadedPost.setWidth(tempBitmap.getWidth());
                            uploadedPost.setHeight(tempBitmap.getHeight());
                        } else {
                            // Returns early so that no post is created without an uploaded file.
                            return methodName + DIVIDER + "0";
                        }
                    }

                    // Overwrites the placeholder title from the early upload. selectedCategory is
                    // non-null because the button handler checked it before starting this task.
                    uploadedPost.setTitle(title);
                    uploadedPost.setCategory(selectedCategory.getID());

                    if (!isCancelled()) {
                        Post post = PostServices.Create(
                                PublicParams.CurrentAccount,
                                uploadedPost,
                                UploadImageActivity.this
                        );

                        if (post != null) {
                            // Keeps the server's ID so processFinish can open the new post.
                            uploadedPost.setId(post.getId());
                            rtnValue = methodName + DIVIDER + "1";
                        } else {
                            rtnValue = methodName + DIVIDER + "0";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception becomes "0", so processFinish re-enables the upload button.
                    rtnValue = methodName + DIVIDER + "0";
                }
            }
            return rtnValue;
        }

        @Override
        protected void onProgressUpdate(Void... values)
        {
        }

        @Override
        protected void onPostExecute(String result) {
            // With no delegate the result is dropped.
            if (delegate!=null) {
                delegate.processFinish(result);
            }
        }
    }
}
