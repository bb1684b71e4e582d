/*
 * Shows one photo-stream image full screen in a zoomable view, with an optional caption panel that
 * fades in and out when the image is tapped. The image name and caption come in through the
 * arguments bundle built by newInstance; showImage turns the name into a URL and asks the shared
 * Volley ImageLoader for it. The listener built in the constructor then swaps between the scaled
 * bitmap and a retry button. Caption visibility is kept in isCaptionVisible, restored in
 * onCreateView and saved in onSaveInstanceState. init has to run after the view exists, because it
 * looks up every widget that showImage and the listener use.
 */
package com.ralnevel.android.eventedge.photostream;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.ScalingUtilities;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.ui.TouchImageView;

public class PhotoStreamImageFragment extends BaseFragment {

    private static final String ARG_IMAGE_NAME = "arg_image_name";
    private static final String ARG_IMAGE_TEXT = "arg_image_text";
    private final int ANIMATION_DURATION = 300;
    private ImageLoader.ImageContainer imageContainer;
    private ImageLoader.ImageListener backgroundImageListener;
    private TextView txt_caption;
    private ProgressBar progressBar;
    private Button btnTryAgain;
    private RelativeLayout captionLayout;
    private Animation anim_fade_in, anim_fade_out;
    private Boolean isCaptionVisible = true;

    public PhotoStreamImageFragment() {
        super();

        // Created once per fragment and reused for every load, including retries from the button.
        // It touches the views, so it is only useful once init has found them.
        backgroundImageListener = new ImageLoader.ImageListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorView(true);
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                // A null bitmap with no error is treated as a failure here, so the retry button
                // appears.
                if (container.getBitmap() == null) {
                    showErrorView(true);
                } else {
                    showErrorView(false);
                    imageView.setImageBitmap(ScalingUtilities.createScaledBitmap(container.getBitmap(), 800, 800, ScalingUtilities.ScalingLogic.FIT));
                }
            }
        };
    }

    public static PhotoStreamImageFragment newInstance(String imageName, String imageText) {
        PhotoStreamImageFragment photoStreamImageFragment = new PhotoStreamImageFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_IMAGE_NAME, imageName);
        // An empty caption is never stored, so later reads get null and TextUtils.isEmpty treats a
        // missing caption and an empty one alike.
        if (!TextUtils.isEmpty(imageText)) {
            bundle.putString(ARG_IMAGE_TEXT, imageText);
        }
        photoStreamImageFragment.setArguments(bundle);
        return photoStreamImageFragment;
    }

    public static PhotoStreamImageFragment newInstance(String imageName) {
        return newInstance(imageName, null);
    }

    public TouchImageView imageView;

    private static final String CAPTIONVISIBLE = "captionvisible";

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A fresh fragment starts with the caption shown; after recreation the saved flag is
        // restored, defaulting to false if the key is absent.
        if (savedInstanceState == null) {
            isCaptionVisible = true;
        } else {
            isCaptionVisible = savedInstanceState.getBoolean(CAPTIONVISIBLE);
        }
        return inflater.inflate(R.layout.photostream_image_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    /**
     * Applies the restored flag to the panel before any tap. showImage may still hide the panel
     * afterwards when there is no caption text.
     */
    private void setValues() {
        if (isCaptionVisible) {
            captionLayout.setVisibility(View.VISIBLE);
            captionLayout.startAnimation(anim_fade_in);
        } else {
            captionLayout.setVisibility(View.GONE);
            captionLayout.startAnimation(anim_fade_out);
        }

    }

    private void init() {

        anim_fade_in = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        anim_fade_in.setDuration(900);
        anim_fade_out = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        anim_fade_out.setDuration(900);
        // getView is non-null here because onActivityCreated runs after onCreateView has returned
        // the inflated layout.
        imageView = (TouchImageView) getView().findViewById(R.id.iv_photo);
        progressBar = (ProgressBar) getView().findViewById(R.id.ProgressBar1);
        btnTryAgain = (Button) getView().findViewById(R.id.btnTryAgain);
        txt_caption = (TextView) getView().findViewById(R.id.txt_caption);
        txt_caption.setMovementMethod(new ScrollingMovementMethod());
        captionLayout = (RelativeLayout) getView().findViewById(R.id.captionLayout);
        captionLayout.setBackgroundColor(getResources().getColor(R.color.photstream_gray));
        setValues();
        btnTryAgain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // While offline, a tap on retry does nothing; no message is shown.
                if (NetworkUtil.isOnline(getActivity())) {
                    showImage();
                }
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (getActivity() instanceof PhotoStreamDetailActivity) {
                    ((PhotoStreamDetailActivity) getActivity()).OnclickofImageview();
                }
                if (captionLayout != null) {
                    // The panel is only animated when a caption exists.
                    if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString(ARG_IMAGE_TEXT))) {
                        if (isCaptionVisible) {
                            captionLayout.setVisibility(View.GONE);
                            captionLayout.startAnimation(anim_fade_out);
                        } else {
                            captionLayout.setVisibility(View.VISIBLE);
                            captionLayout.startAnimation(anim_fade_in);
                        }
                    }
                }

                // The flag flips on every tap, even when there is no caption and the panel is left
                // alone.
                isCaptionVisible = !isCaptionVisible;

            }
        });

        showImage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putBoolean(CAPTIONVISIBLE, isCaptionVisible);
        super.onSaveInstanceState(outState);
    }

    private void showImage() {

        // A missing or empty name skips loading and goes straight to the error view.
        if (TextUtils.isEmpty(getArguments().getString(ARG_IMAGE_NAME)) == false) {
            String url = "";
            // Relative names are joined to the base URL and the photostream path, e.g. "a.jpg"
            // becomes EE_BASE_URL + url_photostream + "a.jpg". Names already starting with "http"
            // are used as they are.
            if (getArguments().getString(ARG_IMAGE_NAME).startsWith("http") == false) {
                url = UrlUtil.EE_BASE_URL + getString(R.string.url_photostream) + getArguments().getString(ARG_IMAGE_NAME);
            } else {
                url = getArguments().getString(ARG_IMAGE_NAME);
            }

            imageContainer = EventEdgeApplication.mImageLoader.get(url, backgroundImageListener);
            // A bitmap already in the container means the loader served it from its cache, so no
            // network check or spinner is needed.
            if (imageContainer.getBitmap() == null) {
                if (!NetworkUtil.isOnline(getActivity())) {
                    showMessage(getActivity(), R.string.err_msg_no_internet);
                    showErrorView(true);
                    return;
                }
                // These run after get has returned. They override the error view the listener
                // shows when Volley reports an immediate response that has no bitmap yet, leaving
                // the spinner up until the real response arrives.
                progressBar.setVisibility(View.VISIBLE);
                btnTryAgain.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(getArguments().getString(ARG_IMAGE_TEXT))) {
                txt_caption.setVisibility(View.VISIBLE);
                if (txt_caption != null) {
                    txt_caption.setVisibility(View.VISIBLE);
                    txt_caption.setText(getArguments().getString(ARG_IMAGE_TEXT));
                }

            } else {
                captionLayout.setVisibility(View.GONE);
            }

        } else {
            showErrorView(true);
        }

    }

    private void showErrorView(boolean show) {
        // The spinner is hidden in both cases, since this is only called once a load has finished
        // or failed.
        progressBar.setVisibility(View.GONE);

        if (show) {
            imageView.setVisibility(View.GONE);
            btnTryAgain.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            btnTryAgain.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Release the bitmap held by the ImageView
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }
    }

    public ImageView getImageView() {
        return imageView;
    }
}
