/*
 * Declares an activity that adds nothing to Activity's default behaviour.
 */
package com.melnozo.tooncam;

import android.app.Activity;

public class StartActivity extends Activity {
}
