/*
 * Shows weather forecasts as a swipeable pager with one page per enabled city, or a single page in
 * display mode 'b', and keeps them current while the screen is visible. onCreate takes the shared
 * WtState, builds WtSliderAdapter on the ViewPager, applies "mode", "city" and "reload" extras to
 * Prefs, then reloads always or only when needed. The static Prefs.currcity and Prefs.dispmode are
 * the state shared by the adapter, the page listener, single taps and results from CityList and
 * Search. RefreshHandler polls every 30 seconds between onResume and onPause. The update menu item
 * runs AsyncUpdate to compare versions, and DownloadTask then fetches the package and opens the
 * installer.
 */
package com.pririlio.weather;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import com.pririlio.common.City;
import com.pririlio.common.Forecast;
import com.pririlio.common.LogFactory;
import com.pririlio.common.Prefs;
import com.pririlio.common.Update;
import com.pririlio.common.WeatherPainter;
import com.pririlio.port.Canvasable;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Acts as its own gesture and touch listener; of the gesture callbacks only onSingleTapUp has any
 * effect.
 */
public class Weather extends FragmentActivity
implements GestureDetector.OnGestureListener, OnTouchListener {
    /**
     * Fed by onTouch and released in onDestroy.
     */
    private GestureDetectorCompat gestureDetector;
    /**
     * Holds the player from the latest beep; each player releases itself when playback completes.
     */
    private MediaPlayer mp;
    private WtSliderAdapter pagerAdapter;
    /**
     * Starts as a plain Blog and is replaced in onCreate by the logger from LogFactory.
     */
    private Blog log = new Blog();
    /**
     * Set from the current configuration in onCreate and updated in onConfigurationChanged;
     * nothing else here reads it.
     */
    private int orientation;
    /**
     * Both me and canvas are set to the same WtState object as wtState in onCreate; canvas is used
     * by taps to close the bubble.
     */
    private WtState me;
    private Canvasable canvas = null;
    private RefreshHandler refreshHandler;
    private WtState wtState = null;
    /**
     * Shown while AsyncUpdate checks for a new version and dismissed in its onPostExecute, so it
     * must be assigned before that task runs.
     */
    private ProgressDialog progressDialog;
    /**
     * Built by update(), shown by DownloadTask.onPreExecute and set to null once the download has
     * finished.
     */
    private ProgressDialog updateDialog;
    /**
     * Request codes passed to startActivityForResult and told apart in onActivityResult.
     */
    private static final int CITYLIST = 1;
    private static final int SEARCH = 2;
    /**
     * Cleared at the end of onCreate, so the location-based reload check there sees it as true.
     */
    private boolean firstStart = true;
    private ViewPager viewPager;
    /**
     * True only between onResume and onPause; single taps are ignored while it is false.
     */
    private boolean visible = false;
    /**
     * Raised while onSingleTapUp rebuilds the pager so that onPageSelected, fired by setAdapter
     * and setCurrentItem, does not overwrite Prefs.currcity.
     */
    private boolean noonpageselected = false;
    
    /**
     * Does nothing when Prefs.sound is off; in normal ringer mode it plays R.raw.glass, in vibrate
     * mode it vibrates for 250 ms, and in silent mode it does nothing.
     */
    public void beep() {
        if(!Prefs.sound)
            return;
        AudioManager amanager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if(amanager.getRingerMode()==AudioManager.RINGER_MODE_NORMAL) {
            // A fresh player is created on each call; the completion listener below releases it
            // after it has played.
            mp=MediaPlayer.create(this, R.raw.glass);
            if(!mp.isPlaying()) {
                mp.setOnCompletionListener (new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release(); }}
                );
                mp.start();
            }
        } else
            if(amanager.getRingerMode()==AudioManager.RINGER_MODE_VIBRATE) {
                Vibrator vibrator=(Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(250);
            }
    }

    /**
     * updateDialog has to be built before execute(), because execute() runs onPreExecute at once
     * on this thread and that calls updateDialog.show().
     */
    public void update(String upurl) {
        updateDialog = new ProgressDialog(this);
        updateDialog.setMessage("Downloading update...");
        updateDialog.setIndeterminate(true);
        updateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Being cancelable lets the back button fire the cancel listener below, which calls
        // cancel(true); doInBackground then stops at its next isCancelled check.
        updateDialog.setCancelable(true);
        // execute this when the downloader must be fired
        final DownloadTask downloadTask = new DownloadTask(this);
        downloadTask.execute(upurl);

        updateDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel(true);
            }
        });
    }

    /**
     * Only records the new orientation value.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
        }
    }

    /**
     * Runs a self-rescheduling loop on message 0: each tick reloads when needed and posts the next
     * tick 30 s later. stop() sets a flag so the next tick is swallowed and the chain ends, while
     * later() clears the flag and restarts it.
     */
    class RefreshHandler extends Handler {
        private boolean willstop = false;
        @Override
        public void handleMessage(Message msg) {
            if(!willstop) {
                // A nonzero result from reload_if_needed means data changed, so the display is
                // redrawn.
                if(wtState.reload_if_needed()!=0) {
                    wtState.refresh();
                }
                // 30*1000 = 30000 ms until the next tick.
                later(30*1000);
            } else {
               // The swallowed tick ends the loop; the flag is reset so a later start works
               // normally.
               willstop = false;
            }
        }
        public void later(long howmuch) {
            // Dropping any pending tick first keeps exactly one loop alive, even when later() is
            // called while a tick is queued.
            this.removeMessages(0);
            // Cancels a stop request that no tick has consumed yet.
            willstop = false;
            sendMessageDelayed(obtainMessage(0), howmuch);
        }
        public void stop() {
            willstop = true;
        }
    };
    /**
     * Forecasts are saved before WtState is stopped.
     */
    @Override
    protected void onStop() {
        Forecast.saveForecasts(this.wtState.getFcasts());
        wtState.stop();
        super.onStop();
    }
      
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       MenuInflater inflater = getMenuInflater();
       inflater.inflate(R.menu.menu, menu);
       return super.onCreateOptionsMenu(menu);
    }

    /**
     * A CITYLIST result moves to "lastcity" and reloads only when "changed" is 1; a SEARCH result
     * with "newcity" moves there and always reloads. For example, lastcity 3 with no changed key
     * selects the page of city 3 and saves prefs without reloading. Failed results are only
     * logged.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK) {
            Bundle extr = data.getExtras();
            // An OK result without extras is ignored.
            if(extr==null)
                return;
            if(requestCode==CITYLIST) {
                int changed=-1, lc = -1;
                if(extr.containsKey("changed")) {
                    changed = extr.getInt("changed");
                }
                if(extr.containsKey("lastcity")) {
                    lc = extr.getInt("lastcity");
                }
                // When "lastcity" is missing, lc stays -1 and nothing happens, even if "changed"
                // is 1.
                if(lc>=0) {
                    Prefs.currcity = lc;
                    this.viewPager.setCurrentItem(this.pagerAdapter.getPage(Prefs.currcity));
                    wtState.savePrefs(); // save which city we're showing
                    if(changed==1) {
                        wtState.reload();
                    }
                }
            } else
                if(requestCode==SEARCH) {
                    if(extr.containsKey("newcity")) {
                        Prefs.currcity = extr.getInt("newcity");
                        this.viewPager.setCurrentItem(this.pagerAdapter.getPage(Prefs.currcity));
                        wtState.savePrefs(); // save which city we're showing
                        wtState.reload();
                    }
                }
        } else {
            if(log!=null) {
                // For a cancelled city list this logs "failure 0 for request CITYLIST", since
                // RESULT_CANCELED is 0.
                log.log("onActivityResult() returned failure "+Integer.toString(resultCode)+" for request "+(requestCode==CITYLIST?"CITYLIST":(requestCode==SEARCH?"SEARCH":"*UNKNOWN*")));
            }
        }
    }

    /**
     * Help, about and later_html pages share the Reader activity and are chosen by its "name"
     * extra; the city list and search report back through onActivityResult. Unknown items return
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        Bundle b;
        switch (item.getItemId()) {
            case R.id.m_prefs:
                startActivity(new Intent(this, Options.class));
                break;
            case R.id.m_feedback:
                startActivity(new Intent(this, Feedback.class));
                break;
            case R.id.m_help:
                i = new Intent(this, Reader.class);
                b = new Bundle(); b.putString("name", "help_html"); i.putExtras(b);
                startActivity(i);
                break;
            case R.id.m_about:
                i = new Intent(this, Reader.class);
                b = new Bundle(); b.putString("name", "about_html"); i.putExtras(b);
                startActivity(i);
                break;
            case R.id.m_refresh:
                wtState.reload();
                break;
            case R.id.m_cities:
                i = new Intent(this, CityList.class);
                b = new Bundle(); b.putBoolean("cityedit", true); i.putExtras(b);
                startActivityForResult(i, CITYLIST);
                break;
            case R.id.m_search:
                startActivityForResult(new Intent(this, Search.class), SEARCH);
                break;
            case R.id.m_update:
                // The version string comes from the "MIDlet-Version" property of WtState and only
                // appears in the dialog title.
                String ver = wtState.getProperty("MIDlet-Version");
                // Assigned before AsyncUpdate starts, because its onPostExecute dismisses this
                // dialog.
                this.progressDialog = ProgressDialog.show(this, 
                        new String("Checking update for v"+ver),
                        "Please wait...", 
                        true);
                Weather.AsyncUpdate asu = new Weather.AsyncUpdate(this);
                asu.execute(new String[] {});
                return false;
            case R.id.m_persuader:
                i = new Intent(this, Reader.class);
                b = new Bundle(); b.putString("name", "later_html"); i.putExtras(b);
                startActivity(i);
                break;
            case R.id.m_pay:
                i = new Intent(this, Payment.class);
                startActivity(i);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Every touch is routed through the gesture detector, which reports single taps to
     * onSingleTapUp.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
 
    /**
     * Touches that reach the activity itself are not consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        return false;
    }
     
    @Override
    public boolean onDown(MotionEvent e) { return false; }
 
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) { return false; } 

    @Override
    public void onLongPress(MotionEvent e) { }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
 
    @Override
    public void onShowPress(MotionEvent e) { 
    }
 
    /**
     * A tap inside the open bubble closes it. Otherwise the tap cycles the display mode: with more
     * than one enabled city it goes a→b→c→a, and with one city it goes a→c and any other mode→a,
     * skipping 'b'. For example, with one city mode 'b' becomes 'a'. After the mode changes, the
     * pager is rebuilt for it.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) { 
        boolean res = false;
        if(visible) {
            char nm = Prefs.dispmode;
            if(wtState.getWtp().isBubble()) {
                int x = (int)e.getX();
                int y = (int)e.getY();
                WeatherPainter wtp = wtState.getWtp();
                // bubblePos indices 0 and 2 bound x, and 1 and 3 bound y, after each is converted
                // with ANDGraphics.last_logical2x or last_logical2y; taps exactly on an edge do
                // not count as inside.
                if(x>ANDGraphics.last_logical2x(wtp.bubblePos(0)) && x<ANDGraphics.last_logical2x(wtp.bubblePos(2)) &&
                        y>ANDGraphics.last_logical2y(wtp.bubblePos(1)) && y<ANDGraphics.last_logical2y(wtp.bubblePos(3))
                        ) {
                    canvas.setBubble(null);
                    canvas.refresh();
                    return true;
                }
            }
            // Mode 'b' shows one page for all cities, so it is only in the cycle when more than
            // one city is enabled.
            int count = wtState.enabledCityCount();
            if(count>1) {
                if(nm=='a') {
                    nm = 'b';
                } else
                    if(nm=='b') {
                        nm = 'c';
                    } else
                        if(nm=='c') {
                            nm = 'a';
                        }
            } else {
                if(nm=='a') {
                    nm = 'c';
                } else {
                    nm = 'a';
                }
            }
            Prefs.dispmode = nm;
            noonpageselected = true;
            pagerAdapter.notifyDataSetChanged();
            // Setting the adapter again discards all existing pages, so every page is recreated
            // for the new mode and getCount is read afresh, e.g. 1 in mode 'b'.
            viewPager.setAdapter(pagerAdapter);
            // Puts the pager back on the page of the current city after the rebuild reset its
            // position.
            viewPager.setCurrentItem(pagerAdapter.getPage(Prefs.currcity));
            wtState.refresh();
            ViewGroup vg=(ViewGroup) findViewById(R.id.pager);
            vg.invalidate();
            noonpageselected = false;
            res = true;
        }
        return res;
    }
            
    private void getcells() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        List <NeighboringCellInfo> cids = tm.getNeighboringCellInfo();
        if(cids==null || cids.isEmpty())
            return;
        for(@SuppressWarnings("unused") NeighboringCellInfo cell : cids) {
        }
    }

    /**
     * Redraws and rechecks data on return, then starts the refresh loop, whose first tick comes
     * after 5 s and every later one after 30 s. visible is set last, so taps take effect only once
     * setup is done.
     */
    @Override
    protected void onResume() 
    {
        super.onResume();
        wtState.refresh();
        if(this.pagerAdapter!=null)
            this.pagerAdapter.notifyDataSetChanged();
        wtState.reload_if_needed();
        refreshHandler.later(5000);
        visible = true;
        // Let's see if we have location info for current city
        wtState.handleGps(); 
    }

    /**
     * Drops references so the detector, handler and adapter do not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        this.gestureDetector = null;
        this.refreshHandler = null;
        this.pagerAdapter = null;
        super.onDestroy();
    }

    /**
     * Walks the view tree, detaching background drawable callbacks and removing children.
     * AdapterView subclasses are not emptied because they do not support removeAllViews.
     */
    private void unbindDrawables(View v) {
        if (v.getBackground() != null) {
            v.getBackground().setCallback(null);
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            // Children are unbound before their parent removes them, so every descendant is
            // reached.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) v).getChildAt(i));
            }
            ((ViewGroup) v).removeAllViews();
        }
    }
    
    /**
     * visible is cleared first so that taps during teardown are ignored. Prefs and widgets are
     * saved, the resource memory cache is cleared, the refresh loop is told to stop, and the
     * pager's views are stripped.
     */
    @Override
    protected void onPause() 
    {
        visible = false;
        super.onPause();
        if(this.wtState!=null) {
            this.wtState.savePrefs();
            this.wtState.refresh_wids(true);
            ((ANDResource)this.wtState.getResource()).clearMemCache();
        }
        // Only sets the flag: the queued tick stays queued and ends the loop when it arrives,
        // unless onResume calls later() first and replaces it.
        refreshHandler.stop();
        unbindDrawables(findViewById(R.id.pager));
    }

    /**
     * Sets up state in order: shared WtState, window features, pager and adapter, intent extras,
     * page indicator, refresh handler, and finally the initial reload.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        // The shared WtState is obtained before super.onCreate and before anything else in this
        // method uses it.
        wtState = WtState.getInstance(this);
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        log = (Blog) LogFactory.getLog(this.getClass().getName(), LogFactory.FILE); // sets this log level
        boolean forcereload = false;
        setTheme(R.style.WtTheme_Mid);
        me = wtState;
        canvas = wtState;
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
         
        // Swipe-Events auf den TouchListener registrieren
        gestureDetector = new GestureDetectorCompat(this, this);
        Display display = getWindowManager().getDefaultDisplay();
        // The page margin is a fifth of the screen width; for example, 720 px gives a 144 px gap
        // between pages.
        @SuppressWarnings("deprecation")
        int width = display.getWidth();
        
        // Instantiate a ViewPager and a PagerAdapter.
        this.pagerAdapter = new WtSliderAdapter(getSupportFragmentManager(), wtState, this);
        setContentView(R.layout.pager);
        viewPager = (ViewPager)this.findViewById(R.id.pager);
        viewPager.setAdapter(this.pagerAdapter);
        viewPager.setPageMargin(width/5);
        // Looking for arguments
        {
            // A "mode" char replaces Prefs.dispmode and refreshes the adapter only when it
            // differs; "city" selects Prefs.currcity; the mere presence of "reload" forces a
            // reload. Prefs are saved whenever any extras exist.
            Bundle extr = this.getIntent().getExtras();
            if(extr!=null) {
                if(extr.containsKey("mode")) {
                    char nm = extr.getChar("mode");
                    if(Prefs.dispmode!=nm) {
                        Prefs.dispmode = nm;
                        pagerAdapter.notifyDataSetChanged();
                    }
                }
                if(extr.containsKey("city")) {
                    Prefs.currcity = extr.getInt("city");
                }
                if(extr.containsKey("reload")) {
                    forcereload = true;
                }
                wtState.savePrefs();
            }
        } 
        UnderlinePageIndicator pin = (UnderlinePageIndicator)this.findViewById(R.id.indi);
        // Alpha 0 makes the underline fully transparent.
        pin.setSelectedColor(Color.argb(0, 128, 128, 128));
        pin.setViewPager(viewPager);
        pin.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) { 
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { 
            }
            @Override
            public void onPageSelected(int position) { 
                // Turns a pager position into a city index by counting only enabled cities. For
                // example, with A enabled, B disabled and C enabled, position 1 passes A (cix
                // becomes 1), skips B, and stops at C with cix = 2. Mode 'b' has one page for all
                // cities, so it is skipped.
                if (Prefs.dispmode != 'b' && !noonpageselected) {
                    // real city index position is different than pager idx
                    int cix = 0;
                    for (int i = 0; i < wtState.getCities().size(); i++) {
                        if (((City) wtState.getCities().elementAt(i)).isEnabled()) {
                            if (cix == position) {
                                cix = i;
                                break;
                            }
                            cix++;
                        }
                    }
                    Prefs.currcity = cix;
                    wtState.savePrefs();
                }
            }
        });
         // Opens on the page of the current city, which the extras may have changed.
         viewPager.setCurrentItem(this.pagerAdapter.getPage(Prefs.currcity));
                    this.orientation = this.getResources().getConfiguration().orientation;

           IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
           screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

           // Created here because onResume's later() call needs it.
           this.refreshHandler = new RefreshHandler();
            // When WtState's forceReload(false) returns true, the reload below becomes
            // unconditional.
            if(wtState.forceReload(false)) {
              forcereload = true;
            }
            // If currcity is location based, then we need to reload here
            // this is first start, main Weather Activity
            // and currcity is Gps/Cellid based
            // and Cell-ID has changed
            if(firstStart && wtState.isAnyCurrLoc() && wtState.cidIsChangedOrExpired()) {
                forcereload = true;
            }
            // A forced reload fetches now; otherwise WtState decides whether its data needs
            // fetching.
            if(forcereload) {
                wtState.reload();
            } else
                wtState.reload_if_needed();
            firstStart = false;
    }

    /**
     * Runs the version check off the UI thread and keeps its outcome in newer. onPostExecute, on
     * the UI thread, closes the progress dialog, then offers the update or reports that the app is
     * current or that an error occurred.
     */
    private class AsyncUpdate extends AsyncTask<String, Void, String> {
        private boolean newer;
        private Context ctx; 
        public AsyncUpdate(Context c) {
            this.ctx = c;
            newer = false;
        }
        @Override
        protected String doInBackground(String... n) {
            // check whether a newer version is available
            if(wtState.getUpdate().isNewVersion())
                newer = true;
            // The returned string carries nothing; the outcome travels in newer.
            return "";
        }
 
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            if(this.newer) {
                // "Update" starts the download through update() with the URL from the same Update
                // object; "Cancel" just closes the dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // Yes
                            update(wtState.getUpdate().getUpdURL());
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // No
                            break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this.ctx);
                Update upd = wtState.getUpdate();
                builder.setMessage("Update for "+upd.getNewVersion()+"?\n\n"+upd.getRelnotes())
                           .setPositiveButton("Update", dialogClickListener)
                           .setNegativeButton("Cancel", dialogClickListener).show();
            } else {
                // With no newer version and no error the app is current; otherwise the error text
                // is shown.
                if(wtState.getUpdate().lastError()==null) {
                    Toast.makeText(this.ctx, R.string.newest, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this.ctx, "Error: "+wtState.getUpdate().lastError(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    // usually, subclasses of AsyncTask are declared inside the activity class.
    // that way, you can easily modify the UI thread from here
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * Used for system services, the output file and toasts.
         */
        private Context context;
        /**
         * Held from onPreExecute until onPostExecute or onCancelled.
         */
        private PowerManager.WakeLock mWakeLock;
        /**
         * Stays -1 when the server reports no length, which keeps the progress dialog
         * indeterminate.
         */
        private int fileLength=-1;
        /**
         * Set before any bytes are written; onPostExecute passes this file to the installer.
         */
        private String path=null;

        public DownloadTask(Context context) {
            this.context = context;
        }

        /**
         * Returns null on success, "cancel" when cancelled while reading, and otherwise an error
         * text: the HTTP status line for a non-200 reply or the exception's toString. The finally
         * block closes the streams and disconnects on every path, early returns included.
         */
        @Override
        protected String doInBackground(String... sURL) {
            HttpURLConnection connection = null;
            String res = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                // Only the first argument is used.
                URL url = new URL(sURL[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // kept in the app's own folder, which no other app can write; the installer reads it
                path = context.getFileStreamPath("Weather.apk").getPath();
                output = context.openFileOutput("Weather.apk", Context.MODE_WORLD_READABLE);

                // Copies in 4096-byte chunks.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling with back button
                    if (isCancelled()) {
                        input.close();
                        return "cancel";
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // The exception text becomes the result and is shown in a toast.
                res = e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) { }

                // Disconnects only after both streams are closed.
                if (connection != null)
                    connection.disconnect();
            }
            return res;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user 
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off; it is tagged with
            // this class name.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            // Runs on the UI thread inside execute(), so updateDialog is already built by then.
            updateDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            updateDialog.setIndeterminate(false);
            updateDialog.setMax(100);
            updateDialog.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
            // the dialog was cancelled, so onPostExecute does not run
            mWakeLock.release();
        }

        @Override
        protected void onPostExecute(String result) {
            // The lock is released and the dialog discarded on every finished run. Only a null
            // result opens the package installer on the saved file; "cancel" is silent, and any
            // other text is shown as an error toast.
            mWakeLock.release();
            updateDialog.dismiss();
            updateDialog = null;
            if (result == null) { 
                Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(new File(this.path)), 
                        "application/vnd.android.package-archive");
                startActivity(promptInstall); 
            }
            else if(!result.equals("cancel"))
                Toast.makeText(context,"Download error: "+result, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps pager positions to enabled cities, with a single page in mode 'b'. Fragments that
     * report themselves dirty are rebuilt when the data set changes.
     */
    public class WtSliderAdapter extends FragmentStatePagerAdapter {
        private WtState wtState;
        private Weather activity;
        private int prevcount = 0;
        
        public WtSliderAdapter(FragmentManager fm, WtState wtState, Weather activity) {
           super(fm);
           this.wtState = wtState; 
           this.activity = activity;
        }

        @Override
        public int getItemPosition(Object object) {
            WtFrag frg = (WtFrag)object;
            // POSITION_NONE makes the pager destroy and recreate that page on
            // notifyDataSetChanged; clean pages are kept.
            return frg.isDirty() ? POSITION_NONE : POSITION_UNCHANGED;
        }

        /**
         * Pager position by city idx
         */
        public int getPage(int city) {
            // Returns the page of the first enabled city at or after the given index. For flags
            // [on, off, on, on] and city 1, city 0 is counted (cnt = 1), city 1 is skipped, and
            // city 2 returns 1. An index past every enabled city returns the enabled count, one
            // past the last page.
            int cnt = 0;
            for(int i=0; i<this.wtState.getCities().size(); i++) {
                if(((City) this.wtState.getCities().elementAt(i)).isEnabled()) {
                    if(i>=city) return cnt;
                    cnt++;
                }
            }
            return cnt;
        }

        /**
         * City idx by pager position
         */
        public int getSlot(int position) {
            // The inverse of getPage: for flags [on, off, on], position 1 returns index 2. A
            // position past the last page returns the enabled count rather than a list index.
            int cix = 0;
            for(int i=0; i<this.wtState.getCities().size(); i++) {
                if(((City) this.wtState.getCities().elementAt(i)).isEnabled()) {
                    if(cix == position) return i;
                    cix++;
                }
            }
            return cix;
        }
        
        @Override
        public Fragment getItem(int position) {
            // Each fragment gets its city index, this activity and the current page count.
            int cix = getSlot(position);
            return new WtFrag(cix, this.activity, this.getCount());
        }
        
        @Override
        public int getCount() {
            // Mode 'b' always has one page; other modes have one per enabled city.
            final int count;
            if(Prefs.dispmode != 'b') {
                count = this.wtState.enabledCityCount();
            } else {
                count = 1;
            }
            // prevcount is updated before notifying, so when the pager calls getCount again during
            // the notification it sees no change and does not recurse.
            if(count != this.prevcount) {
                this.prevcount = count;
                this.notifyDataSetChanged();
            }
            return count;
        }     
   }
    
}
