/*
 * Keeps string records in a SharedPreferences file named by the store name, one key "v"+r per
 * record. Records are numbered from 1; a number of 0 or below reads as null and writes nothing.
 */
package com.pririlio.weather;

import android.content.Context;
import android.content.SharedPreferences;

import com.pririlio.common.LogFactory;
import com.pririlio.port.Storeable;

import java.util.Map;

class ANDStore implements Storeable {
	private Context ctx;
	private Blog    log;
	
	public ANDStore(Context c) {
		ctx = c;
		log = (Blog)LogFactory.getLog(getClass().getName(),LogFactory.DISABLED);
	}

	public String getRecord(String name,int r) {
		String ret = null;
		String nm = new String("v"+r);
		if (r > 0) {
			final SharedPreferences spr = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
			ret = spr.getString(nm,null);
		}
		return ret;
	}

	public boolean setRecord(String name, int r, String s) {
		boolean ret = false;
		String nm = new String("v"+r);
		if (s != null && r > 0) {
			final SharedPreferences spr = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
			final SharedPreferences.Editor edr = spr.edit();
			edr.putString(nm,s);
			edr.commit();
		}
		return ret;
	}

	/**
	 * Counts every key in the file, so the count equals the highest record number only when
	 * records 1 through n all exist.
	 */
	public int recordCount(String name) {
		int ret = -1;
		final SharedPreferences spr = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
		if (spr != null) {
			final Map<String,?> keys = spr.getAll();
			if (keys != null) {
				ret = keys.size();
			}
		}
		return ret;
	}
}
