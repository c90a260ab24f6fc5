/*
 * Shows the logged-in user's name, grade and city in a profile tab and lets the user change each
 * one on the server. initView reads the cached user JSON and cookie from the "login" preferences,
 * fills the labels and wires the clicks. Grade panels route through onClick, name edits go through
 * the shared names field, and city choices go through initJsonData and showPickerView. Each change
 * posts encrypted content with a type code ("1" name, "2" grade, "3" city) on a new thread, stores
 * the returned data as the new cached user, and reaches the UI through handler messages 1–3. The
 * isClick flag keeps the grade panel, course screen and city picker from opening on top of one
 * another, and isLoaded gates the picker until the region lists exist.
 */
package com.galvodor.errornote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.galvodor.errornote.view.BaseLazyLoadFragment;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;

/**
 * Implements View.OnClickListener itself, so the 24 grade buttons and the three return and three
 * close buttons of the grade sub-panels all share one switch in onClick.
 */
public class MineActivity extends BaseLazyLoadFragment implements View.OnClickListener {
    /**
     * Preferences file "login", opened in initView; holds the cached user JSON under "user" and
     * the session cookie, and every successful update overwrites "user".
     */
    private SharedPreferences sp;
    RelativeLayout course,name,grade,location ,inpName,closeGrade;
    LinearLayout selectGrade,selectPrimary,selectMiddle,selectHeigh;
    ImageView join,photo;
    EditText edit;
    TextView name1,name2,gradeText,city,cancel,confirm;
    RelativeLayout primary,juniorMiddle,juniorHeigh;
    RelativeLayout mine_set;

    private Thread thread;
    /**
     * Message codes for handler. MSG_LOAD_DATA has the value 3, the same as the literal code that
     * makes handler call updateCity; MSG_LOAD_SUCCESS is handled by setting isLoaded.
     */
    private static final int MSG_LOAD_DATA = 0x0003;
    private static final int MSG_LOAD_SUCCESS = 0x0004;
    private static final int MSG_LOAD_FAILED = 0x0005;
    String userCity;
    /**
     * Picker data filled by initJsonData as parallel lists indexed by province:
     * options2Items.get(p) holds province p's city names and options3Items.get(p).get(c) holds
     * city c's area names. The picker callback indexes options2Items with the province index, so
     * the outer lists must stay aligned with options1Items.
     */
    private ArrayList<JsonBean> options1Items = new ArrayList<>();
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> options3Items = new ArrayList<>();

    /**
     * True while the top grade panel is open or a grade sub-panel is being navigated; while set,
     * the course screen and city picker do not open and the grade row does not reopen the panel.
     * Each close, cancel, grade choice and successful name update clears it.
     */
    boolean isClick;
    /**
     * Session cookie from the login preferences, passed with every update request.
     */
    String cookie;
    Activity activity;
    /**
     * Shared success toast; onClick rebuilds it on each click, and the worker threads show it
     * after a "200" reply.
     */
    Toast ts;
    private String userGrade,userName;
    /**
     * Becomes true once initJsonData finishes or handler receives MSG_LOAD_SUCCESS; location
     * clicks open the picker only when it is true.
     */
    private boolean isLoaded = false;

    /**
     * Cached user record; starts empty and is replaced by the parsed "user" preference when one
     * exists.
     */
    JSONObject user = new JSONObject();

    /**
     * Lazy-load hook; here it only logs and calls getError, which itself only logs.
     */
    @Override
    public void onLazyLoad() {
        Log.d("aaaa","f4数据加载");
        getError();
    }

    /**
     * 创建View的方法
     * @param inflater
     * @param container
     * @return
     */
    @Override
    public View initView(LayoutInflater inflater, @Nullable ViewGroup container) {
        //返回一个view,并且绑定该fragment的布局

        View view = inflater.inflate(R.layout.activity_mine, container, false);
        activity=getActivity();

        // Both the user record and the cookie default to an empty string when nothing has been
        // stored.
        sp = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
        String str = sp.getString("user","");
        cookie = sp.getString("cookie","");
        System.out.println("str ======="+str);
        // Only a non-empty record is parsed; otherwise user stays an empty object and userName,
        // userGrade and userCity stay null, so the labels below receive null, which TextView shows
        // as empty.
        if(!"".equals(str)){
            // JSON.parse returns a JSONObject for an object literal; the cast fails if the stored
            // value is any other JSON type.
            user =(JSONObject) JSON.parse(str);
            userName = user.getString("name");
            userGrade = user.getString("grade");
            userCity = user.getString("city");
        }
        // Starts with no grade panel open.
        isClick = false;


        join =  view.findViewById(R.id.join);
        name1 =  view.findViewById(R.id.name1);
        name2 =  view.findViewById(R.id.name2);

        gradeText = view.findViewById(R.id.grade_text);
        city =  view.findViewById(R.id.city);
        name1.setText(userName);
        name2.setText(userName);
        gradeText.setText(userGrade);
        city.setText(userCity);
        course = view.findViewById(R.id.course);
        edit = view.findViewById(R.id.edit);
        ts = Toast.makeText(getContext(),"修改成功",Toast.LENGTH_SHORT);


        // Registers this fragment as the listener of the grade sub-panel buttons; onClick then
        // uses selectPrimary, selectMiddle and selectHeigh, which are looked up just below, before
        // any click can arrive.
        initGrade(view);
        photo = view.findViewById(R.id.photo);
        name = view.findViewById(R.id.update_name);
        grade = view.findViewById(R.id.update_grade);
        location = view.findViewById(R.id.update_location);
        inpName = view.findViewById(R.id.inp_name);
        cancel = view.findViewById(R.id.cancel);
        confirm = view.findViewById(R.id.confirm);

        selectGrade = view.findViewById(R.id.select_grade);
        closeGrade = view.findViewById(R.id.close_grade);
        primary = view.findViewById(R.id.primary);
        juniorMiddle = view.findViewById(R.id.junior_middle);
        juniorHeigh = view.findViewById(R.id.junior_heigh);
        selectPrimary = view.findViewById(R.id.select_primary);
        selectMiddle =  view.findViewById(R.id.select_middle);
        selectHeigh = view.findViewById(R.id.select_heigh);

        // Opens the external group-join screen with a fixed key; the boolean result is ignored, so
        // a missing handler app leaves no visible effect.
        join.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinQQGroup("3KBIjaqB0wA_TrtjeKNsPoafQgUS-UiY");
            }
        });
        // initJsonData runs synchronously on every location click and sets isLoaded, so the picker
        // can open on the first click unless a grade panel is open.
        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initJsonData();

                if(!isClick && isLoaded){
                    showPickerView();
                }

            }
        });
        // Opens CourseActivity only when no grade panel is open.
        course.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isClick){
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), CourseActivity.class);
                    startActivity(intent);
                }

            }
        });

        mine_set = view.findViewById(R.id.mine_set);
        mine_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(),Mine_SetActivity.class);
                startActivity(intent);
            }
        });
        // Mirrors the inline name field into names; a name over 10 characters only triggers a
        // warning toast here, and the confirm check below rejects it.
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                names =  s.toString();
                if(s.length()>10){
                    Toast.makeText(getActivity(),"名字太长了",Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Each school-stage row swaps the top grade panel for its sub-panel; isClick stays true
        // until a grade is chosen or a close button is pressed in onClick.
        juniorHeigh.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View view) {
                selectGrade.setVisibility(View.GONE);
                selectHeigh.setVisibility(View.VISIBLE);
            }
        });
        juniorMiddle.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View view) {
                selectGrade.setVisibility(View.GONE);
                selectMiddle.setVisibility(View.VISIBLE);
            }
        });
        primary.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View view) {
                selectGrade.setVisibility(View.GONE);
                selectPrimary.setVisibility(View.VISIBLE);
            }
        });
        // Closing the top panel clears isClick, so the grade, course and location rows respond
        // again.
        closeGrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectGrade.setVisibility(View.GONE);
                isClick = false;
            }
        });
        // Opens the top grade panel only once; a second tap while isClick is true does nothing.
        grade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isClick){
                    selectGrade.setVisibility(View.VISIBLE);
                    isClick=true;
                }

            }
        });
        // Inline-panel confirm: the name must be 1 to 10 characters. Example: an empty name or an
        // 11-character name shows the error toast and sends nothing.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(names ==null || "".equals(names) || names.length()>10){
                    Toast.makeText(getContext(),"请输入正确的姓名",Toast.LENGTH_SHORT).show();
                }else{
                    // The post runs off the UI thread; the panel hides and the keyboard closes
                    // right away, before any reply arrives.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<BasicNameValuePair> params = new ArrayList<>();
                            // Name updates use type "1"; both the name and the type go through
                            // AesEncryptUtil before posting.
                            params.add(new BasicNameValuePair("content", AesEncryptUtil.Encrypt(names)));
                            params.add(new BasicNameValuePair("type" , AesEncryptUtil.Encrypt("1")));
                            String result = HttpUtil.Post("https://app-server.example/member/updateUserInfo",params,cookie);
                            JSONObject ret = JSON.parseObject(result);
                            // A null parse result counts as code "100".
                            String code = ret == null ? "100" : ret.get("code").toString();
                            // On "200" the returned data object replaces the cached user, and
                            // message 1 copies names into both labels and clears the field on the
                            // handler's thread.
                            if("200".equals(code)){
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("user",ret.getJSONObject("data").toString());
                                editor.commit();

                                isClick = false;
                                handler.sendEmptyMessage(1);
                                ts.show();
                            }
                            // Only code "100" shows the failure toast; other codes leave the UI
                            // unchanged. The worker thread gets its own looper so the toast can be
                            // shown, and Looper.loop() blocks until that looper quits, so the
                            // isClick reset after it waits until then.
                            if("100".equals(code)){
                                Looper.prepare();
                                Toast.makeText(getContext(), "修改失败！", Toast.LENGTH_SHORT).show();
                                MyUtil.quitAfterToast();
                                Looper.loop();
                                isClick = false;
                            }
                        }
                    }).start();
                    inpName.setVisibility(View.GONE);
                    // Uses the confirm button's window token to close the soft keyboard.
                    hide_keyboard_from(getContext(),view);
                }

            }
        });
        // Hides the inline panel without sending anything and clears isClick.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inpName.setVisibility(View.GONE);
                isClick = false;
            }
        });
        // The name row opens the dialog editor rather than the inline panel.
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });

        return view;
    }

    /**
     * Builds a bottom-styled dialog for editing the name. It repoints the edit field at the
     * dialog's own EditText, so handler message 1 later clears that field, and it shares names
     * with the inline panel. Confirm posts the same type "1" update and dismisses the dialog
     * whether or not the name passed validation.
     */
    public void showDialog(){
        final Dialog dialog = new Dialog(getContext(),R.style.MyDialogStyleBottom);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.mine_update_name,null);
        edit = view.findViewById(R.id.edit);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                names =  s.toString();
                if(s.length()>10){
                    Toast.makeText(getActivity(),"名字太长了",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(names ==null || "".equals(names) || names.length()>10){
                    Toast.makeText(getContext(),"请输入正确的姓名",Toast.LENGTH_SHORT).show();
                }else{
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<BasicNameValuePair> params = new ArrayList<>();
                            params.add(new BasicNameValuePair("content", AesEncryptUtil.Encrypt(names)));
                            params.add(new BasicNameValuePair("type" , AesEncryptUtil.Encrypt("1")));
                            String result = HttpUtil.Post("https://app-server.example/member/updateUserInfo",params,cookie);
                            JSONObject ret = JSON.parseObject(result);
                            // Any code other than "200", including a null parse, takes the failure
                            // path here, unlike the inline confirm, which acts only on "100".
                            String code = ret == null ? "100" : ret.get("code").toString();
                            if("200".equals(code)){
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("user",ret.getJSONObject("data").toString());
                                editor.commit();

                                isClick = false;
                                handler.sendEmptyMessage(1);
                                ts.show();
                            }else{
                                Looper.prepare();
                                Toast.makeText(getContext(), "修改失败！", Toast.LENGTH_SHORT).show();
                                MyUtil.quitAfterToast();
                                Looper.loop();
                                isClick = false;
                            }
                        }
                    }).start();


                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);

        // The view gains layout params only once setContentView attaches it to the dialog, so this
        // width change must follow that call; it stretches the content to the full screen width.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(params);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Overridden hook; only logs here.
     */
    @Override
    public void initEvent() {
        Log.d("aaaa","f4初始化。。。");
    }

    /**
     * Applies UI updates posted by the worker threads; built with the no-argument constructor, it
     * uses the looper of the thread that constructs the fragment. Code 1 shows the new name and
     * clears edit, 2 shows userGrade, 3 starts updateCity, and MSG_LOAD_SUCCESS sets isLoaded.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    name1.setText(names);
                    name2.setText(names);
                    edit.setText("");
                    break;
                case 2:
                    gradeText.setText(userGrade);
                    break;
                case 3:
                    updateCity();
                    break;
                case MSG_LOAD_SUCCESS:
                    isLoaded = true;
                    break;
            }
        }
    };

    /**
     * Only logs; no data is loaded.
     */
    private void getError() {
        Log.d("aaaa","f4数据加载中。。。");

    }

    /**
     * Posts the city label's current text as a type "3" update on a new thread. It runs after the
     * picker writes the label and sends message 3, so the text it reads is the new pick. On "200"
     * the returned data replaces the cached user and the success toast shows; any other reply is
     * only printed.
     */
    private void updateCity(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<>();
                BasicNameValuePair t = null;
                BasicNameValuePair c = null;
                try {
                    t = new BasicNameValuePair("type" , AesEncryptUtil.Encrypt("3"));
                    // Appending "" turns the label's CharSequence into a String before encryption.
                    c =  new BasicNameValuePair("content", AesEncryptUtil.Encrypt(city.getText()+""));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                params.add(t);
                params.add(c);
                String str =    HttpUtil.Post("https://app-server.example/member/updateUserInfo",params,cookie);
                System.out.println("返回结果 === "+str);
                JSONObject ret = JSON.parseObject(str);
                // getString returns null when "code" is absent, so such a reply simply fails the
                // "200" check.
                String code = ret == null ? "100" : ret.getString("code");
                if("200".equals(code)){
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("user",ret.getJSONObject("data").toString());
                    editor.commit();
                    ts.show();

                }

            }
        }).start();

    }

    /**
     * Refills the four labels from a user record in a preferences file named "User", which is not
     * the "login" file that initView and the update threads use; nothing changes when that record
     * is empty.
     */
    private void InitUserInfo() {
            String str = getActivity().getSharedPreferences("User",0).getString("user","");
            if(!"".equals(str)){
                user = JSON.parseObject(str);
                name1.setText(user.getString("name"));
                name2.setText(user.getString("name"));
                gradeText.setText(user.getString("grade"));
                city.setText(user.getString("city"));
            }
    }


    /**
     * Looks up the grade sub-panel buttons by id and makes this fragment their click listener, so
     * onClick dispatches them by id. A new grade button needs both a registration here and a case
     * there.
     */
    public void initGrade(View view){
        RelativeLayout returnGrade = view.findViewById(R.id.return_grade);
        RelativeLayout returnGrade2 = view.findViewById(R.id.return_grade2);
        RelativeLayout returnGrade3 = view.findViewById(R.id.return_grade3);

        RelativeLayout closeGrade2 = view.findViewById(R.id.close_grade2);
        RelativeLayout closeGrade3 = view.findViewById(R.id.close_grade3);
        RelativeLayout closeGrade4 = view.findViewById(R.id.close_grade4);


        RelativeLayout primary_1_up = view.findViewById(R.id.primary_1_up);
        RelativeLayout primary_1_down = view.findViewById(R.id.primary_1_down);
        RelativeLayout primary_2_up = view.findViewById(R.id.primary_2_up);
        RelativeLayout primary_2_down = view.findViewById(R.id.primary_2_down);
        RelativeLayout primary_3_up = view.findViewById(R.id.primary_3_up);
        RelativeLayout primary_3_down = view.findViewById(R.id.primary_3_down);
        RelativeLayout primary_4_up = view.findViewById(R.id.primary_4_up);
        RelativeLayout primary_4_down = view.findViewById(R.id.primary_4_down);
        RelativeLayout primary_5_up = view.findViewById(R.id.primary_5_up);
        RelativeLayout primary_5_down = view.findViewById(R.id.primary_5_down);
        RelativeLayout primary_6_up = view.findViewById(R.id.primary_6_up);
        RelativeLayout primary_6_down = view.findViewById(R.id.primary_6_down);


        RelativeLayout middle_1_up = view.findViewById(R.id.middle_1_up);
        RelativeLayout middle_1_down = view.findViewById(R.id.middle_1_down);
        RelativeLayout middle_2_up = view.findViewById(R.id.middle_2_up);
        RelativeLayout middle_2_down = view.findViewById(R.id.middle_2_down);
        RelativeLayout middle_3_up = view.findViewById(R.id.middle_3_up);
        RelativeLayout middle_3_down = view.findViewById(R.id.middle_3_down);


        RelativeLayout heigh_1_up = view.findViewById(R.id.heigh_1_up);
        RelativeLayout heigh_1_down = view.findViewById(R.id.heigh_1_down);
        RelativeLayout heigh_2_up = view.findViewById(R.id.heigh_2_up);
        RelativeLayout heigh_2_down = view.findViewById(R.id.heigh_2_down);
        RelativeLayout heigh_3_up = view.findViewById(R.id.heigh_3_up);
        RelativeLayout heigh_3_down = view.findViewById(R.id.heigh_3_down);

        primary_1_up.setOnClickListener(this);
        primary_1_down.setOnClickListener(this);
        primary_2_up.setOnClickListener(this);
        primary_2_down.setOnClickListener(this);
        primary_3_up.setOnClickListener(this);
        primary_3_down.setOnClickListener(this);
        primary_4_up.setOnClickListener(this);
        primary_4_down.setOnClickListener(this);
        primary_5_up.setOnClickListener(this);
        primary_5_down.setOnClickListener(this);
        primary_6_up.setOnClickListener(this);
        primary_6_down.setOnClickListener(this);


        middle_1_up.setOnClickListener(this);
        middle_1_down.setOnClickListener(this);
        middle_2_up.setOnClickListener(this);
        middle_2_down.setOnClickListener(this);
        middle_3_up.setOnClickListener(this);
        middle_3_down.setOnClickListener(this);


        heigh_1_up.setOnClickListener(this);
        heigh_1_down.setOnClickListener(this);
        heigh_2_up.setOnClickListener(this);
        heigh_2_down.setOnClickListener(this);
        heigh_3_up.setOnClickListener(this);
        heigh_3_down.setOnClickListener(this);



        closeGrade2.setOnClickListener(this);
        closeGrade3.setOnClickListener(this);
        closeGrade4.setOnClickListener(this);


        returnGrade.setOnClickListener(this);
        returnGrade2.setOnClickListener(this);
        returnGrade3.setOnClickListener(this);


    }

    /**
     * Single click handler for the grade sub-panels. A grade button stores its label in userGrade,
     * posts it through updateGrade with its position in the sequence (primary 1–12, middle 13–18,
     * high 19–24), hides its sub-panel, shows the success toast and clears isClick. Example:
     * middle_2_down passes 16. Return buttons reopen the top panel and leave isClick set; close
     * buttons hide the panel and clear it.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onClick(View view) {
        // The toast is rebuilt on each click, and grade cases show it as soon as the request
        // starts, before the server answers.
        ts = Toast.makeText(getContext(),"修改成功",Toast.LENGTH_SHORT);
        switch (view.getId()){
            case R.id.primary_1_up:
                userGrade = "一年级（上）";
                updateGrade(userGrade,1);
                selectPrimary.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.primary_1_down :
                userGrade = "一年级（下）";
                updateGrade(userGrade,2);
                selectPrimary.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.primary_2_up :
                userGrade = "二年级（上）";
                updateGrade(userGrade,3);
                selectPrimary.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.primary_2_down :
                userGrade = "二年级（下）";
                updateGrade(userGrade,4);
                selectPrimary.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.primary_3_up :
                userGrade = "三年级（上）";
                updateGrade(userGrade,5);
                selectPrimary.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.primary_3_down :
                userGrade = "三年级（下）";
                updateGrade(userGrade,6);
                selectPrimary.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.primary_4_up :
                userGrade = "四年级（上）";
                updateGrade(userGrade,7);
                selectPrimary.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.primary_4_down :
                userGrade = "四年级（下）";
                updateGrade(userGrade,8);
                selectPrimary.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.primary_5_up :
                userGrade = "五年级（上）";
                updateGrade(userGrade,9);
                selectPrimary.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.primary_5_down :
                userGrade = "五年级（下）";
                updateGrade(userGrade,10);
                selectPrimary.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.primary_6_up :
                userGrade = "六年级（上）";
                updateGrade(userGrade,11);
                selectPrimary.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.primary_6_down:
                userGrade = "六年级（下）";
                updateGrade(userGrade,12);
                selectPrimary.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            // Close buttons of the three sub-panels hide their panel and clear isClick, ending
            // grade selection.
            case  R.id.close_grade2 :
                selectPrimary.setVisibility(View.GONE);
                isClick = false;
                break;
            // Return buttons hide the sub-panel and reopen the top panel; isClick stays true
            // because selection continues.
            case  R.id.return_grade2 :
                selectMiddle.setVisibility(View.GONE);
                selectGrade.setVisibility(View.VISIBLE);
                break;
            case  R.id.return_grade:
                selectPrimary.setVisibility(View.GONE);
                selectGrade.setVisibility(View.VISIBLE);
                break;
            case  R.id.return_grade3:
                selectHeigh.setVisibility(View.GONE);
                selectGrade.setVisibility(View.VISIBLE);
                break;
            case  R.id.close_grade3 :
                selectMiddle.setVisibility(View.GONE);
                isClick = false;
                break;
            case  R.id.close_grade4 :
                selectHeigh.setVisibility(View.GONE);
                isClick = false;
                break;

            case R.id.middle_1_up :
                userGrade = "初一（上）";
                updateGrade(userGrade,13);
                selectMiddle.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.middle_1_down :
                userGrade = "初一（下）";
                updateGrade(userGrade,14);
                selectMiddle.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.middle_2_up :
                userGrade = "初二（上）";
                updateGrade(userGrade,15);
                selectMiddle.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.middle_2_down :
                userGrade = "初二（下）";
                updateGrade(userGrade,16);
                selectMiddle.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.middle_3_up :
                userGrade = "初三（上）";
                updateGrade(userGrade,17);
                selectMiddle.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.middle_3_down :
                userGrade = "初三（下）";
                updateGrade(userGrade,18);
                selectMiddle.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;



            case R.id.heigh_1_up :
                userGrade = "高一（上）";
                updateGrade(userGrade,19);
                selectHeigh.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.heigh_1_down :
                userGrade = "高一（下）";
                updateGrade(userGrade,20);
                selectHeigh.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.heigh_2_up :
                userGrade = "高二（上）";
                updateGrade(userGrade,21);
                selectHeigh.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.heigh_2_down :
                userGrade = "高二（下）";
                updateGrade(userGrade,22);
                selectHeigh.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.heigh_3_up :
                userGrade = "高三（上）";
                updateGrade(userGrade,23);
                selectHeigh.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            case R.id.heigh_3_down :
                userGrade = "高三（下）";
                updateGrade(userGrade,24);
                selectHeigh.setVisibility(View.GONE);
                ts.show();
                isClick = false;
                break;
            default:
                break;
        }


    }
    /**
     * Posts the grade label as a type "2" update on a new thread. userGrade was already set by
     * onClick, and on "200" the returned data replaces the cached user and message 2 redraws
     * gradeText from it. On "100", which includes a null parse, the worker thread runs a temporary
     * looper to show the failure toast; other codes change nothing.
     */
    public void updateGrade( final String grade,int code){
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("content", AesEncryptUtil.Encrypt(grade)));
                params.add(new BasicNameValuePair("type" , AesEncryptUtil.Encrypt("2")));
                String result = HttpUtil.Post("https://app-server.example/member/updateUserInfo",params,cookie);
                JSONObject ret = JSON.parseObject(result);
                String code = ret == null ? "100" : ret.get("code").toString();
                if("200".equals(code)){
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("user",ret.getJSONObject("data").toString());
                    editor.commit();
                    handler.sendEmptyMessage(2);
                    ts.show();
                }
                if("100".equals(code)){
                    Looper.prepare();
                    Toast.makeText(getContext(), "修改失败！", Toast.LENGTH_SHORT).show();
                    MyUtil.quitAfterToast();
                    Looper.loop();
                }
            }
        }).start();
    }

    /**
     * Hides the soft keyboard tied to v's window; the activity parameter serves only as the
     * Context for the input method service.
     */
    public void hide_keyboard_from(Context activity, View v) {
        InputMethodManager imm = (InputMethodManager)activity. getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v. getWindowToken (), InputMethodManager.HIDE_NOT_ALWAYS) ;
    }

    /**
     * Reads province.json through GetJsonDataUtil, converts it with parseData, fills the three
     * picker lists by province index and then sets isLoaded. It runs on the calling thread, which
     * for location clicks is the UI thread.
     */
    private void initJsonData() {//解析数据
        //读取省份数据
        ArrayList<JsonBean> jsonBean = parseData(new GetJsonDataUtil().getJson(getContext(),"province.json"));//用Gson 转成实体
        /**
         * 添加省份数据
         *
         */

        options1Items = jsonBean;

        // Example: a province with city A (no areas) and city B (areas x, y) adds [A, B] to
        // options2Items and [[""], [x, y]] to options3Items.
        for (int i = 0; i < jsonBean.size(); i++) {//遍历省份

            ArrayList<String> CityList = new ArrayList<>();//该省的城市列表（第二级）
            ArrayList<ArrayList<String>> Province_AreaList = new ArrayList<>();//该省的所有地区列表（第三极）

            for (int c = 0; c < jsonBean.get(i).getCityList().size(); c++) {//遍历该省份的所有城市
                String cityName = jsonBean.get(i).getCityList().get(c).getName();
                CityList.add(cityName);//添加城市


                ArrayList<String> City_AreaList = new ArrayList<>();//该城市的所有地区列表
                //如果无地区数据，添加空字符串，防止数据为null 导致三个选项长度不匹配造成崩溃
                if (jsonBean.get(i).getCityList().get(c).getArea() == null
                        ||jsonBean.get(i).getCityList().get(c).getArea().size()==0) {
                    City_AreaList.add("");
                }else {
                    City_AreaList.addAll( jsonBean.get(i).getCityList().get(c).getArea());
                }
                Province_AreaList.add(City_AreaList);//添加该省所有地区数据
            }

            /**
             * 添加城市数据
             */
            options2Items.add(CityList);

            /**
             * 添加地区数据
             */
            options3Items.add(Province_AreaList);
        }
        // Set here so the same location click that built the lists can open the picker.
        isLoaded = true;

    }

    /**
     * Parses the top-level JSON array and maps each element to a JsonBean with Gson. If any step
     * throws, parsing stops, MSG_LOAD_FAILED is sent, and the beans parsed so far are returned;
     * example: a failure on the third element returns two beans. Null or malformed input returns
     * an empty list.
     */
    public ArrayList<JsonBean> parseData(String result) {//Gson 解析
        ArrayList<JsonBean> detail = new ArrayList<>();
        try {
            JSONArray data = new JSONArray(result);
            Gson gson = new Gson();
            for (int i = 0; i < data.length(); i++) {
                JsonBean entity = gson.fromJson(data.optJSONObject(i).toString(), JsonBean.class);
                detail.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(MSG_LOAD_FAILED);
        }
        return detail;
    }
    /**
     * Shows a two-level province and city picker built from options1Items and options2Items. A
     * selection writes the province's picker text directly followed by the city name, with no
     * separator, so province "P" and city "C" give "PC".
     */
    private void showPickerView() {// 弹出选择器

        OptionsPickerView pvOptions = new OptionsPickerBuilder(getContext(), new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                String tx = options1Items.get(options1).getPickerViewText()
                        + options2Items.get(options1).get(option2);

                // The label is written first so that updateCity, started by message 3, reads the
                // new value.
                city.setText(tx);
                handler.sendEmptyMessage(3);
            }
        })

                .setTitleText("城市选择")
                .setDividerColor(Color.BLACK)
                .setTextColorCenter(Color.BLACK) //设置选中项文字颜色
                .setContentTextSize(20)
                .build();

        pvOptions.setPicker(options1Items, options2Items);//二级选择器
        pvOptions.show();
    }

    //修改名字
    String names ="";
    /****************
     *
     * 发起添加QQ群流程
     *
     * @param key 群的 key
     * @return 返回true表示呼起手Q成功，返回false表示呼起失败
     ******************/

    public boolean joinQQGroup(String key) {
        // Appends key to a fixed, percent-encoded URI for an external app's group-join screen.
        // startActivity throws when no app handles that URI, and the catch turns that into false.
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            // 未安装手Q或安装的版本不支持
            return false;
        }
    }
}
