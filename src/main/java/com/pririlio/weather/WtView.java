package com.pririlio.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.pririlio.common.LogFactory;
import com.pririlio.common.Prefs;
import com.pririlio.common.WeatherPainter;
import com.pririlio.port.Appable;
import com.pririlio.port.Loggable;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Draws one city's forecast with WeatherPainter. Rendering happens into an offscreen bitmap
 * (gbmp), which onDraw copies onto bmp over a background color and then onto the screen.
 */
public class WtView extends View implements SurfaceHolder.Callback
{

private static final char[] modes={'a','b','c'};

private Appable app;
private Hashtable hky;
private int width,height;
private ANDGraphics gra = null;
private ANDResource res = null;
private Timer tmr = null;
private WeatherPainter wtp = null;
private Loggable log;
private boolean started = false;
private int scrollx = 0;
private int scrolly = 0;
private final static int LAYERCNT=3;
private int ofx[]={0,0,0};
private int ofy[]={0,0,0};
private final static float OFSFACTOR=0.6f;
private Bitmap bmp = null;
private Canvas cnv=null;
private float mPreviousX=-1.0f;
private float mPreviousY=-1.0f;
private Bitmap gbmp;
private Canvas gcnv;
private WtState wst;
private int currcity=0;
private char dispmode='a';
private boolean dirty=false; // rendered since the last onDraw
private int offsetx,offsety;

public void refresh()
{
render(this.gcnv,this.currcity,this.dispmode);
this.postInvalidate();
this.refreshDrawableState();
dirty=true;
}

public boolean isDirty()
{
return(dirty);
}

public WtView (Context context,AttributeSet attrs)
{
super(context,attrs);
this.init(Prefs.currcity,Prefs.dispmode);
}

public WtView(Context context,AttributeSet attrs,int defStyle)
{
super(context,attrs,defStyle);
this.init(Prefs.currcity,Prefs.dispmode);
}

public void surfaceChanged(SurfaceHolder holder,int format,int w,int h)
{
}

public void surfaceCreated(SurfaceHolder holder)
{
this.started = true;
}

public void surfaceDestroyed(SurfaceHolder holder)
{
this.started = false;
}

private void init(int c,char m)
{
log = LogFactory.getLog(getClass().getName(),LogFactory.DISABLED);
wst=WtState.getInstance();

this.offsety=0;
this.offsetx=0;
this.started=true;
this.setFocusable(true);

this.currcity=c;
this.dispmode=m;

this.hky=new Hashtable();
this.hky.put(new Integer(KeyEvent.KEYCODE_DPAD_UP),new Integer(ANDGraphics.M_UP));
this.hky.put(new Integer(KeyEvent.KEYCODE_DPAD_DOWN),new Integer(ANDGraphics.M_DOWN));
this.hky.put(new Integer(KeyEvent.KEYCODE_DPAD_LEFT),new Integer(ANDGraphics.M_LEFT));
this.hky.put(new Integer(KeyEvent.KEYCODE_DPAD_RIGHT),new Integer(ANDGraphics.M_RIGHT));
this.hky.put(new Integer(KeyEvent.KEYCODE_DPAD_CENTER),new Integer(ANDGraphics.M_FIRE));
this.hky.put(new Integer(KeyEvent.KEYCODE_SPACE),new Integer(ANDGraphics.M_FIRE));

}

public void setCity(int c)
{
this.currcity=c;
}

public void setMode(int m)
{
// Mode index range: 0 to 2, one per entry of modes.
if( (m>=0) && (m<WtView.modes.length) )
	{
	this.dispmode=WtView.modes[m];
	}
}


public void setAppable(Appable ap)
{
this.app=ap;
// Requires init to have run, because wst comes from WtState.getInstance(), which may return null
// if no instance has been created.
this.wtp=new WeatherPainter(this.app,this.wst,new ANDFont());
this.wst.setWtp(this.wtp);
}

public WeatherPainter getWtp()
{
return(this.wtp);
}

public void setBubble(String s)
{
this.wst.setBubble(s);
}

synchronized private void render(Canvas cnv,int currcity,int dispmode)
{
int lw,lh;
// lw and lh is a logical size, used to calculate all font size/position for both orientations

// a canvas that was released before the lock was taken is not drawn on
if( (this.started==true) && (cnv!=null) && (cnv==this.gcnv) )
	{
	if(this.gra==null)
		{
		this.gra=new ANDGraphics(this.res);
		}
	this.gra.setResourcePrefix("");
	// The logical width is fixed at 10000, and the height keeps the canvas aspect ratio. For
	// example, a 480x800 canvas gives lh = 800*(10000/480) = 16666.
	lw=10000;
	lh=(int)(cnv.getHeight()*(lw/((double)cnv.getWidth())));

	this.gra.resizeScreen(cnv.getWidth(),cnv.getHeight());
	this.gra.setCanvas(cnv,lw,lh);
	this.gra.beginFrame(lw,lh);

	if(this.wtp!=null)
		{
		this.wtp.paint_me(this.gra,lw,lh,currcity,dispmode);
		}
	this.gra.endFrame();
	this.postInvalidate();
	dirty=true;
	}
}


/**
* called on a request to redraw the View. Draws the rendered bitmap over the background color.
* @param canvas the Canvas object on which to draw
*/
protected void onDraw(Canvas canvas)
{
if(this.started==true)
	{
	if(this.bmp!=null)
		{
		// Forces full alpha, so a color given without an alpha byte is still drawn opaque.
		int bck=app.getPropertyInt("gg-background-color")|0xFF000000;
		this.cnv.drawColor(bck);
		Matrix m = new Matrix();
		m.reset();
		this.cnv.drawBitmap(this.gbmp,m,null);
		m.reset();
		canvas.drawBitmap(this.bmp,m,null);
		}
	dirty=false;
	}
}

protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
{
int wm=MeasureSpec.getMode(widthMeasureSpec);
int ws=MeasureSpec.getSize(widthMeasureSpec);
int hm=MeasureSpec.getMode(heightMeasureSpec);
int hs=MeasureSpec.getSize(heightMeasureSpec);

// The minimum size is 30x30. Under AT_MOST the view takes the whole offered size, not the smaller
// one.
int w=30,h=30;
if(wm==MeasureSpec.EXACTLY)
    {
    w=ws;
    }
else if(wm==MeasureSpec.AT_MOST)
    {
    w=Math.max(w,ws);
    }
if(hm==MeasureSpec.EXACTLY)
    {
    h=hs;
    }
else if(hm==MeasureSpec.AT_MOST)
    {
    h=Math.max(h, hs);
    }
this.setMeasuredDimension(w,h);
}

protected void onSizeChanged(int rw,int rh,int oldw,int oldh)
{
this.width=rw;
this.height=rh;

if( (rw>0) && (rh>0) )
	{
	// The buffers are rebuilt when the width or the height differs.
	if( 
	(this.bmp==null) ||
	(this.cnv==null) ||
	((this.bmp.getWidth()!=this.width) ||
	(this.bmp.getHeight()!=this.height)) )
		{
		// Recycles the old bitmaps before new ones replace them. This also clears hky, so after a
		// resize every key goes to the default handling.
		this.onDetachedFromWindow();
		this.bmp=Bitmap.createBitmap(rw,rh,Bitmap.Config.ARGB_8888);
		this.cnv=new Canvas(this.bmp);
		this.gbmp=Bitmap.createBitmap(rw,rh,Bitmap.Config.ARGB_8888);
		this.gcnv=new Canvas(this.gbmp);
		render(this.gcnv,this.currcity,this.dispmode);
		}
	if(this.gra!=null)
		{
		this.gra.resizeScreen(this.width,this.height);
		}
	}
}



/**
* Called when a key was pressed down and not handled by any of the views inside of the activity.
* Keys in the key table are consumed; others go to the default handling.
*
* @param keyCode
*            same as UI.
* @param msg
*            same as UI.
* @return same as UI.
*/
public boolean onKeyDown(int keyCode,KeyEvent msg)
{
Integer k;
boolean ret=false;

if(this.hky!=null)
	{
	k=(Integer)this.hky.get(new Integer(keyCode));
	if(k!=null)
		{
		ret=true;
		}
	}
if(ret==false)
	{
	ret=super.onKeyDown(keyCode,msg);
	}
return(ret);
}

public boolean onTrackballEvent(MotionEvent e)
{
return(false);
}

/**
 * releases the bitmaps, canvases and graphics; under render's lock, so that a fetch thread that
 * draws the page meanwhile does not lose them halfway
 * 
 */

synchronized protected void onDetachedFromWindow()
{
this.cnv=null;
this.gcnv=null;
if(this.gbmp!=null)
	{
	this.gbmp.recycle();
	}
if(this.bmp!=null)
	{
	this.bmp.recycle();
	}
this.gbmp=null;
this.bmp=null;
this.hky=null;
this.gra=null;
}

public boolean onTouchEvent(MotionEvent e)
{
return(true);
}

/*
* recalculates all scale factors (if orientation was changed then)
*/
public void recalculateFactors()
{
if(this.gra!=null)
	{
	this.gra.recalculateFactors();
	}
}

/**
 * A timer task that re-renders the offscreen bitmap with the view's current city and mode.
 */
private class AnimTimer extends TimerTask
{
WtView wvw;

public AnimTimer(WtView w)
{
wvw=w;
}

public void run()
{
wvw.render(gcnv,currcity,dispmode);
}
}
}
