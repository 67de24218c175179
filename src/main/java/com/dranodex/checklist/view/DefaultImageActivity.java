/*
 * Lets the user pick a default image, stores its URI string in the default shared preferences
 * under ChecklistApp.defaultImageUriKey, and displays it. Showing the image needs storage read
 * permission. onCreate either wires the image view and change button or requests that permission,
 * and a later grant reruns onCreate through recreate(). Picker results and the permission answer
 * both reach onActivityResult, told apart by request code.
 */
package com.dranodex.checklist.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dranodex.checklist.ChecklistApp;
import com.dranodex.checklist.R;

public class DefaultImageActivity extends Activity {

    private Context appContext;
    private SharedPreferences preferences;
    /**
     * Tags picker results so they are not confused with the permission request code, 11.
     */
    private int pickRequestCode = 102;
    /**
     * Assigned only in onCreate's permitted branch. The picker is launched only after that
     * assignment, so loadDefaultImage always finds this set.
     */
    private ImageView defaultImage;

    // Shows the saved default image, or lets the user pick one if none is saved.
    private void loadDefaultImage() {
        String defaultImageString = preferences.getString(ChecklistApp.defaultImageUriKey, "");
        // The empty default (length 0) fails this test and opens the picker; a stored picker URI
        // string is shown directly.
        if (defaultImageString.length() > 2) {
            defaultImage.setImageURI(Uri.parse(defaultImageString));
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            // The chosen image returns through onActivityResult, which saves it and calls this
            // method again, now taking the display branch.
            startActivityForResult(intent, pickRequestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick stores nothing and leaves the current image as it is.
        if (requestCode == pickRequestCode && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            if (uri != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putString(ChecklistApp.defaultImageUriKey, uri.toString());
                // apply() writes to disk later but updates the in-memory preferences at once, so
                // the next call already reads the new URI.
                preferencesEditor.apply();
                loadDefaultImage();
            }
        } else if (requestCode == 11 && resultCode == RESULT_OK) {
            // The result code is always RESULT_OK when coming from onRequestPermissionsResult, so
            // only the live permission state decides. If it was denied, nothing happens.
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // onCreate sets up the image view and the change button now that storage can be read.
                recreate();
            }
        }
    }

    // The storage permission's answer arrives here; onActivityResult checks it under request code 11.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The code-11 branch reads neither grantResults nor the null data.
        onActivityResult(requestCode, RESULT_OK, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        setContentView(R.layout.default_image_layout);
        // Without permission the layout appears with no image and no button listener until a grant
        // leads to recreate().
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            defaultImage = findViewById(R.id.default_image_id);
            loadDefaultImage();

            Button defaultImageChangeButton = findViewById(R.id.default_image_change_button_id);
            defaultImageChangeButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Unlike loadDefaultImage, this opens the picker even when an image is
                            // saved, so the user can replace it.
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("image/*");
                            startActivityForResult(intent, pickRequestCode);
                        }
                    });
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Runtime permission requests exist from Android 6.0 (M) onward.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11);
            }
        }
    }

}
