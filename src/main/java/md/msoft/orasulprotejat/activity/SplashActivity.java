/*
 * Forwards straight to StartupActivity and finishes, so this screen does not stay in the back
 * stack.
 */
package md.msoft.orasulprotejat.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, StartupActivity.class));
        finish();
    }
}
