package com.pririlio.weather;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;

import com.pririlio.common.LogFactory;
import com.pririlio.port.Graphicsable;
import com.pririlio.port.Imageable;

/**
 * Image backed either by a Bitmap or by a Picture that is rendered to a bitmap on demand.
 * width/height hold the requested size, with -1 meaning unset.
 */
public class ANDImage implements Imageable {
    private Bitmap bmp;
    private Picture pic;
    private Blog log = (Blog)LogFactory.getLog(getClass().getName(),LogFactory.DISABLED);
    private int width, height;
    
    public ANDImage(Bitmap b) {
        this(b,null,-1,-1);
    }

    public ANDImage(Bitmap b, int w, int h) {
        this(b,null,w,h);
    }

    public ANDImage(Picture p) {
        this(null,p,-1,-1);
    }

    private ANDImage(Bitmap b, Picture p, int sw, int sh) {
        if(b!=null) {
            bmp = b;
            pic = null;
            // When both sizes are unset, the bitmap's own size is used. When one is -1, it is
            // derived from the other to keep the aspect ratio: a 200x100 bitmap with sw=50 gives
            // sh=25.
            if(sw<=0 && sh<=0) {
                width  = bmp.getWidth();
                height = bmp.getHeight();
            } else {
                if(sw==ASPECT_RATIO) {
                    sw = bmp.getWidth()*sh/bmp.getHeight();
                } else {
                    if(sh==ASPECT_RATIO) {
                        sh = bmp.getHeight()*sw/bmp.getWidth();
                    }
                }
                width = sw;
                height = sh;
            }
        } else {
            bmp = null;
            pic = p;
            // A picture has no fixed size until setDimensions, so getWidth/getHeight fall back to
            // the picture's size.
            height = -1;
        	width  = -1;
        }
    }

    /**
     * @return The height of this Image in pixels.
     */    
    public int getHeight() {
        // Returns 0 when there is neither a stored size nor a picture.
        return height>=0 ? height : (pic != null) ? pic.getHeight() : 0;
    }

    /**
     * @return The width of the image in pixels.
     */
    public int getWidth() {
        return width>=0 ? width : (pic != null) ? pic.getWidth() : 0;
    }

    /**
     * Gets ARGB pixel data from the Image and stores it in a 
     * an array of integers, in the form 0xAARRGGBB.
     * If the image allows alpha values then the alpha value will be
     * stored in bits 24-31 of each word of data. If the image does 
     * not allow alpha values then the value 0xff will be used as the
     * alpha value. Bits 16-23 of each word will always be the red 
     * component, bits 8-15 the green component and bits 0-7 the blue component.
     * Nothing is read if there is no bitmap.
     *
     * @param rgbData - an array of integers in which to store 
     *		ARGB pixel data.
     * @param offset - the index into the array where the first pixel
     * 			should be stored.
     * @param scanlength - the number of array elements between a pixel
     * 			and the one vertically adjacent to it in the array.
     * @param x - the x coordinate of the first pixel to be read.
     * @param y - the y coordinate of the first pixel to be read.
     * @param width - the number of pixels to be read for each line.
     * @param height - the number of lines to be read.
     *
     * @see Bitmap#getPixels
     */
    public void getRGB(int[] rgbData, int offset, int scanlength,
                       int x, int y, int width, int height) {
        if(bmp!=null)
            bmp.getPixels(rgbData, offset, scanlength, x, y, width, height);
    }

    /**
     * @return <code>true</code> if this image is mutable;
     * 		<code>false</code> otherwise.
     */
    public boolean isMutable() {
        return false;
    }

    /**
     * @return platform specific image
     */
    public Object getSpecificImage() {
        return bmp;
    }

    /**
     * Actual pixel size of the current bitmap. It can differ from getWidth/getHeight, which may
     * hold a logical size.
     */
    public int getRealWidth() { return bmp==null ? 0 : bmp.getWidth(); }
    public int getRealHeight() { return bmp==null ? 0 : bmp.getHeight(); }
    /**
     * set height of the image based on the graphics scale
     * @param g - graphics class used for logical drawing this method doesn't do any
     * drawing, it only calculates image size
     * @param sh - logical height of the image
     */
    public void setHeight(Graphicsable g, int sh) {
        setDimensions(g, ASPECT_RATIO, sh);
    }
    
    /**
     * set width of the image based on the graphics scale
     * @param g - graphics class used for logical drawing this method doesn't do any
     * drawing, it only calculates image size
     * @param sw - logical width of the image
     */
    public void setWidth(Graphicsable g, int sw) {
        setDimensions(g, sw, ASPECT_RATIO);
    }

    /**
     * set dimensions of the image based on the graphics scale
     * @param g - graphics class used for that kind of drawing. method doesn't
     * draw anything, it only changes the object's size
     * @param sw - logical width of the object, -1 means that we are restricting
     * only height
     * @param sh - logical height of the object, -1 means that we are restricting
     * only width
     */
    public void setDimensions(Graphicsable g, int sw, int sh) {
        ANDGraphics gra = (ANDGraphics)g;
        int ssw = sw;
        int ssh = sh;

        // Only one side may be -1. If both are -1, the width is derived from an sh of -1. A zero
        // stored dimension makes this divide by zero.
        if(sw==ASPECT_RATIO) {
            ssw = getWidth()*sh/getHeight();
        } else {
            if(sh==ASPECT_RATIO) {
                ssh = getHeight()*sw/getWidth();
            }
        }
        // Stores the logical size, then passes pixel sizes on so the picture is rasterized at
        // screen resolution.
        height = ssh;
        width = ssw;
        setDimensions( (sw!=ASPECT_RATIO) ? gra.logical2x(sw) : sw, 
                       (sh!=ASPECT_RATIO) ? gra.logical2y(sh) : sh);
    }

    /**
     * set image dimensions, this metod allocates bitmap image with the
     * given size when the image is backed by a picture.
     *@param sw - image width
     *@param sh - image height
     */
    public void setDimensions(int sw, int sh) {
        // image is picture
        if(pic!=null) {
            if(sw==ASPECT_RATIO) {
                sw = getWidth()*sh/getHeight();
            } else {
                if(sh==ASPECT_RATIO) {
                    sh = getHeight()*sw/getWidth();
                } 
            }
            // Rasterizes only when the needed pixel size changes. The old bitmap is recycled first
            // to free its native memory.
            if(bmp==null || bmp.getHeight()!=sh || bmp.getWidth()!=sw) {
                if(bmp!=null)
                    bmp.recycle();
                bmp=null;
                bmp = Bitmap.createBitmap(sw,sh, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                // Scales so the whole picture fills the new bitmap, which may stretch it if the
                // aspect ratio differs.
                c.scale((float)sw/pic.getWidth(), (float)sh/pic.getHeight());
                pic.draw(c);
            }
        }
    }

    /**
     * dispose image from memory, this should be called only when an image
     * is backed by the Picture (SVG). Bitmaps should not be disposed until
     * it's called from the garbage collector. That way it's easier to recreate
     * and resize the image easily.
     */
    public void forgetBitmap() {
        // A plain bitmap has no source to rebuild from, so only picture-backed images release
        // their bitmap.
        if(pic!=null) {
            if(bmp!=null)
                bmp.recycle();
            bmp = null;
            // Resetting the sizes to -1 makes getWidth/getHeight fall back to the picture's own
            // size.
            height = width = -1;
        }
    }
}
