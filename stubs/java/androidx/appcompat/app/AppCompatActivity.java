/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity, which is not served here (no Google Maven):
 * a plain Activity, which is all that MainActivity uses of it.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
