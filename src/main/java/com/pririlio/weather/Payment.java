package com.pririlio.weather;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import billing.Billing;

/**
 * The Pay screen: asks the store to buy the full version and shows its answer.
 */
public class Payment extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        TextView tv=new TextView(this);
        tv.setPadding(16, 16, 16, 16);
        // Billing.purchase runs on the UI thread inside onCreate. Only a true result counts as
        // paid.
        if(Billing.purchase("full_version")) {
            tv.setText("Thank you, the full version is paid.");
        } else {
            tv.setText("The full version is not paid.");
        }
        setContentView(tv);
    }
}
