/*
 * Wraps a platform image: its logical size, which can be changed against a Graphicsable, pixel
 * readback through getRGB, mutability, and getSpecificImage for the underlying platform object.
 */
package com.pririlio.port;

/*
 * Image management abstraction
 */
public interface Imageable {
	/* Image transformation */
	public final static int TRANS_NONE=0;
	/**
	 * Transform codes are enumerated values from 0 to 7, not combinable bits.
	 */
	public final static int TRANS_MIRROR=2;
	public final static int TRANS_MIRROR_ROT180=1;
	public final static int TRANS_MIRROR_ROT270=4;
	public final static int TRANS_MIRROR_ROT90=7;
	public final static int TRANS_ROT180=3;
	public final static int TRANS_ROT270=6;
	public final static int TRANS_ROT90=5;
	public final static int ASPECT_RATIO=-1;

	public final static int UP=1;
	public final static int DOWN=6;
	public final static int LEFT=2;
	public final static int RIGHT=5;
	public final static int FIRE=8;
	
	public void setWidth(Graphicsable g, int x);
	public void setHeight(Graphicsable g, int y);
	public void setDimensions(Graphicsable g, int x, int y);
	public int getWidth();
	public int getHeight();
	public boolean isMutable();
	public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height);

	public Object getSpecificImage();
}
