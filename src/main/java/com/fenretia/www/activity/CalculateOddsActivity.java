/*
 * Collects a student's class rank, GPA, SAT, TOEFL and IELTS scores for one school and passes them
 * to CalculateValuesActivity. The school's name, nid and picture arrive as intent extras, and the
 * rank choices come from a bundled JSON asset. Previously entered scores and the chosen rank are
 * restored from SharedPreferences. They are saved again when the button is tapped or a rank is
 * picked. Text watchers normalise the GPA and IELTS input, and after every edit they re-run
 * checkButtonStatus, which enables the submit button only while a rank is set and each filled
 * score is in range.
 */
package com.fenretia.www.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenretia.www.R;
import com.fenretia.www.bean.FilterType;
import com.fenretia.www.framwork.BaseActivity;
import com.fenretia.www.interfaces.FilterSelect;
import com.fenretia.www.utils.AppConfigUtils;
import com.fenretia.www.utils.SharedPreferencesHelper;
import com.fenretia.www.utils.SoftKeyBoardUtils;
import com.fenretia.www.view.RatioImageView;
import com.fenretia.www.view.wheelview.FilterFieldPopWindow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalculateOddsActivity extends BaseActivity {
    private static String TAG = CalculateOddsActivity.class.getSimpleName();

    private RatioImageView schoolPicture;
    private TextView gradeTV;
    private Button mButton;
    private View rootView;
    private EditText gpaET,satET,toeflET,ieltET;

    private String cname;
    private String nid;
    private String picture;
    /**
     * Type name of the selected rank, sent as class_rank; stays empty if no rank option matches
     * the cached rank.
     */
    private String gradeLevel = "";
    private List<FilterType> gradeTypes;
    /**
     * Created on the first tap of the rank field and reused afterwards.
     */
    private FilterFieldPopWindow popWindow;
    private FilterSelect filterSelect;
    /**
     * One Toast reused by showTextToast so that repeated range warnings replace each other instead
     * of queueing.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setTag(TAG);
        setContentView(R.layout.activity_calculate_odds);
        initView();
        initData();
    }

    @Override
    public void initView() {
        rootView = findViewById(R.id.activity_calculate_odds_root);
        View topBarView = findViewById(R.id.activity_calculate_odds_top_bar_layout);
        leftIv = (ImageView)topBarView.findViewById(R.id.home_bar_left_iv);
        middleTv = (TextView)topBarView.findViewById(R.id.home_bar_middle_tv);
        schoolPicture = (RatioImageView)findViewById(R.id.activity_calculate_odds_iv);
        gradeTV = (TextView)findViewById(R.id.activity_calculate_odds_grade_tv2);
        gpaET = (EditText)findViewById(R.id.activity_calculate_odds_gpa_et);
        satET = (EditText)findViewById(R.id.activity_calculate_odds_sat_et);
        toeflET = (EditText)findViewById(R.id.activity_calculate_odds_toefl_et);
        ieltET = (EditText)findViewById(R.id.activity_calculate_odds_ielts_et);
        mButton = (Button)findViewById(R.id.activity_calculate_odds_btn);
        leftIv.setVisibility(View.VISIBLE);
        leftIv.setOnClickListener(this);
        gradeTV.setOnClickListener(this);
        mButton.setOnClickListener(this);
        gpaET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //解决输入框中点号的弹出问题
                if (charSequence.length() > 0 && charSequence.toString().trim().substring(0, 1).equals(".")) {
                    // A leading point gets a zero in front, so ".5" becomes "0.5". setText fires
                    // this watcher again with the new text, and the rest of this pass works on the
                    // local copy.
                    charSequence = "0" + charSequence;
                    gpaET.setText(charSequence);
                    gpaET.setSelection(gpaET.length());
                }
                //保留两位小数点的问题
                if (charSequence.toString().contains(".")) {
                    // Keeps at most two digits after the point. For "3.456", the length 5 minus 1
                    // minus the point index 1 gives 3, which is above 2, so the text is cut at
                    // index 1 + 3 and becomes "3.45".
                    if (charSequence.length() - 1 - charSequence.toString().indexOf(".") > 2) {
                        charSequence = charSequence.toString().substring(0, charSequence.toString().indexOf(".") + 3);
                        gpaET.setText(charSequence);
                        gpaET.setSelection(gpaET.length());
                    }
                }
                //弹出类似：“08”之类的解决
                if (charSequence.toString().startsWith("0") && charSequence.toString().trim().length() > 1) {
                    // A leading zero may only be followed by a point. "08" has "8" at index 1, so
                    // the field is reduced to "0", while "0.8" is kept.
                    if (!charSequence.toString().substring(1, 2).equals(".")) {
                        gpaET.setText(charSequence.subSequence(0, 1));
                        gpaET.setSelection(1);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-evaluates the button after every edit, including the edits made by setText
                // above.
                mButton.setEnabled(checkButtonStatus());
            }
        });

        satET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // SAT and TOEFL get no input normalisation; only the range check runs.
                mButton.setEnabled(checkButtonStatus());
            }
        });

        toeflET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mButton.setEnabled(checkButtonStatus());
            }
        });

        ieltET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same rules as the GPA field, except that only one digit after the point is kept.
                if (charSequence.length() > 0 && charSequence.toString().trim().substring(0, 1).equals(".")) {
                    charSequence = "0" + charSequence;
                    ieltET.setText(charSequence);
                    ieltET.setSelection(ieltET.length());
                }
                if (charSequence.toString().contains(".")) {
                    // For "6.55", 4 - 1 - 1 = 2, which is above 1, so the text is cut at index 1 +
                    // 2 and becomes "6.5".
                    if (charSequence.length() - 1 - charSequence.toString().indexOf(".") > 1) {
                        charSequence = charSequence.toString().substring(0, charSequence.toString().indexOf(".") + 2);
                        ieltET.setText(charSequence);
                        ieltET.setSelection(ieltET.length());
                    }
                }
                if (charSequence.toString().startsWith("0") && charSequence.toString().trim().length() > 1) {
                    if (!charSequence.toString().substring(1, 2).equals(".")) {
                        ieltET.setText(charSequence.subSequence(0, 1));
                        ieltET.setSelection(1);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mButton.setEnabled(checkButtonStatus());
            }
        });

    }

    @Override
    public void initData() {
        Intent intent = getIntent();
        // These three extras identify the school. The name becomes the page title, and all three
        // are forwarded to the result screen.
        cname = intent.getStringExtra("name");
        nid = intent.getStringExtra("nid");
        picture = intent.getStringExtra("picture");
        middleTv.setText(cname);
        ImageLoader.getInstance().displayImage(picture,schoolPicture);
        // The asset's contents string is a JSON array of rank options. Each option has a
        // type_name, which is the value saved and sent, and a type_value, which is the text shown
        // to the user.
        gradeTypes = JSON.parseArray(AppConfigUtils.getJSONFromAsset(getApplicationContext(), "school_rank")
                .getString("contents"),FilterType.class);
        // With nothing cached, the option whose type_name is "1" is preselected. If no option
        // matches, gradeLevel stays empty and the rank field keeps its layout text.
        String rank = SharedPreferencesHelper.getString("cache_rank", "1");
        for (int i=0;i<gradeTypes.size();i++){
            if (gradeTypes.get(i).getType_name().equals(rank)){
                gradeTV.setText(gradeTypes.get(i).getType_value());
                gradeLevel = gradeTypes.get(i).getType_name();
                break;
            }
        }
        // Restores the scores from the last submit; setting the text also fires the watchers
        // above. The setSelection calls then put each cursor at the end of its restored value.
        gpaET.setText(SharedPreferencesHelper.getString("cache_gpa", null));
        satET.setText(SharedPreferencesHelper.getString("cache_sat", null));
        toeflET.setText(SharedPreferencesHelper.getString("cache_toefl", null));
        ieltET.setText(SharedPreferencesHelper.getString("cache_ielts", null));
        gpaET.setSelection(gpaET.length());
        satET.setSelection(satET.length());
        toeflET.setSelection(toeflET.length());
        ieltET.setSelection(ieltET.length());
        //判断按钮状态
        mButton.setEnabled(checkButtonStatus());
        // The popup calls this with the index of the chosen row in gradeTypes. The choice is saved
        // under cache_rank so the loop above restores it next time.
        filterSelect = new FilterSelect() {
            @Override
            public void select(int which) {
                gradeTV.setText(gradeTypes.get(which).getType_value());
                gradeLevel = gradeTypes.get(which).getType_name();
                SharedPreferencesHelper.save("cache_rank", gradeLevel);
            }
        };
    }

    /**
     * Returns true only when the rank field shows text and every non-empty score is at most its
     * maximum: GPA 4.0, SAT 2400, TOEFL 120, IELTS 9. Empty scores pass and only upper bounds are
     * checked, so a GPA of "4.5" shows a warning and returns false, while an empty GPA is
     * accepted. Checking stops at the first out-of-range value.
     */
    private boolean checkButtonStatus(){
        boolean flag = false;
        if (!TextUtils.isEmpty(gradeTV.getText().toString().trim())){
            if (!TextUtils.isEmpty(gpaET.getText().toString().trim())){
                if (Float.valueOf(gpaET.getText().toString().trim())>4.0){
                    showTextToast("GPA成绩输入错误! 请填写0~4");
                    return false;
                }
            }
            if (!TextUtils.isEmpty(satET.getText().toString().trim())){
                if (Integer.valueOf(satET.getText().toString().trim()) > 2400) {
                    showTextToast("SAT成绩输入错误! 请填写0~2400");
                    return false;
                }
            }
            if (!TextUtils.isEmpty(toeflET.getText().toString().trim())){
                if (Integer.valueOf(toeflET.getText().toString().trim()) > 120) {
                    showTextToast("托福成绩输入错误! 请填写0~120");
                    return false;
                }
            }
            if (!TextUtils.isEmpty(ieltET.getText().toString().trim())){
                if (Float.valueOf(ieltET.getText().toString().trim()) > 9) {
                    showTextToast("雅思成绩输入错误! 请填写0~9");
                    return false;
                }
            }
            flag = true;
        }
        return flag;
    }

    /**
     * The first call creates a centered toast. Later calls change its text and show it again.
     */
    private void showTextToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            toast.setText(msg);
        }
        toast.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.home_bar_left_iv:
                onBackPressed();
                break;

            case R.id.activity_calculate_odds_grade_tv2:
                // The keyboard is hidden before the rank picker is shown at the bottom of
                // rootView.
                SoftKeyBoardUtils.hideSoftKeyBoard(CalculateOddsActivity.this, rootView);
                if (null == popWindow) {
                    popWindow = new FilterFieldPopWindow(this, gradeTypes, filterSelect);
                }
                popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
                break;

            case R.id.activity_calculate_odds_btn:
                // Scores are cached as trimmed text, with empty fields as empty strings, before
                // the result screen opens.
                Map<String,String> cache = new HashMap<String, String>();
                //缓存输入的成绩
                cache.put("cache_gpa", gpaET.getText().toString().trim());
                cache.put("cache_sat", satET.getText().toString().trim());
                cache.put("cache_toefl", toeflET.getText().toString().trim());
                cache.put("cache_ielts", ieltET.getText().toString().trim());
                SharedPreferencesHelper.saveString(cache);
                cache.clear();
                // The result screen receives the school extras, the selected rank's type name and
                // the four scores as trimmed strings, and it posts them as request parameters.
                Intent mIntent = new Intent(CalculateOddsActivity.this,CalculateValuesActivity.class);
                mIntent.putExtra("picture",picture);
                mIntent.putExtra("nid",nid);
                mIntent.putExtra("name",cname);
                mIntent.putExtra("class_rank",gradeLevel);
                mIntent.putExtra("gpa",gpaET.getText().toString().trim());
                mIntent.putExtra("sat",satET.getText().toString().trim());
                mIntent.putExtra("ielts",ieltET.getText().toString().trim());
                mIntent.putExtra("toefl",toeflET.getText().toString().trim());
                startActivity(mIntent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The shared toast is cancelled and dropped so that a range warning does not stay on
        // screen after leaving.
        if (toast != null){
            toast.cancel();
            toast = null;
        }
        super.onBackPressed();
        overridePendingTransition(0, R.anim.slide_out_right);
        System.gc();
    }

}
