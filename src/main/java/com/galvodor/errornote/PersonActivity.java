/*
 * Collects a new user's profile (name, relation, school grade and city) and submits it to the
 * server. On success it stores the returned user data and opens the menu screen. onCreate reads
 * the phone number from the launching intent and wires the views, while initGrade and onClick
 * drive the grade popups: a level chooser first, then a primary, middle or high panel. Three flags
 * track completeness and isAllChecked restyles the submit button once all hold. Submission posts
 * encrypted fields on a worker thread and reports back to the main-thread handler through message
 * codes.
 */
package com.galvodor.errornote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.galvodor.errornote.entity.JsonBean;
import com.galvodor.errornote.util.AesEncryptUtil;
import com.galvodor.errornote.util.GetJsonDataUtil;
import com.galvodor.errornote.util.HttpUtil;
import com.galvodor.errornote.util.MyUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

public class PersonActivity extends Activity implements OnClickListener {
    TextView city;
    TextView gradeText;
    RelativeLayout img_return;
    RelativeLayout location;
    RelativeLayout perComplete;
    EditText name;
    LinearLayout selectGrade;
    LinearLayout selectPrimary;
    RelativeLayout closeGrade;
    RelativeLayout primary;
    LinearLayout selectHeigh;
    LinearLayout selectMiddle;
    RelativeLayout juniorHeigh;
    RelativeLayout juniorMiddle;
    RelativeLayout grade;
    RelativeLayout self;
    RelativeLayout dad;
    RelativeLayout mom;
    RelativeLayout other;
    TextView selfText;
    TextView dadText;
    TextView momText;
    TextView otherText;
    String cookies;
    /**
     * True while the grade chooser or one of its panels is open. The city picker and the back
     * button ignore taps while it is set. Picking a grade or pressing a close button clears it.
     */
    boolean isClick;
    /**
     * Session cookie read in onCreate from the "login" preferences key "cookie" and sent with the
     * registration POST. It is an empty string when nothing was stored.
     */
    String cookie;

    /**
     * True while the name field is non-empty; set by the text watcher.
     */
    boolean flag1 = false;
    /**
     * Starts true and nothing in this class changes it, so only flag1 and flag3 actually gate
     * submission.
     */
    boolean flag2 = true;
    /**
     * Set true once any grade option is tapped in onClick; nothing here resets it.
     */
    boolean flag3 = false;
    /**
     * Mirrors the name field through the text watcher. Submission reads the EditText directly
     * instead of this field.
     */
    String userName = "";
    String phone = "";
    /**
     * Defaults to the self option's label and is replaced by the text of whichever relation button
     * is tapped.
     */
    String relation = "本人";
    /**
     * Set by initJsonData after the city data is built; the city picker opens only when it is
     * true.
     */
    private boolean isLoaded = false;
    /**
     * Province entries from the parsed asset; the index of each entry is the first picker column.
     */
    private ArrayList<JsonBean> options1Items = new ArrayList<>();
    /**
     * City names per province, indexed the same way as options1Items.
     */
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    /**
     * Area names per city per province; the picker built in showPickerView uses only the first two
     * levels.
     */
    private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();
    SharedPreferences sp;
    /**
     * Submission guard. 0 means idle; 1 means a request is in flight or registration has
     * succeeded. Only failure message 5 sets it back to 0.
     */
    int flag=0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);

        sp = getSharedPreferences("login", MODE_PRIVATE);
        cookie = sp.getString("cookie", "");
        MyUtil.setStatusBarColor(this, R.color.bar_color);
        isClick = false;
        // The launching intent must carry a "phone" extra; that value becomes the phone field of
        // the registration request.
        Bundle bundle = this.getIntent().getExtras();
        cookies = getCookies();
        phone = bundle.getCharSequence("phone").toString();
        // initGrade only needs the layout set above, because it looks up its own views.
        initGrade();

        city = findViewById(R.id.city_text);
        location = findViewById(R.id.location);
        selectPrimary = findViewById(R.id.select_primary);
        selectMiddle = findViewById(R.id.select_middle);
        selectHeigh = findViewById(R.id.select_heigh);
        name = findViewById(R.id.edit_name);
        perComplete = findViewById(R.id.per_complete);
        primary = findViewById(R.id.primary);
        juniorMiddle = findViewById(R.id.junior_middle);
        juniorHeigh = findViewById(R.id.junior_heigh);
        gradeText = findViewById(R.id.grade_text);
        selfText = findViewById(R.id.self_text);
        dadText = findViewById(R.id.dad_text);
        momText = findViewById(R.id.mom_text);
        otherText = findViewById(R.id.other_text);
        self = findViewById(R.id.self);
        dad = findViewById(R.id.dad);
        mom = findViewById(R.id.mom);
        other = findViewById(R.id.other);

        grade = findViewById(R.id.grade);
        selectGrade = findViewById(R.id.select_grade);
        closeGrade = findViewById(R.id.close_grade);
        location.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The city data is rebuilt on every tap. initJsonData sets isLoaded before it
                // returns, so the check below normally passes on the first tap.
                initJsonData();
                if (!isClick) {
                    if (isLoaded) {
                        showPickerView();
                        // The keyboard is hidden so it does not cover the picker.
                        hideInput(PersonActivity.this, view);
                    }
                }
            }
        });

        img_return = findViewById(R.id.img_return);
        img_return.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Back returns to RegisterActivity and finishes this screen, but only when no
                // grade popup is open.
                if (!isClick) {
                    Intent intent = new Intent(PersonActivity.this, RegisterActivity.class);
                    startActivity(intent);
                    finish();
                }

            }
        });

        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                userName = charSequence.toString();
            }

            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void afterTextChanged(Editable editable) {
                userName = editable.toString();
                // Clearing the name resets flag1, but isAllChecked only ever applies the enabled
                // background, so the button keeps that style.
                flag1 = !"".equals(userName);
                isAllChecked();
            }
        });


        perComplete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(flag==0) {
                    // flag moves to 1 only when the form is complete. With an incomplete form the
                    // thread below starts but does nothing, and the button stays usable.
                    if (flag1 && flag2 && flag3) flag = 1; // 请求回来前不再重复提交
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The flags are checked again on the worker thread, and the request is
                            // built only when all three hold.
                            if (flag1 && flag2 && flag3) {

                                List<BasicNameValuePair> list = new ArrayList<>();
                                BasicNameValuePair phones = null;
                                BasicNameValuePair names = null;
                                BasicNameValuePair relations = null;
                                BasicNameValuePair grade = null;
                                BasicNameValuePair citys = null;
                                // If any encryption call throws, that pair and the ones after it
                                // stay null, and they are still added to the list.
                                try {
                                    phones = new BasicNameValuePair("phone", AesEncryptUtil.Encrypt(phone));
                                    names = new BasicNameValuePair("name", AesEncryptUtil.Encrypt(name.getText().toString()));
                                    relations = new BasicNameValuePair("relation", AesEncryptUtil.Encrypt(relation));
                                    grade = new BasicNameValuePair("grade", AesEncryptUtil.Encrypt(gradeText.getText().toString()));
                                    // Concatenating with an empty string turns the CharSequence
                                    // into a String, even when no city was picked.
                                    citys = new BasicNameValuePair("city", AesEncryptUtil.Encrypt(city.getText() + ""));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                list.add(phones);
                                list.add(names);
                                list.add(relations);
                                list.add(grade);
                                list.add(citys);
                                // This is a blocking network call, which is why it runs on this
                                // worker thread rather than the UI thread. The session cookie
                                // travels with it.
                                String param = HttpUtil.Post("https://api.example/login/register", list, cookie);
                                JSONObject object = JSON.parseObject(param);
                                Message message = new Message();
                                // Success needs a parsed object whose "code" reads as the string
                                // 200; fastjson's getString also turns a numeric 200 into that
                                // string. The "data" object rides in message.obj to the handler.
                                // Anything else, including a null parse result, becomes message 5.
                                if (object != null && "200".equals(object.getString("code"))) {
                                    message.what = 1;
                                    message.obj = object.getJSONObject("data");
                                    handler.sendMessage(message);
                                } else {
                                    // Message 5 makes the handler reset flag, so the user can
                                    // submit again.
                                    message.what = 5;
                                    handler.sendMessage(message);
                                }
                            }
                        }
                    }).start();
                }else {
                    // Reached while flag is 1, meaning a request is pending or registration has
                    // already succeeded.
                    Toast.makeText(PersonActivity.this,"重复操作",Toast.LENGTH_SHORT).show();
                }
            }

        });

        juniorHeigh.setOnClickListener(new OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View view) {
                // Each level button swaps the chooser for its panel. isClick stays true, so the
                // picker and back button remain blocked until a grade is picked or a panel is
                // closed.
                selectGrade.setVisibility(View.GONE);
                selectHeigh.setVisibility(View.VISIBLE);

            }
        });

        juniorMiddle.setOnClickListener(new OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View view) {
                selectGrade.setVisibility(View.GONE);
                selectMiddle.setVisibility(View.VISIBLE);

            }
        });

        primary.setOnClickListener(new OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View view) {
                selectGrade.setVisibility(View.GONE);
                selectPrimary.setVisibility(View.VISIBLE);


            }
        });

        self.setOnClickListener(new OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View view) {
                // Each relation button highlights itself and restores the plain background and
                // grey text on the other three, so exactly one looks selected.
                self.setBackground(getResources().getDrawable(R.drawable.text_radius_select));
                selfText.setTextColor(Color.parseColor("#00a4ff"));
                dad.setBackground(getResources().getDrawable(R.drawable.text_radius));
                dadText.setTextColor(Color.parseColor("#7a7a7a"));
                mom.setBackground(getResources().getDrawable(R.drawable.text_radius));
                momText.setTextColor(Color.parseColor("#7a7a7a"));
                other.setBackground(getResources().getDrawable(R.drawable.text_radius));
                otherText.setTextColor(Color.parseColor("#7a7a7a"));
                // The relation is sent as the label shown on the button, not as a code.
                relation = selfText.getText().toString();
                hideInput(PersonActivity.this, view);
            }
        });

        dad.setOnClickListener(new OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View view) {
                dad.setBackground(getResources().getDrawable(R.drawable.text_radius_select));
                dadText.setTextColor(Color.parseColor("#00a4ff"));
                self.setBackground(getResources().getDrawable(R.drawable.text_radius));
                selfText.setTextColor(Color.parseColor("#7a7a7a"));
                mom.setBackground(getResources().getDrawable(R.drawable.text_radius));
                momText.setTextColor(Color.parseColor("#7a7a7a"));
                other.setBackground(getResources().getDrawable(R.drawable.text_radius));
                otherText.setTextColor(Color.parseColor("#7a7a7a"));
                relation = dadText.getText().toString();
                hideInput(PersonActivity.this, view);

            }
        });

        mom.setOnClickListener(new OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View view) {
                mom.setBackground(getResources().getDrawable(R.drawable.text_radius_select));
                momText.setTextColor(Color.parseColor("#00a4ff"));
                self.setBackground(getResources().getDrawable(R.drawable.text_radius));
                selfText.setTextColor(Color.parseColor("#7a7a7a"));
                dad.setBackground(getResources().getDrawable(R.drawable.text_radius));
                dadText.setTextColor(Color.parseColor("#7a7a7a"));
                other.setBackground(getResources().getDrawable(R.drawable.text_radius));
                otherText.setTextColor(Color.parseColor("#7a7a7a"));
                relation = momText.getText().toString();
                hideInput(PersonActivity.this, view);

            }
        });

        other.setOnClickListener(new OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View view) {
                other.setBackground(getResources().getDrawable(R.drawable.text_radius_select));
                otherText.setTextColor(Color.parseColor("#00a4ff"));
                self.setBackground(getResources().getDrawable(R.drawable.text_radius));
                selfText.setTextColor(Color.parseColor("#7a7a7a"));
                dad.setBackground(getResources().getDrawable(R.drawable.text_radius));
                dadText.setTextColor(Color.parseColor("#7a7a7a"));
                mom.setBackground(getResources().getDrawable(R.drawable.text_radius));
                momText.setTextColor(Color.parseColor("#7a7a7a"));
                relation = otherText.getText().toString();
                hideInput(PersonActivity.this, view);

            }
        });

        grade.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap is ignored while a grade popup is already open. Opening the chooser sets
                // isClick, which blocks the city picker and the back button.
                if (!isClick) {
                    selectGrade.setVisibility(View.VISIBLE);
                    hideInput(PersonActivity.this, view);
                    isClick = true;
                }
            }
        });
        closeGrade.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the chooser clears isClick without touching gradeText or flag3, so any
                // earlier pick is kept.
                selectGrade.setVisibility(View.GONE);
                isClick = false;
            }
        });

    }

    /**
     * Switches the submit button to the enabled background once all three flags hold. It never
     * restores a disabled look and does not change whether the button is clickable, because the
     * submit handler checks the flags itself.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void isAllChecked() {
        if (flag1 && flag2 && flag3) {
            perComplete.setBackground(getResources().getDrawable(R.drawable.btn_bg_enable));
        }
    }

    /**
     * Looks up the 24 grade options (12 primary, 6 middle, 6 high) plus the 3 back and 3 close
     * buttons of the grade panels, and routes all of them to this activity's onClick.
     */
    public void initGrade() {
        RelativeLayout returnGrade = findViewById(R.id.return_grade);
        RelativeLayout returnGrade2 = findViewById(R.id.return_grade2);
        RelativeLayout returnGrade3 = findViewById(R.id.return_grade3);

        RelativeLayout close1 = findViewById(R.id.close_grade2);
        RelativeLayout close2 = findViewById(R.id.close_grade3);
        RelativeLayout close3 = findViewById(R.id.close_grade4);


        RelativeLayout classOneUp = findViewById(R.id.primary_1_up);
        RelativeLayout classOneDown = findViewById(R.id.primary_1_down);
        RelativeLayout classTwoUp = findViewById(R.id.primary_2_up);
        RelativeLayout classTwoDown = findViewById(R.id.primary_2_down);
        RelativeLayout classThreeUp = findViewById(R.id.primary_3_up);
        RelativeLayout classThreeDown = findViewById(R.id.primary_3_down);
        RelativeLayout classFourUp = findViewById(R.id.primary_4_up);
        RelativeLayout classFourDown = findViewById(R.id.primary_4_down);
        RelativeLayout classFiveUp = findViewById(R.id.primary_5_up);
        RelativeLayout classFiveDown = findViewById(R.id.primary_5_down);
        RelativeLayout classSixUp = findViewById(R.id.primary_6_up);
        RelativeLayout classSixDown = findViewById(R.id.primary_6_down);

        RelativeLayout middleOneUp = findViewById(R.id.middle_1_up);
        RelativeLayout middleOneDown = findViewById(R.id.middle_1_down);
        RelativeLayout middleTwoUp = findViewById(R.id.middle_2_up);
        RelativeLayout middleTwoDown = findViewById(R.id.middle_2_down);
        RelativeLayout middleThreeUp = findViewById(R.id.middle_3_up);
        RelativeLayout middleThreeDown = findViewById(R.id.middle_3_down);

        RelativeLayout heighOneUp = findViewById(R.id.heigh_1_up);
        RelativeLayout heighOneDown = findViewById(R.id.heigh_1_down);
        RelativeLayout heighTwoUp = findViewById(R.id.heigh_2_up);
        RelativeLayout heighTwoDown = findViewById(R.id.heigh_2_down);
        RelativeLayout heighThreeUp = findViewById(R.id.heigh_3_up);
        RelativeLayout heighThreeDown = findViewById(R.id.heigh_3_down);

        classOneUp.setOnClickListener(this);
        classOneDown.setOnClickListener(this);
        classTwoUp.setOnClickListener(this);
        classTwoDown.setOnClickListener(this);
        classThreeUp.setOnClickListener(this);
        classThreeDown.setOnClickListener(this);
        classFourUp.setOnClickListener(this);
        classFourDown.setOnClickListener(this);
        classFiveUp.setOnClickListener(this);
        classFiveDown.setOnClickListener(this);
        classSixUp.setOnClickListener(this);
        classSixDown.setOnClickListener(this);

        middleOneUp.setOnClickListener(this);
        middleOneDown.setOnClickListener(this);
        middleTwoUp.setOnClickListener(this);
        middleTwoDown.setOnClickListener(this);
        middleThreeUp.setOnClickListener(this);
        middleThreeDown.setOnClickListener(this);

        heighOneUp.setOnClickListener(this);
        heighOneDown.setOnClickListener(this);
        heighTwoUp.setOnClickListener(this);
        heighTwoDown.setOnClickListener(this);
        heighThreeUp.setOnClickListener(this);
        heighThreeDown.setOnClickListener(this);

        close1.setOnClickListener(this);
        close2.setOnClickListener(this);
        close3.setOnClickListener(this);
        returnGrade.setOnClickListener(this);
        returnGrade2.setOnClickListener(this);
        returnGrade3.setOnClickListener(this);
    }

    /**
     * Shared handler for everything registered in initGrade. An option case writes its label into
     * gradeText, hides its panel, sets flag3 and clears isClick. For example, tapping the
     * second-year lower-term middle option sets that label and closes selectMiddle.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.primary_1_up:
                gradeText.setText("一年级（上）");
                selectPrimary.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.primary_1_down:
                gradeText.setText("一年级（下）");
                selectPrimary.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.primary_2_up:
                gradeText.setText("二年级（上）");
                selectPrimary.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.primary_2_down:
                gradeText.setText("二年级（下）");
                selectPrimary.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.primary_3_up:
                gradeText.setText("三年级（上）");
                selectPrimary.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.primary_3_down:
                gradeText.setText("三年级（下）");
                selectPrimary.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.primary_4_up:
                gradeText.setText("四年级（上）");
                selectPrimary.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.primary_4_down:
                gradeText.setText("四年级（下）");
                selectPrimary.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.primary_5_up:
                gradeText.setText("五年级（上）");
                selectPrimary.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.primary_5_down:
                gradeText.setText("五年级（下）");
                selectPrimary.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.primary_6_up:
                gradeText.setText("六年级（上）");
                selectPrimary.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.primary_6_down:
                gradeText.setText("六年级（下）");
                selectPrimary.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.middle_1_up:
                gradeText.setText("初一（上）");
                selectMiddle.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.middle_1_down:
                gradeText.setText("初一（下）");
                selectMiddle.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.middle_2_up:
                gradeText.setText("初二（上）");
                selectMiddle.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.middle_2_down:
                gradeText.setText("初二（下）");
                selectMiddle.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.middle_3_up:
                gradeText.setText("初三（上）");
                selectMiddle.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.middle_3_down:
                gradeText.setText("初三（下）");
                selectMiddle.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.heigh_1_up:
                gradeText.setText("高一（上）");
                selectHeigh.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.heigh_1_down:
                gradeText.setText("高一（下）");
                selectHeigh.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.heigh_2_up:
                gradeText.setText("高二（上）");
                selectHeigh.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.heigh_2_down:
                gradeText.setText("高二（下）");
                selectHeigh.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.heigh_3_up:
                gradeText.setText("高三（上）");
                selectHeigh.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            case R.id.heigh_3_down:
                gradeText.setText("高三（下）");
                selectHeigh.setVisibility(View.GONE);
                flag3 = true;
                isClick = false;
                break;
            // The back buttons return from a panel to the level chooser without clearing isClick,
            // so the popup chain still counts as open.
            case R.id.return_grade3:
                selectHeigh.setVisibility(View.GONE);
                selectGrade.setVisibility(View.VISIBLE);
                break;

            case R.id.return_grade2:
                selectMiddle.setVisibility(View.GONE);
                selectGrade.setVisibility(View.VISIBLE);
                break;

            case R.id.return_grade:
                selectPrimary.setVisibility(View.GONE);
                selectGrade.setVisibility(View.VISIBLE);
                break;

            // The close buttons dismiss a panel without picking a grade. They clear isClick and
            // leave gradeText and flag3 as they were.
            case R.id.close_grade2:
                selectPrimary.setVisibility(View.GONE);
                isClick = false;
                break;
            case R.id.close_grade3:
                selectMiddle.setVisibility(View.GONE);
                isClick = false;
                break;
            case R.id.close_grade4:
                selectHeigh.setVisibility(View.GONE);
                isClick = false;
                break;
        }
        // isAllChecked runs after every case, including back and close, so the button is restyled
        // whenever a grade pick completes the form.
        isAllChecked();

    }

    /**
     * Reads the "cookies" key, which is a different key from the "cookie" key that onCreate reads
     * into the cookie field. Returns an empty string when the key is absent.
     */
    public String getCookies() {
        SharedPreferences sp = getSharedPreferences("login", MODE_PRIVATE);
        return sp.getString("cookies", "");
    }

    /**
     * options1Items is replaced on every call, but options2Items and options3Items are appended
     * to. After repeated calls, their first entries still line up with options1Items by province
     * index.
     */
    private void initJsonData() {//解析数据

        String JsonData = new GetJsonDataUtil().getJson(this, "province.json");//获取province.json数据

        ArrayList<JsonBean> jsonBean = parseData(JsonData);//用Gson 转成实体

        options1Items = jsonBean;

        for (int i = 0; i < jsonBean.size(); i++) {//遍历省份
            ArrayList<String> cityList = new ArrayList<>();//该省的城市列表（第二级）
            ArrayList<ArrayList<String>> province_AreaList = new ArrayList<>();//该省的所有地区列表（第三级）

            // For each city, its name goes into the second-level list and its areas into a
            // parallel third-level list, so index j refers to the same city in both lists.
            for (int j = 0; j < jsonBean.get(i).getCityList().size(); j++) {//遍历该省份的所有城市
                String cityName = jsonBean.get(i).getCityList().get(j).getName();
                cityList.add(cityName);//添加城市
                ArrayList<String> city_AreaList = new ArrayList<>();//该城市的所有地区列表

                //如果无地区数据，添加空字符串
                if (jsonBean.get(i).getCityList().get(j).getArea() == null
                        || jsonBean.get(i).getCityList().get(j).getArea().size() == 0) {
                    // The placeholder keeps every city's area list non-empty, so area index 0
                    // always exists for each city.
                    city_AreaList.add("");
                } else {

                    city_AreaList.addAll(jsonBean.get(i).getCityList().get(j).getArea());
                }
                province_AreaList.add(city_AreaList);//添加该省所有地区数据
            }

            /**
             * 添加城市数据
             */
            options2Items.add(cityList);

            /**
             * 添加地区数据
             */
            options3Items.add(province_AreaList);
        }
        // This is set even when parseData hit an error and returned a short or empty list.
        isLoaded = true;
    }

    /**
     * Parses the text as a JSON array with org.json, then converts each element to a JsonBean by
     * passing that element's text to Gson. On any exception it stops, posts message 2 and returns
     * the entries parsed so far. Null input or text that is not an array yields an empty list.
     */
    public ArrayList<JsonBean> parseData(String result) {//Gson 解析
        ArrayList<JsonBean> detail = new ArrayList<>();
        try {
            JSONArray data = new JSONArray(result);
            Gson gson = new Gson();
            for (int i = 0; i < data.length(); i++) {
                // optJSONObject returns null for an element that is not an object. The toString
                // call on it then throws, and the catch below ends the loop.
                JsonBean entity = gson.fromJson(data.optJSONObject(i).toString(), JsonBean.class);
                detail.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(2);
        }
        return detail;
    }

    /**
     * Created in a field initializer while the activity is constructed on the main thread, so
     * handleMessage runs on the UI thread. That is where the worker thread's results are turned
     * into toasts and navigation. Codes 2 and 3, sent elsewhere in this class, match no case and
     * are ignored.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(PersonActivity.this, "注册成功", Toast.LENGTH_LONG).show();

                    // flag stays at 1 after success, so further taps only show the
                    // repeat-operation toast while the activity finishes.
                    flag=1;
                    SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferences.edit();
                    JSONObject object=(JSONObject)msg.obj;
                    // The server's "data" object is stored as JSON text under "user", together
                    // with isLogin. commit writes synchronously, so both values are saved before
                    // MenuActivity starts.
                    edit.putString("user",object.toString());
                    edit.putBoolean("isLogin",true);
                    edit.commit();

                    Intent intent = new Intent(PersonActivity.this, MenuActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 5:
                    Toast.makeText(PersonActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
                    // Returning flag to 0 re-opens the submit button for another attempt.
                    flag = 0;
                    break;
                case 4:
                    // Marks the city data as ready; nothing in this class sends code 4.
                    isLoaded = true;
                    break;

            }
        }
    };

    private void showPickerView() {// 弹出选择器

        // Builds a two-column picker. A selection writes the province's picker text followed by
        // the chosen city name into the city field. For example, options1 = 2 and options2 = 0
        // give the text of province 2 followed by its first city. The third index is ignored.
        OptionsPickerView pvOptions = new OptionsPickerBuilder(this,

                new OnOptionsSelectListener() {
                    @Override
                    public void onOptionsSelect(int options1, int options2, int options3, View v) {
                        //返回的分别是三个级别的选中位置
                        String tx = options1Items.get(options1).getPickerViewText()
                                + options2Items.get(options1).get(options2);
                        city.setText(tx);
                        // Message 3 matches no case in the handler.
                        handler.sendEmptyMessage(3);
                    }
                })

                .setTitleText("城市选择")

                .setDividerColor(Color.BLACK)

                .setTextColorCenter(Color.BLACK) //设置选中项文字颜色

                .setContentTextSize(20)

                .build();

        // Only the province and city lists are attached; options3Items is not passed.
        pvOptions.setPicker(options1Items, options2Items);//二级选择器

        pvOptions.show();
    }

    private void hideInput(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for the window that holds the tapped view; flag 0 requests no
        // special hiding behaviour.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }
}
