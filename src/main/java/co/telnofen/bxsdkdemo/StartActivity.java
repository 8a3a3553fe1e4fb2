/*
 * Launch step that sends the home URL from Contants to MainActivity as the "url" extra, then
 * finishes so it leaves the back stack.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("url", Contants.url);
        startActivity(intent);
        finish();
    }
}
