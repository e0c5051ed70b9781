// Stand-in for androidx.appcompat's AppCompatActivity (an AAR, not on a Maven class path): the
// framework Activity with androidx.activity's lifecycle and result API.
package androidx.appcompat.app;

import androidx.activity.ComponentActivity;

public class AppCompatActivity extends ComponentActivity {}
