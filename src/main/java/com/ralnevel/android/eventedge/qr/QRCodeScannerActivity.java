/*
 * Shows a full-screen ZXing scanner view and returns the first non-empty scanned text to the
 * caller as EXTRA_CODE with RESULT_OK. onCreate builds the view and asks for camera permission;
 * the camera starts in onResume when permission is already held, or in onRequestPermissionsResult
 * once the user grants it, and stops in onPause. A denial ends the activity after a message or
 * dialog.
 */
package com.ralnevel.android.eventedge.qr;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.google.zxing.Result;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.GraphicsUtil;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QRCodeScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    /**
     * Result key read by callers; MainQRActivity uses the same key for its own result.
     */
    public static final String EXTRA_CODE = "extra_scanned_code";

    /**
     * Request code matched in onRequestPermissionsResult so that callbacks for other requests are
     * ignored.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1501;

    private ZXingScannerView mScannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mScannerView = new ZXingScannerView(this);

        setLeftActionBtn1Resource(R.drawable.close, false, false);
        // The first call sets a default close icon; this replaces it with the theme's cancel
        // attribute, and getResourceId yields -1 when the theme does not define it. The TypedArray
        // is recycled right after use.
        TypedArray attributes = getTheme().obtainStyledAttributes(new int[]{R.attr.cancel});
        setLeftActionBtn1Resource(attributes.getResourceId(0, -1), false, false);
        attributes.recycle();

        getMiddleContent().addView(mScannerView);
        setModuleName(R.string.module_profile_connect_via_qr_code_title);

        GraphicsUtil.setBackground(getMiddleContent(), new ColorDrawable(Color.BLACK));

        // Only starts the permission flow; the camera itself is not started here.
        assertCameraPermission();
    }

    @Override
    public void onLeftActionButton1Click() {
        finish();
    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    public void onRightActionButton2Click() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume because the permission may have been granted or revoked while
        // the activity was in the background.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            loadCameraPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the activity leaves the foreground; onResume starts it
        // again.
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        String message = result.getText();
        // An empty decode is not returned; the preview is resumed so scanning continues, since the
        // view needs resumeCameraPreview after each result to keep decoding.
        if (!TextUtils.isEmpty(message)) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_CODE, message);
            setResult(RESULT_OK, intent);
            finish();
        } else
            mScannerView.resumeCameraPreview(this);
    }

    /**
     * @return {@code true} if camera permission is granted
     */
    private boolean assertCameraPermission() {
        // Three outcomes: granted returns true; denied with a rationale due shows a
        // non-cancellable dialog whose OK button sends the request; denied otherwise requests at
        // once. Both denied paths return false, and the answer arrives in
        // onRequestPermissionsResult.
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (permissionState == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_required_title)
                        .setMessage(R.string.permission_required_camera_message_rationale)
                        .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(QRCodeScannerActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        } else
            return true;
        return false;
    }

    private void loadCameraPreview() {
        // The handler is set before starting so decoded frames reach handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }
        // An empty grantResults array, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadCameraPreview();
        } else {
            // No rationale after a denial means the system will not ask again, so a dialog
            // explains how to grant it by hand and its OK closes the activity; otherwise a short
            // message shows and the activity closes at once.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_denied_title)
                        .setMessage(getString(R.string.permission_denied_camera_message) + getString(R.string.permission_grant_howto_hint, getString(uk.co.senab.photoview.R.string.app_name)))
                        .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            } else {
                BaseActivity.showMessage(this, R.string.permission_denied_simple_msg);
                finish();
            }
        }
    }

}
