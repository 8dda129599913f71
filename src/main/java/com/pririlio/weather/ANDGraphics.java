package com.pririlio.weather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import com.pririlio.common.LogFactory;
import com.pririlio.port.Fontable;
import com.pririlio.port.Graphicsable;
import com.pririlio.port.Imageable;
import com.pririlio.port.Loggable;
import com.pririlio.port.Resourceable;

/**
 * Drawing adapter that maps logical coordinates onto an Android Canvas: each logical x is scaled
 * by fw and each logical y by fh, then shifted by the clip origin (cx,cy) and the pixel
 * translation (dx,dy).
 */
public class ANDGraphics implements Graphicsable {
    public static final int M_DOWN = 6;
    public static final int M_FIRE = 8;
    public static final int M_LEFT = 2;
    public static final int M_RIGHT = 5;
    public static final int M_UP = 1;
    private int logical_dx = 0;
    private int logical_dy = 0;
    protected double fw = 1.0;
    protected double fh = 1.0;
    /**
     * Static copies of the most recent factors, so that last_logical2x/last_logical2y can scale
     * values without holding an instance; each new instance or recalculation overwrites them.
     */
    private static double last_fw = 1.0;
    private static double last_fh = 1.0;
    /**
     * Screen size is static and shared by every instance; -1 means no canvas has been measured
     * since the last constructor call.
     */
    private static int scrW = 0;
    private static int scrH = 0;
    private Canvas cnv = null;
    protected Paint pnt = null;
    private Loggable log = LogFactory.getLog(getClass().getName(), LogFactory.DISABLED);
    private ANDFont fnt = null;
    private double logical_width;
    private double logical_height;
    private int cx;
    private int cy;
    private int cw;
    private int ch;
    private int dx;
    private int dy;
    private ANDResource res = null;
    private String res_prefix;
    
    /**
     * Every new instance resets the shared static screen size and last factors, even while another
     * instance is still in use.
     */
    public ANDGraphics(ANDResource r) {
        scrW= scrH= -1;
        fh=fw=1.0;
        last_fw = fw;
        last_fh = fh;

        fnt = new ANDFont();
        // 10000 is the default logical extent in both axes until setCanvas or beginFrame supplies
        // a real one.
        logical_height = 10000;
        logical_width = 10000;
        res = r;
        res_prefix = null;
    }

    /**
     * set the canvas
     *@param g - canvas
     */
    public void setCanvas(Canvas g) {
        // The stored logical size is cast to int, so any fractional part is dropped here.
        setCanvas(g, (int)logical_width, (int)logical_height);
    }

    /**
     * set the canvas and recalculate the factors based on the logical width
     * and height
     *@param g - canvas
     *@param w - logical width
     *@param h - logical height
     */
    public void setCanvas(Canvas g, int w, int h) {
        // Every call replaces the paint with opaque white and clears the translation, so color and
        // translate state do not carry over between canvases.
        cnv = g;
        dy=dx=0;
        logical_dy = logical_dx = 0;
        pnt = new Paint();
        pnt.setARGB(0xff, 0xff, 0xff,0xff);
        pnt.setAntiAlias(false);
        pnt.setStrokeWidth(0);
        // Needs cnv to be set first, since the factors come from the canvas clip bounds.
        recalculateFactors(w,h);
    }

    /**
     *@param r - resources
     *@see com.pririlio.port.Resourceable
     */
    public void setResource(Resourceable r) {
        res = (ANDResource)r;
    }

    /**
     * sets resource prefix
     *@param p - resource prefix
     */
    public void setResourcePrefix(String p) {
        res_prefix = p;
    }

    /**
     * Recalculate factors based on the logical width and height
     */
    public void recalculateFactors() {
        recalculateFactors((int)logical_width, (int)logical_height);
    }

    /**
     * recalculate factors based on the new logical width and height
     *@param w - logical width
     *@param h - logical height
     */
    public void recalculateFactors(int w, int h) {
        // Precondition: w and h must be nonzero. With int 0 the divisions below give an infinite
        // or NaN factor, not an exception.
        logical_width = w;
        logical_height = h;

        // The current clip, not the full canvas, defines both the origin and the pixel size of the
        // logical area.
        Rect clp = cnv.getClipBounds();
        cx = clp.left;
        cy = clp.top;
        cw = clp.width();
        ch = clp.height();
        resizeScreen(cw, ch);
        // Example: a 480-pixel-wide clip with w=10000 gives fw=0.048, so logical x=5000 maps to
        // pixel 240.
        double nfw = (double)cw/(float)w;
        double nfh = (double)ch/(float)h;
        // With no previous factor there is nothing to rescale, so the translation is reset.
        if(fw == 0 || fh == 0) {
            dx=dy=0;
            logical_dx = logical_dy = 0;
        } else {
            // Rescales the stored logical translation by the ratio of the new to the old factor,
            // each axis by its own.
            logical_dx *= nfw/fw;
            logical_dy *= nfh/fh;
            // The pixel translation is taken with the new factors, as translate does.
            dx = (int) (logical_dx * nfw);
            dy = (int) (logical_dy * nfh);
        }
        fw = nfw;
        fh = nfh;
        last_fw = fw;
        last_fh = fh;
     }

    /**
     * start of the 2d page
     * @param w - logical width of the form
     * @param h - logical height of the form
     */
    public void beginFrame(int w, int h) {
        // Resetting the factors to 1.0 first keeps the zero-factor branch in recalculateFactors
        // from firing.
        fh = fw = 1.0;
        logical_height = 10000;
        logical_width = 10000;
        recalculateFactors(w,h);
        // The translation is cleared after the recalculation, so any rescaled translation is
        // discarded and each frame starts unshifted.
        dx=dy=0;
        logical_dx = logical_dy = 0;
        pnt = new Paint();
        pnt.setARGB(0xff, 0xff, 0xff,0xff);
        // CLEAR mode with color 0 wipes the whole canvas to transparent, not to a color.
        cnv.drawColor(0, PorterDuff.Mode.CLEAR);
    }

    /**
     * end of the frame
     */
    public void endFrame() {
    }

    /**
     * @param src - The immutable Image object to copy from.
     * @param x_src - The minimum x coordinate of the region to copy.
     * @param y_src - the minimum y coordinate of the region to copy.
     * @param width - The width of the region to copy.
     * @param height - The height of the region to copy.
     * @param transform - The transform to apply to the region before copying.
     * @param x_dest - The x coordinate of the upper left corner of the region
     * 					to draw into.
     * @param y_dest - The y coordinate of the upper left corner of the region
     * 					to draw into
     * @param anchor - The anchor point for positioning the region within the
     * 					image.
     *@see #drawImage
     */
    public void drawRegion(Imageable src, int x_src, int y_src,
                           int width, int height, int transform, int x_dest,
                           int y_dest, int anchor) {
    }

    /**
     * @param x - the x coordinate of the rectangle to be clipped.
     * @param y - the y coordinate of the rectangle to be clipped.
     * @param width - the width of the rectangle to be clipped.
     * @param height - the height of the rectangle to be clipped.
     * @see #setClip
     */
    public void clipRect(int x, int y, int width, int height) {
        // The origin and the size are scaled. The right and bottom are inset by one, following
        // the inclusive-edge convention.
        int sx = (int)(x*fw);
        int sy = (int)(y*fh);
        int sw = (int)(width*fw);
        int sh = (int)(height*fh);
        x = sx+(cx+dx);
        y = sy+(cy+dy);
        // Narrows the existing clip by intersecting with it, unlike setClip, which replaces it.
        cnv.clipRect(x, y, x+sw-1, y+sh-1);
    }

    /*
        Draws a pie-shaped portion of the oval bounded by the rectangle at X,Y
        with width W and height H, using the given paint style.
        startAngle - 0 toward the East
        arcAngle - the sweep of the arc from startAngle
        @see Graphics#drawArc
    */
    private void iArc(int x, int y, int width, int height, int startAngle, 
                      int arcAngle, Style s) {
        // Coordinates and sizes are truncated to whole pixels separately, so a shape's size can
        // differ from (x+width)*fw-x*fw by one pixel.
        int sx = (int)(x*fw);
        int sy = (int)(y*fh);
        int sw = (int)(width*fw);
        int sh = (int)(height*fh);
        x = sx+(cx+dx);
        y = sy+(cy+dy);
        RectF r = new RectF(x, y, x+sw-1, y+sh-1);
        pnt.setStyle(s);
        // useCenter=true draws a pie wedge joined to the center, not an open arc.
        cnv.drawArc(r, startAngle, arcAngle,true,pnt);
    }
    
    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        iArc(x, y, width, height, startAngle, arcAngle, Style.STROKE);
    }
    
    /**
     * Treats px as a percentage of the logical width: 5 with width 10000 gives 500. Zero returns
     * the logical size of one device pixel instead of 0.
     */
    public int measurepx(int px) {
        return px==0 ? x2logical(1):(int)(px*(logical_width/100.0));
    }
    
    public void drawImage(Imageable img, int x, int y, int anchor) {
        int sx = (int)(x*fw);
        int sy = (int)(y*fh);
        x = sx+(cx+dx);
        y = sy+(cy+dy);
        // An image with no bitmap yet is sized to the full logical width, with height kept in
        // proportion.
        if(img.getSpecificImage()==null) {
            img.setDimensions(this,(int)logical_width,Imageable.ASPECT_RATIO);
        }
        // Anchor offsets use the real bitmap size in pixels, not the stored logical dimensions.
        int img_width  = ((ANDImage)img).getRealWidth();
        int img_height = ((ANDImage)img).getRealHeight();
        Matrix m = new Matrix();
        // With no anchor bit set, (x,y) is the top-left corner.
        if((anchor & RIGHT)!=0) x -= img_width;
        else if((anchor & HCENTER)!=0) x -= img_width>>1;
        if((anchor & BOTTOM)!=0) y -= img_height;
        else if((anchor & VCENTER)!=0) y -= img_height>>1;
        m.setTranslate(x, y);
        cnv.drawBitmap((Bitmap)img.getSpecificImage(), m, pnt);
    }
    
    public void drawImage(String name, int x, int y, int anchor, int w, int h) {
        // res_prefix is concatenated even when it is null, which yields the literal text "null"
        // before the name.
        ANDImage img = (ANDImage)res.getImage(this, new String(res_prefix+name), w, h);
        if(img!=null) {
            drawImage(img,x,y,anchor);
        }
    }
    
    /*
        Draws the specified line using the current color and stroke style.
        @param x1 the x coordinate of the start of the line.
        @param y1 the y coordinate of the start of the line.
        @param x2 the x coordinate of the end of the line.
        @param y2 the y coordinate of the end of the line.
        @see Graphics#drawLine(int,int,int,int)
    */
    public void drawLine(int x1, int y1, int x2, int y2) {
        int sx1 = (int)(x1*fw);
        int sy1 = (int)(y1*fh);
        int sx2 = (int)(x2*fw);
        int sy2 = (int)(y2*fh);
        x1 = sx1+(cx+dx);
        y1 = sy1+(cy+dy);
        x2 = sx2+(cx+dx);
        y2 = sy2+(cy+dy);
        cnv.drawLine(x1,y1,x2,y2,pnt);
    }

    /*
        Draws the specified dashed vertical line using the current color and stroke style.
        @param x the x coordinate of the start of the line.
        @param y the y coordinate of the start of the line.
        @param h the height of the line.
        @param c1 the color of the solid line underneath.
        @param c2 the color of the dashes.
        @see      Graphics#drawLine(int,int,int,int)
     */
    public void drawDashedVertLine(int x, int y, int h, int c1, int c2) {
        int sx = (int)(x*fw);
        int sy = (int)(y*fh);
        int sh = (int)(h*fh);
        x = sx+(cx+dx);
        y = sy+(cy+dy);
        setColor(c1);
        // The solid line is drawn first in c1, then dashes in c2 over it. This leaves the shared
        // paint set to c2.
        cnv.drawLine(x,y, x,y+sh-1,pnt);
        setColor(c2);
        Paint dpnt = new Paint(pnt);
        dpnt.setStyle(Paint.Style.STROKE);
        // Two pixels on, two pixels off, starting at phase 0.
        dpnt.setPathEffect(new DashPathEffect(new float[] {2, 2}, 0));
        cnv.drawLine(x,y, x,y+sh-1,dpnt);
    }

    /*
        Draws the specified dashed horizontal line using the current color and stroke style.
        @param x the x coordinate of the start of the line.
        @param y the y coordinate of the start of the line.
        @param w the width of the line.
        @param c1 the color of the solid line underneath.
        @param c2 the color of the dashes.
        @see      Graphics#drawLine(int,int,int,int)
     */
    public void drawDashedHorizLine(int x, int y, int w, int c1, int c2) {
        int sx = (int)(x*fw);
        int sy = (int)(y*fh);
        int sw = (int)(w*fw);
        x = sx+(cx+dx);
        y = sy+(cy+dy);
        setColor(c1);
        cnv.drawLine(x,y,x+sw-1, y,pnt);
        setColor(c2);
        Paint dpnt = new Paint(pnt);
        dpnt.setStyle(Paint.Style.STROKE);
        dpnt.setPathEffect(new DashPathEffect(new float[] {2, 2}, 0));
        cnv.drawLine(x,y, x+sw-1,y, dpnt);
    }

    /*
        Draws the outline of the specified rectangle using the current color
        and stroke style.

        The left and right edges of the rectangle are at x and x + width - 1.
        The top and bottom edges are at y and y + height - 1.
        @param x the x coordinate of the rectangle to be drawn.
        @param y the y coordinate of the rectangle to be drawn.
        @param width the width of the rectangle to be drawn.
        @param height the height of the rectangle to be drawn.
        @see Graphics#drawRect
    */
    private void iRect(int x, int y, int width, int height, Paint.Style s) {
        int sx = (int)(x*fw);
        int sy = (int)(y*fh);
        int sw = (int)(width*fw);
        int sh = (int)(height*fh);
        x = sx+(cx+dx);
        y = sy+(cy+dy);
        pnt.setStyle(s);
        // Right and bottom edges are inclusive: a 10-pixel width covers x to x+9.
        cnv.drawRect(x,y,x+sw-1,y+sh-1,pnt);
    }
    public void drawRect(int x, int y, int width, int height) {
        iRect(x,y,width,height, Paint.Style.STROKE);
    }

    /*
        Renders a series of device-independent RGB+transparency values in a
        specified region.

        The values are stored in rgbData in a format with 24 bits of RGB and an
        eight-bit alpha value (0xAARRGGBB), with the first value stored at the
        specified offset. The scanlength specifies the relative offset within
        the array between the corresponding pixels of consecutive rows. Any
        value for scanlength is acceptable (even negative values) provided that
        all resulting references are within the bounds of the rgbData array. The
        ARGB data is rendered to the region specified by x, y, width, and
        height, which define a rectangle on the current Graphics object.
        @param rgbData an array of ARGB pixel values.
        @param offset the array index of the first ARGB value.
        @param scanlength the relative array offset between corresponding pixels in consecutive rows in the rgbData array.
        @param x the horizontal location of the region to be rendered.
        @param y the vertical location of the region to be rendered.
        @param width the width of the region to be rendered.
        @param height the height of the region to be rendered.
        @param processAlpha true if rgbData has an alpha channel, false if all pixels are fully opaque.
        @throws ArrayIndexOutOfBoundsException if the requested operation accesses any array element outside the bounds of the rgbData array.
        @throws NullPointerException if rgbData is null.
        @see Image#getRGB
    */
    public void drawRGB(int[] rgbData, int offset, int scanlength, 
                        int x, int y, int width, int height, 
                        boolean processAlpha) {
        int sx = (int)(x*fw);
        int sy = (int)(y*fh);
        int sw = (int)(width*fw);
        int sh = (int)(height*fh);
        // The scan length and offset are array indices, so they are not scaled.
        x = sx+(cx+dx);
        y = sy+(cy+dy);
        cnv.drawBitmap(rgbData, offset, scanlength, 
                       (float)x, (float)y, sw, sh, processAlpha, pnt);
    }

    private void iRoundRect(int x, int y, int width, int height, 
                            int arcWidth, int arcHeight, Paint.Style s) {
        int sx = (int)(x*fw);
        int sy = (int)(y*fh);
        int sw = (int)(width*fw);
        int sh = (int)(height*fh);
        int sArcWidth = (int)(arcWidth*fw);
        int sArcHeight = (int)(arcHeight*fh);
        RectF r;
        x = sx+(cx+dx);
        y = sy+(cy+dy);
        r = new RectF(x, y, x+sw-1, y+sh-1);
        pnt.setStyle(s);
        // drawRoundRect takes corner radii, so the scaled diameters are halved.
        cnv.drawRoundRect(r, (float)(sArcWidth/2.0),(float)(sArcHeight/2.0), pnt);
    }

    /*
        Draws the outline of the specified rounded corner rectangle using the
        current color and stroke style.

        The left and right edges of the rectangle are at x and x + width - 1.
        The top and bottom edges are at y and y + height - 1.
        @param x the x coordinate of the rectangle to be drawn.
        @param y the y coordinate of the rectangle to be drawn.
        @param width the width of the rectangle to be drawn.
        @param height the height of the rectangle to be drawn.
        @param arcWidth the horizontal diameter of the arc at the four corners.
        @param arcHeight the vertical diameter of the arc at the four corners.
        @see Graphics#fillRoundRect
    */
    public void drawRoundRect(int x, int y, int width, int height, 
                              int arcWidth, int arcHeight) {
        iRoundRect(x, y, width, height, arcWidth, arcHeight, Style.STROKE);
    }

    /*
        Fills the specified rounded corner rectangle with the current color. The
        left and right edges of the rectangle are at x and x + width - 1. The
        top and bottom edges are at y and y + height - 1. The resultant
        rectangle covers an area width pixels wide by height pixels tall. The
        missing pixels at the corners are filled with the current color.
        @param x the x coordinate of the rectangle to be filled.
        @param y the y coordinate of the rectangle to be filled.
        @param width the width of the rectangle to be filled.
        @param height the height of the rectangle to be filled.
        @param arcWidth the horizontal diameter of the arc at the four corners.
        @param arcHeight the vertical diameter of the arc at the four corners.
        @see Graphics#drawRoundRect
    */
    public void fillRoundRect(int x, int y, int width, int height, 
                              int arcWidth, int arcHeight) {
        iRoundRect(x, y, width, height, arcWidth, arcHeight, Style.FILL);
    }

    /*
        Fills a circular or elliptical arc covering the specified rectangle.
        The resulting arc begins at startAngle and extends for arcAngle
        degrees, using the current color. Angles are interpreted such that 0
        degrees is at the 3 o'clock position.

        The center of the arc is the center of the rectangle whose origin is
        (x, y) and whose size is specified by the width and height arguments.
        @param x the x coordinate of the upper-left corner of the arc to be filled.
        @param y the y coordinate of the upper-left corner of the arc to be filled.
        @param width the width of the arc to be filled.
        @param height the height of the arc to be be filled.
        @param startAngle the beginning angle.
        @param arcAngle the angular extent of the arc, relative to the start angle.
        @see Graphics#drawArc
    */
    public void fillArc(int x, int y, int width, int height, int startAngle, 
                        int arcAngle) {
        iArc(x, y, width, height, startAngle, arcAngle, Style.FILL);
    }

    /*
        Fills the specified rectangle with the current color.

        The resulting rectangle will cover an area width pixels wide by height
        pixels tall.
        @param x the x coordinate of the rectangle to be filled.
        @param y the y coordinate of the rectangle to be filled.
        @param width the width of the rectangle to be filled.
        @param height the height of the rectangle to be filled.
        @see Graphics#drawRect
    */
    public void fillRect(int x, int y, int width, int height) {
        iRect(x, y, width, height, Style.FILL);
    }

    /*
        Fills a triangular area with the current color.

        The three vertices of the triangle are specified as: (x1, y1), (x2, y2),
        and (x3, y3).
        @param x1 the x coordinate of the first vertex.
        @param y1 the y coordinate of the first vertex.
        @param x2 the x coordinate of the second vertex.
        @param y2 the y coordinate of the second vertex.
        @param x3 the x coordinate of the third vertex.
        @param y3 the y coordinate of the third vertex.
    */
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        int sx1 = (int)(x1*fw);
        int sy1 = (int)(y1*fh);
        int sx2 = (int)(x2*fw);
        int sy2 = (int)(y2*fh);
        int sx3 = (int)(x3*fw);
        int sy3 = (int)(y3*fh);
        // Vertices get the clip origin cx/cy and the translation dx/dy, as the other shapes do.
        float pts[] = { (float)sx1+(cx+dx),(float)sy1+(cy+dy),
                        (float)sx2+(cx+dx),(float)sy2+(cy+dy), 
                        (float)sx3+(cx+dx),(float)sy3+(cy+dy)};
        pnt.setStyle(Style.FILL);
        Path p = new Path();
        p.moveTo(pts[0], pts[1]);
        p.lineTo(pts[2], pts[3]);
        p.lineTo(pts[4], pts[5]);
        p.close();
        cnv.drawPath(p, pnt);
    }

    public int getBlueComponent() {
        int color = pnt.getColor();
        return Color.blue(color);
    }

    public int getGreenComponent() {
        int color = pnt.getColor();
        return Color.green(color);
    }

    public int getRedComponent() {
        int color = pnt.getColor();
        return Color.red(color);
    }

    public int getClipHeight() {
        Rect r = cnv.getClipBounds();
        // A clip bottom of 0 is treated as "no clip", and the stored pixel height ch is returned
        // without converting it to logical units.
        return (r.bottom==0) ? ch : (int)((r.bottom-r.top)/fh);
    }

    public int getClipWidth() {
        Rect r = cnv.getClipBounds();
        return (r.right == 0) ? cw : (int)((r.right-r.left)/fw);
    }

    public int getClipX() {
        Rect r = cnv.getClipBounds();
        // The clip origin and the translation are taken off, as setClip adds them.
        return (int)((r.left-(cx+dx))/fw);
    }

    public int getClipY() {
        Rect r = cnv.getClipBounds();
        return (int)((r.top-(cy+dy))/fh);
    }

    public int getColor() {
        return pnt.getColor();
    }

    public int getDisplayColor(int color) {
        return color;
    }

    public int getGrayScale() {
        int c = pnt.getColor();
        int r = Color.red(c);
        int g = Color.green(c);
        int b = Color.blue(c);
        // Weighted mean with weights 2 red, 3 green, 1 blue over 6. Pure white gives 255.
        return (r+r+b+g+g+g)/6;
    }

    public int getStrokeStyle() {
        // Only the solid stroke style is reported.
        return SOLID;
    }

    public int getTranslateX() {
        return logical_dx;
    }

    public int getTranslateY() {
        return logical_dy;
    }

    public void setClip(int x, int y, int width, int height) {
        int sx = (int)(x*fw);
        int sy = (int)(y*fh);
        int sw = (int)(width*fw);
        int sh = (int)(height*fh);
        x = sx+(cx+dx);
        y = sy+(cy+dy);
        Rect r = new Rect(x,y,x+sw-1,y+sh-1);
        // REPLACE discards any previous clip. The region is built from scaled values, as in iRect.
        cnv.clipRect(r, Region.Op.REPLACE);
    }
    
    public void setColor(int RGB) {
    	// Forces full opacity. Any alpha bits in RGB are overwritten.
    	RGB|=0xff000000;
        pnt.setColor(RGB);
    }
    
    public void setColor(int red, int green, int blue) {
        pnt.setARGB(0xff,red,green,blue);
    }
    public void setGrayScale(int value) {
        pnt.setARGB(0xff,value,value,value);
    }
    /**
     * Translation accumulates in logical units, and the pixel offset is derived from the whole sum
     * on each call. This keeps rounding error from building up.
     */
    public void translate(int x, int y) {
        logical_dx += x;
        logical_dy += y;
        dx = (int) (logical_dx * fw);
        dy = (int) (logical_dy * fh);
    }

    /**
     * Integer truncation toward zero. With fw=0.048, pixel 1 maps to logical 20.
     */
    public int x2logical(int x) {
        return (int)((double)x/fw);
    }
    
    public int y2logical(int y) {
        return (int)((double)y/fh);
    }
    
    public int logical2x(int x) {
        return (int)((double)x*fw);
    }

    public int logical2y(int y) {
        return (int)((double)y*fh);
    }

    /**
     * Uses the factors of whichever instance recalculated last.
     */
    public static int last_logical2x(int x) {
        return (int)((double)x*last_fw);
    }
    
    public static int last_logical2y(int y) {
        return (int)((double)y*last_fh);
    }

    public Fontable getFont() {
        return fnt;
    }

    public void setFont(Fontable f) {
        fnt = (ANDFont)f;
    }

    /**
     * draw string on the screen
     *@param str - string to draw
     *@param x - x position
     *@param y - y position
     *@param anchor - how to interpret current coordinates and position
     */
    public void drawString(String str, int x, int y, int anchor) {
        drawString(str,x,y,anchor,0);
    }
    
    /**
     * draw string on the screen
     *@param str - string to draw
     *@param x - x position
     *@param y - y position
     *@param anchor - how to interpret current coordinates and position
     *@param maxw - maximum width of the text if exceeded the text gets clipped on display.
     */
    public void drawString(String str, int x, int y, int anchor, int maxw) {
        // Text is placed after the clip origin and the translation, as the shapes are.
        int textX = (int)(x*fw)+(cx+dx);        
        int sy = (int)(y*fh)+(cy+dy);        
        int sMaxW = (int)(maxw*fw);        
        pnt.setStyle(Style.FILL);
        pnt.setStrokeWidth(0);
        pnt.setTypeface(fnt.ttf);
        pnt.setTextSize(fnt.ttf_size_pnt);
        pnt.setTextSkewX(fnt.ttf_skew);
        pnt.setFakeBoldText(fnt.ttf_bold);
        pnt.setUnderlineText(fnt.ttf_underline);
        pnt.setTextScaleX(1.0F);
        // The alpha set here is overwritten by the opaque color two lines below.
        pnt.setAlpha(0);
        pnt.setAntiAlias(true);
        pnt.setColor(fnt.getColor()|0xff000000);
        // replace the font symbol with the degree sign
        String s = str.replace('~', '\u00b0');
        // The vertical font metrics are scaled with logical2x (horizontal factor), not logical2y.
        int textY = sy+logical2x(fnt.getHeight());
        pnt.setTextAlign(Paint.Align.LEFT);
        if((anchor & RIGHT)!=0)
            textX -= logical2x(fnt.stringWidth(this,s));
        else if((anchor & HCENTER)!=0)
            textX -= logical2x(fnt.stringWidth(this,s)) >> 1;
        
        if((anchor & BOTTOM)!=0)
            textY -= logical2x(fnt.getHeight());
        else if((anchor & VCENTER)!=0)
            textY -= logical2x(fnt.getHeight()) >> 1;
        
        // clip the text if bigger than maxw
        if(sMaxW>0) {
            // From one line height above textY down to textY.
            Rect r = new Rect(textX,textY-logical2x(fnt.getLineHeight())+1,
                              textX+sMaxW-1,textY);
  	        cnv.clipRect(r, Region.Op.REPLACE);
        }
        // Moves the baseline up by the descent so the glyph bottoms sit at textY.
        textY -= pnt.descent();
        cnv.drawText(s,textX,textY,pnt);
        pnt.setAntiAlias(false);
        // Always resets the clip to the full canvas afterwards, which also removes any clip set
        // before this call.
        Rect r = new Rect(0,0,cnv.getWidth(),cnv.getHeight());
        cnv.clipRect(r, Region.Op.REPLACE);
    }

    /**
     * Writes the static fields, so the size is shared by all instances.
     */
    public void resizeScreen(int width, int height) {
        scrW = width;
        scrH = height;
    }

    public static void resizeScreenStatic(int width, int height) {
        scrW = width;
        scrH = height;
    }

    public void setAlpha(int a) {
        // Keeps the RGB bits and replaces only alpha. Only the low 8 bits of a are used.
        int col = pnt.getColor() & 0xffffff;
        pnt.setColor(((a&0xff)<<24)|col);
    }

    public int getScreenWidth() {
        return scrW;
    }

    public int getScreenHeight() {
        return scrH;
    }

    public static int getLastScreenWidth() {
        return scrW;
    }

    public static int getLastScreenHeight() {
        return scrH;
    }
}
