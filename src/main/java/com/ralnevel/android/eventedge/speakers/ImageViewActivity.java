/*
 * Shows one PhotoStreamImageFragment for an image name and an optional caption passed in the
 * launch intent. Callers build that intent with the static getIntent helpers, and onCreate reads
 * back the same extra keys.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.photostream.PhotoStreamImageFragment;

public class ImageViewActivity extends BaseActivity {

    private static final String ARG_IMAGE_NAME = "arg_image_name";
    private static final String ARG_IMAGE_TEXT = "arg_image_text";

    /**
     * Static overload that takes a Context; the inherited no-argument getIntent() still returns
     * the launching intent, as onCreate uses it.
     */
    public static Intent getIntent(Context context, String imageName, String imageText) {
        Intent intent = new Intent(context, ImageViewActivity.class);
        intent.putExtra(ARG_IMAGE_NAME, imageName);
        intent.putExtra(ARG_IMAGE_TEXT, imageText);
        return intent;
    }

    /**
     * Variant without a caption: the text extra is stored as null.
     */
    public static Intent getIntent(Context context, String imageName) {
        return ImageViewActivity.getIntent(context, imageName, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setModuleName(getString(R.string.module_detail));
        setBackButton();

        String imageName = getIntent().getStringExtra(ARG_IMAGE_NAME);
        String imageText = getIntent().getStringExtra(ARG_IMAGE_TEXT);

        // On recreation the fragment manager restores the fragment added earlier, so adding it
        // again would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.middlelayout,
                 PhotoStreamImageFragment.newInstance(imageName, imageText))
            .commit();
    }

    @Override
    public void onLeftActionButton1Click() {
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
