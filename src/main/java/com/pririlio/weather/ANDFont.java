/*
 * Implements the font contract on Android with a Paint that carries typeface, skewed italic, fake
 * bold, underline and color. Sizes are kept in logical units; determinePointSize turns the
 * ANDGraphics.logical2x value into a Paint text size, cached against the screen dimensions so
 * measurement recomputes it when the screen changes. Every Graphicsable passed in must be an
 * ANDGraphics, because the conversions cast to it. The drawing methods install this font and its
 * color on the graphics, draw, then restore the previous font and color.
 */
package com.pririlio.weather;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.pririlio.common.LogFactory;
import com.pririlio.common.Prefs;
import com.pririlio.port.Fontable;
import com.pririlio.port.Graphicsable;
import com.pririlio.port.Resourceable;

public class ANDFont implements Fontable {
	private Blog log = (Blog) LogFactory.getLog(this.getClass().getName(), LogFactory.DISABLED);
	protected Typeface ttf;
	/**
	 * Text size given to the Paint, derived from ttf_size_px; it is stale whenever scrW and scrH
	 * no longer match the screen.
	 */
	protected int ttf_size_pnt;
	/**
	 * Logical font size: 875, 625 or 375 for system fonts, or the caller's value for the app font.
	 */
	private   int ttf_size_px;
	/**
	 * Screen size at which ttf_size_pnt was last computed; -1 forces a recomputation on the first
	 * measurement of a font that was never set up.
	 */
	private   int scrW = -1, scrH = -1;
	private Paint pnt;
	/**
	 * Horizontal skew given to setTextSkewX when STYLE_ITALIC is requested.
	 */
	private static final float SKEW_ITALIC = -0.25f;
	private static final float SKEW_NORMAL = 0.0f;
	protected float ttf_skew=SKEW_NORMAL;
	protected boolean ttf_bold=false;
	protected boolean ttf_underline=false;
	/**
	 * Extra spacing between lines, about a tenth of ttf_size_px; see setSysFont.
	 */
	private int linegap=0;
	/**
	 * Every other constructor chains here so that pnt exists before any setter touches it.
	 */
	public ANDFont() {
		pnt = new Paint();
	}
	
	public ANDFont(Graphicsable g, int face, int st,int size) {
		this();
		setSysFont(g,face, st, size);
	}

	public ANDFont(Graphicsable g, int face, int st,int size, int col) {
		this();
		setSysFont(g,face, st, size);
		setColor(col);
	}
	
	public ANDFont(Graphicsable g, Resourceable rs, String name,int sx0) {
		this();
		setAppFont(g,rs,name,sx0);
		setColor(0);
	}

	public ANDFont(Graphicsable g, Resourceable rs, String name,int sx0, int col) {
		this();
		setAppFont(g,rs,name,sx0);
		setColor(col);
	}
	
	/**
	 * Saving and restoring the graphics' font and color leaves the caller's state as it was; the
	 * draw uses RIGHT alignment and 0 as the width limit.
	 */
	public void drawStringRight(Graphicsable g, String s, int x, int y) {
		int oldcol=g.getColor();
		Fontable oldfont = g.getFont();
		g.setFont(this);
		g.setColor(pnt.getColor());
		g.drawString(s, x, y, Graphicsable.RIGHT,0);
		g.setColor(oldcol);
		g.setFont(oldfont);
	}

	@Override
	public void drawStringRight(Graphicsable g, String s, int x, int y, int mxw) {
		int oldcol=g.getColor();
		Fontable oldfont = g.getFont();
		g.setFont(this);
		g.setColor(pnt.getColor());
		g.drawString(s, x, y, Graphicsable.RIGHT,mxw);
		g.setColor(oldcol);
		g.setFont(oldfont);
	}


	@Override
	public void drawString(Graphicsable g, String s, int x, int y) {
		
		int oldcol=g.getColor();
		Fontable oldfont = g.getFont();
		g.setFont(this);
		g.setColor(pnt.getColor());
		g.drawString(s, x, y, 0,0);
		g.setColor(oldcol);
		g.setFont(oldfont);
	}

	@Override
	public void drawString(Graphicsable g, String s, int x, int y, int mxw) {
		int oldcol=g.getColor();
		Fontable oldfont = g.getFont();
		g.setFont(this);
		g.setColor(pnt.getColor());
		g.drawString(s, x, y, 0,mxw);
		g.setColor(oldcol);
		g.setFont(oldfont);
	}

	
	@Override
	public void drawStringPure(Graphicsable g, String s, int x, int y, int mxw) {
		int oldcol=g.getColor();
		Fontable oldfont = g.getFont();
		g.setFont(this);
		g.setColor(pnt.getColor());
		g.drawString(s, x, y,  Graphicsable.LEFT,mxw);
		g.setColor(oldcol);
		g.setFont(oldfont);
	}

	@Override
	public void drawStringPure(Graphicsable g, String s, int x, int y) {
		
		int oldcol=g.getColor();
		Fontable oldfont = g.getFont();
		g.setFont(this);
		g.setColor(pnt.getColor());
		g.drawString(s, x, y,  Graphicsable.LEFT,0);
		g.setColor(oldcol);
		g.setFont(oldfont);
	}

	@Override
	public int stringWidth(Graphicsable g, String s) {
        // A change in screen size alters the logical-to-device conversion, so the cached Paint
        // size is recomputed before measuring.
        if (g.getScreenWidth() != scrW || g.getScreenHeight() != scrH) {
        	ttf_size_pnt=determinePointSize(g,((ANDGraphics)g).logical2x(ttf_size_px));
			scrW = g.getScreenWidth();
			scrH = g.getScreenHeight();
        }
		// The Paint is shared with stringWrap, so its size is set again on every measurement.
		pnt.setTextSize(ttf_size_pnt);
		// Each '~' is measured as '°', and the device-pixel width is converted back to logical
		// units.
		int pxw = (int) pnt.measureText(s.replace('~', '°'));
		return ((ANDGraphics)g).x2logical(pxw);
	}

	/*
	 * Returns the index at which the string has to be broken to fit into width w,
	 * or 0 if it fits entirely.
	 */
	@Override
	public int stringWrap(Graphicsable g, String sx, int w) {
		int r=0;
		// Width limit in device pixels, so it can be compared with measureText results.
		int ww=((ANDGraphics)g).logical2x(w);
        if (g.getScreenWidth() != scrW || g.getScreenHeight() != scrH) {
        	ttf_size_pnt=determinePointSize(g,((ANDGraphics)g).logical2x(ttf_size_px));
			scrW = g.getScreenWidth();
			scrH = g.getScreenHeight();
        }
		pnt.setTextSize(ttf_size_pnt);
		int i=0,pos=0;
		int xw=0;
		int l = sx.length();
        // Empty input returns 0, meaning it fits, after the cached size has been refreshed.
        if (l == 0) {
            return 0;
        }
        String s = sx.replace('~', '°');
        // Example: for "ab cd" where "ab c" fits but "ab cd" does not, the space at index 2 sets
        // pos to 2, the 'd' overflows, and 2 is returned.
        while(true){
    		// Whitespace only records a break candidate and keeps the previous width, but the
    		// overflow check still runs; a newline is a candidate just like a space and does not
    		// force a break.
    		if (whitespace.indexOf(s.charAt(i)) >= 0) {
    			pos=i;
    		} else {
        		xw = (int) pnt.measureText(s.substring(0, i+1));
    		}
			if(xw>ww){
				// If no whitespace came before the overflow, or only at index 0, the break falls
				// at the overflowing character itself.
				if(pos==0){
					pos=i;
				}
				r=pos;
				break;				
			}
			i++;
			if(i>=l) break;
        }		
		return r;
	}
	
	/**
	 * Takes a packed ARGB int, so the alpha goes in the top byte.
	 */
	public void setColor(int RGB) {
		pnt.setColor(RGB);
	}
	
	public void setColor(int red, int green, int blue) {
		// The component form always sets full opacity.
		pnt.setARGB(0xff, red,green,blue);
	}

	public int getColor() {
		return pnt.getColor();
	}

	@Override
	public int stringWrapMono(Graphicsable g, String str, int w) {
		return -1;
	}
	
	/**
	 * Returns the logical size, not the Paint text size.
	 */
	public int getHeight() {
		return ttf_size_px;
	}

	/**
	 * Example: a medium system font gives 625 + 64 = 689.
	 */
	public int getLineHeight() {
		return ttf_size_px+linegap;
	}
	
	public int getLineSpace() {
		return linegap;
	}
	
	/**
	 * Goes through stringWidth, so it also refreshes the cached size and maps '~' the same way.
	 */
	public int charWidth(Graphicsable g, char c) {
		return stringWidth(g, String.valueOf(c));
	}
	
	private int px2sp(int _px) { 
		double scale=Prefs.density1000*1000.0;
		return (int)(_px/scale); 
	} 	
	
	/*
	 * Finds the largest text size whose line height stays below _px.
	 */
	public int determinePointSize(Graphicsable g,int _px) {
		int d = -1;
		int he;
		// Works on a copy so the shared Paint's text size is left alone, and tries each integer
		// size from 1 to 299 using the height from ascent to descent. If size 1 is already too
		// tall it returns 1; if every size fits it returns -1. Example: if sizes up to 29 stay
		// under 40 and size 30 reaches 40, the call with 40 returns 29.
		Paint p = new Paint(pnt);
		for (int i = 1; i < 300; i++) {
			p.setTextSize(i);
			he = (int)((p.descent()-p.ascent()));
			if (he < _px)
				d = i;
			else
				return d >= 0 ? d : i;
		}
		return -1;
	}	

	@Override
	public void setSysFont(Graphicsable g,int face, int st,int size) {
		// Every style attribute is reset first, so a flag missing from this call turns off what an
		// earlier call set.
		ttf=Typeface.DEFAULT;
		ttf_skew=SKEW_NORMAL;
		ttf_bold=false;
		ttf_underline=false;
		// Monospace is tested first, so a face with both bits set gets MONOSPACE; a face with
		// neither keeps DEFAULT.
		if((face&FACE_MONOSPACE)!=0){
			ttf=Typeface.MONOSPACE;
		}else if((face&FACE_PROPORTIONAL)!=0){
			ttf=Typeface.SANS_SERIF;
		}
		if((st&STYLE_ITALIC)!=0){
			ttf_skew=SKEW_ITALIC;
		}
		if((st&STYLE_BOLD)!=0){
			ttf_bold=true;
		}
		if((st&STYLE_UNDERLINED)!=0){
			ttf_underline=true;
		}
		// SIZE_LARGE gives 875 and wins if both bits are set, SIZE_SMALL alone gives 375, and
		// anything else gives 625.
		if((size&SIZE_LARGE)!=0){
			ttf_size_px=875;
		}else if((size&SIZE_MEDIUM)!=0){
			ttf_size_px=625;
		}else if((size&SIZE_SMALL)!=0){
			ttf_size_px=375;
		}else{
			ttf_size_px=625;
		}
		
		// Applied to pnt, which every measurement in this class uses.
		pnt.setTypeface(ttf);
		pnt.setTextSkewX(ttf_skew);
		pnt.setFakeBoldText(ttf_bold);
		pnt.setUnderlineText(ttf_underline);
		pnt.setStrokeWidth(0);
		pnt.setStyle(Paint.Style.FILL);
		pnt.setTextScaleX(1);
		pnt.setAlpha(0);
		pnt.setAntiAlias(true);
		
		// Integer arithmetic gives about a tenth of the size: 625 gives (6250+166)/100 = 64, 875
		// gives 89, 375 gives 39.
		linegap=(ttf_size_px*100/10+166)/100;
		
        // Computes the Paint size now and records the screen it belongs to, so measurement skips
        // the recomputation until the screen changes.
        ttf_size_pnt=determinePointSize(g,((ANDGraphics)g).logical2x(ttf_size_px));
		scrW = g.getScreenWidth();
		scrH = g.getScreenHeight();
		
	}

	@Override
	public void setAppFont(Graphicsable g,Resourceable rs, String name, int size) {
		try{
			// Loads through Typefaces.get from the ANDResource's assets, so rs must be an
			// ANDResource; a failed cast or load is caught.
			ttf=Typefaces.get(((ANDResource)rs).getAssets(),new String("fonts/"+"lato.ttf"));
		} catch (Exception e) {
			
			ttf=null;
		}
		// On failure the method returns before touching size, style, the Paint or the line gap, so
		// the font keeps its previous settings.
		if(ttf==null) return;
		// The caller's size becomes the logical size directly, and the style attributes are
		// cleared.
		ttf_size_px=size;
		ttf_bold=false;
		ttf_underline=false;
		ttf_skew=SKEW_NORMAL;
		pnt.setTypeface(ttf);
		pnt.setTextSkewX(ttf_skew);
		pnt.setFakeBoldText(ttf_bold);
		pnt.setUnderlineText(ttf_underline);
		pnt.setStrokeWidth(0);
		pnt.setStyle(Paint.Style.FILL);
		pnt.setTextScaleX(1);
		pnt.setAlpha(0);
		pnt.setAntiAlias(true);
		
		linegap=(ttf_size_px*100/10+166)/100;
		
        ttf_size_pnt=determinePointSize(g,((ANDGraphics)g).logical2x(ttf_size_px));
		scrW = g.getScreenWidth();
		scrH = g.getScreenHeight();
		
	}

	/**
	 * Each factory builds a separate font with its own Paint, so later changes to this instance do
	 * not affect it.
	 */
	@Override
	public Fontable newSysFont(Graphicsable g,int face, int st, int size) {
		return new ANDFont(g, face, st,size);
	}

	@Override
	public Fontable newAppFont(Graphicsable g,Resourceable rs, String name, int size) {
		return new ANDFont(g,rs,name,size);
	}

	@Override
	public Fontable newSysFont(Graphicsable g,int face, int st, int size, int col) {
		return new ANDFont(g, face, st,size,col);
	}

	@Override
	public Fontable newAppFont(Graphicsable gr,Resourceable rs, String name, int size, int col) {
		return new ANDFont(gr,rs,name,size,col);
	}

}
