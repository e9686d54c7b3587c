/*
 * The app's launcher activity, which a notification's tap opens.
 */
package com.talrito.app;

import android.app.Activity;

public class MainActivity extends Activity {
}
