/*
 * Declares the font contract that drawing code relies on: measuring and wrapping text against a
 * Graphicsable, drawing it with left, right or default alignment, and building system or
 * application fonts. The integer constants are bit flags that ANDFont.setSysFont tests with
 * bitwise AND, so face, style and size values can be OR-ed together.
 */
package com.pririlio.port;

/**
 * Font management functions
 */
public abstract interface Fontable {
	public static final int FACE_SYSTEM = 0;
	public static final int FACE_MONOSPACE = 32;
	public static final int FACE_PROPORTIONAL = 64;

	/**
	 * Style flags are independent bits, e.g. STYLE_BOLD|STYLE_ITALIC is 3 and turns on both.
	 */
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_BOLD = 1;
	public static final int STYLE_ITALIC = 2;
	public static final int STYLE_UNDERLINED = 4;
	
	public static final int FONT_STATIC_TEXT = 0;
	public static final int FONT_INPUT_TEXT = 1;
	
	public static final int SIZE_MEDIUM = 0;
	public static final int SIZE_SMALL = 8;
	public static final int SIZE_LARGE = 16;
	/**
	 * Break characters, space and newline; ANDFont.stringWrap records candidate break points at
	 * them.
	 */
	public static final String whitespace = " \n";

	public int getHeight();
	public int stringWidth(Graphicsable g, String str);
	public int stringWrap(Graphicsable g, String str, int w);
	public void setColor(int RGB);
	public void setColor(int red, int green, int blue);
	public int getColor();
	public int stringWrapMono(Graphicsable g, String str, int w);
	public void drawStringPure(Graphicsable g, String s, int x, int y, int w);
	public void drawStringPure(Graphicsable g, String s, int x, int y);
	public int getLineHeight();
	public int getLineSpace();
	public int charWidth(Graphicsable g, char c);
	public void drawStringRight(Graphicsable g, String s, int x, int y);
	public void drawStringRight(Graphicsable g, String s, int x, int y, int mxw);
	public void drawString(Graphicsable g, String s, int x, int y);
	public void drawString(Graphicsable g, String s, int x, int y, int mxw);
	public void setSysFont(Graphicsable g, int face, int style, int size);
	public void setAppFont(Graphicsable g, Resourceable rs, String name, int size);
	
	/**
	 * In ANDFont the new* factories return a separate font object, while the set* methods
	 * reconfigure the receiver in place.
	 */
	public Fontable newSysFont(Graphicsable g, int face, int style, int size);
	public Fontable newSysFont(Graphicsable g, int face, int style, int size, int col);
	public Fontable newAppFont(Graphicsable g, Resourceable rs, String name, int size);
	public Fontable newAppFont(Graphicsable g, Resourceable rs, String name, int size, int col);

}
