/*
 * Runs a city-name search off the UI thread and lists the matches in two-line rows, then opens
 * CityList to choose which stored city a match replaces. A search starts on the keyboard's Search
 * or Done action or on Enter. An empty query only shows a toast; otherwise a progress dialog opens
 * and AsyncSearch calls CitySearch.query in the background. When the search ends, the row count is
 * copied from the CitySearch and the adapter is notified. A confirmed choice from CityList is
 * passed to this activity's caller as "newcity", and this activity then finishes.
 */
package com.pririlio.weather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import com.pririlio.common.City;
import com.pririlio.common.CitySearch;

/**
 * Finds cities by a part of their name on the server. A picked city goes to CityList, where the
 * user chooses which of the cities it replaces; that position comes back as "newcity".
 */
public class Search extends Activity {
    /**
     * Request code by which onActivityResult recognises the answer from CityList.
     */
    private static final int CITYLIST=1;
    private CitySearch cys=null;
    private ProgressDialog spg=null;
    /**
     * Untyped adapter whose count and rows are overridden below; it holds no items of its own and
     * draws every row from cys.
     */
    private ArrayAdapter lad=null;
    // the count the list shows, taken on the UI thread once a search has ended
    private int shown=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        cys=new CitySearch(WtState.getInstance());
        setContentView(R.layout.search);

        lad=new ArrayAdapter(this, android.R.layout.simple_list_item_2) {
            @Override
            public int getCount() {
                // shown stays 0 until the first search ends, so the list starts empty.
                return(shown);
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TwoLineListItem row;
                // Reuses a recycled row when the list offers one, and otherwise inflates the
                // platform's two-line layout.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row=(TwoLineListItem)inflater.inflate(android.R.layout.simple_list_item_2, null);
                } else {
                    row = (TwoLineListItem) convertView;
                }
                City cy=cys.getCity(position);
                if(cy!=null) {
                    row.getText1().setText(cy.getName());
                    // The second line reads country code, country name, latitude and longitude,
                    // for example "HU, Budapest ; 47.498,19.063".
                    row.getText2().setText(new String(cy.getCountryCode()+", "+cy.getCountryName()+" ; "+cy.getLatS()+","+cy.getLonS()));
                }
                return(row);
            }
        };
        ListView lv=(ListView)findViewById(R.id.srchlst);
        lv.setAdapter(lad);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked city is sent to CityList in its saved string form under "cityfill",
                // together with a title that names it.
                City cy=cys.getCity(position);
                Intent i=new Intent(Search.this, CityList.class);
                Bundle b=new Bundle();
                b.putString("cityfill", cy.save());
                b.putString("title", new String("Replace which city with "+cy.getName()+"?"));
                i.putExtras(b);
                startActivityForResult(i, CITYLIST);
            }
        });

        EditText et=(EditText)findViewById(R.id.srchfld);
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the keyboard's Search or Done action or a hardware Enter key-down.
                // Returning true consumes the event; any other action is left to the field.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String s=v.getText().toString().trim();
                    if(s.length()==0) {
                        Toast.makeText(Search.this, "Type a part of a city name", Toast.LENGTH_LONG).show();
                    } else {
                        // Indeterminate dialog that stays up until onPostExecute dismisses it.
                        spg=ProgressDialog.show(Search.this, new String("Searching"), "Please wait...", true);
                        new AsyncSearch().execute(new String[]{s});
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from CityList that carries a position ends the search. A cancelled
        // pick leaves this screen open so the user can choose again.
        if(requestCode==CITYLIST && resultCode==RESULT_OK && data.getExtras().containsKey("position")) {
            Bundle bnd=new Bundle();
            bnd.putInt("newcity", data.getExtras().getInt("position"));
            Intent rin=new Intent();
            rin.putExtras(bnd);
            setResult(RESULT_OK, rin);
            finish();
        }
    }

    /**
     * Takes the query text as its single parameter. onPostExecute ignores the returned Integer and
     * reads the count and the error from cys.
     */
    private class AsyncSearch extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... n) {
            return cys.query(n[0]);
        }
        @Override
        protected void onPostExecute(Integer result) {
            spg.dismiss();
            shown=cys.getCount();
            lad.notifyDataSetChanged();
            // An error takes precedence over the "No city found" toast, though the list is still
            // refreshed first.
            if(cys.lastError()!=null) {
                Toast.makeText(Search.this, "Error: "+cys.lastError(), Toast.LENGTH_LONG).show();
            } else if(cys.getCount()==0) {
                Toast.makeText(Search.this, "No city found", Toast.LENGTH_LONG).show();
            }
        }
    }
}
