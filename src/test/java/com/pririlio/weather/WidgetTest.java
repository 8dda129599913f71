/*
 * Tests the app's home-screen widget end to end under Robolectric, with Host's server started
 * before each test and stopped after it. HomeScreen makes every context's AppWidgetManager forward
 * to the application's one, which keeps a parcelled copy of each RemoteViews. The tests add
 * widgets through the CityList configure activity, run the queued WidgetUpdate services by hand
 * with runServices, then check the "widgetprefs" preferences, the timer alarm and the drawn
 * bitmap. Order matters: a widget must be added and its services run before the timer is set or a
 * bitmap is shown.
 */
package com.pririlio.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.pririlio.common.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import org.robolectric.shadow.api.Shadow;

/** The home-screen widget, with Robolectric's widget host as the home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = WidgetTest.HomeScreen.class)
public class WidgetTest {
    /**
     * The one home screen: a device has a single widget service, so every context's widget
     * manager hands on to the application's, and the home screen gets a copy of the views, as
     * the device hands them over.
     */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        /**
         * The shadow of the application's manager. Every other shadow forwards to it, so ids and
         * views are kept in one place whichever context the app used.
         */
        private static HomeScreen home() {
            return Shadow.extract(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        }

        @Implementation
        @Override
        protected void updateAppWidget(int id, RemoteViews views) {
            if (home() != this) {
                home().updateAppWidget(id, views);
                return;
            }
            // A parcel round trip gives the host its own copy of the views, so later changes to
            // the object the app passed do not reach the shown widget. Rewinding to position 0 is
            // needed so createFromParcel reads from the start, and the parcel is recycled only
            // after that read.
            Parcel p = Parcel.obtain();
            views.writeToParcel(p, 0);
            p.setDataPosition(0);
            super.updateAppWidget(id, RemoteViews.CREATOR.createFromParcel(p));
            p.recycle();
        }

        @Implementation
        @Override
        protected int[] getAppWidgetIds(ComponentName provider) {
            // Ids also come from the home shadow, so a manager from another context sees widgets
            // created through awm.
            return home() != this ? home().getAppWidgetIds(provider) : super.getAppWidgetIds(provider);
        }
    }

    private Application app;
    private AppWidgetManager awm;

    @Before
    public void setUp() throws Exception {
        // A new server for each test; reloadsPause... stops it and starts it again partway
        // through, and tearDown stops whichever one is running.
        Host.start(null, null);
        app = RuntimeEnvironment.getApplication();
        awm = AppWidgetManager.getInstance(app);
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    /** Runs the widget services that were started, as the system does. */
    private int runServices() {
        int n = 0;
        // Takes started services off the queue one at a time, and each must target WidgetUpdate. A
        // service started while one is being handled joins the queue and is run by the same loop.
        // Returns how many ran, 0 if none.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; n++) {
            assertEquals(WidgetUpdate.class.getName(), i.getComponent().getClassName());
            // handleIntent runs onHandleIntent on this thread, so the update has finished when it
            // returns.
            Robolectric.buildIntentService(WidgetUpdate.class, i).create().handleIntent();
        }
        return n;
    }

    /** Adds a widget and configures it to the city, as the home screen and the user do. */
    private int addWidget(int city) {
        // the app's onUpdate zeroes the ids it was handed, so the new id is asked for afterwards
        shadowOf(awm).createWidget(Widget.class, R.layout.widget);
        // The last id in the provider's list is taken as the one just created.
        int[] ids = awm.getAppWidgetIds(new ComponentName(app, Widget.class));
        int id = ids[ids.length - 1];
        Intent conf = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, CityList.class)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup takes the activity through resume, so the list can be clicked. Clicking position
        // city must finish the activity with the widget id in its result.
        CityList list = Robolectric.buildActivity(CityList.class, conf).setup().get();
        shadowOf(list.getListView()).performItemClick(city);
        assertTrue(list.isFinishing());
        assertEquals(id, shadowOf(list).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Runs whatever the configuration posted to the main looper before the caller goes on.
        ShadowLooper.idleMainLooper();
        return id;
    }

    private Bitmap shown(int id) {
        // The root of the inflated widget must be an ImageView holding a BitmapDrawable; any other
        // layout throws ClassCastException here.
        return ((BitmapDrawable) ((ImageView) shadowOf(awm).getViewFor(id)).getDrawable()).getBitmap();
    }

    @Test
    public void configuredWidgetShowsItsCityAndOpensTheApp() throws Exception {
        int id = addWidget(2);
        SharedPreferences sp = app.getSharedPreferences("widgetprefs", Context.MODE_PRIVATE);
        // The city's entry lists its widgets as " 0x<hex id>_". With id 10 and one widget it is "
        // 0xa_", including the leading space.
        assertEquals(" 0x" + Integer.toHexString(id) + "_", sp.getString("widgets_of_city_2", ""));
        // Adding the widget must have queued at least one update, and running it must set a
        // nonzero last reload time.
        assertTrue(runServices() > 0);
        assertTrue(WtState.getInstance().getLastReload() > 0);
        Bitmap b = shown(id);
        Host.save(b, "widget.png");
        assertTrue(Host.shows(b, 0xffffff));

        // The widget's click intent must open Weather in mode 'c' for city 2, and starting Weather
        // with it sets Prefs to those values.
        shadowOf(awm).getViewFor(id).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Weather.class.getName(), open.getComponent().getClassName());
        assertEquals('c', open.getCharExtra("mode", 'x'));
        assertEquals(2, open.getIntExtra("city", -1));
        Robolectric.buildActivity(Weather.class, open).setup();
        assertEquals('c', Prefs.dispmode);
        assertEquals(2, Prefs.currcity);
    }

    @Test
    public void timerUnlockAndTheAppRedrawEveryLinkedWidget() throws Exception {
        int id = addWidget(0);
        runServices();
        // the first widget set the timer
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm timer = alarms.peekNextScheduledAlarm();
        // The repeating timer fires every 20000 ms, that is every 20 seconds.
        assertEquals(20000, timer.interval);

        // The fired alarm's broadcast must start WidgetUpdate for exactly this one widget once the
        // looper has run.
        alarms.fireAlarm(timer);
        ShadowLooper.idleMainLooper();
        Intent redraw = shadowOf(app).getNextStartedService();
        assertArrayEquals(new int[] {id}, redraw.getIntArrayExtra(WidgetUpdate.WIDGET_IDS));

        // Unlocking the screen must start the same update.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new int[] {id}, shadowOf(app).getNextStartedService().getIntArrayExtra(WidgetUpdate.WIDGET_IDS));

        // No looper idle follows, so refresh itself must start the update.
        WtState.getInstance().refresh();
        assertArrayEquals(new int[] {id}, shadowOf(app).getNextStartedService().getIntArrayExtra(WidgetUpdate.WIDGET_IDS));

        // the last widget gone, the timer stops
        new Widget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void deletedWidgetIsForgotten() throws Exception {
        int one = addWidget(1);
        // Two widgets on city 1. Deleting the first leaves "0x<two>_" with no leading space (with
        // two = 3, "0x3_") and stores -1 under widget_<one>.
        int two = addWidget(1);
        runServices();
        SharedPreferences sp = app.getSharedPreferences("widgetprefs", Context.MODE_PRIVATE);
        new Widget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, one));
        assertEquals("0x" + Integer.toHexString(two) + "_", sp.getString("widgets_of_city_1", ""));
        assertEquals(-1, sp.getInt("widget_" + one, 0));

        // A timer broadcast sent by hand after the deletion must update two and not one.
        app.sendBroadcast(new Intent(Widget.WIDGET_TIMER_UPDATE));
        ShadowLooper.idleMainLooper();
        int[] ids = shadowOf(app).getNextStartedService().getIntArrayExtra(WidgetUpdate.WIDGET_IDS);
        assertFalse(Arrays.stream(ids).anyMatch(i -> i == one));
        assertTrue(Arrays.stream(ids).anyMatch(i -> i == two));
    }

    @Test
    public void reloadsPauseAfterErrorsLastingOverTenMinutes() throws Exception {
        int id = addWidget(0);
        runServices();
        long last = WtState.getInstance().getLastReload();
        // With the server stopped, each forced reload fails.
        Host.stopServer();
        SharedPreferences sp = app.getSharedPreferences("widgetprefs", Context.MODE_PRIVATE);
        Intent force = new Intent(app, WidgetUpdate.class).putExtra(WidgetUpdate.WIDGET_IDS, new int[] {id})
            .putExtra(WidgetUpdate.WIDGET_FORCE_UPDATE, true).putExtra(WidgetUpdate.WIDGET_FORCE_REFRESH, true);

        Robolectric.buildIntentService(WidgetUpdate.class, force).create().handleIntent();
        // The first failure clears lastwassuccess and records firsterrortime.
        assertFalse(sp.getBoolean("lastwassuccess", true));
        long first = sp.getLong("firsterrortime", 0);
        assertTrue(first > 0);
        Robolectric.buildIntentService(WidgetUpdate.class, force).create().handleIntent();
        assertFalse("errors for less than 10 minutes", sp.contains("trynowagain"));

        // Moving the first error back 11 minutes makes the errors last over ten minutes. The next
        // failure must then set trynowagain to 15 minutes from now, within 5000 ms either way.
        sp.edit().putLong("firsterrortime", first - 11 * 60000).commit();
        Robolectric.buildIntentService(WidgetUpdate.class, force).create().handleIntent();
        long again = sp.getLong("trynowagain", 0);
        assertEquals(System.currentTimeMillis() + 15 * 60000, again, 5000);

        // while paused, no reload is tried, even with the server back
        Host.start(null, null);
        WtState.getInstance(app).setError(null);
        Robolectric.buildIntentService(WidgetUpdate.class, force).create().handleIntent();
        // An unchanged last reload time shows that no reload ran while paused.
        assertEquals(last, WtState.getInstance().getLastReload());
        // Once the pause end has passed, the forced update reloads, sets lastwassuccess and
        // removes trynowagain.
        sp.edit().putLong("trynowagain", System.currentTimeMillis() - 1).commit();
        Robolectric.buildIntentService(WidgetUpdate.class, force).create().handleIntent();
        assertTrue(WtState.getInstance().getLastReload() > last);
        assertTrue(sp.getBoolean("lastwassuccess", false));
        assertFalse(sp.contains("trynowagain"));
    }
}
