/*
 * Lets the user view and edit their profile and score details, then save them to a remote service
 * and to local caches. Stored values come from the cached "userBase" and "userScore" JSON files,
 * and the choice lists come from asset configs; initData fills the widgets and records each
 * starting value in originalValues. Tapping a choice row sets the shared `type` code before
 * opening a picker, so the single filterSelect callback knows which field to update. Saving
 * rewrites the caches and resets originalValues, which is what stops onBackPressed from asking
 * about unsaved changes. The avatar path chains gallery or camera (100/200) into a crop (300),
 * then compresses the image and uploads it.
 */
package com.fenretia.www.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenretia.www.MyApplication;
import com.fenretia.www.R;
import com.fenretia.www.bean.FilterType;
import com.fenretia.www.bean.UserBase;
import com.fenretia.www.bean.UserScore;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.interfaces.FilterSelect;
import com.fenretia.www.utils.AppConfigUtils;
import com.fenretia.www.utils.FastJSONHelper;
import com.fenretia.www.utils.FileUtils;
import com.fenretia.www.utils.HttpHelp;
import com.fenretia.www.utils.NetUtils;
import com.fenretia.www.utils.SharedPreferencesHelper;
import com.fenretia.www.utils.SoftKeyBoardUtils;
import com.fenretia.www.utils.Tools;
import com.fenretia.www.view.CustomProgressDialog;
import com.fenretia.www.view.FenretiaDialog;
import com.fenretia.www.view.wheelview.FilterFieldPopWindow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDetailActivity extends BaseActivity {
	private final static String TAG = UserDetailActivity.class.getSimpleName();
	private ImageView headerIv;
	private EditText nameEt, phoneEt, gpaEt, toeflEt, ieltsEt, satEt;
	/**
	 * One file URI reused for three jobs: the camera writes the photo here, the crop step writes
	 * its result here, and request 300 reads the final image back from here.
	 */
	private Uri mUri;
	private RequestParams params;
	/**
	 * Items for the avatar dialog; index 0 opens the gallery and index 1 the camera, matching the
	 * `which` cases in showUpdateMode.
	 */
	private String[] modes = { "选择本地图片", "拍照" };
	private Button saveButton;
	private TextView sexTv, gradeTv, hightSchoolTv, rankTv, emailTv;
	/**
	 * Choice lists parsed from assets in initData; the pickers and filterSelect both index into
	 * these same lists, so the index a picker reports must refer to the list it was built from.
	 */
	private List<FilterType> sexTypes, gradeTypes, hightSchoolTyps, rankTypes;
	/**
	 * Current selection for each choice row; its type_value is shown in the row and its type_name
	 * is what gets sent to the server and cached, with "" sent when nothing is selected.
	 */
	private FilterType sexType, gradeType, hightSchoolType, rankType;
	private FilterFieldPopWindow sexPopWindow, gradePopWindow, hightSchoolPopWindow, rankPopWindow;
	/**
	 * Shared by the profile save and the avatar upload; each success or failure path dismisses it
	 * and sets it to null, so the next request creates a new one with its own message.
	 */
	private CustomProgressDialog progressDialog;
	private UserBase userBase;
	private UserScore userScore;
	/**
	 * Single Toast reused by showTextToast and cancelled in onBackPressed before the screen
	 * closes.
	 */
	private Toast toast;
	/**
	 * Fixed slot order: 0 name, 1 phone, 2 GPA, 3 TOEFL, 4 IELTS, 5 SAT, 6 sex, 7 grade, 8 high
	 * school, 9 rank; checkUserInfo reads these same indices.
	 */
	private List<String> originalValues;// 记录初始化的值
	/**
	 * Code of the row whose picker is open (101 sex, 201 grade, 301 high school, 401 rank); set in
	 * onClick and read later when filterSelect fires.
	 */
	private int type;
	private RelativeLayout rootView;
	private FilterSelect filterSelect;

	private RelativeLayout headerLayout, nameLayout, sexLayout, gradeLayout, hightSchoolLayout, rankLayout,
			phoneLayout, emailLayout, gpaLayout, toeflLayout, ieltsLayout, satLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setTag(TAG);
		setContentView(R.layout.activity_user_detail);
		// initView must run first because initData writes stored values into the widgets it finds.
		initView();
		initData();
	}

	@Override
	public void initView() {
		rootView = (RelativeLayout) findViewById(R.id.activity_user_detail_root);
		View view = findViewById(R.id.activity_user_detail_topbar);
		// leftIv and middleTv are not declared here, so they are inherited from BaseActivity.
		leftIv = (ImageView) view.findViewById(R.id.home_bar_left_iv);
		middleTv = (TextView) view.findViewById(R.id.home_bar_middle_tv);
		saveButton = (Button) view.findViewById(R.id.home_bar_right_bt);

		leftIv.setVisibility(View.VISIBLE);
		saveButton.setVisibility(View.VISIBLE);

		middleTv.setText(R.string.fragment_my_information_title);
		saveButton.setText(R.string.fenretia_save);

		// Every click listener set here is this activity, so onClick tells the sources apart by
		// view id.
		leftIv.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		// 头像
		headerLayout = (RelativeLayout) findViewById(R.id.activity_user_detail_header);
		TextView headerTv = ((TextView) headerLayout.findViewById(R.id.user_detail_item_logo_left));
		headerIv = ((ImageView) headerLayout.findViewById(R.id.user_detail_item_logo_logo));

		headerTv.setText(R.string.activity_user_detail_header);
		headerIv.setOnClickListener(this);

		// 真实名
		nameLayout = (RelativeLayout) findViewById(R.id.activity_user_detail_realname);
		TextView nameLeft = (TextView) nameLayout.findViewById(R.id.user_detail_item_logo_left);
		nameEt = (EditText) nameLayout.findViewById(R.id.user_detail_item_logo_name_et);

		nameLeft.setText(R.string.activity_user_detail_realname);
		nameEt.setVisibility(View.VISIBLE);
		// The text is kept from onTextChanged and checked in afterTextChanged; when
		// Tools.getLimitSubstring returns something different, the field is rewritten and the
		// cursor moved to the end. That setText runs the watcher again, but the text then matches
		// the limited form, so it does not loop.
		nameEt.addTextChangedListener(new TextWatcher() {
			String temp;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(temp)) {
					String limitSubstring = Tools.getLimitSubstring(temp, 20);
					if (!TextUtils.isEmpty(limitSubstring) && !limitSubstring.equals(temp)) {
						nameEt.setText(limitSubstring);
						nameEt.setSelection(limitSubstring.length());
						Toast.makeText(getApplicationContext(), "最多输入10个汉字", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// 性别
		sexLayout = (RelativeLayout) findViewById(R.id.activity_user_detail_sex);
		TextView sexLeft = (TextView) sexLayout.findViewById(R.id.user_detail_item_logo_left);
		sexTv = (TextView) sexLayout.findViewById(R.id.user_detail_item_logo_right_tv);

		sexLeft.setText(R.string.activity_user_detail_sex);
		sexTv.setVisibility(View.VISIBLE);
		sexLayout.setOnClickListener(this);

		// 年级
		gradeLayout = (RelativeLayout) findViewById(R.id.activity_user_detail_grade);
		TextView gradeLeft = (TextView) gradeLayout.findViewById(R.id.user_detail_item_logo_left);
		gradeTv = (TextView) gradeLayout.findViewById(R.id.user_detail_item_logo_right_tv);

		gradeLeft.setText(R.string.activity_user_detail_grade);
		gradeTv.setVisibility(View.VISIBLE);
		gradeLayout.setOnClickListener(this);

		// 高中阶段
		hightSchoolLayout = (RelativeLayout) findViewById(R.id.activity_user_detail_hightschool);
		TextView hightLeft = (TextView) hightSchoolLayout.findViewById(R.id.user_detail_item_logo_left);
		hightSchoolTv = (TextView) hightSchoolLayout.findViewById(R.id.user_detail_item_logo_right_tv);

		hightLeft.setText(R.string.activity_choose_school_hightschool_txt);
		hightSchoolTv.setVisibility(View.VISIBLE);
		hightSchoolLayout.setOnClickListener(this);

		// 学校排名
		rankLayout = (RelativeLayout) findViewById(R.id.activity_user_detail_rank);
		TextView rankLeft = (TextView) rankLayout.findViewById(R.id.user_detail_item_logo_left);
		rankTv = (TextView) rankLayout.findViewById(R.id.user_detail_item_logo_right_tv);

		rankLeft.setText(R.string.activity_choose_school_grade_txt);
		rankTv.setVisibility(View.VISIBLE);
		rankLayout.setOnClickListener(this);

		// 手机号
		phoneLayout = (RelativeLayout) findViewById(R.id.activity_user_detail_phone);
		TextView phoneLeft = (TextView) phoneLayout.findViewById(R.id.user_detail_item_logo_left);
		phoneEt = (EditText) phoneLayout.findViewById(R.id.user_detail_item_logo_right_et);

		phoneLeft.setText(R.string.activity_user_detail_phone);
		phoneEt.setVisibility(View.VISIBLE);
		// Phone input is limited to 11 characters and to the numeric keyboard.
		phoneEt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(11) });
		phoneEt.setInputType(InputType.TYPE_CLASS_NUMBER);

		// 邮箱
		emailLayout = (RelativeLayout) findViewById(R.id.activity_user_detail_eamil);
		TextView emailLeft = (TextView) emailLayout.findViewById(R.id.user_detail_item_logo_left);
		emailTv = (TextView) emailLayout.findViewById(R.id.user_detail_item_logo_right_tv);

		emailLeft.setText(R.string.activity_user_detail_email);
		emailTv.setVisibility(View.VISIBLE);
		// The email row is display-only: it has no click listener, its trailing drawable is
		// removed, and initData replaces this text with the stored email.
		emailTv.setCompoundDrawables(null, null, null, null);
		emailTv.setText("someone@mail.example");

		// GPA
		gpaLayout = (RelativeLayout) findViewById(R.id.activity_user_detail_gpa);
		TextView gpaLeft = (TextView) gpaLayout.findViewById(R.id.user_detail_item_logo_left);
		gpaEt = (EditText) gpaLayout.findViewById(R.id.user_detail_item_logo_right_et);

		gpaLeft.setText(R.string.activity_choose_school_gpa_txt);
		gpaEt.setVisibility(View.VISIBLE);
		gpaEt.setHint(R.string.gpa_score_hint);
		// The two flags occupy different bits, so adding them gives the same value as OR-ing them:
		// numbers with a decimal point.
		gpaEt.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL);
		gpaEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A leading dot gets a zero in front, for example ".5" becomes "0.5". setText runs
				// this watcher again with the new text.
				if (s.length() > 0 && (s.toString().trim().substring(0, 1).equals("."))) {
					s = "0" + s;
					gpaEt.setText(s);
					gpaEt.setSelection(gpaEt.length());
				}
				if (s.toString().contains(".")) {
					// Keeps at most two digits after the dot: for "3.456" the dot is at 1 and
					// 5-1-1 = 3 > 2, so the text becomes substring(0, 4) = "3.45".
					if (s.length() - 1 - s.toString().indexOf(".") > 2) {
						s = s.toString().substring(0, s.toString().indexOf(".") + 3);
						gpaEt.setText(s);
						gpaEt.setSelection(gpaEt.length());
					}
				}
				// A leading zero may only be followed by a dot: "05" is cut back to "0", while
				// "0.5" stays as it is.
				if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
					if (!s.toString().substring(1, 2).equals(".")) {
						gpaEt.setText(s.subSequence(0, 1));
						gpaEt.setSelection(1);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(gpaEt.getText().toString().trim())) {
					// Only warns about values above 4; the text is left as it is, so an
					// out-of-range value can still be saved.
					if (Float.valueOf(gpaEt.getText().toString().trim()) > 4) {

						showTextToast("GPA成绩输入错误! 请填写0~4");
					}
				}
			}
		});

		// toefl
		toeflLayout = (RelativeLayout) findViewById(R.id.activity_user_detail_toefl);
		TextView toeflLeft = (TextView) toeflLayout.findViewById(R.id.user_detail_item_logo_left);
		toeflEt = (EditText) toeflLayout.findViewById(R.id.user_detail_item_logo_right_et);

		toeflLeft.setText(R.string.activity_choose_school_toefl_txt);
		toeflEt.setVisibility(View.VISIBLE);
		toeflEt.setHint(R.string.toefl_score_hint);
		toeflEt.setInputType(InputType.TYPE_CLASS_NUMBER);
		toeflEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(toeflEt.getText().toString().trim())) {
					// Parses the integer and warns when it is above 120, without changing the
					// text.
					if (Integer.valueOf(toeflEt.getText().toString().trim()) > 120) {

						showTextToast("托福成绩输入错误! 请填写0~120");
					}
				}
			}
		});

		// ielts
		ieltsLayout = (RelativeLayout) findViewById(R.id.activity_user_detail_ielts);
		TextView ieltsLeft = (TextView) ieltsLayout.findViewById(R.id.user_detail_item_logo_left);
		ieltsEt = (EditText) ieltsLayout.findViewById(R.id.user_detail_item_logo_right_et);

		ieltsLeft.setText(R.string.activity_choose_school_ielts_txt);
		ieltsEt.setVisibility(View.VISIBLE);
		ieltsEt.setHint(R.string.ielts_score_hint);
		ieltsEt.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL);
		ieltsEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same leading-dot and leading-zero handling as the GPA field, but only one
				// decimal place is allowed.
				if (s.length() > 0 && (s.toString().trim().substring(0, 1).equals("."))) {
					s = "0" + s;
					ieltsEt.setText(s);
					ieltsEt.setSelection(ieltsEt.length());
				}
				if (s.toString().contains(".")) {
					// For "6.55" the dot is at 1 and 4-1-1 = 2 > 1, so the text becomes
					// substring(0, 3) = "6.5".
					if (s.length() - 1 - s.toString().indexOf(".") > 1) {
						s = s.toString().substring(0, s.toString().indexOf(".") + 2);
						ieltsEt.setText(s);
						ieltsEt.setSelection(ieltsEt.length());
					}
				}
				if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
					if (!s.toString().substring(1, 2).equals(".")) {
						ieltsEt.setText(s.subSequence(0, 1));
						ieltsEt.setSelection(1);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(ieltsEt.getText().toString().trim())) {
					// Warns when the value is above 9; the text stays unchanged.
					if (Float.valueOf(ieltsEt.getText().toString().trim()) > 9) {
						showTextToast("雅思成绩输入错误! 请填写0~9");
					}
				}
			}
		});

		// sat
		satLayout = (RelativeLayout) findViewById(R.id.activity_user_detail_sat);
		TextView satLeft = (TextView) satLayout.findViewById(R.id.user_detail_item_logo_left);
		satEt = (EditText) satLayout.findViewById(R.id.user_detail_item_logo_right_et);

		satLeft.setText(R.string.activity_choose_school_sat_txt);
		satEt.setVisibility(View.VISIBLE);
		satEt.setHint(R.string.sat_score_hint);
		satEt.setInputType(InputType.TYPE_CLASS_NUMBER);
		satEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(satEt.getText().toString().trim())) {
					// Warns when the value is above 2400; as with the other scores, this is only a
					// message and the save is not blocked.
					if (Integer.valueOf(satEt.getText().toString().trim()) > 2400) {
						showTextToast("SAT成绩输入错误! 请填写0~2400");
					}
				}
			}
		});
	}

	@Override
	public void initData() {
		params = new RequestParams();
		originalValues = new ArrayList<>();

		// Fixed avatar file "user.jpg" in a "Fenretia" folder on external storage, turned into the
		// file URI used by the camera and crop steps.
		String path = Environment.getExternalStorageDirectory().toString() + "/" + "Fenretia";
		String IMAGE_FILE_NAME = "user.jpg";
		File file = new File(path, IMAGE_FILE_NAME);
		mUri = Uri.fromFile(file);

		// These are the same cache files that updateUser and updateLogo write, so values saved
		// earlier show up here the next time the screen opens. Either object can be null, and
		// every later read checks for that.
		userBase = FastJSONHelper.deserialize(FileUtils.readFile(this, "userBase"), UserBase.class);
		userScore = FastJSONHelper.deserialize(FileUtils.readFile(this, "userScore"), UserScore.class);

		// Each asset config holds its options as an array under "contents", parsed into FilterType
		// items.
		sexTypes = JSON.parseArray(
				AppConfigUtils.getJSONFromAsset(getApplicationContext(), "sex_field").getString("contents"),
				FilterType.class);
		gradeTypes = JSON.parseArray(
				AppConfigUtils.getJSONFromAsset(getApplicationContext(), "grade_field").getString("contents"),
				FilterType.class);
		hightSchoolTyps = JSON.parseArray(
				AppConfigUtils.getJSONFromAsset(getApplicationContext(), "hight_school").getString("contents"),
				FilterType.class);
		rankTypes = JSON.parseArray(
				AppConfigUtils.getJSONFromAsset(getApplicationContext(), "school_rank").getString("contents"),
				FilterType.class);

		// Missing cache objects fall back to empty text or an empty image URL, so the form still
		// opens blank.
		ImageLoader.getInstance().displayImage(userBase != null ? userBase.getIcon() : "", headerIv);
		nameEt.setText(userBase != null ? userBase.getFullname() : "");
		// Each value is read back from the widget after setText, so the recorded starting value
		// matches exactly what checkUserInfo will compare against.
		originalValues.add(0, nameEt.getText().toString());
		phoneEt.setText(userBase != null ? userBase.getTelephone() : "");
		originalValues.add(1, phoneEt.getText().toString());
		emailTv.setText(userBase != null ? userBase.getEmail() : "");
		gpaEt.setText(userScore != null ? userScore.getSchool_gpa() : "");
		originalValues.add(2, gpaEt.getText().toString());
		toeflEt.setText(userScore != null ? userScore.getSchool_toefl() : "");
		originalValues.add(3, toeflEt.getText().toString());
		ieltsEt.setText(userScore != null ? userScore.getSchool_ielts() : "");
		originalValues.add(4, ieltsEt.getText().toString());
		satEt.setText(userScore != null ? userScore.getSchool_sat() : "");
		originalValues.add(5, satEt.getText().toString());

		// Finds the option whose type_name equals the stored sex, shows its type_value, and
		// records it in slot 6. If no option matches, or userBase is null, the last iteration puts
		// "" in slot 6 instead. The size check keeps a slot from being added twice; the next three
		// loops fill slots 7 to 9 the same way.
		for (int i = 0; i < sexTypes.size(); i++) {
			if (userBase != null && userBase.getSex().equals(sexTypes.get(i).getType_name())) {
				sexTv.setText(sexTypes.get(i).getType_value());
				sexType = sexTypes.get(i);
				originalValues.add(6, sexTv.getText().toString());
				break;
			} else if (i == sexTypes.size() - 1) {
				if (originalValues.size() == 6) {
					originalValues.add(6, "");
				}
			}
		}

		for (int i = 0; i < gradeTypes.size(); i++) {
			if (userBase != null && userBase.getGrade().equals(gradeTypes.get(i).getType_name())) {
				gradeTv.setText(gradeTypes.get(i).getType_value());
				gradeType = gradeTypes.get(i);
				originalValues.add(7, gradeTv.getText().toString());
				break;
			} else if (i == gradeTypes.size() - 1) {
				if (originalValues.size() == 7) {
					originalValues.add(7, "");
				}
			}
		}

		for (int i = 0; i < hightSchoolTyps.size(); i++) {
			if (userBase != null && userBase.getHigh_school_level().equals(hightSchoolTyps.get(i).getType_name())) {
				hightSchoolTv.setText(hightSchoolTyps.get(i).getType_value());
				hightSchoolType = hightSchoolTyps.get(i);
				originalValues.add(8, hightSchoolTv.getText().toString());
				break;
			} else if (i == hightSchoolTyps.size() - 1) {
				if (originalValues.size() == 8) {
					originalValues.add(8, "");
				}
			}
		}

		for (int i = 0; i < rankTypes.size(); i++) {
			if (userScore != null && userScore.getSchool_rank().equals(rankTypes.get(i).getType_name())) {
				rankTv.setText(rankTypes.get(i).getType_value());
				rankType = rankTypes.get(i);
				originalValues.add(9, rankTv.getText().toString());
				break;
			} else if (i == rankTypes.size() - 1) {
				if (originalValues.size() == 9) {
					originalValues.add(9, "");
				}
			}
		}
		// One callback serves all four pickers; it relies on `type` having been set in onClick
		// just before the picker opened.
		filterSelect = new FilterSelect() {

			@Override
			public void select(int index) {
				// The index applies to the list that matches the current code, for example type
				// 201 with index 2 selects gradeTypes.get(2) and shows its type_value in the grade
				// row.
				switch (type) {
				case 101:
					sexTv.setText(sexTypes.get(index).getType_value());
					sexType = sexTypes.get(index);
					break;
				case 201:
					gradeTv.setText(gradeTypes.get(index).getType_value());
					gradeType = gradeTypes.get(index);
					break;
				case 301:
					hightSchoolTv.setText(hightSchoolTyps.get(index).getType_value());
					hightSchoolType = hightSchoolTyps.get(index);
					break;
				case 401:
					rankTv.setText(rankTypes.get(index).getType_value());
					rankType = rankTypes.get(index);
					break;

				default:
					break;
				}
			}
		};
	}

	@Override
	public void onClick(View v) {
		// Choice rows first set the `type` code and then open their picker. The avatar image opens
		// the source dialog, the left bar icon goes through the unsaved-changes check, and the
		// right bar button saves.
		switch (v.getId()) {
		case R.id.activity_user_detail_sex:
			// 性别
			type = 101;
			showPopWindow(sexPopWindow, sexTypes);
			break;
		case R.id.activity_user_detail_grade:
			// 年级
			type = 201;
			showPopWindow(gradePopWindow, gradeTypes);
			break;
		case R.id.activity_user_detail_hightschool:
			// 高中阶段
			type = 301;
			showPopWindow(hightSchoolPopWindow, hightSchoolTyps);
			break;
		case R.id.activity_user_detail_rank:
			// 排名
			type = 401;
			showPopWindow(rankPopWindow, rankTypes);
			break;
		case R.id.user_detail_item_logo_logo:
			// 头像
			showUpdateMode();
			break;
		case R.id.home_bar_left_iv:
			onBackPressed();
			break;
		case R.id.home_bar_right_bt:
			// 保存用户信息
			updateUser();
			break;
		default:
			break;
		}
	}

	/**
	 * 更新用户信息
	 */
	private void updateUser() {
		// With no network, only a message is shown and nothing is sent.
		if (!NetUtils.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
		} else {
			// 显示进度条
			if (progressDialog == null) {
				progressDialog = new CustomProgressDialog(this, R.string.update_userbase);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
			}

			// A new RequestParams is built for each save, so fields from an earlier request are
			// not carried over.
			params = new RequestParams();
			params.addBodyParameter("data[fullname]", nameEt.getText().toString().trim());
			params.addBodyParameter("data[sex]", sexType != null ? sexType.getType_name() : "");
			params.addBodyParameter("data[high_school_level]",
					hightSchoolType != null ? hightSchoolType.getType_name() : "");
			params.addBodyParameter("data[telephone]", phoneEt.getText().toString().trim());
			params.addBodyParameter("data[grade]", gradeType != null ? gradeType.getType_name() : "");
			params.addBodyParameter("data[school_rank]", rankType != null ? rankType.getType_name() : "");

			params.addBodyParameter("data[school_gpa]", gpaEt.getText().toString().trim());
			params.addBodyParameter("data[school_toefl]", toeflEt.getText().toString().trim());
			params.addBodyParameter("data[school_ielts]", ieltsEt.getText().toString().trim());
			params.addBodyParameter("data[school_sat]", satEt.getText().toString().trim());

			// All ten fields are sent each time, including unchanged ones; choice fields send
			// type_name, and "" when nothing is selected.
			HttpHelp.send("https://www.app-service.example/app/v3/user/update", params, new RequestCallBack<String>() {

				@Override
				public void onStart() {
					super.onStart();
					if (progressDialog != null) {
						progressDialog.show();
					}
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// The dialog is dismissed and cleared before the response is read, so the next
					// request shows a new dialog.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					// Only a "success" value of 1 counts as saved; any other value just shows the
					// failure message and leaves caches and originalValues unchanged.
					if (1 == FastJSONHelper.parseObject(responseInfo.result).getIntValue("success")) {
						if (userBase == null) userBase = new UserBase();
						if (userScore == null) userScore = new UserScore();
						userBase.setFullname(nameEt.getText().toString().trim());
						userBase.setSex(sexType != null ? sexType.getType_name() : "");
						userBase.setGrade(gradeType != null ? gradeType.getType_name() : "");
						// Unlike sex and grade, which fall back to "", high school level and rank
						// fall back to "1" in the cache when nothing is selected, although "" was
						// sent for them.
						userBase.setHigh_school_level(hightSchoolType != null ? hightSchoolType.getType_name() : "1");
						userScore.setSchool_rank(rankType != null ? rankType.getType_name() : "1");

						userBase.setTelephone(phoneEt.getText().toString().trim());
						userScore.setSchool_gpa(gpaEt.getText().toString().trim());
						userScore.setSchool_toefl(toeflEt.getText().toString().trim());
						userScore.setSchool_ielts(ieltsEt.getText().toString().trim());
						userScore.setSchool_sat(satEt.getText().toString().trim());

						// Rewrites the cache files that initData reads, so the next visit shows
						// the saved values.
						FileUtils.saveToFile(getApplicationContext(), "userBase",
								FastJSONHelper.serialize(userBase));// 缓存用户信息
						FileUtils.saveToFile(getApplicationContext(), "userScore",
								FastJSONHelper.serialize(userScore));// 缓存用户信息

						// The saved name and scores are also written to shared preferences under
						// the cache_* keys, and the name as well under user_true_name.
						Map<String, String> map = new HashMap<>();
						map.put("user_true_name", userBase.getFullname());
						map.put("cache_name", userBase.getFullname());
						map.put("cache_highschool", userBase.getHigh_school_level());
						map.put("cache_rank", userScore.getSchool_rank());
						map.put("cache_gpa", userScore.getSchool_gpa());
						map.put("cache_sat", userScore.getSchool_sat());
						map.put("cache_toefl", userScore.getSchool_toefl());
						map.put("cache_ielts", userScore.getSchool_ielts());

						SharedPreferencesHelper.saveString(map);

						map.clear();

						// Takes a new snapshot of the form in the same ten slots, so checkUserInfo
						// returns false and back no longer asks to save.
						originalValues.clear();
						originalValues.add(0, nameEt.getText().toString());
						originalValues.add(1, phoneEt.getText().toString());
						originalValues.add(2, gpaEt.getText().toString());
						originalValues.add(3, toeflEt.getText().toString());
						originalValues.add(4, ieltsEt.getText().toString());
						originalValues.add(5, satEt.getText().toString());
						originalValues.add(6, sexTv.getText().toString());
						originalValues.add(7, gradeTv.getText().toString());
						originalValues.add(8, hightSchoolTv.getText().toString());
						originalValues.add(9, rankTv.getText().toString());
						Toast.makeText(UserDetailActivity.this, "资料更新成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(UserDetailActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
					}
				}

				// On a network failure only the dialog is closed; no message is shown and the form
				// stays edited, so back will still ask to save.
				@Override
				public void onFailure(HttpException e, String s) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			});
		}
	}

	private void showUpdateMode() {
		// Both choices use startActivityForResult, and onActivityResult handles the result: 100
		// for the gallery, 200 for the camera.
		new AlertDialog.Builder(this).setTitle("更换头像").setItems(modes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					Intent intent = new Intent();
					/* 开启Pictures画面Type设定为image */
					intent.setType("image/*");
					/* 使用Intent.ACTION_GET_CONTENT这个Action */
					intent.setAction(Intent.ACTION_GET_CONTENT);
					/* 取得相片后返回本画面 */
					startActivityForResult(intent, 100);
					break;
				case 1:
					// The camera writes the full photo to mUri instead of returning it in the
					// result Intent, so case 200 takes the image from mUri.
					Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
					startActivityForResult(openCameraIntent, 200);
					break;
				default:
					break;
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled step at any point ends the chain without doing anything, leaving the current
		// avatar as it was.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			// The camera photo is already at mUri, so it is cropped from there.
			case 200:
				startCropPhoto(mUri);
				break;
			// The gallery returns its pick in the result data, and that URI goes to the crop step.
			case 100:
				Uri uri = data.getData();
				startCropPhoto(uri);
				break;
			case 300:
				// The crop wrote its result to mUri. The image is decoded, compressed to at most
				// 1000 KB, and uploaded, with a network check done first.
				if (mUri != null && NetUtils.isNetworkAvailable(getApplicationContext())) {
					try {
						InputStream in = getContentResolver().openInputStream(mUri);
						Bitmap bitmap = BitmapFactory.decodeStream(in);
						in.close();
						// The local decoded bitmap is recycled after the upload has been started;
						// updateLogo works with the compressed copy returned by compressPhoto.
						updateLogo(compressPhoto(bitmap, 1000));
						if(bitmap != null && !bitmap.isRecycled()){
							bitmap.recycle();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(this, "修改失败", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The photo is final so the callback can show it once the upload succeeds.
	 */
	private void updateLogo(final Bitmap photo) {
		// 显示进度条
		if (progressDialog == null) {
			progressDialog = new CustomProgressDialog(this, R.string.update_logo);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setCancelable(false);
		}

		// The bitmap is encoded as JPEG at quality 100 and sent as Base64 text along with the file
		// extension.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] bytes = baos.toByteArray();
		String binary = Base64.encodeToString(bytes, Base64.DEFAULT);

		RequestParams params = new RequestParams();
		params.addBodyParameter("data[image_binary]", binary);
		params.addBodyParameter("data[image_extension]", "jpg");

		HttpHelp.send("https://www.app-service.example/app/v3/user/logo", params, new RequestCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				if (progressDialog != null) {
					progressDialog.show();
				}
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				JSONObject jsonObject = FastJSONHelper.parseObject(responseInfo.result);
				// On success, "contents" holds the new icon URL. It goes into userBase, shared
				// preferences and the userBase cache file, and the new bitmap is shown right away.
				if (1 == jsonObject.getIntValue("success")) {
					headerIv.setImageBitmap(photo);
					if (userBase == null) userBase = new UserBase();
					userBase.setIcon(jsonObject.getString("contents"));
					// A global flag set after a successful avatar upload, so other code can tell
					// that the avatar changed.
					MyApplication.updateHead = true;
					SharedPreferencesHelper.save("user_head_url", userBase.getIcon());
					FileUtils.saveToFile(getApplicationContext(), "userBase", FastJSONHelper.serialize(userBase));// 缓存用户信息
					Toast.makeText(UserDetailActivity.this, "上传成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(UserDetailActivity.this, "上传失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(HttpException e, String s) {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	/**
	 * Starts the system crop action with a 1:1 ratio and 400x400 output. The result goes into mUri
	 * instead of being returned as data, and it comes back with request code 300.
	 */
	private void startCropPhoto(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 400);
		intent.putExtra("outputY", 400);
		intent.putExtra("scale", true);
		// Even when the source is a gallery URI, the cropped result always ends up at mUri.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);

		startActivityForResult(intent, 300);
	}

	/**
	 * Re-encodes the bitmap at lower JPEG quality until it fits, then decodes the bytes back into
	 * a new Bitmap.
	 */
	private Bitmap compressPhoto(Bitmap bitmap, int maxSize) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		// Size is measured in whole KB, rounded down, and quality drops by 10 each round. For
		// example, 2500 KB at quality 100 is tried again at 90, then 80, and so on until 1000 or
		// less; 1000 KB plus 1023 bytes still counts as 1000 and passes.
		while (baos.toByteArray().length / 1024 > maxSize) {
			baos.reset();
			options -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		return BitmapFactory.decodeStream(bais, null, null);
	}

	/**
	 * The keyboard is hidden first so it does not cover the bottom picker. The picker is built
	 * with the given list and the shared filterSelect callback, then shown at the bottom of
	 * rootView.
	 */
	public void showPopWindow(FilterFieldPopWindow popWindow, List<FilterType> typeList) {
		SoftKeyBoardUtils.hideSoftKeyBoard(this, rootView);

		if (popWindow == null){
			popWindow = new FilterFieldPopWindow(this, typeList, filterSelect);
		}

		// The transparent background drawable is set before the window is shown.
		popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		popWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
	}

	@Override
	public void onBackPressed() {
		// If anything differs from the snapshot, a dialog asks whether to save; otherwise the
		// pending toast is cancelled and the screen closes with a slide-out animation.
		if (checkUserInfo()) {
			hintSave();
		} else {
			if (toast != null) {
				toast.cancel();
			}
			super.onBackPressed();
			overridePendingTransition(0, R.anim.slide_out_right);
		}
	}

	/**
	 * 检查用户信息的变动
	 */
	private boolean checkUserInfo() {
		// Compares each widget's current text with its slot in originalValues (0 to 9), so this
		// needs all ten slots filled by initData or by a successful save.
		return !nameEt.getText().toString().equals(originalValues.get(0))
				|| !phoneEt.getText().toString().equals(originalValues.get(1))
				|| !gpaEt.getText().toString().equals(originalValues.get(2))
				|| !toeflEt.getText().toString().equals(originalValues.get(3))
				|| !ieltsEt.getText().toString().equals(originalValues.get(4))
				|| !satEt.getText().toString().equals(originalValues.get(5))
				|| !sexTv.getText().toString().equals(originalValues.get(6))
				|| !gradeTv.getText().toString().equals(originalValues.get(7))
				|| !hightSchoolTv.getText().toString().equals(originalValues.get(8))
				|| !rankTv.getText().toString().equals(originalValues.get(9));
	}

	/**
	 * 提示用户保存编辑
	 */
	private void hintSave() {
		// "Save" only starts updateUser and leaves the screen open; "Don't save" closes it right
		// away without saving.
		new FenretiaDialog.Builder().create(this).setTitle("提示")
				.setMessage("修改的资料还没有保存!", Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL)
				.setPositiveButton("去保存", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						updateUser();
					}
				}).setNegativeButton("不保存", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						overridePendingTransition(0, R.anim.slide_out_right);
					}
				}).show();
	}

	/**
	 * Reuses one Toast, so repeated range warnings while typing replace the shown text instead of
	 * queueing new messages.
	 */
	private void showTextToast(String msg) {
		if (toast == null) {
			toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(msg);
		}
		toast.show();
	}
}
