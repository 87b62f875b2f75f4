package com.rallavan.androidtiendainglesa;

import static com.rallavan.androidtiendainglesa.service.DownloadHarness.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.rallavan.androidtiendainglesa.provider.xmladapter.XmlCursorAdapter;
import com.rallavan.androidtiendainglesa.view.MainActionBarActivity;
import com.rallavan.util.view.RemoteImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import storestub.PlayBillingStandIn;
import storestub.StoreServer;

/**
 * The start (README: mvn -B test -Dtest=Start; the normal test run leaves it out, as its name is
 * no test's). Robolectric plays the phone: with the store stand-in running and Play billing's
 * stand-in behind the billing bind, the launcher activity is launched and loads the first page of
 * featured books; target/start.png gets a screenshot and the console what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // The tests' application (robolectric.properties) has started the store stand-in already.
        System.out.println("Store stand-in at " + StoreServer.start());
        // Services of other apps that the app binds are handed to it before the launch.
        PlayBillingStandIn.bindFor(RuntimeEnvironment.getApplication());

        final MainActionBarActivity activity = Robolectric.buildActivity(MainActionBarActivity.class).setup().get();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        final GridView grid = (GridView) pager.getChildAt(0).findViewById(R.id.gridView);
        // The first page of featured books is shown, each row on screen with its cover and its
        // title, author and price or free mark.
        waitFor(() -> ((XmlCursorAdapter) grid.getAdapter()).getItemCount() > 0 && grid.getChildCount() > 0
                && rowsShown(grid));

        final View screen = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        final File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Tabs: " + String.join(" | ", texts(activity.findViewById(R.id.sliding_tabs))));
        System.out.println(activity.getString(R.string.featured) + ":");
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  " + String.join(" · ", texts(grid.getChildAt(i))));
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static boolean rowsShown(GridView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).size() < 3 || !coversLoaded(grid.getChildAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean coversLoaded(View view) {
        if (view instanceof RemoteImageView) {
            return ((RemoteImageView) view).getDrawable() != null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (!coversLoaded(((ViewGroup) view).getChildAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** The texts of the shown TextViews under view, in layout order. */
    private static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
