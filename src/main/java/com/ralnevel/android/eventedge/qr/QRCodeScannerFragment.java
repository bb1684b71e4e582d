/*
 * Shows a full-screen ZXingScannerView and reads badge codes. The camera starts in onResume when
 * CAMERA is granted; otherwise the permission is asked once per fragment instance and a grant
 * starts the camera from onRequestPermissionsResult. onPause stops it. Each decoded text is looked
 * up as a profile code: an unknown code or the user's own badge gives an error toast, any other is
 * passed to AccountsAPI.setQRInfo with a saved toast, and the preview is then resumed for the next
 * scan.
 */
package com.ralnevel.android.eventedge.qr;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.Result;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.ProfileDAO;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Lead capture: scans attendee badges (their profile PIN as QR code) and queues each valid scan
 * for the server; the scanner keeps running for the next badge.
 */
public class QRCodeScannerFragment extends Fragment implements ZXingScannerView.ResultHandler {

	private static final int REQUEST_CAMERA_PERMISSION = 1502;

	private ZXingScannerView scannerView;

	/**
	 * Keeps a denied user from being asked again on every resume, as onResume runs again after the
	 * permission dialog closes.
	 */
	private boolean permissionRequested;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		scannerView = new ZXingScannerView(getActivity());
		return scannerView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			callResumeCamera();
		} else if (!permissionRequested) {
			permissionRequested = true;
			requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		callStopCamera();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			callResumeCamera();
		}
	}

	public void callResumeCamera() {
		// The permission is checked again since this method is public and may be called before it
		// is granted.
		if (scannerView != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED) {
			scannerView.setResultHandler(this);
			scannerView.startCamera();
		}
	}

	public void callStopCamera() {
		if (scannerView != null) {
			scannerView.stopCamera();
		}
	}

	@Override
	public void handleResult(Result result) {
		// A null text becomes "", which goes through the same lookup.
		String code = result.getText() == null ? "" : result.getText().trim();
		int profileId = ProfileDAO.getProflieInfoFORCode(code);
		// -1 means no profile has this code; matching PROFILE_ID rejects scanning the user's own
		// badge.
		if (profileId == -1 || String.valueOf(profileId).equals(EventEdgeApplication.PROFILE_ID)) {
			Toast.makeText(getActivity(), R.string.err_msg_qr_not_valid1, Toast.LENGTH_SHORT).show();
		} else {
			try {
				// A failure here is only printed, and the saved toast below it is skipped.
				AccountsAPI.setQRInfo(getActivity(), String.valueOf(profileId), code, null);
				Toast.makeText(getActivity(), getString(R.string.qr_scan_saved, ProfileDAO.getName(String.valueOf(profileId))),
						Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The scanner stops delivering after a result until the preview is resumed, so this runs
		// for valid and invalid codes alike.
		scannerView.resumeCameraPreview(this);
	}
}
