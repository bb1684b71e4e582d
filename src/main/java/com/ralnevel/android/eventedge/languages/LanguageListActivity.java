/*
 * Shows a single-choice list of languages and returns the chosen language's id to the caller as an
 * activity result. onCreate reads the optional event id and applies themes. It then either fills
 * the list straight from LanguagesDAO or starts FetchLanguagesTask, which downloads event and
 * language data and then calls setData. setData builds ListAdapter and picks the initial row.
 * Tapping a row records its position in the adapter and enables the save button. onClick then
 * turns that position back into a LanguageCode and finishes with its id, plus the event id when
 * one was given.
 */
package com.ralnevel.android.eventedge.languages;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.ui.CustomImageButton;
import com.ralnevel.android.ui.RetryErrorView;

import java.util.List;

import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONArray;
import org.json.JSONObject;

public class LanguageListActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Result extra holding the chosen language id, written as an int.
     */
    public static final String EXTRA_SELECTED_LANGUAGE = "extra_selected_lang";
    /**
     * Only the presence of this key is checked; its value is never read.
     */
    public static final String EXTRA_FROM_EVENT_SETTINGS = "extra_from_event_settings";

    private ListView listView;
    private View progressBar;
    private RetryErrorView retryErrorView;
    private ImageButton btnRightAction;
    /**
     * Set only from the "eventID" extra; when empty, the screen works without an event, with no
     * event fetch and row 0 preselected.
     */
    private String eventId;
    /**
     * Passed as-is to LanguagesDAO.getLanguages to produce the list that is shown.
     */
    private String supportedLangs;

    /**
     * Null until setData runs; the save button starts disabled, so onClick cannot reach it before
     * then.
     */
    private ListAdapter listAdapter;

    /**
     * Caches the three child views of a row so recycled rows skip repeated findViewById lookups.
     */
    public class ViewHolder {
        public TextView name;
        public TextView title;
        public RadioButton selected;
    }

    public class ListAdapter extends ArrayAdapter<LanguageCode> {
        /**
         * Position of the checked row, or -1 when no row is chosen; getView checks exactly one row
         * whose position equals it.
         */
        private int selected = -1;

        ListAdapter(Context context, int textViewResourceId, List<LanguageCode> list) {
            super(context, textViewResourceId, list);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and tagged with its holder only when no recycled view is
            // supplied; recycled views reuse the stored holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.language_list_item, null);

                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.txtName);
                holder.title = (TextView) convertView.findViewById(R.id.txtTitle);
                holder.selected = (RadioButton) convertView.findViewById(R.id.selected);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            LanguageCode lang = getItem(position);

            if (lang != null) {
                holder.name.setText(lang.name);
                holder.title.setText(lang.title);
                // Set on every bind, not only when true, so a recycled row never keeps the check
                // mark from an earlier position.
                holder.selected.setChecked(selected == position);
            }
            return convertView;
        }

        public int getSelected() {
            return selected;
        }

        public void setSelected(int pos) {
            selected = pos;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        boolean fromEventSettings = false;

        // Resources are only updated when extras exist; with no extras, eventId stays null and a
        // fetch always runs.
        if (extras != null) {
            if (extras.containsKey("eventID")) {
                eventId = extras.getString("eventID");
                supportedLangs = EventDAO.getSupportedLanguage(eventId);
            }

            if (extras.containsKey(EXTRA_FROM_EVENT_SETTINGS)) {
                fromEventSettings = true;
                // These calls come before super.onCreate and setContentView, so anything they
                // change on the base context is in place before any layout is inflated.
                LanguagesDAO.updateResources(getBaseContext(), EventEdgeApplication.EVENT_ID);
            } else {
                LanguagesDAO.updateResources(getBaseContext(), null);
            }
        }

        super.onCreate(savedInstanceState);
        // Block screenshots outside debug builds
        if (!EventEdgeApplication.isInDebug) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        // The later setTheme call overrides this one; the last theme set before setContentView is
        // the one used.
        setTheme(R.style.BaseTheme);

        if (fromEventSettings) {
            if (ThemeUtil.getInstance().getBaseTheme() == 0) {
                setTheme(R.style.AppBaseTheme);
            } else
                setTheme(R.style.AppBaseThemeDark);
        } else {
            if (ThemeUtil.isColorTooLight(ThemeUtil.appColor)) {
                setTheme(R.style.AppBaseTheme);
            } else
                setTheme(R.style.AppBaseThemeDark);
        }

        setContentView(R.layout.language_list_main);

        final CustomImageButton btnLeftAction = (CustomImageButton) findViewById(R.id.img_back);
        btnLeftAction.setVisibility(View.VISIBLE);
        btnLeftAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView lblModuleName = (TextView) findViewById(R.id.moduleName);

        btnRightAction = (ImageButton) findViewById(R.id.btnRightAction);
        // Stays disabled until a row is selected, either by a tap or by setData's preselection.
        btnRightAction.setEnabled(false);
        btnRightAction.setOnClickListener(this);

        retryErrorView = (RetryErrorView) findViewById(R.id.offlineView);
        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retrying runs a fresh task, since an AsyncTask instance can execute only once.
                new FetchLanguagesTask().execute();
            }
        });
        progressBar = findViewById(R.id.progressBar);

        if (fromEventSettings) {
            try {
                // Any exception while applying the gradient or status bar color is ignored,
                // leaving the layout's default look.
                GraphicsUtil.setBackground(findViewById(R.id.toplayout), ThemeUtil.getInstance().getTopBarGradient());
                GraphicsUtil.setStatusBarColor(this, ThemeUtil.getInstance().getTopColor());
            } catch (Exception e) {
            }
            if (ThemeUtil.getInstance().getBaseTheme() == 0) {
                btnRightAction.setImageResource(R.drawable.save_black);
                btnLeftAction.setImageResource(R.drawable.cancel_black);
                lblModuleName.setTextColor(ContextCompat.getColor(this, R.color.theme_black_text));
            } else {
                btnRightAction.setImageResource(R.drawable.save);
                btnLeftAction.setImageResource(R.drawable.cancel);
                lblModuleName.setTextColor(ContextCompat.getColor(this, R.color.theme_white_text));
            }
        } else {
            findViewById(R.id.toplayout).setBackgroundColor(ThemeUtil.appColor);
            GraphicsUtil.setStatusBarColor(this, ThemeUtil.appColor);
            // When the app color is dark, no branch runs and the layout's own icons and text color
            // stay in place.
            if (ThemeUtil.isColorTooLight(ThemeUtil.appColor)) {
                btnRightAction.setImageResource(R.drawable.save_black);
                btnLeftAction.setImageResource(R.drawable.cancel_black);
                lblModuleName.setTextColor(ContextCompat.getColor(this, R.color.theme_black_text));
            }
        }

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // notifyDataSetChanged rebinds the visible rows, so the old radio button clears
                // and the new one is checked.
                listAdapter.setSelected(position);
                listAdapter.notifyDataSetChanged();
                btnRightAction.setEnabled(true);
            }
        });

        // Cached data is used only when an event id is present and the stored list for it is
        // non-empty; otherwise the list is loaded from the network.
        if (!TextUtils.isEmpty(eventId) && !LanguagesDAO.getLanguages(supportedLangs).isEmpty()) {
            setData();
        } else {
            new FetchLanguagesTask().execute();
        }
    }

    /**
     * Hides the list and error view while loading, fetches data off the main thread, then picks
     * one of three outcomes from the response's "code".
     */
    private class FetchLanguagesTask extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            retryErrorView.setVisibility(View.GONE);
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject jsonObject = null;
            try {
                if (!TextUtils.isEmpty(eventId)) {
                    //try to fetch from event
                    JSONObject events = AccountsAPI.getEvents("" + LanguagesDAO.getSelectedLanguage(eventId));
                    if (events.optInt("code") == 200 && events.length() > 0) {
                        JSONArray masterArray = events.optJSONArray("event_master");
                        if (masterArray != null && masterArray.length() > 0) {
                            EventDAO.insertEvents(masterArray);
                        }
                    }
                }
                // The language list is requested even when the event request returned no usable
                // data. A JSONRPCException thrown by either call skips the rest and leaves null as
                // the result.
                jsonObject = AccountsAPI.getSupportedLanguages();
                if (jsonObject.optInt("code") == 200) {
                    LanguagesDAO.saveLanguagesMaster(jsonObject);
                }
            } catch (JSONRPCException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject s) {
            // For example, code 200 fills the list, and a null result or code -1 shows the offline
            // retry view. Any other code goes to the dialog, including 0, which optInt returns
            // when "code" is missing.
            if (s != null && s.optInt("code") == 200) {
                setData();
            } else if (s == null || s.optInt("code") == -1) {
                progressBar.setVisibility(View.GONE);
                retryErrorView.setVisibility(View.VISIBLE);
                retryErrorView.showOfflineError();
            } else {
                // The dialog cannot be cancelled, so OK is the only way out, and it closes the
                // screen without a result.
                AlertDialog.Builder alert = new AlertDialog.Builder(LanguageListActivity.this).setCancelable(false)
                        .setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                alert.setTitle(R.string.app_name);
                alert.setMessage(ErrorsDAO.getErrorMessage(LanguageListActivity.this, s));
                alert.show();
            }

        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnRightAction) {
            // getSelected is at least 0 here, because the button is only enabled after a valid
            // position is set.
            LanguageCode language = listAdapter.getItem(listAdapter.getSelected());
            if (null != language) {
                Intent data = new Intent();
                // The long id is narrowed to int, which matches how setData's fallback also writes
                // this extra.
                data.putExtra(EXTRA_SELECTED_LANGUAGE, (int) language.id);
                if (!TextUtils.isEmpty(eventId)) {
                    // The event id is echoed back so the caller can tell which event the choice
                    // belongs to.
                    data.putExtra("eventID", eventId);
                }
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Called from onCreate with cached data or after a successful fetch; it replaces any earlier
     * adapter with a new one.
     */
    private void setData() {
        if (!TextUtils.isEmpty(eventId)) {
            // Reloaded here instead of reusing onCreate's value, so data stored by a fetch that
            // just ran can be picked up.
            supportedLangs = EventDAO.getSupportedLanguage(eventId);
        }
        List<LanguageCode> languages = LanguagesDAO.getLanguages(supportedLangs);
        progressBar.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        listAdapter = new ListAdapter(LanguageListActivity.this, R.layout.language_list_item, languages);
        listView.setAdapter(listAdapter);
        // A null or empty list skips selection and ends the screen immediately with a result.
        if (languages != null && languages.size() != 0) {
            if (!TextUtils.isEmpty(eventId)) {
                int selectedLang = LanguagesDAO.getSelectedLanguage(eventId);
                if (selectedLang > 0) {
                    // Finds the row whose id matches the stored choice. For ids [3, 1, 5] and a
                    // stored 5, row 2 is checked. If nothing matches, or the stored value is 0 or
                    // less, no row is checked and saving stays disabled.
                    for (int i = 0; i < languages.size(); i++) {
                        if (languages.get(i).id == selectedLang) {
                            listAdapter.setSelected(i);
                            btnRightAction.setEnabled(true);
                            break;
                        }
                    }
                }
            } else {
                // Without an event, the first row is preselected, so saving is possible at once.
                listAdapter.setSelected(0);
                btnRightAction.setEnabled(true);
            }
        } else {
            // No languages available: fall back to the default language
            Intent data = new Intent();
            data.putExtra(EXTRA_SELECTED_LANGUAGE, 1);
            if (!TextUtils.isEmpty(eventId)) {
                data.putExtra("eventID", eventId);
            }
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
