/*
 * Checks the helpers that format time left and megabytes downloaded for notification texts.
 */
package com.rallavan.util.download.service;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void notificationTextsShowTimeLeftAndMegabytes() {
        // 59999 ms shows 0:59, so a part second is dropped, not rounded up.
        assertEquals("0:59", Helpers.getTimeRemaining(59999));
        assertEquals("1:05", Helpers.getTimeRemaining(65000));
        assertEquals("1:02:03", Helpers.getTimeRemaining(3723000));

        // 1572864 is 1.5 × 1048576: megabytes of 1024 × 1024 bytes, shown with two decimals.
        assertEquals("1.50MB / 3.00MB", Helpers.getDownloadProgressString(1572864, 3145728));
        assertEquals("", Helpers.getDownloadProgressString(0, 0));
    }
}
