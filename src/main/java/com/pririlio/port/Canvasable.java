/*
 * Minimal drawing-surface contract: repaint, report size, show bubble text.
 */
package com.pririlio.port;

public interface Canvasable {
	public void refresh();
	public int getWidth();
	public int getHeight();
	public void setBubble(String text);
}
