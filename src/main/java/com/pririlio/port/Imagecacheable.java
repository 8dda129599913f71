/*
 * Caches images keyed by a single character, with saving and an application link.
 */
package com.pririlio.port;

public interface Imagecacheable {
	public boolean put(char name,Imageable img);
	public Imageable get(Graphicsable g, char name,int wmax,int hmax);
	public boolean saveImages();
	public void setAppable(Appable app);
}
