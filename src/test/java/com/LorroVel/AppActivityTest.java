package com.LorroVel;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AppActivityTest extends GameTest {
    @Test
    public void startShowsConsentAndAnswerReachesGame() {
        launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(gameLog().contains("OnConsented(true)"));
        assertEquals("1.0", AppHelper.getAppVersion());
    }
}
