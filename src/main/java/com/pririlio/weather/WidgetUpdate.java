/*
 * Reloads weather data and redraws each widget bound to a city as a bitmap pushed through
 * RemoteViews, sharing the "widgetprefs" preferences that Widget maintains. onHandleIntent first
 * skips the work when the same minute and the same widget-to-city layout were already handled,
 * then requires at least one bound widget. It reloads, either forced or only if needed, unless an
 * error backoff is active, and records success or failure state. If the screen is on, it paints
 * every bound widget. When every widget is painted, or the screen is off, it saves the reload
 * time, minute and layout hash used for the next skip check.
 */
package com.pririlio.weather;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.pririlio.common.LogFactory;
import com.pririlio.common.WeatherPainter;

import java.util.Calendar;
import java.util.Date;

public class WidgetUpdate extends IntentService {
	private WtState wtState;
	private Blog log;
	private ANDGraphics graphics;

	public static final String WIDGET_IDS="com.pririlio.weather.WIDGET_IDS";
	public static final String WIDGET_FORCE_UPDATE="com.pririlio.weather.WIDGET_FORCE_UPDATE";
	public static final String WIDGET_FORCE_REFRESH="com.pririlio.weather.WIDGET_FORCE_REFRESH";
	
	public WidgetUpdate() {
		super("WidgetUpdate");
	}
	
	public WidgetUpdate(String name) {
		super(name);
	}
	
	private  int width = 0;
	private  int height = 0;
	
	/**
	 * Converts a fixed 144x72 dp widget size to pixels, for example 288x144 at density 2, and
	 * passes it to the shared static graphics size as well.
	 */
	private void setDimensions() {
		int widthDip=144;
		int heightDip=72;
		
		Resources r = getResources();
		float wpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDip, r.getDisplayMetrics());
		float hpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDip, r.getDisplayMetrics());
		
		width=(int) wpixels;
		height=(int) hpixels;

		ANDGraphics.resizeScreenStatic(width, height);
	}

	/**
	 * Concatenates every city's widget list in index order, so adding, removing or moving a widget
	 * between cities changes the resulting hash.
	 */
	private int widgetHash(SharedPreferences sp) {
		StringBuffer  all=new StringBuffer("");
		for(int i=0; i<wtState.getCities().size(); i++){
			String widgets_of_city=sp.getString("widgets_of_city_" + i,"");
			all.append(widgets_of_city);
		}
		int hash=all.toString().hashCode();
		all.setLength(0);
		
		return hash;
	}
	
	/**
	 * Returns the first city index whose list contains this widget's "0x<hex>_" token, or -1 when
	 * no city holds it.
	 */
	private int findCity(SharedPreferences sp, int wid) {
		int currcity=-1;
		
		String widw="0x"+Integer.toHexString(wid)+"_";
		for(int j=0; j<wtState.getCities().size(); j++){
			String widgets_of_city=sp.getString("widgets_of_city_" + j,"");
			if(widgets_of_city.indexOf(widw)>=0){
				currcity=j;
				break;
			}
		}
		
		return currcity;
	}

	/**
	 * Returns the city of the first widget in the array that has one, or -1 if none has; zeroed
	 * ids simply find no city.
	 */
	private int findCurrcity(SharedPreferences sp, int[] appWidgetIds) {
		int currcity=-1;
		int wid=0;
		
		for(int i=0; i<appWidgetIds.length; i++){
			wid=appWidgetIds[i];
			currcity=findCity(sp,wid);
			if(currcity>=0)
				break; // the first widget attached to a city is enough
		}
		
		return currcity;
	}
	
	
	
	/**
	 * Without a PowerManager the screen is assumed on, so drawing still happens.
	 */
	private boolean isScreenOn() {
	    PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
	    if(pm!=null) {
	    	return pm.isScreenOn();
	    }
	    return true;
	}
	

	
	@Override
	protected void onHandleIntent(Intent intent) {
		int[] appWidgetIds;
		long now=System.currentTimeMillis();
		boolean forceUpdate = intent.getBooleanExtra(WIDGET_FORCE_UPDATE, false);
		boolean forceRefresh = intent.getBooleanExtra(WIDGET_FORCE_REFRESH, false);
		
		wtState=WtState.getInstance(getApplicationContext());
		log=(Blog) LogFactory.getLog(this.getClass().getName(), LogFactory.FILE);
		
		
		SharedPreferences sp=getSharedPreferences("widgetprefs",Context.MODE_PRIVATE);
		
		Calendar cal=Calendar.getInstance();
		Date date=new Date();
		cal.setTime(date);
		// Adding one gives values 1 to 60, which can never equal the default 0 returned when
		// "lastrefreshmin" was never saved, so the first run is not skipped.
		int lastrefreshminute=cal.get(Calendar.MINUTE) +1 ; // refresh only once per minute
		
		int widgethash=widgetHash(sp);
		
		if(sp!=null){
			// Skipped only when the minute and the layout hash both match the saved values and no
			// refresh was forced.
			if( (lastrefreshminute==sp.getInt("lastrefreshmin", 0)) && (widgethash==sp.getInt("widgethash", 0)) && !forceRefresh ) {
				// this is an uneeded update - the list of the attached widgets did not change
				return;
			}
		}
		
		appWidgetIds = intent.getIntArrayExtra(WIDGET_IDS);
		
		// -- nothing to do if no widget is attached to a city
		
		if( findCurrcity(sp,appWidgetIds)<0 ){
			return;
		}
	
		boolean success=true;
		
		wtState.setLastReload(sp.getLong("lastreload", 0));
		
		int retval=1;

		
		// after repeated errors the next reload is postponed until this time
		long trynowagain=sp.getLong("trynowagain", now);
		
		if(trynowagain<=now){
			if( forceUpdate ) {
				retval=wtState.reload_here();
			} else {
				retval=wtState.reload_if_needed(true, false);
			}
		}
		
		// retval stays 1 when the backoff blocks the reload, so the error bookkeeping below runs
		// only after an actual reload attempt that returned 0 or less.
		if (retval<=0){
			if( wtState.getLastError()==null ){
				// no error
				if(!sp.getBoolean("lastwassuccess", true)){
					SharedPreferences.Editor edit=sp.edit();
					edit.putBoolean("lastwassuccess", true);
					edit.putLong("firsterrortime", 0);
					// A success after errors clears both the first-error time and any backoff.
					edit.remove("trynowagain");
					edit.commit();
				}
			} else {
				// last reload was error
				if(sp.getBoolean("lastwassuccess", true)){
					// first error, not a second in a row
					SharedPreferences.Editor edit=sp.edit();
					edit.putBoolean("lastwassuccess", false);
					edit.putLong("firsterrortime", now);
					edit.remove("trynowagain");
					edit.commit();
				} else {
					long firsterrortime=sp.getLong("firsterrortime", now);
					
					// Example: first error at t = 0 and another error at t = 11 min, which is more
					// than 10 minutes later, so reloads pause until t = 26 min.
					if((now-firsterrortime)>10*60000) {
						SharedPreferences.Editor edit=sp.edit();
						edit.putLong("trynowagain", now+15*60000);
						edit.commit();
					}
				}
			}
		}
		
		 
		
		// With the screen off nothing is drawn, but success stays true, so the minute and hash are
		// still saved below.
		if (isScreenOn()){
			for(int i=0; i<appWidgetIds.length; i++){
				int wid=appWidgetIds[i];
				if(wid==0)continue;
				
				int currcity=findCity(sp,wid);
				if(currcity<0) continue;
				
				setDimensions();
				
				RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);
				//create intent to invoke main activity
				Intent clickIntent = new Intent(getApplicationContext(),Weather.class);
				Bundle b = new Bundle();
				b.putChar("mode", 'c');
				b.putInt("city", currcity);
				
				clickIntent.putExtras(b);
				// clear activity stack
				clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// Giving each widget distinct intent data keeps their PendingIntents separate;
				// otherwise FLAG_UPDATE_CURRENT would overwrite one widget's city extra with
				// another's.
				clickIntent.setData(Uri.withAppendedPath(Uri.parse("weather://widget/id/#togetituniqie"+wid), String.valueOf(wid)));
	
				PendingIntent clickPI = PendingIntent.getActivity(this, 0 /* no requestCode */, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.widget, clickPI);
				
					
				Bitmap bitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
				Canvas canvas=new Canvas(bitmap);
				
				ANDResource resource=(ANDResource) wtState.getResource();
				graphics=new ANDGraphics(resource);
				graphics.setResourcePrefix("");
				// The painter works in a logical space 6000 units wide with a height scaled to the
				// bitmap's aspect, so a 288x144 bitmap gives 6000x3000.
				int logW=6000;
				int logH=(int) (canvas.getHeight()*((double)logW/canvas.getWidth()));
				
				graphics.resizeScreen(canvas.getWidth(), canvas.getHeight());
	
				graphics.setCanvas(canvas,logW,logH);
	
				
				
				WeatherPainter mc=new WeatherPainter(wtState,wtState,new ANDFont());

				// The lock is taken before isLoading is checked and is released on both paths. If
				// loading is in progress, the loop ends and success becomes false, so no state is
				// saved and the next trigger tries again.
				wtState.setLoadingLock(true);
				if(!wtState.isLoading()){
					graphics.beginFrame(logW,logH);
					mc.widget_me(graphics,logW,logH,currcity);
					wtState.setLoadingLock(false);
					graphics.endFrame();
					views.setImageViewBitmap(R.id.widget, bitmap);
					AppWidgetManager aw = AppWidgetManager.getInstance(this);
				
					aw.updateAppWidget(wid, views);
				} else {
					// -- still loading, stop here and retry later
					i=appWidgetIds.length;
					success=false;
				}
				
				wtState.setLoadingLock(false);
				
				bitmap.recycle();
	
			
			}
		}
		
		// -- remember the state so that the next update in the same minute is skipped
		if (success){
			SharedPreferences.Editor edit=sp.edit();
			edit.putLong("lastreload", wtState.getLastReload());
			edit.putInt("lastrefreshmin", lastrefreshminute);
			edit.putInt("widgethash", widgethash );
			edit.commit();
		}
		
	}
}
