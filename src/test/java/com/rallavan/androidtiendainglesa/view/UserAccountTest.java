/*
 * Robolectric tests drive the login and account screens against the StoreServer stub over HTTP,
 * then check what the screens show, what the stub stores and which books the library provider
 * holds. storeUser seeds users straight on the stub as if another device had made them. next and
 * returnTo act as the activity stack: next builds the screen a caller started from its recorded
 * intent and stops the caller, and returnTo restarts the caller, hands it the finished screen's
 * result, then resumes it. The stub and background work answer asynchronously, so each check waits
 * with waitFor until a screen or store state appears.
 */
package com.rallavan.androidtiendainglesa.view;

import static com.rallavan.androidtiendainglesa.service.DownloadHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.provider.LibraryManager;
import com.rallavan.androidtiendainglesa.utils.UserAccountHelper;
import com.rallavan.model.StoreBook;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import storestub.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

    /**
     * Source of string resources, the package-manager and permission shadows, and the content
     * resolver used by synced.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void accountItemRegistersThenTheEditedProfileIsSavedToTheStoreAndShownAsTheIcon() throws Exception {
        // The nanoTime suffix gives each run its own address, so registering never meets an
        // account already on the stub.
        final String email = "ana" + System.nanoTime() + "@example.com";
        final ActivityController<CategoryListFragment.CategoryListActivity> list =
                Robolectric.buildActivity(CategoryListFragment.CategoryListActivity.class).setup();
        // Runs queued main-looper work so the options menu is built before its icon is read.
        idle();
        // Before anyone logs in, the account item's icon is the loginuser resource.
        assertEquals(R.drawable.loginuser, shadowOf(accountItem(list.get()).getIcon()).getCreatedFromResId());
        click(list.get(), accountItem(list.get()));

        // The list started the account screen; next builds it from that intent and stops the list
        // under it.
        final ActivityController<UserAccountViewActivity> account = next(list, UserAccountViewActivity.class);
        // With no user logged in, the account screen at once starts the login screen.
        final UserLoginViewActivity login = next(account, UserLoginViewActivity.class).get();
        fill(login, email, "secreto");
        login.findViewById(R.id.buttonRegister).performClick();
        // The register reply is asynchronous, so the test polls until the login screen finishes
        // itself.
        waitFor(login::isFinishing);
        returnTo(account, login);
        final UserAccountViewActivity profile = account.get();
        // The profile fills in after the login result, so the test waits until userMail shows this
        // email; text gives null while the field is hidden.
        waitFor(() -> email.equals(text(profile, R.id.userMail)));
        // A user who has just registered is unverified, so the verify button is shown.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.verifyMail).getVisibility());

        // The avatar from the phone's camera, once the user grants the permission.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Tapping the avatar opens a choice dialog whose first entry is the camera.
        profile.findViewById(R.id.userAvatar).performClick();
        final AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.take_photo), choice.getListView().getItemAtPosition(0));
        choice.getListView().performItemClick(null, 0, 0);
        // The camera permission is not yet granted, so the tap asks for it. The test grants it and
        // feeds the answer back by hand with the request's own code and permissions.
        final ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        profile.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only after the grant does the profile start the image-capture intent.
        final Intent camera = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera covers the profile, so the profile is stopped before the camera result comes
        // back. The "data" extra carries a small bitmap, which is how image capture returns a
        // thumbnail.
        account.pause().stop();
        returnTo(account, camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));

        // The form keeps the first name in userSurname and the last name in userName.
        ((TextView) profile.findViewById(R.id.userSurname)).setText("Ana");
        ((TextView) profile.findViewById(R.id.userName)).setText("García Pérez");
        ((TextView) profile.findViewById(R.id.userNick)).setText("anita");
        ((TextView) profile.findViewById(R.id.userWeb)).setText("https://ana.example.com");
        // The women radio button is checked here and later saved as "female".
        profile.findViewById(R.id.userWomen).performClick();
        // The birthday field opens a DatePickerDialog.
        profile.findViewById(R.id.userBirthday).performClick();
        final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based, so month 4 is saved as 05 in the day-month-year string
        // asserted below.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the picker's callback and any menu refresh run before the save item is read.
        idle();
        final MenuItem save = shadowOf(profile).getOptionsMenu().getItem(0);
        assertTrue(save.isEnabled());
        click(profile, save);
        // Saving is asynchronous, and the profile finishes only once the store has accepted it.
        waitFor(profile::isFinishing);

        // Reads the record straight from the stub to check the field mapping:
        // userSurname→firstName, userName→lastName, userNick→displayName.
        final JSONObject saved = StoreServer.user(email);
        assertEquals("Ana", saved.getString("firstName"));
        assertEquals("García Pérez", saved.getString("lastName"));
        assertEquals("anita", saved.getString("displayName"));
        assertEquals("https://ana.example.com", saved.getString("web"));
        assertEquals("female", saved.getString("gender"));
        assertEquals("17-05-1990", saved.getString("birthday"));
        // Only the presence of the picture is checked, not its bytes.
        assertTrue(saved.has("profilePicture"));

        // Back on the list, its fragment gets the account result and the icon shows the avatar.
        returnTo(list, profile);
        // Robolectric reports -1 for a drawable that was not created from a resource id, so the
        // icon is now the avatar and not loginuser.
        idle();
        assertEquals(-1, shadowOf(accountItem(list.get()).getIcon()).getCreatedFromResId());
    }

    @Test
    public void loginScreenTellsWrongPasswordAndUnknownUserAndSendsTheRestoreMail() throws Exception {
        // Every storeUser account has the password "clave", so "otra" is wrong.
        final String email = storeUser("luis", false);
        final UserLoginViewActivity login = Robolectric.buildActivity(UserLoginViewActivity.class).setup().get();
        fill(login, email, "otra");
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(() -> app.getString(R.string.wrong_password).equals(text(login, R.id.errorMessage)));
        fill(login, "nadie" + System.nanoTime() + "@example.com", "clave");
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(() -> app.getString(R.string.user_not_found).equals(text(login, R.id.errorMessage)));
        assertFalse(login.isFinishing());
        assertFalse(UserAccountHelper.isLoggedIn(login));

        // The password is left empty because the restore request uses only the email.
        fill(login, email, "");
        login.findViewById(R.id.buttonForgotPassword).performClick();
        // The message is the restore_email_sent string formatted with this email.
        waitFor(() -> app.getString(R.string.restore_email_sent, email).equals(text(login, R.id.errorMessage)));
    }

    @Test
    public void aLoginLeftBeforeItsReplyLeavesTheLoginScreenUsableOnReturn() throws Exception {
        final ActivityController<UserLoginViewActivity> login = Robolectric.buildActivity(UserLoginViewActivity.class).setup();
        fill(login.get(), "jose@example.com", "clave");
        login.get().findViewById(R.id.buttonLogin).performClick();
        login.pause().stop().restart().resume();
        assertTrue(login.get().findViewById(R.id.buttonLogin).isEnabled());
        assertTrue(login.get().findViewById(R.id.userPassword).isEnabled());
    }

    @Test
    public void anUnverifiedUserAsksForTheVerificationMailAndLogsOut() throws Exception {
        final String email = storeUser("marta", false);
        final UserAccountViewActivity profile = accountLoggedInAs(email).get();

        profile.findViewById(R.id.verifyMail).performClick();
        // The label changes at once on the tap, while the store's verified flag is set later, so
        // only the flag is polled.
        assertEquals(app.getString(R.string.verify_email_sent), text(profile, R.id.verifyMail));
        waitFor(() -> StoreServer.user(email).getBoolean("verified"));

        // Closing logs the user out and finishes the profile.
        profile.findViewById(R.id.userClose).performClick();
        assertTrue(profile.isFinishing());
        assertFalse(UserAccountHelper.isLoggedIn(profile));
    }

    @Test
    public void editsMadeBeforeTakingAnAvatarPhotoStayWhenTheCameraReturnsAndTheUnsavedPhotoStaysWithThatScreen() throws Exception {
        final String email = storeUser("sara", true);
        final ActivityController<UserAccountViewActivity> account = accountLoggedInAs(email);
        final UserAccountViewActivity profile = account.get();

        ((TextView) profile.findViewById(R.id.userNick)).setText("sarita");
        profile.findViewById(R.id.userWomen).performClick();
        // The camera feature and permission are granted up front, so the first dialog item starts
        // the camera with no permission request.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        profile.findViewById(R.id.userAvatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        final Intent camera = shadowOf(profile).getNextStartedActivity();
        account.pause().stop();
        returnTo(account, camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));

        assertEquals("sarita", text(profile, R.id.userNick));
        assertEquals(R.id.userWomen, ((RadioGroup) profile.findViewById(R.id.userGender)).getCheckedRadioButtonId());

        // The photo kept over a stop and left unsaved is not brought back to a later account screen that is recreated.
        account.pause().saveInstanceState(new Bundle()).stop().destroy();
        // A different account activity is built and recreated, so any photo it showed would have
        // to come from beyond the first screen's bundle; its avatar tag must not be "pickedImage".
        assertNotEquals("pickedImage", Robolectric.buildActivity(UserAccountViewActivity.class).setup().recreate().get().findViewById(R.id.userAvatar).getTag());
    }

    @Test
    public void afterLoginTheUsersStoreBooksLandInMyBooks() throws Exception {
        // Both repository ids are owned by this user on the store.
        final String email = storeUser("eva", true, "LMT00005", "LMT00012");
        final UserLoginViewActivity login = Robolectric.buildActivity(UserLoginViewActivity.class).setup().get();
        fill(login, email, "clave");
        login.findViewById(R.id.buttonLogin).performClick();
        // Each book must reach My books with this email as its sync source.
        waitFor(() -> synced("LMT00005", email) && synced("LMT00012", email));
    }

    @Test
    public void loggingInAsAnotherUserAsksFirstThenRemovesOnlyThePreviousUsersSyncedBooks() throws Exception {
        // Each user owns one different book on the store.
        final String first = storeUser("pablo", true, "LMT00005");
        final String second = storeUser("rosa", true, "LMT00006");
        // A local book with no sync source, which the user switch must keep.
        LibraryManager.insertBookWithStatus(app, new StoreBook("LMT00003", true, "plain", "La Galatea"), StoreBook.Status.DOWNLOAD_REQUIRED);
        UserLoginViewActivity login = Robolectric.buildActivity(UserLoginViewActivity.class).setup().get();
        fill(login, first, "clave");
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(() -> synced("LMT00005", first));

        login = Robolectric.buildActivity(UserLoginViewActivity.class).setup().get();
        fill(login, second, "clave");
        login.findViewById(R.id.buttonLogin).performClick();
        // Logging in while another user is logged in first opens a dialog naming the previous
        // user.
        final AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.change_user_warning, first), text(ask.findViewById(android.R.id.message)));
        // Until the user answers, the previous user's book stays.
        assertTrue(synced("LMT00005", first));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> synced("LMT00006", second));
        // After confirming, the previous user's synced book is deleted from the provider.
        assertNull(LibraryManager.getStoreBookFromRepositoryId(app.getContentResolver(), "LMT00005"));
        // The book with no sync source stays, still matched by synced with null.
        assertTrue(synced("LMT00003", null));
    }

    @Test
    public void aLoginAsAnotherUserGoesOnWhenTheScreenStopsBeforeThePreviousUsersBooksAreGone() throws Exception {
        // This user owns no books, so only a login is needed to make a previous user.
        final String first = storeUser("teo", true);
        final String second = storeUser("lola", true, "LMT00006");
        final UserLoginViewActivity before = Robolectric.buildActivity(UserLoginViewActivity.class).setup().get();
        fill(before, first, "clave");
        before.findViewById(R.id.buttonLogin).performClick();
        // Once this login finishes a user is logged in, so the next login asks before changing.
        waitFor(before::isFinishing);

        final ActivityController<UserLoginViewActivity> login = Robolectric.buildActivity(UserLoginViewActivity.class).setup();
        fill(login.get(), second, "clave");
        login.get().findViewById(R.id.buttonLogin).performClick();
        // Stopped (turned, or left by Home) before the answer starts the removal, so it surely ends after the stop.
        login.pause().stop();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> synced("LMT00006", second));
    }

    // ---- the phone's part

    /** A user that another device made on the store: registered (password "clave"), verified if asked, owning the books. */
    private static String storeUser(String name, boolean verified, String... books) throws Exception {
        // Every seeded user gets the password "clave", which fill and logIn rely on.
        final String email = name + System.nanoTime() + "@example.com";
        final String user = "?email=" + email + "&password=clave&provider=rallavan";
        // Register, then verify if asked, then sync, each a separate call with the same
        // credentials in the query.
        call("store/users/register.json" + user, null);
        if (verified) {
            call("store/users/verify.json" + user, null);
        }
        final StringBuilder posted = new StringBuilder("[");
        for (String book : books) {
            // posted.length() > 1 means an object already follows "[", so a comma is needed. Books
            // A and B give [{"repositoryId":"A"},{"repositoryId":"B"}], and no books give [].
            posted.append(posted.length() > 1 ? "," : "").append("{\"repositoryId\":\"").append(book).append("\"}");
        }
        // The sync call is always sent, even with an empty array.
        call("store/users/sync.json" + user, posted.append(']').toString());
        return email;
    }

    private static void call(String path, String body) throws Exception {
        // StoreServer.start() gives the base URL the store paths are appended to.
        final HttpURLConnection c = (HttpURLConnection) new URL(StoreServer.start() + path).openConnection();
        // With a body, setDoOutput turns the request into a POST; without one it stays a GET.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and waits for it; any status other than 200 fails the
        // test.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** Opens the account screen, logs in as email from the login screen that it opens, and waits for the profile. */
    private static ActivityController<UserAccountViewActivity> accountLoggedInAs(String email) throws Exception {
        final ActivityController<UserAccountViewActivity> account = Robolectric.buildActivity(UserAccountViewActivity.class).setup();
        logIn(next(account, UserLoginViewActivity.class).get(), email, account);
        // The profile loads asynchronously after the login result, so this waits until it shows
        // the email.
        waitFor(() -> email.equals(text(account.get(), R.id.userMail)));
        return account;
    }

    /**
     * Logs in with the shared seeded password, waits for the login screen to finish, then returns
     * its result to the caller.
     */
    private static void logIn(UserLoginViewActivity login, String email, ActivityController<? extends Activity> caller) throws Exception {
        fill(login, email, "clave");
        login.findViewById(R.id.buttonLogin).performClick();
        waitFor(login::isFinishing);
        returnTo(caller, login);
    }

    /**
     * Takes any Activity, though only the login screen has these field ids.
     */
    private static void fill(Activity login, String email, String password) {
        ((TextView) login.findViewById(R.id.userLogin)).setText(email);
        ((TextView) login.findViewById(R.id.userPassword)).setText(password);
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /**
     * Returns null for a hidden or gone view, so waits written as expected.equals(text(...)) stay
     * false until the view is visible.
     */
    private static String text(View view) {
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Whether the book is in My books with that sync source, its chapters prepared for download. */
    private boolean synced(String repositoryId, String syncSource) {
        final StoreBook book = LibraryManager.getStoreBookFromRepositoryId(app.getContentResolver(), repositoryId);
        // A book marked NOT_INSTALLED does not count. A null syncSource matches only books with no
        // sync source.
        return book != null && book.getStatus() != StoreBook.Status.NOT_INSTALLED
                && (syncSource == null ? book.getSyncSource() == null : syncSource.equals(book.getSyncSource()));
    }

    /**
     * Finds the account item by its title string and fails the test when no item has it.
     */
    private MenuItem accountItem(Activity activity) {
        final Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(R.string.user_account).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no account item");
    }

    private static void click(Activity activity, MenuItem item) {
        // performItemAction returns true only when the item was handled by the activity's menu
        // callbacks.
        assertTrue(((MenuBuilder) shadowOf(activity).getOptionsMenu()).performItemAction(item, 0));
    }

    /** The screen that the caller started, built over the caller, which the phone stops under it. */
    private static <T extends Activity> ActivityController<T> next(ActivityController<? extends Activity> caller, Class<T> type) {
        // getNextStartedActivity takes the recorded intent off the queue, so each started screen
        // can be taken only once.
        final Intent intent = shadowOf(caller.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        caller.pause().stop();
        // Built with the caller's own intent, so its extras reach the new screen.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Brings the caller back to the front with the result of the screen that finished over it. */
    private static void returnTo(ActivityController<? extends Activity> caller, Activity finished) {
        // The finished screen must already be finishing; its own starting intent serves as the
        // request.
        assertTrue(finished.isFinishing());
        returnTo(caller, finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private static void returnTo(ActivityController<? extends Activity> caller, Intent request, int resultCode, Intent result) {
        // Restart, then deliver the result, then resume, so the result arrives before onResume as
        // it does on a device.
        caller.restart();
        shadowOf(caller.get()).receiveResult(request, resultCode, result);
        caller.resume();
    }

    private static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
