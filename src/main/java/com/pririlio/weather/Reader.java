/*
 * Looks up the raw resource named by the "name" extra, reads it as text through ANDResource and
 * renders it with Html.fromHtml into a padded TextView whose links respond to taps. The TextView
 * is wrapped in a ScrollView so that long pages scroll.
 */
package com.pririlio.weather;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows one of the bundled HTML pages; the extra "name" is its raw resource name, such as
 * "help_html".
 */
public class Reader extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String name=getIntent().getExtras().getString("name");
        // getIdentifier returns 0 when there is no raw resource with that name.
        int rid=getResources().getIdentifier(name, "raw", getPackageName());
        TextView tv=new TextView(this);
        tv.setPadding(16, 16, 16, 16);
        tv.setText(Html.fromHtml(ANDResource.readRawTextFile(this, rid)));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        ScrollView sv=new ScrollView(this);
        sv.addView(tv);
        setContentView(sv);
    }
}
