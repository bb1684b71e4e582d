/*
 * Screen for creating or editing a user group. With a group id in the intent, MembersTask fills
 * addedMembers from the server; picking members in MemberListActivity replaces selectedMembers,
 * and each change hands both lists to SelectedMemberListFragment through reloadMembers. Saving
 * merges the two lists into one comma separated string and sends it with SaveTask, which finishes
 * with RESULT_OK on code 200 and otherwise shows the server's error.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.mic2015.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates a user group, or edits one (extras GROUPID, GROUP_NAME): name and members.
 * "Added" members are those already in the group, "selected" those picked in MemberListActivity.
 */
public class AddUserGroupActivity extends BaseActivity {

	public static final String SELECTED_MEMBERS = "selected_members";
	public static final String ADDED_MEMBERS = "added_members";
	public static final String GROUPID = "group_id";
	public static final String GROUP_NAME = "group_name";
	public static final String isFromUserGroup = "is_from_user_group";
	/**
	 * Request code that onActivityResult checks to recognize the member picker's result.
	 */
	private static final int REQ_MEMBERS = 200;

	private EditText editName;
	private TextView txtCount;
	private String groupId;
	/**
	 * onActivityResult replaces this list object rather than filling it, and reloadMembers then
	 * passes the new list to the fragment in a bundle.
	 */
	private ArrayList<Integer> selectedMembers = new ArrayList<Integer>();
	/**
	 * Cleared and refilled in place by MembersTask.
	 */
	private ArrayList<Integer> addedMembers = new ArrayList<Integer>();
	private SelectedMemberListFragment listFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.activity_add_user_group, getMiddleContent());
		editName = (EditText) view.findViewById(R.id.addGroupName);
		txtCount = (TextView) view.findViewById(R.id.addGroupCount);
		view.findViewById(R.id.addGroupMembers).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both current lists go to the picker so it knows which members are picked and
				// which are already in the group.
				startActivityForResult(MemberListActivity.getIntent(AddUserGroupActivity.this, selectedMembers, addedMembers),
						REQ_MEMBERS);
			}
		});
		setLeftActionBtn1Resource(R.attr.cancel, false, true);
		setRightActionBtn1Resource(R.attr.save, false, true);
		groupId = getIntent().getStringExtra(GROUPID);
		// A missing or empty group id selects the new-group title.
		setModuleName(getString(TextUtils.isEmpty(groupId) ? R.string.add_user_group_new : R.string.add_user_group_edit));
		editName.setText(getIntent().getStringExtra(GROUP_NAME));
		listFragment = SelectedMemberListFragment.newInstance(selectedMembers, addedMembers);
		getSupportFragmentManager().beginTransaction().replace(R.id.addGroupList, listFragment).commit();
		if (!TextUtils.isEmpty(groupId)) {
			// Only an existing group has members to fetch; a new group starts with both lists
			// empty.
			new MembersTask().execute(groupId);
		}
	}

	public void setAddedTotalCount(int count) {
		// The count is passed twice, once to choose the plural form and once as the format
		// argument.
		txtCount.setText(getResources().getQuantityString(R.plurals.add_user_group_members, count, count));
	}

	private void reloadMembers() {
		Bundle bundle = new Bundle();
		bundle.putIntegerArrayList(SELECTED_MEMBERS, selectedMembers);
		bundle.putIntegerArrayList(ADDED_MEMBERS, addedMembers);
		listFragment.load(true, bundle);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result, or one without the extra, keeps the previous selection.
		if (requestCode == REQ_MEMBERS && resultCode == RESULT_OK && data != null
				&& data.getIntegerArrayListExtra(SELECTED_MEMBERS) != null) {
			selectedMembers = data.getIntegerArrayListExtra(SELECTED_MEMBERS);
			reloadMembers();
		}
	}

	@Override
	public void onLeftActionButton1Click() {
		finish();
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onRightActionButton1Click() {
		String name = editName.getText().toString().trim();
		// The name is trimmed first, so a name of only spaces is refused and no request is sent.
		if (name.length() == 0) {
			editName.setError(getString(R.string.err_msg_admin_empty));
			return;
		}
		StringBuilder members = new StringBuilder();
		// Members already in the group come first, then newly selected ones not already present,
		// so duplicates are dropped and order kept: added [3,5] and selected [5,8] give "3,5,8".
		ArrayList<Integer> all = new ArrayList<Integer>(addedMembers);
		for (Integer id : selectedMembers) {
			if (!all.contains(id)) {
				all.add(id);
			}
		}
		for (Integer id : all) {
			if (members.length() > 0) {
				members.append(',');
			}
			members.append(id);
		}
		showProgressDialog(getString(R.string.please_wait));
		// groupId is null for a new group, and GroupChatAPI then sends no group_id.
		new SaveTask().execute(groupId, name, members.toString());
	}

	@Override
	public void onRightActionButton2Click() {
	}

	private class MembersTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			return GroupChatAPI.getGroupMembers(params[0]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			JSONArray members = result.optJSONArray("members");
			// When the screen is finishing, the code is not 200 or there is no members array, both
			// lists stay as they were.
			if (isFinishing() || result.optInt("code") != 200 || members == null) {
				return;
			}
			// Cleared first so a repeated load does not add members twice.
			addedMembers.clear();
			for (int i = 0; i < members.length(); i++) {
				// optInt gives 0 for an entry that is not a number.
				addedMembers.add(members.optInt(i));
			}
			reloadMembers();
		}
	}

	private class SaveTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected JSONObject doInBackground(String... params) {
			return GroupChatAPI.addEditGroup(params[0], params[1], params[2]);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The progress dialog is closed before either outcome is handled.
			stopProgressDialog();
			if (result.optInt("code") == 200) {
				setResult(RESULT_OK);
				finish();
			} else {
				ErrorsDAO.showResponseError(AddUserGroupActivity.this, result, getModuleName());
			}
		}
	}
}
