/*
 * Checks isDateFarFuture: null and the present moment are not far future, while a date 10001 days
 * ahead is.
 */
package com.torlanex.android.ui.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.Test;

import java.util.Date;

public class UiHelperTest {

    @Test
    public void onlyDatesBeyondTenThousandDaysAreFarFuture() {
        assertFalse(UiHelper.isDateFarFuture(null));
        assertFalse(UiHelper.isDateFarFuture(new Date()));
        assertTrue(UiHelper.isDateFarFuture(DateUtils.addDays(new Date(), 10001)));
    }
}
