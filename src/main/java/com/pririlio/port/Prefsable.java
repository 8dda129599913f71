/*
 * Preferences serialized to and restored from a single String.
 */
package com.pririlio.port;

/*
 * Preferences abstraction
 */
public interface Prefsable {
		public String save();
		public void load(String data);
		public int length();
		public void invalidate();
}
