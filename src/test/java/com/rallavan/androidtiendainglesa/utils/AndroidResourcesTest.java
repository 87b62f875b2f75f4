/*
 * Checks that AndroidResources finds string and colour ids by resource name and returns -1 for
 * names with no resource.
 */
package com.rallavan.androidtiendainglesa.utils;

import static org.junit.Assert.assertEquals;

import com.rallavan.androidtiendainglesa.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidResourcesTest {

    @Test
    public void idsAreFoundByNameAndMissingNamesGiveMinusOne() {
        assertEquals(R.string.server_error, AndroidResources.getStringId("server_error"));
        assertEquals(R.color.style_retro_background, AndroidResources.getColorId("style_retro_background"));
        // Neither name exists as a resource, so both lookups return -1.
        assertEquals(-1, AndroidResources.getStringId("error_999"));
        assertEquals(-1, AndroidResources.getColorId("style_none_textColor"));
    }
}
