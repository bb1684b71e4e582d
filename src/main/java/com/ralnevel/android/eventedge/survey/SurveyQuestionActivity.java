/*
 * Presents a survey as a swipeable set of pages, one per question plus a final review page, and
 * submits the collected answers. Questions load from SurveyDAO into a static list, and each answer
 * widget rewrites its question's response string as the user interacts; multiple-choice responses
 * are comma-joined answer ids. On forward moves the page-change listener checks the page being
 * left and, when its response is invalid, sends the user back with a snackbar; onNext switches
 * that check off for its own move. Submitting runs on a background thread, validates the current
 * question, saves a JSON request through SurveyDAO and finishes with the survey id as the result.
 */
package com.ralnevel.android.eventedge.survey;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.socialstream.SocialStreamAdapter;
import com.ralnevel.android.eventedge.socialstream.SocialStreamPostActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.FontManager;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.ui.CustomCheckBox;
import com.ralnevel.android.ui.CustomRadioButton;
import com.ralnevel.android.ui.CustomTextView;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyQuestionActivity extends BaseActivity {

    private TitlePageIndicator titlePageIndicator;

    /**
     * Survey whose questions are loaded and submitted; onCreate overwrites this with the
     * extra_survey_id extra, or 0 when the extra is absent.
     */
    private long surveyID = -1;
    /**
     * rowId and featureId go into the submitted JSON and into SurveyDAO.saveResponse, and
     * featureId also into the share bundle; surveyFeatureId only drives the sharing check and the
     * exit dialog title.
     */
    private long rowId;
    private int featureId, surveyFeatureId;
    private View view;
    /**
     * These three are static so the static check-box listener and the static nested fragment class
     * can reach them without an activity reference; initUI, setUI and the review page's
     * onCreateView overwrite them for each new instance.
     */
    private static TextView textView;
    private static ViewPager viewPager;
    private static ArrayList<QuestionsVO> queList = new ArrayList<>();

    private static Typeface typeface;
    /**
     * Text size applied to every radio button and check box label built in addAnswers.
     */
    private static int textSize = 18;
    /**
     * Recomputed from zero on every updateQueAnsweredCount call.
     */
    private static int count = 0;
    /**
     * Becomes true once the review page is reached; question pages then show the save action,
     * which submits directly. It is set back to false when a forward check fails.
     */
    private boolean toShowSubmitOnTop = false;
    /**
     * Last page index accepted by onPageSelected; compared with the new index to tell forward
     * moves from backward ones, and left unchanged when a forward move is rejected.
     */
    private int prevPage = 0;
    private String moduleName;
    /**
     * Cleared by onNext around its own page change so that onPageSelected skips the previous-page
     * check for that move.
     */
    private boolean toVerify = true;

    /**
     * Shared by every multiple-choice check box: it re-parses the current question's
     * comma-separated id list, adds or removes the toggled answer's id, and writes the list back.
     */
    private static CompoundButton.OnCheckedChangeListener checkBoxChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                // The tag holds the box's index in the question's answer list as a string, not its
                // position among the shown boxes, because answers with empty labels get no box.
                int ansIndex = Integer.parseInt(buttonView.getTag().toString());
                // The question is taken from the pager's current page, which holds the box the
                // user just toggled.
                final QuestionsVO question = queList.get(viewPager.getCurrentItem());
                // Brackets turn the stored list into JSON, e.g. "12,15" parses to two entries read
                // back as "12" and "15"; an empty response gives "[]" and an empty set.
                JSONArray response = new JSONArray("[" + question.response + "]");
                AnswersVO answer;
                // A set drops duplicates, so checking an id that is already listed adds nothing.
                Set<String> list = new HashSet<String>();

                if (response.length() > 0) {

                    for (int j = 0; j < response.length(); j++) {

                        list.add(response.optString(j));
                    }
                }

                if (isChecked) {

                    list.add(question.getAnswers().get(ansIndex).getSurvey_answer_id());
                } else {

                    answer = question.getAnswers().get(ansIndex);
                    list.remove(answer.getSurvey_answer_id());
                }

                // Set.toString gives e.g. "[12, 15]"; stripping the brackets and then the spaces
                // stores "12,15", and an empty set stores "". HashSet order is not fixed, so the
                // ids can come back in any order.
                question.response = list.toString().substring(1, list.toString().length() - 1);
                question.response = question.response.replaceAll(" ", "");
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Reads the survey, module, row and feature ids from the extras and inflates the question
     * layout into the base activity's middle content. initUI must run before setUI, because setUI
     * attaches the adapter to the pager that initUI looks up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        setBackButton();
        setHomeButton();

        surveyID = bundle.getLong("extra_survey_id", 0);
        moduleName = bundle.getString("moduleName");
        rowId = bundle.getLong("id", 0);
        featureId = bundle.getInt("module", 0);
        surveyFeatureId = bundle.getInt("feature_ID");


        view = LayoutInflater.from(this).inflate(R.layout.survey_question, getMiddleContent());

        // Stored statically and reused by the indicator, the answer widgets and the spinner rows.
        typeface = FontManager.getInstance().getFont(getString(R.string.font_regular));

        setLeftActionBtn1Resource(R.attr.back, false, true);

        // The share action is added only when the survey's feature allows sharing; it stays hidden
        // until the review page is shown.
        if (CommonsDAO.isHasSharing(surveyFeatureId))
            setRightActionBtn2Resource(R.attr.share, false, true);

        setModuleName(moduleName);
        startFlipping();

        initUI();
        setUI();

    }

    /**
     * Looks up the pager and the title indicator and styles the indicator. The page-change
     * listener is registered on the indicator, which setUI later binds to the pager.
     */
    public void initUI() {

        viewPager = (ViewPager) view.findViewById(R.id.pager);

        titlePageIndicator = (TitlePageIndicator) view.findViewById(R.id.indicator);

        titlePageIndicator.setOnPageChangeListener(onPageChangeListener);

        titlePageIndicator.setFooterColor(ThemeUtil.getInstance().getControllerColor());

        titlePageIndicator.setTitlePadding(DeviceUtil.convertDpToPixel(50, this));

        titlePageIndicator.setTypeface(typeface);
    }

    /**
     * Creates the save action hidden and loads the questions. It colours the indicator footer red
     * when the first question's response already fails validation. isResponseValid returns null
     * for a valid response and otherwise a message to show.
     */
    public void setUI() {

        setRightActionBtn1Resource(R.attr.save, false, true);

        setRightActionBtn1Visible(false);

        queList = SurveyDAO.getQuestionList(surveyID);

        // The adapter reports one more page than there are questions; the extra last page is the
        // review page.
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager()));

        titlePageIndicator.setViewPager(viewPager);

        titlePageIndicator.setCurrentItem(0);
        // With no questions the footer keeps its theme colour and the pager holds only the review
        // page.
        if (queList != null && queList.size() > 0) {
            if (queList.get(0).isResponseValid(this) != null) {
                titlePageIndicator.setFooterColor(Color.RED);
            } else {
                titlePageIndicator.setFooterColor(ThemeUtil.getInstance().getControllerColor());
            }
        }
    }

    /**
     * Counts questions with a non-empty response and writes the count and total into the review
     * label, e.g. 3 of 5 answered gives format arguments (3, 5). It needs textView, which the
     * review page sets when its view is created. An NPS question counts as answered once its page
     * has set the response to "0".
     */
    private static void updateQueAnsweredCount() {
        textView.setText("");
        count = 0;
        for (int i = 0; i < queList.size(); i++) {
            if (queList.get(i).response.length() > 0)
                count++;
        }
        textView.setText(textView.getContext().getString(R.string.gamification_no_of_questions, count, queList.size()));
    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        // Runs on every page change, both swipes and setCurrentItem calls. It updates the action
        // buttons and footer colour, then decides whether to accept the move or send the user back
        // to an invalid question.
        public void onPageSelected(final int newIndex) {

            // Hides the keyboard when leaving a page, such as a text question with focus.
            View focusedView = getCurrentFocus();

            if (focusedView != null) {

                hideKeyBoard(focusedView.getWindowToken());
            }


            // The footer is reset on every page and turned red again below only when the newly
            // shown question is invalid.
            titlePageIndicator.setFooterColor(ThemeUtil.getInstance().getControllerColor());

            // An index equal to the question count is the review page, which hides the save action
            // and shows share.
            if (newIndex == queList.size()) {

                toShowSubmitOnTop = true;
                setRightActionBtn1Visible(false);
                setRightActionBtn2Visible(true);
            } else {

                String response = queList.get(newIndex).isResponseValid(SurveyQuestionActivity.this);
                setRightActionBtn2Visible(false);
                if (response != null) {
                    titlePageIndicator.setFooterColor(Color.RED);
                }
            }

            if (toVerify) {
                // Only forward moves are checked; moving back is always accepted and recorded.
                if (prevPage < newIndex) {

                    // The page just left on a forward swipe, e.g. moving from 2 to 3 checks
                    // question 2.
                    final int checkPage = newIndex - 1;

                    if (checkPage < queList.size()) {

                        String response = queList.get(checkPage).isResponseValid(SurveyQuestionActivity.this);

                        if (response != null) {

                            if (toVerify) {

                                toShowSubmitOnTop = false;
                                showAlert(response, "onpageselect");

                                // The move back is posted so it runs after this callback returns.
                                // That later call sees a backward or equal move and accepts it,
                                // e.g. prevPage 1, swipe to 2 with question 1 invalid, snap back
                                // to 1, and prevPage stays 1.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        viewPager.setCurrentItem(checkPage, true);
                                    }
                                });
                            }
                        } else {
                            prevPage = newIndex;
                        }

                    } else {

                        prevPage = newIndex;
                    }
                } else {

                    prevPage = newIndex;
                }
            } else {

                prevPage = newIndex;
            }

            // After the review page has been seen once, question pages offer the save action so
            // edits can be submitted without returning to review.
            if (toShowSubmitOnTop && newIndex != queList.size()) {

                setRightActionBtn1Visible(true);
            }

            // On the review page the keyboard is hidden and the answered count refreshed, since
            // answers may have changed since the page was built.
            if (toShowSubmitOnTop && newIndex == (queList.size())) {

                InputMethodManager imm = (InputMethodManager) SurveyQuestionActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow((getCurrentFocus() == null) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                updateQueAnsweredCount();

                Button submit = (Button) view.findViewById(R.id.btnNext);

                submit.setText(R.string.survey_btn_review);
            }

        }
    };

    /**
     * Called by a question page's next button. If the current response is invalid it shows the
     * message and stays; otherwise it moves one page on.
     */
    public void onNext(View v) {

        String response = queList.get(viewPager.getCurrentItem()).isResponseValid(this);

        if (response != null) {

            showAlert(response, "next");
        } else {

            //skip page validation while moving programmatically
            toVerify = false;

            int nextPage = viewPager.getCurrentItem() + 1;

            viewPager.setCurrentItem(nextPage, true);

            toVerify = true;

        }

    }

    /**
     * Shows the message in a short snackbar; the OK action has an empty handler and only dismisses
     * the bar.
     */
    private void showAlert(String errorMsg, String previousCall) {

        Snackbar.make(view, errorMsg, Snackbar.LENGTH_SHORT).setAction(R.string.alert_btn_ok, new View.OnClickListener() {

            public void onClick(View v) {

            }
        }).show();
    }

    /**
     * Called from the review page's submit button and from the save action. Only a question page
     * is validated before submitting; from the review page the survey is submitted directly.
     */
    public void onSurveyComplete(View v) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (viewPager.getCurrentItem() < queList.size()) {

                    final String response = queList.get(viewPager.getCurrentItem()).isResponseValid(SurveyQuestionActivity.this);

                    if (response != null) {

                        // The snackbar is posted to handler because this runs off the main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showAlert(response, "complete");
                            }
                        });
                    } else {

                        submitSurvey();
                    }
                } else {
                    submitSurvey();
                }
            }
        }).start();
    }

    /**
     * Runs on the background thread started by onSurveyComplete. It builds the request from the
     * shared request object plus survey, app version, feature, row, completion time and answers,
     * saves it through SurveyDAO, then finishes on the main thread.
     */
    private void submitSurvey() {

        JSONObject requestJSON = AccountsAPI.getEERequestJSONObject();

        try {
            requestJSON.put("survey", String.valueOf(surveyID));
            requestJSON.put("app_version", EventEdgeApplication.versionName);
            requestJSON.put("survey", String.valueOf(surveyID));
            requestJSON.put("feature", String.valueOf(featureId));
            requestJSON.put("row", rowId);
            requestJSON.put("completedOn", ScheduleDAO.getServerCurrentTime());

            JSONArray resultArray = new JSONArray();

            // One details entry per question, in question order, taken from each question's
            // getResponse.
            for (int i = 0; i < queList.size(); i++) {
                resultArray.put(queList.get(i).getResponse());
            }

            requestJSON.put("details", resultArray);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The save runs on the calling background thread, not on the main thread.
        SurveyDAO.saveResponse(SurveyQuestionActivity.this, requestJSON, rowId, featureId);

        // Setting the result and finishing are posted to the main thread; the caller receives the
        // survey id in extra_survey_id with RESULT_OK.
        handler.post(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent();

                intent.putExtra("extra_survey_id", surveyID);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }

    /**
     * Supplies one fragment per question plus a final review fragment, all reading the static
     * question list.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return queList.size() + 1;
        }

        @Override
        public Fragment getItem(int position) {

            // The returned fragment carries only its position in its arguments; it gets its
            // activity reference in onAttach.
            return new ViewPagerFragment().newInstance(position, SurveyQuestionActivity.this);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // Question pages are titled with a one-based number and the total, e.g. position 0 of
            // 5 gives arguments (1, 5); positions past the questions get the review title or an
            // empty string.
            if (position < queList.size())
                return getString(R.string.question_no, (position + 1), queList.size());
            else {
                if (position == 1)
                    return getString(R.string.question_review);
                else if (position == queList.size()) {
                    return getString(R.string.question_review);
                } else
                    return "";
            }
        }
    }

    @Override
    public void onLeftActionButton1Click() {
        // The back action asks before leaving, the same as the hardware back key.
        showExitAlert();
    }

    @Override
    public void onLeftActionButton2Click() {

    }

    /**
     * The back key is consumed by returning true, so the activity closes only through the
     * confirmation dialog.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitAlert();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks whether to leave the survey, titled with the module name for surveyFeatureId. Yes
     * finishes without saving any responses; No only closes the dialog.
     */
    private void showExitAlert() {

        new AlertDialog.Builder(this)
                .setTitle(CommonsDAO.getModuleNameByFeature(surveyFeatureId))
                .setMessage(R.string.alert_que_exit_survey)
                .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    public void onRightActionButton1Click() {
        // The save action submits exactly as the review page's submit button does.
        onSurveyComplete(null);
    }

    @Override
    public void onRightActionButton2Click() {

        shareCompletedSuvery();
    }

    /**
     * Builds the share text from CommonsDAO for this survey; unless the sharing type is custom, it
     * is wrapped with the module name in a formatted string. It then opens the social post screen
     * with the feature id, the New action and the message.
     */
    private void shareCompletedSuvery() {

        //Feature name
        String featureName = moduleName;

        //Sharing text
        String sharingText = CommonsDAO.getSharingText(12, "" + surveyID);

        //Format manual string for sharing
        if (!CommonsDAO.isSharingTypeCustom())
            sharingText = getString(R.string.social_share_survey_completed, featureName, sharingText);

        Bundle bundle = new Bundle();

        bundle.putInt("extra_feature_id", featureId);
        bundle.putSerializable("extra_action", SocialStreamAdapter.Action.New);
        bundle.putString("arg_message", sharingText);

        Intent intent = SocialStreamPostActivity.getSocialShareIntent(this, bundle);

        startActivity(intent);
    }

    /**
     * One pager page: a question with its answer widgets and next button, or the review page when
     * its position is past the last question.
     */
    public static class ViewPagerFragment extends Fragment {

        private int position;
        SurveyQuestionActivity activity;

        public ViewPagerFragment() {
        }

        public ViewPagerFragment newInstance(int position, SurveyQuestionActivity activity) {

            ViewPagerFragment f = new ViewPagerFragment();
            Bundle b = new Bundle();
            b.putInt("num", position);

            f.setArguments(b);

            this.activity = activity;

            return f;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The fragment's activity reference comes from here, since newInstance assigns the
            // activity on the instance it is called on, not on the fragment it returns.
            this.activity = (SurveyQuestionActivity) context;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Read from the arguments so the position survives when the state pager adapter
            // recreates the fragment.
            position = getArguments().getInt("num");
        }

        /**
         * Shows the share action only while the pager is on the review page; this checks the
         * pager's current item, not this fragment's own position.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (viewPager.getCurrentItem() >= queList.size())
                ((SurveyQuestionActivity) getActivity()).setRightActionBtn2Visible(true);
            else
                ((SurveyQuestionActivity) getActivity()).setRightActionBtn2Visible(false);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // The review page wires its submit button to onSurveyComplete and shows how many
            // questions are answered.
            if (position >= queList.size()) {

                View queView = inflater.inflate(R.layout.survey_review_item, null);

                View submit = queView.findViewById(R.id.btnSubmit);

                submit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        activity.onSurveyComplete(v);
                    }
                });

                GraphicsUtil.setDefaultSelector(submit);

                ((Button) submit).setTextColor(ThemeUtil.getInstance().getControllerTextColor());

                // The static label must be set before updateQueAnsweredCount writes into it.
                textView = (TextView) queView.findViewById(R.id.txt_count);

                updateQueAnsweredCount();


                return queView;
            }

            View queView = inflater.inflate(R.layout.survey_questions_item, null);

            //que
            CustomTextView textView = (CustomTextView) queView.findViewById(R.id.txt_que);
            // This local textView hides the static field of the same name; the static one is only
            // used for the review count.
            textView.setText(queList.get(position).getQuestion());

            //que_instruction
            textView = (CustomTextView) queView.findViewById(R.id.txt_que_instruction);
            textView.setText(queList.get(position).getQuestion_instructions());

            //ans
            LinearLayout answerFrame = (LinearLayout) queView.findViewById(R.id.answer_layout);
            addAnswers(answerFrame);


            //next btn
            Button nextBtn = (Button) queView.findViewById(R.id.btnNext);

            // The last question's button reads as review, because the next page is the review
            // page.
            if (position == queList.size() - 1)
                nextBtn.setText(R.string.survey_btn_review);
            else
                nextBtn.setText(R.string.btn_next_que);

            nextBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.onNext(v);
                }
            });

            GraphicsUtil.setDefaultSelector(nextBtn);

            nextBtn.setTextColor(ThemeUtil.getInstance().getControllerTextColor());

            return queView;
        }

        /**
         * Builds the input widgets for this question's type code and adds them to answerFrame; an
         * unknown type adds nothing. Each widget writes the user's choice into
         * queList.get(position).response, which is what gets validated and submitted.
         */
        private void addAnswers(LinearLayout answerFrame) {

            final QuestionsVO question = queList.get(position);
            final ArrayList<AnswersVO> ansList = question.getAnswers();
            String type = question.getType_code();
            final FragmentActivity activity = getActivity();

            switch (type) {

                case "single_choice": {

                    if (ansList != null && ansList.size() > 0) {

                        RadioGroup radioGrpView = new RadioGroup(activity);

                        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        RadioButton radioBtnView;

                        AnswersVO answer;

                        int paddingForAns = getContext().getResources().getDimensionPixelSize(R.dimen.default_layout_padding_small);

                        for (int j = 0; j < ansList.size(); j++) {

                            answer = ansList.get(j);

                            // Answers with empty labels are skipped, so tag j is the index in
                            // ansList, not in the radio group.
                            if (!TextUtils.isEmpty(answer.getLabel())) {

                                radioBtnView = new CustomRadioButton(activity);

                                radioGrpView.addView(radioBtnView, params);

                                radioBtnView.setPadding(0, paddingForAns, 0, paddingForAns);

                                // A button is checked before the group's listener is attached, so
                                // restoring a saved answer does not rewrite the response.
                                if (question.response.equals(answer.getSurvey_answer_id()))
                                    radioBtnView.setChecked(true);

                                radioBtnView.setText(answer.getLabel());
                                radioBtnView.setTextSize(textSize);
                                radioBtnView.setTag(j);
                                radioBtnView.setTextColor(Color.BLACK);
                                radioBtnView.setTypeface(typeface);

                            }
                        }

                        answerFrame.addView(radioGrpView);

                        radioGrpView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(RadioGroup group, int checkedId) {

                                View rb = group.findViewById(checkedId);
                                // Maps the checked button back to its answer through the tag and
                                // stores that answer's id as the response.
                                Integer ansIndex = Integer.parseInt(rb.getTag().toString());
                                queList.get(position).response = ansList.get(ansIndex).getSurvey_answer_id();
                            }
                        });
                    }
                }
                break;
                case "multiple_choice": {

                    // Parses the stored ids; empty pieces are dropped, so an empty response, which
                    // splits to a single "", gives an empty set.
                    Set<String> list = new HashSet<String>();

                    String split[] = queList.get(position).response.split(",");

                    for(String values : split) {
                        if (values != null && values.length() > 0) {
                            list.add(values);
                        }
                    }

                    if (ansList != null && ansList.size() > 0) {

                        CheckBox checkBoxView;

                        AnswersVO answer;

                        int paddingForAns = getContext().getResources().getDimensionPixelSize(R.dimen.default_layout_padding_small);

                        for (int j = 0; j < ansList.size(); j++) {

                            answer = ansList.get(j);

                            if (!TextUtils.isEmpty(answer.getLabel())) {

                                checkBoxView = new CustomCheckBox(activity);

                                // The box is checked before its listener is attached, so restoring
                                // the state does not trigger a rewrite.
                                checkBoxView.setChecked(list.contains(answer.getSurvey_answer_id()));

                                checkBoxView.setPadding(0, paddingForAns, 0, paddingForAns);

                                checkBoxView.setText(answer.getLabel());
                                checkBoxView.setTextSize(textSize);
                                checkBoxView.setTextColor(Color.BLACK);
                                checkBoxView.setTag(String.valueOf(j));
                                // Every box shares the static listener, which finds its answer
                                // through the string tag.
                                checkBoxView.setOnCheckedChangeListener(checkBoxChangeListener);
                                checkBoxView.setTypeface(typeface);

                                answerFrame.addView(checkBoxView);
                            }
                        }
                    }
                }
                break;
                // Both text types share this branch; only the single-line settings below differ.
                case "single_line_text":

                case "multi_line_text": {

                    final TextInputLayout textInputLayout = (TextInputLayout) SurveyQuestionActivity.inflater.inflate(R.layout.survey_qtype_edit_item, null);

                    // A positive maximum turns on the character counter with that limit; zero or
                    // less hides the counter.
                    if (question.getMaximum_value() > 0) {
                        textInputLayout.setCounterEnabled(true);
                        textInputLayout.setCounterMaxLength(question.getMaximum_value());
                    } else {
                        textInputLayout.setCounterEnabled(false);
                    }

                    final AppCompatEditText editText = (AppCompatEditText) textInputLayout.findViewById(R.id.editText);

                    // The saved text is set before the watcher is added, so restoring it does not
                    // fire afterTextChanged.
                    editText.setText(question.response);

                    editText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            // Every edit stores the whole current text as the response.
                            queList.get(position).response = s.toString();
                        }
                    });

                    if (type.equals("single_line_text")) {
                        editText.setSingleLine(true);
                        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    } else {
                        editText.setGravity(Gravity.TOP);
                    }

                    answerFrame.addView(textInputLayout);

                }
                break;
                case "drop_down_list": {

                    if (ansList != null && ansList.size() > 0) {

                        AppCompatSpinner spinner = (AppCompatSpinner) SurveyQuestionActivity.inflater.inflate(R.layout.survey_qtype_spinner_item, null);

                        List<String> list = new ArrayList<>();

                        String answerOfQue = queList.get(position).response;

                        // Spinner index of the saved answer, shifted by the leading "select"
                        // entry, e.g. ids a, b, c with response b gives index 2; no match leaves
                        // 0, the "select" entry.
                        int index = 0;
                        for (int i = 0; i < ansList.size(); i++) {

                            // the "select" entry is inserted at 0, so answers are shifted by one
                            if (ansList.get(i).getSurvey_answer_id().equals(answerOfQue)) {
                                index = i + 1;
                            }

                            list.add(ansList.get(i).getLabel());
                        }

                        if (list.size() > 0)
                            list.add(0, getString(R.string.select));

                        final int LEFT_PADDING = getContext().getResources().getDimensionPixelSize(R.dimen.default_layout_padding_small);
                        final int RIGHT_PADDING = getContext().getResources().getDimensionPixelSize(R.dimen.default_layout_padding);
                        final int POPUP_PADDING = DeviceUtil.convertDpToPixel(10, getContext());

                        // Pads the closed spinner row with the small padding and pads drop-down
                        // rows with wider side padding and 10dp top and bottom.
                        ArrayAdapter adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, list) {

                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View v = super.getView(position, convertView, parent);
                                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                                tv.setTypeface(typeface);
                                tv.setPadding(LEFT_PADDING, LEFT_PADDING, 0, LEFT_PADDING);
                                return v;
                            }

                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                View v = super.getView(position, convertView, parent);

                                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                                tv.setTypeface(typeface);
                                tv.setPadding(RIGHT_PADDING, POPUP_PADDING, RIGHT_PADDING, POPUP_PADDING);
                                return v;
                            }
                        };

                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        spinner.setAdapter(adapter);

                        // The saved choice is selected before the listener is attached.
                        spinner.setSelection(index);

                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                // Position 0 is the "select" entry and clears the response; any
                                // other position maps to the answer one before it.
                                if (pos > 0)
                                    queList.get(position).response = ansList.get(pos - 1).getSurvey_answer_id();
                                else
                                    queList.get(position).response = "";
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                        answerFrame.addView(spinner);
                    }
                }
                break;

                case "NPS": {


                    if (ansList != null && ansList.size() > 0) {

                        View view = LayoutInflater.from(activity).inflate(R.layout.survey_qtype_nps_item, null);

                        final DiscreteSeekBar seekBar = (DiscreteSeekBar) view.findViewById(R.id.number_picker);

                        seekBar.setIndicatorPopupEnabled(false);

                        final TextView minLabel = (TextView) view.findViewById(R.id.minLabel);

                        final TextView maxLabel = (TextView) view.findViewById(R.id.maxLabel);

                        final TextSwitcher textSwitcher = (TextSwitcher) view.findViewById(R.id.text_switcher);

                        textSwitcher.setInAnimation(getContext(), R.anim.fade);
                        textSwitcher.setOutAnimation(getContext(), R.anim.fade_out);

                        // The first answer gives the minimum label and value, the second the
                        // maximum. Each is in its own try so that a missing or non-numeric value
                        // for one leaves the other in place.
                        try {
                            AnswersVO answer = ansList.get(0);
                            minLabel.setText(answer.getLabel());
                            seekBar.setMin(Integer.parseInt(answer.getValue()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            AnswersVO answer = ansList.get(1);
                            maxLabel.setText(answer.getLabel());
                            seekBar.setMax(Integer.parseInt(answer.getValue()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        final QuestionsVO npsQuestion = queList.get(position);

                        // An empty NPS response is stored as "0", which also makes it count as
                        // answered in the review total.
                        if (TextUtils.isEmpty(npsQuestion.response))
                            queList.get(position).response = "0";

                        try {
                            // npsQuestion is the same object as queList.get(position), so this
                            // parses the "0" just stored; a non-numeric response leaves the
                            // switcher and bar at their defaults.
                            int value = Integer.parseInt(npsQuestion.response);

                            textSwitcher.setText(String.valueOf(value));

                            seekBar.setProgress(value);
                        } catch (Exception e) {
                        }

                        seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                            @Override
                            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

                                // Only changes made by the user are stored, not the progress set
                                // programmatically above.
                                if (fromUser) {
                                    queList.get(position).response = String.valueOf(value);

                                    textSwitcher.setText(String.valueOf(value));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                            }

                        });

                        answerFrame.addView(view);
                    }

                }
                break;
                default:
                    break;
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Adds a fixed placeholder entry to the saved state before the superclass saves its
            // own.
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
            super.onSaveInstanceState(outState);
        }
    }
}
