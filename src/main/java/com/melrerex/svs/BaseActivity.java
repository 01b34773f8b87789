package com.melrerex.svs;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.common.PermissionHelper;

/** Base of the app's activities (MainActivity, SubwooferActivity, TutorialActivity). */
public class BaseActivity extends AppCompatActivity {

    /** True when every permission of the request code's set (PermissionHelper, 901–905) is granted. */
    public boolean hasPermission(int requestCode) {
        for (String permission : PermissionHelper.getPermissionsForRequest(requestCode)) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
