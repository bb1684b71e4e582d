/*
 * Lets the host activity pick an image from a camera app or the gallery, then hands the result
 * back through OnPhotoChooseListener. chooseNewPhoto stores the context and checks camera and
 * storage permissions. If both are granted, getImageFromGalleryCamera opens a chooser straight
 * away; otherwise onRequestPermissionsResult opens it after a full grant. getCameraIntents records
 * cameraOutputFileUri, which onActivityResult later resolves together with the returned intent.
 * The picked file is either passed on as a raw path or decoded and run through setAndSaveBitmap,
 * which fits it to the maximum size, saves it, then crops it to preview size.
 */
package com.ralnevel.android.eventedge.messageboard;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.FileUtils;
import com.ralnevel.android.eventedge.util.ScalingUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChoosePhotoFragment extends Fragment {

    public static final String TAG = ChoosePhotoFragment.class.getSimpleName();
    public static final int REQ_FOR_IMAGE = 359;

    /**
     * Default preview bound used by the two-argument getInstance, so a fitted image within 400x400
     * reaches the listener uncropped.
     */
    private static final int MAX_NONE = 400;

    private static final String ARG_MAX_WIDTH = "arg_max_width";
    private static final String ARG_MAX_HEIGHT = "arg_max_height";

    private static final String ARG_MAX_PREVIEW_WIDTH = "arg_max_preview_width";
    private static final String ARG_MAX_PREVIEW_HEIGHT = "arg_max_preview_height";
    private static final int REQUEST_CAMERA_PERMISSION = 1501;

    public interface OnPhotoChooseListener {
        public void onImageSelect(Bitmap bitmap, String imagePath);
    }

    /**
     * Camera apps are told to write here; it is reassigned with a new timestamped name each time
     * getCameraIntents runs and is read back in onActivityResult.
     */
    private Uri cameraOutputFileUri;

    private OnPhotoChooseListener listener;

    private int maxWidth;
    private int maxHeight;

    private int maxPreviewWidth;
    private int maxPreviewHeight;

    /**
     * When true, the chosen file is neither decoded nor scaled, and the listener receives a null
     * bitmap with the raw path.
     */
    private boolean imagePathWithoutProcess;

    /**
     * Set only by chooseNewPhoto, and used by getImageFromGalleryCamera and onActivityResult, so
     * chooseNewPhoto has to run before either of them.
     */
    private Context context;

    public static ChoosePhotoFragment getInstance(int width, int height) {
        return getInstance(width, height, MAX_NONE, MAX_NONE);
    }

    /**
     * Limits travel in the arguments bundle so they survive fragment recreation; the int fields
     * stay zero until onActivityCreated copies them out.
     */
    public static ChoosePhotoFragment getInstance(int width, int height, int maxPreviewWidth, int maxPreviewHeight) {
        ChoosePhotoFragment instance = new ChoosePhotoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_MAX_WIDTH, width);
        bundle.putInt(ARG_MAX_HEIGHT, height);

        bundle.putInt(ARG_MAX_PREVIEW_WIDTH, maxPreviewWidth);
        bundle.putInt(ARG_MAX_PREVIEW_HEIGHT, maxPreviewHeight);
        instance.setArguments(bundle);
        return instance;
    }


    /**
     * When a permission is missing, no chooser opens here; it opens from
     * onRequestPermissionsResult once every requested permission is granted.
     */
    public void chooseNewPhoto(Context mContext) {
        this.context = mContext;
        if (assertCameraPermission())
            getImageFromGalleryCamera();
    }

    public void getImageFromGalleryCamera() {
        List<Intent> cameraIntents = new ArrayList<>();
        cameraIntents.addAll(getCameraIntents(context));

        Intent chooserIntent;
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        galleryIntent.putExtra(Intent.EXTRA_MIME_TYPES,
                new String[]{"image/jpeg", "image/jpg", "image/png", "image/bmp"});
        cameraIntents.add(galleryIntent);

        // The gallery intent is always added last, so it becomes the chooser's main target and the
        // camera intents ride along as initial intents. With two camera apps the list [cam1, cam2,
        // gallery] becomes a chooser over gallery, with [cam1, cam2] as extras.
        if (cameraIntents.isEmpty()) {
            chooserIntent = new Intent();
        } else {
            chooserIntent = cameraIntents.get(cameraIntents.size() - 1);
            cameraIntents.remove(cameraIntents.size() - 1);
        }
        chooserIntent = Intent.createChooser(chooserIntent, getString(R.string.select));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        startActivityForResult(chooserIntent, REQ_FOR_IMAGE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments come from getInstance; bounds set nowhere else.
        Bundle bundle = getArguments();
        maxWidth = bundle.getInt(ARG_MAX_WIDTH);
        maxHeight = bundle.getInt(ARG_MAX_HEIGHT);

        maxPreviewWidth = bundle.getInt(ARG_MAX_PREVIEW_WIDTH);
        maxPreviewHeight = bundle.getInt(ARG_MAX_PREVIEW_HEIGHT);

        // Only a host activity implementing the interface becomes the listener; without one,
        // onActivityResult drops every result.
        if (getActivity() instanceof OnPhotoChooseListener)
            listener = (OnPhotoChooseListener) getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes and any non-OK result, such as a cancel, end here with no callback
        // and no message.
        if (requestCode != REQ_FOR_IMAGE || listener == null)
            return;

        if (resultCode == Activity.RESULT_OK) {
            try {
                // Both the returned intent and the camera output URI are handed over, so either
                // source can be turned into a file path.
                Uri imageUri = FileUtils.getPickImageResultUri(data, cameraOutputFileUri);
                String tempFilePath = FileUtils.getPath(context, imageUri, EventEdgeApplication.tmpFileUrl);
                // An empty path shows the generic error and never reaches the listener.
                if (TextUtils.isEmpty(tempFilePath)) {
                    showMessage(R.string.something_went_wrong);
                    return;
                }
                if (imagePathWithoutProcess) {
                    listener.onImageSelect(null, tempFilePath);
                } else {
                    Bitmap bitmap = CommonUtil.getLargeEfficientBitmap(getActivity(), tempFilePath);
                    if (bitmap != null)
                        setAndSaveBitmap(bitmap);
                    else
                        showMessage(R.string.something_went_wrong);
                }
            } catch (Exception e) {
                // Any failure while resolving or decoding is reported only as the generic error
                // toast.
                e.printStackTrace();
                showMessage(R.string.something_went_wrong);
            }
        }
    }

    /**
     * Works in two stages: first FIT-scales into maxWidth×maxHeight and saves that version, then
     * CROP-scales into the preview bounds for the bitmap given to the listener. A 300x200 bitmap
     * with limits 1000x1000 and previews 400x400 passes both checks unchanged.
     */
    private void setAndSaveBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
                Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap, maxWidth, maxHeight, ScalingUtilities.ScalingLogic.FIT);
                // The source bitmap is recycled as soon as its scaled copy exists, and the
                // variable is rebound so only the copy is used from here on.
                bitmap.recycle();
                bitmap = scaledBitmap;
            }
            // The save runs before the preview crop, so the returned path holds the fitted image,
            // not the cropped preview.
            String imageurl = CommonUtil.saveImageTemparary(bitmap);

            if (bitmap.getWidth() > maxPreviewWidth || bitmap.getHeight() > maxPreviewHeight) {
                Bitmap scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap, maxPreviewWidth, maxPreviewHeight, ScalingUtilities.ScalingLogic.CROP);
                bitmap.recycle();
                bitmap = scaledBitmap;
            }

            if (listener != null)
                listener.onImageSelect(bitmap, imageurl);
        }
    }

    private void showMessage(int messageRes) {
        // Uses the current activity rather than the stored context field.
        Context context = getActivity();
        Toast.makeText(context, context.getString(messageRes), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true only when both CAMERA and WRITE_EXTERNAL_STORAGE are already granted. Otherwise
     * it requests just the missing ones and returns false, and the outcome arrives in
     * onRequestPermissionsResult.
     */
    private boolean assertCameraPermission() {
        final List<String> permissionsNeeded = new ArrayList<>();
        FragmentActivity context = getActivity();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (permissionsNeeded.size() > 0) {
            // Only the camera permission decides whether a non-cancelable explanation comes first;
            // its OK button makes the same request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.permission_required_multiple_title)
                        .setMessage(R.string.permission_camera_storage_message_rationale)
                        .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The fragment's own requestPermissions routes the answer to this
                                // fragment's onRequestPermissionsResult.
                                requestPermissions(
                                        permissionsNeeded.toArray(new String[(permissionsNeeded.size())]),
                                        REQUEST_CAMERA_PERMISSION);
                            }
                        })
                        .setCancelable(false)
                        .create().show();

            } else {
                requestPermissions(
                        permissionsNeeded.toArray(new String[(permissionsNeeded.size())]),
                        REQUEST_CAMERA_PERMISSION);
            }
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION: {
                boolean permissionGranted = false;
                // Every result must be granted; an empty array, as from an interrupted request,
                // counts as denied.
                if (grantResults.length > 0) {
                    permissionGranted = true;
                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED)
                            permissionGranted = false;
                    }
                }
                if (permissionGranted) {
                    getImageFromGalleryCamera();
                } else {
                    // If a rationale may still be shown, the user can be asked again, so a short
                    // toast is enough. Otherwise a dialog explains how to grant access manually.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                        Toast.makeText(getActivity(), R.string.permission_denied_simple_msg, Toast.LENGTH_SHORT).show();
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.permission_denied_title)
                                .setMessage(getString(R.string.permission_denied_camera_storage_message) + getString(R.string.permission_grant_howto_hint, getString(uk.co.senab.photoview.R.string.app_name)))
                                .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                    // OK only closes the dialog.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setCancelable(false)
                                .create().show();
                    }
                }
                return;
            }
        }
    }

    /**
     * Must be set before the result arrives, since onActivityResult reads it then.
     */
    public void setImagePathWithoutProcess(boolean imagePathWithoutProcess) {
        this.imagePathWithoutProcess = imagePathWithoutProcess;
    }


    List<Intent> getCameraIntents(@NonNull Context context) {
        List<Intent> cameraIntents = new ArrayList<>();
        // Folder named by the application_name string inside getExternalFilesDir, with the
        // storage-state string passed as the type argument; created on first use.
        File imagePath = new File(context.getExternalFilesDir(Environment.getExternalStorageState()), context.getString(R.string.application_name));
        if (!imagePath.exists()) {
            imagePath.mkdirs();
        }
        // The millisecond timestamp gives each chooser launch a fresh file name.
        cameraOutputFileUri = Uri.fromFile(new File(imagePath, "img_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // One explicit intent per camera activity, so each camera app shows as its own entry in
        // the chooser.
        List<ResolveInfo> listCam = context.getPackageManager().queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            intent.putExtra("return-data", true);
            if (cameraOutputFileUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputFileUri);
            }
            cameraIntents.add(intent);
        }
        return cameraIntents;
    }
}
