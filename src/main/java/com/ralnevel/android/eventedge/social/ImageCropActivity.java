/*
 * Lets the user crop an image to a square and returns the saved result to the caller. onCreate
 * loads the image named by the IMAGE_PATH extra into the crop view, then wires Save and Cancel.
 * Save crops, shrinks the crop to the upload size through setAndSaveBitmap, saves it, and returns
 * its path under the croppedImage extra with RESULT_OK. Cancel and the left action button both
 * return RESULT_CANCELED. Without storage permission the activity finishes at once without setting
 * a result.
 */
package com.ralnevel.android.eventedge.social;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.ScalingUtilities;
import com.theartofdev.edmodo.cropper.CropImageView;

public class ImageCropActivity extends BaseActivity implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnCropImageCompleteListener {

    private static final String TAG = ImageCropActivity.class.getSimpleName();

    private View view;
    private CropImageView cropImageView;
    /**
     * Extra key the caller must set to the source image path; onCreate reads it from the intent
     * extras with no null check.
     */
    public static String IMAGE_PATH = "ImagePath";

    private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        view = LayoutInflater.from(this).inflate(R.layout.image_crop, getMiddleContent());
        startFlipping();
        setModuleName(R.string.crop_title);
        setLeftActionBtn1Resource(R.attr.cancel, false, true);

        cropImageView = (CropImageView) view.findViewById(R.id.cropImageView);
        // Equal width and height values give a 1:1 ratio, here 10:10, which setFixedAspectRatio
        // below locks in.
        cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES, DEFAULT_ASPECT_RATIO_VALUES);


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Without storage access the image cannot be loaded or saved
            finish();
        } else {
            Bitmap bitmap = CommonUtil.getLargeEfficientBitmap(ImageCropActivity.this, getIntent().getExtras().getString(IMAGE_PATH));
            cropImageView.setImageBitmap(bitmap);
            cropImageView.setFixedAspectRatio(true);

            view.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bitmap croppedImage = cropImageView.getCroppedImage();

                    // Can be null when getCroppedImage returns no bitmap; the caller still gets
                    // RESULT_OK, with a null croppedImage extra.
                    String path = setAndSaveBitmap(croppedImage);
                    Intent i = new Intent();
                    i.putExtra("croppedImage", path);
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
            });

            view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }
    }


    /**
     * Scales the cropped image down to the upload size if needed and saves it.
     *
     * @param croppedImage the cropped bitmap, may be null
     * @return the path of the saved image, or null if there was no image
     */
    private String setAndSaveBitmap(Bitmap croppedImage) {
        if (croppedImage != null) {
            int dstWidth = Constants.UploadImage.mDstWidth;
            int dstHeight = Constants.UploadImage.mDstHeight;

            Bitmap scaledBitmap = null;

            // Scales when either side is too big, using FIT logic. For example, with a 600 by 600
            // target a 900 by 500 crop is scaled, while a 600 by 600 crop is saved as is.
            if (croppedImage.getWidth() > dstWidth || croppedImage.getHeight() > dstHeight) {
                if (EventEdgeApplication.isInDebug)
                    Log.d(TAG, "setAndSaveBitmap:Original Bitmap-->" + croppedImage.getWidth() + "-" + croppedImage.getHeight());

                scaledBitmap = ScalingUtilities.createScaledBitmap(croppedImage, dstWidth, dstHeight, ScalingUtilities.ScalingLogic.FIT);
                if (EventEdgeApplication.isInDebug)
                    Log.d(TAG, "setAndSaveBitmap:Scaled   Bitmap-->" + scaledBitmap.getWidth() + "-" + scaledBitmap.getHeight());
                // The full-size crop is recycled once the scaled copy exists, so only scaledBitmap
                // may be used from here on.
                croppedImage.recycle();
            } else
                scaledBitmap = croppedImage;

            // Returns whatever path saveImageInSdCard gives for the bitmap, and that path becomes
            // the croppedImage extra.
            return CommonUtil.saveImageInSdCard(scaledBitmap);
        } else {
            return null;
        }
    }

    @Override
    public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {

    }

    @Override
    public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {

    }

    /**
     * Acts like the Cancel button: the caller sees RESULT_CANCELED and no extra.
     */
    @Override
    public void onLeftActionButton1Click() {
        setResult(Activity.RESULT_CANCELED);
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
}
