/*
 * Shows a list of feedback messages fetched over HTTP and lets the user post a new one. Each
 * request runs in an AsyncSend task; it sends the device model and release and, when present, the
 * typed message. The response lines are parsed into FLine entries, newest line first. onCreate
 * starts a fetch with an empty message, and the editor's send action posts the text. Both show a
 * progress dialog and keep the field disabled until onPostExecute swaps in the new list.
 */
package com.pririlio.weather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import com.pririlio.common.CitySearch;
import com.pririlio.common.LogFactory;
import com.pririlio.port.Netable;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

public class Feedback extends Activity {
    private Netable net=null;
    private CitySearch cys=null;
    private WtState wst=null;
    /**
     * Activity reference used by the dialogs and toasts shown from the anonymous listener and the
     * AsyncSend task.
     */
    private Feedback me=null;
    private Blog log=null;
    
    /**
     * Replaced as a whole by the task's list in onPostExecute, so getCount and getView always read
     * one complete response.
     */
    private Vector fdbs=null;
    private ProgressDialog spg=null;
    private ArrayAdapter lad=null;

    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cys=null;
        fdbs=null;
        me=this;
        log=(Blog)LogFactory.getLog(this.getClass().getName(),LogFactory.DISABLED);
        wst=WtState.getInstance();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        net=wst.getNet();

        fdbs=new Vector();
        setContentView(R.layout.feedback);
        
        lad=new ArrayAdapter(this, android.R.layout.simple_list_item_2) {
            @Override
            public int getCount() {
                return(fdbs.size());
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TwoLineListItem row;
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row=(TwoLineListItem)inflater.inflate(android.R.layout.simple_list_item_2, null);
                } else {
                    row = (TwoLineListItem) convertView;
                }

                if(position<fdbs.size()) {
                    FLine line=(FLine)fdbs.elementAt(position);
                    if(line!=null) {
                        row.getText1().setText(line.text);
                        DateFormat dtf=DateFormat.getDateTimeInstance();
                        // Second line reads "<locale date-time> (<phone>)".
                        row.getText2().setText(new String(dtf.format(line.timestamp)+" ("+line.phone+")"));
                    }
                }
                return(row);
            }
        };
        ListView lv = (ListView)findViewById(R.id.fdblst);
        lv.setAdapter(lad);

        EditText et=(EditText)findViewById(R.id.fdbfld);
        et.setText("");
        
        et.setOnEditorActionListener ( new TextView.OnEditorActionListener() {
             public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                 boolean handled = false;
                 // Accepts the keyboard's Send or Done action, or an Enter key press, so one
                 // message is sent per action rather than twice on key down and up.
                 if (actionId == EditorInfo.IME_ACTION_SEND
                         || actionId == EditorInfo.IME_ACTION_DONE
                         || (event != null
                         && event.getAction() == KeyEvent.ACTION_DOWN
                         && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                     EditText et=(EditText)findViewById(R.id.fdbfld);
                     String s=et.getText().toString();
                     spg=ProgressDialog.show(me, new String("Sending feedback"), "Please wait...", true);
                     InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                     imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                     // Disabled and cleared so no second message is typed while the request runs;
                     // onPostExecute enables it again.
                     et.setEnabled(false);
                     et.setText("");
                     AsyncSend send=new AsyncSend();
                     send.execute(new String[]{s});
                     handled = true;
                 }
                 return handled;
             }
         });
        spg=ProgressDialog.show(me, new String("Downloading feedbacks"), "Please wait...", true);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        et.setEnabled(false);
        AsyncSend send=new AsyncSend();
        // An empty message only downloads the list, because doInBackground adds a message only
        // when it is longer than one character.
        send.execute(new String[]{""});
    }

    @Override
    protected void onResume() {
        super.onResume();
        lad.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }
    
    /**
     * One feedback entry: the message text, the sender's phone string and the time it was posted.
     */
    private class FLine {
        public FLine(String m,String p,java.util.Date t) {
            text=m;
            phone=p;
            timestamp=t;
        }
        public String text;
        public String phone;
        public java.util.Date timestamp;
    }
    
    private class AsyncSend extends AsyncTask<String, Void, String> {
        // filled in the background, and shown by onPostExecute on the UI thread
        private Vector got=new Vector();
        // line format: "<unix seconds> {<phone>} <text>"
        private FLine parseLine(String l) {
            FLine ret=null;
            Date d=new Date();
            String p="";
            StringBuffer b=new StringBuffer();
            int i;
            if(l!=null) {
                int mode=0;
                for(i=0;i<l.length();i++) {
                    if(mode==0) {
                        if(l.charAt(i)==' ') {
                            // The 1000L factor widens the product to long, so large second counts
                            // do not overflow int.
                            d=new Date(Integer.parseInt(l.substring(0,i))*1000L);
                            mode++;
                        }
                    } else if(mode==1) {
                        if(l.charAt(i)=='}') {
                            p=b.toString();
                            b.setLength(0);
                            mode++; 
                        } else if(l.charAt(i)=='{' || l.charAt(i)=='}') {
                            // skip braces
                        } else {
                            b.append(l.charAt(i));
                        }
                    } else if(mode==2) {
                        if(l.charAt(i)==' ') {
                            ret=new FLine(l.substring(i+1),p,d);
                            break;
                        }
                    }
                }
                
            } 
            return ret;
        }
        private String query(String url) {
            // Reads at most 4096 bytes. The first line is a status line and is dropped; each later
            // newline-terminated line longer than 6 characters is parsed. A final line without a
            // trailing newline is never parsed.
            int mode=0,ch,i,count=0,maxLen=4096;
            StringBuffer b=new StringBuffer();
            String error=null;
            try {
                net.connect(url);
                InputStream is=net.getInputStream();
                while((ch=is.read())!=-1 && count<maxLen) {
                    if(mode==0) {
                        if('\n'==ch) {
                            if(b.toString().equals("OK")) {
                            }
                            b.setLength(0);
                            mode=1;
                        } else {
                            b.append((char)ch);
                        }
                    } else if(1==mode) {
                        if('\n'==ch) {
                            FLine line;
                            if(b.length()>6 && (line=parseLine(b.toString()))!=null) {
                                // Inserting at index 0 puts the last line of the response at the
                                // top of the list.
                                got.add(0, line);
                            }
                            b.setLength(0);
                        } else {
                            b.append((char)ch);
                        }
                    }
                    count++;
                }
                if(is!=null) is.close();
                net.disconnect();
            } catch(Exception e) {
                // On any failure the partial list is dropped and the exception text is returned;
                // an empty string means success.
                got.removeAllElements();
                error=e.toString();
            }
            if(error==null) error="";
            return error;
        }
        @Override
        protected String doInBackground(String... n) {
            String s;
            s=new String(Build.MODEL + "/"+Build.VERSION.RELEASE);
            String url;
            String msg="";
            // A one-character message such as "x" is sent as a plain download with no message.
            if(n[0].length()>1) {
                // append message
                msg=new String("&m="+CitySearch.URLencode(n[0]));
            }
            // Sends protocol version 2, the URL-encoded "model/release" string and the optional
            // encoded message.
            url="http://fdb-service.example/fdbmob.php?v=2&p="+CitySearch.URLencode(s)+msg;
            return query(url);
        }
        @Override
        protected void onPostExecute(String result) {
            spg.dismiss();
            ((EditText)findViewById(R.id.fdbfld)).setEnabled(true);
            // After a failure this is an empty list, so the screen is cleared and the error toast
            // is shown.
            fdbs=got;
            lad.notifyDataSetChanged();
            if(result.length()>0) {
                Toast.makeText(me, "Error: "+result, Toast.LENGTH_LONG).show();
            }
        }
    }

}
