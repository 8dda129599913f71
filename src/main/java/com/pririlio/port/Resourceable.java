/*
 * Loads bundled resources: images, optionally sized or looked up under a name prefix, and raw
 * input streams.
 */
package com.pririlio.port;

import java.io.InputStream;

/*
 * Resource management abstraction
 */
public interface Resourceable {
	public Imageable getImage(Graphicsable g, String fname);
	public Imageable getImage(Graphicsable g, String fname, int w, int h);
	public Imageable getImage(Graphicsable g, String fname, int w, int h, String pref);
	public InputStream getResource(String name);

}
