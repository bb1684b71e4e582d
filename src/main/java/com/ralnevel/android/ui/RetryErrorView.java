/*
 * Shows an error message and image with a retry button, all inflated from a layout into this view.
 * The show methods set the text and image and then make the view visible. hideError removes the
 * view from layout, and the retry listener is attached directly to the button.
 */
package com.ralnevel.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.GraphicsUtil;

public class RetryErrorView extends LinearLayout{

    private View btnRetry;
    private TextView txtError;
    private ImageView imgView;
    public RetryErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RetryErrorView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.retry_error_view, this);
        btnRetry = view.findViewById(R.id.btnRetry);
        txtError = (TextView) view.findViewById(R.id.txtError);
        imgView = (ImageView) view.findViewById(R.id.img_blank);

        // Applies a selector with this translucent color to the retry button through GraphicsUtil.
        GraphicsUtil.setSelector(btnRetry, Color.parseColor("#AAEFEFEF"));
    }

    public void showOfflineError() {
        txtError.setText(R.string.err_msg_no_internet);
        imgView.setImageResource(R.drawable.ic_offline);
        setVisibility(View.VISIBLE);
    }

    public void hideError() {
        // GONE, unlike INVISIBLE, also frees the space the view took in its parent.
        setVisibility(View.GONE);
    }

    public void showError(int imgRes, String errMsg) {
        txtError.setText(errMsg);
        imgView.setImageResource(imgRes);
        setVisibility(View.VISIBLE);
    }

    public void showError(int imgRes, int txtResource) {
        txtError.setText(txtResource);
        imgView.setImageResource(imgRes);
        setVisibility(View.VISIBLE);
    }

    /**
     * Replaces any listener set earlier; the button has no listener until this is called.
     */
    public void setOnRetryListener(View.OnClickListener listener) {
        btnRetry.setOnClickListener(listener);
    }
}
