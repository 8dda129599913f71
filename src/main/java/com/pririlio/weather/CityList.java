/*
 * Lists the cities held in the shared WtState and runs in one of three modes, chosen in onCreate
 * from the intent extras. In edit mode the list can be reordered by dragging, and a tap opens
 * EditCity for that city. In widget-config mode a tap binds the widget id to the tapped city in
 * the "widgetprefs" file and broadcasts a widget update. In replace mode a tap overwrites the
 * tapped city with the "cityfill" string. In edit and replace modes the caller gets the outcome
 * through setResult, in onBackPressed and on a tap.
 */
package com.pririlio.weather;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.pririlio.common.City;
import com.pririlio.common.Forecast;
import com.pririlio.common.LogFactory;
import com.mobeta.android.dslv.DragSortListView;

import java.util.Vector;

public class CityList extends ListActivity  {
    
    private ArrayAdapter lad=null;
    /**
     * Only satisfies the ArrayAdapter constructor; the overridden getCount and getView read the
     * cities from WtState, so the list length never depends on this array.
     */
    private String []values=new String[]{"", "", "", "", "", "", "", "", "", ""};
    private WtState wst=null;
    private String cityfill;
    /**
     * lastcity is the index reported back to the caller; lastcitytmp holds the row tapped in edit
     * mode and becomes lastcity only if EditCity reports a change.
     */
    private int lastcity=-1,lastcitytmp=-1;
    private String title;
    /**
     * Stays -1 until EditCity returns "changed"=1, then is passed back as 1 on Back.
     */
    private int changed=-1;
    private boolean widgetconfig=false;
    private boolean cityedit=false;
    private int wid=0; // widget Id in WidgetConfig mode
    private Blog log=null;
    private int mode=0;
    
    /**
     * Request code for startActivityForResult, matched again in onActivityResult.
     */
    private static final int EDITCITY=1;
    private static final int MODE_INVALID=0;
    private static final int MODE_EDITCITY=1;
    private static final int MODE_WIDGETCONFIG=2;
    private static final int MODE_REPLACE=3;
    
    /**
     * The citylist layout's list must be a DragSortListView, or this cast fails.
     */
    @Override
    public DragSortListView getListView() {
        return (DragSortListView) super.getListView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wst=WtState.getInstance(this);
        log=(Blog)LogFactory.getLog(this.getClass().getName(),LogFactory.DISABLED);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.citylist);
        cityfill=null;
        title="Cities";
        changed=-1;
        widgetconfig=false;
        wid=0;
        cityedit=false;
        mode=MODE_INVALID;
        
        Bundle b=getIntent().getExtras();
        if(b!=null) {
            if(b.containsKey("cityfill")) cityfill=b.getString("cityfill");
            if(b.containsKey("title")) title=b.getString("title");
            if(b.containsKey("cityedit")) cityedit=b.getBoolean("cityedit");
            // Falls back to INVALID_APPWIDGET_ID when the launching intent carries no widget id.
            wid=b.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        // An intent with neither a "cityedit" flag nor a "cityfill" string is taken as a widget
        // configuration request, such as one that carries only the widget id.
        if(!cityedit && cityfill==null) widgetconfig=true;
        
        if(widgetconfig) {
            mode=MODE_WIDGETCONFIG; // widget config mode, user selects city (button) to display on the widget
            Intent intent=new Intent();
            Bundle bMap=new Bundle();
            bMap.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
            intent.putExtras(bMap);
            // Cancelled is set first, so leaving with Back tells the widget host that
            // configuration was abandoned; a tap replaces it with RESULT_OK.
            setResult(RESULT_CANCELED, intent);
            // reset and save widget
            SharedPreferences prf=getSharedPreferences("widgetprefs",MODE_PRIVATE);
            SharedPreferences.Editor edt=prf.edit();
            // -1 marks this widget as not yet bound to a city; onListItemClick sets it to 1 once a
            // city is chosen.
            edt.putInt("widget_"+wid, -1);
            edt.commit();
        } else {
            // A non-null cityfill selects replace mode even when "cityedit" was also true.
            if(cityfill==null) {
                mode=MODE_EDITCITY;
                cityedit=true;
            } else {
                mode=MODE_REPLACE; // this is not the widget config mode, user selects city to replace one of the widget cities
            }
        }
        TextView tv=(TextView)findViewById(R.id.title);
        tv.setText(title);
        lad=new ArrayAdapter(this, R.layout.citylistitem, values) {
            @Override
            public int getCount() {
                return wst.getCities().size();
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TwoLineListItem row;
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row=(TwoLineListItem)inflater.inflate(android.R.layout.simple_list_item_2, null);
                } else {
                    row = (TwoLineListItem) convertView;
                }

                TextView tv1=row.getText1();
                TextView tv2=row.getText2();
                // Recycled rows may still carry strike-through or bold from another city, so the
                // styling is reset before the row is styled again.
                tv1.setPaintFlags(tv1.getPaintFlags()&~Paint.STRIKE_THRU_TEXT_FLAG);
                tv1.setTypeface(tv1.getTypeface(), Typeface.NORMAL);
                tv2.setTypeface(tv2.getTypeface(), Typeface.NORMAL);
                if(position<wst.getCities().size()) {
                    City cy=wst.getCity(position);
                    // Hidden cities are struck through, static cities are plain, and
                    // current-location cities are bold.
                    if(!cy.isEnabled()) {
                        tv1.setPaintFlags(tv1.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG); // hidden city
                        tv1.setPaintFlags(tv1.getPaintFlags()&(~Paint.FAKE_BOLD_TEXT_FLAG));
                    } else if(!cy.isCurrLoc()) {
                        tv1.setPaintFlags(tv1.getPaintFlags()&(~Paint.STRIKE_THRU_TEXT_FLAG)); // static city
                        tv1.setPaintFlags(tv1.getPaintFlags()&(~Paint.FAKE_BOLD_TEXT_FLAG));
                    } else {
                        tv1.setPaintFlags(tv1.getPaintFlags()&~(Paint.STRIKE_THRU_TEXT_FLAG)); // GPS city
                        tv1.setPaintFlags(tv1.getPaintFlags()|Paint.FAKE_BOLD_TEXT_FLAG);
                    }
                    // A hidden city at position 2 named Oslo shows as "3. (Oslo)"; an enabled one
                    // shows as "3. Oslo".
                    tv1.setText(new String(Integer.toString(position+1)+". "+ (cy.isEnabled() ? "":"(") +cy.getName()+(cy.isEnabled() ? "":")") ));
                    String pre="";
                    // The country code "--" suppresses the country prefix, leaving only the
                    // coordinates.
                    if(!cy.getCountryCode().equals("--")) {
                        pre=cy.getCountryCode()+", "+ cy.getCountryName()+" ; ";
                    }
                    tv2.setText(cy.isCurrLoc() ? "Current Location" : new String(pre+cy.getLatS()+","+cy.getLonS()));
                }
                return(row);
            }
        };
        setListAdapter(lad);
        DragSortListView dsv=getListView();
        // Dragging is enabled only in edit mode, so a drop can reorder cities only there.
        if(mode==MODE_EDITCITY) {
        dsv.setDragEnabled(true);
        dsv.setDropListener(onDrop);
        } else {
        dsv.setDragEnabled(false);
        }
    }

    /**
     * Moves the city at from to to and shifts the cities in between by one slot. The cities' saved
     * forecasts and their "widgets_of_city_<i>" lists move with them. For from=1 and to=3, slot 1
     * gets 2, slot 2 gets 3 and slot 3 gets the saved copy of 1. For from=3 and to=1, slot 3 gets
     * 2, slot 2 gets 1 and slot 1 gets the saved copy of 3.
     */
    private DragSortListView.DropListener onDrop=
            new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            if(from!=to) {
            Vector cities=wst.getCities();
            Vector fcasts=wst.getFcasts();
            // Forecasts are snapshotted as strings because the forecast Vector is rebuilt below
            // against the City objects, whose contents change.
            String []fc_arr=new String[cities.size()];
            int i,j;
            
            for(i=0;i<cities.size();i++) {
                fc_arr[i]=((Forecast)fcasts.elementAt(i)).save(); // null for a forecast never fetched
            }

            // A copy of the dragged city, its forecast and its widget list are kept, because the
            // shifting loop overwrites slot from.
            City ct=new City((City)cities.elementAt(from));
            String cf=fc_arr[from];
            SharedPreferences prf=getSharedPreferences("widgetprefs",MODE_PRIVATE);
            String swc=prf.getString("widgets_of_city_" + from, "");
            SharedPreferences.Editor edt=prf.edit();
            // Each prf.getString reads the committed, pre-drop value, since the editor's puts only
            // take effect at commit; that keeps the shift from reading a slot it has already
            // rewritten.
            if(from>to) {
             for(i=from;i>to;i--) {
              ((City)cities.elementAt(i)).clone( (City)cities.elementAt(i-1) );
              fc_arr[i]=fc_arr[i-1];
              // move preferences accordingly
              edt.putString("widgets_of_city_" + i, prf.getString("widgets_of_city_" + (i-1), ""));
             }
            } else {
             for(i=from;i<to;i++) {
              ((City)cities.elementAt(i)).clone( (City)cities.elementAt(i+1) );
              fc_arr[i]=fc_arr[i+1];
              // move preferences accordingly
              edt.putString("widgets_of_city_" + i, prf.getString("widgets_of_city_" + (i+1), ""));
             }
            }
            ((City)cities.elementAt(to)).clone(ct);
            fc_arr[to]=cf;
            edt.putString("widgets_of_city_" + to, swc);
            edt.commit();
            
            // Forecasts are rebuilt from the snapshot in the new order, so each one pairs with the
            // city now at its index.
            fcasts.removeAllElements();
            for(j=0;j<cities.size();j++) {
              fcasts.addElement(new Forecast(wst,(City)cities.elementAt(j),fc_arr[j]));
            }
            // Reported to the caller on Back as the city that was last moved.
            lastcity=to;
            lad.notifyDataSetChanged();

            // Persists the new city order.
            wst.savePrefs();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the list, since EditCity may have changed city data while this activity was
        // paused.
        lad.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // In widget-config mode the cancelled result set in onCreate is left in place.
        if(mode!=MODE_WIDGETCONFIG) {
          Bundle bnd=new Bundle();
          bnd.putInt("lastcity", lastcity);    
          bnd.putInt("changed", changed);    
          Intent rin=new Intent();
          rin.putExtras(bnd);
          setResult(RESULT_OK, rin);
        }
        super.onBackPressed();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // edit city results will arrive here: currently only resultcode=changed is presented
        super.onActivityResult(requestCode, resultCode, data);
        Bundle b=data.getExtras();
        // Only an EditCity result that reports "changed"=1 marks the list as changed and promotes
        // the tapped row to lastcity.
        if(requestCode==EDITCITY && resultCode==RESULT_OK) {
            int cg=-1;
            if(b.containsKey("changed")) cg=b.getInt("changed");
            if(cg==1) {
                changed=1;
                lastcity=lastcitytmp;
                lad.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The City is used only in replace mode.
        City cy=wst.getCity(position);
        switch(mode) {
        case MODE_EDITCITY: // edit city (known/unknown and GPS)
            lastcitytmp=position;
            Intent intent=new Intent(this,EditCity.class);
            Bundle b=new Bundle();
            b.putInt("city", position);
            intent.putExtras(b);
            startActivityForResult(intent, EDITCITY); // after city edit the City list in displayed again
            break;
        case MODE_WIDGETCONFIG: // user selected city to be displayed on the widget
            // save widget to current Widget Id mapping
            SharedPreferences prf=getSharedPreferences("widgetprefs",MODE_PRIVATE);
            // Appends this widget to the city's widget list as " 0x<hex id>_"; widget id 26 added
            // to " 0x5_" gives " 0x5_ 0x1a_".
            String swids=new String(prf.getString("widgets_of_city_" + position, "") +" 0x"+Integer.toHexString(wid)+"_");
            SharedPreferences.Editor edt=prf.edit();
            edt.putInt("widget_" + wid, 1);
            edt.putString("widgets_of_city_" + position, swids);
            edt.commit();

            AppWidgetManager awm=AppWidgetManager.getInstance(getBaseContext());
            // Pushes the bare widget layout at once; the broadcast below then asks the Widget
            // provider to refresh.
            RemoteViews views=new RemoteViews(getBaseContext().getPackageName(), R.layout.widget);
            awm.updateAppWidget(wid, views);

            Intent intent2=new Intent();
            Bundle bMap=new Bundle();
            bMap.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, wid);
            intent2.putExtras(bMap);
            setResult(RESULT_OK, intent2);
            
            // force update of this Widget by name
            ComponentName wdg=new ComponentName(getPackageName(), Widget.class.getName());
            Intent upd=new Intent(this,Widget.class);
            // Every widget id of the Widget provider is sent in the update broadcast, not only the
            // one just configured.
            int[] wids=awm.getAppWidgetIds(wdg);
            upd.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            upd.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, wids);
            sendBroadcast(upd);
            
            finish();
            break;
        case MODE_REPLACE: // user selected city to replace one of the widget cities
            // Overwrites the tapped City in place from the cityfill string and makes it visible,
            // then calls saveCities with the one-based slot number; the caller gets the zero-based
            // position back.
            cy.parseStr(cityfill);
            cy.enable(true);
            City.saveCities(position+1,wst);
            Bundle bnd=new Bundle();
            bnd.putInt("position", position);
            Intent rin=new Intent();
            rin.putExtras(bnd);
            setResult(RESULT_OK, rin);
            finish();
            break;
        default:
            break;
        }
    }

}
