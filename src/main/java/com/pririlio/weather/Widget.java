/*
 * Binds home-screen widgets to cities and keeps that binding in the "widgetprefs" preferences,
 * where each city index has a space-separated list of widget tokens and each widget has a
 * "widget_<id>" entry. Deletion broadcasts remove a widget from every city list. System updates,
 * this provider's own timer broadcast and phone unlock all go through updateMe, which hands the
 * still-mapped ids to the WidgetUpdate service. onEnabled starts a repeating alarm that sends the
 * timer broadcast, and onDisabled cancels it with an equal PendingIntent. Each callback fetches
 * WtState and the log again rather than relying on an earlier callback having set them.
 */
package com.pririlio.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.pririlio.common.LogFactory;

import java.util.Calendar;

public class Widget extends AppWidgetProvider {
	private Blog log;
	private WtState wtState;
	
	public static final String WIDGET_TIMER_UPDATE="com.pririlio.weather.WIDGET_TIMER_UPDATE";
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		wtState=WtState.getInstance(context);
		log=(Blog) LogFactory.getLog(this.getClass().getName(), LogFactory.FILE);
		int wid;
		
		SharedPreferences sp=context.getSharedPreferences("widgetprefs",Context.MODE_PRIVATE );
		SharedPreferences.Editor edit=sp.edit();
		
		for(int i=0; i<appWidgetIds.length; i++){
			wid=appWidgetIds[i];
			// A negative position marks the widget as unmapped, so a later updateMe zeroes its id
			// instead of counting it.
			edit.putInt("widget_"+wid, -1);
			
			// Tokens have the form "0x<hex id>_", so widget 26 is "0x1a_"; removing it from "0x1a_
			// 0x2b_" leaves " 0x2b_", which the space collapse and trim turn into "0x2b_".
			String widw=new String("0x"+Integer.toHexString(wid)+"_");
			for(int j=0; j<wtState.getCities().size(); j++){
				String widgets_of_city=sp.getString("widgets_of_city_" + j,"");
				if(widgets_of_city.indexOf(widw)>=0){
					// -- remove wid from the widgets of this city
					String new_widgets_of_city=widgets_of_city.replace(widw, "");
					new_widgets_of_city=new_widgets_of_city.replaceAll(" +", " ");
					new_widgets_of_city=new_widgets_of_city.trim();
					edit.putString("widgets_of_city_" + j,new_widgets_of_city);
				}
			}
		}
		// All removals for all ids are written in one synchronous commit before the base class
		// runs.
		edit.commit();
		
		super.onDeleted(context, appWidgetIds);
	}
	

	
	@Override
	public void onReceive(Context context, Intent intent) {
		wtState=WtState.getInstance(context);
		log=(Blog) LogFactory.getLog(this.getClass().getName(), LogFactory.FILE);

		String action=intent.getAction();
		// The deletion broadcast is read here for a single widget id; missing extras or an invalid
		// id leave everything unchanged.
		if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			Bundle extras = intent.getExtras();
	        if(extras != null) {
	            int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

	            if(widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
	                this.onDeleted(context, new int[] { widgetId });
	        }
	    } else if (WIDGET_TIMER_UPDATE.equals(action)) {
	    	// The timer names no widgets, so every id currently bound to this provider is looked
	    	// up and passed on.
	    	ComponentName comp = new ComponentName(context.getPackageName(), getClass().getName());
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    	int[] appWidgetIds = appWidgetManager.getAppWidgetIds(comp);
	    	updateMe(context, appWidgetIds,false);
	    } else if (Intent.ACTION_USER_PRESENT.equals(action)){
	    	// -- update the widgets when the user unlocks the phone
	    	ComponentName comp = new ComponentName(context.getPackageName(), getClass().getName());
	    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    	int[] appWidgetIds = appWidgetManager.getAppWidgetIds(comp);
	    	updateMe(context, appWidgetIds,false);
	    } else {
			super.onReceive(context, intent);
		}
	}
	
	/**
	 * Works on the caller's array in place: ids without a stored position become 0, which
	 * WidgetUpdate skips. The service is started only when at least one id is still mapped, and
	 * never if the preferences object is null.
	 */
	private void updateMe(Context context, int[] appWidgetIds, boolean forceUpdate) {
		int wid, cnt=0;
		
		
		// -- zero out the ids of deleted widgets and count the valid ones
		SharedPreferences sp=context.getSharedPreferences("widgetprefs",Context.MODE_PRIVATE );
	
		if(sp!=null){
			for(int i=0; i<appWidgetIds.length; i++){
				wid=appWidgetIds[i];
				int pos=sp.getInt("widget_"+wid, -1);
				if(pos<0){
					appWidgetIds[i]=0;
				} else {
					cnt++;
				}
			}
		}
		
		if(cnt>0){
			long now=System.currentTimeMillis();
			int nextScheduledReload = wtState.getNextScheduledReload();
			// Example: with a 30-minute refresh period and a fix taken 20 minutes ago, 20 > 15, so
			// the location is refreshed when the scheduled-reload value lies between 1 and 299.
			if(nextScheduledReload>0 && nextScheduledReload<300 && now-wtState.getLocLastPosMillis() > wtState.getRefreshMillis()/2){
				// -- refresh the location when a reload is near and the last position is older than half the refresh period
				wtState.handleGps();
			}
			
			Intent i = new Intent(context, WidgetUpdate.class);
			i.putExtra(WidgetUpdate.WIDGET_IDS, appWidgetIds);
			i.putExtra(WidgetUpdate.WIDGET_FORCE_UPDATE, forceUpdate);
			context.startService(i);
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		wtState=WtState.getInstance(context);
		log=(Blog) LogFactory.getLog(this.getClass().getName(), LogFactory.FILE);
	
		updateMe(context, appWidgetIds,false);

		super.onUpdate(context, appWidgetManager, appWidgetIds);

	}	

	/**
	 * Building the same action with request code 0 gives a PendingIntent that matches the
	 * scheduled one, which lets onDisabled cancel it.
	 */
	private PendingIntent makeClkItn(Context context){
		Intent updateIntent = new Intent(WIDGET_TIMER_UPDATE);
		return PendingIntent.getBroadcast(context,
		            0 /* no requestCode */, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
    @Override
    public void onEnabled(Context context) {
            super.onEnabled(context);
    		wtState=WtState.getInstance(context);
    		log=(Blog) LogFactory.getLog(this.getClass().getName(), LogFactory.FILE);

            // Get the AlarmManager service
            AlarmManager am = (AlarmManager) context
                            .getSystemService(Context.ALARM_SERVICE);
            // The first alarm fires one minute from now and then every 20000 ms; RTC alarms do not
            // wake a sleeping device.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.MINUTE, 1);
            am.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(),
                            20000, makeClkItn(context));
    }

    @Override
    public void onDisabled(Context context) {
            super.onDisabled(context);
            AlarmManager am = (AlarmManager) context
                            .getSystemService(Context.ALARM_SERVICE);
            am.cancel(makeClkItn(context));
            // Only the state reference is dropped; the alarm was cancelled just above.
            wtState=null;
    }	
}
