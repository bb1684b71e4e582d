/*
 * Lists the materials linked to one item of one module and opens a material when its row is
 * tapped. The item id and module type come from the fragment arguments. onActivityCreated reads
 * them, finds the views, and then fills the list in that order. Each tap starts a DownloadFileTask
 * with this fragment as callback, and a successful open marks matching materials as downloaded and
 * rebuilds the rows. A storage-permission helper asks with request code 15001, and on grant the
 * last tapped material is downloaded again.
 */
package com.ralnevel.android.eventedge.materials;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.ui.CustomTextView;

import java.io.File;
import java.util.List;

/**
 * Fragment to show Connected Media list to user
 */
public class MaterialConnectedFragment extends BaseFragment implements DownloadFileTask.DownloadCallBack{
	
	/**
	 * Module type values read from the "module" argument and passed to the material query.
	 */
	public static final int ATTENDESS=0;
	public static final int SPEAKER=1;
	public static final int SCHEDULE=2;
	public static final int EXHIBITOR=3;

	/**
	 * Both stay 0 when their argument key is missing.
	 */
	private long id ;
	private int moduleType ;
	private LinearLayout infoLayout;
	private LinearLayout innerLayout;
	private View view;
	private CustomTextView txtTitle;
	private LayoutInflater inflater;
	private List<MaterialsVO> materialsList;

	/**
	 * Last tapped material, kept so the permission result can retry its download.
	 */
	private MaterialsVO materialVO;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for inflating list rows later in setMaterial.
		this.inflater=inflater;
		return inflater.inflate(R.layout.connected_media_content, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The order matters: the arguments must be read before the query, and innerLayout must
		// exist before setValues fills it.
		handleExtras();
		findAllViews();
		setValues();
	}

	private void handleExtras() {
		if(this.getArguments().containsKey("id")){
			id = getArguments().getLong("id");
		}
		if(this.getArguments().containsKey("module")){
			moduleType = getArguments().getInt("module");
		}

	}

	private void findAllViews() {
		view = getView();
		if (view != null) {
			infoLayout = (LinearLayout)view.findViewById(R.id.infolayout);
			txtTitle = (CustomTextView)view.findViewById(R.id.txt_title);
			// Rows go into this child layout, so removeAllViews clears only the material rows and
			// not the other children of infoLayout.
			innerLayout = new LinearLayout(getActivity());
			innerLayout.setOrientation(LinearLayout.VERTICAL);
			infoLayout.addView(innerLayout);
		}
	}

	private void setValues() {
		view = getView();
		if (view != null) {
			setMaterial(id,moduleType);
		}
	}

	/**
	 * Rebuilds the rows from a fresh query. When the list is null or empty nothing is cleared, so
	 * earlier rows and the title stay as they were.
	 */
	public void setMaterial(long id ,int moduleType){
		materialsList = MaterialsDAO.getMaterialListForModule(id,moduleType);
		if(materialsList != null &&  materialsList.size() > 0){
			innerLayout.removeAllViews();
			txtTitle.setVisibility(View.VISIBLE);
			// module name of the materials feature
			txtTitle.setText(CommonsDAO.getModuleNameByFeature(11));
			for ( int i = 0; i < materialsList.size(); i++) {
				final MaterialsVO list1 = materialsList.get(i);
				
				final View view = inflater.inflate(R.layout.info_iconable_item, null);
							
				final TextView tv = (TextView)view.findViewById(R.id.txt_title);
				
				final ImageView iconIV = (ImageView)view.findViewById(R.id.icon);
				
				tv.setText(list1.getTitle());
				// A download status of 1 shows the green document icon, and any other value shows
				// the default icon.
				if(list1.getDownloadStatus() == 1){
					iconIV.setImageResource(R.drawable.document_name_green);
				}else {
					iconIV.setImageResource(R.drawable.material_icon);
				}
				
				// The row's tag carries its material to the click listener, which stores it in
				// materialVO.
				view.setTag(list1);

				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						materialVO = (MaterialsVO) v.getTag();
						// A new task is needed per tap because an AsyncTask can run only once; the
						// long id selects the material branch.
						new DownloadFileTask(getActivity(), MaterialConnectedFragment.this).exe(materialVO.getMaterial_id());
					}
				});

				innerLayout.addView(view);
			}
		}
		
	}

	/**
	 * Returns whether storage access is already granted. If not, it either shows a rationale
	 * dialog whose OK button asks for permission, or asks directly; both answers arrive in
	 * onRequestPermissionsResult with code 15001.
	 */
	private boolean assertStoragePermission() {
		final FragmentActivity activity = getActivity();
		boolean granted = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED;

		if (granted) {
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.permission_required_title)
					.setMessage(R.string.material_storage_permission_required_rationale)
					.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 15001);
						}
					})
					.setCancelable(false)
					.create()
					.show();
		} else {
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 15001);
		}

		return granted;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 15001:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (materialVO != null) {
						new DownloadFileTask(getActivity(), this).exe(materialVO.getMaterial_id());
					}
				} else {
					// If a rationale should still be shown, a short message is enough. Otherwise a
					// dialog explains how to grant the permission by hand.
					if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						showMessage(getActivity(), R.string.material_storage_permission_denied_simple_msg);
					} else {
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.material_storage_permission_denied_title)
								.setMessage(getString(R.string.material_storage_permission_denied_message) +
										getString(R.string.permission_grant_howto_hint, getString(R.string.app_name)))
								.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.setCancelable(false)
								.create()
								.show();
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Marks every listed material whose file name equals the opened file's name, for example
	 * "guide.pdf", and then rebuilds the rows so the icons update. The rebuild also runs when the
	 * name is null.
	 */
	private void updateStatus(String fileName) {
		if (fileName != null) {
			if (materialsList != null) {
				for (int i = 0; i < materialsList.size(); i++) {
					MaterialsVO modImpl = materialsList.get(i);
					if (fileName.equals(modImpl.getFile())) {
						MaterialsDAO.changeDownloadStatus(""+modImpl.getMaterial_id());
					}
				}
			}
		}
		
		setMaterial(id,moduleType);
	}

	@Override
	public void onDownload(boolean inCaseOfSCCDontShow, File pFile) {
		if(inCaseOfSCCDontShow) {
			updateStatus(pFile.getName());
		}
	}


}
