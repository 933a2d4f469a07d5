/*
 * Shows one post inside PostSwipeActivity's pager: its title, poster, date, reaction and comment
 * counts, its picture and the poster's avatar, with buttons to react, comment, report or delete,
 * share and close. Post data comes from the activity's ListIndividualPost map when it is already
 * there; otherwise GetDataAsync fetches it in the background and returns a comma-separated result
 * string that processFinish parses. SetPost binds text and listeners and LoadImage binds the
 * pictures, and both need dataPost and the inflated view to exist. Reactions and their removal go
 * through the same task, and the counters change only after the server reports success.
 */
package com.solnoza.dagelan.PostActivities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;
import com.facebook.CallbackManager;
import com.solnoza.adapter.ReactionFlyoutMenu;
import com.solnoza.dagelan.LoginActivity;
import com.solnoza.dagelan.MoreActivities.ReportActivity;
import com.solnoza.dagelan.ProfileActivities.PublicProfileActivity;
import com.solnoza.dagelan.R;
import com.solnoza.entity.Post;
import com.solnoza.infrastructure.AsyncResponse;
import com.solnoza.infrastructure.CircleImageView;
import com.solnoza.infrastructure.Player;
import com.solnoza.infrastructure.PublicParams;
import com.solnoza.infrastructure.Utility;
import com.solnoza.services.PostLikesServices;
import com.solnoza.services.PostServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.zakariya.flyoutmenu.FlyoutMenuView;

/**
 * processFinish receives the result string of every GetDataAsync task this fragment starts,
 * because each task's delegate is set to this fragment.
 */
public class IndividualPostFragment extends Fragment implements AsyncResponse {
	/**
	 * Caps the extra fetches SetPost starts while dataPost is still null. With 5, a post that
	 * never arrives costs the first request plus at most five more.
	 */
	private static final int MAX_TRY = 5;
	private String postId;
	private ImageLoader imageLoader;
	/**
	 * Slice height in image pixels: taller pictures are cut into pieces no taller than this.
	 */
	private final int MaxHeight=2048;
	private View rootView;
	private Context mContext;
	private CircleImageView posterAvatarImageView;
	/**
	 * Last decoded post picture, kept so the share button can save it to a file.
	 */
	private Bitmap imageBmp = null;
	private boolean is_share_fb = false;
	private boolean is_share_tw = false;
	private boolean is_share_ig = false;
    private CallbackManager callbackManager;
    private File imageFile;
	private Post dataPost;
	/**
	 * Set only in onViewCreated; setMenuVisibility reads it to decide whether the picture still
	 * needs loading.
	 */
	private boolean isImageLoaded = false;
    private List<ReactionFlyoutMenu.MenuItem> menuItems;
    /**
     * Counts the fetches SetPost has started, checked against MAX_TRY.
     */
    private int tryCount = 0;
    /**
     * The order matters: each flyout menu item's id is its index here, and the last entry, REMOVE,
     * clears the reaction instead of sending one.
     */
    final String[] REACTION_CODE = new String[] {"LAUGH", "SAD", "ANGEL", "DEVIL", "KISSFACE", "SHOCKEDFACE", "REMOVE"};
    /**
     * Parallel to the first six REACTION_CODE entries and used only for toast wording. It has no
     * entry for REMOVE because that index takes the other branch.
     */
    final String[] REACTION_CONVERSION = new String[] {"LAUGHING", "SAD", "ENLIGHTENED", "MAD", "EXCITED", "SHOCKED"};
    final String DEFAULT_REACTION = "REACTION";
    /**
     * Pager position from the arguments, written into the pending-action JSON when a guest reacts.
     */
    private int fragmentPositon = 0;
    private RelativeLayout LoaderAnimation;
    /** Puts the retry tile in place of the picture that could not be loaded. */
    private ImageLoadingListener listenerFail;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.individual_post_fragment, container, false);
        // One menu item per reaction code, with id i. onItemSelected relies on that id to index
        // REACTION_CODE and REACTION_CONVERSION.
        menuItems = new ArrayList<ReactionFlyoutMenu.MenuItem>();
        for(int i = 0; i < REACTION_CODE.length; i++) {
            String title = REACTION_CODE[i];
            menuItems.add(new ReactionFlyoutMenu.MenuItem(i, getContext(), title));
        }
		imageLoader = ImageLoader.getInstance();
		// ImageLoader.getInstance returns a process-wide singleton, so it is configured only the
		// first time any fragment gets here.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// mContext is later used to create the slice ImageViews for tall pictures.
		mContext = getView().getContext();

		// The arguments must carry postId and position; the share_* flags are read later in
		// LoadImage.
		postId = getArguments().getString("postId");
        fragmentPositon = getArguments().getInt("position");
		// The host must be a PostSwipeActivity. Its map keeps posts by id, so swiping back to a
		// page shows the post again without a server call.
		if (((PostSwipeActivity)getContext()).ListIndividualPost.containsKey(postId)) {
			dataPost = ((PostSwipeActivity)getContext()).ListIndividualPost.get(postId);
			SetPost();
			LoadImage();
		} else {
            // Call Server!
			GetDataAsync task = new GetDataAsync();
			task.delegate = this;
			// Mode "1" fetches the post by id; the "1,-" result makes processFinish call SetPost
			// and then LoadImage.
			task.execute("1", postId);
		}

        LoaderAnimation =  (RelativeLayout) getView().findViewById(R.id.loading_spinner_individual_post);

        // isVisible is false while the view is not yet attached and shown, so this usually leaves
        // loading to the cached branch above, to processFinish or to setMenuVisibility.
        if (isVisible() && isImageLoaded == false) {
			LoadImage();
			isImageLoaded = true;
		}
	}

	@Override
	public void setMenuVisibility(boolean visible) {
		// The pager can call this before onViewCreated, so postId is read again here rather than
		// taken from the field.
		postId = getArguments().getString("postId");
		super.setMenuVisibility(visible);

		// When the page becomes visible: with a post, only the picture is loaded; without one but
		// with a view, SetPost starts a fetch, whose result then binds everything.
		if (visible && !isImageLoaded) {
			if (dataPost != null) {
				LoadImage();
			} else if (getView() != null) {
				SetPost();
			}
		} else if (visible==false) {
			if (imageBmp != null) {
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void processFinish(String output) {
		// Expects "mode,result[,value]". An empty string, which an unknown mode returns, is
		// ignored, as is any result that arrives after the fragment has left its activity.
		if (output.length() > 0)
				if (getActivity()!=null) {
					// For example "2,true,SAD" gives method "2", hasil "true" and arr[2] "SAD".
					// "1,-" has two parts, so mode 1 passes the length check.
					String[] arr = output.split(",");
                    if (arr.length > 1) {
                        String method = arr[0];
                        String hasil = arr[1];
                        if (method.equalsIgnoreCase("1")) {
                            SetPost();
                            LoadImage();
                        } else if (method.equalsIgnoreCase("2")) {
                            if (hasil.equalsIgnoreCase("true")) {
                                // The count rises only when the user had no reaction before;
                                // switching from one reaction to another keeps the total
                                // unchanged.
                                if (dataPost.getIsLiked() == null) {
                                    dataPost.setLikes(dataPost.getLikes() + 1);
                                    TextView stats =  (TextView) getView().findViewById(R.id.post_item_stats);
                                    stats.setText(dataPost.getLikes() + " reactions \u2022 " + dataPost.getComments() + " comments");
                                }
                                // Stores the reaction code echoed back by doInBackground so later
                                // screens and SetPost can show it.
                                dataPost.setIsLiked(arr[2]);
                            } else {
                                Toast.makeText(getActivity(), "Oops! Sorry, there seem to be a problem with our sever. Please try again later!", Toast.LENGTH_LONG).show();
                            }
                        } else if (method.equalsIgnoreCase("3")) {
                            if (hasil.equalsIgnoreCase("true")) {
                                // Removal clears the stored reaction and lowers the total by one,
                                // then redraws the stats line.
                                dataPost.setIsLiked(null);
                                dataPost.setLikes(dataPost.getLikes() - 1);
                                TextView stats =  (TextView) getView().findViewById(R.id.post_item_stats);
                                stats.setText(dataPost.getLikes() + " reactions \u2022 " + dataPost.getComments() + " comments");
                            } else {
                                Toast.makeText(getActivity(), "Oops! Sorry, there seem to be a problem with our sever. Please try again later!", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
				}
	}

	private void SetPost() {
		// Deciding which item it should use, reset Listener
		if (dataPost==null) {
            // dataPost is still null, either because no fetch has run yet or because the last one
            // returned nothing. Each call starts one more fetch until tryCount reaches MAX_TRY,
            // and every result comes back here through processFinish.
            if (tryCount < MAX_TRY) {
                tryCount++;

                GetDataAsync task = new GetDataAsync();
                task.delegate = this;
                task.execute("1", postId);
            }

            // The views stay unbound for now; the SetPost call after a successful fetch binds them
            // and puts the post into the activity's cache.
            return;
		}

		((PostSwipeActivity)getContext()).ListIndividualPost.put(postId, dataPost);

		// Set Data to Layout's Element
		TextView posterName = (TextView) getView().findViewById(R.id.post_item_poster_username);
		posterName.setText(dataPost.getUserPost().getUsername());
        // Tapping the poster's name opens their public profile, keyed by username.
        posterName.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              Intent profileIntent = new Intent(getActivity().getApplicationContext(), PublicProfileActivity.class);
                                              profileIntent.putExtra("username", dataPost.getUserPost().getUsername());
                                              getActivity().startActivity(profileIntent);
                                          }
                                      });

		TextView postTitle = (TextView) getView().findViewById(R.id.post_item_title_swipe);
		postTitle.setText(dataPost.getTitle());

		TextView stats =  (TextView) getView().findViewById(R.id.post_item_stats);
		// Renders, for example, 12 likes and 3 comments as "12 reactions • 3 comments";
		// processFinish rebuilds the same format after a reaction changes.
		stats.setText(dataPost.getLikes()+ " reactions \u2022 " + dataPost.getComments() + " comments");

		try {
			TextView postDate=(TextView) getView().findViewById(R.id.post_date);

			// Reads the post's create date as yyyy-MM-dd in English and shows it as day, short
			// month name and year in the default locale. DateFormat.parse reads only the leading
			// date, so trailing time text is accepted. On ParseException the label keeps its
			// layout text.
			String date = dataPost.getCreateDate();
			SimpleDateFormat curFormater = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			Date dateObj = curFormater.parse(date);
			SimpleDateFormat postFormater = new SimpleDateFormat("dd MMM yyyy");

			String newDateStr = postFormater.format(dateObj);
			postDate.setText(newDateStr);

		} catch (ParseException e) {
		}

        //Inject all the parameters relevant for setting up your FlyoutMenu.
        final FlyoutMenuView button = ((FlyoutMenuView) getView().findViewById(R.id.post_like_button));
        // The grid is sized from the number of reaction codes, so adding a code also adds a cell.
        button.setLayout(new FlyoutMenuView.GridLayout(REACTION_CODE.length, 0));
        button.setAdapter(new FlyoutMenuView.ArrayAdapter<ReactionFlyoutMenu.MenuItem>(menuItems));
        new ReactionFlyoutMenu.ButtonRenderer(getContext(), DEFAULT_REACTION);
        button.setSelectionListener(new FlyoutMenuView.SelectionListener() {
            @Override
            public void onItemSelected(FlyoutMenuView view, FlyoutMenuView.MenuItem item){
                // The item id is its index in REACTION_CODE, as set up in onCreateView.
                int model_id = item.getId();
                if (!REACTION_CODE[model_id].equalsIgnoreCase("REMOVE")) {
                    // A null account ID means no one is logged in. The reaction is then queued
                    // rather than sent.
                    if (PublicParams.CurrentAccount.getID() != null) {
                        GetDataAsync task = new GetDataAsync();
                        task.delegate = IndividualPostFragment.this;
                        // Mode "2" sends this code. The button drawable changes right away, before
                        // the server answers; on failure processFinish only shows a toast.
                        task.execute("2", REACTION_CODE[model_id]);
                        button.setButtonDrawable(getContext().getResources().getDrawable(ReactionFlyoutMenu.getReactionByCode(REACTION_CODE[model_id])));
                        // model_id is 0 to 5 here, because REMOVE (index 6) takes the else branch,
                        // so REACTION_CONVERSION is never indexed past its end.
                        Toast toast = Toast.makeText(getContext(), "You are " + REACTION_CONVERSION[model_id] + " at " + dataPost.getTitle(), Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        // Mengirim Pending Actions
                        try {
                            // Produces, for example, {"type": ACTION_LIST[0], "data": {"post": id,
                            // "category": -1, "position": 2, "value": "SAD"}} for a guest choosing
                            // SAD on page 2.
                            JSONObject json=new JSONObject("{ \"type\" : \""+PublicParams.ACTION_LIST[0]+"\", \"data\" : { \"post\" : \""+ dataPost.getId() + "\", \"category\": -1, \"position\":"+fragmentPositon+", \"value\":\""+REACTION_CODE[model_id]+"\"} }");

                            PublicParams.PENDING_ACTIONS.add(json.toString());
                        } catch (JSONException e) { e.printStackTrace(); }

                        // The login screen is started from the host activity with request code
                        // 666, so that activity, not this fragment, gets the result.
                        Intent loginIntent = new Intent(getContext(), LoginActivity.class);
                        ((Activity)getContext()).startActivityForResult(loginIntent, 666);
                    }
                } else {
                    GetDataAsync task = new GetDataAsync();
                    task.delegate = IndividualPostFragment.this;
                    // Mode "3" needs no second argument, because doInBackground reads only the
                    // post id and the account for removal.
                    task.execute("3");
                    button.setButtonDrawable(getContext().getResources().getDrawable(ReactionFlyoutMenu.getReactionByCode(DEFAULT_REACTION)));
                    Toast toast = Toast.makeText(getContext(),"Removing reaction from " + dataPost.getTitle(),Toast.LENGTH_SHORT);
                    toast.show();
                }

            }
            @Override public void onDismissWithoutSelection(FlyoutMenuView view){}
        });

        // Draws the saved reaction only when it matches one of the known codes, ignoring case;
        // otherwise the default reaction drawable is shown.
        boolean isFound = false;
        if (dataPost.getIsLiked()!=null) {
            for(int i = 0; i < REACTION_CODE.length; i++) {
                if (REACTION_CODE[i].equalsIgnoreCase(dataPost.getIsLiked())) {
                    isFound = true;
                    break;
                }
            }

            if (isFound) {
                int drawable = ReactionFlyoutMenu.getReactionByCode(dataPost.getIsLiked().toUpperCase());
                // getReactionByCode returning -1 means there is no drawable for that code, and the
                // button keeps whatever it showed before.
                if (drawable > -1) button.setButtonDrawable(getContext().getResources().getDrawable(drawable));
            } else button.setButtonDrawable(getContext().getResources().getDrawable(R.drawable.reaction));
        } else
            button.setButtonDrawable(getContext().getResources().getDrawable(R.drawable.reaction));

		TextView commentsLink =  (TextView) getView().findViewById(R.id.post_item_view_comments_link);
		commentsLink.setClickable(true);
		commentsLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The comments link opens the same CommentActivity as the comment button, also
				// passing postId, and plays the button sound first.
				Intent nextScreen = new Intent(v.getContext(), CommentActivity.class);
				nextScreen.putExtra("postId", postId);
                Player.Play(getActivity(), R.raw.button);
				v.getContext().startActivity(nextScreen);
				((Activity) v.getContext()).overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
			}
		});

		final ImageButton commentButton = (ImageButton) getView().findViewById(R.id.post_comment_button);
		final ImageButton reportButton =(ImageButton) getView().findViewById(R.id.post_report_button);
		final ImageButton shareButton = (ImageButton) getView().findViewById(R.id.post_share_button);
		// The close button belongs to the activity, not to this page, so each fragment that runs
		// SetPost replaces its touch listener and the last one bound wins.
		final ImageButton closeButton = (ImageButton) getActivity().findViewById(R.id.close_button);

		View.OnTouchListener listener = new View.OnTouchListener() {
			@Override
        	public boolean onTouch(View v, MotionEvent event) {
	        	// ACTION_DOWN only plays the click sound and returns false; every action happens
	        	// on ACTION_UP, which returns true.
	        	if(event.getAction() == MotionEvent.ACTION_DOWN){
	        		Player.Play((Activity) v.getContext(), R.raw.button);
	        	} else if(event.getAction() == MotionEvent.ACTION_UP){
	        		((ImageButton) v).setColorFilter(v.getResources().getColor(R.color.white));
	        		if (v == commentButton) {
						// Launch Comment Screen
						Intent nextScreen = new Intent(getActivity().getApplicationContext(), CommentActivity.class);
						nextScreen.putExtra("postId", postId);
						getActivity().startActivity(nextScreen);
						getActivity().overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom);
					} else if (v == reportButton) {
                        // The report sheet comes from R.menu.report_menu; each report entry opens
                        // ReportActivity with a message string and the post id.
                        BottomSheet sheet = new BottomSheet.Builder(v.getContext(), R.style.BottomSheet_StyleDialog).sheet(R.menu.report_menu)
                                .listener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case R.id.report_as_spam:
                                                Intent intent2 = new Intent(v.getContext(), ReportActivity.class);
                                                intent2.putExtra("REPORT_MESSAGE", v.getContext().getResources().getString(R.string.report_as_spam_title));
                                                intent2.putExtra("POST_ID", dataPost.getId());
                                                v.getContext().startActivity(intent2);
                                                break;
                                            case R.id.report_offensive_material:
                                                Intent intent3 = new Intent(v.getContext(), ReportActivity.class);
                                                intent3.putExtra("REPORT_MESSAGE", v.getContext().getResources().getString(R.string.report_offensive_material_title));
                                                intent3.putExtra("POST_ID", dataPost.getId());
                                                v.getContext().startActivity(intent3);
                                                break;
                                            case R.id.report_copyright_violation:
                                                Intent intent4 = new Intent(v.getContext(), ReportActivity.class);
                                                intent4.putExtra("REPORT_MESSAGE", v.getContext().getResources().getString(R.string.report_copyright_violation_title));
                                                intent4.putExtra("POST_ID", dataPost.getId());
                                                v.getContext().startActivity(intent4);
                                                break;
                                            // Deletion asks for confirmation first; only the Yes
                                            // button starts the background delete.
                                            case R.id.delete_post:
                                                new AlertDialog.Builder(v.getContext())
                                                .setTitle("Delete Post")
                                                .setMessage("Do you really want to delete your post?")
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        // delete_post runs off the main thread. Result
                                                        // code 1001 tells the caller the post is gone.
                                                        new AsyncTask<Void, Void, Boolean>() {
                                                            protected Boolean doInBackground(Void... none) {
                                                                // The server delete needs the post id plus the file
                                                                // name and container name that also make up the
                                                                // picture's URL.
                                                                return PostServices.delete_post(dataPost.getId(), dataPost.getFileName(), dataPost.getContainer().getName(), getActivity());
                                                            }

                                                            protected void onPostExecute(Boolean deleted) {
                                                                // getActivity can be null if the fragment left its
                                                                // activity while the request ran, so the toast and
                                                                // finish are skipped then.
                                                                if (deleted && getActivity() != null) {
                                                                    Toast.makeText(getActivity().getApplicationContext(), "Your post has been deleted", Toast.LENGTH_SHORT).show();
                                                                    getActivity().setResult(1001);
                                                                    getActivity().finish();
                                                                }
                                                            }
                                                        }.execute();
                                                    }}).setNegativeButton(android.R.string.no, null).show();
                                                break;
                                        }
                                    }
                                }).build();

                        // Hides the fourth sheet entry unless the viewer's username equals the
                        // poster's, ignoring case.
                        if (!dataPost.getUserPost().getUsername().equalsIgnoreCase(PublicParams.CurrentAccount.getUsername()))
                            sheet.getMenu().getItem(3).setVisible(false);

                        sheet.show();
					}  else if (v == closeButton) {
						// Stops pending image loads before the activity closes.
						if (imageLoader!=null) {
                            imageLoader.stop();
                        }

                        ((Activity) v.getContext()).finish();
                    } else if (v == shareButton) {
						// Before saving the bitmap, makes sure a .nomedia path exists under the
						// public Pictures/Dagelan folder by calling mkdirs when it is absent.
						File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Dagelan");
						File noMedia = new File(storageDir, ".nomedia");
						if(!noMedia.exists())
							noMedia.mkdirs();
						// saveForShare writes imageBmp to a file; a null result shows an apology
						// toast instead of the chooser.
						File file = Utility.saveForShare(imageBmp);
						if (file != null) {
							Uri imgUri = Uri.fromFile(file);

							Intent share = new Intent(Intent.ACTION_SEND);
							share.setType("image/*");
							share.putExtra(Intent.EXTRA_TEXT, dataPost.getTitle() + " via :Dagelan App");
                            share.putExtra(Intent.EXTRA_SUBJECT, dataPost.getTitle() + " via :Dagelan App");
                            // The saved file is passed as a file Uri in EXTRA_STREAM, with the
                            // title plus a "via :Dagelan App" suffix as both text and subject.
                            share.putExtra(Intent.EXTRA_STREAM, imgUri);
							startActivity(Intent.createChooser(share, "Share Dagelan Post To ..."));
						} else {
							Toast.makeText(getActivity(), "Oops! We're sorry. It seems like we're unable to share this post now. Please try again later!", Toast.LENGTH_SHORT).show();
						}
					}
		        	return true;
	        	}
	        	return false;
        	}
        };
        
    	// One listener serves all four buttons and tells them apart by identity.
    	commentButton.setOnTouchListener(listener);
    	reportButton.setOnTouchListener(listener);
    	shareButton.setOnTouchListener(listener);
    	closeButton.setOnTouchListener(listener);
	}
	
	/**
	 * Does nothing until dataPost exists. It builds the picture's URL, sets up a success listener
	 * and a failure listener, starts the load and then loads the avatar.
	 */
	private void LoadImage() {
        if (dataPost != null) {
            is_share_fb = getArguments().getBoolean("share_fb", false);
            is_share_ig = getArguments().getBoolean("share_ig", false);
            is_share_tw = getArguments().getBoolean("share_tw", false);

            // The picture's URL is made from the post's container name and file name, the same
            // pair delete_post receives.
            final String imageUrl = "https://media.example/image-api/media/uploads/" + dataPost.getContainer().getName() + "/" + dataPost.getFileName();
            final LinearLayout parentLayout = (LinearLayout) getView().findViewById(R.id.linear_image_view_parent);
            final ImageView postImage = (ImageView) getView().findViewById(R.id.post_image);
            final int screenWidth = getActivity().getApplicationContext().getResources().getDisplayMetrics().widthPixels;
            // Main load listener: it keeps the bitmap for sharing, lays it out at screen width and
            // hides the spinner when done.
            final SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    imageBmp = loadedImage;
                    // Only portrait pictures are sliced; square or landscape ones use the single
                    // post_image view.
                    if (dataPost.getHeight() > dataPost.getWidth()) {
                        // Tall images are split into slices of at most MaxHeight pixels
                        parentLayout.removeAllViews();

                        // Example: a 1000×5000 picture gives ceil(5000 / 2048) = 3 slices,
                        // starting at 0, 2048 and 4096.
                        int sliceCount = Double.valueOf(Math.ceil((double) dataPost.getHeight() / (double) MaxHeight)).intValue();
                        for(int i = 0; i < sliceCount; i++) {
                            int sliceTop = i*MaxHeight;

                            final ImageView imageView = new ImageView(mContext);
                            imageView.setBackgroundResource(R.color.bg_gray3);

                            int dimension = 0;
                            // Each slice's view height is scaled by screenWidth / width. At a
                            // screen width of 1080, the example's first two slices get ceil(2048 ×
                            // 1.08) = 2212 px and the last gets ceil(904 × 1.08) = 977 px.
                            int lastDimension = sliceTop + MaxHeight;
                            if ( lastDimension > dataPost.getHeight())
                                dimension = Double.valueOf(Math.ceil((double)(dataPost.getHeight()-sliceTop)*((double)screenWidth/(double)dataPost.getWidth()))).intValue();
                            else
                                dimension = Double.valueOf(Math.ceil((double)MaxHeight*((double)screenWidth/(double)dataPost.getWidth()))).intValue();

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, dimension);

                            imageView.setLayoutParams(params);
                            Bitmap bitmap = null;
                            // The crop uses the decoded bitmap's height, while the view sizes
                            // above use the post's stored height. In the example, slices 0 and 1
                            // take 2048 rows and slice 2 takes the remaining 904.
                            if(sliceTop+MaxHeight<loadedImage.getHeight())
                            {
                                bitmap = Bitmap.createBitmap(loadedImage, 0, sliceTop, loadedImage.getWidth(), MaxHeight);
                            }
                            else
                            {
                                bitmap = Bitmap.createBitmap(loadedImage, 0, sliceTop, loadedImage.getWidth(), (loadedImage.getHeight()-sliceTop));
                            }

                            // Slices use FIT_XY, so each crop is stretched to its computed view
                            // size.
                            imageView.setMaxHeight(dataPost.getHeight());

                            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            imageView.setImageBitmap(bitmap);
                            parentLayout.addView(imageView);
                        }
                    }
                    else if (getView()!=null) {
                        // After a failure the retry tile stands where post_image was: it goes back.
                        final ImageView imageView = postImage;
                        // Clearing and re-adding post_image also removes any retry tile left by an
                        // earlier failure.
                        parentLayout.removeAllViews();
                        parentLayout.addView(imageView);
                        int imageHeight = dataPost.getHeight();
                        int screenWidth = getActivity().getApplicationContext().getResources().getDisplayMetrics().widthPixels;
                        // Example: an 800 px tall, 1000 px wide picture on a 1080 px screen gets
                        // ceil(800 × 1.08) = 864 px.
                        Double imageViewHeight = Math.ceil((double)imageHeight*((double)screenWidth/(double)dataPost.getWidth()));

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth,imageViewHeight.intValue());

                        imageView.setLayoutParams(params);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        imageView.setImageBitmap(loadedImage);
                        imageView.setVisibility(View.VISIBLE);
                    }

                    // The spinner is hidden only after both layout branches have run.
                    super.onLoadingComplete(imageUri, view, loadedImage);

                    if (LoaderAnimation!=null)
                        LoaderAnimation.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // Shows the spinner for the first load and for every retry started from the
                    // retry tile.
                    if (LoaderAnimation!=null)
                        LoaderAnimation.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The picture's own failure hides the spinner and shows the retry tile.
                    if (LoaderAnimation!=null)
                        LoaderAnimation.setVisibility(View.GONE);
                    // Failures of the main load are handed to listenerFail, which builds the retry
                    // tile.
                    listenerFail.onLoadingFailed(imageUri, view, failReason);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            };

            listenerFail = new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Builds the tile only while the fragment is visible, so a page off screen
                    // keeps its old contents.
                    if (isVisible()) {
                        parentLayout.removeAllViews();
                        int screenWidth = getActivity().getApplicationContext().getResources().getDisplayMetrics().widthPixels;

                        final ImageView retryImgTap = new ImageView(getView().getContext());
                        retryImgTap.setBackgroundResource(R.color.bg_gray3);
                        // The tile is a square as wide as the screen, cleared of any slices or
                        // picture first.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, screenWidth);

                        retryImgTap.setLayoutParams(params);
                        retryImgTap.setBackgroundResource(R.drawable.tap_to_retry);

                        // Tapping the tile reloads with the main listener but without the display
                        // options built below.
                        retryImgTap.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageLoader.loadImage(imageUrl, listener);
                            }
                        });

                        parentLayout.addView(retryImgTap);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            };

            // Registers listenerFail as the loader's default listener; this call changes state on
            // the shared singleton.
            imageLoader.setDefaultLoadingListener(listenerFail);
            // ImageScaleType.NONE asks for the decoded size without scaling, which the slice
            // arithmetic works in; the picture is cached on disk but not in memory.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.NONE)
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(false)
                    .cacheOnDisk(true)
                    .bitmapConfig(Bitmap.Config.ARGB_8888).build();

            // loadImage has no target view; the listener places the bitmap itself.
            imageLoader.loadImage(imageUrl, options, listener);

            posterAvatarImageView =  (CircleImageView) getView().findViewById(R.id.imageView_comment_user);
            String ppString = dataPost.getUserPost().getPpString();

            // Avatar file names that are null, empty, or "null" or "none" in any case fall back to
            // the meme_icon drawable. The avatar URL is built from the poster's username and that
            // file name.
            if (ppString != null && ppString.length()>0 && !ppString.equalsIgnoreCase("null") && !ppString.equalsIgnoreCase("none")) {
                String avatarUrl = "https://media.example/image-api/media/uploads/" + dataPost.getUserPost().getUsername() + "/" + ppString;
                DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
                        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                        .resetViewBeforeLoading(true)
                        .cacheInMemory(false)
                        .cacheOnDisk(true)
                        .bitmapConfig(Bitmap.Config.ARGB_8888).build();
                imageLoader.loadImage(avatarUrl, avatarOptions, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // On a failed avatar load the fallback icon is set only while the fragment
                        // is visible.
                        if (isVisible())
                            posterAvatarImageView.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.meme_icon));
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        posterAvatarImageView.setImageBitmap(loadedImage);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            } else {
                posterAvatarImageView.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(R.drawable.meme_icon));
            }
        }
	}
	
	/**
	 * Detaching and re-attaching the same fragment destroys and rebuilds its view, which runs
	 * onCreateView and onViewCreated again and finds the post in the activity's cache.
	 */
	public void refreshFragment() {
		getFragmentManager().beginTransaction()
				.detach(this).attach(this).commit();
	}
	
	/**
	 * Runs one server call per execute, chosen by params[0]: "1" fetches the post by id, "2" sends
	 * the reaction in params[1], and "3" removes the reaction. It returns the
	 * "mode,result[,value]" string that processFinish parses.
	 */
	private class GetDataAsync extends AsyncTask<String, Void, String> {
		public AsyncResponse delegate = null;

		protected void onPreExecute() {
		}

		protected void onProgressUpdate(Void... values) {
		}

		protected String doInBackground(String... params) {
			// params[0] must be a number string; Integer.valueOf throws otherwise.
			int method = Integer.valueOf(params[0]);
			if (method == 1) {
				String id = params[1];
				// Writes the fetched post straight into the fragment's field and always answers
				// "1,-". A null post is then handled by SetPost's retry.
				dataPost = PostServices.getById(id, getActivity());
				return "1,-";
			} else if (method == 2) {
                String value = params[1];
				// A successful call echoes the reaction code as a third part, which processFinish
				// stores as the liked value.
				boolean isSuccess = PostLikesServices.create(PublicParams.CurrentAccount, dataPost.getId(), value, getActivity());

				if (isSuccess)
                    return "2,true," + value;
				else return "2,false";
			} else if (method == 3) {
                // Removal uses the current account and the post id, and reports only success or
                // failure.
                boolean isSuccess = PostLikesServices.delete(PublicParams.CurrentAccount, dataPost.getId(), getActivity());

                if (isSuccess) {
                    return "3,true";
                } else
                    return "3,false";
            }
			// Any other mode returns an empty string, which processFinish ignores.
			return "";
		}

		protected void onPostExecute(String result) {
			// Runs on the main thread after doInBackground and passes the result string to
			// processFinish.
			delegate.processFinish(result);
		}
	}
}
