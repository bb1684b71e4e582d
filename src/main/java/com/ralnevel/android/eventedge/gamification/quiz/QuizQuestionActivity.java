/*
 * Runs one quiz as a set of swipeable question pages and scores it at the end. onCreate reads a
 * task id from the intent, and setUI loads that task's questions into the static queList.
 * ViewPagerAdapter then builds one ViewPagerFragment per question, and its addAnswers draws radio
 * buttons, check boxes, a text field or a drop-down according to the question's type code. Each
 * answer widget writes straight into its question's response string, so that string is where the
 * answers are held; the page listener and onNext check it with isResponseValid before letting the
 * user move past a page. On the last page onNext checks that every question is answered and the
 * minimum check-in is met, then calculatePoints scores, posts and saves each answer and the result
 * panel shows the total.
 */
package com.ralnevel.android.eventedge.gamification.quiz;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.gamification.GamificationAPI;
import com.ralnevel.android.eventedge.gamification.GamificationDAO;
import com.ralnevel.android.eventedge.mic2015.R;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.ThemeUtil;
import com.ralnevel.android.ui.CustomCheckBox;
import com.ralnevel.android.ui.CustomRadioButton;
import com.ralnevel.android.ui.CustomTextView;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The Class QuizQuestionActivity is used to display quiz question and its
 * answers.
 * 
 */
public class QuizQuestionActivity extends BaseActivity {

	/**
	 * Intent extra key whose string value is the task id that selects which questions are loaded
	 * and scored.
	 */
	public static final String ARG_TASK_ID = "arg_task_id";
	/**
	 * Static so the static check box listener and the static fragment class can read the current
	 * page through it.
	 */
	private static ViewPager viewPager;
	/**
	 * Shared by the activity, the adapter and every fragment; each QuestionsVO's response field is
	 * the live answer for its page, and setUI replaces the whole list.
	 */
	private static ArrayList<QuestionsVO> queList = new ArrayList<QuestionsVO>();
	private LayoutInflater inflater;
	private View baseView;
	private TitlePageIndicator titlePageIndicator;
	/**
	 * Number of questions with a non-empty response, recomputed from scratch by
	 * updateQueAnsweredCount.
	 */
	private static int count = 0;
	/**
	 * Text size applied to every answer widget the fragments create.
	 */
	private static int textSize = 18;

	/**
	 * Stays "-1" unless onCreate reads a task id from the intent extras.
	 */
	private String taskID = "-1";

	/**
	 * Only ever set to false in this class, so the block at the end of onPageSelected runs only
	 * while it is true.
	 */
	private boolean toShowSubmitOnTop = false;
	/**
	 * Last page the user was allowed onto; onPageSelected compares it with the new position to
	 * tell a forward move from a backward one.
	 */
	private int prevPage = 0;

	/**
	 * Point value and code id for a correct answer, read by calculatePoints under the keys
	 * "point_value" and "gmfn_code_id".
	 */
	private HashMap<String, Integer> correctPoints;
	/**
	 * Same keys as correctPoints, used for any answered question whose response does not match the
	 * correct set.
	 */
	private HashMap<String, Integer> wrongPoints;

	/**
	 * When false, onPageSelected skips validating the page just left; onNext clears it around its
	 * own page change because it has already validated that page.
	 */
	private boolean toVerify = true;

	/**
	 * Scratch set of answer ids, rebuilt from the stored response each time it is used.
	 */
	private static HashSet<String> hashSet;

	private static TextView textView;

	/**
	 * Shared by every check box on multiple-choice pages; each box's tag holds its index into the
	 * question's answer list.
	 */
	private static CompoundButton.OnCheckedChangeListener checkBoxChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton checkBox, boolean bchecked) {
			try {
				// The tag is the answer's index in getAnswers(), not its position among the shown
				// boxes, so answers skipped for an empty label do not shift the mapping.
				int id = Integer.parseInt(checkBox.getTag().toString());
				hashSet = new HashSet<String>();
				// Rebuilds the set from the stored comma-separated response, dropping empty pieces
				// so an empty response gives an empty set.
				for (String r : queList.get(viewPager.getCurrentItem()).response
						.split(",")) {
					if (r.length() > 0) {
						hashSet.add(r);
					}
				}
				if (bchecked) {
					hashSet.add(queList
							.get(viewPager.getCurrentItem()).getAnswers()
							.get(id).getSurvey_answer_id().trim());
				} else {
					hashSet.remove(queList
							.get(viewPager.getCurrentItem()).getAnswers()
							.get(id).getSurvey_answer_id());
				}

				// HashSet.toString gives "[a, b]"; stripping the first and last characters and
				// then all spaces leaves "a,b". Example: response "12,15" and unchecking the box
				// for id 15 leaves {12}, which becomes "[12]" and then "12"; an empty set becomes
				// "".
				queList
						.get(viewPager.getCurrentItem()).response = hashSet
						.toString().substring(1, hashSet.toString().length() - 1);
				queList.get(viewPager.getCurrentItem()).response = queList.get(
						viewPager.getCurrentItem()).response.replaceAll(" ", "");
			} catch (IndexOutOfBoundsException e) {
			}
		}
	};

	/**
	 * Listens to the ViewPagerIndicator page callbacks.
	 */
	ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// Resets the footer to the theme colour and turns it red only if the newly shown
			// question's current response fails validation.
			titlePageIndicator.setFooterColor(ThemeUtil.getInstance()
					.getControllerColor());
			if (position < queList.size()) {
				if (queList
						.get(position).isResponseValid(QuizQuestionActivity.this) != null) {
					titlePageIndicator.setFooterColor(Color.RED);
				}
			}

			// On a forward move the page just left (position - 1) is validated; if it fails, the
			// user sees the message and is sent back to it, and prevPage is left unchanged.
			// Backward moves and moves made while toVerify is false are accepted as they are.
			if (toVerify) {
				if (prevPage < position) {
					int i = position - 1;
					if (i < queList.size()) {
						String errMsg = queList
								.get(i).isResponseValid(QuizQuestionActivity.this);
						if (errMsg != null) {
							if (toVerify) {
								toShowSubmitOnTop = false;

								showAlert(errMsg);
								viewPager.setCurrentItem(i, true);
								titlePageIndicator.setCurrentItem(i);
							}
						} else {
							prevPage = position;
						}
					} else {
						prevPage = position;
					}
				} else {
					prevPage = position;
				}
			} else {
				prevPage = position;
			}

			if (toShowSubmitOnTop) {
				// position equal to queList.size() is one past the last question's index.
				if (position == queList.size()) {
					// Hides the soft keyboard from whichever view has focus; a null token is
					// passed when nothing has focus.
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(
							(getCurrentFocus() == null) ? null
									: getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);

					updateQueAnsweredCount();

					Button btnNext = (Button) baseView
							.findViewById(R.id.btnNext);
					btnNext.setText(R.string.quiz_complete_quiz);
				}
			}

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	/**
	 * Counts answered questions and shows them as "count / total", e.g. 3 of 5 answered gives "3 /
	 * 5".
	 */
	private static void updateQueAnsweredCount() {
		textView.setText("");
		count = 0;
		for (int i = 0; i < queList.size(); i++) {
			if (queList.get(i).response
					.length() > 0) {
				count++;
			}
		}
		textView.setText(count + " / " + queList.size());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without intent extras no layout is inflated and no questions are loaded.
		Bundle data = getIntent().getExtras();
		if (data != null) {
			taskID = getIntent().getStringExtra(ARG_TASK_ID);
			inflater = LayoutInflater.from(this);
			baseView = inflater
					.inflate(R.layout.quiz_question, getMiddleContent());
			setLeftActionBtn1Resource(R.attr.cancel, false, true);
			setDetailModuleName();
			startFlipping();

			// initUI must run before setUI, because setUI uses the pager and indicator that initUI
			// looks up.
			initUI();
			setUI();

			// The two maps are loaded only after the UI is built; calculatePoints reads them when
			// the quiz is completed.
			correctPoints = GamificationDAO.getPointsByTask(
					"5", taskID, "CORRECT");
			wrongPoints = GamificationDAO.getPointsByTask("5",
					taskID, "WRONG");
		}
	}

	/**
	 * Initialize Views or UI
	 */
	public void initUI() {
		// Finds the pager and indicator and gives the page change listener to the indicator, which
		// then relays page selections to onPageSelected.
		viewPager = (ViewPager) baseView.findViewById(R.id.pager);

		titlePageIndicator = (TitlePageIndicator) baseView
				.findViewById(R.id.indicator);
		titlePageIndicator.setOnPageChangeListener(onPageChangeListener);
		titlePageIndicator.setFooterColor(ThemeUtil.getInstance()
				.getControllerColor());

		titlePageIndicator.setTitlePadding(DeviceUtil.convertDpToPixel(50.0F, this));
		Typeface fontRegular = Typeface.createFromAsset(getAssets(),
				getString(R.string.font_regular));
		titlePageIndicator.setTypeface(fontRegular);
	}

	/**
	 * Sets data to UI.
	 */
	public void setUI() {
		// The question list is replaced before the adapter is created, so getCount and every
		// fragment read the new list.
		queList = QuizDAO.getQuestionList(this.taskID);
		ViewPagerAdapter mAdapter = new ViewPagerAdapter(
				getSupportFragmentManager());
		viewPager.setAdapter(mAdapter);
		titlePageIndicator.setViewPager(viewPager);
		titlePageIndicator.setCurrentItem(0);

		// The first page is set programmatically, so the footer colour for question 0 is set here.
		if (queList != null && queList.size() > 0) {
			if (queList
					.get(0).isResponseValid(QuizQuestionActivity.this) != null) {
				titlePageIndicator.setFooterColor(Color.RED);
			} else {
				titlePageIndicator.setFooterColor(ThemeUtil.getInstance()
						.getControllerColor());
			}
		}
	}

	/**
	 * Shows the Alert Message to the User
	 * 
	 * @param msg
	 *            Message that is to be displayed
	 */
	private void showAlert(String msg) {
		// Uses the module name stored for feature 25 as the dialog title, or the generic alert
		// string when none is stored.
		String title = CommonsDAO
				.getModuleNameByFeature(25);
		if (TextUtils.isEmpty(title)) {
			title = getString(R.string.alert);
		}

		new AlertDialog.Builder(this).setTitle(title).setMessage(msg)
				.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * Event Listener of the button Next. If Swiped to last question then it
	 * display result.
	 * 
	 * @param v
	 *            Next Button Reference
	 */
	public void onNext(View v) {

		// Only the last question's page completes the quiz; every other page just validates and
		// moves forward.
		int pos = viewPager.getCurrentItem();
		if (pos == queList.size() - 1) {
			String errMsg = queList
					.get(viewPager.getCurrentItem()).isResponseValid(QuizQuestionActivity.this);
			// The checks run in a fixed order and only the first failure is shown: an unanswered
			// question, then an invalid response on this page, then a missing minimum check-in.
			if (!isAllQuestionAttended()) {
				showAlert(getString(R.string.quiz_complete_all_question_msg));
			} else if (!TextUtils.isEmpty(errMsg)) {
				showAlert(errMsg);
			} else if (!QuizDAO.isMinimunCheckInPerformed(taskID)) {
				showAlert(getString(R.string.quiz_minimum_check_in_required));
			} else {
				// Scoring also posts and saves each answer, so it runs only after all three checks
				// have passed.
				int point = calculatePoints();

				// RESULT_OK tells the caller the quiz was completed; the cancel action is hidden
				// so the quiz cannot be left through it afterwards.
				setResult(Activity.RESULT_OK);
				setLeftActionBtn1Visibility(false);

				final View layoutQuiz = baseView
						.findViewById(R.id.layoutQuiz);
				layoutQuiz.setVisibility(View.GONE);
				final View layoutResult = baseView
						.findViewById(R.id.layoutQuizResult);
				layoutResult.setVisibility(View.VISIBLE);

				Animation animation = AnimationUtils.loadAnimation(this,
						R.anim.fade_out);
				animation.setDuration(350);
				layoutQuiz.startAnimation(animation);

				animation = AnimationUtils.loadAnimation(this,
						R.anim.slide_in_from_bottom);
				animation.setDuration(800);

				layoutResult.startAnimation(animation);
				TextView pointTxt = (TextView) layoutResult
						.findViewById(R.id.txtPoint);

				pointTxt.setText(String.valueOf(point));

				// Tapping anywhere on the result panel closes the activity.
				layoutResult.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
		} else {
			String errMsg = queList.get(pos).isResponseValid(QuizQuestionActivity.this);
			if (errMsg != null) {
				showAlert(errMsg);
			} else {
				// toVerify is cleared so onPageSelected does not validate the page again or send
				// the user back during this programmatic move.
				toVerify = false;
				int prev = viewPager.getCurrentItem();
				int next = prev + 1;
				viewPager.setCurrentItem(next, true);
				titlePageIndicator.setCurrentItem(next);
				toVerify = true;
			}
		}
	}

	/**
	 * Checks all questions are attended or not. It returns false if any
	 * question is unattended otherwise true.
	 * 
	 * @return
	 */
	private boolean isAllQuestionAttended() {
		// Treats both null and empty responses as unanswered; an empty question list counts as
		// fully answered.
		for (int i = 0; i < queList.size(); i++) {
			QuestionsVO q = queList.get(i);
			if (TextUtils.isEmpty(q.response)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Calculates the points after question and its required answers. Whenever
	 * quiz completed this method is called.
	 * 
	 * @return Total points that user got after quiz completed. It also saves
	 *         the Quiz result into the database and posts it to the server.
	 */
	private int calculatePoints() {
		int point = 0;

		int correctPoint = 0;
		int correctRefId = 0;

		int wrongPoint = 0;
		int wrongRefId = 0;

		// If a map has no "point_value" entry, that outcome scores 0 with code id 0; when it does
		// have one, "gmfn_code_id" is read from the same map.
		if (correctPoints.containsKey("point_value")) {

			correctPoint = correctPoints.get(
					"point_value").intValue();
			correctRefId = correctPoints.get(
					"gmfn_code_id").intValue();
		}

		if (wrongPoints.containsKey("point_value")) {

			wrongPoint = wrongPoints.get("point_value")
					.intValue();
			wrongRefId = wrongPoints.get(
					"gmfn_code_id").intValue();
		}

		for (int i = 0; i < queList.size(); i++) {
			QuestionsVO que = queList.get(i);
			ArrayList<AnswersVO> ansObjList = que.getAnswers();
			String uRespose = que.response;

			// Unanswered questions are skipped completely: they earn nothing and are neither
			// posted nor saved.
			if (!TextUtils.isEmpty(uRespose)) {

				HashSet<String> cRespose = new HashSet<String>();
				int points = 0, refId = 0;
				// The correct set holds the trimmed ids of the answers whose parameter_1 is "1".
				for (int j = 0; j < ansObjList.size(); j++) {
					AnswersVO ansObj = ansObjList.get(j);
					if (!TextUtils.isEmpty(ansObj.getParameter_1())
							&& ansObj.getParameter_1().equals(String.valueOf(1))) {
						cRespose.add(ansObj.getSurvey_answer_id().trim());
					}
				}

				// The order of ids does not matter but the sets must be equal. Example: correct
				// ids 7 and 9 give {"7","9"}; a response of "9,7" scores correctPoint, while "7"
				// alone scores wrongPoint. A question with no flagged answers always scores as
				// wrong.
				if (!cRespose.isEmpty()
						&& new HashSet<String>(Arrays.asList(uRespose.split(","))).equals(cRespose)) {
					points = correctPoint;
					refId = correctRefId;
					point += correctPoint;
				} else {
					points = wrongPoint;
					refId = wrongRefId;
					point += wrongPoint;
				}

				/**
				 * Updates the points to server
				 */
				GamificationAPI.postCompletedData(this, taskID,
						String.valueOf(refId), String.valueOf(points),
						String.valueOf(que.getSurvey_question_id()),
						uRespose);

				/**
				 * Represents insert the users data into completed task
				 * database table.
				 */
				GamificationDAO.saveCompletedTask(taskID,
						String.valueOf(refId),
						DateUtil.getDBDate(new Date()), String.valueOf(que
								.getSurvey_question_id()),
						EventEdgeApplication.EVENT_ID);
			}

		}

		// Sum of the points for all answered questions, shown on the result panel by onNext.
		return point;
	}

	/*
	 * Handles the ActionBar-Home button to go back
	 */
	@Override
	public void onLeftActionButton1Click() {
		// The left action was set up as a cancel button in onCreate and behaves like the back key.
		onBackPressed();
	}

	/**
	 * A simple pager adapter that represents quiz questions.
	 */
	public class ViewPagerAdapter extends FragmentStatePagerAdapter {

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// One page per loaded question.
			return queList.size();
		}

		@Override
		public Fragment getItem(int pos) {
			// newInstance ignores its activity argument; the fragment gets its activity in
			// onAttach.
			return new ViewPagerFragment().newInstance(pos, QuizQuestionActivity.this);
		}

		/*
		 * Page titles are requested by the indicator after setViewPager(), so
		 * they need not be set manually.
		 */
		@Override
		public CharSequence getPageTitle(int pos) {
			// Question pages are titled with a one-based number, e.g. pos 2 of 5 gives the label
			// followed by "3/5". Positions past the list get the review title when pos is 1 or
			// equals the list size, and an empty title otherwise.
			if (pos < queList.size()) {
				return getString(R.string.question_no) + (pos + 1) + "/"
						+ queList.size();
			} else if (pos == 1) {
				return getString(R.string.question_review);
			} else if (pos == queList.size()) {
				return getString(R.string.question_review);
			}
			return "";
		}
	}

	/**
	 * Represents the questions in Fragment below ViewPagerAdapter declared in
	 * same class.
	 * 
	 */
	public static class ViewPagerFragment extends Fragment {

		/**
		 * The fragment reads its question from the shared static queList by position, so it stores
		 * no question data of its own.
		 */
		SimpleCursorAdapter viewAdapter;
		private int position;
		QuizQuestionActivity activity;
		/**
		 * Create a new instance of ViewPagerFragment, providing "num" as an
		 * argument.
		 */
		public ViewPagerFragment newInstance(int num, QuizQuestionActivity activity) {
			// The index goes in the arguments bundle rather than a field, because a fragment the
			// framework recreates gets its arguments back but not its fields.
			ViewPagerFragment f = new ViewPagerFragment();
			Bundle args = new Bundle();
			args.putInt("num", num);
			f.setArguments(args);
			return f;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			 // Kept for getString calls in addAnswers, such as the drop-down's prompt.
			 this.activity = (QuizQuestionActivity) activity;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Requires the arguments set by newInstance; it is read here before onCreateView uses
			// it.
			position = getArguments().getInt("num");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View v = inflater.inflate(R.layout.quiz_questions_item, null);

			CustomTextView textView = (CustomTextView) v
					.findViewById(R.id.txt_que);
			textView.setText(queList.get(position).getQuestion());

			textView = (CustomTextView) v.findViewById(R.id.txt_que_instruction);
			textView.setText(queList.get(position).getQuestion_instructions());

			LinearLayout layoutView = (LinearLayout) v
					.findViewById(R.id.answer_layout);
			addAnswers(layoutView);

			Button btnNext = (Button) v.findViewById(R.id.btnNext);
			// The last question's button says complete quiz; the others say next question.
			if (position == queList.size() - 1) {
				Button btn = (Button) v.findViewById(R.id.btnNext);
				btn.setText(R.string.quiz_complete_quiz);
			} else {
				Button btn = (Button) v.findViewById(R.id.btnNext);
				btn.setText(R.string.btn_next_que);
			}
			
			GraphicsUtil.setDefaultSelector(btnNext);

			btnNext.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// getActivity() is null once the fragment is detached, and then the click is
					// ignored.
					if (ViewPagerFragment.this.getActivity() != null) {
						((QuizQuestionActivity) ViewPagerFragment.this
								.getActivity()).onNext(v);
					}
				}
			});
			

			return v;
		}

		/**
		 * Adds Answers to the layout of question's item
		 */
		private void addAnswers(LinearLayout layout) {
			// Draws the answer widgets for the question's type code and restores the stored
			// response into them. Any type code other than the four handled draws no answers.
			final QuestionsVO questionVO = queList.get(position);
			final ArrayList<AnswersVO> ansList = questionVO.getAnswers();

			String questionType = questionVO.getType_code();

			if (questionType.equals("single_choice")) {
				if (ansList != null && ansList.size() > 0) {
					RadioGroup radioGroup = new RadioGroup(getActivity());
					RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

					params.setMargins(0, 8, 0, 8);
					// Only answers with a non-empty label get a radio button, and the tag is the
					// index into ansList so the listener can map it back.
					for (int i = 0; i < ansList.size(); i++) {
						AnswersVO answersVO = ansList.get(i);
						if (!TextUtils.isEmpty(answersVO.getLabel())) {
							CustomRadioButton radio = new CustomRadioButton(
									getActivity());
							// Each radio button is added to the group before it can be checked,
							// and the group's listener is attached after the loop, so restoring
							// the saved choice does not write back to the response.
							radioGroup.addView(radio, params);
							if (questionVO.response
									.equals(answersVO.getSurvey_answer_id())) {
								radio.setChecked(true);
							}
							radio.setText(answersVO.getLabel());
							radio.setTextSize(textSize);
							radio.setTag(i);
							radio.setTextColor(Color.BLACK);
							radio.setTypeface(getString(R.string.font_regular));
						}

					}
					layout.addView(radioGroup);

					radioGroup
							.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(RadioGroup group,
										int checkedId) {
									// The single-choice response is the chosen answer's id alone,
									// replacing any earlier choice.
									int id = Integer.parseInt(group.findViewById(checkedId).getTag().toString());
									queList.get(position).response = ansList
											.get(id).getSurvey_answer_id();

								}
							});
				}

			} else if (questionType.equals("multiple_choice")) {
				// The set is filled from the stored response only to decide which boxes start
				// checked.
				hashSet = new HashSet<String>();
				String[] responses = queList.get(position).response
						.split(",");
				for (int i = 0; i < responses.length; i++) {

					if (responses[i] != null && responses[i].length() > 0) {
						hashSet.add(responses[i]);
					}
				}

				if (ansList != null && ansList.size() > 0) {

					CustomCheckBox checkBox;
					AnswersVO answersVO;
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT);
					params.setMargins(0, 8, 0, 8);
					for (int i = 0; i < ansList.size(); i++) {

						answersVO = ansList.get(i);
						if (!TextUtils.isEmpty(answersVO.getLabel())) {
							checkBox = new CustomCheckBox(getActivity());

							if (hashSet
									.contains(answersVO.getSurvey_answer_id())) {
								checkBox.setChecked(true);
							}

							checkBox.setText(answersVO.getLabel());
							checkBox.setTextSize(textSize);
							checkBox.setTextColor(Color.BLACK);
							checkBox.setTag("" + i);
							// The shared listener is attached after setChecked, so restoring a
							// checked box does not rewrite the response.
							checkBox.setOnCheckedChangeListener(checkBoxChangeListener);
							checkBox.setTypeface(getString(R.string.font_regular));
							layout.addView(checkBox, params);
						}

					}
				}
			} else if (questionType.equals("single_line_text")
					|| questionType.equals("multi_line_text")) {

				EditText editText = new EditText(getActivity());
				// Appending the saved text after clearing the field leaves the cursor at the end
				// of the text.
				editText.setText("");
				editText.append(questionVO.response);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.leftMargin = 10;
				params.rightMargin = 10;
				editText.setLayoutParams(params);
				editText.setTextSize(textSize);
				editText.setHint(R.string.question_edit_hint);
				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Each edit writes the whole current text into the response, so an empty
						// field leaves an empty response.
						queList.get(position).response = s.toString();
					}
				});

				if (questionType
						.equals("single_line_text")) {
					editText.setSingleLine(true);
					editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
				} else {
					editText.setGravity(Gravity.TOP);
					editText.setMinLines(3);
				}

				layout.addView(editText);
			} else if (questionType.equals("drop_down_list")
					&& ansList != null && ansList.size() > 0) {

				final Spinner spinner = new Spinner(getActivity());
				List<String> labels = new ArrayList<String>();

				// Index 0 of the spinner is a select prompt, so answer j sits at j + 1. Example: a
				// response equal to the id of ansList.get(2) gives selectedIndex 3; with no match
				// the prompt stays selected.
				int selectedIndex = 0;
				String searchVal = queList.get(position).response;

				for (int j = 0; j < ansList.size(); j++) {
					if (ansList.get(j).getSurvey_answer_id()
							.equals(searchVal)) {
						selectedIndex = j + 1;
					}
					labels.add(ansList.get(j).getLabel());
				}

				if (labels.size() > 0) {
					labels.add(0, activity.getString(R.string.select));
				}

				// Creating adapter for spinner
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_spinner_item, labels);

				dataAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				// attaching data adapter to spinner
				spinner.setAdapter(dataAdapter);
				spinner.setSelection(selectedIndex);

				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View view,
							int pos, long id) {
						// Choosing the prompt clears the response to ""; any other row maps back
						// to ansList.get(pos - 1).
						if (pos > 0) {
							queList.get(position).response = ansList
									.get(pos - 1).getSurvey_answer_id();
						} else {
							queList.get(position).response = "";
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

				layout.addView(spinner);
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Adds a fixed entry so the saved bundle always holds at least one key before the base
			// class writes its own state.
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
					"WORKAROUND_FOR_BUG_19917_VALUE");
			super.onSaveInstanceState(outState);
		}
	}

	/**
	 * These action bar buttons have no action on this screen.
	 */
	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onRightActionButton1Click() {
	}

	@Override
	public void onRightActionButton2Click() {
	}
}
