/*
 * Lists a book's chapters from the local library provider in a grid and opens the audio player at
 * the tapped chapter, handing it the whole chapter list. The arguments carry the book under "item"
 * and an optional "extra_args" bundle. On first creation, that bundle either opens the
 * configuration screen or queues one chapter to open once data arrives. Loader 0 is started when
 * the view is created and restarted on every resume. The nested activity hosts the fragment, sets
 * the action bar title from the book, and sends Up back to the book list.
 */
package com.rallavan.androidtiendainglesa.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.provider.LibraryProvider;
import com.rallavan.androidtiendainglesa.provider.xmladapter.Adapters;
import com.rallavan.androidtiendainglesa.provider.xmladapter.XmlCursorAdapter;
import com.rallavan.model.Chapter;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;

import java.util.ArrayList;

public class ChapterListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ChapterListFragment.class.getName();

    private StoreBook book;

    private GridView mGridView;

    protected LinearLayout mMessageLayout;
    protected AppCompatTextView mGridViewText;
    protected ProgressBar mProgressBar;
    protected XmlCursorAdapter mAdapter;

    /**
     * -1 means no pending chapter. Any other value is set from the extras and consumed once in
     * onLoadFinished.
     */
    private int chapter = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = getArguments().getParcelable("item");

        // "extra_args" is optional and acts on the first create only, not when the fragment is
        // recreated. With "settings" set to true, the configuration screen opens straight away and
        // no chapter is queued; otherwise "chapter" picks the one to open.
        Bundle extras = getArguments().getBundle("extra_args");
        if (null != extras && savedInstanceState == null) {
            if (extras.getBoolean("settings", false)) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ConfigurationActivity.class);
                intent.putExtra("item", (Parcelable) book);
                startActivity(intent);
            } else {
                chapter = extras.getInt("chapter", -1);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chapters_gridview_fragment, container, false);

        mMessageLayout = (LinearLayout) view.findViewById(R.id.gridViewMessage);
        mGridView = (GridView) view.findViewById(R.id.gridView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.gridViewProgressBar);
        mGridView.setEmptyView(mProgressBar);
        mGridViewText = (AppCompatTextView) view.findViewById(R.id.gridViewMessageTxt);
        final AppCompatButton retryButton = (AppCompatButton) view.findViewById(R.id.gridViewMessageBtn);
        // The message area's button is hidden here, so the message only shows text.
        retryButton.setVisibility(View.GONE);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDetails(position);
            }
        });

        // The adapter lives as long as the fragment instance, so a recreated view reuses it rather
        // than building a new one.
        if(mAdapter == null){
            mAdapter = Adapters.loadCursorAdapter(getActivity(), R.xml.lm_chapter, false, null, Adapters.XMLCursorType.chapter, book);
        }

        mGridView.setAdapter(mAdapter);
        load();
        return view;
    }

    @Override
    public void onDestroyView() {
        if (mGridView != null) {
            mGridView.setAdapter(null);
        }
        super.onDestroyView();
    }

    private void load() {
        // Hides any earlier "no chapters" message before the query runs.
        mMessageLayout.setVisibility(View.GONE);
        getLoaderManager().initLoader(0, null, this);
    }

    private void reload() {
        mMessageLayout.setVisibility(View.GONE);
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the chapters of this book by internal id, with every column, no selection and
        // default order.
        return new CursorLoader(getActivity(), LibraryProvider.getUri(LibraryProvider.BOOK_CHAPTERS, book.getInternalId()), null, null, null, null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        // An empty result replaces the progress bar with the "no chapters" message.
        if (mAdapter.getItemCount() == 0) {
            mMessageLayout.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mGridViewText.setText(R.string.main_no_chapters);
        }else{
            mMessageLayout.setVisibility(View.GONE);
        }
        // Resetting to -1 matters because onResume restarts the loader and this callback runs
        // again; without it the player would reopen on each return.
        if (chapter >=0) {
            if (Constants.DO_LOGGING) Log.d(TAG, "extras before is " + getArguments().getBundle("extra_args"));
            showDetails(chapter, getArguments().getBundle("extra_args"));
            chapter = -1;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (Constants.DO_LOGGING) Log.d(TAG, "Loader reset");
        mAdapter.swapCursor(null);
    }

    void showDetails(int index) {
        showDetails(index, null);
    }

    void showDetails(int index, Bundle extras) {
        // Open the audio player with all chapters, starting at the selected one.
        if (index >= 0) {
            if (Constants.DO_LOGGING) Log.v(TAG, "Show chapter details " + index);
            // Copies every row of the adapter's cursor into Chapter objects, leaving the cursor
            // after its last row.
            ArrayList<Chapter> chapters = new ArrayList<>(mAdapter.getItemCount());
            Cursor c = mAdapter.getCursor();
            c.moveToFirst();
            c.moveToFirst();
            while (!c.isAfterLast()) {
                chapters.add(Chapter.fromCursor(c));
                c.moveToNext();
            }

            // An index past the loaded rows starts nothing; for example, chapter 5 from the extras
            // with only 3 rows opens no player.
            if (index < chapters.size()) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), AudioPlayerFragment.AudioPlayerActivity.class);
                intent.putExtra("position", index);
                intent.putParcelableArrayListExtra("chapters", chapters);
                intent.putExtra("book", (Parcelable) book);
                if (null != extras) {
                    intent.putExtra("extra_args", extras);
                }

                startActivity(intent);
            }
        }
    }

    public static class ChapterListActivity extends AppCompatActivity {

        private StoreBook book;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            book = getIntent().getExtras().getParcelable("item");

            // On recreation the fragment manager restores the existing fragment, so adding it only
            // the first time avoids a duplicate.
            if (savedInstanceState == null) {
                // During initial setup, plug in the details fragment.
                ChapterListFragment details = new ChapterListFragment();
                // The fragment gets a copy of the intent extras, which includes "item" and any
                // "extra_args".
                details.setArguments(new Bundle(getIntent().getExtras()));
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, details)
                        .commit();
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // show the given title, and the up affordance
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                if(book != null){
                    actionBar.setTitle(book.getTitle());
                    // The subtitle is set only when the book has an author.
                    if(book.getAuthor() != null){
                        actionBar.setSubtitle(book.getAuthor());
                    }
                }
                actionBar.setDisplayShowTitleEnabled(true);
            } else {
                if(book != null){
                    setTitle(book.getTitle());
                }
            }

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem menuItem) {
            // Respond to the action bar's Up/Home button
            switch (menuItem.getItemId()) {
                case android.R.id.home:
                    Intent intent = new Intent();
                    // CLEAR_TOP with SINGLE_TOP returns to an existing book list instance and
                    // removes the activities above it, rather than stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setClass(this, MyBooksListFragment.MyBooksListActivity.class);
                    startActivity(intent);
                    return true;
            }
            return super.onOptionsItemSelected(menuItem);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            MenuHelper.inflateUserAccount(this, this, menu);
            MenuHelper.inflatePreferences(this, menu);
            return true;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The account helper sees every result before the default handling runs.
            MenuHelper.onUserAccountActivityResult(this, requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Constants.DO_LOGGING) Log.v(TAG, "onResume");
        // A restart on every resume refreshes the list after returning from the player or
        // configuration screen. On the first resume, it restarts the loader that onCreateView just
        // initialised.
        reload();
    }
}
