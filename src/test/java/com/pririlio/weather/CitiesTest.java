/*
 * Drives the city screens under Robolectric against a server controlled through Host: the city
 * list with drag reordering, the city editor and the search, each reached from the Weather
 * activity's menu. Each started activity is built from the intent its caller queued and remembered
 * in asked, so that back can return its result to the caller as the system would. Touches go to
 * the window's decor view while a paused main looper is stepped by hand. The checks read the
 * shared WtState, Prefs and the stored city records after each step.
 */
package com.pririlio.weather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.mobeta.android.dslv.DragSortListView;
import com.pririlio.common.Forecast;
import com.pririlio.common.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The city list, city editing and city search, each from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CitiesTest {
    private Weather weather;
    private WtState st;
    /**
     * Maps each activity built by next to the intent that started it; back needs that intent to
     * deliver the result under the right request.
     */
    private final Map<Activity, Intent> asked = new HashMap<>();
    /**
     * Down time and down position of the current touch, shared by every event of one gesture.
     */
    private long down;
    private float downX, downY;

    @Before
    public void setUp() throws Exception {
        Host.start(null, null);
    }

    private void start() throws Exception {
        weather = Robolectric.buildActivity(Weather.class).setup().get();
        // As in the later waitForFetch(last) calls, the argument is the reload time that a fetch
        // must pass; 0 accepts the first fetch.
        Host.waitForFetch(0);
        st = WtState.getInstance();
    }

    @After
    public void tearDown() {
        Host.stopServer();
    }

    /** Starts the activity that the caller asked for, as the system does. */
    private <T extends Activity> ActivityController<T> next(Activity caller, Class<T> c) {
        // Throws if the caller started nothing for a result, and the class check catches a start
        // of the wrong screen.
        Intent i = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(c.getName(), i.getComponent().getClassName());
        // setup runs create, start and resume, so the activity's views exist before the test
        // touches them.
        ActivityController<T> ac = Robolectric.buildActivity(c, i).setup();
        asked.put(ac.get(), i);
        return ac;
    }

    /** Hands the finished activity's result back to its caller. */
    private void back(Activity caller, Activity done) {
        ShadowActivity s = shadowOf(done);
        // receiveResult pairs the remembered intent with its request code and calls the caller's
        // onActivityResult; idling the looper then runs whatever that call posted.
        shadowOf(caller).receiveResult(asked.get(done), s.getResultCode(), s.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** A finger put on the middle of the list's row, in the activity's window. */
    private void put(Activity a, ListView lv, int position) {
        // Child views are counted from the first visible row, hence the offset.
        View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationInWindow(at);
        downX = at[0] + row.getWidth() / 2f;
        downY = at[1] + row.getHeight() / 2f;
        down = SystemClock.uptimeMillis();
        finger(a, MotionEvent.ACTION_DOWN, 0);
    }

    /** The finger moved or lifted dy pixels below where it was put. */
    private void finger(Activity a, int action, float dy) {
        // Every event in a gesture keeps the same down time, as MotionEvent requires, and takes
        // the current clock as its event time.
        a.getWindow().getDecorView().dispatchTouchEvent(
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, downX, downY + dy, 0));
    }

    /**
     * Lets the time pass in small steps, running what falls due: the drag list's animators repost
     * themselves with no delay, so the looper is never idle while a row is lifted.
     */
    private static void pass(int ms) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // Each 4 ms step runs at most 20 due tasks, so a task that reposts itself with no delay
        // cannot keep the loop going forever. A next time of zero means nothing is queued.
        for (int t = 0; t < ms; t += 4) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(4));
            for (int n = 0; n < 20; n++) {
                Duration next = looper.getNextScheduledTaskTime();
                if (next.isZero() || next.toMillis() > SystemClock.uptimeMillis()) {
                    break;
                }
                looper.runOneTask();
            }
        }
    }

    /** A tap on the row. */
    private void tap(Activity a, ListView lv, int position) {
        put(a, lv, position);
        // 60 ms stays well inside the platform's long-press timeout, so lifting the finger counts
        // as a tap. The following 300 ms lets the click and any activity start run.
        pass(60);
        finger(a, MotionEvent.ACTION_UP, 0);
        pass(300);
    }

    /** A long press on the row, a move by the given number of rows and the finger lifted. */
    private void drag(Activity a, ListView lv, int position, int rows) {
        // The move distance is the number of rows times the height of the first visible child.
        float dy = rows * lv.getChildAt(0).getHeight();
        put(a, lv, position);
        // 700 ms passes the long-press timeout so the drag list lifts the row. The move is then
        // sent in ten equal steps 40 ms apart, and the final 700 ms lets the drop finish.
        pass(700);
        for (int i = 1; i <= 10; i++) {
            finger(a, MotionEvent.ACTION_MOVE, dy * i / 10);
            pass(40);
        }
        finger(a, MotionEvent.ACTION_UP, dy);
        pass(700);
    }

    /** A row as the list's adapter draws it. */
    private static TwoLineListItem row(ListAdapter a, int position) {
        // Passing no recycled view makes the adapter inflate and fill a fresh row.
        return (TwoLineListItem) a.getView(position, null, null);
    }

    @Test
    public void cityListShowsReordersAndReturnsTheMovedCity() throws Exception {
        start();
        // Hiding city 1 and marking city 4 as the current location produce the struck-through and
        // bold rows checked below.
        st.getCity(1).enable(false);
        st.getCity(4).setCurrLoc(true);
        shadowOf(weather).clickMenuItem(R.id.m_cities);
        CityList list = next(weather, CityList.class).get();
        DragSortListView lv = list.getListView();
        assertEquals(5, lv.getAdapter().getCount());
        assertEquals("1. Los Angeles", row(list.getListAdapter(), 0).getText1().getText().toString());
        assertEquals("US, CA ; 34.022,-118.285", row(list.getListAdapter(), 0).getText2().getText().toString());
        assertEquals("2. (Stilli)", row(list.getListAdapter(), 1).getText1().getText().toString());
        assertTrue((row(list.getListAdapter(), 1).getText1().getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertTrue((row(list.getListAdapter(), 4).getText1().getPaintFlags() & Paint.FAKE_BOLD_TEXT_FLAG) != 0);
        assertEquals("Current Location", row(list.getListAdapter(), 4).getText2().getText().toString());

        // Los Angeles' current temperature and a widget binding under city 0 are recorded first,
        // so the checks after the drag can show that both moved with the city.
        int la = ((Forecast) st.getFcasts().elementAt(0)).getCurrent().temperature;
        list.getSharedPreferences("widgetprefs", 0).edit().putString("widgets_of_city_0", " 0x7_").commit();
        // Dragging row 0 down two rows moves Los Angeles to index 2 and Stilli up to 0. The
        // forecast and the widget key follow to index 2, and the key for index 0 is left empty.
        drag(list, lv, 0, 2);
        assertEquals("Stilli", st.getCity(0).getName());
        assertEquals("Los Angeles", st.getCity(2).getName());
        assertEquals(la, ((Forecast) st.getFcasts().elementAt(2)).getCurrent().temperature);
        assertEquals(" 0x7_", list.getSharedPreferences("widgetprefs", 0).getString("widgets_of_city_2", ""));
        assertEquals("", list.getSharedPreferences("widgetprefs", 0).getString("widgets_of_city_0", ""));

        // Leaving the list makes the moved city, index 2, the current city. The expected pager
        // item is 1, one less than that index, with the hidden Stilli now at index 0.
        list.onBackPressed();
        back(weather, list);
        assertEquals(2, Prefs.currcity);
        assertEquals(1, ((ViewPager) weather.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void reorderBeforeAnyFetchMovesTheCities() throws Exception {
        // Stopping the server before launch leaves every forecast invalid, so this reorder runs
        // with no fetched data.
        Host.stopServer();
        start();
        assertFalse(((Forecast) st.getFcasts().elementAt(0)).isValid());
        shadowOf(weather).clickMenuItem(R.id.m_cities);
        CityList list = next(weather, CityList.class).get();
        drag(list, list.getListView(), 0, 2);
        assertEquals("Stilli", st.getCity(0).getName());
        assertEquals("Los Angeles", st.getCity(2).getName());
        assertFalse(((Forecast) st.getFcasts().elementAt(2)).isValid());
    }

    @Test
    public void editCityChangesSavesAndReloads() throws Exception {
        start();
        shadowOf(weather).clickMenuItem(R.id.m_cities);
        CityList list = next(weather, CityList.class).get();
        // Tapping row 1 opens the editor for city index 1, which the screen numbers as #2.
        tap(list, list.getListView(), 1);
        ActivityController<EditCity> ec = next(list, EditCity.class);
        EditCity edit = ec.get();
        assertEquals("Edit City #2", edit.findPreference("cy_city").getTitle().toString());
        assertEquals("Stilli", ((EditTextPreference) edit.findPreference("cy_name")).getText());
        // A timezone of 100 is the hours × 100 + minutes form of 60 minutes.
        assertEquals("100", ((EditTextPreference) edit.findPreference("cy_timezone")).getText());

        ((EditTextPreference) edit.findPreference("cy_name")).setText("Bern");
        ((EditTextPreference) edit.findPreference("cy_lat")).setText("46.948");
        ((EditTextPreference) edit.findPreference("cy_lon")).setText("7.447");
        // Each setText takes effect at once: the city changes and its record is rewritten. Store
        // records count from 1, so city 1 is record 2.
        assertEquals("Bern", st.getCity(1).getName());
        assertEquals(46948, st.getCity(1).getLat());
        assertEquals("Latitude 46.948", edit.findPreference("cy_lat").getSummary().toString());
        assertEquals("Hours x 100 + Minutes (100 = 1h 0m)", edit.findPreference("cy_timezone").getSummary().toString());
        assertEquals("tD2600236948287447Bern:CHAargau:1cJDa1CDa1:CHF", st.getStore().getRecord("cities", 2));
        ((CheckBoxPreference) edit.findPreference("cy_currloc")).setChecked(true);
        // Marking the city as the current location disables the name field and shortens the stored
        // record to the current-location form.
        assertTrue(st.getCity(1).isCurrLoc());
        assertFalse(edit.findPreference("cy_name").isEnabled());
        assertEquals("Current location (GPS or Cell ID)", edit.findPreference("cy_currloc").getSummary().toString());
        assertEquals("tDl", st.getStore().getRecord("cities", 2));

        // The reload time is taken before leaving, so the wait below can tell that a new fetch ran
        // after the edit.
        long last = st.getLastReload();
        edit.onBackPressed();
        back(list, edit);
        list.onBackPressed();
        back(weather, list);
        // Returning through both screens makes the edited city the current one.
        assertEquals(1, Prefs.currcity);
        Host.waitForFetch(last);
        assertTrue(st.getLastReload() > last);
    }

    @Test
    public void theLastShownCityCannotBeHidden() throws Exception {
        start();
        // With cities 1 to 4 hidden, city 0 is the only one shown, so its show box must be
        // disabled. A hidden city's box stays enabled, and checking it shows that city again.
        for (int i = 1; i < 5; i++) {
            st.getCity(i).enable(false);
        }
        Intent i = new Intent(weather, EditCity.class).putExtra("city", 0);
        EditCity edit = Robolectric.buildActivity(EditCity.class, i).setup().get();
        assertFalse(edit.findPreference("cy_show").isEnabled());
        i = new Intent(weather, EditCity.class).putExtra("city", 3);
        edit = Robolectric.buildActivity(EditCity.class, i).setup().get();
        assertTrue(edit.findPreference("cy_show").isEnabled());
        ((CheckBoxPreference) edit.findPreference("cy_show")).setChecked(true);
        assertTrue(st.getCity(3).isEnabled());
        assertEquals("City shown", edit.findPreference("cy_show").getSummary().toString());
    }

    @Test
    public void searchedCityReplacesTheChosenOneAndIsShown() throws Exception {
        start();
        shadowOf(weather).clickMenuItem(R.id.m_search);
        ActivityController<Search> sc = next(weather, Search.class);
        Search search = sc.get();
        EditText field = search.findViewById(R.id.srchfld);
        // An empty field produces the prompt toast and starts no search.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Type a part of a city name", ShadowToast.getTextOfLatestToast());
        field.setText("xyzzy");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = search.findViewById(R.id.srchlst);
        // Waits until the background search has ended with the "No city found" toast for the
        // query.
        Host.waitFor(() -> "No city found".equals(ShadowToast.getTextOfLatestToast()));

        field.setText("bud");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The list's count changes only once a search has ended, so waiting on it waits for the
        // reply.
        Host.waitFor(() -> found.getAdapter().getCount() == 1);
        assertEquals("Budapest", row(found.getAdapter(), 0).getText1().getText().toString());
        assertEquals("HU, Budapest ; 47.498,19.063", row(found.getAdapter(), 0).getText2().getText().toString());
        shadowOf(found).performItemClick(0);

        CityList list = next(search, CityList.class).get();
        assertEquals("Replace which city with Budapest?", ((TextView) list.findViewById(R.id.title)).getText().toString());
        long last = st.getLastReload();
        // Picking row 3 in CityList replaces city 3 at once and closes the list; that city's
        // record is number 4.
        shadowOf(list.getListView()).performItemClick(3);
        assertTrue(list.isFinishing());
        assertEquals("Budapest", st.getCity(3).getName());
        assertEquals("tD2600237498299063Budapest:HUBudapest:1cJDa1CDa1:HUF", st.getStore().getRecord("cities", 4));
        // The position passes back through Search, which then finishes, and reaches Weather, where
        // it becomes the current city.
        back(search, list);
        assertTrue(search.isFinishing());
        back(weather, search);
        assertEquals(3, Prefs.currcity);
        // After the fetch, the replacing city keeps its position and has a valid forecast.
        Host.waitForFetch(last);
        assertEquals(47498, st.getCity(3).getLat());
        assertTrue(((Forecast) st.getFcasts().elementAt(3)).isValid());
    }
}
