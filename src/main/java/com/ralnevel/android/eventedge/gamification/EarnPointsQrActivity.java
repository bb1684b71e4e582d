/*
 * Scans a QR code with the camera to claim gamification points and returns the scanned code to the
 * caller. A ZXing scanner view is added to the cameraPreview container in onCreate, which also
 * asks for camera permission. The camera starts in onResume when permission is granted, or in
 * onRequestPermissionsResult, and it stops in onPause. Each decoded code goes to handleResult and
 * is checked against the local point values for the redeem type and task given in the intent. A
 * match finishes with RESULT_OK and "arg_code"; otherwise a dialog offers a rescan or a cancel,
 * and the preview stays paused until resumeCameraPreview is called.
 */
package com.ralnevel.android.eventedge.gamification;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;

import java.util.HashMap;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class EarnPointsQrActivity extends BaseActivity implements ZXingScannerView.ResultHandler, View.OnClickListener {
    public static final String TAG = EarnPointsQrActivity.class.getSimpleName();
    /**
     * Matched in onRequestPermissionsResult to tell this activity's camera request apart from
     * others.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1501;
    private String strDetail;
    private String redeemTypeId;
    private TextView txtErr, txttypeDetail;
    private LinearLayout afterScanLayout;
    private LinearLayout bottomSpace;
    private View view;
    private ZXingScannerView mScannerView;
    /**
     * The last decoded text; it stays null until something is scanned.
     */
    private String scannedCode = null;
    /**
     * Stays 0 unless the intent carries a positive "gmfn_task_id".
     */
    private int task_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater layoutInflater = getLayoutInflater();
        view = layoutInflater
                .inflate(R.layout.gamification_earn_point_scan_qr, getMiddleContent());
        setLeftActionBtn1Resource(R.drawable.close, false, false);
        TypedArray ta = getTheme().obtainStyledAttributes(new int[]{R.attr.cancel});
        // Replaces the close icon set just above with the theme's cancel attribute; if the theme
        // lacks that attribute, getResourceId yields -1.
        setLeftActionBtn1Resource(ta.getResourceId(0, -1), false, false);
        ta.recycle();
        setModuleNameByFeature(25);
        afterScanLayout = (LinearLayout) view.findViewById(R.id.afterscanLayout);
        bottomSpace = (LinearLayout) view.findViewById(R.id.marginLayout);
        txtErr = (TextView) view.findViewById(R.id.textError);
        txttypeDetail = (TextView) view.findViewById(R.id.textTitle);
        getIntentExtras();
        // Returns whatever was scanned last as "arg_code", which can be null when nothing has been
        // scanned yet.
        view.findViewById(R.id.gamificationPointShape).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra("arg_code", scannedCode);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        // Tapping the error text restores the pre-scan layout and resumes scanning.
        view.findViewById(R.id.textError).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartViewing();
            }
        });

        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.cameraPreview);
        contentFrame.addView(mScannerView);
        // Only the permission request is made here; the camera itself starts later in onResume or
        // in the permission callback.
        assertCameraPermission();
    }


    private void getIntentExtras() {
        // The redeem type id is read only when a type description is present; otherwise it stays
        // null when passed to the DAO lookup.
        if (getIntent().getStringExtra("type_description") != null) {
            strDetail = getIntent().getStringExtra("type_description");
            redeemTypeId = getIntent().getStringExtra("gmfn_redeem_type_id");
            txttypeDetail.setText(strDetail);
        }

        if (getIntent().getIntExtra("gmfn_task_id", 0) > 0) {
            task_id = getIntent().getIntExtra("gmfn_task_id", 0);
        }

    }

    private HashMap<String, String> getPointValue(String scanCode) {
        return GamificationDAO.getPointValueList(redeemTypeId, scanCode, task_id);

    }

    public void showPoints(String scanCode) {

        HashMap<String, String> pointsList = getPointValue(scanCode);
        // Both keys must be in the map; a map with "point_value" but no "gmfn_code_id" leads to
        // the failure dialog. Only the code goes back to the caller, not the points.
        if (pointsList != null && pointsList.containsKey("point_value") && pointsList.containsKey("gmfn_code_id")) {
            Intent result = new Intent();
            result.putExtra("arg_code", scanCode);
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by tapping outside, so the user must choose: retry
        // resumes the camera preview, and cancel finishes without setting a result.
        builder.setMessage(getString(R.string.scan_qr_points_fail_message))
                .setCancelable(false)
                .setTitle(R.string.scan_qr_points_fail_title)
                .setPositiveButton(R.string.scan_qr_points_try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        restartViewing();
                    }
                })
                .setNegativeButton(R.string.scan_qr_points_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Restores the pre-scan layout: the type description shows again and the after-scan views are
     * hidden before the preview resumes.
     */
    private void restartViewing() {
        txttypeDetail.setVisibility(View.VISIBLE);
        bottomSpace.setVisibility(View.GONE);
        afterScanLayout.setVisibility(View.GONE);
        txttypeDetail.setText(strDetail);
        mScannerView.resumeCameraPreview(this);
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
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // The camera restarts on every resume because onPause stops it; without permission,
        // starting waits for onRequestPermissionsResult.
        if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
            loadCameraPreview();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        scannedCode = rawResult.getText();
        // An empty decode resumes the preview at once, so scanning goes on without any message.
        if (!TextUtils.isEmpty(scannedCode)) {
            showPoints(scannedCode);
        } else {
            mScannerView.resumeCameraPreview(this);
        }

    }

    /**
     * Returns true only when the permission is already granted; when the system says a rationale
     * should be shown, the explanation dialog comes first and its OK button makes the request.
     */
    private boolean assertCameraPermission() {
        int status = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (status == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_required_title)
                        .setMessage(R.string.permission_required_camera_message_rationale)
                        .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(EarnPointsQrActivity.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        REQUEST_CAMERA_PERMISSION);
                            }
                        })
                        .setCancelable(false)
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
            }
            return false;
        } else {
            return true;
        }
    }

    private void loadCameraPreview() {
        // The handler is set before the camera starts, so the first decoded frame already reaches
        // handleResult.
        mScannerView.setResultHandler(this); // Set this class to handle scan results
        mScannerView.startCamera();          // Start camera
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // When the permission is granted, the camera starts. When it is denied and no
                // rationale is to be shown, a dialog explains how to grant it and then closes the
                // screen. Any other denial shows a short message and closes at once.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadCameraPreview();
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.permission_denied_title)
                            .setMessage(getString(R.string.permission_denied_camera_message) + getString(R.string.permission_grant_howto_hint, getString(uk.co.senab.photoview.R.string.app_name)))
                            .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setCancelable(false)
                            .create().show();
                } else {
                    showMessage(this, R.string.permission_denied_simple_msg);
                    finish();
                }
                break;
            default:
                break;
        }
    }
}
