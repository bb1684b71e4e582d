/*
 * Shows a local PDF file full-screen inside the base activity's layout, with optional sharing and
 * a full-screen toggle. onCreate first reads the intent extras, then inflates the layout and
 * action buttons, looks up the PDF view and finally loads the file; each step depends on the one
 * before it. The full-screen button hides the top bar, and Back restores the bar before it allows
 * the activity to close. Page errors are reported to the user with the document title.
 */
package com.ralnevel.android.eventedge.materials;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.link.DefaultLinkHandler;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.util.FitPolicy;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.ModuleUtil;

import java.io.File;

public class PDFActivity extends BaseActivity implements
        OnPageChangeListener, OnPageErrorListener, OnLoadCompleteListener {
    private View view;
    private String filePath;
    private String docTitle;
    private PDFView pdfView;
    private String docId;
    /**
     * Used when the intent carries no "extra_feature_id"; it drives the module name and whether
     * sharing is offered.
     */
    int featureID = 11;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras must be read before init, because init uses featureID, and init must run before
        // findAllViews, because it inflates the view that holds the PDF view.
        handleIntentExtras();
        init();
        findAllViews();
        setValues();
    }

    /**
     * This method is used for getting material data from intent.
     */
    private void handleIntentExtras() {
        try {
            filePath = getIntent().getStringExtra("filePath");
            docTitle = getIntent().getStringExtra("extra_title");
            docId = getIntent().getStringExtra("materialid");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (getIntent().hasExtra("extra_feature_id"))
            featureID = getIntent().getIntExtra("extra_feature_id", 0);
    }

    private void init() {
        // The layout is inflated straight into the base activity's middle content area, and the
        // returned view is kept for the later lookup.
        view = inflater.inflate(R.layout.activity_pdf, getMiddleContent());
        setHomeButton();
        setModuleNameByFeature(featureID);
        setRightActionBtn1Resource(R.attr.ic_action_fullscreen, false, true);
        // The share button is added, and registered for a context menu, only when sharing is
        // enabled for this feature.
        if (CommonsDAO.isHasSharing(featureID)) {
            setRightActionBtn2Resource(R.attr.share, false, true);
            registerForContextMenu(getRightActionBtn2());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

    private void findAllViews() {
        pdfView = (PDFView) view.findViewById(R.id.pdfView);
    }

    private void setListeners() {
    }


    private void setValues() {
        // "extra_backLinkVisible" defaults to true, so a back button is shown unless the caller
        // asks for the home button.
        if (getIntent().getBooleanExtra("extra_backLinkVisible", true))
            setBackButton();
        else
            setHomeButton();
        // filePath must be non-null here, since new File(null) throws; a path that does not exist
        // returns silently and leaves the PDF view empty.
        File file = new File(filePath);
        if (!file.exists())
            return;
        pdfView.setBackgroundColor(Color.WHITE);
        // Horizontal swiping with page fling and FitPolicy.BOTH shows one whole page at a time,
        // starting at page 0; DefaultLinkHandler handles links inside the document.
        pdfView.fromFile(file)
                .swipeHorizontal(true)
                .defaultPage(0)
                .onPageChange(this)
                .enableAnnotationRendering(true)
                .enableAntialiasing(true)
                .onLoad(this)
                .scrollHandle(null)
                .spacing(0)
                .autoSpacing(false)
                .onPageError(this)
                .linkHandler(new DefaultLinkHandler(pdfView))
                .pageFitPolicy(FitPolicy.BOTH)
                .pageFling(true)
                .load();
    }


    @Override
    public void onRightActionButton1Click() {
        // Hides the top bar to give the PDF the whole screen; onBackPressed is the only place that
        // shows it again.
        topBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_up_out));
        topBar.setVisibility(View.GONE);
    }

    @Override
    public void onRightActionButton2Click() {
        // Shares the same local file that is being displayed.
        ModuleUtil.shareViaIntent(this, filePath);
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
    }

    @Override
    public void onLeftActionButton1Click() {
    }

    @Override
    public void onLeftActionButton2Click() {
    }

    @Override
    public void onPageError(int page, Throwable t) {
        // Any page that fails to render shows a message naming the document title instead of
        // closing the viewer.
        showMessage(this, getString(R.string.supported_application_not_found, docTitle));
    }

    @Override
    public void onBackPressed() {
        // The first Back press after going full screen only brings the top bar back; the next one
        // closes the activity.
        if (topBar.getVisibility() == View.GONE) {
            topBar.setVisibility(View.VISIBLE);
        } else
            super.onBackPressed();
    }

    @Override
    public void loadComplete(int nbPages) {

    }
}
