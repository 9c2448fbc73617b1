/*
 * Stores the quick-start flag as true in the default shared preferences, then opens MainActivity
 * and closes itself without showing a layout.
 */
package jp.miletra.ugokasutonaru;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class SetActivity extends Activity {

    boolean myQuickStartFlg = true;
    private SharedPreferences myPref;
    private SharedPreferences.Editor myEditor;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myPref = PreferenceManager.getDefaultSharedPreferences(this);
        myEditor = myPref.edit();

        myQuickStartFlg = true;
        myEditor.putBoolean("pref_quickStartFlg", myQuickStartFlg);
        // commit() writes synchronously, so the flag is already stored when MainActivity starts
        // and reads it.
        myEditor.commit();

        Intent _intentActivity = new Intent(getApplicationContext(), MainActivity.class);
        _intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(_intentActivity);

        // Finishing keeps this activity out of the back stack, so Back does not return to it.
        finish();
    }
}
