/*
 * Paints weather screens onto a Graphicsable: a four-day forecast grid, a list of all enabled
 * cities, a detail page of current conditions for one city, a compact widget, and an optional text
 * bubble along the bottom. The constructor reads sizes and the background colour from app
 * properties. initSizes builds the fonts and calendar images on the first paint, because those
 * calls need a graphics context. paint_me clears the background, centres a column of limited
 * width, picks a layout from dispmode, and then draws the data-source or status logo, the data age
 * and the bubble. It stores the bubble's placement in bubblepos, which bubblePos reads. Static
 * helpers pick metric or imperial units from Prefs.metric, and most drawing steps catch and ignore
 * exceptions, so one failing image does not stop the rest of the frame.
 */
package com.pririlio.common;

import com.pririlio.port.Appable;
import com.pririlio.port.Canvasable;
import com.pririlio.port.Fontable;
import com.pririlio.port.Graphicsable;
import com.pririlio.port.Imageable;
import com.pririlio.port.Loggable;
import com.pririlio.port.Resourceable;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Fonts and calendar images belong to each instance, but the sizes and BACKGROUND are static and
 * every constructor overwrites them, so the most recently built painter's properties apply to all
 * instances.
 */
public class WeatherPainter { /* this is the generic weather information painter */
  private final static int WHITE=0xffffff;
  
  private static Loggable log=null;
  private Appable app;
  private Fontable ffy;
  private Fontable fnts;
  private Fontable fntb;
  private Fontable fntt;
  private Fontable fntw;
  private Resourceable res;

  /**
   * Short weekday names indexed 0..6 from Sunday; mode1 indexes it with Meteo.getWeekday, so that
   * call must return a value in this range.
   */
  private static String wd[]={"Sun","Mon","Tue","Wed","Thu","Fri","Sat"};
  private static int BACKGROUND=0;
  /**
   * Copies of the large and small icon sizes: drawIcon returns them as the width it used, and
   * drawCal uses wjw as the frame width of the calendar image strips.
   */
  private int wiw=0,wjw=0;
  /**
   * System font size class that initSizes picks as closest in height to the medium app font; it
   * stays SIZE_MEDIUM until then.
   */
  private int fsiz=Fontable.SIZE_MEDIUM;
  /**
   * Text of the overlay bubble; null means no bubble is drawn and bubblePos returns -1.
   */
  private String bubble=null;
  /**
   * Edges of the last drawn bubble, in the order left x, top y, right x, bottom y, so LEFT, TOP,
   * RIGHT and BOTTOM can index it; paint_me updates it only when it actually draws the bubble.
   */
  private int[] bubblepos={0,0,0,0};
  /**
   * drawIcon treats any type other than 0 and 1 as an explicit pixel size, so custom sizes of 0 or
   * 1 pixels cannot be requested.
   */
  private static final int IC_SMALL=0;
  private static final int IC_NORMAL=1;
  private static final int IC_CUSTOM=2;
  /**
   * Alignment codes for drawTimeTiny, also used as indices for bubblePos; MEASURE makes
   * drawTimeTiny draw nothing and only return the text width.
   */
  public static final int LEFT=0;
  public static final int TOP=1;
  public static final int RIGHT=2;
  public static final int BOTTOM=3;
  public static final int CENTER=4;
  public static final int MEASURE=5;
  private static int SIZE_icon_small;
  private static int SIZE_icon_large;
  private static int SIZE_sign;
  private static int SIZE_logo;
  private static int SIZE_loading;
  private static int SIZE_cal;
  private static int SIZE_cal_height;
  private static int SIZE_arrow;
  private static int SIZE_map;
  // bubble image dimensions are loaded from properties
  private static int SIZE_bubble_top_width;
  private static int SIZE_bubble_bottom_width;
  private static int SIZE_bubble_midleft_width;
  private static int SIZE_bubble_midright_width;
  private static int SIZE_bubble_top_height;
  private static int SIZE_bubble_bottom_height;
  private static int SIZE_bubble_midleft_height;
  private static int SIZE_bubble_midright_height;
  private Canvasable cnv;
  /**
   * Calendar images: calt is the top piece, and calw and cald are strips of weekday and
   * day-of-month frames used in image-map mode; initSizes loads them.
   */
  private Imageable cald,calw,calt;
  private boolean isInitSize=false;
  
  
  public static void setLog(Loggable lg) {
    log=lg;
  }
  
  /**
   * Only properties are read here, because fonts need a Graphicsable; initSizes runs on the first
   * paint_me or widget_me call.
   */
  public WeatherPainter(Appable ap,Canvasable cn,Fontable fn) {
    app=ap;
    ffy=fn;
    fntw=null;
    bubble=null;
    res=app.getResource();
    cnv=cn;
    BACKGROUND=app.getPropertyInt("gg-background-color");
    wiw=SIZE_icon_large=app.getPropertyInt("gg-icon-size-large");
    wjw=SIZE_icon_small=app.getPropertyInt("gg-icon-size-small");
    SIZE_cal=app.getPropertyInt("gg-cal-size");
    SIZE_cal_height=app.getPropertyInt("gg-cal-height");
    SIZE_sign=app.getPropertyInt("gg-sign-size");
    SIZE_map=app.getPropertyInt("gg-map-size");
    SIZE_logo=app.getPropertyInt("gg-logo-size");
    SIZE_loading=app.getPropertyInt("gg-loading-size");
    SIZE_bubble_top_width=app.getPropertyInt("gg-bubble-top-width");
    SIZE_bubble_bottom_width=app.getPropertyInt("gg-bubble-bottom-width");
    SIZE_bubble_midleft_width=app.getPropertyInt("gg-bubble-midleft-width");
    SIZE_bubble_midright_width=app.getPropertyInt("gg-bubble-midright-width");
    SIZE_bubble_top_height=app.getPropertyInt("gg-bubble-top-height");
    SIZE_bubble_bottom_height=app.getPropertyInt("gg-bubble-bottom-height");
    SIZE_bubble_midleft_height=app.getPropertyInt("gg-bubble-midleft-height");
    SIZE_bubble_midright_height=app.getPropertyInt("gg-bubble-midright-height");
    SIZE_arrow=app.getPropertyInt("gg-arrow-size");
    isInitSize=false;
  }

  /**
   * Runs its body once per instance. The flag is set only at the end, so if font creation throws,
   * the next paint tries again.
   */
  private void initSizes(Graphicsable g) {
    if (!isInitSize) {
      fntb=ffy.newAppFont(g,res,"f_medium",app.getPropertyInt("gg-font-size-medium"),WHITE);
      fnts=ffy.newAppFont(g,res,"f_small",app.getPropertyInt("gg-font-size-small"),WHITE);
      fntt=ffy.newAppFont(g,res,"f_tiny",app.getPropertyInt("gg-font-size-tiny"),WHITE);
      int fh=fntb.getLineHeight(); // get forecast text vertical size
      // get the system font sizes to compare with selected forecast font size
      int[] bs={0,0,0};
      bs[0]=ffy.newSysFont(g,Fontable.FACE_PROPORTIONAL,Fontable.STYLE_PLAIN,Fontable.SIZE_SMALL).getHeight();
      bs[1]=ffy.newSysFont(g,Fontable.FACE_PROPORTIONAL,Fontable.STYLE_PLAIN,Fontable.SIZE_MEDIUM).getHeight();
      bs[2]=ffy.newSysFont(g,Fontable.FACE_PROPORTIONAL,Fontable.STYLE_PLAIN,Fontable.SIZE_LARGE).getHeight();
      int minv=99; int mini=0;
      for (int i=0;i<3;i++) {
        int v=(bs[i]-fh);
        if (v<0) v=-v;
        if ((minv)>v) { minv=v;mini=i; }
        }
      if (mini==0) fsiz=Fontable.SIZE_SMALL;
      if (mini==1) fsiz=Fontable.SIZE_MEDIUM;
      if (mini==2) fsiz=Fontable.SIZE_LARGE;
      // Load failures are ignored, so calt can stay null; drawCal then draws no calendar at all.
      if (calt==null) try { calt=res.getImage(g,"/calt",SIZE_cal,Imageable.ASPECT_RATIO); } catch (Exception e){ }
      // The weekday and day strips are needed only for the image-map calendar used off Android; on
      // Android drawCal loads a separate image for each weekday and day instead.
      if (!Prefs.isAndroid)
        if ((cald==null)||(calw==null)) try { calt=res.getImage(g,"/calt",SIZE_cal,Imageable.ASPECT_RATIO); cald=res.getImage(g,"/cald",SIZE_cal,Imageable.ASPECT_RATIO); calw=res.getImage(g,"/calw",SIZE_cal,Imageable.ASPECT_RATIO); } catch (Exception e){ }
      isInitSize=true;
      }
    }
    
  /**
   * Builds the resource name with a two-digit number, for example icon 7 becomes "/wi/i07" and
   * icon 12 becomes "/wi/i12"; small icons come from "/wj". The return value is the width reserved
   * for the icon: 0 for a negative icon, otherwise the size set before loading, so it is returned
   * even when loading throws.
   */
  private int drawIcon(Graphicsable g,int type,int icon,int x,int y) {
    int w=0;
    try {
      if (icon>=0) {
        Imageable im; 
        if (type==IC_SMALL) {
          w=wjw;
          im=res.getImage(g,"/wj/i"+((icon<10)?"0":"")+icon+"",Imageable.ASPECT_RATIO,SIZE_icon_small);
          }
        else
        if (type==IC_NORMAL) {
          w=wiw;
          im=res.getImage(g,"/wi/i"+((icon<10)?"0":"")+icon+"",Imageable.ASPECT_RATIO,SIZE_icon_large);
          }
        else {
          // Custom size: widget_me passes its free height here as the type.
          w=type;
          im=res.getImage(g,"/wi/i"+((icon<10)?"0":"")+icon+"",Imageable.ASPECT_RATIO,w);
          }
        if (w>0)  
          g.drawImage(im,x,y,Graphicsable.TOP|Graphicsable.LEFT);        
        }
      }
    catch (Exception e){}
    return w;
    }

  /**
   * Packs 8-bit components into 0xRRGGBB, for example (220,220,220) gives 0xdcdcdc; there is no
   * masking, so values outside 0..255 spill into the neighbouring component.
   */
  private int makeColor(int r,int g,int b) {
    return (r<<16)|(g<<8)|b;
    }
    
  /**
   * Draws the city name at top left, a pin before it for the current location, and a map at top
   * right with a crosshair at the city. It returns the taller of the name height and the map
   * height, or 0 if anything throws after partial drawing.
   */
  private int drawhdr(Graphicsable g,int width,int height,int cityidx) {
    int y=0; /* return vertical size of returned text used to start drawing of lower part of the header */
    int px1=g.measurepx(1);
    try {
      Imageable sw=res.getImage(g,"/sw",Imageable.ASPECT_RATIO,SIZE_map);
      Imageable pn=null;

      // xs is where the name starts and tw is the width left for it; both shrink as the pin and
      // map are placed.
      int xs=px1; 
      int tw=width-px1; 
      int lg; 
      // lg moves the pin down: a fifth of the system font height with built-in fonts, otherwise
      // the app font's line spacing.
      if (Prefs.builtinfont) lg=ffy.newSysFont(g,Fontable.FACE_PROPORTIONAL,Fontable.STYLE_PLAIN,fsiz,WHITE).getHeight()/5; else lg=fntb.getLineSpace();
      if (((City)app.getCities().elementAt(cityidx)).isCurrLoc()) {
        pn=res.getImage(g,"/pin",Imageable.ASPECT_RATIO,fntb.getHeight());
        if (pn!=null) {
          g.drawImage(pn,xs,px1+lg,Graphicsable.TOP|Graphicsable.LEFT);        
          xs+=pn.getWidth()+px1;
          tw-=pn.getWidth();
          tw-=px1;
          }
        }

      // The name must leave room for the map and one measured pixel on each side of it.
      tw-=sw.getWidth(); tw-=px1+px1;
      int fh;
      if (Prefs.builtinfont) {
         g.setColor(250,250,250);
         g.setFont(ffy.newSysFont(g,Fontable.FACE_PROPORTIONAL,Fontable.STYLE_PLAIN,fsiz,WHITE));
         fh=g.getFont().getHeight();
         g.drawString(((City)app.getCities().elementAt(cityidx)).getName(),xs,px1,Graphicsable.TOP|Graphicsable.LEFT);
         }
      else {
        fh=fntb.getLineHeight();
        fntb.drawString(g,((City)app.getCities().elementAt(cityidx)).getName(),xs,px1,tw);
        }
        
        
      g.drawImage(sw,width-px1,px1,Graphicsable.TOP|Graphicsable.RIGHT);
      int x1=width-px1-sw.getWidth();
      // City.getX and getY receive the map size and give the city's pixel offset inside it, added
      // to the map's left and top edges.
      int xx=x1+((City)app.getCities().elementAt(cityidx)).getX(sw.getWidth());
      int yy=px1+((City)app.getCities().elementAt(cityidx)).getY(sw.getHeight());
      // The crosshair is drawn only for cities with a fixed position. It is red when the pin was
      // drawn, otherwise light grey, with BACKGROUND as the second dash colour.
      if (!((City)app.getCities().elementAt(cityidx)).isPosFix())
        ;
      else {
        int c2=BACKGROUND;
        int c1;
        if (pn==null) c1=makeColor(220,220,220);
        else c1=makeColor(0xfd,0x27,0x3b);
        g.drawDashedVertLine(xx,1,sw.getHeight(),c1,c2);
        g.drawDashedHorizLine(x1,yy,sw.getWidth(),c1,c2);
        }
      if (fh>sw.getHeight()) y=fh; else y=sw.getHeight();
      }
    catch(Exception e) {}
    return (y);
    }
    
  /**
   * Gives the city's local time in the tiny font. With Prefs.metric it is 24-hour "HH:MM";
   * otherwise it is 12-hour, so 0:05 gives "12:05am", 12:30 gives "12:30pm" and 13:07 gives
   * "1:07pm". It returns the text width for every align value, including MEASURE, which draws
   * nothing.
   */
  private int drawTimeTiny(Graphicsable g,int x,int y,int w,int cityidx,int align) {
    City cy=(City)app.getCities().elementAt(cityidx);
    Date dat=new Date();
    int shift=Prefs.gmtshift;
    // Prefs.gmtshift is in minutes; the long cast keeps shift*60000 from overflowing int.
    dat.setTime(dat.getTime()-((long)shift*60000));
    int h=cy.getHour(dat);
    int m=cy.getMinute(dat);
    String hs=new String("");
    // am/pm is decided before h is changed to the 12-hour clock.
    String ampm=(h>=12)?"pm":"am";
    if (Prefs.metric) hs=new String(((h<10)?"0":"")+Integer.toString(h)+":"+((m>9)?"":"0")+Integer.toString(m)); else {
      if (h!=0) { if (h>12) h=h-12; }
      else h=12;
      hs=new String(Integer.toString(h)+":"+((m>9)?"":"0")+Integer.toString(m)+ampm);
      }
    if (align==RIGHT) {
      // The right edge of the text sits one measured pixel inside x+w.
      fntt.drawStringRight(g,hs,(x+w)-g.measurepx(1),y);
      }
    else
    if (align==CENTER) {
      int sw=fntt.stringWidth(g,hs);
      int startX=x;
      // Text wider than w starts at x instead of extending to the left.
      if (sw<w) startX=x+(w-sw)/2;
      fntt.drawString(g,hs,startX,y);
      }
    else
    if (align==LEFT) {
      fntt.drawString(g,hs,x,y);
      }
    return fntt.stringWidth(g,hs);
    }

  /**
   * Draws the larger time line under the mode1 header. Metric shows centred "HH:MM" in the small
   * font. Otherwise the hour is drawn in the big font, the minutes follow in the tiny font, and
   * am/pm sits below, all inside a rounded frame of height big line plus tiny line plus px4, which
   * matches the step mode1 takes after this call.
   */
  private void drawTime(Graphicsable g,int x,int y,int w,int cityidx) {
    int fh=fntb.getLineHeight();
    int px2=g.measurepx(2);
    int px4=g.measurepx(4);
    int px9=g.measurepx(9);
    City cy=(City)app.getCities().elementAt(cityidx);
    Date dat=new Date();
    int shift=Prefs.gmtshift;
    dat.setTime(dat.getTime()-((long)shift*60000));
    int h=cy.getHour(dat);
    int m=cy.getMinute(dat);

    if (Prefs.metric) {
      String hs=new String(((h<10)?"0":"")+Integer.toString(h)+":"+((m>9)?"":"0")+Integer.toString(m));
      int fw=fnts.stringWidth(g,hs);
      // Centred in w, then moved px2 to the left.
      int xx=x+((w-fw)/2-px2);
      fnts.drawString(g,hs,xx,y);
      }
    else {
      // 12-hour conversion: 0 becomes 12, 13..23 become 1..11, and 12 stays 12.
      String hs=new String(Integer.toString((h!=0)?((h>12)?h-12:h):12));
      int hw=fntb.stringWidth(g,hs);
      String ms=new String(((m>9)?"":"0")+Integer.toString(m));
      int mw=fntt.stringWidth(g,ms);
      // Uses the unconverted hour, so 12 gives "pm".
      String am=new String((h>=12)?"pm":"am");
      int aw=fntt.stringWidth(g,am);
      int fw=hw+mw;
      int hh=fh+(fntt.getLineHeight());
           int xx=x+((w-fw)/2-px2);
           g.setColor(0,69,119);
           int aph=px4;
           g.drawRoundRect(x,y,w,hh+aph,px9,px9);
           // Moves the contents px2 inside the frame and narrows w by px4, so am/pm is centred in
           // the inner width below the hour.
           xx+=px2;
           x+=px2;
           y+=px2;
           int yf=px4;
           w-=yf;
           int xs=x;
           fntb.drawString(g,hs,xx,y);
           fntt.drawString(g,ms,xx+hw,y);
           if (!Prefs.metric) fntt.drawString(g,am,((w-aw)/2)+xs,y+fntb.getLineHeight());
           }
    }
    
  /**
   * Converts Celsius to Fahrenheit through tenths: deg*90/5 is the offset in tenths of a degree.
   * Example: 21 gives 378, then 383, then 38, then 70 (21°C is 69.8°F). -3 gives -54, then -59,
   * then -5 (Java division truncates toward zero), then 27 (-3°C is 26.6°F).
   */
  static int toF(int deg) {
    int ret=(deg*90)/5;
    ret += ((ret<0)? -5 : 5);   /* rounding instead truncation */
    ret /= 10;
    return ret+32;
    }

  /**
   * Number only, without a unit symbol; the input is in Celsius and is converted unless
   * Prefs.metric is set.
   */
  private static String deg(int deg) {
    return new String((Prefs.metric?deg:toF(deg))+"");
    }
  
  /**
   * m==0 asks for the unit and m!=0 for the value, with p in tenths of a millimetre. Metric
   * truncates to whole millimetres (25 gives "2"). Imperial gives tenths of an inch rounded: p=127
   * gives 127*394+4999=55037, divided by 10000 gives 5, shown as "0.5".
   */
  private static String precip(int p,int m) {
    if (Prefs.metric) return ((m==0)?"mm":Integer.toString(p/10));
    else {
      if (m==0) return "\'\'";
      else {
               int i=(p*394+4999)/10000;
               return i/10+"."+i%10;
               }
      }
    }

  /**
   * Value followed by unit, for example metric 25 gives "2mm".
   */
  private static String precip(int p) {
    return precip(p,1)+precip(p,0);
    }
    
  /**
   * km/h to mph by *0.621 with rounding: 50 gives 31050+500=31550, divided by 1000 gives 31.
   */
  private static int spd(int s) {
    if (!Prefs.metric) { int i=s*621+500; s=(i/1000); }
    return s;
    }
  
  /**
   * Replaces every non-overlapping occurrence from left to right. The pattern must not be empty:
   * indexOf would return s each time, s would never advance, and the loop would not end.
   */
  private String replace(String str,String pattern,String replace) {
    int s=0;
    int e=0;
    StringBuffer result=new StringBuffer();
    while ((e=str.indexOf(pattern,s))>=0) {
      result.append(str.substring(s,e));
      result.append(replace);
      s=e+pattern.length();
      }
    result.append(str.substring(s));
    return result.toString();
  }

  // thermometer image template, {VALUE} is the height of the filled column (10..430)
  private static String tempsvg="<svg xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://www.w3.org/2000/svg\" height=\"871\" width=\"581\" version=\"1.1\" xmlns:cc=\"http://creativecommons.org/ns#\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><path d=\"m133.7,86.03c-27.43,0.5384-54.03,15.39-68.99,38.37-9.966,15.02-14.8,33.23-14.1,51.21v378.8c-27.56,19.76-47.32,50.91-51.07,84.85-3.486,29.58,5.135,60.24,23.15,83.91,23.09,30.86,59.96,50.19,98.13,53.78,38.56,3.898,78.84-7.672,108.4-33.05,24.38-20.69,40.94-50.99,43.07-83.09,2.314-30.82-8.402-62.22-28.66-85.51-6.558-7.666-14.03-14.55-22.16-20.51-0.04-128.9,0.05-257.8-0.07-386.8-0.887-27.970-16.7-54.9-40.64-69.38-14.02-8.64-30.56-13.01-47.01-12.58zm1.032,39.03c16.85-0.105,32.54,11.03,40.04,25.79,3.499,6.614,4.561,14.15,4.273,21.55v425.2c16.14,11.61,26.76,31.12,26,51.19-0.295,19.1-10.7,37.22-26.08,48.27-21.21,15.69-50.94,18.28-74.79,7.214-18.49-8.3-33.32-25.3-37.24-45.4-3.954-18.6,2.216-38.61,15.09-52.45,2.808-3.721,7.561-6.284,10.14-9.692v-428.7c0.3706-13.07,6.959-25.81,17.39-33.76,7.155-5.552,16.1-9.083,25.2-9.207z\" fill=\"#FFF\"/><path d=\"m104.4,595.3,0,0,0,15.7c-11.65,8.464-19.12,21.54-19.12,36.21,0,25.52,22.62,46.2,50.52,46.2s50.51-20.68,50.51-46.2c0-14.59-7.311-27.6-18.86-36.07v-15.5z\" fill=\"#FFF\"/><g transform=\"translate(0,871)\"><g transform=\"scale(1,-1)\"><!-- VALUE: 10..430 --><rect height=\"{VALUE}\" width=\"63\" y=\"275\" x=\"104.4\" fill=\"#FFF\"/></g></g></svg>";
  /**
   * Maps the temperature to a column height of (t+20)*7, clamped to 10..430 and rounded up to
   * even. t=21 gives 287, then 288; t=-25 gives 10; t=50 gives 430. The SVG text is passed to
   * getImage under the name "ttemp" plus that height, so each height has its own name and rounding
   * to even halves the number of names. With offset the image is centred in w and shifted right by
   * w/8; otherwise it is drawn at x.
   */
  private void drawDynTemp(Graphicsable g,int t,int x,int y,int w,int h,boolean offset) {
    String ttm=new String(tempsvg);
    String pat=new String("{VALUE}");
    int tval=(t+20)*7;
    if (tval>430) tval=430; else if (tval<10) tval=10;
    if (tval%2!=0) tval++; 
    String tvals=Integer.toString(tval);
    String ttmn=replace(ttm,pat,tvals);
    Imageable ti=res.getImage(g,new String("ttemp"+tvals),Imageable.ASPECT_RATIO,SIZE_sign,ttmn);
    if (ti!=null) {
      g.drawImage(ti,(offset?((w/8)+(w-ti.getWidth())/2):0)+x,y,Graphicsable.TOP|Graphicsable.LEFT);
      }
    }

  /**
   * Turns the direction into 0..15, shifted by 8 of 16 steps (half a turn), for example 3 gives 11
   * and 12 gives 20&15=4. A wind speed of zero draws nothing.
   */
  private void drawWindIcon(Graphicsable g,Meteo mt,int x,int y,int w,int h,boolean imagemap) {
    int wd=(mt.winddir+8)&0x0f;
    if (mt.windspeed==0) ;
    else {
      if (imagemap) {
        try {
          Imageable img=res.getImage(g,"/arw",Imageable.ASPECT_RATIO,SIZE_arrow);
          int wi=img.getHeight();
          int i=x-(w-wi)/2;
          // In the image map mode, the arrow sheet holds 16 square frames side by side, each as
          // wide as the sheet is tall. Shifting the image left by wd frames while clipping to one
          // frame shows a single arrow. The caller's clip is put back afterwards.
          int cx=wd*wi;
          int kx=g.getClipX(),ky=g.getClipY(),kw=g.getClipWidth(),kh=g.getClipHeight();
          g.clipRect(i,y,wi,wi);
          g.drawImage(img,i-cx,y,Graphicsable.TOP|Graphicsable.LEFT);
          g.setClip(kx,ky,kw,kh);
          }
        catch (Exception e) {}
        }
      else {
        // Without the image map, one image per direction is loaded as "/arw-N". Its size is capped
        // to w less an eighth when w is smaller than SIZE_arrow.
        Imageable img=res.getImage(g,new String("/arw-"+wd),(w<SIZE_arrow)?w-w/8:SIZE_arrow,Imageable.ASPECT_RATIO);
        if (img!=null) g.drawImage(img,x,y,Graphicsable.TOP|Graphicsable.LEFT);
        }
      }
    }
    
  /**
   * Clears a w by h cell with BACKGROUND and draws the sign image centred in it, shifted right by
   * w/8, the same shift used by the other sign icons in the mode3 rows.
   */
  private void drawIcon2(Graphicsable g,int x,int y,int w,int h,String name) {
    try {
      Imageable ic=res.getImage(g,name,Imageable.ASPECT_RATIO,SIZE_sign);
      g.setColor(BACKGROUND);
      g.fillRect(x,y,w,h);
      g.drawImage(ic,(w/8)+x+(w-ic.getWidth())/2,y,Graphicsable.TOP|Graphicsable.LEFT);
      }
    catch (Exception e) {}
    }
    
  /**
   * Draws the thermometer (on Android the dynamic one for temperature t) and the "/real" sign so
   * that it overlaps its right side by w/8. Position i is computed from the "/temp" width even on
   * Android.
   */
  private void drawReal(Graphicsable g,int x,int y,int w,int h,int t) {
    try {
      Imageable ic1=res.getImage(g,"/temp",Imageable.ASPECT_RATIO,SIZE_sign);
      Imageable ic2=res.getImage(g,"/real",Imageable.ASPECT_RATIO,SIZE_sign);
      int i=(x+((w/8)+(w-ic1.getWidth())/2));
      if (!Prefs.isAndroid) g.drawImage(ic1,i,y,Graphicsable.TOP|Graphicsable.LEFT);
      else drawDynTemp(g,t,i,y,w,h,false);
      g.drawImage(ic2,i+ic1.getWidth()-(w/8),y,Graphicsable.TOP|Graphicsable.LEFT);
      }
    catch (Exception e) {}
    }
    
  /**
   * The tendency code 'F', 'R' or 'S' picks the image; any other value draws nothing.
   */
  private void drawTendIcon(Graphicsable g,int tn,int x,int y,int w,int h) {
      try {
        int i=x+w/8;
        if (tn=='F') {
          Imageable ic=res.getImage(g,"/a_f",Imageable.ASPECT_RATIO,SIZE_sign);
          g.drawImage(ic,((w-ic.getWidth())/2)+i,y,Graphicsable.TOP|Graphicsable.LEFT);
          }
        else
          if (tn=='R') {
            Imageable ic=res.getImage(g,"/a_r",Imageable.ASPECT_RATIO,SIZE_sign);
            g.drawImage(ic,((w-ic.getWidth())/2)+i,y,Graphicsable.TOP|Graphicsable.LEFT);
            }
        else
          if (tn=='S') {
            Imageable ic=res.getImage(g,"/a_s",Imageable.ASPECT_RATIO,SIZE_sign);
            g.drawImage(ic,((w-ic.getWidth())/2)+i,y,Graphicsable.TOP|Graphicsable.LEFT);
            }
      } catch (Exception e) {}
    }
  
  /**
   * Resets the clip to the full area and draws calt, then the weekday and day-of-month below it.
   * dy comes from DATE minus one and wd from DAY_OF_WEEK minus one, so Wednesday the 15th gives
   * dy=14 and wd=3. In image-map mode the strips are shifted left by that many frames of width
   * wjw. Otherwise the 1-based numbers select "/weekd4" and "/dayn15". Nothing is drawn when calt
   * is null.
   */
  private void drawCal(Graphicsable g,int x,int y,int cityidx,boolean imagemap,int width,int height) {
    // Parts are pulled up by twice the zero-measure so adjacent calendar images overlap.
    int px0=g.measurepx(0)*2;
    City cy=(City)app.getCities().elementAt(cityidx);
    Date dat=new Date();
    dat.setTime(dat.getTime()-((long)Prefs.gmtshift*60000));
    int dy=cy.getCal(dat,Calendar.DATE)-1;
    int wd=cy.getCal(dat,Calendar.DAY_OF_WEEK)-1;
    g.setClip(0,0,width,height);
    if (calt!=null) {
      g.drawImage(calt,x,y,Graphicsable.TOP|Graphicsable.LEFT);
      y+=calt.getHeight();
      if (imagemap) {
        // Each frame in the strips must be exactly wjw wide, or the wrong weekday or day shows
        // through the clip.
        int cx=wd*wjw;
        int wi=calw.getHeight();
        g.clipRect(x,y,wjw,wi);
        g.drawImage(calw,x-cx,y,Graphicsable.TOP|Graphicsable.LEFT);
        g.setClip(0,0,width,height);
        y+=wi;
        cx=dy*wjw;
        g.clipRect(x,y,wjw,cald.getHeight());
        g.drawImage(cald,x-cx,y,Graphicsable.TOP|Graphicsable.LEFT);
        g.setClip(0,0,width,height);
        }
      else {
        dy++; wd++;
        y-=px0;
        Imageable wdi=res.getImage(g,new String("/weekd"+wd),SIZE_cal,Imageable.ASPECT_RATIO);
        g.drawImage(wdi,x,y,Graphicsable.TOP|Graphicsable.LEFT);
        y+=((wdi.getHeight()-px0));
        Imageable dyi=res.getImage(g,new String("/dayn"+dy),SIZE_cal,Imageable.ASPECT_RATIO);
        g.drawImage(dyi,x,y,Graphicsable.TOP|Graphicsable.LEFT);
        }
      }
    }
  
  /**
   * p is in tens of millibars: p=101 shows "1010" in metric, and imperial gives
   * 101*2953+500=298753, divided by 1000 gives 298, shown as "29.8".
   */
  private String prs(int p,int t) {
    if (t=='U') return "--";
    // Converts the pressure to inches of mercury in tenths (p*2.953/10, rounded). The metric
    // branch shows p*10 millibars. Tendency 'U' suppresses the value completely.
    if (!Prefs.metric) {int i=(p*2953+500)/1000; return i/10+"."+i%10;}
    else return Integer.toString(p*10);
    }
  
  /**
   * Detail page for one enabled city: the header, the condition text and time, a large icon with
   * the calendar under it if it fits, then rows for temperature, real feel, wind and pressure.
   * Sunrise and sunset, humidity, UV and precipitation follow, each only if another row fits. A
   * disabled city draws nothing.
   */
  private void mode3(Graphicsable g,int width,int height,int cityidx) {
    int px1=g.measurepx(1);
    int px2=g.measurepx(2);
    int px3=g.measurepx(3);
    int px4=g.measurepx(4);
    int bh=fntb.getLineHeight();
    int th=fntt.getLineHeight();
    int lineDiff=(bh-fnts.getLineHeight());
    g.setClip(0,0,width,height);
    if (((City)app.getCities().elementAt(cityidx)).isEnabled()) {
      Meteo mt=((Forecast)app.getFcasts().elementAt(cityidx)).getCurrent();
      int y=drawhdr(g,width,height,cityidx)+px2;

                // Condition text on the left and the time right-aligned across the full width, on
                // the same tiny line.
                fntt.drawString(g,mt.getIconText(),px1,y); drawTimeTiny(g,0,y,width,cityidx,RIGHT);
                y+=th;
      
                drawIcon(g,IC_NORMAL,mt.icon,px1,y);
                int calh=SIZE_cal_height;
                // The calendar is drawn only if it fits under the icon. mar reduces to
                // (6*bh-wiw-calh)/3: with bh=20, wiw=60 and calh=30 it is 10. It becomes negative
                // when the icon and calendar are taller than six rows.
                if (y+wiw+calh<=height) {
                  int mar=(bh*6+y-(y+wiw)-calh)/3;
                  // Centred under the large icon, because calendar frames are wjw wide.
                  drawCal(g,px1+(wiw-wjw)/2,y+wiw+mar,cityidx,!Prefs.isAndroid,width,height);
                  }
                y+=2;
                
                // x is the unit column, placed so the widest unit "km/h" fits before the right
                // edge; values are right-aligned px2 to the left of it.
                int x=(width-fntb.stringWidth(g,"km/h")-px4);
                fntb.drawStringRight(g,deg(mt.temperature),x-px2,y);
                if (!Prefs.isAndroid) drawIcon2(g,wiw+px2,y,bh,bh,"/temp");
                else drawDynTemp(g,mt.temperature,wiw+px2,y,bh,bh,true);
                fntb.drawString(g,"~"+(Prefs.metric?"C":"F"),x,y);
                y+=bh;
                
                drawReal(g,wiw+px2,y,bh,bh,mt.realfeel);
                fntb.drawStringRight(g,deg(mt.realfeel),x-px2,y);
                fntb.drawString(g,"~"+(Prefs.metric?"C":"F"),x,y);
                y+=bh;
                
                drawWindIcon(g,mt,wiw+SIZE_arrow/2,y,bh,bh,!Prefs.isAndroid);
                fntb.drawStringRight(g,Integer.toString(spd(mt.windspeed)),x-px2,y);
                fntb.drawString(g,Prefs.metric?"km/h":"mph",x,y);
                y+=bh;

                drawTendIcon(g,mt.tendency,wiw+px2,y,bh,bh);
                fntb.drawStringRight(g,prs(mt.pressure,mt.tendency),x-px2,y);
                fntb.drawString(g,Prefs.metric?"mb":"in",x,y);
                y+=bh;

                // Each further row is nested, so it appears only if every earlier optional row did
                // and a whole row still fits above height.
                if (y+bh<height) {
                  drawIcon2(g,wiw+px2,y,bh,bh,"/sun");
                  // Tiny text is centred in the big row; the dash ends at the unit column and the
                  // sunset time starts there.
                  int yy=y+(fntb.getLineHeight()-fntt.getLineHeight())/2;
                  fntt.drawStringRight(g,City.formatTime(mt.sunrise)+" -",x,yy); fntt.drawString(g," "+City.formatTime(mt.sunset),x,yy);
                  
                  y+=bh;
                  if (y+bh<height) {
                    drawIcon2(g,wiw+px2,y,bh,bh,"/hum");
                    fntb.drawStringRight(g,Integer.toString(mt.humidity),x-px2,y);
                    fntb.drawString(g,"%",x,y);
                      
                    y+=bh;
                    if (y+bh<height) {
                      int uvw=fntt.stringWidth(g,"UV");
                      fntt.drawString(g,"UV",wiw+px3+(bh-uvw)/2,y+(bh-fntt.getLineHeight())/2);
                      fntb.drawStringRight(g,Integer.toString(mt.uvindex),x-px3,y);
                      
                      y+=bh; 
                      if (y+bh<height) {
                        drawIcon2(g,wiw+px2,y,bh,bh,"/drip");
                        // precip(…,1) gives the value and precip(0,0) the unit; p is ignored when
                        // m is 0.
                        fntb.drawStringRight(g,precip(mt.precip,1),x-px3,y);
                        fntb.drawString(g,precip(0,0),x,y);
                 
                        y+=bh;
                        }
                      }
                    }
                  }
      }
    }

  /**
   * Lists every enabled city as a row: small icon, temperature, optional pin and name. When the
   * rows have spare height, the time goes under the icon and the condition text under the name.
   * Rows are spread over the height by a uniform gap.
   */
  private void mode2(Graphicsable g,int width,int height) {
    int px1=g.measurepx(1);
    int y=px1;
    // Width of the temperature column, taken from the text for -70 as the widest value;
    // temperatures are right-aligned at its end.
    int mdw=fntb.stringWidth(g,deg(-70)+"~");
    int fh,fmx,ny,dy1,dy2;
    // With built-in fonts this sets the current graphics font to the system font of size fsiz,
    // which the name drawing below relies on.
    if (!Prefs.builtinfont) { fh=fntb.getLineHeight(); fmx=fh; }
    else { Fontable f=g.getFont(); f.setSysFont(g,Fontable.FACE_PROPORTIONAL,Fontable.STYLE_PLAIN,fsiz); f.setColor(WHITE); fh=g.getFont().getHeight(); 
      if (fh>fntb.getLineHeight()) fmx=fh; else fmx=fntb.getLineHeight();
      }
    // ny is the taller of icon and text, and dy1 or dy2 centres the shorter one. Example: wjw=40
    // and fmx=24 give ny=40, dy1=0 and dy2=8; ny is then raised to at least fmx plus a tiny line.
    if (wjw>fmx) {ny=wjw; dy1=0; dy2=(wjw-fmx)/2; }
      else {ny=fmx; dy1=(fmx-wjw)/2; dy2=0; }
    if (ny<fntt.getLineHeight()+fmx) ny=fmx+fntt.getLineHeight();
    int ct=0;
    for (int idx=0;idx<app.getCities().size();idx++) 
      if (((City)app.getCities().elementAt(idx)).isEnabled()) ct++;
    // paint_me calls this mode only with at least two enabled cities, so ct is not zero. With
    // height 300, three cities and ny 40, the gap is 60. A negative gap hides the time and
    // condition lines while rows still step by ny+gap.
    int gap=height/ct-ny;
      for (int ci=0;ci<app.getCities().size();ci++) {
        if (!((City)app.getCities().elementAt(ci)).isEnabled()) ;
        else {
          int x=px1;
          Meteo mt=((Forecast)app.getFcasts().elementAt(ci)).getCurrent();
          int iw=drawIcon(g,IC_SMALL,mt.icon,x,y+dy1);
          x+=wjw;
          x+=mdw+px1;
          fntb.drawStringRight(g,new String(deg(mt.temperature)+"~"),x,y+dy2);
          x+=fntb.getLineHeight()/3;
          int xs=0; int lg;
          if (Prefs.builtinfont) lg=ffy.newSysFont(g,Fontable.FACE_PROPORTIONAL,Fontable.STYLE_PLAIN,fsiz,WHITE).getHeight()/5; else lg=fntb.getLineSpace();
          if (((City)app.getCities().elementAt(ci)).isCurrLoc()) 
            try {
              // The pin is 100/120 of the font height.
              Imageable pn=res.getImage(g,"/pin",Imageable.ASPECT_RATIO,fntb.getHeight()*100/120);
              if (pn!=null) {
                g.drawImage(pn,x,y+dy2+lg,Graphicsable.TOP|Graphicsable.LEFT);        
                xs=pn.getWidth()+fntt.getLineSpace()*2;
                // A tall pin raises fmx, which moves the condition text down in this row and in
                // every later row.
                if (fmx<pn.getHeight()) fmx=pn.getHeight();
                }
              } catch (Exception ex) {}
          if (Prefs.builtinfont) { 
             g.setColor(250,250,250); 
             g.drawString(((City)app.getCities().elementAt(ci)).getName(),x+xs,y+dy2,Graphicsable.TOP|Graphicsable.LEFT); 
             }
          else fntb.drawString(g,((City)app.getCities().elementAt(ci)).getName(),x+xs,y+dy2,width-x);
          if (gap<0) { }
          else {
            // Time centred under the icon in the width the icon used plus two pixels.
            drawTimeTiny(g,0,y+wjw,px1+px1+iw,ci,CENTER);
            fntt.drawString(g,mt.getIconText(),x,y+dy2+fmx); 
            }
          y+=ny+gap;
          }
        }
    }
    
  /**
   * Draws four day forecasts in a two-by-two grid below the header and time, with a vertical
   * divider. The layout level acth is chosen from the height available to each row. The second row
   * is drawn only if the first row's height still fits below it.
   */
  private void mode1(Graphicsable g,int width,int height,int cityidx) {
    int px1=g.measurepx(1);
    int px2=g.measurepx(2);
    int px3=g.measurepx(3);
    int px4=g.measurepx(4);
    Meteo m1=((Forecast)app.getFcasts().elementAt(cityidx)).getDayForecast(0);
    Meteo m2=((Forecast)app.getFcasts().elementAt(cityidx)).getDayForecast(1);
    Meteo m3=((Forecast)app.getFcasts().elementAt(cityidx)).getDayForecast(2);
    Meteo m4=((Forecast)app.getFcasts().elementAt(cityidx)).getDayForecast(3);
    int di,w,w2,y,lh,yi,yk;
    y=drawhdr(g,width,height,cityidx);
    drawTime(g,0,y,width,cityidx);
    // Advances past drawTime: one small line in metric, otherwise the framed big line plus tiny
    // line plus px4.
    y+=Prefs.metric?fnts.getLineHeight():fntb.getLineHeight()+fntt.getLineHeight()+px4;
    lh=(yi=y);
    w2=width/2;
    City cy=(City)app.getCities().elementAt(cityidx);
    int maxh=(height-y)/2;

    int hcnt=5;
    int[] curh=new int[hcnt];
    int fntbh=fntb.getLineHeight();
    int fntth=fntt.getLineHeight();
    int fntsh=fnts.getLineHeight();
    // Candidate row heights from fullest to barest, each built on the taller of three small lines
    // and the icon. Example: fntsh=14, wiw=48, fntbh=20, px1=1 and fntth=10 give 87, 77, 67, 58
    // and 48; maxh=70 then picks acth=2. If even 48 does not fit, acth is 0 when maxh reaches half
    // of 87 and 1 otherwise.
    curh[0]=((fntsh*3>wiw)?(fntsh*3):wiw)+(fntbh-px1)+fntth+fntth;
    curh[1]=((fntsh*3>wiw)?(fntsh*3):wiw)+(fntbh-px1)+fntth;
    curh[2]=((fntsh*3>wiw)?(fntsh*3):wiw)+(fntbh-px1)+0;
    curh[3]=((fntsh*3>wiw)?(fntsh*3):wiw)+(fntth)+0;
    curh[4]=((fntsh*3>wiw)?(fntsh*3):wiw);
    int acth;
    if (maxh>=curh[0]) acth=0; // weekday names and two-line descriptions
    else
    if (maxh>=curh[1]) acth=1; // weekday names and one-line descriptions
    else
    if (maxh>=curh[2]) acth=2; // weekday names only
    else
    if (maxh>=curh[3]) acth=3; // weekday names in tiny font only
    else
    if (maxh>=curh[4]) acth=4; // no names
    else
    if (maxh>=curh[0]>>1) acth=0;
    else acth=1;

    if (acth>=4) {
      }
    else {
      di=m1.getWeekday(cy);
      // The weekday name is centred in its half of the width minus three pixels.
      if (acth<3)
        fntb.drawString(g,wd[di],((width/2-3-fntb.stringWidth(g,wd[di]))/2),y);
      else
        fntt.drawString(g,wd[di],((width/2-3-fntt.stringWidth(g,wd[di]))/2),y);
      di=m2.getWeekday(cy);
      if (acth<3)
        fntb.drawString(g,wd[di],((width/2-3-fntb.stringWidth(g,wd[di]))/2)+w2,y);
      else
        fntt.drawString(g,wd[di],((width/2-3-fntt.stringWidth(g,wd[di]))/2)+w2,y);
      if (acth<3) y+=fntbh-px1;
      else y+=fntth;
      }
    if (acth==1) {
      fntt.drawString(g,m1.getIconText(),px2,y,w2-px4);
      fntt.drawString(g,m2.getIconText(),w2+px2,y,w2-px4);
      y+=fntth;
      }
    else
    if (acth==0) {
      // stringWrap returns the break index, with 0 meaning the text fits; the second line starts
      // after the break character at p, so p must be below the text length.
      int p=fntt.stringWrap(g,m1.getIconText(),w2-px4);
      if (p==0) fntt.drawString(g,m1.getIconText(),px2,y,w2-px4);
      else {
        fntt.drawString(g,m1.getIconText().substring(0,p),px2,y,w2-px4);
        fntt.drawString(g,m1.getIconText().substring(p+1),px2,y+fntth,w2-px4);
        }
      p=fntt.stringWrap(g,m2.getIconText(),w2-px4);
      if (p==0) fntt.drawString(g,m2.getIconText(),w2+px2,y,w2-px4);
      else {
        fntt.drawString(g,m2.getIconText().substring(0,p),w2+px2,y,w2-px4);
        fntt.drawString(g,m2.getIconText().substring(p+1),w2+px2,y+fntth,w2-px4);
        }
      y+=fntth*2;
      }

    drawIcon(g,IC_NORMAL,m1.icon,px1,y);
    fnts.drawStringRight(g,deg(m1.high)+"~",w2-px2,y);
    fnts.drawStringRight(g,deg(m1.low)+"~",w2-px2,y+fntsh);

    // Prefs.wind chooses the third line of a cell: wind arrow and speed, or the precipitation
    // amount with its unit.
    if (Prefs.wind) {
      drawWindIcon(g,m1,w2-fntsh,y+fntsh*2,fntsh,fntsh,!Prefs.isAndroid);
      fnts.drawStringRight(g,Integer.toString(spd(m1.windspeed)),w2-px2-fntsh,fntsh*2+y);
      } else {
             fnts.drawStringRight(g,precip(m1.precip),w2-px2,fntsh*2+y);
             }

    drawIcon(g,IC_NORMAL,m2.icon,w2,y);
    fnts.drawStringRight(g,deg(m2.high)+"~",width-px2,y);
    fnts.drawStringRight(g,deg(m2.low)+"~",width-px2,y+fntsh);
    
    if (Prefs.wind) {
      drawWindIcon(g,m2,width-fntsh,y+fntsh*2,fntsh,fntsh,!Prefs.isAndroid);
      fnts.drawStringRight(g,Integer.toString(spd(m2.windspeed)),width-px2-fntsh,fntsh*2+y);
      } else {
             fnts.drawStringRight(g,precip(m2.precip),width-px2,fntsh*2+y);
             }
           
    // Height of the cell body, the taller of three small lines and the icon, the same base used in
    // curh.
    w=fntsh*3;
    if (wiw>w)
      w=wiw;
    y+=w; yk=y;
    // lh becomes the full height of the first row including names; the second row is drawn only if
    // that much is left.
    lh=y-lh;
    if (lh<=(height-y)) 
      { 
             if (acth>=4) {
               }
             else {
               di=m3.getWeekday(cy);
               if (acth<3)
                 fntb.drawString(g,wd[di],((width/2-px3-fntb.stringWidth(g,wd[di]))/2),y);
               else
                 fntt.drawString(g,wd[di],((width/2-px3-fntt.stringWidth(g,wd[di]))/2),y);
               di=m4.getWeekday(cy);
               if (acth<3)
                 fntb.drawString(g,wd[di],((width/2-px3-fntb.stringWidth(g,wd[di]))/2)+w2,y);
               else
                 fntt.drawString(g,wd[di],((width/2-px3-fntt.stringWidth(g,wd[di]))/2)+w2,y);
               if (acth<3) y+=fntbh-px1;
               else y+=fntth;
               }
             if (acth==1) {
               fntt.drawString(g,m3.getIconText(),px2,y,w2-px4);
               fntt.drawString(g,m4.getIconText(),w2+px2,y,w2-px4);
               y+=fntth;
               }
             else
             if (acth==0) {
               int p=fntt.stringWrap(g,m3.getIconText(),w2-px4);
               if (p==0) fntt.drawString(g,m3.getIconText(),px2,y,w2-px4);
               else {
                 fntt.drawString(g,m3.getIconText().substring(0,p),px2,y,w2-px4);
                 fntt.drawString(g,m3.getIconText().substring(p+1),px2,y+fntth,w2-px4);
                 }
               p=fntt.stringWrap(g,m4.getIconText(),w2-px4);
               if (p==0) fntt.drawString(g,m4.getIconText(),w2+px2,y,w2-px4);
               else {
                 fntt.drawString(g,m4.getIconText().substring(0,p),w2+px2,y,w2-px4);
                 fntt.drawString(g,m4.getIconText().substring(p+1),w2+px2,y+fntth,w2-px4);
                 }
               y+=fntth*2;
               }
               
             drawIcon(g,IC_NORMAL,m3.icon,px1,y);
             fnts.drawStringRight(g,deg(m3.high)+"~",w2-px2,y);
             fnts.drawStringRight(g,deg(m3.low)+"~",w2-px2,y+fntsh);
             
             if (Prefs.wind) {
               drawWindIcon(g,m3,w2-fntsh,y+fntsh*2,fntsh,fntsh,!Prefs.isAndroid);
               fnts.drawStringRight(g,Integer.toString(spd(m3.windspeed)),w2-px2-fntsh,fntsh*2+y);
               } else {
                      fnts.drawStringRight(g,precip(m3.precip),w2-px2,fntsh*2+y);
                      }

             
             drawIcon(g,IC_NORMAL,m4.icon,w2,y);
             fnts.drawStringRight(g,deg(m4.high)+"~",width-px2,y);
             fnts.drawStringRight(g,deg(m4.low)+"~",width-px2,y+fntsh);
             
             if (Prefs.wind) {
               drawWindIcon(g,m4,width-fntsh,y+fntsh*2,fntsh,fntsh,!Prefs.isAndroid);
               fnts.drawStringRight(g,Integer.toString(spd(m4.windspeed)),width-px2-fntsh,fntsh*2+y);
               } else {
                      fnts.drawStringRight(g,precip(m4.precip),width-px2,fntsh*2+y);
                      }
                    
             w=fntsh*3;
             if (wiw>w)
               w=wiw;
             y+=w;
             g.setColor(200,200,200); 
             // Separators between the rows, leaving a gap of px4 on each side of the vertical
             // divider.
             g.drawLine(px1,yk,w2-px4,yk);
             g.drawLine(w2+px4,yk,width-px1,yk);
      } else
        g.setColor(200,200,200); 
    // The divider runs from the top of the first row to the bottom of the last row drawn.
    g.drawLine(w2,yi+px2,w2,y-px1);
    }
  
  /**
   * Counts wrapped lines by advancing n by each break index until stringWrap returns 0, so text
   * that fits returns 1. The break character is not skipped before the next line is measured.
   */
  private int countLines(Graphicsable g,String text,Fontable bf,int width) {
    int ret=0,n=0;
    int p;
    do {
      p=bf.stringWrap(g,text.substring(n),width);
      ret++;
      if (p>0) n+=p; 
      } while (p>0);
    return ret;
    }
  
  /**
   * Draws a compact widget for one city: a half-transparent rounded background, then the name (in
   * parentheses when the city is disabled) with a pin, an icon sized to the remaining height, the
   * temperature above the time in a centred column, and the day and night temperatures on the
   * right. A disabled city shows "?" for its values and icon 0.
   */
  public void widget_me(Graphicsable g,int w,int h,int cityidx) {
    if (!isInitSize) initSizes(g);
    int px0=g.measurepx(0);
    int px1=g.measurepx(1);
    int px2=g.measurepx(2);
    int px4=g.measurepx(4);
    Meteo mt=((Forecast)app.getFcasts().elementAt(cityidx)).getCurrent();
    Meteo m1=((Forecast)app.getFcasts().elementAt(cityidx)).getDayForecast(0);
    String cn=((City)app.getCities().elementAt(cityidx)).getName();
    boolean en=((City)app.getCities().elementAt(cityidx)).isEnabled();
    try {
      g.setColor(BACKGROUND);
      g.setAlpha(128);
      // Corner radii are a tenth of the width and a fifth of the height.
      int aw=w/10;int ah=h/5;
      g.fillRoundRect(0,0,w,h,aw,ah);
      g.setColor(0);
      g.setAlpha(255);
      int mh=px1;
      int mw=px4;
      // Margins are px1 vertically and px4 horizontally; hh starts as the height inside the
      // vertical margins.
      int x=mw; int y=mh; int ys,vw,hh=h-mh*2;
      int tw,xs,ys1,xst,cnw,fh;
      w-=mw*2; tw=w;
      Fontable fnt=fnts;
      Imageable pn=null;
      if (((City)app.getCities().elementAt(cityidx)).isCurrLoc()) {
        pn=res.getImage(g,"/pin",Imageable.ASPECT_RATIO,fnt.getHeight());
        tw-=pn.getWidth()+px1; 
        }
      // A name too wide for the small font falls back to the tiny font, and the pin is reloaded at
      // the tiny font's height.
      if ((cnw=fnt.stringWidth(g,cn))>tw) { fnt=fntt; cnw=fnt.stringWidth(g,cn); 
        if (pn!=null) { pn=res.getImage(g,"/pin",Imageable.ASPECT_RATIO,fnt.getHeight()); tw=w-pn.getWidth()-px1; }
        }
      int cnOff=0;
      if (cnw<tw) cnOff=(tw-cnw)/2;
      int lg=fnt.getLineSpace();
      if (pn!=null) { g.drawImage(pn,x,px1+lg,Graphicsable.TOP|Graphicsable.LEFT); x+=pn.getWidth()+px1; }
      fh=fnt.getLineHeight();
      fnt.drawString(g,new StringBuilder().append(en?"":"(").append(cn).append(en?"":")").toString(),x+px4,y,tw-px4-px4);
      // Takes the name line off the free height. Less than 2 pixels drops the icon (a size of 0
      // would be taken as IC_SMALL).
      y+=fh; hh-=y; x=mw; if (hh<2) hh=0;
      if (hh>0) drawIcon(g,hh,en?mt.icon:0,x,y);
      x+=hh+px1;
      // Centres the temperature and time block within the icon height, but never above the line
      // under the name.
      ys=(hh-(fntb.getHeight()+fntt.getHeight()))/2+y; if (ys<y) ys=y;
      y=ys;
      xs=x; 
      vw=fntb.stringWidth(g,deg(mt.temperature));
      int dw=fntb.stringWidth(g,"~");
      int degw=vw+dw+px0;
      // The MEASURE call only returns the width of the time text.
      int timw=drawTimeTiny(g,0,0,0,cityidx,MEASURE);

      // The column is the wider of temperature-with-sign and time, plus px1 on each side, and the
      // temperature is centred in it. Example: degw 30 and timw 44 give a column 44+2*px1 wide
      // with the temperature 7 pixels in.
      if (degw>timw) ; // nothing
      else degw=timw;
      int ccw=degw+px1*2;
      x+=((ccw-(vw+dw+px0))/2)+px1;
      fntb.drawString(g,en?deg(mt.temperature):"?",x,ys); x+=vw; fntb.drawString(g,"~",x+px0,ys); x+=fntb.stringWidth(g,"~")+px0;
      ys1=ys+fntb.getLineHeight();
      tw=w-x; 
      drawTimeTiny(g,xs,ys1,ccw,cityidx,CENTER);
      fnt=fnts;
      ys1=y+px1; int w100=fnt.stringWidth(g,"100"); int wdg=fnt.stringWidth(g,"~"); int dni=fnt.getHeight();
      // xs is the right edge of the high and low values. The group of icon, "100" (the widest
      // value expected) and sign is centred in the width left of the column.
      xs=x+((tw-(w100+wdg+px0+px0+dni))/2)+(w100+dni);
      xst=xs;
      // Day and night icons are 60% of the font height and are centred vertically in a font-height
      // cell by iso.
      int isi=(fnt.getHeight()*60/100);
      int iso=(dni-isi)/2;
      Imageable dayIcon=res.getImage(g,"/day",Imageable.ASPECT_RATIO,isi);
      g.drawImage(dayIcon,xs-w100-px0-dni/2,ys1+iso,Graphicsable.TOP|Graphicsable.LEFT);
      fnt.drawStringRight(g,en?deg(m1.high):"?",xs,ys1); fnt.drawString(g,"~",xs+px0,ys1); 
      ys1+=fnt.getLineHeight();
      xs=xst;
      Imageable nightIcon=res.getImage(g,"/night",Imageable.ASPECT_RATIO,isi);
      g.drawImage(nightIcon,xs-w100-px0-dni/2,ys1+iso,Graphicsable.TOP|Graphicsable.LEFT);
      fnt.drawStringRight(g,en?deg(m1.low):"?",xs,ys1); fnt.drawString(g,"~",xs+px0,ys1); 
      } 
    catch  (Exception e) { } 
    }

  /**
   * Uses the canvas's current size.
   */
  public void paint_me(Graphicsable g,int currcity,int dispmode) {
    paint_me(g,cnv.getWidth(),cnv.getHeight(),currcity,dispmode);
  }
    
  /**
   * Paints a full frame: background, the chosen layout over the height left above the logo row,
   * the logo and data age, the new-version notice and the bubble. The whole frame is drawn in
   * untranslated coordinates apart from the centring shift.
   */
  public void paint_me(Graphicsable g,int w,int h,int currcity,int dispmode) {
    int px1=g.measurepx(1);
    int px2=g.measurepx(2);
    int px6=g.measurepx(6);

    if (!isInitSize) initSizes(g);
        
    try {
      Imageable ds=res.getImage(g,"/ds",Imageable.ASPECT_RATIO,SIZE_logo);
      Imageable nonet=res.getImage(g,"/nonet",Imageable.ASPECT_RATIO,SIZE_logo);
      g.setFont(ffy.newSysFont(g,Fontable.FACE_PROPORTIONAL,Fontable.STYLE_PLAIN,fsiz,WHITE));
      Imageable aw=app.getImageCache().get(g,Prefs.datasource,Imageable.ASPECT_RATIO,SIZE_logo);
            
      int width=w,height=h;
      // Cancels any translation left from earlier so drawing starts at the origin. The same call
      // at the end takes off the centring translation again.
      g.translate(-g.getTranslateX(),-g.getTranslateY());
      g.setColor(BACKGROUND);
      g.fillRect(0,0,width,height);
      // Content width for two forecast columns, each an icon, precipitation text, px6 and a third
      // of an icon. Wider screens get this width centred by a translation; narrower screens use
      // their full width.
      int mw=(wiw+fnts.stringWidth(g,precip(20))+px6+wiw/3)*2; // max used pixels for the temperature line icons
      if (mw<width) {
        g.translate((width-mw)/2,0);
        width=mw;
        }
      g.setClip(0,0,width,height);
      // Height for the layouts, leaving a row for the logo at the bottom.
      int hc=height-(SIZE_logo+px2);
      int n=0; int idx;
      for (idx=0;idx<app.getCities().size();idx++) 
        if (((City)app.getCities().elementAt(idx)).isEnabled()) n++;

      // Resets Prefs.currcity to 0 if the city it points at is disabled; the currcity argument
      // used below is not changed.
      if ((n>0)&&(!((City)app.getCities().elementAt(Prefs.currcity)).isEnabled())) Prefs.currcity=0;


      if ((n>0)&&(((Forecast)app.getFcasts().elementAt(currcity)).isValid())) {
        // The list layout needs two enabled cities and falls back to the forecast grid. Codes
        // other than 'a', 'b' and 'c' draw no layout but still draw the logo and data age.
        if ((n<2)&&(dispmode=='b')) dispmode='a';
        if (dispmode=='a') mode1(g,width,hc,currcity);
        else if (dispmode=='b') mode2(g,width,hc);
        else if (dispmode=='c') mode3(g,width,hc,currcity);
        
        // draw logo
        g.setClip(0,0,width,height);
        // Status corner: the loading image while loading; otherwise the data-source logo over
        // "/ds" when there is no error, or "/nonet" when there is one.
        if (app.isLoading()) {
          Imageable img=res.getImage(g,"/load",Imageable.ASPECT_RATIO,SIZE_loading);
          g.drawImage(img,width-px1,height-px1,Graphicsable.BOTTOM|Graphicsable.RIGHT);
          }
        else
        if (app.getLastError()==null) {
          if ((ds!=null)&&(aw!=null)) g.drawImage(ds,width,height,Graphicsable.BOTTOM|Graphicsable.RIGHT);
          if (aw != null) g.drawImage(aw,width,height,Graphicsable.BOTTOM|Graphicsable.RIGHT);
          }
        else g.drawImage(nonet,width,height,Graphicsable.BOTTOM|Graphicsable.RIGHT);

              int da;
              Meteo m=((Forecast)app.getFcasts().elementAt(currcity)).getCurrent();
              // Data age in hours: under 24 shows "Nh", exactly 24 shows "1d", and more shows
              // ">1d", followed by "!" when a new version is flagged.
              da=m.getDataAge();
              String newver="";
              if (((Forecast)app.getFcasts().elementAt(currcity)).new_version) newver="!";
              if (da<24) fntt.drawStringPure(g,da+"h"+newver,0,height-fntt.getHeight());
              else if (da==24) fntt.drawStringPure(g,"1d"+newver,0,height-fntt.getHeight());
              else
              fntt.drawStringPure(g,">1d"+newver,0,height-fntt.getHeight());
        }
      else {
        g.setColor(240,240,240);
        g.drawString("No data",width/2,height/2,Graphicsable.TOP|Graphicsable.HCENTER);
        }
        
      // Raised once per build: the current build is stored in Prefs.lastverwarn, so later paints
      // skip this. The check runs even when "No data" was shown.
      if (((Forecast)app.getFcasts().elementAt(currcity)).new_version) {
        if (Prefs.getCurrBuild().compareTo(Prefs.lastverwarn)!=0) {
          Prefs.lastverwarn=Prefs.getCurrBuild();
          bubble=new String("New version available! You can download it using the Update menu item.");
          // through the canvas, so that every page shows it, not only the one painted first
          cnv.setBubble(bubble);
          }
        }
        
      // The bubble is built from a bottom piece, left and right middle pieces tiled upward, and a
      // top piece; all four must load or nothing is drawn.
      if (bubble!=null) {
        int px0=g.measurepx(0)*2;
        Imageable bb = res.getImage(g,"/bubble-bottom",SIZE_bubble_bottom_width,Imageable.ASPECT_RATIO);
        Imageable bm = res.getImage(g,"/bubble-midleft",Imageable.ASPECT_RATIO,SIZE_bubble_midleft_height);
        Imageable br = res.getImage(g,"/bubble-midright",Imageable.ASPECT_RATIO,SIZE_bubble_midleft_height);
        Imageable bt = res.getImage(g,"/bubble-top",SIZE_bubble_top_width,Imageable.ASPECT_RATIO);
        if ((bb!=null)&&(bm!=null)&&(br!=null)&&(bt!=null)) {
          Vector linePos=new Vector(8);
          // The white app font is created again on each paint with colour 0. With built-in fonts
          // the small system font is used in black.
          if (!Prefs.builtinfont) fntw=ffy.newAppFont(g,res,"f_white",app.getPropertyInt("gg-font-size-white"),0);
            else fntw=null;
          Fontable fn=ffy.newSysFont(g,Fontable.FACE_PROPORTIONAL,Fontable.STYLE_PLAIN,Fontable.SIZE_SMALL,0);
          if (fntw==null) {
            g.setFont(fn);
            g.setColor(0,0,0);
            }
          int fh;
          if (fntw!=null) fh=fntw.getLineHeight();
          else fh=fn.getHeight();
          // linePos holds start and end pairs. Example: "ab cd" where only "ab" fits adds 0, then
          // p=2; the space at index 2 (below 33) makes p=3, so 3 is added. The next pass adds 3,
          // gets p=0, and 5 is appended after the loop, giving (0,3) and (3,5).
          n=0; int line_count=0;
          int p,bw; // bubble bottom part has additional width of bm.getWidth() pixel (left and right)
          // Wrap width is the bottom piece's width without the two side pieces and px6.
          bw=bb.getWidth()-(bm.getWidth()*2)-px6;
          do {
            linePos.addElement(new Integer(n));
            if (fntw!=null) p=fntw.stringWrap(g,bubble.substring(n),bw);
            else p=fn.stringWrapMono(g,bubble.substring(n),bw);
            line_count++;
            if ((n+p<bubble.length())&&(bubble.charAt(n+p)<33)) p++; // skip breaking tabulation etc.
            n+=p;
            if (p>0) linePos.addElement(new Integer(n));
            } while (p>0);
          linePos.addElement(new Integer(bubble.length()));
          int exs=0;
          // Fewer than four lines still get a four-line bubble, with the text moved down by half
          // the missing height. Example: two lines with fh 12 give exs=12.
          if (line_count<4) {
            exs=(4-line_count)*fh/2;
            line_count=4;
            }
          int bmw=bm.getWidth();
          // actual bubble line drawing height
          int bmh=(bm.getHeight()<br.getHeight())?bm.getHeight():br.getHeight();
          bmh-=px0;
          int btw=bt.getWidth();
          // lo centres the bottom piece; the bottom sits above the tiny data-age line.
          int lo=(width-bb.getWidth())/2;
          int y=height-fntt.getHeight();
          bubblepos[3]=y; // y offset bottom part
          int th=(fh*line_count);
          g.drawImage(bb,lo,y,Graphicsable.BOTTOM|Graphicsable.LEFT);
          y=y-bb.getHeight()+px0;
          // The text height is capped so the top piece still fits on screen, and raised to at
          // least one tile. It then becomes th, the y of the bubble's top edge.
          int bmax=y-bt.getHeight();
          if (th>bmax) th=bmax;
          if (th<bmh) th=bmh;
          th=y-th;
          bubblepos[0]=lo; // x offset left part
          bubblepos[2]=lo+btw; // x offset right part
          // Tiles upward while a whole tile fits below th.
          while (y-bmh>=th) {
            g.drawImage(br,lo+btw,y,Graphicsable.BOTTOM|Graphicsable.RIGHT);
            g.drawImage(bm,lo,y,Graphicsable.BOTTOM|Graphicsable.LEFT);
            y-=bmh;
            }
          int bubbleTop=th;
          int tt=bubbleTop;
          // The last pair is anchored by its top at bubbleTop, so the sides reach exactly to th,
          // overlapping the previous tile; the top piece sits just above.
          g.drawImage(br,lo+btw,bubbleTop,Graphicsable.TOP|Graphicsable.RIGHT);
          g.drawImage(bm,lo,bubbleTop,Graphicsable.TOP|Graphicsable.LEFT);
          g.drawImage(bt,lo+btw,bubbleTop,Graphicsable.BOTTOM|Graphicsable.RIGHT);
          bubblepos[1]=bubbleTop-bt.getHeight(); // y offset top part
          // Draws the lines pair by pair, stopping after the last end index or once a line would
          // start below bmax.
          int s=0;
          do {
            n=((Integer)linePos.elementAt(s)).intValue();
            p=((Integer)linePos.elementAt(s+1)).intValue();
            if (fntw!=null) fntw.drawString(g,bubble.substring(n,p),lo+bmw+px2,tt+exs);
            else g.drawString(bubble.substring(n,p),lo+bmw+px2,tt+exs,Graphicsable.TOP|Graphicsable.LEFT);
            tt+=fh; s+=2;
            } while ((tt<=bmax)&&(p<bubble.length()));
          }
        }
      // Removes the centring translation so later drawing starts from the origin.
      g.translate(-g.getTranslateX(),-g.getTranslateY());
      }
    catch (Exception e) {}
    }
  
  /**
   * Null hides the bubble on the next paint.
   */
  public void setBubble(String s) {
    bubble=s;
    }
  
  public boolean isBubble() {
    return bubble!=null;
    }
    
  /**
   * p is LEFT, TOP, RIGHT or BOTTOM; the value is from the last paint that drew the bubble, and -1
   * is returned when no bubble is set.
   */
  public int bubblePos(int p) {
    return bubble!=null?bubblepos[p]:-1;
    }
  }
