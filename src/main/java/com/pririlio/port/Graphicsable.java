/*
 * Abstracts a drawing surface: clip and translation state, color in packed or component form,
 * primitive shapes, images given as objects or by resource name, and text. ANDFont reads getFont
 * and getColor, installs itself and its own color, draws, then puts the old values back, so
 * implementations must report the current font and color. Alignment values are bit flags.
 */
package com.pririlio.port;

/*
 * Graphics management functions
 */
public interface Graphicsable {
	/**
	 * Stroke style values reported by getStrokeStyle.
	 */
	public static final int DOTTED = 1;
	public static final int SOLID = 0;
	
	/**
	 * Anchor bits; a horizontal and a vertical one can be OR-ed, e.g. HCENTER|TOP is 17.
	 */
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;

	public int getTranslateX();
	public int getTranslateY();

	public void setAlpha(int alpha);

	public void setResource(Resourceable rs);
	public void setResourcePrefix(String p);
	
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3);
	public void setFont(Fontable f);
	public Fontable getFont();
	public void clipRect(int x, int y, int w, int h);
	public void drawImage(Imageable rawImage, int x, int y, int anchor);
	public void drawImage(String imgname, int x, int y, int w, int h, int transform);
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);
	
	public void fillRect(int x, int y, int width, int height);
	public void drawLine(int x1, int y1, int x2, int y2);
	public int getStrokeStyle();

	public void drawRect(int x, int y, int width, int height);

	public void translate(int first, int second);
	public void setColor(int RGB);
	public void resizeScreen(int w, int h);
	public int getScreenWidth();
	public int getScreenHeight();
	public void setColor(int red, int green, int blue);
	public int getRedComponent();
	public int getGreenComponent();
	public int getBlueComponent();

	public int measurepx(int px);
	public void setGrayScale(int value);
	public int getGrayScale();
	public int getColor();

	public void beginFrame(int maxW, int maxH);
	public void endFrame();
	public int getClipX();
	public int getClipY();
	public int getClipWidth();
	public int getClipHeight();
	public void setClip(int x, int y, int w, int h);
	public void drawDashedHorizLine(int x, int y, int w, int s, int e);
    public void drawDashedVertLine(int x, int y, int h, int s, int e);
	public void drawRGB(int[] pixs, int offset, int rgbScan, int x, int y, int w, int h, boolean a);
	/**
	 * ANDFont calls this with an alignment flag (LEFT, RIGHT or 0) as the fourth argument and a
	 * maximum width, or 0, as the fifth.
	 */
	public void drawString(String data, int x, int y, int c, int h);

	public void drawString(String si, int x, int y, int anchor);
	public int getDisplayColor(int color);
}
