/*
 * Robolectric test that the terms button on the login screen starts WebViewActivity, which loads
 * the terms URL and finishes on Up.
 */
package com.rallavan.androidtiendainglesa.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rallavan.androidtiendainglesa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void theLoginScreensTermsButtonOpensTheTermsPageAndUpClosesIt() {
        final Application app = RuntimeEnvironment.getApplication();
        final UserLoginViewActivity login = Robolectric.buildActivity(UserLoginViewActivity.class).setup().get();
        login.findViewById(R.id.buttonUseTerms).performClick();
        // The started intent is read from the application's shadow.
        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());

        final WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The WebView is the only child set as the content view.
        final WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The loaded URL is the terms_and_legal string resource itself.
        assertEquals(app.getString(R.string.terms_and_legal), shadowOf(webView).getLastLoadedUrl());
        shadowOf(page).clickMenuItem(android.R.id.home);
        assertTrue(page.isFinishing());
    }
}
