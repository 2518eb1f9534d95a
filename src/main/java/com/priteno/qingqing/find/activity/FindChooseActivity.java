/*
 * Filter screen for the discover list, letting the user pick sex, age band, constellation and
 * city. Each choice is stored as a code, with an empty string meaning no filter, and its label is
 * shown beside it. On open, initSelectedTab reads the user's last saved UserQueryCondition and
 * restores the codes and labels. On submit, the codes are saved to the database and returned to
 * the caller as intent extras under the SELECTED_* keys.
 */
package com.priteno.qingqing.find.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.core.utils.CookieUtil;
import com.priteno.qingqing.R;
import com.priteno.qingqing.find.po.UserQueryCondition;
import com.priteno.qingqing.find.widget.ConstellationPicker;
import com.priteno.qingqing.profile.po.UserLocationPojo;
import com.valtano.xutils.DbUtils;
import com.valtano.xutils.HttpUtils;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.db.sqllite.Selector;
import com.valtano.xutils.db.sqllite.WhereBuilder;
import com.valtano.xutils.exception.DbException;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.find_choose_layout)
public class FindChooseActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.tosubmitBtn)
    private Button TosubmitBtn;

    @ViewInject(R.id.tobackBtn)
    private Button backBtn;

    @ViewInject(R.id.choose_all_sex_btn)
    private LinearLayout allSexBtn;

    @ViewInject(R.id.choose_male_btn)
    private LinearLayout maleBtn;

    @ViewInject(R.id.age_range_linea)
    private LinearLayout ageLinea;

    @ViewInject(R.id.choose_female_sex_btn)
    private LinearLayout femaleBtn;
    /**
     * Kept so that a tap while the dialog is already showing does not open a second one.
     */
    private AlertDialog ageSelectDialog;

    @ViewInject(R.id.choose_age_range_text)
    private TextView ageText;

    @ViewInject(R.id.constellation_linea)
    private LinearLayout constellationLinea;

    @ViewInject(R.id.choose_constellation_text)
    private TextView constellationText;

    @ViewInject(R.id.city_linea)
    private LinearLayout cityLinea;
    private AlertDialog citySelectDialog;

    @ViewInject(R.id.findchooseallsex)
    private ImageView findchooseallsex;

    @ViewInject(R.id.findchooseman)
    private ImageView findchooseman;

    @ViewInject(R.id.findchoosewomen)
    private ImageView findchoosewomen;

    /**
     * These four codes are what get saved and returned; an empty string means that criterion is
     * not filtered.
     */
    private String selectedSex = "";
    private String selectedAge = "";
    private String constellation= "";
    private String selectCity ="";



    private SharedPreferences mShare;
    private String userId;
    private HttpUtils httpUtils;
    private DbUtils db;

    public static final String SELECTED_AGE = "SELECTED_AGE";
    public static final String SELECTED_CONSTELLATION = "SELECTED_CONSTELLATION";
    public static final String SELECTED_SEX = "SELECTED_SEX";
    public static final String SELECTED_CITY = "SELECTED_CITY";

    @ViewInject(R.id.choose_city_text)
    private TextView cityText;

    /**
     * Replaced each time the constellation dialog is built, so it always refers to the picker in
     * the dialog currently open.
     */
    private ConstellationPicker constellationPicker;
    private AlertDialog constellationSelectDialog;
    /**
     * Age option (1 to 5) to highlight when the dialog opens; 5 is the "所有" option. It starts at 3
     * and is not restored from the saved row.
     */
    private int chooseageitem = 3;
    /**
     * City option to highlight when the dialog opens: 1 is the same-city choice, 2 is the show-all
     * choice.
     */
    private int choosecityitem = 1;


    /**
     * Indexed by the stored age code minus one, so code "3" gives ageRange[2].
     */
    private String[] ageRange = new String[] { "80前", "80后", "90后", "00后"};

    private int index = 1;
    private String pageSize = "20";


    /**
     * Index 0 is the all option, 1 is male and 2 is female, for both the buttons and their
     * underline images.
     */
    private LinearLayout[] sexBtns = new LinearLayout[3];
    private ImageView[] sexline = new ImageView[3];

    /**
     * Kept in step with selectedSex: "" is 0, "1" is 1 and "0" is 2.
     */
    private int selectedSexIndex =0;

    /**
     * Built on first use, with the cookies from CookieUtil so requests carry the current session.
     */
    public HttpUtils getHttpUtils() {
        if (httpUtils == null) {
            httpUtils = new HttpUtils();
            httpUtils.configCookieStore(CookieUtil.getCookies(this));
            httpUtils.configCurrentHttpCacheExpiry(3000); // 设置请求的缓存时间
        }
        return httpUtils;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any injected view below is used, or those fields are still null.
        ViewUtils.inject(this);
        // This cookie value is the user's key for both the saved filter row and its lookup.
        userId = CookieUtil.getCookieValue(this, "userId");
        db = getDbUtils();
        allSexBtn.setOnClickListener(this);
        maleBtn.setOnClickListener(this);
        femaleBtn.setOnClickListener(this);
        ageLinea.setOnClickListener(this);
        constellationLinea.setOnClickListener(this);
        cityLinea.setOnClickListener(this);
        // Both arrays have to be filled before initSelectedTab, which indexes them by
        // selectedSexIndex.
        sexBtns[0] = allSexBtn;
        sexBtns[1] = maleBtn;
        sexBtns[2] = femaleBtn;
        sexline[0] = findchooseallsex;
        sexline[1] = findchooseman;
        sexline[2] = findchoosewomen;
        initSelectedTab();
    }


    @OnClick(R.id.tosubmitBtn)
    private void submitChoose(View view) {
        // Saves first, so the same choices are restored the next time this screen opens.
        storeChoice();
        Intent intent = new Intent();
        intent.putExtra(SELECTED_AGE, this.selectedAge);
        intent.putExtra(SELECTED_CONSTELLATION, this.constellation);
        intent.putExtra(SELECTED_SEX,this.selectedSex);
        intent.putExtra(SELECTED_CITY,this.selectCity);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs for every close, including back and submit, so all exits use the same slide
        // animation.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    private void storeChoice() {
        UserQueryCondition userQueryCondition = new UserQueryCondition();
        // The row id is the user id, so saveOrUpdate overwrites one row per user, the same row
        // initSelectedTab looks up by id.
        userQueryCondition.setId(Integer.parseInt(this.userId));
        userQueryCondition.setAge(this.selectedAge);
        userQueryCondition.setConstellation(this.constellation);
        userQueryCondition.setSex(this.selectedSex);
        userQueryCondition.setCity(this.selectCity);
        userQueryCondition.setUserId(this.userId);
        try {
            // A database failure is only logged; the caller still gets the choices through the
            // intent.
            this.db.saveOrUpdate(userQueryCondition);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    public void onClick(View v) {

        switch (v.getId()) {

            // Each sex case highlights the tapped option's text and underline and resets the other
            // two to black text with hidden lines.
            case R.id.choose_all_sex_btn:
                ((TextView) sexBtns[0].findViewWithTag("text")).setTextColor(getResources().getColor(R.color.default_orange_color));
                sexline[0].setVisibility(View.VISIBLE);
                sexline[1].setVisibility(View.INVISIBLE);
                sexline[2].setVisibility(View.INVISIBLE);
                ((TextView) sexBtns[1].findViewWithTag("text")).setTextColor(getResources().getColor(R.color.default_black_color));
                ((TextView) sexBtns[2].findViewWithTag("text")).setTextColor(getResources().getColor(R.color.default_black_color));
                selectedSexIndex = 0;
                selectedSex = "";
                break;

            case R.id.choose_male_btn:
                sexBtns[1].setBackgroundColor(getResources().getColor(R.color.transparent));
                ((TextView) sexBtns[1].findViewWithTag("text")).setTextColor(getResources().getColor(R.color.default_orange_color));
                sexline[0].setVisibility(View.INVISIBLE);
                sexline[1].setVisibility(View.VISIBLE);
                sexline[2].setVisibility(View.INVISIBLE);
                ((TextView) sexBtns[0].findViewWithTag("text")).setTextColor(getResources().getColor(R.color.default_black_color));
                ((TextView) sexBtns[2].findViewWithTag("text")).setTextColor(getResources().getColor(R.color.default_black_color));
                selectedSexIndex = 1;
                // Male is stored as "1" and female as "0"; the all option stores "".
                selectedSex = "1";
                break;

            case R.id.choose_female_sex_btn:
                sexBtns[2].setBackgroundColor(getResources().getColor(R.color.transparent));
                ((TextView) sexBtns[2].findViewWithTag("text")).setTextColor(getResources().getColor(R.color.default_orange_color));
                sexline[0].setVisibility(View.INVISIBLE);
                sexline[1].setVisibility(View.INVISIBLE);
                sexline[2].setVisibility(View.VISIBLE);
                ((TextView) sexBtns[0].findViewWithTag("text")).setTextColor(getResources().getColor(R.color.default_black_color));
                ((TextView) sexBtns[1].findViewWithTag("text")).setTextColor(getResources().getColor(R.color.default_black_color));
                selectedSexIndex = 2;
                selectedSex = "0";
                break;

            case  R.id.age_range_linea:
                // Builds a new dialog only when none exists or the last one is no longer showing.
                if ((ageSelectDialog == null)|| ((ageSelectDialog != null) && (!ageSelectDialog.isShowing()))) {
                    ageSelectDialog = new AlertDialog.Builder(this).create();
                    // show() comes first, so the later setContentView on the window replaces the
                    // default alert layout with dialog_age.
                    ageSelectDialog.show();
                    WindowManager.LayoutParams lp = ageSelectDialog.getWindow().getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    ageSelectDialog.getWindow().setGravity(Gravity.BOTTOM);
                    ageSelectDialog.getWindow().setAttributes(lp);
                    Window window = ageSelectDialog.getWindow();
                    window.setContentView(R.layout.dialog_age);
                    final TextView message1 = (TextView) window.findViewById(R.id.age_dialog_message1);
                    final TextView message2 = (TextView) window.findViewById(R.id.age_dialog_message2);
                    final TextView message3 = (TextView) window.findViewById(R.id.age_dialog_message3);
                    final TextView message4 = (TextView) window.findViewById(R.id.age_dialog_message4);
                    final TextView message5 = (TextView) window.findViewById(R.id.age_dialog_message5);
                    // Marks the last chosen option; because a new dialog is built each time, only
                    // this one option starts orange.
                    switch (chooseageitem) {
                        case 1:
                            message1.setTextColor(getResources().getColor(
                                    R.color.default_orange_color));
                            break;
                        case 2:
                            message2.setTextColor(getResources().getColor(
                                    R.color.default_orange_color));
                            break;
                        case 3:
                            message3.setTextColor(getResources().getColor(
                                    R.color.default_orange_color));
                            break;
                        case 4:
                            message4.setTextColor(getResources().getColor(
                                    R.color.default_orange_color));
                            break;
                        case 5:
                            message5.setTextColor(getResources().getColor(
                                    R.color.default_orange_color));
                            break;
                    }
                    message1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            message1.setTextColor(getResources().getColor(
                                    R.color.default_orange_color));
                            // Options 1 to 4 store age codes "1" to "4", matching ageRange plus
                            // one.
                            selectedAge = "1";
                            ageText.setText("80前");
                            chooseageitem = 1;
                            ageSelectDialog.dismiss();

                        }
                    });


                    message2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            message2.setTextColor(getResources().getColor(
                                    R.color.default_orange_color));
                            selectedAge = "2";
                            ageText.setText("80后");
                            chooseageitem = 2;
                            ageSelectDialog.dismiss();
                        }
                    });


                     message3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                             message3.setTextColor(getResources().getColor(
                                     R.color.default_orange_color));
                            selectedAge = "3";
                            ageText.setText("90后");
                            chooseageitem = 3;
                            ageSelectDialog.dismiss();
                        }
                    });


                     message4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            message4.setTextColor(getResources().getColor(
                                    R.color.default_orange_color));
                            selectedAge = "4";
                            ageText.setText("00后");
                            chooseageitem = 4;
                            ageSelectDialog.dismiss();
                        }
                    });

                    message5.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            message5.setTextColor(getResources().getColor(
                                    R.color.default_orange_color));
                            // The all option clears the age filter, stored as "".
                            selectedAge = "";
                            ageText.setText("所有");
                            chooseageitem = 5;
                            ageSelectDialog.dismiss();
                        }
                    });
                }
                break;

            case R.id.constellation_linea:

                // Built fresh on every tap, with no check for a dialog already open.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View dialogView=View.inflate(this,R.layout.constellation_dialog,null);
                constellationPicker = (ConstellationPicker) dialogView.findViewById(R.id.constellation_picker);
                builder.setView(dialogView);
                builder.setPositiveButton("确  定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picker's "所有" entry becomes an empty filter, but the label still
                        // shows the picker's text.
                        constellation = constellationPicker.getConstellation().equals("所有") ? "":constellationPicker.getConstellation();
                        constellationText.setText(constellationPicker.getConstellation());
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog =  builder.create();
                dialog.show();
                break;

            case R.id.city_linea:
                // Same rule as the age dialog: a new city dialog is built only if none is showing.
                if ((citySelectDialog == null)|| ((citySelectDialog != null) && (!citySelectDialog.isShowing()))) {
                    citySelectDialog = new AlertDialog.Builder(this).create();
                    citySelectDialog.show();
                    WindowManager.LayoutParams lp = citySelectDialog.getWindow().getAttributes();
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    citySelectDialog.getWindow().setGravity(Gravity.BOTTOM);
                    citySelectDialog.getWindow().setAttributes(lp);
                    Window window = citySelectDialog.getWindow();
                    window.setContentView(R.layout.dialog_city);
                    final TextView message1 = (TextView) window.findViewById(R.id.city_dialog_message1);
                    final TextView message2 = (TextView) window.findViewById(R.id.city_dialog_message2);
                    switch (choosecityitem) {
                        case 1:
                            message1.setTextColor(getResources().getColor(
                                    R.color.default_orange_color));
                            break;
                        case 2:
                            message2.setTextColor(getResources().getColor(
                                    R.color.default_orange_color));
                            break;
                    }
                    message1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            message1.setTextColor(getResources().getColor(
                                    R.color.default_orange_color));
                            // Same city stores the city id from the first saved UserLocationPojo
                            // row, converted to a string.
                            selectCity= getCityCode();
                            cityText.setText("同城");
                            choosecityitem = 1;
                            citySelectDialog.dismiss();

                        }
                    });

                    message2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            message2.setTextColor(getResources().getColor(
                                    R.color.default_orange_color));
                            // Show-all clears the city filter.
                            selectCity= "";
                            cityText.setText("全部");
                            choosecityitem = 2;
                            citySelectDialog.dismiss();
                        }
                    });
                }
                break;
        }
    }

    /**
     * If the database read throws, the empty UserLocationPojo made above is used for the city id
     * instead.
     */
    protected  String getCityCode(){
        UserLocationPojo result = new UserLocationPojo();
        try {
            result = db.findFirst(UserLocationPojo.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return result.getCityId()+"";
    }

    @OnClick(R.id.tobackBtn)
    public void toBack(View view) {
        finish();
    }

    /**
     * Restores the last saved sex, age, constellation and city for this user.
     */
    private void initSelectedTab() {
        // Reads the row keyed by this user's id, the same key that storeChoice writes under.
        Selector sqlEntity = Selector.from(UserQueryCondition.class).where(WhereBuilder.b("id", "=", this.userId))
                .orderBy("id", false).limit(1);
        try {
            UserQueryCondition result = db.findFirst(sqlEntity);
            if (result != null) {
                // "" maps to index 0, "0" to index 2 (female), and any other value to index 1; for
                // example, a saved "0" restores the female option.
                this.selectedSexIndex = (result.getSex().equals("")?0:(result.getSex().equals("0")?2:1));
               this.selectedSex = result.getSex();
                this.selectedAge = result.getAge();
               // For example, a saved age "2" shows ageRange[1], "80后".
               this.ageText.setText(this.selectedAge.equals("") ? "所有" :this.ageRange[Integer.parseInt(this.selectedAge) - 1]);
               this.constellation = result.getConstellation();
               this.constellationText.setText(this.constellation.equals("") ? "所有" :this.constellation);
               this.selectCity = result.getCity();
               // Any non-empty city code shows the same-city label.
               this.cityText.setText("".equals(this.selectCity) ? "全部" : "同城");
            }
        }catch (DbException e) {
            e.printStackTrace();
        }
        // Runs even when no row was found, and then index 0 (the all option) is highlighted.
        sexline[this.selectedSexIndex].setVisibility(View.VISIBLE);
        ((TextView) sexBtns[this.selectedSexIndex].findViewWithTag("text")).setTextColor(getResources().getColor(
                R.color.default_orange_color));
    }
}
