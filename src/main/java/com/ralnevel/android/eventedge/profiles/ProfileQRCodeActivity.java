/*
 * Shows the user's own connect PIN as a QR image and lets them swap contact details with another
 * attendee, either by scanning that person's QR code or by typing their code, depending on a
 * stored preference. onCreate builds the screen, picks the mode in setValues and starts a
 * repeating SyncUpdates task whose onStateChange callback opens a contact when a sync reports an
 * updated profile. A button press or a scan result starts ConnectViaCode, which calls the accounts
 * API off the main thread and then opens the contact, queues the request for later or shows the
 * server's error. myPin, loaded while the QR image is built, is what stops the user connecting to
 * themselves.
 */
package com.ralnevel.android.eventedge.profiles;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dispatcher.QueueDAO;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.qr.QRCodeScannerActivity;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.NotificationDAO;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.syncutility.SyncUpdates;

import java.util.Timer;

import org.json.JSONObject;

public class ProfileQRCodeActivity extends BaseActivity implements SyncUpdates.UpdateListener{

    /**
     * Request code passed to the scanner so that onActivityResult can tell its result apart from
     * others.
     */
    private static final int REQ_SCAN_QR = 10;
    private TextView btnScanQR;
    /**
     * True when the swap preference is anything but "C"; decides whether the button opens the
     * scanner or submits the typed code.
     */
    private boolean qrMode;
    private TextView txtQRInstruction;
    /**
     * Only assigned in code mode, so every use of it is guarded by a check that qrMode is false.
     */
    private EditText editEnterPIN;
    private ImageView imgQrCode;
    private TextView textMyPin;
    /**
     * Set by showMyQRCode; a null value, or one equal (ignoring case) to the entered or scanned
     * code, blocks the request.
     */
    private String myPin;
    private View progressBar;
    private View view;
    /**
     * Runs the periodic sync started in onCreate and is cancelled in onDestroy.
     */
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: init inflates view, findAllViews reads the widgets from it, and setValues
        // then uses those widgets.
        init();
        findAllViews();
        setValues();
        timer = new Timer();
        // Polls at once and then every 15,000 ms (15 seconds) at a fixed rate, with this activity
        // as the listener that receives onStateChange.
        timer.scheduleAtFixedRate(new SyncUpdates(this, this, true), 0, 15000);
    }

    private void init() {
        // The layout is inflated into the base activity's middle area; view is the root that all
        // later widget lookups use.
        view = inflater.inflate(R.layout.profile_qr_code, getMiddleContent());
        setBackButtonVisibility(true);
        setHomeButton();
    }

    private void findAllViews() {
        txtQRInstruction = (TextView) view.findViewById(R.id.txtQRInstruction);
        imgQrCode = (ImageView) view.findViewById(R.id.imgQrCode);
        textMyPin = (TextView) view.findViewById(R.id.textMyPin);
        btnScanQR = (TextView) view.findViewById(R.id.btnScanQR);
        progressBar = view.findViewById(R.id.progressBar);
        GraphicsUtil.setDefaultSelector(btnScanQR);
        btnScanQR.setTextColor(ThemeUtil.getInstance().getControllerTextColor());

        btnScanQR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A stored admin block stops both connect paths before any sync or network work
                // starts.
                boolean disallow = SharedPreferenceUtil.getBoolean("block_connection_admin", false);
                if (disallow) {
                    CommonUtil.showOKAlert(ProfileQRCodeActivity.this, getString(R.string.err_user_bolcked_by_admin));
                } else {
                    // Starts a one-off sync on the shared thread pool, with no listener, on every
                    // allowed press in either mode.
                    EventEdgeApplication.threadPool.execute(new SyncUpdates(ProfileQRCodeActivity.this, null, true));
                    if (qrMode) {
                        Intent intent = new Intent(ProfileQRCodeActivity.this, QRCodeScannerActivity.class);
                        startActivityForResult(intent, REQ_SCAN_QR);
                    } else {
                        // The trimmed input is checked in order: empty shows a field error, a
                        // missing own PIN or the user's own PIN shows the invalid-code message,
                        // and only then is the request sent with method "C".
                        String code = editEnterPIN.getText().toString().trim();
                        hideKeyBoard(editEnterPIN.getWindowToken());
                        if (TextUtils.isEmpty(code)) {
                            editEnterPIN.setError(getString(R.string.profile_connect_core_required));
                            editEnterPIN.requestFocus();
                        } else if (myPin == null || myPin.equalsIgnoreCase(editEnterPIN.getText().toString().trim())) {
                            showMessage(ProfileQRCodeActivity.this, R.string.error_profile_not_valid_code);
                        } else {
                            new ConnectViaCode().execute(code, "C");
                        }
                    }
                }
            }
        });
    }


    private void setValues() {
        // Any stored value other than "C", including the default "Q", selects QR mode.
        String swapMode = SharedPreferenceUtil.getString("my_contactswap_methods", "Q");
        if (swapMode.equals("C")) {
            setModuleName(R.string.module_profile_connect_via_code_title);
            editEnterPIN = (EditText) view.findViewById(R.id.editEnterCode);
            editEnterPIN.setVisibility(View.VISIBLE);
            editEnterPIN.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);


            view.findViewById(R.id.imgSnowshoe).setVisibility(View.GONE);

            btnScanQR.setText(R.string.profile_connect_enter_code);
            txtQRInstruction.setText(R.string.label_enter_code_mode);
            qrMode = false;
        } else {
            setModuleName(R.string.module_profile_connect_via_qr_code_title);
            qrMode = true;

            btnScanQR.setText(R.string.profile_connect_scan_qr);
            txtQRInstruction.setText(R.string.label_scan_my_qr_code_mode);
        }

        // Runs in both modes, since the user's own PIN and QR image are shown either way.
        showMyQRCode();
    }

    private void showMyQRCode() {
        myPin = ProfileDAO.getMyPin();
        // Without a PIN there is nothing to encode, so the PIN block is hidden, an error text
        // shown, and no encoding task starts.
        if (TextUtils.isEmpty(myPin)) {
            findViewById(R.id.layoutProfileYourPin).setVisibility(View.GONE);
            findViewById(R.id.textPinError).setVisibility(View.VISIBLE);
        } else {
            textMyPin.setText(myPin);
            findViewById(R.id.layoutProfileYourPin).setVisibility(View.VISIBLE);
            new AsyncTask<String, Void, Bitmap>() {
                int width;
                int height;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Screen size is read here, on the main thread, before encoding runs in the
                    // background.
                    width = DeviceUtil.getScreenWidth(ProfileQRCodeActivity.this);
                    height = DeviceUtil.getScreenHeight(ProfileQRCodeActivity.this);
                }

                @Override
                protected Bitmap doInBackground(String... params) {
                    // The image side is three quarters of the shorter screen side; for 1080 x 1920
                    // that is 1080 * 3 / 4 = 810 pixels, multiplied before dividing so integer
                    // division loses less.
                    int smallerDimension = width < height ? width : height;
                    smallerDimension = smallerDimension * 3 / 4;
                    QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(myPin,
                            null, "TEXT_TYPE",
                            BarcodeFormat.QR_CODE.toString(),
                            smallerDimension);
                    Bitmap bitmap = null;
                    try {
                        // On an encoding failure the stack trace is printed and null is returned,
                        // which onPostExecute turns into the error text.
                        bitmap = qrCodeEncoder.encodeAsBitmap();
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                    return bitmap;
                }

                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    // The spinner is hidden whether or not encoding produced an image.
                    progressBar.setVisibility(View.GONE);
                    if (bitmap != null) {
                        imgQrCode.setImageBitmap(bitmap);
                        imgQrCode.setVisibility(View.VISIBLE);
                        Animation animation = AnimationUtils.loadAnimation(ProfileQRCodeActivity.this, R.anim.fade);
                        imgQrCode.startAnimation(animation);
                    } else {
                        findViewById(R.id.textError).setVisibility(View.VISIBLE);
                    }
                }

            }.execute();
        }
    }

    @Override
    public void onLeftActionButton1Click() {
        onBackPressed();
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scanner result is handled; cancelled scans and other request codes do
        // nothing here.
        if (requestCode == REQ_SCAN_QR && resultCode == RESULT_OK) {
            String scanCode = data.getStringExtra("extra_scanned_code");
            // Refuses to connect when no own PIN is known or the scanned code is the user's own,
            // compared ignoring case.
            if (myPin == null || myPin.equalsIgnoreCase(scanCode)) {
                showMessage(this, R.string.error_profile_can_not_add_self);
            } else {
                new ConnectViaCode().execute(scanCode, "Q");
            }
        }
    }

    /**
     * Sends a connect request for params[0], the other person's code, with params[1] naming the
     * method, "C" for typed or "Q" for scanned, under the current profile id.
     */
    private class ConnectViaCode extends AsyncTask<String, Void, JSONObject> {
        /**
         * Written in doInBackground on a swap code and read in onPostExecute, which AsyncTask runs
         * after the background step returns.
         */
        String friendId = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getString(R.string.please_wait));
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = AccountsAPI.connectViaCode(params[0], params[1], EventEdgeApplication.PROFILE_ID);
            int responseCode = jsonObject.optInt("code");
            // Only these two response codes count as a completed swap; the other profile's id is
            // parsed from the response for use after the task ends.
            if (responseCode == 2053 || responseCode == 2017) {
                friendId = ProfileDAO.parseQrConnectResponse(jsonObject);
            } else if (responseCode == -1) {
                // no connection: queue the request to be sent later
                QueueDAO.addToQueue(ProfileQRCodeActivity.this, AccountsAPI.getConnectViaCodeRequest(params[0], params[1], EventEdgeApplication.PROFILE_ID), "acnt_my_connections", "connectionRequest");
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            super.onPostExecute(json);
            stopProgressDialog();
            int responseCode = json.optInt("code");
            // Three outcomes: offline clears the typed code and says the swap will happen later, a
            // swap code shows the result and closes the screen, and anything else shows the server
            // error in a snackbar.
            if (responseCode == -1) {
                if (!qrMode) {
                    editEnterPIN.setText("");
                }
                CommonUtil.showOKAlert(ProfileQRCodeActivity.this, getString(R.string.profile_connection_swap_later));
            } else if (responseCode == 2053 || responseCode == 2017) {
                onContactInfoSwaped(responseCode, friendId);
                finish();
            } else {
                ErrorsDAO.showSnackbarError(ProfileQRCodeActivity.this, view, json);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the periodic sync; a Timer thread keeps running after the activity is destroyed
        // unless cancelled.
        timer.cancel();
    }

    @Override
    public void onStateChange(int state, final String profileId) {
        // Only an update that names a profile is handled; it is reported with code 2053 like a
        // server swap, and posted through handler so the UI work runs on that handler's thread
        // rather than the sync's.
        if (state == SyncUpdates.STATE_UPDATED && profileId != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onContactInfoSwaped(2053, profileId);
                }
            });
        }
    }

    @Override
    public void onStateChange(int state) {

    }

    /**
     * The message is the stored error text for responseCode with "##attendee_name##" replaced by
     * the contact's name, or the default success text if none is stored. When profileId is present
     * the result is set to OK, that profile's notification visibility is changed and its detail
     * screen opened; exceptions there are only printed, so ConnectViaCode still calls finish
     * afterwards.
     */
    private void onContactInfoSwaped(int responseCode, String profileId) {

        String errorDesc = ErrorsDAO.getErrorMessage(ProfileQRCodeActivity.this, String.valueOf(responseCode), null);
        if (!TextUtils.isEmpty(errorDesc)) {
            errorDesc = errorDesc.replaceAll("##attendee_name##", ProfileDAO.getName(profileId));
        } else {
            errorDesc = getString(R.string.profile_connection_swap_success, ProfileDAO.getName(profileId));
        }

        CommonUtil.showToast(ProfileQRCodeActivity.this, errorDesc);

        try {
            if (!TextUtils.isEmpty(profileId)) {
                setResult(RESULT_OK);
                NotificationDAO.changeNotificationVisibility(profileId, "1");
                CommonsDAO.getFeatureIdFromProfileId(profileId);
                Intent intent = CommonsDAO.getDetailActivityIntent(this, profileId);
                startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
