/*
 * Hooks for splash-screen handling: an initialization step and a completion notice.
 */
package com.pririlio.port;

public interface Splashable {
	public void splashFinished();
	public void doInit();
}
