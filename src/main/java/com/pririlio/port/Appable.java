/*
 * Central application interface that exposes configuration properties as text or int, the platform
 * services (network, resources, image cache, storage, cell), and city and forecast lists with
 * loading and error status.
 */
package com.pririlio.port;

import java.util.Vector;

public interface Appable {
	public String getProperty(String key);
	public int getPropertyInt(String key);
	public Netable getNet();
	public Resourceable getResource();
	public Imagecacheable getImageCache();
	public Storeable getStore();
	public Cellable getCell();
	public void refresh();
	public Vector getCities();
	public Vector getFcasts();
	public boolean isLoading();
	public String getLastError();
}
