/*
 * Shows one store author: the author passed under "item" fills the name, genres, country flag,
 * contact buttons and picture at once, and a network request then loads the biography. onCreate
 * reads the author, onCreateView binds the views, onActivityCreated adds a nested book-list
 * fragment, onStart builds the HTTP client and starts the request, and onStop cancels the request
 * and releases the client. The request is built with the client field, so startAuthorTask runs
 * only after onStart has created it. The nested activity hosts this fragment and passes its intent
 * extras on as the arguments.
 */
package com.rallavan.androidtiendainglesa.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.utils.StoreUrl;
import com.rallavan.model.StoreAuthor;
import com.rallavan.util.Constants;
import com.rallavan.util.cache.MemoryAndDiskLruCache;
import com.rallavan.util.download.StoreAuthorRequestTask;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.view.RemoteImageView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AuthorDetailsFragment extends Fragment {

    private static final String TAG = AuthorDetailsFragment.class.getName();
    /**
     * Read from the arguments in onCreate; supplies the static details and the server id used in
     * the request URL.
     */
    private StoreAuthor storeAuthor;
    /**
     * The request in flight, if any; startAuthorTask stops the previous one first, so at most one
     * is held here.
     */
    private StoreAuthorRequestTask authorTask;
    /**
     * Exists between onStart and onStop and is null outside that span; each onStart builds a fresh
     * client.
     */
    private IgnitedHttp client;
    private View messageContainer;
    private AppCompatTextView messageTextView;
    private ProgressBar progressBar;
    private ScrollView scrollContainer;
    private View detailDescriptionContainer;
    private AppCompatTextView bioText;
    /**
     * Stays visible only when the loaded biography takes more than four lines.
     */
    private AppCompatButton showMore;

    public AuthorDetailsFragment() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // Posted so the scroll to the top runs after layout, when the content height is known.
        scrollContainer.post(new Runnable() {
            @Override
            public void run() {
                scrollContainer.fullScroll(ScrollView.FOCUS_UP);
            }
        });

        client = new IgnitedHttp(getActivity(), true);
        // Responses are cached on disk under the name "rest", so repeat visits can reuse earlier
        // answers.
        client.enableResponseDiskCache(getActivity(), MemoryAndDiskLruCache.DISK_CACHE_SDCARD, "rest");
        client.setGzipEncodingEnabled(true);

        startAuthorTask();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The task is cancelled before the client it was given is released.
        stopAuthorTask();

        if (client != null) {
            client.release();
            client = null;
        }
    }

    /**
     * Stops any earlier request, builds the author URL and starts a new request; e.g. server id 42
     * gives "store/authors/42.json", which StoreUrl turns into a full address.
     */
    private void startAuthorTask() {
        stopAuthorTask();

        final String url = StoreUrl.storeUrlFromRelativeUrlString(String.format(Locale.US,
                "store/authors/%d.json", storeAuthor.getServerId()), getActivity());

        authorTask = new StoreAuthorRequestTask(new StoreAuthorRequestTask.StoreAuthorRequestListener() {
            @Override
            public void onSuccess(StoreAuthor author) {
                // The result can arrive after the fragment has left its activity; the views are
                // touched only while it is still added.
                if (isAdded()) {
                    progressBar.setVisibility(View.GONE);
                    messageContainer.setVisibility(View.GONE);
                    detailDescriptionContainer.setVisibility(View.VISIBLE);
                    if (TextUtils.isEmpty(author.getBio())) {
                        bioText.setVisibility(View.GONE);
                    } else {
                        bioText.setVisibility(View.VISIBLE);
                        bioText.setText(author.getBio());
                        // The line count is known only after layout, so the check is posted; four
                        // lines or fewer hides the expand button, more leaves it as laid out.
                        bioText.post(new Runnable() {
                            @Override
                            public void run() {
                                if (bioText.getLineCount() <= 4) {
                                    showMore.setVisibility(View.GONE);
                                }
                            }
                        });
                    }


                }
            }

            @Override
            public void onError(Exception e) {
                // Shows the error message with its retry button; logging depends on
                // Constants.DO_LOGGING.
                if (Constants.DO_LOGGING) Log.e(TAG, "Author task failed", e);
                progressBar.setVisibility(View.GONE);
                messageContainer.setVisibility(View.VISIBLE);
                detailDescriptionContainer.setVisibility(View.GONE);
                messageTextView.setText(R.string.error_loading_description);
            }
        }, url, client);

        authorTask = (StoreAuthorRequestTask) authorTask.execute();
    }

    /**
     * Does nothing when no task is held; otherwise cancels it with interruption, calls
     * removeListener and clears the field.
     */
    private void stopAuthorTask() {
        if (authorTask != null) {
            authorTask.cancel(true);
            authorTask.removeListener();
            authorTask = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments; the "item" parcelable drives every later
        // step.
        storeAuthor = getArguments().getParcelable("item");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The book list gets the same author; it is added only on the first creation, since the
        // fragment manager restores the one added earlier after recreation.
        AuthorDetailBookListFragment authorDetailBooks = new AuthorDetailBookListFragment();
        Bundle args = new Bundle();
        args.putParcelable("item", storeAuthor);
        authorDetailBooks.setArguments(args);
        if (savedInstanceState == null) {
            final FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.add(R.id.author_details_booklist, authorDetailBooks);
            ft.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.author_details_view, container, false);
        scrollContainer = (ScrollView) v.findViewById(R.id.author_details_scroll_container);
        bioText = (AppCompatTextView) v.findViewById(R.id.frame_details_description);
        detailDescriptionContainer = v.findViewById(R.id.frame_detail_description_container);
        progressBar = (ProgressBar) v.findViewById(R.id.frame_progress_bar);
        messageTextView = (AppCompatTextView) v.findViewById(R.id.frame_message_txt);
        messageContainer = v.findViewById(R.id.frame_message_container);
        final AppCompatButton messageButton = (AppCompatButton) v
                .findViewById(R.id.frame_message_btn);
        // Retry: shows the progress bar and hides the message and description before the request
        // starts again.
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                messageContainer.setVisibility(View.GONE);
                detailDescriptionContainer.setVisibility(View.GONE);

                startAuthorTask();
            }
        });

        AppCompatTextView genresText = (AppCompatTextView) v.findViewById(R.id.author_details_genres);
        genresText.setText(storeAuthor.getGenres());

        AppCompatTextView titleText = (AppCompatTextView) v.findViewById(R.id.author_details_name);
        titleText.setText(storeAuthor.getFullname());

        AppCompatImageView countryImage = (AppCompatImageView) v.findViewById(R.id.details_country);
        // The flag is a drawable named after the lowercased country value; Locale.US keeps the
        // lowercasing the same on every device locale.
        countryImage.setVisibility(TextUtils.isEmpty(storeAuthor.getCountry()) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(storeAuthor.getCountry())) {
            countryImage.setImageResource(getResources()
                    .getIdentifier(storeAuthor.getCountry().toLowerCase(Locale.US), "drawable",
                            getActivity().getPackageName()));
        }
        showMore = (AppCompatButton) v.findViewById(R.id.frame_details_descriptionbtn);

        AppCompatImageButton twitterImage = (AppCompatImageButton) v.findViewById(R.id.details_twitter);
        twitterImage.setVisibility(TextUtils.isEmpty(storeAuthor.getTwitter()) ? View.GONE : View.VISIBLE);
        twitterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = storeAuthor.getTwitter();
                int twitter = uri.indexOf("twitter");
                if (twitter < 0) {
                    uri = "http://www.twitter.com/" + uri;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.no_activity_found, Toast.LENGTH_LONG).show();
                }
            }
        });

        AppCompatImageButton facebookImage = (AppCompatImageButton) v.findViewById(R.id.details_facebook);
        facebookImage.setVisibility(TextUtils.isEmpty(storeAuthor.getFacebook()) ? View.GONE : View.VISIBLE);
        facebookImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uri = storeAuthor.getFacebook();
                int facebook = uri.indexOf("facebook");
                if (facebook < 0) {
                    uri = "http://www.facebook.com/profile.php?id=" + uri;
                }
                try {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.no_activity_found, Toast.LENGTH_LONG).show();
                }

            }
        });
        AppCompatImageButton mailImage = (AppCompatImageButton) v.findViewById(R.id.details_mail);
        mailImage.setVisibility(TextUtils.isEmpty(storeAuthor.getEmail()) ? View.GONE : View.VISIBLE);
        mailImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens a send chooser with the author's address as the only recipient; with
                    // no app to handle it, a toast is shown.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{storeAuthor.getEmail()});
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.no_mail_activity_found, Toast.LENGTH_LONG).show();
                }
            }
        });
        AppCompatImageButton webImage = (AppCompatImageButton) v.findViewById(R.id.details_web);
        webImage.setVisibility(TextUtils.isEmpty(storeAuthor.getWeb()) ? View.GONE : View.VISIBLE);
        webImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The stored web value is parsed as the URI unchanged.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeAuthor.getWeb()));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), R.string.no_activity_found, Toast.LENGTH_LONG).show();
                }

            }
        });


        genresText.setVisibility(TextUtils.isEmpty(storeAuthor.getGenres()) ? View.GONE : View.VISIBLE);

        // Expands the biography to unlimited lines and hides itself.
        showMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMore.setVisibility(View.GONE);
                bioText.setMaxLines(Integer.MAX_VALUE);
            }
        });

        RemoteImageView imageView = (RemoteImageView) v.findViewById(R.id.author_details_image);

        List<NameValuePair> parameters = new ArrayList<>();
        // The size parameter is the raw layout-params width; e.g. a width of 120 sends size=120.
        parameters.add(new BasicNameValuePair("size", Integer.toString(imageView.getLayoutParams().width)));

        // Set before the load starts, so a failed load shows the no-image picture.
        imageView.setErrorDrawable(ContextCompat.getDrawable(getContext(), R.drawable.noimage));
        imageView.loadImageFromUrl(StoreUrl.storeUrlFromRelativeUrlStringWithParams(storeAuthor.getIconUrl(), parameters, getActivity()),
                true, true);

        return v;
    }

    /**
     * Hosts AuthorDetailsFragment full screen, with the author's name as the title and an up
     * button that closes the activity.
     */
    public static class AuthorDetailsActivity extends AppCompatActivity {

        private String title;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final StoreAuthor author = getIntent().getExtras().getParcelable("item");
            if (author != null) {
                // With no author in the extras the title stays null.
                title = author.getFullname();
            }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar == null) {
                setTitle(title);
            } else {
                actionBar.setTitle(title);
                // Options and mask are the same flags, which turns on both the title and the up
                // arrow.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE
                        | ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_SHOW_TITLE
                        | ActionBar.DISPLAY_HOME_AS_UP);
            }

            if (savedInstanceState == null) {
                AuthorDetailsFragment details = new AuthorDetailsFragment();
                // Copies the intent extras so the fragment finds the author under "item"; added
                // only on first creation, as the fragment manager restores it after recreation.
                details.setArguments(new Bundle(getIntent().getExtras()));

                getSupportFragmentManager().beginTransaction()
                        .add(android.R.id.content, details, "FRAGMENT_CONTENT").commit();
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean retValue = true;

            switch (item.getItemId()) {
                case android.R.id.home:
                    // The up arrow closes the activity instead of navigating to a parent.
                    this.finish();
                    break;
                default:
                    retValue = super.onOptionsItemSelected(item);
                    break;
            }

            return retValue;
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {

            MenuHelper.inflateMyBooks(this, menu);
            MenuHelper.inflateUserAccount(this, this, menu, false);
            MenuHelper.inflatePreferences(this, menu);
            return true;
        }
    }


}
