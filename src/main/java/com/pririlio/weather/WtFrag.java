/*
 * Shows one city's weather view as a fragment page. The constructor stores the city position in
 * the fragment arguments, and onCreateView reads it back from there, so a fragment the system
 * recreates still shows the same city. onCreateView gives the view a per-city id, registers it
 * with the shared WtState and routes its touches to the activity. setUserVisibleHint refreshes the
 * view when the page becomes visible. On destroy, drawable callbacks are detached and the layout's
 * child views are removed.
 */
package com.pririlio.weather;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pririlio.common.LogFactory;
import com.pririlio.common.Prefs;
import com.pririlio.port.Loggable;

public class WtFrag extends Fragment {
	private WtView wtView;
	private Loggable log=LogFactory.getLog(this.getClass().getName(), LogFactory.DISABLED);
	private ViewGroup root;
	private WtState wtState=WtState.getInstance();
	private int pos;
	private int cnt;
	private Weather activity;
	
	/**
	 * The no-argument form falls back to the current city, the stored activity, and a count taken
	 * from the display mode; a fragment that the system recreates gets its city back from its
	 * arguments.
	 */
	public WtFrag() {
		this(-1,null,-1);
	}
	
	private static final int IDBASE=1000;
	/**
	 * Only the position is stored in the arguments; the count and the activity are held in fields
	 * alone.
	 */
	public WtFrag(int pos, Weather activity, int cnt) {
		if(pos>=0)
			this.pos=pos;
		else 
			this.pos=Prefs.currcity;
		if (cnt<0){
			this.cnt=1;
			if(Prefs.dispmode!='b')
				this.cnt=wtState.enabledCityCount();
		} else
			this.cnt=cnt;
		if(activity!=null)
			this.activity=activity;
		else
			this.activity=wtState.getWeather();
		Bundle args=new Bundle();
		args.putInt("pos",this.pos);
		setArguments(args);
	}

	public boolean isDirty() {
		return this.wtView.isDirty();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    pos=getArguments().getInt("pos");
	    root=(ViewGroup) inflater.inflate(R.layout.main, container, false);
	    wtView=(WtView) root.findViewById(R.id.wtview);
	    if(wtView!=null) {
	    	// The id is offset by 1000, so city 2 gets view id 1002, giving each page's view a
	    	// distinct id.
	    	wtView.setId(pos+IDBASE);
	    	wtView.setAppable(wtState);
	    	wtView.setCity(pos);
	    	wtView.refresh();
	    	wtState.addView(pos, wtView);
			wtView.setOnTouchListener(activity);
	    }

	    return root;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser && wtView!=null) {
			wtView.refresh();
		}
	}
	
    /**
     * Recurses through child views; AdapterView is skipped because it does not support
     * removeAllViews.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(root!=null) {
		    unbindDrawables(root.findViewById(R.id.wtlayout));
		}
	}
	
			
}
