package cn.solvodor.indroidsync;

import android.app.Activity;

/** TEMP (update branch): lets SyncFragment compile; the lead's version replaces it. */
public class Settings extends Activity {
}
