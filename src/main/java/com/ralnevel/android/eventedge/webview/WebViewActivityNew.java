/*
 * Shows web content in a WebView, either a remote URL or an HTML fragment passed in the launching
 * intent, which is wrapped in a page head that declares the app's asset fonts. The static
 * getIntent factories build the intent extras. onCreate reads those extras and configures the
 * WebView with a chrome client for progress, a download listener and a client that routes links,
 * then loads the content and wires the reload, back and forward buttons. When the page starts a
 * file download, the URL and mime type are saved and storage permission is checked. The download
 * then runs through DownloadFileTask, either at once or after onRequestPermissionsResult, and the
 * activity finishes in onDownload once the task reports back.
 */
package com.ralnevel.android.eventedge.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.materials.DownloadFileTask;
import com.ralnevel.android.eventedge.materials.MaterialsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.ui.CustomImageButton;

import java.io.File;

public class WebViewActivityNew extends BaseActivity implements DownloadFileTask.DownloadCallBack, View.OnClickListener {
    private static String str_font_bold;
    private static String str_font_regular_italic;
    private static String str_font_light;
    private static String str_font_light_italic;
    private static String str_font_regular;
    private static String str_font_medium;
    public static final String EXTRA_REDIRECT_ON_SAME_SCREEN = "extra_finish_on_redirect";
    private static final String EXTRA_HTML = "extra_html";
    public static final String MAP_URL = "https://www.google.com/maps?q=";
    private ProgressBar progressBar = null;
    private String url = null;
    private WebView webview;
    /**
     * Set only from the EXTRA_HTML extra; when non-empty, loadPage renders it instead of loading
     * url.
     */
    private String html; //contains html tags
    private String htmlHead; //contains html font imports in head tag
    /**
     * isHtml is true whenever the EXTRA_HTML key is present. hasTitle is true when a title extra
     * was supplied, and it stops page titles from replacing that title in onPageStarted and
     * onPageFinished.
     */
    private boolean isHtml, hasTitle;
    private View view;
    private LayoutInflater inflater;
    private View errorLayout;
    private CustomImageButton btnReload, btnForward, btnPrevious;
    private View progressLayout;
    private boolean redirectOnSameScreen; //flag to decide whether we need to open another activity or open url on same view

    /**
     * The url is passed through CommonUtil.getSecureUrl before it is stored. The title and html
     * extras are added only when non-empty, so an empty html string never reaches onCreate and
     * never makes the screen a static-HTML one.
     */
    public static Intent getIntent(Context context, String url, String html, String moduleName, boolean isBack) {
        Intent intent = new Intent(context, WebViewActivityNew.class);
        intent.putExtra("extra_url", CommonUtil.getSecureUrl(url));
        intent.putExtra("extra_backLinkVisible", isBack);
        if (!TextUtils.isEmpty(moduleName))
            intent.putExtra("extra_title", moduleName);
        if (!TextUtils.isEmpty(html))
            intent.putExtra(EXTRA_HTML, html);
        return intent;
    }

    public static Intent getIntent(Context context, String url, String moduleName, boolean isBack) {
        return getIntent(context, url, null, moduleName, isBack);
    }

    /**
     * Unlike the other factories, this one always stores extra_shareText, even when it is null.
     * For example, getIntent(ctx, url, name, true, true) passes a null message, so the share click
     * in onClick sees hasExtra as true, reads null and falls back to an empty string rather than
     * the social settings text.
     */
    public static Intent getIntent(Context context, String url, String html, String moduleName, boolean isBack, boolean isShare, String shareMsg) {
        Intent intent = new Intent(context, WebViewActivityNew.class);
        intent.putExtra("extra_url", CommonUtil.getSecureUrl(url));
        intent.putExtra("extra_backLinkVisible", isBack);
        intent.putExtra("extra_shareVisible", isShare);
        intent.putExtra("extra_shareText", shareMsg);
        if (!TextUtils.isEmpty(moduleName))
            intent.putExtra("extra_title", moduleName);
        if (!TextUtils.isEmpty(html))
            intent.putExtra(EXTRA_HTML, html);
        return intent;
    }

    public static Intent getIntent(Context context, String url, String moduleName, boolean isBack, boolean isShare) {
        return getIntent(context, url, null, moduleName, isBack, isShare, null);
    }

    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" }) @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        // The layout is inflated into the base activity's middle container, so later view lookups
        // go through this returned view or through findViewById.
        view = inflater.inflate(R.layout.webview_new, getMiddleContent()); //inflate web xml at activity base
        // Must run before loadPage, because loadPage prefixes htmlHead to any static HTML.
        getFonts();

        Bundle i = getIntent().getExtras();
        if (i != null) {
            url = i.getString("extra_url");
            // The URL is secured again here, because callers may build the intent without these
            // factories.
            url = CommonUtil.getSecureUrl(url);
            if (i.containsKey(EXTRA_HTML)) {
                isHtml = true;
                html = i.getString(EXTRA_HTML);
            }
            if (i.getBoolean("extra_backLinkVisible", false)) {
                setBackButton(); // set back button visible if intent holds any extra value
            }
            if (i.getBoolean("extra_shareVisible", false)) {
                // Shows the toolbar share button, whose click is handled by the img_right_1 case
                // in onClick.
                setRightActionBtn1Resource(R.attr.share, false, true);
            }
            
            if(i.containsKey(EXTRA_REDIRECT_ON_SAME_SCREEN)){
                // Read only when present; callers that want links in static HTML to open in this
                // same WebView must add this extra themselves.
                redirectOnSameScreen = i.getBoolean(EXTRA_REDIRECT_ON_SAME_SCREEN);
            }

            setHomeButton();
            String name = i.getString("extra_title"); //set dynamic module name to toolbar
            if (!TextUtils.isEmpty(name)) {
                hasTitle = true; //dont set title dynamically
                setModuleName(name);
            } else setModuleName(R.string.module_web_title);

        } else {
            Toast.makeText(this, R.string.no_data_available, Toast.LENGTH_LONG).show();
            finish(); //data needed for this screen is missing
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setIndeterminate(true); //initially progressBar progress is set to "Indeterminate" (progress bar is animate freely)

        webview = (WebView) view.findViewById(R.id.webview);

        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        // Together with wide viewport, overview mode zooms a wide page out to fit the screen
        // width, while built-in zoom still allows pinching.
        settings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= 11) {
            // Keeps pinch zoom but hides the on-screen zoom buttons; the SDK checks on this and
            // the next settings gate calls to APIs that older platforms lack.
            settings.setDisplayZoomControls(false);
        }

        if(Build.VERSION.SDK_INT > 8) {
            settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        }

        if(Build.VERSION.SDK_INT >= 21) {
            // Compatibility mode lets HTTPS pages load some HTTP sub-resources that the stricter
            // default would block.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                if (progressBar.getVisibility() == View.GONE) {// change visibility of progress bar if progress is found.
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(progress); //dynamically update progressBar with web progress received

                // Switching to determinate happens once, after progress passes 10. At that point
                // the full-screen progress layout is hidden, unless a file download has taken over
                // the screen. progressLayout is assigned later in onCreate, but these callbacks
                // fire only after loading starts.
                if(progressBar.isIndeterminate() && progress > 10){//Change the progress to determinate once some progress is made
                    progressBar.setIndeterminate(false);
                    if(!fileDownloadInProgress && progressLayout.getVisibility() == View.VISIBLE) progressLayout.setVisibility(View.GONE);
                }

                // A finished page hides the thin bar; the next load shows it again through the
                // GONE check above.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);//hide progressBar once page is loaded and update button states
                    updateNavigationButtons();
                }
                super.onProgressChanged(view, progress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Returning true reports the dialog as handled, so no JavaScript alert is shown on
                // an activity that is closing; the same guard is used for prompts and confirms
                // below.
                if (isFinishing()) {
                    return true;
                }
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                if (isFinishing()) {
                    return true;
                }
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                if (isFinishing()) {
                    return true;
                }
                return super.onJsConfirm(view, url, message, result);
            }
        });

        // Download linked files as materials once storage permission is granted.
        webview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Both values are kept in fields because, when permission must first be requested,
                // openMaterial is called later from onRequestPermissionsResult, which has no
                // access to these parameters.
                mimeTypeForMaterial = mimeType;
                urlForMaterial = url;
                // Without a mime type there is nothing to download.
                if (TextUtils.isEmpty(mimeTypeForMaterial)) {
                    return;
                }

                // Returns true only when permission is already granted; otherwise a request is
                // started and the download resumes in onRequestPermissionsResult.
                if (assertStoragePermission()){
                    openMaterial(mimeType);
                }
            }
        });

        webview.setWebViewClient(new WebViewClient() {
            @Override // whenever an url is clicked on webView
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // For web links, returning false lets the WebView load the link itself. In a
                // static-HTML screen that does not redirect on the same screen, the link opens a
                // new instance of this activity with a back button, and true stops this WebView
                // from loading it.
                if (url.startsWith("http://") || url.startsWith("https://")) {//check static html case then load webview and if link has clicked then redirect to web intent activity
                    if (isHtml && !redirectOnSameScreen) {
                        startActivity(WebViewActivityNew.getIntent(WebViewActivityNew.this, url, getModuleName(), true));
                        return true;
                    } else
                        return false; //return false if its not a static html
                }

                // Other schemes, such as mailto: or tel:, go to whatever app handles ACTION_VIEW.
                // If none can, the exception is swallowed, and true is returned either way so the
                // WebView never tries to load them.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (Exception ignored) {}

                return true;
            }

            @Override //for changing button states and also to handle links visibility
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                updateNavigationButtons();

                // For a remote page with no fixed title, the toolbar shows the page title. It is
                // set again in onPageFinished, because the title may not be known yet when the
                // page starts.
                if (!isHtml && !hasTitle) setModuleName(webview.getTitle());
            }

            @Override //for changing title of toolbar of html
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (!isHtml && !hasTitle) setModuleName(webview.getTitle()); //for normal url load
            }
        });

        //initialize buttons and its listener
        btnReload = (CustomImageButton) findViewById(R.id.btnReload);
        btnForward = (CustomImageButton) findViewById(R.id.btnForward);
        // CustomImageButton instances are looked up from the activity; all three buttons share
        // this activity as their listener, and onClick dispatches on the view id.
        btnPrevious = (CustomImageButton) findViewById(R.id.btnPrevious);
        btnReload.setOnClickListener(this);
        btnForward.setOnClickListener(this);
        btnPrevious.setOnClickListener(this);

        //for initial load
        btnReload.setEnabled(false);
        btnForward.setEnabled(false);
        btnPrevious.setEnabled(false);

        //initialize progress layout
        progressLayout = findViewById(R.id.progressLayout);
        // Stays visible until the first progress above 10, an error or a download changes it.
        progressLayout.setVisibility(View.VISIBLE);

        //initialize errorLayout
        errorLayout = findViewById(R.id.error);

        //dont check if is Html
        if (!isHtml) {
            // The offline check applies only to remote URLs, since static HTML is rendered from
            // the intent and needs no network.
            if (!NetworkUtil.isOnline(this)) {
                gotoError();
            } else {
                loadPage();
            }
        } else 
            loadPage();

        if (isHtml) { //static html so no need of displaying other utilities
            // With static HTML, the navigation buttons and their shadow are hidden, so back and
            // forward are available only when links load in place.
            findViewById(R.id.bottomLayout).setVisibility(View.GONE); //toolbar buttons and
            findViewById(R.id.shadow).setVisibility(View.GONE); //toolbar shadow
        }
    }
    
    private void getFonts() {
        //getting fonts file name stored in resources 
        str_font_bold = getString(R.string.font_bold);
        str_font_regular_italic = getString(R.string.font_regular_italic);
        str_font_light = getString(R.string.font_light);
        str_font_light_italic = getString(R.string.font_light_italic);
        str_font_regular = getString(R.string.font_regular);
        str_font_medium = getString(R.string.font_medium);

        /* Prepare the html header in which the fonts are declared from the asset files,
        * each font family named after its file name without extension. */
        htmlHead = "<html><head><meta name='viewport' content='width=device-width; initial-scale=1.0; user-scalable=1;'/>" +
                "<style type='text/css'>a {color:#ff0000 important;} " +
                "@font-face { font-family: '" + str_font_bold.replaceFirst("[.][^.]+$", "") + "'; src: url('file:///android_asset/" + str_font_bold + "');} " +
                "@font-face { font-family: '" + str_font_regular_italic.replaceFirst("[.][^.]+$", "") + "'; src: url('file:///android_asset/" + str_font_regular_italic + "');} " +
                "@font-face { font-family: '" + str_font_light.replaceFirst("[.][^.]+$", "") + "'; src: url('file:///android_asset/" + str_font_light + "');} " +
                "@font-face { font-family: '" + str_font_light_italic.replaceFirst("[.][^.]+$", "") + "'; src: url('file:///android_asset/" + str_font_light_italic + "');} " +
                "@font-face { font-family: '" + str_font_regular.replaceFirst("[.][^.]+$", "") + "'; src: url('file:///android_asset/" + str_font_regular + "');} " +
                "@font-face { font-family: '" + str_font_medium.replaceFirst("[.][^.]+$", "") + "'; src: url('file:///android_asset/" + str_font_medium + "');} " +
                "</style></head><body>";
    }


    private void loadPage() {
        // The static HTML is placed between htmlHead, which opens html, head and body, and the
        // closing body and html tags.
        if (!TextUtils.isEmpty(html)) { //if html then pass html content to webview
            String page = htmlHead +
                    html +
                    "</body></html>";

            if (TextUtils.isEmpty(url)) url = "file:///android_asset/"; //added to allow fonts linking for html
            webview.loadDataWithBaseURL(url, page, "text/html", "UTF-8", null);

        } else
            webview.loadUrl(url);
    }

    private void gotoError() {
        // Hiding the progress layout and enabling reload leaves the user one way out: the
        // btnReload case in onClick hides this layout and tries again.
        errorLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        btnReload.setEnabled(true);//allowing the reload button to be pressed when error layout is shown
    }

    private void updateNavigationButtons() {
        // A WebView with no URL yet, or only about:blank, has nothing to reload or navigate, so
        // all three buttons are disabled.
        if(!TextUtils.isEmpty(webview.getUrl()) && !webview.getUrl().equals("about:blank")) {
            btnReload.setEnabled(true);
            btnPrevious.setEnabled(webview.canGoBack());
            btnForward.setEnabled(webview.canGoForward());
        } else {
            btnReload.setEnabled(false);
            btnForward.setEnabled(false);
            btnPrevious.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loading is stopped and any running download is cancelled, so neither calls back into a
        // destroyed activity.
        webview.stopLoading();
        if (downloadFileTask != null) {
            downloadFileTask.cancel(true);
        }
    }

    // Handle the webView when you get to see another activity
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // WebView.onPause is called by reflection, so if the lookup fails on some platform the
            // exception is swallowed and the activity still pauses; onResume below mirrors this.
            Class.forName("android.webkit.WebView").getMethod("onPause")
                    .invoke(webview); // pause the webView
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            Class.forName("android.webkit.WebView").getMethod("onResume")
                    .invoke(webview);//resume the webView
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's back/forward history into the same bundle the activity state goes
        // into.
        webview.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDownload(boolean status, File localResourcePath) {
        // The activity closes once the task calls back, whatever the status, and the task
        // reference is dropped.
        finish();
        downloadFileTask = null;
    }

    private void goBack() {
        if (webview.canGoBack()) {
            webview.goBack();
            updateNavigationButtons();
        }
        // For static HTML, reaching the start of history reloads the original HTML, so returning
        // from in-place links always ends on the intent's content.
        if (isHtml && !webview.canGoBack())//if no back page found then load page again (for html)
            loadPage();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPrevious:
                goBack();
                break;

            case R.id.btnForward:
                if (webview.canGoForward()) {
                    webview.goForward();
                    updateNavigationButtons();
                }
                break;
            case R.id.btnReload:
                if(errorLayout.getVisibility() == View.VISIBLE) errorLayout.setVisibility(View.GONE);
                if(NetworkUtil.isOnline(this)) {
                    // An empty WebView URL means the first load never happened, for example
                    // because the device was offline in onCreate. In that case the full load goes
                    // through loadPage, because reload would have nothing to repeat.
                    if(TextUtils.isEmpty(webview.getUrl())) {//nothing loaded yet, so load the page from scratch
                        progressLayout.setVisibility(View.VISIBLE);
                        loadPage();
                    }
                    else webview.reload();
                } else
                    gotoError();
                break;
            case R.id.img_right_1: {
                String msg;
                // The message comes from extra_shareText when that key exists, otherwise from the
                // event's Twitter post term in SocialSettings. A null from either source becomes
                // an empty string before the post screen opens.
                if (getIntent() != null) {
                    if (getIntent().hasExtra("extra_shareText")) {
                        msg = getIntent().getStringExtra("extra_shareText");
                    } else {
                        msg = SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID);
                    }
                } else {
                    msg = SocialSettings.getString(Constants.TWITTER_POST_TERM, EventEdgeApplication.EVENT_ID);
                }
                if(msg == null) {
                    msg = "";
                }
                // The post screen receives the share flag, the New action and the prepared message
                // through this bundle.
                Bundle args = new Bundle();
                args.putBoolean("extra_shareVisible", true);
                args.putSerializable("extra_action", SocialStreamAdapter.Action.New);
                args.putString("arg_message", msg);
                Intent socialIntent = SocialStreamPostActivity.getSocialShareIntent(WebViewActivityNew.this, args);
                startActivity(socialIntent);
                break;
            }
        }
    }

    @Override
    public AssetManager getAssets() {
        // Returns the asset manager from the activity's own resources instead of the default
        // context lookup.
        return getResources().getAssets();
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

    /**
     * Written by the download listener, then read by openMaterial, either directly or through
     * onRequestPermissionsResult.
     */
    private String mimeTypeForMaterial;
    private String urlForMaterial;
    protected DownloadFileTask downloadFileTask;
    /**
     * While true, onProgressChanged leaves the progress layout visible, so the page load does not
     * hide the download screen.
     */
    protected boolean fileDownloadInProgress;

    private boolean assertStoragePermission(){
        boolean granted = false;
        // If permission is already granted the method returns true. Otherwise it returns false and
        // starts a request under code 15001, showing the rationale dialog first when the system
        // asks for one.
        final int request = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (request != PackageManager.PERMISSION_GRANTED){
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                new AlertDialog.Builder(this)
                        .setTitle(R.string.permission_required_title)
                        .setMessage(R.string.material_storage_permission_required_rationale)
                        .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(WebViewActivityNew.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 15001);
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }else{
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 15001);
            }
        }else{
            granted = true;
        }
        return granted;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode){
            case 15001: // storage permission request for material download
                // An empty grantResults array counts as a denial, as it does when a request is
                // interrupted. A grant resumes the download with the mime type saved by the
                // download listener.
                if(grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    openMaterial(mimeTypeForMaterial);
                }else{
                    // After a denial, false here means the system will no longer ask, so the
                    // dialog points the user to the system settings. Otherwise a short message is
                    // shown and the request can be repeated by a later download.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.material_storage_permission_denied_title)
                                .setMessage(getString(R.string.material_storage_permission_denied_message) + getString(R.string.permission_grant_howto_hint, getString(uk.co.senab.photoview.R.string.app_name)))
                                .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) { /* do nothing intended */ }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }else{
                        showMessage(this, R.string.material_storage_permission_denied_simple_msg);
                    }
                }
        }
    }

    private void openMaterial(String mimeType){
        // The WebView is hidden and the progress layout shown, and the flag keeps
        // onProgressChanged from hiding that layout during the download.
        fileDownloadInProgress = true;
        progressLayout.setVisibility(View.VISIBLE);
        webview.setVisibility(View.GONE);
        // The mime type is stored under the decimal string of the URL's hashCode, which may be
        // negative, such as "-1402931"; the download side can then look it up from the same URL.
        MaterialsDAO.setLocalFileNameByUrlHash(String.valueOf(urlForMaterial.hashCode()), mimeType); //store the mime type of the file to be downloaded under the url hash
        // The task reuses this screen's back-link flag and is started with the module name and
        // false.
        downloadFileTask = new DownloadFileTask(this, this, getIntent().getExtras().getBoolean("extra_backLinkVisible", false));
        downloadFileTask.exe(urlForMaterial, getModuleName(), false);
    }
}
