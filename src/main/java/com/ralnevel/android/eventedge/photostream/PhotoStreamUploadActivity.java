/*
 * Lets the user pick a photo, add a title and start uploading it to the photo stream. Picking and
 * previewing are handed to a ChoosePhotoFragment, found again by its tag, which reports back
 * through onImageSelect with a bitmap and a path. Save starts an UploadPhotoTask with that path
 * and the trimmed title. It then returns RESULT_OK with the path at once, without waiting for the
 * upload.
 */
package com.ralnevel.android.eventedge.photostream;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.messageboard.ChoosePhotoFragment;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.Constants;

import java.io.File;

public class PhotoStreamUploadActivity extends BaseActivity implements
		ChoosePhotoFragment.OnPhotoChooseListener {

	private UploadPhotoTask taskUpload;
	private ImageView image;
	private EditText editTitle;
	private View view;
	/**
	 * Null until onImageSelect runs; save is refused while it is null or empty.
	 */
	private String path;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
		setViews();
	}

	private void init() {

		// Inflates straight into the base activity's middle area; setViews later looks up widgets
		// inside this view, so init must run first.
		view = LayoutInflater.from(this).inflate(R.layout.photostream_upload,
				getMiddleContent());

		setLeftActionBtn1Resource(R.drawable.cancel, R.drawable.cancel_black);
		setRightActionBtn1Resource(R.drawable.save, R.drawable.save_black);
		setModuleNameByFeature(32);
		int selSize = getResources().getDimensionPixelSize(
				R.dimen.picture_upload_preview_size);
		ChoosePhotoFragment fragment = ChoosePhotoFragment.getInstance(
				Constants.UploadImage.mDstWidth, Constants.UploadImage.mDstHeight, selSize, selSize);

		// The tag here must match the one getChoosePhotoFragment searches for.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.choosePhotoFragment, fragment, "ChoosePhotoFragment").commit();

	}

	private ChoosePhotoFragment getChoosePhotoFragment() {
		return (ChoosePhotoFragment) getSupportFragmentManager()
				.findFragmentByTag("ChoosePhotoFragment");
	}

	private void setViews() {
		image = (ImageView) view.findViewById(R.id.img);
		editTitle = (EditText) view.findViewById(R.id.editTitle);

		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChoosePhotoFragment fragment = getChoosePhotoFragment();
				if (fragment != null) {
					fragment.chooseNewPhoto(PhotoStreamUploadActivity.this);
				}
			}
		});

	}


	private void uploadFile(String title) {
		File file = new File(path);
		taskUpload = new UploadPhotoTask(
				PhotoStreamUploadActivity.this, file, title);
		// The task runs on after the activity finishes; its completion is reported by the
		// broadcast it sends, not by this activity.
		taskUpload.execute();
		Intent intent = new Intent();
		intent.putExtra("path", path);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onLeftActionButton1Click() {
		finish();
	}

	@Override
	public void onRightActionButton1Click() {
		if (path != null && path.length() > 0) {

			uploadFile(editTitle.getText().toString().trim());
		} else {
			showMessage(this, R.string.photo_empty);
		}
	}

	@Override
	public void onImageSelect(Bitmap bitmap, String uri) {
		image.setImageBitmap(bitmap);
		// The latest choice replaces any earlier one, both in the preview and in the path sent on
		// save.
		path = uri;
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onRightActionButton2Click() {
	}

}
