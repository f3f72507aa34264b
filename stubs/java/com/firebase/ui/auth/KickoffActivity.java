// Stand-in for FirebaseUI Auth's sign-in screen com.firebase.ui.auth.KickoffActivity. The real
// library is not available here. It finishes at once with RESULT_CANCELED, as a sign-in that
// can't reach any server would.
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class KickoffActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent().putExtra(IdpResponse.EXTRA_ERROR, "No network: the sign-in server can't be reached");
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
