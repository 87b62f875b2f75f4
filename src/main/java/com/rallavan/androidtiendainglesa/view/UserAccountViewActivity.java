/*
 * Shows the signed-in store user's profile in an editable form and sends changes to the server.
 * onStart builds a fresh HTTP client and then does one of three things: it shows a user already
 * held, logs in again with the stored credentials through a background request, or opens the login
 * screen. Every user is loaded through format(), which fills the fields without marking them
 * edited. Edits to the fields, gender, birthday and avatar call changesMade(), which enables the
 * Save item. Save checks the email, asks for the current password when the email or password
 * changed, then posts a new StoreUser built from the form and finishes. The user, birthday, edit
 * flags and picked avatar survive recreation through the Bundle and a temp avatar file, and onStop
 * cancels the three background tasks before releasing the client they use.
 */
package com.rallavan.androidtiendainglesa.view;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.utils.StoreUrl;
import com.rallavan.androidtiendainglesa.utils.UserAccountHelper;
import com.rallavan.model.StoreException;
import com.rallavan.model.StoreUser;
import com.rallavan.util.Constants;
import com.rallavan.util.cache.MemoryAndDiskLruCache;
import com.rallavan.util.download.StoreUserPostTask;
import com.rallavan.util.download.StoreUserRequestTask;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;
import com.rallavan.util.view.RemoteImageView;
import com.rallavan.util.view.RemoteImageViewListener;

import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.IOException;
import java.net.ConnectException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements TextWatcher itself so one listener serves all six text fields; the only callback with
 * an effect is onTextChanged, which calls changesMade.
 */
public class UserAccountViewActivity extends AppCompatActivity implements TextWatcher {

	private static final String TAG = UserAccountViewActivity.class.getName();

	/**
	 * Alpha, out of 255, given to the Save icon while it is disabled, about 12% opacity.
	 */
	private static final int DISABLED_ALPHA = 30;

	/**
	 * Formats the birthday shown on the button as day-month-year, e.g. 15-03-1990.
	 */
	@SuppressLint("SimpleDateFormat")
	private final DateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
	/**
	 * Resend-verification request, kept so onStop and a later resend can cancel it.
	 */
	private AsyncTask<String, Void, Boolean> userVerifyTask;
	/**
	 * When true, saving deletes the stored avatar and sends no image. updateImage sets it while no
	 * image is shown and clears it when a server picture loads; a camera or gallery pick clears it
	 * and Remove sets it.
	 */
	private boolean removeImage;
	/**
	 * True once the form holds edits not yet saved. It is set by changesMade, restored from the
	 * Bundle and cleared only by closeWithResult. It gates the Save item and makes format() keep
	 * the edited fields.
	 */
	private boolean shouldSaveChanges;
	/**
	 * User last shown, from the Bundle, the login screen or a login request; null means none, and
	 * changesMade ignores edits until one is set. Its server id and provider are copied into each
	 * save.
	 */
	private StoreUser storeUser;
	/**
	 * Date on the birthday button, sent as the birthday on save; null means none.
	 */
	private Date birthday;
    /**
     * Created in onStart, released and nulled in onStop; the login, save and resend requests all
     * go through it.
     */
    private IgnitedHttp client;
	/**
	 * While true, changesMade ignores edit events, so filling or restoring the fields in code does
	 * not count as editing.
	 */
	private boolean isFormatting;
	private StoreUserPostTask userPostTask;

	private MenuItem saveButton;
	/**
	 * Avatar taken with the camera or picked from the gallery, already made square; owned by this
	 * activity and recycled by setPickedImage when it is replaced or cleared.
	 */
	private Bitmap pickedImage;
	private ViewGroup activityView;
	private ViewGroup loginDecoration;
	private AppCompatTextView activityLabel;
	private ViewGroup containerView;
	private RemoteImageView profileImage;
	private AppCompatButton birthdayButton;
	private AppCompatEditText firstNameTxt;
	private AppCompatEditText lastNameTxt;
	private AppCompatEditText emailTxt;
	private AppCompatEditText webTxt;
	private AppCompatEditText displayNameTxt;
	private SegmentedGroup genderControl;
	private AppCompatEditText passwordTxt;
	private AppCompatTextView verifyWarningView;
	private StoreUserRequestTask userRequestTask;
    private AppCompatImageView loginIcon;

	/**
	 * Saved state is read in onCreate instead. The fields restoring their own text mark nothing
	 * as edited: shouldSaveChanges came back in onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		isFormatting = true;
		super.onRestoreInstanceState(savedInstanceState);
		isFormatting = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// These keys must match the ones onCreate reads back; the birthday is stored as epoch
		// milliseconds and left out when null.
		outState.putBoolean("removeImage", removeImage);
		outState.putBoolean("shouldSaveChanges", shouldSaveChanges);
		outState.putParcelable("storeUser", storeUser);
		if (birthday != null) {
			outState.putLong("birthday", birthday.getTime());
		}
		//Keep the picked image in a temp file so it can be restored in onCreate; with none picked,
		//a file left by an earlier screen goes, so it is not restored as this screen's pick
		try {
			if (pickedImage == null) {
				UserAccountHelper.removeAvatar(this, true);
			}
			UserAccountHelper.saveAvatar(pickedImage, this, true);
		} catch (IOException e) {
			if (Constants.DO_LOGGING) {
				Log.e(TAG, "Could not save temp avatar", e);
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
        // A new client on each start, because onStop releases the previous one; tryLogin has to
        // come after this, since the login request is handed this client.
        client = new IgnitedHttp(this, true);
        client.enableResponseDiskCache(this, MemoryAndDiskLruCache.DISK_CACHE_SDCARD, "rest");
        client.setGzipEncodingEnabled(true);
		tryLogin();
	}

	@Override
	public void onStop()
	{
        super.onStop();
		// The tasks are stopped before the client is released, because each was given this client.
		stopUserRequestTask();
		stopUserPostTask();
		stopUserVerifyTask();
        if (client != null) {
            client.release();
            client = null;
        }
		// Drops the listener set in updateImage, so a remote load finishing after stop does not
		// save the avatar.
		profileImage.removeImageViewListener();
	}

	/**
	 * Cancels the task, detaches its listener so neither callback reaches this activity, and
	 * forgets it; does nothing when no task is held.
	 */
	private void stopUserRequestTask() {
		if (userRequestTask != null) {
			userRequestTask.cancel(true);
			userRequestTask.removeListener();
			userRequestTask = null;
		}
	}

	private void stopUserPostTask() {
		if (userPostTask != null) {
			userPostTask.cancel(true);
			userPostTask.removeListener();
			userPostTask = null;
		}
	}

	/**
	 * There is no listener to detach here: after AsyncTask.cancel the framework calls onCancelled
	 * instead of onPostExecute, so the verify banner is not touched afterwards.
	 */
	private void stopUserVerifyTask() {
		if (userVerifyTask != null) {
			userVerifyTask.cancel(true);
			userVerifyTask = null;
		}
	}

	/**
	 * A user already held, either restored from the Bundle or returned by the login screen, is
	 * shown without a network request. A stored login from any provider other than RallaVan is
	 * logged out. With no login at all, the login screen is started.
	 */
	private void tryLogin()
	{
		if (Constants.DO_LOGGING) {
			Log.v(TAG, "On start trying to login...");
		}
		if (storeUser != null) {
			format(storeUser);
		}
		else if (UserAccountHelper.isLoggedIn(this)) {
			switch (UserAccountHelper.loggedInProvider(this)) {
				case LMLoginProviderRallaVan:
					loginRallavanUser();
					break;
				default:
					logout();
					break;
			}
		}
		else {
			showLoginView(true);
		}
	}

	private void loginRallavanUser()
	{
		// When the helper rejects the stored RallaVan login, logout() clears it and opens the
		// login screen.
		if (!UserAccountHelper.isValidRallaVanUser(this)) {
			logout();
		}
		else {
			loginUser(UserAccountHelper.loggedInUser(this), UserAccountHelper.loggedInPassword(this));
		}
	}

	/**
	 * Sends the stored credentials, with the RallaVan provider id, as parameters of the login.json
	 * URL.
	 */
	private void loginUser(String user, String password) {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("email", user));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("provider", StoreUser.LMLoginProvider.LMLoginProviderRallaVan.id));
		startUserRequestTask(params);
	}

	private void startUserRequestTask(List<NameValuePair> parameters) {
		// Only one login request runs at a time; the earlier one is cancelled and its listener
		// detached before the new one starts.
		stopUserRequestTask();
		String url = StoreUrl.storeUrlWithUDIDFromRelativeUrlString("store/users/login.json", parameters, true, this);
		userRequestTask = (StoreUserRequestTask) new StoreUserRequestTask(new StoreUserRequestTask.StoreUserRequestListener() {
			@Override
			public void onSuccess(StoreUser user) {
				format(user);
			}

			@Override
			public void onError(StoreException e) {
				if (Constants.DO_LOGGING) {
					Log.e(TAG, "Login task failed", e);
				}
				// Any login failure drops the stored login and reopens the login screen through
				// logout().
				logout();
			}
		}, url, client).execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setHomeAsUpIndicator(R.drawable.action_close);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setDisplayShowTitleEnabled(true);
			bar.setTitle(getString(R.string.user_account));
		}

		//Init activity
		setContentView(R.layout.useraccount_view);

		genderControl = (SegmentedGroup) findViewById(R.id.userGender);
		genderControl.setTintColor(ContextCompat.getColor(this, R.color.tint));
		// Checking or clearing a segment counts as an edit; the clearCheck and check calls in
		// format() are ignored through isFormatting.
		genderControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
				changesMade();
			}
		});

		verifyWarningView = (AppCompatTextView) findViewById(R.id.verifyMail);
		verifyWarningView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resendVerifyEmail(v);
			}
		});

		findViewById(R.id.userClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onLogoutButtonClicked(v);
			}
		});

		emailTxt = (AppCompatEditText) findViewById(R.id.userMail);
		// Each text field reports to this activity's onTextChanged, so every keystroke counts as
		// an edit once a user is shown.
		emailTxt.addTextChangedListener(this);
		firstNameTxt = (AppCompatEditText) findViewById(R.id.userSurname);
		firstNameTxt.addTextChangedListener(this);
		lastNameTxt = (AppCompatEditText) findViewById(R.id.userName);
		lastNameTxt.addTextChangedListener(this);
		displayNameTxt = (AppCompatEditText) findViewById(R.id.userNick);
		displayNameTxt.addTextChangedListener(this);
		webTxt = (AppCompatEditText) findViewById(R.id.userWeb);
		webTxt.addTextChangedListener(this);
		passwordTxt = (AppCompatEditText) findViewById(R.id.userPassword);
		passwordTxt.addTextChangedListener(this);
		birthdayButton = (AppCompatButton) findViewById(R.id.userBirthday);
		birthdayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBirthdayButtonClicked(v);
			}
		});

		profileImage = (RemoteImageView) findViewById(R.id.userAvatar);
		profileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeAvatar(v);
			}
		});
		activityView = (ViewGroup) findViewById(R.id.progressView);
		activityLabel = (AppCompatTextView) findViewById(R.id.progressMsg);
		containerView = (ViewGroup) findViewById(R.id.viewContainer);
		loginDecoration = (ViewGroup) findViewById(R.id.loginIconDecoration);
        loginIcon = (AppCompatImageView) findViewById(R.id.loginIcon);

		// Runs on every layout pass, including when the soft keyboard shrinks the window, and
		// hides the login logo while the visible height is under 600dp; at density 2.0 the limit
		// is 1200px, so a 1100px visible frame hides both views.
		containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				Rect r = new Rect();
				containerView.getWindowVisibleDisplayFrame(r);
				int heightDiff = r.bottom - r.top;
				boolean hideLogo = heightDiff < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 600, getResources().getDisplayMetrics());
				loginDecoration.setVisibility(hideLogo ? View.GONE : View.VISIBLE);
				loginIcon.setVisibility(hideLogo ? View.GONE : View.VISIBLE);
			}
		});

		// Restores what onSaveInstanceState wrote; with storeUser set here, the following onStart
		// goes through the first branch of tryLogin.
		if (savedInstanceState != null) {
			removeImage = savedInstanceState.getBoolean("removeImage");
			shouldSaveChanges = savedInstanceState.getBoolean("shouldSaveChanges");
			storeUser = savedInstanceState.getParcelable("storeUser");
			// getLong returns 0 for a missing key, so 0 is read as no birthday saved.
			long lbirthday = savedInstanceState.getLong("birthday");
			if (lbirthday != 0) {
				birthday = new Date(lbirthday);
			}
			//Restore from temp file
			pickedImage = UserAccountHelper.loadAvatar(this, true);
			UserAccountHelper.removeAvatar(this, true);
			if (pickedImage != null) {
				profileImage.setImageDrawable(new BitmapDrawable(getResources(), pickedImage));
				profileImage.setTag("pickedImage");
			}
		}
	}

	private void format(StoreUser user) {
		// Setting the fields fires onTextChanged and the gender listener; while this flag is set,
		// changesMade() ignores them, so loading a user never marks the form as edited or enables
		// Save. Unsaved edits are kept: after a restart the fields still hold them, and after a
		// recreation the fields restore them and the birthday comes back from the Bundle.
		isFormatting = true;
		storeUser = user;
		if (!shouldSaveChanges) {
			emailTxt.setText(user.getEmail());
			firstNameTxt.setText(user.getFirstName());
			lastNameTxt.setText(user.getLastName());
			displayNameTxt.setText(user.getDisplayName());
			webTxt.setText(user.getWeb());
		}
		// Every load resets the banner to clickable and not sent; it is visible only for
		// unverified users.
		setVerificationSent(false);
		verifyWarningView.setVisibility(user.isVerified() ? View.GONE : View.VISIBLE);
		// Refreshes the avatar on every load; a picked image is never replaced inside updateImage.
		updateImage(user.getProfilePicture());
		setBirthdayButtonLabel(shouldSaveChanges ? birthday : user.getBirthday());
		if (!shouldSaveChanges) {
			// Clears first, so a user with no gender, or with a value other than female or male,
			// shows neither segment.
			genderControl.clearCheck();
			if (user.getGender() != null) {
				if (user.getGender().equals("female")) {
					genderControl.check(R.id.userWomen);
				}
				else if (user.getGender().equals("male")) {
					genderControl.check(R.id.userMen);
				}
			}
		}
		// Hides the progress overlay; Save is enabled again only when unsaved edits exist.
		showActivityView(false, null);
		isFormatting = false;
	}

	/**
	 * The first block shows the placeholder and marks the image as removed, but only when the view
	 * has neither a remote URL nor a picked bitmap. The second block starts a remote load whenever
	 * the user has a picture and nothing was picked, and clears removeImage again.
	 */
	private void updateImage(String profilePicture) {
		if (profileImage.getImageUrl() == null && pickedImage == null) {
			profileImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.noavatar));
			profileImage.setTag(null);
			removeImage = true;
		}
		if (profilePicture != null && pickedImage == null) {
			removeImage = false;
			List<NameValuePair> params = new ArrayList<>();
			// Asks the server for the picture at the view's layout width in pixels, e.g. size=240
			// for a view 240px wide.
			params.add(new BasicNameValuePair("size", Integer.toString(profileImage.getLayoutParams().width)));
			profileImage.setErrorDrawable(ContextCompat.getDrawable(this, R.drawable.noavatar));
			profileImage.loadImageFromUrl(StoreUrl.storeUrlFromRelativeUrlStringWithParams(profilePicture, params, this), true, true, true,
					new RemoteImageViewListener()
					{
						@Override
						public void onImageLoaded(Bitmap bitmap, boolean wasUpdated)
						{
							// A loaded picture is also written to the persistent avatar store,
							// unlike the temp copy written in onSaveInstanceState.
							try {
								UserAccountHelper.saveAvatar(bitmap, UserAccountViewActivity.this);
							}
							catch (IOException e) {
								if (Constants.DO_LOGGING) {
									Log.e(TAG, "Failed to save avatar", e);
								}
							}
						}

						@Override
						public void onImageLoadingError()
						{
							if (Constants.DO_LOGGING) {
								Log.e(TAG, "Failed to load avatar");
							}
						}
					});
		}
	}

	/**
	 * Shows or hides the progress overlay with its label; while it shows, Save is disabled
	 * whatever the edit state.
	 */
	private void showActivityView(boolean showActivity, String label) {
		activityView.setVisibility(showActivity ? View.VISIBLE : View.GONE);
		activityLabel.setText(label);
		enableSaveButton(!showActivity && shouldSaveChanges);
		enableCancelButton(!showActivity);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// The close indicator set in onCreate finishes without saving or asking.
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		saveButton = menu.add(R.string.save).setIcon(R.drawable.action_done);
		MenuItemCompat.setShowAsAction(saveButton, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		saveButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				saveAccount();
				return true;
			}
		});
		// Save starts enabled only with unsaved edits restored from the Bundle, and
		// onCreateOptionsMenu must run before enableSaveButton can act, because saveButton is null
		// until then.
		enableSaveButton(shouldSaveChanges);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Does nothing before onCreateOptionsMenu has created the item. Otherwise the icon is dimmed
	 * to DISABLED_ALPHA when disabled and set back to full 255 when enabled.
	 */
	private void enableSaveButton(boolean enable) {
		if (saveButton != null) {
			saveButton.setEnabled(enable);
			saveButton.getIcon().setAlpha(enable ? 255 : DISABLED_ALPHA);
		}
	}


	@SuppressWarnings("unused")
	private void enableCancelButton(boolean enable) {
	}

	/**
	 * The picker opens on the loaded user's birthday, or on 1 January 1980 when there is none;
	 * Calendar months start at 0, so month=0 is January. It reads storeUser, not the birthday
	 * field, so a date picked but not yet saved is not where the picker starts.
	 */
	public void onBirthdayButtonClicked(View view) {
		int year=1980;
		int month=0;
		int day=1;

		if (storeUser != null && storeUser.getBirthday() != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(storeUser.getBirthday());
			year=c.get(Calendar.YEAR);
			month=c.get(Calendar.MONTH);
			day=c.get(Calendar.DAY_OF_MONTH);
		}

		DatePickerDialog dialog = new DatePickerDialog(this, 0, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
				// Marks the edit first; setBirthdayButtonLabel then stores the new date in
				// birthday, which saveToServerAndClose sends.
				changesMade();
				Calendar c = Calendar.getInstance();
				c.set(year, month, dayOfMonth, 0, 0, 0);
				setBirthdayButtonLabel(c.getTime());
			}
		}, year, month, day);
		// The neutral button clears the birthday, so the next save sends null.
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.remove), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				changesMade();
				setBirthdayButtonLabel(null);
			}
		});
		dialog.show();
	}

	/**
	 * Called by every edit source: text, gender, birthday, and avatar pick or removal. Once set,
	 * shouldSaveChanges stays true until closeWithResult.
	 */
	private void changesMade() {
		// Until a user is shown there is nothing to save, and format() fills the fields.
		if (!isFormatting && storeUser != null) {
			shouldSaveChanges = true;
			enableSaveButton(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Constants.DO_LOGGING) {
			Log.v(TAG, "On activity result...");
		}
		switch (requestCode) {
			// The request codes pair with their callers: ACTIVITY_LOGIN_USER_RESULT for login,
			// ACTIVITY_REQUEST_CAMERA_RESULT for the camera, ACTIVITY_SELECT_MEDIA_RESULT for the
			// gallery.
			case Constants.ACTIVITY_LOGIN_USER_RESULT:
				if (resultCode == RESULT_OK) {
					// The login screen's user is kept here; a cancelled login closes this screen
					// too, because there is no user to show.
					storeUser = data.getParcelableExtra("user");
				}
				else {
					closeWithResult(false);
				}
				break;
            case Constants.ACTIVITY_REQUEST_CAMERA_RESULT:
                // A null intent, as after a cancelled capture, is ignored without logging.
                if (data == null) {
                    break;
                }
                if (data.getExtras() == null || data.getExtras().get("data") == null) {
                    if (Constants.DO_LOGGING) {
                        Log.e(TAG, "Failed to get image from camera");
                    }
                    break;
                }
                // Without EXTRA_OUTPUT the camera app returns a small bitmap in the "data" extra;
                // any other value is logged and ignored.
                Object extraData = data.getExtras().get("data");
                if (extraData instanceof Bitmap) {
                    // setPickedImage crops it square and recycles the previous pick, so the view
                    // is given pickedImage, the cropped copy, rather than extraData.
                    setPickedImage((Bitmap) extraData);
                    changesMade();
                    profileImage.setImageDrawable(new BitmapDrawable(getResources(), pickedImage));
                    profileImage.setTag("pickedImage");
                    removeImage = false;
                }
                else if (Constants.DO_LOGGING) {
                    Log.e(TAG, "Failed to get image from camera");
                }
                break;
			case Constants.ACTIVITY_SELECT_MEDIA_RESULT:
				if (data == null || data.getData() == null) {
					if (Constants.DO_LOGGING) {
						Log.e(TAG, "Failed to get image from media");
					}
					break;
				}
				try {
					// Decodes the full image from the content URI; a read or decode failure throws
					// before setPickedImage, so the current avatar and flags stay as they were.
					setPickedImage(getMediaBitmap(data.getData()));
					changesMade();
					profileImage.setImageDrawable(new BitmapDrawable(getResources(), pickedImage));
					profileImage.setTag("pickedImage");
					removeImage = false;
				}
				catch (IOException e) {
					if (Constants.DO_LOGGING) {
						Log.e(TAG, "Failed to get image from media", e);
					}
				}
				break;
		}
	}

	private Bitmap getMediaBitmap(Uri uri) throws IOException {
		return MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
	}

	private void logout() {
		logout(false);
	}

	/**
	 * Removes the image listener first, so a pending avatar load cannot save the avatar again
	 * after removeAvatar. Then it clears the stored login, the user and the stored avatar. The
	 * logout button finishes the screen; a failed or unsupported login opens the login screen
	 * instead.
	 */
	private void logout(boolean closeView) {
		profileImage.removeImageViewListener();
		UserAccountHelper.logout(this);
		storeUser = null;
		UserAccountHelper.removeAvatar(this);
		if (closeView) {
			closeWithResult(true);
		}
		else {
			showLoginView(true);
		}
	}

	public void onLogoutButtonClicked(View view) {
		logout(true);
	}

	public void onCancelClick(View view) {
		closeWithResult(false);
	}

	/**
	 * A picked avatar is written to the persistent store before any check, so it is kept even if
	 * email validation stops the save below. The email is then validated, and the method decides
	 * whether the current password must be confirmed before saving.
	 */
	private void saveAccount() {
		if (storeUser != null && pickedImage != null) {
			//We only save pickedImage here
			profileImage.clearCache(client);
			try {
				UserAccountHelper.saveAvatar(pickedImage, this);
			}
			catch (IOException e) {
				if (Constants.DO_LOGGING) {
					Log.e(TAG, "Could not save avatar image to filesystem");
				}
			}
		}
		final String trimmedEmail = emailTxt.getText().toString().trim().toLowerCase();
		final String trimmedNewPassword = passwordTxt.getText().toString().trim();

		if (trimmedEmail.length() == 0) {
			emailTxt.setError(getString(R.string.no_email_profile));
		}
		else if (!UserAccountHelper.validateEmail(trimmedEmail)) {
			emailTxt.setError(getString(R.string.email_not_valid));
		}
		else {
			boolean changedMail = !storeUser.getEmail().toLowerCase().equals(trimmedEmail);
            // A new password counts only when it is non-empty and differs from the stored one, and
            // then needs the current password plus a confirmation; an email change alone needs
            // only the current password.
            if (trimmedNewPassword.length() > 0 &&
                    !trimmedNewPassword.equals(UserAccountHelper.loggedInPassword(this))) {
                showPasswordAlertWithTitle(changedMail ? getString(R.string.password_email_changed)
                        : getString(R.string.password_changed), null, true);
            }
            else if (changedMail) {
				showPasswordAlertWithTitle(getString(R.string.email_changed), null, false);
			}
			else {
				saveToServerAndClose();
			}
		}
	}

	/**
	 * The OK button gets its listener only in onShow, replacing the builder's default. A wrong
	 * entry therefore sets an error and keeps the dialog open instead of dismissing it.
	 */
	private void showPasswordAlertWithTitle(String title, String message, final boolean confirmation) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setMessage(message);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins of 20dp and 5dp converted to pixels and truncated, e.g. 40px and 10px at density
		// 2.0.
		int dpMarginLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
		int dpMarginTopDown = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
		lp.setMargins(dpMarginLeftRight, dpMarginTopDown, dpMarginLeftRight, dpMarginTopDown);

		final AppCompatEditText actualPass = new AppCompatEditText(this);
        layout.addView(actualPass);
		actualPass.setHint(getString(R.string.actual_password));
		actualPass.setLayoutParams(lp);
		actualPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Created in every case so the OK handler can read it, but added to the layout only when a
		// confirmation is asked for.
		final AppCompatEditText confirmPass = new AppCompatEditText(this);
        if (confirmation) {
            layout.addView(confirmPass);
            confirmPass.setHint(getString(R.string.confirm_new_password));
            confirmPass.setLayoutParams(lp);
            confirmPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
		builder.setView(layout);
		builder.setCancelable(true).setPositiveButton(R.string.ok, null);

		AlertDialog alert = builder.create();
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String actualPassword = actualPass.getText().toString().trim();

						// The current password is checked locally against the stored login
						// password, not by the server.
						if (!actualPassword.equals(UserAccountHelper.loggedInPassword(UserAccountViewActivity.this))) {
							actualPass.setError(getString(R.string.actual_password_wrong));
						}
                        else {
                            if (confirmation) {
                                final String confirmNewPassword = confirmPass.getText().toString().trim();
                                final String trimmedPassword = passwordTxt.getText().toString().trim();
                                // Checked against the trimmed new password in passwordTxt; on a
                                // mismatch it returns early and the dialog stays open.
                                if (!confirmNewPassword.equals(trimmedPassword)) {
                                    confirmPass.setError(getString(R.string.password_not_match));
                                    return;
                                }
                            }
							// Starts the save, which shows the progress overlay; the dialog then
							// closes.
							saveToServerAndClose();
							dialog.dismiss();
						}
					}
				});
			}
		});
		alert.show();
	}

	/**
	 * Asks the server to mail a verification to the logged-in email. The banner switches to sent
	 * before the request, which also makes it unclickable so repeated taps start no more requests;
	 * only a failure switches it back.
	 */
	public void resendVerifyEmail(View view) {
		String url = StoreUrl.storeUrlWithUDIDFromRelativeUrlString("store/users/verify.json",
                new BasicNameValuePair("email", UserAccountHelper.loggedInUser(this)), this);
		stopUserVerifyTask();
		setVerificationSent(true);
		userVerifyTask = new AsyncTask<String, Void, Boolean>()
		{
			@Override
			protected Boolean doInBackground(String... urls)
			{
				Boolean result;
				try {
					IgnitedHttpResponse response = client.get(urls[0], null, false, false, false).send();
					// Only HTTP 200 counts as sent; a ConnectException is reported as a failure.
					result = response.getStatusCode() == HttpStatus.SC_OK;
				}
				catch (ConnectException e) {
					result = false;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean success)
			{
				if (!success) {
					setVerificationSent(false);
				}
			}
		}.execute(url);
	}

	/**
	 * Sets the banner's clickability, colour and text together; sent means not clickable.
	 */
	private void setVerificationSent(boolean isSent) {
		verifyWarningView.setClickable(!isSent);
		verifyWarningView.setBackgroundColor(ContextCompat.getColor(this, isSent ? R.color.email_verification_sent : R.color.email_verification_not_sent));
		verifyWarningView.setText(getString(isSent ? R.string.verify_email_sent : R.string.email_not_verified));
	}

	/**
	 * Builds the choice list from what the device offers: gallery only if some activity handles an
	 * image GET_CONTENT, camera only with a camera feature, Remove only when the view's tag is
	 * set, and Cancel in every case. Choices are matched by label, not position, so with no camera
	 * the list is gallery, Remove, Cancel and index 1 still maps to Remove.
	 */
	@SuppressLint("InlinedApi")
	public void changeAvatar(View view) {
		List<CharSequence> itemsList = new ArrayList<>(4);//Max items
		final PackageManager packageManager = getPackageManager();

		final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		final String pickGalleryStr = getString(R.string.pick_gallery);
		if (!list.isEmpty()) {
			itemsList.add(pickGalleryStr);
		}
        final String takePhotoStr = getString(R.string.take_photo);
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            itemsList.add(takePhotoStr);
        }

        final String removeStr = getString(R.string.remove);
		if (profileImage.getTag() != null) {
			itemsList.add(removeStr);
		}
		final String cancelStr = getString(R.string.cancel);
		itemsList.add(cancelStr);
		final CharSequence[] items = itemsList.toArray(new CharSequence[0]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.change_avatar));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();
                if (items[item].equals(takePhotoStr)) {
					int permissionCheckCamera = ContextCompat.checkSelfPermission(UserAccountViewActivity.this,
							android.Manifest.permission.CAMERA);
					// The result arrives in onRequestPermissionsResult under
					// REQUEST_CAMERA_PERMISSION_RESULT, and the camera is opened from there.
					if (permissionCheckCamera == PackageManager.PERMISSION_DENIED) {
						ActivityCompat.requestPermissions(UserAccountViewActivity.this,
								new String[]{android.Manifest.permission.CAMERA},
								Constants.REQUEST_CAMERA_PERMISSION_RESULT);
					}
					else {
						showCameraIntent();
					}
				}
				else if (items[item].equals(pickGalleryStr)) {
					int permissionCheckStorage = ContextCompat.checkSelfPermission(UserAccountViewActivity.this,
							android.Manifest.permission.READ_EXTERNAL_STORAGE);
					if (permissionCheckStorage == PackageManager.PERMISSION_DENIED) {
						// The result arrives in onRequestPermissionsResult under
						// REQUEST_GALLERY_PERMISSION_RESULT, and the gallery is opened from there.
						ActivityCompat.requestPermissions(UserAccountViewActivity.this,
								new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
								Constants.REQUEST_GALLERY_PERMISSION_RESULT);
					}
					else {
						showGalleryIntent();
					}
				}
				else if (items[item].equals(removeStr)) {
					// Dropping the listener keeps a remote load still running from saving the
					// avatar, and clearing the user's picture keeps updateImage from loading it
					// back on the next format().
					profileImage.removeImageViewListener();
					changesMade();
					removeImage = true;
					setPickedImage(null);
					storeUser.setProfilePicture(null);
					profileImage.setTag(null);
					profileImage.setImageDrawable(ContextCompat.getDrawable(UserAccountViewActivity.this, R.drawable.noavatar));
				}
			}
		});
		builder.show();
	}

	/**
	 * The previous pickedImage is recycled, so nothing else may still draw it. A square bitmap is
	 * kept as it is, at any size. Any other is scaled and center-cropped to a square of side
	 * min(MAX_AVATAR_SIZE, shorter edge), and ThumbnailUtils recycles the input; e.g. 640x480 with
	 * a limit of at least 480 gives 480x480.
	 */
	private void setPickedImage(Bitmap newImage) {
		if (pickedImage != null) {
			pickedImage.recycle();
		}
		if (newImage == null) {
			pickedImage = null;
		}
		else {
			int minSize=Constants.MAX_AVATAR_SIZE;
			minSize=Math.min(minSize, Math.min(newImage.getHeight(), newImage.getWidth()));
			if (newImage.getHeight() == newImage.getWidth()) {
				pickedImage = newImage;
			}
			else {
				pickedImage = ThumbnailUtils.extractThumbnail(newImage, minSize, minSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			}
		}
	}

	private void showGalleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent,
                getString(R.string.select_picture)), Constants.ACTIVITY_SELECT_MEDIA_RESULT);
    }

	private void showCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, Constants.ACTIVITY_REQUEST_CAMERA_RESULT);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// Only the first result is checked, since each request asks for a single permission; a
		// denial does nothing further.
		switch (requestCode) {
			case Constants.REQUEST_CAMERA_PERMISSION_RESULT:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					showCameraIntent();
				}
				break;
			case Constants.REQUEST_GALLERY_PERMISSION_RESULT:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					showGalleryIntent();
				}
				break;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		//NOOP
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		changesMade();
	}

	@Override
	public void afterTextChanged(Editable s) {
		//NOOP
	}

	/**
	 * Resets the user, edit flags and birthday before finishing. setPickedImage(null) recycles the
	 * picked bitmap, and the drawable is cleared afterwards so the view no longer holds that
	 * bitmap.
	 */
	public void closeWithResult(boolean saved) {
		storeUser = null;
		removeImage = false;
		shouldSaveChanges = false;
		setPickedImage(null);
		birthday = null;
		profileImage.setTag(null);
		profileImage.setImageDrawable(null);
		finish();
	}

	private void startUserPostTask(StoreUser newUser, Bitmap profileImage) {
		stopUserPostTask();
		// The trimmed new password goes into the URL parameters through userParameters; on success
		// it becomes the stored login password, while an empty field keeps the stored one.
		final String trimmedNewPassword = passwordTxt.getText().toString().trim();
		String url = StoreUrl.storeUrlWithUDIDFromRelativeUrlString("store/users/save.json",
                UserAccountHelper.userParameters(this, trimmedNewPassword), true, this);
		userPostTask = (StoreUserPostTask) new StoreUserPostTask(new StoreUserPostTask.StoreUserPostListener() {
            @Override
            public void onSuccess(StoreUser user) {
                Context ctx = UserAccountViewActivity.this;
                UserAccountHelper.login(user, trimmedNewPassword.length() < 1 ?
                        UserAccountHelper.loggedInPassword(ctx) : trimmedNewPassword, ctx);
                storeUser = user;
                closeWithResult(true);
            }

            @Override
            public void onError() {
                // On failure the overlay is hidden, which enables Save again because
                // shouldSaveChanges is still true, and an error is shown; the form keeps its
                // edits.
                showActivityView(false, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(UserAccountViewActivity.this);
                builder.setMessage(getString(R.string.error_saving_profile));
                builder.create().show();
            }
        }, url, newUser, profileImage, client).execute();
	}

	/**
	 * With no edits it just closes. Otherwise it builds a fresh StoreUser from the form instead of
	 * changing storeUser, copying only the server id and provider from it; with no gender segment
	 * checked, setGender is never called.
	 */
	private void saveToServerAndClose() {
		if (shouldSaveChanges) {
			showActivityView(true, getString(R.string.saving_user_profile));
            StoreUser newUser = new StoreUser();
            newUser.setServerId(storeUser.getServerId());
            switch (genderControl.getCheckedRadioButtonId()) {
                case R.id.userWomen:
                    newUser.setGender("female");
                    break;
                case R.id.userMen:
                    newUser.setGender("male");
                    break;
            }
            newUser.setEmail(emailTxt.getText().toString());
            newUser.setFirstName(firstNameTxt.getText().toString());
            newUser.setLastName(lastNameTxt.getText().toString());
            newUser.setDisplayName(displayNameTxt.getText().toString());
            newUser.setWeb(webTxt.getText().toString());
            newUser.setBirthday(birthday);
            newUser.setProvider(storeUser.getProvider());
			// A removed image deletes the stored avatar now and is sent as null; otherwise the
			// bitmap on screen, picked or loaded from the server, is sent.
			if (removeImage) {
				UserAccountHelper.removeAvatar(this);
			}
            startUserPostTask(newUser, removeImage ? null :
                    ((BitmapDrawable) profileImage.getDrawable()).getBitmap());
		}
		else {
			closeWithResult(false);
		}
	}

	private void showLoginView(boolean animated) {
		Intent loginIntent = new Intent(this, UserLoginViewActivity.class);
		startActivityForResult(loginIntent, Constants.ACTIVITY_LOGIN_USER_RESULT);
	}

	/**
	 * Stores the date in birthday as well as showing it, as the birthday label, a line break, then
	 * e.g. 15-03-1990; null shows the label alone.
	 */
	private void setBirthdayButtonLabel(Date date) {
		birthday = date;
		if (date == null) {
			birthdayButton.setText(getString(R.string.birthday));
		}
		else {
			birthdayButton.setText(String.format("%s\n%s", getString(R.string.birthday), dateFormatter.format(birthday)));
		}
	}
}
