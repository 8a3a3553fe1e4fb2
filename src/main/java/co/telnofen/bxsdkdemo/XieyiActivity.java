/*
 * Shows the agreement screen inflated from activity_xieyi; it reads no intent extras and keeps no
 * state.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.os.Bundle;

public class XieyiActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xieyi);
    }
}
