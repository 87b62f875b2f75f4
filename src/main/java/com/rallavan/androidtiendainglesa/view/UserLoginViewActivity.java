/*
 * Runs the store's account screen, where a user logs in, registers or asks for a password reset by
 * email. Button handlers validate the email and password fields, may ask the user to confirm a
 * change of user, and then hand the credentials to a StoreUserRequestTask whose listener calls
 * loginSuccess or loginFailed. The reset request runs in its own AsyncTask. Both tasks share the
 * IgnitedHttp client, which exists only between onStart and onStop, and startLoading locks the
 * inputs while a request is out. On success the activity finishes with RESULT_OK and the user as
 * an extra, and the close button finishes with RESULT_CANCELED.
 */
package com.rallavan.androidtiendainglesa.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.provider.CloudLibraryManager;
import com.rallavan.androidtiendainglesa.utils.StoreUrl;
import com.rallavan.androidtiendainglesa.utils.UserAccountHelper;
import com.rallavan.model.StoreException;
import com.rallavan.model.StoreUser;
import com.rallavan.util.Constants;
import com.rallavan.util.cache.MemoryAndDiskLruCache;
import com.rallavan.util.download.StoreUserRequestTask;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.IgnitedHttpResponse;

import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

public class UserLoginViewActivity extends AppCompatActivity
{
    private static final String TAG = UserLoginViewActivity.class.getName();

    private AppCompatTextView           errorMsg;
    private ProgressBar                 activityView;
    private AppCompatEditText           emailTxt;
    private AppCompatEditText           passwordTxt;
    private AppCompatButton             loginBtn;
    private AppCompatButton             registerBtn;
    private AppCompatButton             restoreBtn;
    /**
     * Created in onStart, then released and set to null in onStop, so it is non-null only while
     * the activity is started.
     */
    private IgnitedHttp                 client;
    /**
     * At most one login or register request is kept here, because startUserRequestTask stops the
     * previous one before assigning a new one.
     */
    private StoreUserRequestTask        userRequestTask;
    /**
     * Password reset request, whose Boolean result is true only when the server answered HTTP 200.
     */
    private AsyncTask<String, Void, Boolean>    userRestoreTask;

    /**
     * Root view whose visible display frame decides, on each layout pass, whether the decorations
     * below fit.
     */
    private ViewGroup                   containerView;

    private ViewGroup                   loginDecoration;
    private AppCompatImageView          loginIcon;
    private AppCompatImageView          loginExplain;
    private AppCompatTextView           loginExplainLabel;

    @Override
    public void onStart()
    {
        super.onStart();
        // A new client is built on each start because onStop releases the previous one. Responses
        // may be cached on disk under the "rest" name with the SD card cache mode, and gzip is
        // requested.
        client = new IgnitedHttp(this, true);
        client.enableResponseDiskCache(this, MemoryAndDiskLruCache.DISK_CACHE_SDCARD, "rest");
        client.setGzipEncodingEnabled(true);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Both tasks are cancelled before the client is released. For an AsyncTask, cancel(true)
        // also means onPostExecute will not run.
        stopUserRequestTask();
        stopUserRestoreTask();
        // A stopped request never answers, so the screen is usable again on return.
        startLoading(false);
        if (client != null)
        {
            client.release();
            client = null;
        }
    }

    private void startUserRequestTask(List<NameValuePair> parameters, boolean create)
    {
        // Only one login or register request may be in flight, so any earlier one is cancelled
        // before the URL for the new one is built.
        stopUserRequestTask();
        // The create flag chooses between the register and login relative paths, which StoreUrl
        // turns into a full URL together with the parameters.
        String url = StoreUrl.storeUrlWithUDIDFromRelativeUrlString(create ? "store/users/register.json" : "store/users/login.json", parameters, true, this);
        // The activity goes along to execute, so a request started after onStop released the
        // client (a change of user that ends then) makes its own.
        userRequestTask = (StoreUserRequestTask) new StoreUserRequestTask(new StoreUserRequestTask.StoreUserRequestListener() {
            @Override
            public void onSuccess(StoreUser user) {
                UserLoginViewActivity.this.loginSuccess(user);
            }

            @Override
            public void onError(StoreException e) {
                // Logging is gated by Constants.DO_LOGGING. The error always reaches loginFailed,
                // which picks the message and unlocks the form.
                if (Constants.DO_LOGGING) Log.e(TAG,"Login task failed",e);
                UserLoginViewActivity.this.loginFailed(e);
            }
        },url,client).execute(this);
    }

    private void stopUserRequestTask()
    {
        if (userRequestTask != null)
        {
            // cancel(true) may interrupt the running request, and removeListener is called as
            // well. Clearing the field makes a second stop do nothing.
            userRequestTask.cancel(true);
            userRequestTask.removeListener();
            userRequestTask = null;
        }
    }

    private void stopUserRestoreTask()
    {
        if (userRestoreTask != null)
        {
            // Same pattern as stopUserRequestTask: cancel, then clear the field so a repeated call
            // is a no-op.
            userRestoreTask.cancel(true);
            userRestoreTask = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
        {
            // The up button is drawn as a close icon, and onOptionsItemSelected treats it as
            // cancelling the screen.
            actionBar.setHomeAsUpIndicator(R.drawable.action_close);
            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(this.getString(R.string.user_account));
        }

        this.setContentView(R.layout.user_login);

        errorMsg = findViewById(R.id.errorMessage);
        // INVISIBLE rather than GONE keeps the message's space in the layout, so showing an error
        // later does not move the other views.
        errorMsg.setVisibility(View.INVISIBLE);

        emailTxt = findViewById(R.id.userLogin);
        passwordTxt = findViewById(R.id.userPassword);

        activityView = findViewById(R.id.progressBar);
        loginBtn = findViewById(R.id.buttonLogin);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserLoginViewActivity.this.onLoginClick(v);
            }
        });

        registerBtn = findViewById(R.id.buttonRegister);
        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserLoginViewActivity.this.onRegisterClick(v);
            }
        });

        restoreBtn = findViewById(R.id.buttonForgotPassword);
        restoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserLoginViewActivity.this.onRestorePasswordClick(v);
            }
        });

        findViewById(R.id.buttonUseTerms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserLoginViewActivity.this.onUserTermsClick(v);
            }
        });

        containerView = findViewById(R.id.viewContainer);
        loginDecoration = findViewById(R.id.loginIconDecoration);
        loginIcon = findViewById(R.id.loginIcon);
        loginExplain = findViewById(R.id.loginExplainIcon);
        loginExplainLabel = findViewById(R.id.loginExplainLabel);

        // Hide the decorations when the visible area shrinks (e.g. soft keyboard shown)
        containerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                containerView.getWindowVisibleDisplayFrame(r);

                boolean hideExplain = false;
                // The visible frame height in pixels is compared with 500dp converted for this
                // screen's density. For example, a 480dp-tall frame hides the explanation icon and
                // label but keeps the logo.
                if ((r.bottom - r.top) < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500, getResources().getDisplayMetrics()))
                    hideExplain = true;

                boolean hideLogo = false;
                // The logo needs less room and goes only below 450dp. A 400dp frame, for example,
                // hides both groups.
                if ((r.bottom - r.top) < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 450, getResources().getDisplayMetrics()))
                    hideLogo = true;

                // Visibility is set both ways on every pass, so the decorations come back when the
                // frame grows again.
                loginDecoration.setVisibility(hideLogo ? View.GONE : View.VISIBLE);
                loginIcon.setVisibility(hideLogo ? View.GONE : View.VISIBLE);

                loginExplain.setVisibility(hideExplain ? View.GONE : View.VISIBLE);
                loginExplainLabel.setVisibility(hideExplain ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;
        //Handle item selection
        switch(item.getItemId())
        {
            // The close icon set in onCreate arrives here as the home item. The empty intent with
            // RESULT_CANCELED tells the caller no user was logged in.
            case android.R.id.home:
                Intent returnIntent = new Intent();
                this.setResult(RESULT_CANCELED,returnIntent);
                this.finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returning true without inflating anything gives an empty options menu, while the action
        // bar's home button still reaches onOptionsItemSelected.
        return true;
    }

    private void showErrorMessage(String text)
    {
        // Errors use the error colour. The two-argument form is also used for the reset
        // confirmation, in the primary text colour.
        showErrorMessage(text, R.color.error_text_color);
    }

    private void showErrorMessage(String text, int color)
    {
        this.errorMsg.setTextColor(ContextCompat.getColor(this,color));
        // Every message, including the reset confirmation, clears the password field, so a retry
        // needs the password typed again.
        this.passwordTxt.setText(null);
        this.errorMsg.setText(text);
        this.errorMsg.setVisibility(View.VISIBLE);
    }

    private void startLoading(boolean loading)
    {
        // INVISIBLE keeps the progress bar's space reserved. The three buttons and both fields are
        // disabled while loading, which stops a second request from being started from this form;
        // the terms button is not among them.
        activityView.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        loginBtn.setEnabled(!loading);
        registerBtn.setEnabled(!loading);
        restoreBtn.setEnabled(!loading);
        emailTxt.setEnabled(!loading);
        passwordTxt.setEnabled(!loading);
    }

    public void onUserTermsClick(View view)
    {
        Intent intent = new Intent(this, WebViewActivity.class);
        // The terms address comes from a string resource and is opened in the app's
        // WebViewActivity through the intent's data.
        intent.setData(Uri.parse(this.getString(R.string.terms_and_legal)));
        this.startActivity(intent);
    }

    public void onRestorePasswordClick(View view)
    {
        errorMsg.setVisibility(View.INVISIBLE);
        // Unlike login and register, the email here is trimmed but not lowercased, and no
        // change-of-user check is made.
        final String emailText = emailTxt.getText().toString().trim();

        if (emailText.length() == 0)
            this.showErrorMessage(this.getString(R.string.no_email_restore));
        else if (!UserAccountHelper.validateEmail(emailText))
            this.showErrorMessage(this.getString(R.string.email_not_valid));
        else
        {
            // The email is the only parameter. The URL is built before any older reset task is
            // stopped and the form is locked.
            String url = StoreUrl.storeUrlWithUDIDFromRelativeUrlString("store/users/password.json",new BasicNameValuePair("email", emailText),this);
            stopUserRestoreTask();
            startLoading(true);
            userRestoreTask = new AsyncTask<String, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(String... params) {
                    boolean result = false;
                    try
                    {
                        // Runs off the UI thread through the shared client. Any status other than
                        // 200, for example 404, counts as failure, and so does a ConnectException.
                        IgnitedHttpResponse response = UserLoginViewActivity.this.client.get(params[0], null, false, false, false).send();
                        result = response.getStatusCode() == HttpStatus.SC_OK;
                    } catch (ConnectException e)
                    {
                        result = false;
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    // Runs on the UI thread, so it can unlock the form first. It then shows either
                    // the success text, formatted with the email, or the failure text.
                    startLoading(false);
                    if (success)
                        UserLoginViewActivity.this.showErrorMessage(UserLoginViewActivity.this.getString(R.string.restore_email_sent, emailText), R.color.primary_text_color);
                    else
                        UserLoginViewActivity.this.showErrorMessage(UserLoginViewActivity.this.getString(R.string.restore_email_failed));
                }
            }.execute(url);
        }

    }

    public void onRegisterClick(View view)
    {

        errorMsg.setVisibility(View.INVISIBLE);
        final String normalizedEmailText = emailTxt.getText().toString().trim().toLowerCase();
        final String passwordText = passwordTxt.getText().toString().trim();

        // Checks run in order and stop at the first failure: empty email, then email format, then
        // empty password, each with a sign-up message where one exists.
        if (normalizedEmailText.length() == 0)
            this.showErrorMessage(this.getString(R.string.no_email_signup));
        else if (!UserAccountHelper.validateEmail(normalizedEmailText))
            this.showErrorMessage(this.getString(R.string.email_not_valid));
        else if (passwordText.length() == 0)
            this.showErrorMessage(this.getString(R.string.no_password_signup));
        else
        {
            // When UserAccountHelper.isUserChanged is true for this email, the request waits for
            // confirmation in a non-cancelable dialog that names the last logged-in user.
            if (UserAccountHelper.isUserChanged(normalizedEmailText,this))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.change_user)
                        .setMessage(this.getString(R.string.change_user_warning,UserAccountHelper.lastLoggedInUser(this)))
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The fields are read again here, and startLoginUser trims and
                                // lowercases them the same way. The value true selects
                                // registration.
                                UserLoginViewActivity.this.startLoginUser(emailTxt.getText().toString(),passwordTxt.getText().toString(),true);
                            }
                        })
                        .setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining only closes the dialog. The form stays unlocked
                                // because startLoading was never called on this path.
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                // For the same account, the request starts at once without removing any synced
                // books first.
                startLoading(true);
                registerUser(normalizedEmailText, passwordText);
            }
        }
    }

    public void onLoginClick(View view)
    {
        this.errorMsg.setVisibility(View.INVISIBLE);
        // Same normalization and order of checks as onRegisterClick, but with the login messages.
        final String normalizedEmailText = emailTxt.getText().toString().trim().toLowerCase();
        final String passwordText = passwordTxt.getText().toString().trim();

        if (normalizedEmailText.length() == 0)
            this.showErrorMessage(this.getString(R.string.no_email_login));
        else if (!UserAccountHelper.validateEmail(normalizedEmailText))
            this.showErrorMessage(this.getString(R.string.email_not_valid));
        else if (passwordText.length() == 0)
            this.showErrorMessage(this.getString(R.string.no_password_login));
        else
        {
            if (UserAccountHelper.isUserChanged(normalizedEmailText,this))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.change_user)
                    .setMessage(this.getString(R.string.change_user_warning,UserAccountHelper.lastLoggedInUser(this)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The value false selects login; otherwise this path matches the
                            // register dialog.
                            UserLoginViewActivity.this.startLoginUser(emailTxt.getText().toString(),passwordTxt.getText().toString(),false);
                        }
                    })
                    .setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                startLoading(true);
                loginUser(normalizedEmailText, passwordText);
            }
        }
    }

    private void startLoginUser(String emailText,String passwordText, final boolean register)
    {
        // The form is locked before the background work, so nothing can be pressed while the
        // previous user's books are being removed.
        startLoading(true);
        final String trimmedEmail = emailText.trim().toLowerCase();
        final String trimmedPassword = passwordText.trim();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a plain thread and removes the synced books of the last logged-in user,
                // which is read before the new login is stored by loginSuccess.
                CloudLibraryManager.getInstance().removeUserSyncedBooks(UserLoginViewActivity.this,UserAccountHelper.lastLoggedInUser(UserLoginViewActivity.this));
                // runOnUiThread moves the request start back onto the main thread, where every
                // other request in this activity is started.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (register)
                            registerUser(trimmedEmail, trimmedPassword);
                        else
                            UserLoginViewActivity.this.loginUser(trimmedEmail, trimmedPassword);
                    }
                });
            }
        }).start();
    }

    private void loginUser(String email, String password)
    {
        requestUser(email, password, false);
    }

    private void registerUser(String email, String password)
    {
        requestUser(email, password,true);
    }

    private void requestUser(String email, String password, boolean register)
    {
        // A capacity of 3 matches the three fields sent: email, password, and the provider id
        // taken from StoreUser.LMLoginProvider.
        List<NameValuePair> parameters = new ArrayList<>(3);
        parameters.add(new BasicNameValuePair("email",email));
        parameters.add(new BasicNameValuePair("password", password));
        parameters.add(new BasicNameValuePair("provider", StoreUser.LMLoginProvider.LMLoginProviderRallaVan.id));

        this.requestWithParameters(parameters, register);
    }

    private void requestWithParameters(List<NameValuePair> parameters, boolean create)
    {
        this.startUserRequestTask(parameters, create);
    }

    private void loginSuccess(StoreUser storeUser)
    {
        // Stores the user with the password field's current text, then starts a book sync with the
        // server for the new account.
        UserAccountHelper.login(storeUser,this.passwordTxt.getText().toString(),this);
        CloudLibraryManager.getInstance().syncBooksWithServer(this);
        if (Constants.DO_LOGGING) Log.v(TAG,"Login success, returning user to account view");
        Intent returnIntent = new Intent();
        // The cast throws ClassCastException at runtime unless StoreUser is Parcelable. The caller
        // receives the user under the "user" extra along with RESULT_OK.
        returnIntent.putExtra("user", (Parcelable) storeUser);
        this.setResult(RESULT_OK,returnIntent);
        this.finish();
    }

    private String errorMessageFromResponse(StoreException e, String defaultMesssage)
    {
        String toret;
        // The server's text is used only when the error code is non-zero and the localized message
        // is non-blank. For example, code 0 with any text, or code 7 with "  ", falls back to the
        // default.
        if (e.getErrorCode() != 0 && e.getLocalizedMessage() != null && e.getLocalizedMessage().trim().length() > 0)
            toret = e.getLocalizedMessage();
        else
            toret = defaultMesssage;
        return toret;
    }

    private void loginFailed(StoreException e)
    {
        // The HTTP status picks the fallback text: 404 gives user not found, 503 a network error,
        // 403 a wrong password, 409 already registered, and any other status a server error.
        switch (e.getStatusCode())
        {
            case HttpStatus.SC_NOT_FOUND:
                this.showErrorMessage(errorMessageFromResponse(e, getString(R.string.user_not_found)));
                break;
            case HttpStatus.SC_SERVICE_UNAVAILABLE:
                this.showErrorMessage(errorMessageFromResponse(e, getString(R.string.network_error)));
                break;
            case HttpStatus.SC_FORBIDDEN:
                this.showErrorMessage(errorMessageFromResponse(e, getString(R.string.wrong_password)));
                break;
            case HttpStatus.SC_CONFLICT:
                this.showErrorMessage(errorMessageFromResponse(e, getString(R.string.user_already_registered)));
                break;
            default:
                this.showErrorMessage(errorMessageFromResponse(e, getString(R.string.server_error)));
                break;
        }
        // The form is unlocked after the message is shown and for every status, so the user can
        // retry.
        startLoading(false);
    }
}
