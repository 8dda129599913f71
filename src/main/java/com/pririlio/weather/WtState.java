/*
 * Holds the one shared state of the weather app: five city slots with their forecasts, the
 * platform adapters for storage, network, resources, image cache and cell id, the display size,
 * and up to five page views. getInstance creates it once and rebinds the activity or context on
 * each call. Construction reads display metrics, builds the adapters, loads the cities and starts
 * or stops location acquisition. reload_if_needed compares the time since the last fetch, or the
 * age of stored forecasts, with the interval chosen by Prefs.auto, and fetches on the caller's
 * thread (reload_here) or a new one (reload). The loading flag keeps fetches from overlapping,
 * quitall makes a running fetch give up, and afterwards refresh redraws each registered view and
 * the widgets.
 */
package com.pririlio.weather;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.pririlio.common.City;
import com.pririlio.common.CitySearch;
import com.pririlio.common.Forecast;
import com.pririlio.common.LogFactory;
import com.pririlio.common.Meteo;
import com.pririlio.common.Prefs;
import com.pririlio.common.Update;
import com.pririlio.common.WeatherPainter;
import com.pririlio.port.Appable;
import com.pririlio.port.Canvasable;
import com.pririlio.port.Cellable;
import com.pririlio.port.Imagecacheable;
import com.pririlio.port.Netable;
import com.pririlio.port.Resourceable;
import com.pririlio.port.Storeable;
import com.larvalabs.svgandroid.SVGParser;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class WtState implements Appable, Canvasable
{
private Weather wth;
private Vector cities;
private Vector fcasts;
private Context ctx;
private Blog log = new Blog();
/**
 * Cache of property lookups, keyed by the name exactly as passed to getProperty; seeded with
 * gg-platform.
 */
private Hashtable derivedProps;
private ANDStore sto;
private ANDNet net;
private Prefs prf;
private ANDResource res;
/**
 * Five slots indexed by page, filled with null in fillDerivedProps and set by addView; setBubble
 * and refresh read slots 0 to 4, so the vector must keep five elements.
 */
private Vector<WtView> wts = new Vector<WtView>(5);
private ANDImagecache imc = null;
private boolean loading;
private String error;
private Update upd;
private boolean forcereload;
/**
 * Time in millis of the last successful fetch in this run; 0 means none yet, and
 * clearLoading(true) puts it back to 0.
 */
private long lastreload;
/**
 * Set by stop and checked by reload_here before and after the fetch; cleared by getInstance and
 * refresh.
 */
private boolean quitall;
private static WtState ins;
private ANDCell cll;
private WeatherPainter wtp;
private int screenWidth;
private int screenHeight;
private Loc loc;
private String bubble;
/**
 * Refresh intervals in minutes, indexed by Prefs.auto; index 0 is so long (about 68 years) that
 * setting never reloads on its own, and its seconds still fit an int. With index 2 the interval
 * is 60 min, and getRefreshMillis gives 60*60*1000 = 3600000.
 */
private long refresh[] = {Integer.MAX_VALUE/60,30,60,2*60,4*60,24*60};  // in min
/**
 * While true, setLoading waits in 150 ms steps before taking the loading flag; set and cleared
 * through setLoadingLock.
 */
private boolean loadinglock;

/**
 * Either argument may be null; with no context, the activity's application context is used.
 */
private WtState(Weather w,Context c)
{
log = (Blog)LogFactory.getLog(getClass().getName(),LogFactory.FILE);
this.loading=false;
this.forcereload=false;
this.quitall=false;
this.lastreload=0;
this.error=null;
this.wth=w;
this.cities=new Vector(5);
this.fcasts=new Vector(5);
this.ctx=c;
if( (this.ctx==null) && (this.wth!=null) )
	{
	this.ctx=this.wth.getApplicationContext();
	}
this.fillDerivedProps();
// When Prefs.build is above Prefs.lastbuild, the resource cache is cleared.
if(Prefs.build>Prefs.lastbuild)
        {
        this.res.clearCache();
        }
}

/**
 * Returns the previous flag and stores the new one, so one call both reads and sets it.
 */
public boolean forceReload(boolean v)
{
boolean ret=this.forcereload;
this.forcereload=v;
return(ret);
}

public long getLastReload()
{
return(this.lastreload);
}

public void setLastReload(long r)
{
this.lastreload=r;
}

public long getLocLastPosMillis()
{
// 0 when no Loc exists, which happens when no context was available at construction.
return(loc!=null?this.loc.getLastPosMillis():0);
}

/**
 * A bubble set before any painter existed is handed to the new painter here.
 */
public void setWtp(WeatherPainter w)
{
this.wtp=w;
if(bubble!=null)
	{
	if(this.wtp!=null)
		{
		this.wtp.setBubble(bubble);
		}
	}
}

public WeatherPainter getWtp()
{
return(this.wtp);
}

public int getHeight()
{
return(this.screenWidth);
}

public void stop()
{
// stop any fetching
this.quitall=true;
}

public int getWidth()
{
return(this.screenHeight);
}

public void setBubble(String s)
{
// when resetting, also store md5 of the message, so it doesnt show up on every restart
if(s==null)
	{
	if(Forecast.getMsgMD5()!=null)
		{
		Prefs.msgmd5=Forecast.getMsgMD5();
		savePrefs();
		}
	}
this.bubble=s;
// every page has its own painter, and each one shows the bubble
for(int j=0;j<5;j++)
	{
	WtView wtv=this.wts.elementAt(j);
	if(wtv!=null)
		{
		wtv.getWtp().setBubble(s);
		}
	}
}

public long getRefreshMillis()
{
return(this.refresh[Prefs.auto]*60*1000);
}

/**
 * Stores the current cell id and the time under "wstprefs" after a successful fetch; a null id is
 * stored as "x".
 */
private void cidStore()
{
if(this.cll!=null)
	{
	String cid=this.cll.getCellId();
	SharedPreferences prf=this.ctx.getSharedPreferences("wstprefs",Context.MODE_PRIVATE);
	if(prf!=null)
		{
		SharedPreferences.Editor edt=prf.edit();
		if(cid==null)
			{
			cid="x";
			}
		edt.putString("lastCID",cid);
		edt.putLong("lastCIDtime",System.currentTimeMillis());
		edt.commit();
		}
	}
}

public boolean cidIsChangedOrExpired()
{
// true unless the cell id equals the stored one and the stored one is younger than the refresh interval
boolean ret=true;
if(this.cll!=null)
	{
	String cid=this.cll.getCellId();
	SharedPreferences prf=this.ctx.getSharedPreferences("wstprefs",Context.MODE_PRIVATE);
	if(prf!=null)
		{
		// "xxx" is the default when nothing is stored, and a null current id never matches, so
		// both cases report a change.
		String lastCid=prf.getString("lastCID","xxx");
		if( (cid!=null) && (cid.equals(lastCid)==true) )
			{
			// Age in whole minutes; with Prefs.auto 1 (30 min), a time stored 29 min 59 s ago
			// gives 29 < 30 and false, and at 30 min the result is true.
			if( (System.currentTimeMillis()-prf.getLong("lastCIDtime",0))/(60*1000)< this.refresh[Prefs.auto] )
				{
				ret=false;
				}
			}
		}
	}
return(ret);
}

public Loc getLoc()
{
return(this.loc);
}

public Update getUpdate()
{
return(this.upd);
}

private void fillDerivedProps()
{
Forecast.setLog(LogFactory.getLog("Forecast",LogFactory.FILE));
Update.setLog(LogFactory.getLog("Update",LogFactory.DISABLED));
CitySearch.setLog(LogFactory.getLog("CitySearch",LogFactory.DISABLED));
WeatherPainter.setLog(LogFactory.getLog("WeatherPainter",LogFactory.DISABLED));
City.setLog(LogFactory.getLog("City",LogFactory.DISABLED));

this.forcereload=false;
this.derivedProps=new Hashtable(10);
this.derivedProps.put("gg-platform","android");
if(this.ctx!=null)
	{
	this.loc=new Loc(this.ctx);
	DisplayMetrics metrics=new DisplayMetrics();
	Display d;
	WindowManager mgr=(WindowManager)this.ctx.getSystemService(Context.WINDOW_SERVICE);
	mgr.getDefaultDisplay().getMetrics(metrics);
	d=mgr.getDefaultDisplay();
	this.screenWidth=d.getWidth();
	this.screenHeight=d.getHeight();
	Prefs.dpi=metrics.densityDpi;
	// Density scaled by 1000 as an int, so a density of 1.5 gives 1500.
	Prefs.density1000=(int)(1000.0*metrics.density);
	this.sto=new ANDStore(this.ctx);
	this.prf=new Prefs(this);
	this.net=new ANDNet();
	this.upd=new Update(screenWidth,this);
	this.res=new ANDResource(this.ctx);
	this.imc=new ANDImagecache(this.res);
	this.imc.setAppable(this);
	this.cll=new ANDCell(this.ctx);
	SVGParser.setLog();
	}
// Needs sto, so it runs after the adapters; without a context sto stays null.
this.readCities();
// Five null slots, so that addView's set and the elementAt calls in setBubble and refresh stay in
// range.
for(int j=0;j<5;j++)
	{
	this.wts.add(j,null);
	}
// After readCities, because it looks at the enabled cities.
this.handleGps();
}

private WtState(Weather w)
{
this(w,null);
}
private WtState(Context c)
{
this(null,c);
}

/**
 * fake=true only computes the seconds and starts no fetch.
 */
public int getNextScheduledReload()
{
// get the seconds next refresh is scheduled
return ( this.reload_if_needed(true,false,true) );
}

public int reload_if_needed()
{
// call if app gets (re)displayed
// Do reload if refresh time was exceeded
return(this.reload_if_needed(false,true,false));
}

public int reload_if_needed(boolean nobeep,boolean thread)
{
return( this.reload_if_needed(nobeep,thread,false) );
}

/**
 * Returns the seconds until the next reload is due, or 0 when it is due now; unless fake, a due
 * reload is started here.
 */
public int reload_if_needed(boolean nobeep,boolean thread,boolean fake)
{
long now=System.currentTimeMillis();
int ret;
if(this.lastreload==0)
	{
	// no reload in this run yet; use the age of the stored forecasts to decide
	int damax=0;
	// Each city's forecast sits at the same index in fcasts; the oldest current data decides.
	for(int i=0;i<this.getCities().size();i++)
		{
		Meteo m=((Forecast)this.getFcasts().elementAt(i)).getCurrent();
		if(m!=null)
			{
			int da=m.getDataAgeMin();
			if(da>damax)
				{
				damax=da;
				}
			}
		}
	// damax 0 means no city has current data. With a 60 min interval and damax 45 the result is
	// (60-45)*60 = 900 s.
	if( (damax==0) || (damax>this.refresh[Prefs.auto]) )
		{
		ret=0;
		if(fake==false)
			{
			if(thread==true)
				{
				this.reload(nobeep);
				}
			else
				{
				this.reload_here(nobeep);
				}
			}
		}
	else
		{
		ret=(int)(this.refresh[Prefs.auto]-damax)*60;
		}
	}
else if( (now-this.lastreload)/(60*1000)>this.refresh[Prefs.auto])
	{
	ret=0;
	if(fake==false)
		{
		if(thread==true)
			{
			this.reload(nobeep);
			}
		else
			{
			this.reload_here(nobeep);
			}
		}
	}
else
	{
	// With a 60 min interval and the last reload 20 min ago: 3600 - 1200 = 2400 s. Whole minutes
	// are compared, so a reload is due only after minute 60 has passed.
	ret=(int)( (this.refresh[Prefs.auto]*60) - ((now-this.lastreload)/1000));
	}
return(ret);
}


public boolean reload()
{
return this.reload(false);
}

public int reload_here()
{
return( this.reload_here(true) );
}



public int clearLoading()
{
return(this.clearLoading(false));
}

/**
 * premature resets lastreload, so the next reload_if_needed falls back to the age of the stored
 * forecasts.
 */
public int clearLoading(boolean premature)
{
this.loading=false;
if(premature==true)
	{
	this.lastreload=0;
	}
return(-1); // so callers can use it as their return value
}

/**
 * Synchronized, so only one caller gets true; it returns false at once while a fetch runs.
 */
synchronized boolean setLoading()
{
boolean ret=false;

if(isLoading()==false)
	{
	while(this.isLoadingLock()==true)
		{
		try
			{
			Thread.sleep(150);
			}
		catch(Exception E)
			{
			}
		}
	ret=true;
	loading=true;
	}
return(ret);
}



public boolean isLoadingLock()
{
return(this.loadinglock);
}

public void setLoadingLock(boolean v)
{
this.loadinglock=v;
}



/**
 * Returns 0 on success; -1 when another fetch is running, when stopped, or when the fetch failed.
 */
public int reload_here(boolean nobeep)
{
int ret=-1;
if(setLoading())
	{
	if(this.quitall==true)
		{
		ret=clearLoading(true);
		}
	else
		{
		this.setError(null);
		if(Forecast.fetchAll(this.getFcasts())==false)
			{
			if(Forecast.lastError()!=null)
				{
				this.setError(new String(Forecast.lastError()));
				}
			else
				{
				this.setError(new String("unknown error"));
				}
			}
		// Checked again because stop may be called while fetchAll runs; the reload time is then
		// reset.
		if(this.quitall==true)
			{
			ret=clearLoading(true);
			}
		else
			{
			if(Forecast.getMsgTxt()!=null)
				{
				this.setBubble(Forecast.getMsgTxt());
				}
			// Only a fetch without error updates lastfetch, beeps, sets lastreload and stores the
			// cell id.
			if(this.getLastError()==null)
				{
				Date dt=new Date();
				Prefs.lastfetch=dt.getTime();
				Prefs.invalidate();
				if(nobeep==false)
					{
					if(this.wth!=null)
						{
						this.wth.beep();
						}
					}
				this.lastreload=System.currentTimeMillis();
				this.cidStore();
				ret=0;
				}
			// Runs on failure too, so the views are redrawn with the error set.
			clearLoading();
			this.refresh();
			}
		}
	}
return(ret);
}

public boolean reload(boolean nobeep)
{
// always fetch all
//
// loading flag ensures we dont trigger parallel fetches
//
// Redraws at once, before the fetch, and the fetch then runs off the calling thread. It always
// returns true, whether or not setLoading lets the fetch run.
this.refresh();
// Waits 100 ms, then runs the whole reload_here on this thread.
Thread t=new Thread()
	{
	public void run()
		{
		try
			{
			Thread.sleep(100);
			}
		catch(Exception e)
			{
			}
		reload_here(nobeep);
		}
	};
t.start();
return(true);
}

public Weather getWeather()
{
return(this.wth);
}

/**
 * Replaces '.' and '-' with '_' so a property name can be looked up as a resource name, e.g.
 * "gg-background-color" becomes "gg_background_color"; null or empty gives "".
 */
private static String str2and(String name)
{
String s;

if(name!=null)
	{
	if(name.length()>0)
		{
		char c[]=name.toCharArray();
		for(int i=0;i<name.length();i++)
			{
			if( (c[i]=='.') || (c[i]=='-'))
				{
				c[i]='_';
				}
			}
		s=new String(c);
		}
	else
		{
		s="";
		}
	}
else
	{
	s="";
	}
return(s);
}


/**
 * Creates the instance on the first call; every call rebinds the activity, takes its application
 * context when it is non-null, and clears quitall.
 */
public static WtState getInstance(Weather w)
{
if(ins==null)
	{
	ins=new WtState(w);
	}
if(ins!=null)
	{
	ins.wth=w;
	if(ins.wth!=null)
		{
		ins.ctx=ins.wth.getApplicationContext();
		}
	}
if(ins!=null)
	{
	ins.quitall=false;
	}
return(ins);
}

/**
 * Same as the activity variant, but rebinds only the context, even to null.
 */
public static WtState getInstance(Context c)
{
if(ins==null)
	{
	ins=new WtState(c);
	}
if(ins!=null)
	{
	ins.ctx=c;
	}
if(ins!=null)
	{
	ins.quitall=false;
	}

return(ins);
}

public Prefs getPrefs()
{
return(this.prf);
}

/**
 * Also saves all forecasts and cities; does nothing when no Prefs were built.
 */
public void savePrefs()
{
if(this.prf!=null)
	{
	// callers store what they changed, so the preferences are marked changed first
	Prefs.invalidate();
	this.prf.store();
	Forecast.saveForecasts(this.fcasts);
	City.saveCities(-1,this);
	}
}

/**
 * Returns null until one of the other getInstance methods has created the instance.
 */
public static WtState getInstance()
{
if(ins!=null)
	{
	ins.quitall=false;
	}
return(ins);
}


public int enabledCityCount()
{
City c;
int cnt=0;
for(int j=0;j<this.cities.size();j++)
	{
	c=(City)this.cities.elementAt(j);
	if(c.isEnabled()==true)
		{
		cnt++;
		}
	}
return(cnt);
}


public boolean isAnyCurrLoc()
{
boolean ret=false;
City c;
for(int j=0;j<this.cities.size();j++)
	{
	c=(City)this.cities.elementAt(j);
	if( (c.isEnabled()==true)&&(c.isCurrLoc()==true) )
		{
		ret=true;
		break;
		}
	}
return(ret);
}

/**
 * Call again after cities change: acquisition runs only while an enabled city follows the current
 * location.
 */
public void handleGps()
{
if(this.loc!=null)
	{
	if(this.isAnyCurrLoc()==true)
		{
		this.loc.startAcquire(2,this.cll);
		}
	else
		{
		this.loc.stopAcquire();
		}
	}
}


/**
 * Loads the five slots from records 1 to 5, each with its forecast, once the store holds at least
 * five city records; otherwise default cities are set up. Returns true only when read from the
 * store.
 */
private boolean readCities()
{
City cy;
boolean ret;

ret=false;
this.cities.removeAllElements();
this.fcasts.removeAllElements();
if(this.sto.recordCount(City.DBNAME)>=5)
	{
	for(int j=0;j<5;j++)
		{
		cy=new City(this.sto,j+1);
		this.cities.addElement(cy);
		this.fcasts.addElement(new Forecast(this,cy,j+1));
		}
	ret=true;
	}
if(ret==false)
	{
	City.defaultCities(this);
	}
return(ret);
}

public String getProperty(String name)
{
String p;

p=(String)this.derivedProps.get(name);
// a property is searched in the derived props, then in the string resources,
// then in the system properties and the environment; found values are cached
// in the derived props
if(p==null)
	{
	try
		{
		// An unknown identifier makes getString throw, which counts as not found; misses are not
		// cached, so every call searches again.
		p=this.ctx.getString(this.ctx.getResources().getIdentifier(this.str2and(name), "string", "com.pririlio.weather"));
		this.derivedProps.put(name,p);
		}
	catch(Exception Ixe)
		{
		p=null;
		}
	}
if(p==null)
	{
	// System properties use the converted name, the environment the name as given.
	p=System.getProperty(this.str2and(name));
	if(p!=null)
		{
		this.derivedProps.put(name,p);
		}
	}
if(p==null)
	{
	p=System.getenv(name);
	if(p!=null)
		{
		this.derivedProps.put(name,p);
		}
	}
return(p);
}

/**
 * 0 when the property is missing or not an integer, since the parse exception is swallowed.
 */
public int getPropertyInt(String name)
{
String s=this.getProperty(name);
int ret;

ret=0;
try
	{
	ret=Integer.parseInt(s);
	}
catch(Exception Ixe)
	{
	}

return(ret);
}

public Resourceable getResource()
{
return(this.res);
}

public Storeable getStore()
{
return(this.sto);
}

public Netable getNet()
{
return(this.net);
}

public Cellable getCell()
{
return(this.cll);
}


public String getLastError()
{
return(this.error);
}

public void setError(String e)
{
this.error=e;
}

public Vector getCities()
{
return(this.cities);
}

public Vector getFcasts()
{
return(this.fcasts);
}

public Imagecacheable getImageCache()
{
return(this.imc);
}

public boolean isLoading()
{
return(this.loading);
}

/**
 * Sends the widget ids to the WidgetUpdate service with the given force-refresh flag; nothing
 * happens without a context.
 */
public void refresh_wids(boolean force)
{
if(this.ctx!=null)
	{
	AppWidgetManager awm=AppWidgetManager.getInstance(this.ctx);
	int awids[]=awm.getAppWidgetIds(new ComponentName(this.ctx.getPackageName(),Widget.class.getName()));
	Intent itn=new Intent(this.ctx,WidgetUpdate.class);
	itn.putExtra(WidgetUpdate.WIDGET_IDS,awids);
	itn.putExtra(WidgetUpdate.WIDGET_FORCE_UPDATE,false);
	itn.putExtra(WidgetUpdate.WIDGET_FORCE_REFRESH,force);
	this.ctx.startService(itn);
	}
}

public void refresh()
{
//lastly refresh everything
this.quitall=false;
for(int j=0;j<5;j++)
	{
	WtView wtv=this.wts.elementAt(j);
	if(wtv!=null)
		{
		wtv.refresh();
		}
	}
this.refresh_wids(false);
}

public void addView(int pos, WtView w)
{
// views are kept in fixed slots of the vector
this.wts.set(pos, w);
}

/**
 * elementAt throws for n outside 0 to size-1.
 */
public City getCity(int n)
{
City ret=null;
if(this.cities!=null)
	{
	ret=(City)this.cities.elementAt(n);
	}
return(ret);
}
}
