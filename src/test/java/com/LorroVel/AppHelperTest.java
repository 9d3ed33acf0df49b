package com.LorroVel;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.TimeZone;

public class AppHelperTest extends GameTest {
    @Test
    public void datesFollowTheLocaleAndTakeMonthsFrom1() {
        launch();
        assertEquals(Calendar.SUNDAY, AppHelper.getFirstDayOfWeek());
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            assertEquals(19800, AppHelper.getTimezoneOffset());
        } finally {
            TimeZone.setDefault(saved);
        }
        assertEquals("February", AppHelper.getLocalizedMonth(2));
        assertEquals("Jan 5, 2024", AppHelper.getLocalizedDay(2024, 1, 5));
        assertEquals("January 5, 2024", AppHelper.getLocalizedDayLong(2024, 1, 5));
    }

    @Test
    public void sysConfirmHandsTheChosenButtonToTheGame() {
        launch();
        AppHelper.sysConfirm(7, "Quit?", "Yes", 11, "No", 12);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(gameLog().contains("onConfirmCompleted(7, 11)"));
    }
}
