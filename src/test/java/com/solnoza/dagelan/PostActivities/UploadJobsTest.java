/*
 * Drives posting a picture end to end under Robolectric. Setup signs up an account, registers two
 * content providers that answer like the device's media store and like another app's photo store,
 * and starts the explore screen. Helpers tap the navigation bar's post button, pick camera or
 * gallery from the bottom sheet, answer the started intent with a 640x480 JPEG written to disk,
 * and build the UploadImageActivity the screen started. Tests then set category and title, press
 * upload, and check toasts, the spinner and what the post services return.
 * MediaStoreProvider.files is static and shared by both providers, so setup clears it before each
 * test, and a media Uri's last segment is an index into it.
 */
package com.solnoza.dagelan.PostActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.solnoza.dagelan.ExploreActivity.ExploreActivity;
import com.solnoza.dagelan.R;
import com.solnoza.dagelan.ToolbarActivity;
import com.solnoza.entity.Account;
import com.solnoza.services.PostCategoryServices;
import com.solnoza.services.PostServices;
import com.solnoza.services.ServerTestBase;
import com.solnoza.services.Services;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 8: posting a picture from the navigation bar's post button, signed in. The camera and
 * the gallery are the device's: the test answers their intents with a picture it made.
 */
public class UploadJobsTest extends ServerTestBase {
    /**
     * Account made in setup; pickCategory reads the category list as this account, and the gallery
     * test looks up this account's own posts and its uploads folder.
     */
    private Account poster;
    private ExploreActivity explore;

    /** The device's media store: a scanned file gets a content Uri, which the gallery resolves to that file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates and the test code see one list;
         * index 0 is the first file recorded since setup cleared it.
         */
        public static final List<File> files = new ArrayList<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            files.add(new File(path));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + (files.size() - 1)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{files.get(Integer.parseInt(uri.getLastPathSegment())).getPath()});
            return cursor;
        }

        /**
         * Only call and query carry behaviour here; the rest report a successful create, claim
         * JPEG for every Uri and ignore insert, delete and update.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Another app's pictures, named by their file; a picture it no longer has gives no row. */
    public static class PhotosProvider extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), uri.getLastPathSegment());
            if (file.exists()) {
                cursor.addRow(new Object[]{file.getPath()});
            }
            return cursor;
        }
    }

    @Before
    public void signInAndStart() throws Exception {
        poster = signUp("poster");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreProvider.files.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Robolectric.setupContentProvider(PhotosProvider.class, "com.example.photos");
        explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
    }

    @Test
    public void cameraPictureNeedsACategoryAndATitle() throws Exception {
        UploadImageActivity upload = fromPostButton(R.id.post_from_camera);
        View spinner = upload.findViewById(R.id.loading_spinner);
        upload.findViewById(R.id.upload_button).performClick();
        assertEquals("Please provide a title and choose a category for the post!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, spinner.getVisibility());

        int category = pickCategory(upload, 2);
        upload.findViewById(R.id.upload_button).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(View.GONE, spinner.getVisibility());

        ((EditText) upload.findViewById(R.id.editTextTitlePost)).setText("Sunrise");
        upload.findViewById(R.id.upload_button).performClick();
        untilShown(upload::isFinishing);
        // First page of the category: offset "0", up to 30 posts.
        String inCategory = PostServices.getByCategory(String.valueOf(category), "0", 30, true, activity);
        assertEquals("Sunrise", field(inCategory, 0, "title"));
    }

    @Test
    public void galleryPictureIsPostedAndShowsInItsCategoryTheFeedAndTheProfile() throws Exception {
        UploadImageActivity upload = fromPostButton(R.id.post_from_gallery);
        int category = pickCategory(upload, 1);
        ((EditText) upload.findViewById(R.id.editTextTitlePost)).setText("A cat at the beach");
        upload.findViewById(R.id.upload_button).performClick();
        untilShown(upload::isFinishing);

        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PostSwipeActivity.class.getName(), viewer.getComponent().getClassName());
        String id = viewer.getStringExtra("listPosts");
        String inCategory = PostServices.getByCategory(String.valueOf(category), "0", 30, true, activity);
        assertEquals(id, field(inCategory, 0, "id"));
        assertEquals("A cat at the beach", field(inCategory, 0, "title"));
        assertEquals(id, field(PostServices.GetGrass(15, activity), 0, "id"));
        assertEquals(id, field(PostServices.GetUserPostString(poster.getID(), "0", 12, "update", activity), 0, "id"));
        // the stand-in keeps the watermarked picture where the post viewer looks for it
        assertEquals("640x480", field(inCategory, 0, "image_width") + "x" + field(inCategory, 0, "image_height"));
        // Builds the image address from the server base, the uploads folder of user "poster" and
        // the post's image field; its decoded width must match writeJpeg's 640.
        Bitmap stored = BitmapFactory.decodeStream(new URL(server.url() + "/image-api/media/uploads/poster/"
                + field(inCategory, 0, "image")).openStream());
        assertEquals(640, stored.getWidth());
    }

    @Test
    public void cameraPictureStaysShownWhenItsUploadFails() throws Exception {
        UploadImageActivity upload = fromPostButton(R.id.post_from_camera);
        pickCategory(upload, 0);
        ((EditText) upload.findViewById(R.id.editTextTitlePost)).setText("Harbour");
        // the back end cannot be reached
        System.setProperty(Services.SERVER_PROPERTY, "http://127.0.0.1:1");
        upload.findViewById(R.id.upload_button).performClick();
        untilShown(() -> upload.findViewById(R.id.loading_spinner).getVisibility() == View.GONE);
        assertEquals("Oops! It seems like we can't upload your post due to connectivity problem. Please try again later.",
                ShadowToast.getTextOfLatestToast());
        ImageView preview = upload.findViewById(R.id.viewImage);
        assertFalse(((BitmapDrawable) preview.getDrawable()).getBitmap().isRecycled());
    }

    @Test
    public void pictureFromAnotherAppIsShownAndAnotherIsPickedFromTheUploadScreen() throws Exception {
        writeJpeg(new File(RuntimeEnvironment.getApplication().getFilesDir(), "beach.jpg"));
        Uri picked = Uri.parse("content://com.example.photos/beach.jpg");
        UploadImageActivity upload = fromGallery(explore, picked);
        assertNotNull(((ImageView) upload.findViewById(R.id.viewImage)).getDrawable());

        // the upload screen's own post button; the screen then loads its picture again
        UploadImageActivity next = fromGallery(upload, picked);
        assertNotNull(((ImageView) next.findViewById(R.id.viewImage)).getDrawable());
        untilShown(() -> upload.findViewById(R.id.loading_spinner).getVisibility() == View.GONE);
    }

    @Test
    public void pictureThatCannotBeReadIsToldAndLeavesTheScreenUsable() throws Exception {
        // the gallery still lists a picture whose file is gone
        MediaStoreProvider.files.add(new File(RuntimeEnvironment.getApplication().getFilesDir(), "deleted.jpg"));
        fromGallery(explore, Uri.parse("content://media/external/images/media/0"));
        assertEquals("Oops! Sorry, we're unable to display the image you've selected", ShadowToast.getTextOfLatestToast());

        // the other app no longer has it
        fromGallery(explore, Uri.parse("content://com.example.photos/deleted.jpg"));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /** Taps the bar's post button, picks the source and answers the device's intent with the picture. */
    private UploadImageActivity fromPostButton(int source) throws Exception {
        // The ResolveInfo lets ACTION_IMAGE_CAPTURE resolve to some activity. The picture must be
        // written to the file named by EXTRA_OUTPUT before RESULT_OK, with null data, is
        // delivered.
        if (source == R.id.post_from_camera) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new android.content.pm.ActivityInfo();
            camera.activityInfo.packageName = "com.example.camera";
            camera.activityInfo.name = "Camera";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
            Intent asked = ask(explore, source);
            Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            writeJpeg(MediaStoreProvider.files.get(Integer.parseInt(output.getLastPathSegment())));
            shadowOf(explore).receiveResult(asked, Activity.RESULT_OK, null);
            return opened(explore);
        }
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "beach.jpg");
        writeJpeg(picture);
        MediaStoreProvider.files.add(picture);
        // Index 0 holds only because setup emptied the list and beach.jpg was just added first.
        return fromGallery(explore, Uri.parse("content://media/external/images/media/0"));
    }

    /** Taps the screen's post button and picks the source; returns the intent the device is asked with. */
    private static Intent ask(ToolbarActivity screen, int source) {
        screen.findViewById(R.id.nav_post).performClick();
        GridView sheet = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.bottom_sheet_gridview);
        for (int i = 0; i < sheet.getAdapter().getCount(); i++) {
            if (((MenuItem) sheet.getAdapter().getItem(i)).getItemId() == source) {
                sheet.performItemClick(null, i, source);
            }
        }
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The gallery answers the screen's post button with the picture; returns the upload screen it opens. */
    private static UploadImageActivity fromGallery(ToolbarActivity screen, Uri picture) throws Exception {
        // Answers the gallery request with RESULT_OK and the picture as the result's data Uri.
        shadowOf(screen).receiveResult(ask(screen, R.id.post_from_gallery), Activity.RESULT_OK, new Intent().setData(picture));
        return opened(screen);
    }

    /** The upload screen the screen started, once its loading spinner is gone. */
    private static UploadImageActivity opened(Activity screen) throws Exception {
        // Builds the upload screen from the intent the caller started, taking it through setup and
        // visible, and returns it only after its loading spinner's condition passed to untilShown
        // holds.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        UploadImageActivity upload = Robolectric.buildActivity(UploadImageActivity.class, intent).setup().visible().get();
        View spinner = upload.findViewById(R.id.loading_spinner);
        untilShown(() -> spinner.getVisibility() == View.GONE);
        return upload;
    }

    /** Opens the category drawer and taps its row; returns that category's id. */
    private int pickCategory(UploadImageActivity upload, int row) throws Exception {
        // The drawer fills in later, so the decor view is searched on each check until a filled
        // RecyclerView has more than row children; the returned id assumes the drawer lists
        // categories in the order the service returns them.
        upload.findViewById(R.id.pick_category_button).performClick();
        // One-element holder, because the lambda can only capture effectively final locals.
        RecyclerView[] list = new RecyclerView[1];
        untilShown(() -> {
            list[0] = categories(upload.getWindow().getDecorView());
            return list[0] != null && list[0].getChildCount() > row;
        });
        list[0].getChildAt(row).performClick();
        return PostCategoryServices.parseCategory(PostCategoryServices.getCategory(poster, activity), activity).get(row).getID();
    }

    private static RecyclerView categories(View view) {
        // Depth-first search for the first RecyclerView with a non-empty adapter; empty lists are
        // skipped, so a list whose data has not arrived is never picked.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null
                && ((RecyclerView) view).getAdapter().getItemCount() > 0) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = categories(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void writeJpeg(File file) throws Exception {
        // Creates missing parent folders, then writes a blank 640x480 JPEG at quality 90;
        // try-with-resources closes the stream on failure too.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
