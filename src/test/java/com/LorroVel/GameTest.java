/*
 * Base for the Robolectric tests. Clearing both static singletons before each test makes every
 * test, and every newProcess() call inside one, start like a fresh app, so AppActivity builds new
 * helpers on launch. Results are read from log tags, and idle() runs the main looper's pending
 * tasks.
 */
package com.LorroVel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Launches AppActivity as the app starts, one process a test, and reads what reached the game. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    ActivityController<AppActivity> controller;
    AppActivity activity;

    @Before
    public void newProcess() {
        // Without this, instances left by an earlier test or launch would be reused, and
        // AppActivity would skip creating AppHelper.
        AppHelper.instance = null;
        AdManager.instance = null;
    }

    AppActivity launch() {
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Launches and answers the consent dialog, which starts the ads. */
    AppActivity launchConsented() {
        // The latest dialog is the consent prompt, and its positive button grants consent.
        launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    static List<String> gameLog() {
        return log("game");
    }
}
