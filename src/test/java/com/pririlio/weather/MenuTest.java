package com.pririlio.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.pririlio.common.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import billing.Billing;

/** The menu's screens: options, help pages, feedback, update and pay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenuTest {
    /**
     * Rebuilt in setUp for each test; the update test reads its started intents and toasts.
     */
    private ActivityController<Weather> controller;
    private Weather weather;

    @Before
    public void setUp() throws Exception {
        // Passing "9.0" as the latest version makes the update check see a newer build than the
        // app's own 1.0.0.
        Host.start(null, "9.0");
        controller = Robolectric.buildActivity(Weather.class).setup();
        weather = controller.get();
        // The first fetch must end before a test opens a screen, so no fetch thread is still busy
        // while the menu runs.
        Host.waitForFetch(0);
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    /** Opens the menu item's screen as the system starts it. */
    private <T extends Activity> T open(int item, Class<T> c) {
        // Under Robolectric the click only records the intent; getNextStartedActivity then takes
        // it off that record, so the next open sees the next intent.
        shadowOf(weather).clickMenuItem(item);
        Intent i = shadowOf(weather).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        // The screen is built with the recorded intent, so its extras reach it.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    @Test
    public void optionsAreKeptAndUsedByTheMainScreen() throws Exception {
        // City 0's page drawn with the default options, to compare with the page after the
        // changes.
        Bitmap before = Host.draw(weather.findViewById(1000));
        Options o = open(R.id.m_prefs, Options.class);
        CheckBoxPreference metric = (CheckBoxPreference) o.findPreference("metric");
        assertTrue(metric.isChecked());
        // The default refresh choice is "3"; after it is set to "1", the check below expects 30 ×
        // 60000 = 1,800,000 ms.
        assertEquals("3", ((ListPreference) o.findPreference("auto")).getValue());
        metric.setChecked(false);
        ((ListPreference) o.findPreference("auto")).setValue("1");
        ((CheckBoxPreference) o.findPreference("sound")).setChecked(false);
        ((CheckBoxPreference) o.findPreference("wind")).setChecked(false);
        ((CheckBoxPreference) o.findPreference("builtinfont")).setChecked(true);
        // Each change reaches the static Prefs fields while the screen is still open, with no save
        // or back step.
        assertFalse(Prefs.metric);
        assertEquals(30 * 60000, WtState.getInstance().getRefreshMillis());
        assertFalse(Prefs.sound);
        assertFalse(Prefs.wind);
        assertTrue(Prefs.builtinfont);

        // The page is redrawn by pausing and resuming; the changed options must give a different
        // bitmap.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertFalse(before.sameAs(Host.draw(weather.findViewById(1000))));

        // kept for the next start
        controller.pause().stop().destroy();
        Host.newProcess();
        // The options must come back from storage when the new process's first activity is set up.
        Robolectric.buildActivity(Weather.class).setup();
        assertFalse(Prefs.metric);
        assertEquals(1, Prefs.auto);
        assertFalse(Prefs.sound);
        assertFalse(Prefs.wind);
        assertTrue(Prefs.builtinfont);
    }

    @Test
    public void helpAboutAndLaterPagesAreShown() {
        // The two arrays are read in pairs: the menu item at index k must open a Reader whose text
        // starts with the heading at index k.
        int[] items = {R.id.m_help, R.id.m_about, R.id.m_persuader};
        String[] heads = {"Weather: help", "Weather", "Later"};
        for (int k = 0; k < items.length; k++) {
            Reader r = open(items[k], Reader.class);
            // The page text is the first child of the first view under the content view.
            TextView tv = (TextView) ((ViewGroup) ((ViewGroup) r.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
            assertTrue(tv.getText().toString(), tv.getText().toString().startsWith(heads[k]));
        }
    }

    @Test
    public void feedbackIsSentAndListed() throws Exception {
        Feedback f = open(R.id.m_feedback, Feedback.class);
        ListView lv = f.findViewById(R.id.fdblst);
        EditText field = f.findViewById(R.id.fdbfld);
        // The field is waited on because it only becomes enabled later; the list must still be
        // empty then.
        Host.waitFor(() -> field.isEnabled());
        assertEquals(0, lv.getAdapter().getCount());
        field.setText("Nice forecasts, thanks");
        // The send action on the field submits the text, and the row appears only after the
        // asynchronous send.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        Host.waitFor(() -> lv.getAdapter().getCount() == 1);
        TwoLineListItem row = (TwoLineListItem) lv.getAdapter().getView(0, null, lv);
        assertEquals("Nice forecasts, thanks", row.getText1().getText().toString());
        // The row's second line ends with the device model and OS release in brackets.
        assertTrue(row.getText2().getText().toString().endsWith("(" + android.os.Build.MODEL + "/" + android.os.Build.VERSION.RELEASE + ")"));

        // opened again, the screen loads the earlier feedback
        Feedback again = open(R.id.m_feedback, Feedback.class);
        ListView earlier = again.findViewById(R.id.fdblst);
        Host.waitFor(() -> earlier.getAdapter().getCount() == 1);
    }

    @Test
    public void updateDownloadsTheNewVersionAndAsksToInstallIt() throws Exception {
        // in the app's own folder, which no other app can write
        File apk = weather.getFileStreamPath("Weather.apk");
        // The file is removed first, so the bytes read below come from this download.
        apk.delete();
        shadowOf(weather).clickMenuItem(R.id.m_update);
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update for 9.0?\n\nVersion 9.0 is out; you have 1.0.0.", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The install intent is started only after the download has ended.
        Host.waitFor(() -> shadowOf(weather).peekNextStartedActivity() != null);
        Intent install = shadowOf(weather).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("placeholder package Weather-9.0.apk\n", new String(Files.readAllBytes(apk.toPath())));

        // cancelled while it downloads, the update lets the CPU sleep again
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work now waits in this executor until runAll, so the cancel below comes while
        // the download is still pending.
        ShadowPausedAsyncTask.overrideExecutor(background);
        weather.update(WtState.getInstance().getUpdate().getUpdURL());
        // The update holds a wake lock from its start.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        // The held download runs only after the cancel, and the lock must be released once it
        // ends.
        background.runAll();
        ShadowLooper.idleMainLooper();
        assertFalse(lock.isHeld());
    }

    @Test
    public void updateSaysNewestOrTheError() throws Exception {
        // With no server the update check fails, and the failure is shown as a toast starting
        // "Error: ".
        Host.stopServer();
        shadowOf(weather).clickMenuItem(R.id.m_update);
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));

        // This time the latest version equals the app's own 1.0.0, so the update answer must be
        // the "newest" string.
        Host.start(null, "1.0.0");
        weather = Robolectric.buildActivity(Weather.class).setup().get();
        Host.waitForFetch(0);
        shadowOf(weather).clickMenuItem(R.id.m_update);
        Host.waitFor(() -> weather.getString(R.string.newest).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void payAsksTheStoreAndShowsItsAnswer() {
        Payment p = open(R.id.m_pay, Payment.class);
        View v = ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("The full version is not paid.", ((TextView) v).getText().toString());
        // setPaid changes a static flag, so the finally block resets it and later tests see the
        // store as unpaid again.
        Billing.setPaid(true);
        try {
            p = open(R.id.m_pay, Payment.class);
            v = ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("Thank you, the full version is paid.", ((TextView) v).getText().toString());
        } finally {
            Billing.setPaid(false);
        }
    }
}
