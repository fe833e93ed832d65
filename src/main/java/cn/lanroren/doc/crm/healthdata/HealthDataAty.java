/*
 * Shows one customer's profile header, tag chips and the latest reading of each tracked health
 * measure, and opens detail screens from them. onCreate reads the customer number from the
 * launching Intent, binds the views and wires a single click listener, then sends one batched
 * request; onHealthDataLoaded writes the results into value/date text pairs and shows "--" for any
 * section whose result reports failure. The tag list is shared state: the batch fills it first,
 * and when the tag editor returns with a change flag, onActivityResult empties it and loadTags
 * fetches the tags again into that same list. Tapping a measure's icon passes its type, subject,
 * label and key to the history screen, while the back, tag and "more" controls close the screen,
 * edit tags or open the full data screen.
 */
package cn.lanroren.doc.crm.healthdata;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.util.SFDateUtil;
import cn.lanroren.base.util.SFMobileUtil;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.adapter.HealthDataAdapter;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.util.FlowLayoutManager;
import cn.lanroren.doc.util.SpaceItemDecoration;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类型：活动
 * 功能描述:客户健康数据
 */
public class HealthDataAty extends BaseAty {
    /**
     * Tap targets: the back arrow plus one icon per measure. Every measure icon is bound to
     * clickListener in setupViews and told apart by view id, so a new measure needs a findViewById
     * line in initViews, a setOnClickListener line in setupViews and a branch in onClick.
     */
    private ImageView backIcon, sysIcon, diaIcon, prIcon, fbsIcon, pbsIcon, rbsIcon, tclIcon, hdlIcon, ldlIcon, gtfIcon, waiIcon, hipIcon, hustIcon, heightIcon, weightIcon,
            bmiIcon, bfmIcon, pbfIcon, mcIcon, slmIcon, bmIcon, sfIcon, vflIcon, bmrIcon;
    /**
     * Header fields plus a value/date pair for each measure. onHealthDataLoaded is the only code
     * that writes the pairs. Each pair gets either the server text or the placeholder "--"; when a
     * section's Value array is empty, its pair keeps whatever the layout defined.
     */
    private TextView titleText, moreText, customerIdText, customerNameText, customerGenderText, ageText, sysDateText, sysValueText, diaValueText, diaDateText, prValueText, prDateText,
            fbsValueText, fbsDateText, pbsValueText, pbsDateText, rbsValueText, rbsDateText, tclValueText, tclDateText, hdlValueText, hdlDateText, ldlValueText, ldlDateText, gtfDateText,
            gtfValueText, waiValueText, waiDateText, hipValueText, hipDateText, hustValueText, hustDateText, heightValueText, heightDateText, weightValueText, weightDateText, bmiValueText,
            bmiDateText, bfmValueText, bfmDateText, pbfValueText, pbfDateText, mcValueText, mcDateText, slmValueText, slmDateText, bmValueText, bmDateText, sfValueText, sfDateText,
            vflValueText, vflDateText, bmrValueText, bmrDateText;
    /**
     * Opens the tag editor and expects a result back; see onActivityResult.
     */
    private Button tagButton;
    /**
     * Customer number read from the "KHBH" extra. It defaults to 0 when the extra is absent, and
     * that 0 is then sent in every request and forwarded to every screen opened from here.
     */
    private int customerId;
    /**
     * Request code passed to startActivityForResult for the tag editor and compared again in
     * onActivityResult; the two uses must stay equal, or edited tags are never reloaded.
     */
    private final int tagRequestCode = 1;
    /**
     * Tags shown as chips. Both loaders append to this one list, and the same instance is handed
     * to the adapter and to the tag editor, so it has to be emptied before a reload or each tag
     * would appear twice.
     */
    private ArrayList<String> tagList = new ArrayList<String>();
    /**
     * Created the first time tags arrive, by whichever loader gets them; after that, loaders only
     * call notifyDataSetChanged on it, so it keeps showing the same tagList instance.
     */
    private HealthDataAdapter healthDataAdapter;
    /**
     * Chip list for the tags, laid out by FlowLayoutManager and spaced by SpaceItemDecoration in
     * setupViews.
     */
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before setImmerseLayout and initViews, because both look up
        // views inside aty_healthdata.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_healthdata);
        //修改沉浸式状态栏UI
        setImmerseLayout(findViewById(R.id.relTitleLay), false);
        // The extra must be read before loadHealthData, which builds every query from customerId.
        customerId = getIntent().getIntExtra("KHBH", 0);
        // The order matters: setupViews uses the fields that initViews fills, and loadHealthData
        // writes into them, so swapping these calls would dereference null views.
        initViews();
        setupViews();
        loadHealthData();
    }

    /**
     * Looks up every view from aty_healthdata once. All later code uses these fields, so an id
     * missing from the layout leaves its field null and fails on first use.
     */
    private void initViews() {
        backIcon = (ImageView) findViewById(R.id.imgBack);
        titleText = (TextView) findViewById(R.id.txtTitle);
        moreText = (TextView) findViewById(R.id.tvMore);
        customerIdText = (TextView) findViewById(R.id.tvKHBH);
        customerNameText = (TextView) findViewById(R.id.tvKHXM);
        customerGenderText = (TextView) findViewById(R.id.tvKHXB);
        ageText = (TextView) findViewById(R.id.tvAge);
        sysDateText = (TextView) findViewById(R.id.tvSSYDate);
        sysValueText = (TextView) findViewById(R.id.tvSSYValue);
        diaValueText = (TextView) findViewById(R.id.tvDIAValue);
        diaDateText = (TextView) findViewById(R.id.tvDIADate);
        prValueText = (TextView) findViewById(R.id.tvPRValue);
        prDateText = (TextView) findViewById(R.id.tvPRDate);
        fbsValueText = (TextView) findViewById(R.id.tvFBSValue);
        fbsDateText = (TextView) findViewById(R.id.tvFBSDate);
        pbsValueText = (TextView) findViewById(R.id.tvPBSValue);
        pbsDateText = (TextView) findViewById(R.id.tvPBSDate);
        rbsValueText = (TextView) findViewById(R.id.tvRBSValue);
        rbsDateText = (TextView) findViewById(R.id.tvRBSDate);
        tclValueText = (TextView) findViewById(R.id.tvTCLValue);
        tclDateText = (TextView) findViewById(R.id.tvTCLDate);
        hdlValueText = (TextView) findViewById(R.id.tvHDLValue);
        hdlDateText = (TextView) findViewById(R.id.tvHDLDate);
        ldlValueText = (TextView) findViewById(R.id.tvLDLValue);
        ldlDateText = (TextView) findViewById(R.id.tvLDLDate);
        gtfValueText = (TextView) findViewById(R.id.tvGTFValue);
        gtfDateText = (TextView) findViewById(R.id.tvGTFDate);
        waiValueText = (TextView) findViewById(R.id.tvWAIValue);
        waiDateText = (TextView) findViewById(R.id.tvWAIDate);
        hipValueText = (TextView) findViewById(R.id.tvHIPValue);
        hipDateText = (TextView) findViewById(R.id.tvHIPDate);
        hustValueText = (TextView) findViewById(R.id.tvHustValue);
        hustDateText = (TextView) findViewById(R.id.tvHustDate);
        heightValueText = (TextView) findViewById(R.id.tvHeightValue);
        heightDateText = (TextView) findViewById(R.id.tvHeightDate);
        weightValueText = (TextView) findViewById(R.id.tvWeightValue);
        weightDateText = (TextView) findViewById(R.id.tvWeightDate);
        bmiValueText = (TextView) findViewById(R.id.tvBMIValue);
        bmiDateText = (TextView) findViewById(R.id.tvBMIDate);
        bfmValueText = (TextView) findViewById(R.id.tvBFMValue);
        bfmDateText = (TextView) findViewById(R.id.tvBFMDate);
        pbfValueText = (TextView) findViewById(R.id.tvPBFValue);
        pbfDateText = (TextView) findViewById(R.id.tvPBFDate);
        mcValueText = (TextView) findViewById(R.id.tvMCValue);
        mcDateText = (TextView) findViewById(R.id.tvMCDate);
        slmValueText = (TextView) findViewById(R.id.tvSLMValue);
        slmDateText = (TextView) findViewById(R.id.tvSLMDate);
        bmValueText = (TextView) findViewById(R.id.tvBMValue);
        bmDateText = (TextView) findViewById(R.id.tvBMDate);
        sfValueText = (TextView) findViewById(R.id.tvSFValue);
        sfDateText = (TextView) findViewById(R.id.tvSFDate);
        vflValueText = (TextView) findViewById(R.id.tvVFLValue);
        vflDateText = (TextView) findViewById(R.id.tvVFLDate);
        bmrValueText = (TextView) findViewById(R.id.tvBMRValue);
        bmrDateText = (TextView) findViewById(R.id.tvBMRDate);

        sysIcon = (ImageView) findViewById(R.id.imgSSY);
        diaIcon = (ImageView) findViewById(R.id.imgDIA);
        prIcon = (ImageView) findViewById(R.id.imgPR);
        fbsIcon = (ImageView) findViewById(R.id.imgFBS);
        pbsIcon = (ImageView) findViewById(R.id.imgPBS);
        rbsIcon = (ImageView) findViewById(R.id.imgRBS);
        tclIcon = (ImageView) findViewById(R.id.imgTCL);
        hdlIcon = (ImageView) findViewById(R.id.imgHDL);
        ldlIcon = (ImageView) findViewById(R.id.imgLDL);
        gtfIcon = (ImageView) findViewById(R.id.imgGTF);
        waiIcon = (ImageView) findViewById(R.id.imgWAI);
        hipIcon = (ImageView) findViewById(R.id.imgHIP);
        hustIcon = (ImageView) findViewById(R.id.imgHust);
        heightIcon = (ImageView) findViewById(R.id.imgHeight);
        weightIcon = (ImageView) findViewById(R.id.imgWeight);
        bmiIcon = (ImageView) findViewById(R.id.imgBMI);
        bfmIcon = (ImageView) findViewById(R.id.imgBFM);
        pbfIcon = (ImageView) findViewById(R.id.imgPBF);
        mcIcon = (ImageView) findViewById(R.id.imgMC);
        slmIcon = (ImageView) findViewById(R.id.imgSLM);
        bmIcon = (ImageView) findViewById(R.id.imgBM);
        sfIcon = (ImageView) findViewById(R.id.imgSF);
        vflIcon = (ImageView) findViewById(R.id.imgVFL);
        bmrIcon = (ImageView) findViewById(R.id.imgBMR);

        // The chip list and the tag button are looked up last; setupViews configures the list's
        // layout and spacing.
        recyclerView = (RecyclerView) findViewById(R.id.rclView);
        tagButton = (Button) findViewById(R.id.btnTag);
    }

    /**
     * Sets the title, attaches the one shared listener to the back arrow, the tag button, the
     * "more" link and all 24 measure icons, and prepares the tag list's layout and spacing.
     */
    private void setupViews() {
        titleText.setText(R.string.Health_Data);
        backIcon.setOnClickListener(clickListener);
        tagButton.setOnClickListener(clickListener);
        moreText.setOnClickListener(clickListener);
        // Every icon uses the same listener instance, so what a tap does depends only on the view
        // id checked in onClick.
        sysIcon.setOnClickListener(clickListener);
        diaIcon.setOnClickListener(clickListener);
        prIcon.setOnClickListener(clickListener);
        fbsIcon.setOnClickListener(clickListener);
        pbsIcon.setOnClickListener(clickListener);
        rbsIcon.setOnClickListener(clickListener);
        tclIcon.setOnClickListener(clickListener);
        hdlIcon.setOnClickListener(clickListener);
        ldlIcon.setOnClickListener(clickListener);
        gtfIcon.setOnClickListener(clickListener);
        waiIcon.setOnClickListener(clickListener);
        hipIcon.setOnClickListener(clickListener);
        hustIcon.setOnClickListener(clickListener);
        heightIcon.setOnClickListener(clickListener);
        weightIcon.setOnClickListener(clickListener);
        bmiIcon.setOnClickListener(clickListener);
        bfmIcon.setOnClickListener(clickListener);
        pbfIcon.setOnClickListener(clickListener);
        mcIcon.setOnClickListener(clickListener);
        slmIcon.setOnClickListener(clickListener);
        bmIcon.setOnClickListener(clickListener);
        sfIcon.setOnClickListener(clickListener);
        vflIcon.setOnClickListener(clickListener);
        bmrIcon.setOnClickListener(clickListener);
        //设置布局管理器
        FlowLayoutManager layoutManager = new FlowLayoutManager(true);
        // Chip spacing built from two zero offsets and two offsets of 8dp and 19dp, converted to
        // pixels for the device density so the gaps scale with the screen.
        recyclerView.addItemDecoration(new SpaceItemDecoration(0, 0, (int) (SFMobileUtil.dip2px(this, 8)), (int) (SFMobileUtil.dip2px(this, 19))));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.dispatchFinishTemporaryDetach();
    }

    /**
     * 加载客户标签
     */
    private void loadTags() {
        // Shows a progress dialog before the request. Both callbacks remove it as their first
        // step, so it is cleared even if parsing afterwards throws.
        DialogUtil.showProgressDialog(HealthDataAty.this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
        //5102:获取客户标签
        String requestString = "method=5102&guid=" + getGUID() + "&iKHBH=" + customerId;
        // A single-request call: method 5102 and its query go as one line, and the success payload
        // is handled as one JSONObject with Result and Value fields, unlike the batched call in
        // loadHealthData.
        SFAccessQueue.getInstance().setOnJsonCall(this, requestString, "", true, true, new ISFDataListener() {
            @Override
            public void onSuccess(Object object) {
                // The reply is cast to an object here because only one method was requested; the
                // batched reply in loadHealthData is read as an array.
                onTagsLoaded((JSONObject) object);
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                // On failure the error text is toasted and tagList stays as it was, which after a
                // tag edit means the chip list stays empty.
                DialogUtil.removeDialog(HealthDataAty.this);
                toast(errMsg);
            }

            public void onTagsLoaded(JSONObject jsonObject) {
                // Removed before parsing so that a JSONException cannot leave the dialog showing.
                DialogUtil.removeDialog(HealthDataAty.this);
                try {
                    // With Result false nothing is added or redrawn, so after onActivityResult has
                    // cleared the list the chips stay empty.
                    if (jsonObject.getBoolean("Result")) {
                        JSONArray tagJSONArray = jsonObject.getJSONArray("Value");
                        // Each entry is appended in its string form, so a number in the array
                        // shows as its digits. This appends without clearing and relies on
                        // onActivityResult having emptied the list first.
                        if (tagJSONArray.length() > 0) {
                            for (int i = 0; i < tagJSONArray.length(); i++) {
                                tagList.add(tagJSONArray.get(i)
                                        .toString());
                            }
                        }
                        //标签设置
                        if (healthDataAdapter == null) {
                            // Here the adapter is created even when no tags came back, whereas
                            // onHealthDataLoaded creates it only for a non-empty tag array.
                            healthDataAdapter = new HealthDataAdapter(HealthDataAty.this, tagList);
                            recyclerView.setAdapter(healthDataAdapter);
                        } else {
                            // The adapter was built around tagList, so notifying it is enough to
                            // show the entries just appended.
                            healthDataAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 加载客户健康数据
     */
    private void loadHealthData() {
        // Same dialog handling as loadTags: one dialog for the whole batch, removed at the start
        // of either callback.
        DialogUtil.showProgressDialog(HealthDataAty.this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
        //5101:客户基本资料及标签，3327:各项健康数据
        String requestString = "method=5101&guid=" + getGUID() + "&sQuery=" + customerId + "\r\n" +
                "method=3327&guid=" + getGUID() + "&sType=一般检查&sSubject=血压&iKHBH=" + customerId + "\r\n" +
                "method=3327&guid=" + getGUID() + "&sType=一般检查&sSubject=空腹血糖&iKHBH=" + customerId + "\r\n" +
                "method=3327&guid=" + getGUID() + "&sType=一般检查&sSubject=餐后2小时血糖&iKHBH=" + customerId + "\r\n" +
                "method=3327&guid=" + getGUID() + "&sType=一般检查&sSubject=随机血糖&iKHBH=" + customerId + "\r\n" +
                "method=3327&guid=" + getGUID() + "&sType=生化检查&sSubject=血脂&iKHBH=" + customerId + "\r\n" +
                "method=3327&guid=" + getGUID() + "&sType=一般检查&sSubject=腰围臀围&iKHBH=" + customerId + "\r\n" +
                "method=3327&guid=" + getGUID() + "&sType=物理检查&sSubject=体成分&iKHBH=" + customerId;
        // Eight requests are joined by CRLF, and the response array holds one result per
        // line in the same order. Index 0 is the customer record, 1 blood pressure, 2 fasting
        // glucose, 3 two-hour postprandial glucose, 4 random glucose, 5 blood lipids, 6 waist and
        // hip, 7 body composition. Adding, removing or reordering a line shifts every index read
        // in onHealthDataLoaded.
        SFAccessQueue.getInstance().setOnJsonCall(this, requestString, "", true, true, new ISFDataListener() {
            // The batched reply is cast to an array with one object per request line; each object
            // carries Result and, on success, Value.
            public void onSuccess(Object object) {
                onHealthDataLoaded((JSONArray) object);
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                // If the whole call fails, every field keeps its layout text and no "--"
                // placeholders are written; only the error message is toasted.
                DialogUtil.removeDialog(HealthDataAty.this);
                toast(errMsg);
            }

            public void onHealthDataLoaded(JSONArray jsonArray) {
                // All parsing runs in one try block, so the first JSONException stops every later
                // section: fields already set stay set, and later ones keep their previous text.
                DialogUtil.removeDialog(HealthDataAty.this);
                try {
                    //客户基本资料
                    if (jsonArray.getJSONObject(0).getBoolean("Result")) {
                        // Only the first customer record is used; the query is by customer number,
                        // and any further records are ignored.
                        JSONArray customerInfoJSONArray = jsonArray.getJSONObject(0).getJSONArray("Value");
                        if (customerInfoJSONArray.length() > 0) {
                            //标签设置
                            JSONArray tagJSONArray = customerInfoJSONArray.getJSONObject(0).getJSONArray("TAGS");
                            // Tags come from the TAGS field of the customer record. With an empty
                            // array the adapter is not created here, and the chip list stays empty
                            // until loadTags runs after a tag edit.
                            if (tagJSONArray.length() > 0) {
                                for (int i = 0; i < tagJSONArray.length(); i++) {
                                    tagList.add(tagJSONArray.get(i).toString());
                                }
                                // The null check lets whichever loader finishes first create the
                                // adapter, while the other only notifies it.
                                if (healthDataAdapter == null) {
                                    healthDataAdapter = new HealthDataAdapter(HealthDataAty.this, tagList);
                                    recyclerView.setAdapter(healthDataAdapter);
                                } else {
                                    healthDataAdapter.notifyDataSetChanged();
                                }
                            }
                            //基本资料
                            customerIdText.setText(String.valueOf(customerId));
                            // The name comes straight from KHXM, but the id field shows the
                            // locally held customerId, not a value from the reply.
                            customerNameText.setText(customerInfoJSONArray.getJSONObject(0)
                                    .getString("KHXM"));
                            // KHXB equal to 1 shows 男 (male); every other number, including 0,
                            // shows 女 (female).
                            customerGenderText.setText((customerInfoJSONArray.getJSONObject(0)
                                    .getInt("KHXB") == 1 ? "男" : "女"));
                            // CSRQ is cut to its first ten characters, so "yyyy-MM-dd HH:mm:ss"
                            // becomes "yyyy-MM-dd", before SFDateUtil.getAge turns it into the
                            // displayed age.
                            String birthDay = customerInfoJSONArray.getJSONObject(0)
                                    .getString("CSRQ").substring(0, 10);
                            ageText.setText(String.valueOf(SFDateUtil.getAge(birthDay)));
                        }
                    } else {
                        // Only a failed Result writes placeholders. A successful reply with no
                        // records leaves the header untouched.
                        customerIdText.setText("--");
                        customerNameText.setText("--");
                        customerGenderText.setText("--");
                        ageText.setText("--");
                    }
                    //血压
                    if (jsonArray.getJSONObject(1).getBoolean("Result")) {
                        //收缩压
                        JSONArray bloodPressureJSONArray = jsonArray.getJSONObject(1).getJSONArray("Value");
                        // An empty Value array leaves all three pairs untouched. A non-empty array
                        // is read by fixed position: index 0 systolic, 1 diastolic, 2 pulse, so
                        // the server is expected to send the three entries in that order.
                        if (bloodPressureJSONArray.length() > 0) {
                            // The test searches the entry's serialized JSON text for both
                            // substrings rather than checking the keys directly; an entry whose
                            // text lacks either one shows "--" for both date and value.
                            if (bloodPressureJSONArray.getJSONObject(0).toString().contains("Time") && bloodPressureJSONArray.getJSONObject(0).toString().contains("Value")) {
                                // The date keeps the first ten characters of Time and swaps dashes
                                // for slashes, so "yyyy-MM-dd HH:mm" becomes "yyyy/MM/dd".
                                sysDateText.setText(bloodPressureJSONArray.getJSONObject(0).getString("Time").substring(0, 10).replace("-", "/"));
                                // Blood pressure readings are read as ints, so a reply of 120.6
                                // displays as 120; the glucose, lipid and body composition values
                                // go through formatValue instead.
                                sysValueText.setText(String.valueOf(bloodPressureJSONArray.getJSONObject(0).getInt("Value")));
                            } else {
                                sysDateText.setText("--");
                                sysValueText.setText("--");
                            }
                            //舒张压
                            if (bloodPressureJSONArray.getJSONObject(1).toString().contains("Time") && bloodPressureJSONArray.getJSONObject(1).toString().contains("Value")) {
                                diaDateText.setText(bloodPressureJSONArray.getJSONObject(1).getString("Time").substring(0, 10).replace("-", "/"));
                                diaValueText.setText(String.valueOf(bloodPressureJSONArray.getJSONObject(1).getInt("Value")));
                            } else {
                                diaDateText.setText("--");
                                diaValueText.setText("--");
                            }
                            //脉搏
                            if (bloodPressureJSONArray.getJSONObject(2).toString().contains("Time") && bloodPressureJSONArray.getJSONObject(2).toString().contains("Value")) {
                                prDateText.setText(bloodPressureJSONArray.getJSONObject(2).getString("Time").substring(0, 10).replace("-", "/"));
                                prValueText.setText(String.valueOf(bloodPressureJSONArray.getJSONObject(2).getInt("Value")));
                            } else {
                                prDateText.setText("--");
                                prValueText.setText("--");
                            }
                        }

                    } else {
                        // When Result is false, all three blood pressure pairs show "--" together.
                        sysDateText.setText("--");
                        sysValueText.setText("--");
                        diaDateText.setText("--");
                        diaValueText.setText("--");
                        prDateText.setText("--");
                        prValueText.setText("--");
                    }
                    //空腹血糖
                    if (jsonArray.getJSONObject(2).getBoolean("Result")) {
                        //血糖
                        JSONArray fastingGlucoseJSONArray = jsonArray.getJSONObject(2).getJSONArray("Value");
                        // The three glucose sections each read only index 0 of their Value array;
                        // extra entries are ignored.
                        if (fastingGlucoseJSONArray.length() > 0) {
                            if (fastingGlucoseJSONArray.getJSONObject(0).toString().contains("Time") && fastingGlucoseJSONArray.getJSONObject(0).toString().contains("Value")) {
                                fbsDateText.setText(fastingGlucoseJSONArray.getJSONObject(0).getString("Time").substring(0, 10).replace("-", "/"));
                                // Rounded to one decimal, so "5.56" shows as "5.6". Value is read
                                // with getString, so a numeric JSON value is first turned into its
                                // text form.
                                fbsValueText.setText(formatValue(fastingGlucoseJSONArray.getJSONObject(0).getString("Value"), 1));
                            } else {
                                fbsDateText.setText("--");
                                fbsValueText.setText("--");
                            }
                        }
                    } else {
                        // A failed fasting glucose result sets only this pair to "--"; the other
                        // sections are judged by their own Result flags.
                        fbsDateText.setText("--");
                        fbsValueText.setText("--");
                    }
                    //餐后血糖
                    if (jsonArray.getJSONObject(3).getBoolean("Result")) {
                        //血糖
                        JSONArray postprandialGlucoseJSONArray = jsonArray.getJSONObject(3).getJSONArray("Value");
                        // Postprandial glucose is the fourth element of the batch and follows the
                        // fasting pattern with its own pair.
                        if (postprandialGlucoseJSONArray.length() > 0) {
                            if (postprandialGlucoseJSONArray.getJSONObject(0).toString().contains("Time") && postprandialGlucoseJSONArray.getJSONObject(0).toString().contains("Value")) {
                                pbsDateText.setText(postprandialGlucoseJSONArray.getJSONObject(0).getString("Time").substring(0, 10).replace("-", "/"));
                                pbsValueText.setText(formatValue(postprandialGlucoseJSONArray.getJSONObject(0).getString("Value"), 1));
                            } else {
                                pbsDateText.setText("--");
                                pbsValueText.setText("--");
                            }
                        }
                    } else {
                        pbsDateText.setText("--");
                        pbsValueText.setText("--");
                    }
                    //随机血糖
                    if (jsonArray.getJSONObject(4).getBoolean("Result")) {
                        //血糖
                        JSONArray randomGlycemiaJSONArray = jsonArray.getJSONObject(4).getJSONArray("Value");
                        // Random glucose is the fifth element and again uses only index 0.
                        if (randomGlycemiaJSONArray.length() > 0) {
                            if (randomGlycemiaJSONArray.getJSONObject(0).toString().contains("Time") && randomGlycemiaJSONArray.getJSONObject(0).toString().contains("Value")) {
                                rbsDateText.setText(randomGlycemiaJSONArray.getJSONObject(0).getString("Time").substring(0, 10).replace("-", "/"));
                                rbsValueText.setText(formatValue(randomGlycemiaJSONArray.getJSONObject(0).getString("Value"), 1));
                            } else {
                                rbsDateText.setText("--");
                                rbsValueText.setText("--");
                            }
                        }
                    } else {
                        rbsDateText.setText("--");
                        rbsValueText.setText("--");
                    }
                    //血脂
                    if (jsonArray.getJSONObject(5).getBoolean("Result")) {
                        // Blood lipid entries are positional: 0 total cholesterol, 1 HDL, 2 LDL, 3
                        // triglycerides, matching the pairs filled below.
                        JSONArray bloodLipidJSONArray = jsonArray.getJSONObject(5).getJSONArray("Value");
                        if (bloodLipidJSONArray.length() > 0) {
                            //总胆固醇
                            if (bloodLipidJSONArray.getJSONObject(0).toString().contains("Time") && bloodLipidJSONArray.getJSONObject(0).toString().contains("Value")) {
                                tclDateText.setText(bloodLipidJSONArray.getJSONObject(0).getString("Time").substring(0, 10).replace("-", "/"));
                                // All four lipid values are rounded half up to one decimal, so
                                // "4.25" shows as "4.3".
                                tclValueText.setText(formatValue(bloodLipidJSONArray.getJSONObject(0).getString("Value"), 1));
                            } else {
                                tclDateText.setText("--");
                                tclValueText.setText("--");
                            }
                            //高密度脂蛋白胆固醇
                            if (bloodLipidJSONArray.getJSONObject(1).toString().contains("Time") && bloodLipidJSONArray.getJSONObject(1).toString().contains("Value")) {
                                hdlDateText.setText(bloodLipidJSONArray.getJSONObject(1).getString("Time").substring(0, 10).replace("-", "/"));
                                hdlValueText.setText(formatValue(bloodLipidJSONArray.getJSONObject(1).getString("Value"), 1));
                            } else {
                                hdlDateText.setText("--");
                                hdlValueText.setText("--");
                            }
                            //低密度脂蛋白胆固醇
                            if (bloodLipidJSONArray.getJSONObject(2).toString().contains("Time") && bloodLipidJSONArray.getJSONObject(2).toString().contains("Value")) {
                                ldlDateText.setText(bloodLipidJSONArray.getJSONObject(2).getString("Time").substring(0, 10).replace("-", "/"));
                                ldlValueText.setText(formatValue(bloodLipidJSONArray.getJSONObject(2).getString("Value"), 1));
                            } else {
                                ldlDateText.setText("--");
                                ldlValueText.setText("--");
                            }
                            //甘油三酯
                            if (bloodLipidJSONArray.getJSONObject(3).toString().contains("Time") && bloodLipidJSONArray.getJSONObject(3).toString().contains("Value")) {
                                gtfDateText.setText(bloodLipidJSONArray.getJSONObject(3).getString("Time").substring(0, 10).replace("-", "/"));
                                gtfValueText.setText(formatValue(bloodLipidJSONArray.getJSONObject(3).getString("Value"), 1));
                            } else {
                                gtfDateText.setText("--");
                                gtfValueText.setText("--");
                            }
                        }

                    } else {
                        tclDateText.setText("--");
                        tclValueText.setText("--");
                        hdlDateText.setText("--");
                        hdlValueText.setText("--");
                        ldlDateText.setText("--");
                        ldlValueText.setText("--");
                        gtfDateText.setText("--");
                        gtfValueText.setText("--");
                    }
                    //腰围臀围
                    if (jsonArray.getJSONObject(6).getBoolean("Result")) {
                        // Also positional: 0 waist, 1 hip, and 2 the girth labelled 胸围, which
                        // fills the hust pair.
                        JSONArray waistHipJSONArray = jsonArray.getJSONObject(6).getJSONArray("Value");
                        if (waistHipJSONArray.length() > 0) {
                            //腰围
                            if (waistHipJSONArray.getJSONObject(0).toString().contains("Time") && waistHipJSONArray.getJSONObject(0).toString().contains("Value")) {
                                waiDateText.setText(waistHipJSONArray.getJSONObject(0).getString("Time").substring(0, 10).replace("-", "/"));
                                // Girth values are shown exactly as sent, without formatValue, so
                                // "80.25" stays "80.25" and "80" stays "80".
                                waiValueText.setText(waistHipJSONArray.getJSONObject(0).getString("Value"));
                            } else {
                                waiDateText.setText("--");
                                waiValueText.setText("--");
                            }
                            //臀围
                            if (waistHipJSONArray.getJSONObject(1).toString().contains("Time") && waistHipJSONArray.getJSONObject(1).toString().contains("Value")) {
                                hipDateText.setText(waistHipJSONArray.getJSONObject(1).getString("Time").substring(0, 10).replace("-", "/"));
                                hipValueText.setText(waistHipJSONArray.getJSONObject(1).getString("Value"));
                            } else {
                                hipDateText.setText("--");
                                hipValueText.setText("--");
                            }
                            //胸围
                            if (waistHipJSONArray.getJSONObject(2).toString().contains("Time") && waistHipJSONArray.getJSONObject(2).toString().contains("Value")) {
                                hustDateText.setText(waistHipJSONArray.getJSONObject(2).getString("Time").substring(0, 10).replace("-", "/"));
                                hustValueText.setText(waistHipJSONArray.getJSONObject(2).getString("Value"));
                            } else {
                                hustDateText.setText("--");
                                hustValueText.setText("--");
                            }
                        }

                    } else {
                        waiDateText.setText("--");
                        waiValueText.setText("--");
                        hipDateText.setText("--");
                        hipValueText.setText("--");
                        hustDateText.setText("--");
                        hustValueText.setText("--");
                    }
                    //体成分
                    if (jsonArray.getJSONObject(7).getBoolean("Result")) {
                        // Body composition is the eighth element and the longest positional list,
                        // indexes 0 to 10: height, weight, BMI, body fat mass, body fat
                        // percentage, water content, muscle mass, bone mass, subcutaneous fat,
                        // visceral fat level and basal metabolic rate.
                        JSONArray componentJSONArray = jsonArray.getJSONObject(7).getJSONArray("Value");
                        if (componentJSONArray.length() > 0) {
                            //身高
                            if (componentJSONArray.getJSONObject(0).toString().contains("Time") && componentJSONArray.getJSONObject(0).toString().contains("Value")) {
                                heightDateText.setText(componentJSONArray.getJSONObject(0).getString("Time").substring(0, 10).replace("-", "/"));
                                // Like the glucose and lipid values, every body composition value
                                // is rounded half up to one decimal, so an integer "170" is shown
                                // as "170.0".
                                heightValueText.setText(formatValue(componentJSONArray.getJSONObject(0).getString("Value"), 1));
                            } else {
                                heightDateText.setText("--");
                                heightValueText.setText("--");
                            }
                            //体重
                            if (componentJSONArray.getJSONObject(1).toString().contains("Time") && componentJSONArray.getJSONObject(1).toString().contains("Value")) {
                                weightDateText.setText(componentJSONArray.getJSONObject(1).getString("Time").substring(0, 10).replace("-", "/"));
                                weightValueText.setText(formatValue(componentJSONArray.getJSONObject(1).getString("Value"), 1));
                            } else {
                                weightDateText.setText("--");
                                weightValueText.setText("--");
                            }
                            //BMI
                            if (componentJSONArray.getJSONObject(2).toString().contains("Time") && componentJSONArray.getJSONObject(2).toString().contains("Value")) {
                                bmiDateText.setText(componentJSONArray.getJSONObject(2).getString("Time").substring(0, 10).replace("-", "/"));
                                bmiValueText.setText(formatValue(componentJSONArray.getJSONObject(2).getString("Value"), 1));
                            } else {
                                bmiDateText.setText("--");
                                bmiValueText.setText("--");
                            }
                            //体脂肪量
                            if (componentJSONArray.getJSONObject(3).toString().contains("Time") && componentJSONArray.getJSONObject(3).toString().contains("Value")) {
                                bfmDateText.setText(componentJSONArray.getJSONObject(3).getString("Time").substring(0, 10).replace("-", "/"));
                                bfmValueText.setText(formatValue(componentJSONArray.getJSONObject(3).getString("Value"), 1));
                            } else {
                                bfmDateText.setText("--");
                                bfmValueText.setText("--");
                            }
                            //体脂率
                            if (componentJSONArray.getJSONObject(4).toString().contains("Time") && componentJSONArray.getJSONObject(4).toString().contains("Value")) {
                                pbfDateText.setText(componentJSONArray.getJSONObject(4).getString("Time").substring(0, 10).replace("-", "/"));
                                pbfValueText.setText(formatValue(componentJSONArray.getJSONObject(4).getString("Value"), 1));
                            } else {
                                pbfDateText.setText("--");
                                pbfValueText.setText("--");
                            }
                            //水分含量
                            if (componentJSONArray.getJSONObject(5).toString().contains("Time") && componentJSONArray.getJSONObject(5).toString().contains("Value")) {
                                mcDateText.setText(componentJSONArray.getJSONObject(5).getString("Time").substring(0, 10).replace("-", "/"));
                                mcValueText.setText(formatValue(componentJSONArray.getJSONObject(5).getString("Value"), 1));
                            } else {
                                mcDateText.setText("--");
                                mcValueText.setText("--");
                            }
                            //肌肉量
                            if (componentJSONArray.getJSONObject(6).toString().contains("Time") && componentJSONArray.getJSONObject(6).toString().contains("Value")) {
                                slmDateText.setText(componentJSONArray.getJSONObject(6).getString("Time").substring(0, 10).replace("-", "/"));
                                slmValueText.setText(formatValue(componentJSONArray.getJSONObject(6).getString("Value"), 1));
                            } else {
                                slmDateText.setText("--");
                                slmValueText.setText("--");
                            }
                            //骨量
                            if (componentJSONArray.getJSONObject(7).toString().contains("Time") && componentJSONArray.getJSONObject(7).toString().contains("Value")) {
                                bmDateText.setText(componentJSONArray.getJSONObject(7).getString("Time").substring(0, 10).replace("-", "/"));
                                bmValueText.setText(formatValue(componentJSONArray.getJSONObject(7).getString("Value"), 1));
                            } else {
                                bmDateText.setText("--");
                                bmValueText.setText("--");
                            }
                            //皮下脂肪
                            if (componentJSONArray.getJSONObject(8).toString().contains("Time") && componentJSONArray.getJSONObject(8).toString().contains("Value")) {
                                sfDateText.setText(componentJSONArray.getJSONObject(8).getString("Time").substring(0, 10).replace("-", "/"));
                                sfValueText.setText(formatValue(componentJSONArray.getJSONObject(8).getString("Value"), 1));
                            } else {
                                sfDateText.setText("--");
                                sfValueText.setText("--");
                            }
                            //内脏脂肪水平
                            if (componentJSONArray.getJSONObject(9).toString().contains("Time") && componentJSONArray.getJSONObject(9).toString().contains("Value")) {
                                vflDateText.setText(componentJSONArray.getJSONObject(9).getString("Time").substring(0, 10).replace("-", "/"));
                                vflValueText.setText(formatValue(componentJSONArray.getJSONObject(9).getString("Value"), 1));
                            } else {
                                vflDateText.setText("--");
                                vflValueText.setText("--");
                            }
                            //基础代谢率
                            if (componentJSONArray.getJSONObject(10).toString().contains("Time") && componentJSONArray.getJSONObject(10).toString().contains("Value")) {
                                // Index 10 is the last position read; any entries beyond it are
                                // ignored.
                                bmrDateText.setText(componentJSONArray.getJSONObject(10).getString("Time").substring(0, 10).replace("-", "/"));
                                bmrValueText.setText(formatValue(componentJSONArray.getJSONObject(10).getString("Value"), 1));
                            } else {
                                bmrDateText.setText("--");
                                bmrValueText.setText("--");
                            }
                        }
                    } else {
                        // When Result is false, all eleven pairs show "--" before the error code
                        // is checked.
                        heightDateText.setText("--");
                        heightValueText.setText("--");
                        weightDateText.setText("--");
                        weightValueText.setText("--");
                        bmiDateText.setText("--");
                        bmiValueText.setText("--");
                        bfmDateText.setText("--");
                        bfmValueText.setText("--");
                        pbfDateText.setText("--");
                        pbfValueText.setText("--");
                        mcDateText.setText("--");
                        mcValueText.setText("--");
                        slmDateText.setText("--");
                        slmValueText.setText("--");
                        bmDateText.setText("--");
                        bmValueText.setText("--");
                        sfDateText.setText("--");
                        sfValueText.setText("--");
                        vflDateText.setText("--");
                        vflValueText.setText("--");
                        bmrDateText.setText("--");
                        bmrValueText.setText("--");

                        // This is the only section that shows its own error: when ErrCode equals
                        // 1005, the reply's Message is toasted. A failed reply without ErrCode
                        // throws JSONException here, which the catch below absorbs.
                        if(jsonArray.getJSONObject(7).getInt("ErrCode") == 1005){
                            toast(jsonArray.getJSONObject(7).getString("Message"));
                        }
                    }
                } catch (JSONException e) {
                    // Parse errors are only printed. The user sees no message, and unparsed fields
                    // keep their current text.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Rounds a numeric string half up to scale decimals, so "6.25" gives "6.3", "0.15" gives "0.2"
     * and "7" gives "7.0". The BigDecimal is built from the text, so rounding acts on the decimal
     * digits. Text that is not a number throws NumberFormatException.
     */
    private String formatValue(String value, int scale) {
        // Negative numbers round away from zero, so "-2.35" gives "-2.4".
        return new BigDecimal(value).setScale(scale, BigDecimal.ROUND_HALF_UP).toString();
    }

    /**
     * Starts DataHistoryAty for one measure, passing the section type and subject as used in the
     * 3327 queries, a display label, the item key, and the customer number under the same KHBH key
     * this screen was started with.
     */
    private void openDataHistory(String typeName, String subjectName, String itemName, String itemKey) {
        Intent intent = new Intent(HealthDataAty.this, DataHistoryAty.class);
        intent.putExtra("typename", typeName);
        intent.putExtra("subjectname", subjectName);
        intent.putExtra("itemname", itemName);
        intent.putExtra("itemkey", itemKey);
        intent.putExtra("KHBH", customerId);
        startActivity(intent);
    }

    /**
     * One listener for every clickable view. onClick branches on the view id, and an id without a
     * branch is ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.imgBack) {
                //返回
                HealthDataAty.this.finish();
            } else if (view.getId() == R.id.btnTag) {//标签
                // The tag editor receives the customer number, the current tagList and a flag
                // saying the request came from this screen; its answer arrives in onActivityResult
                // under tagRequestCode.
                Intent intent = new Intent(HealthDataAty.this, SettingsTagAty.class);
                intent.putExtra("KHBH", customerId);
                intent.putStringArrayListExtra("mTag", tagList);
                intent.putExtra("bHealthDataAty", true);
                startActivityForResult(intent, tagRequestCode);
            } else if (view.getId() == R.id.tvMore) {//更多
                //跳转到全部健康数据
                Intent intent = new Intent(HealthDataAty.this, HealthDataAllAty.class);
                // The full data screen receives only the customer number.
                intent.putExtra("KHBH", customerId);
                startActivity(intent);
            } else if (view.getId() == R.id.imgSSY) {
                // Each icon branch passes the same type and subject strings as the matching 3327
                // query in loadHealthData, here 一般检查 and 血压 for systolic pressure, plus the item's
                // own label and key.
                openDataHistory("一般检查", "血压", "收缩压", "SYS");
            } else if (view.getId() == R.id.imgDIA) {
                openDataHistory("一般检查", "血压", "舒张压", "DIA");
            } else if (view.getId() == R.id.imgPR) {
                openDataHistory("一般检查", "血压", "脉搏", "PR");
            } else if (view.getId() == R.id.imgFBS) {
                // The three glucose branches differ only in subject, label and key; the
                // postprandial label is shorter than its subject string.
                openDataHistory("一般检查", "空腹血糖", "空腹血糖", "15BS2");
            } else if (view.getId() == R.id.imgPBS) {
                openDataHistory("一般检查", "餐后2小时血糖", "餐后血糖", "15BS3");
            } else if (view.getId() == R.id.imgRBS) {
                openDataHistory("一般检查", "随机血糖", "随机血糖", "15BS1");
            } else if (view.getId() == R.id.imgTCL) {
                // The four lipid items share 生化检查 and 血脂 and differ only in label and key.
                openDataHistory("生化检查", "血脂", "总胆固醇", "9XM212");
            } else if (view.getId() == R.id.imgHDL) {
                openDataHistory("生化检查", "血脂", "高密度脂蛋白胆固醇", "9XM214");
            } else if (view.getId() == R.id.imgLDL) {
                openDataHistory("生化检查", "血脂", "低密度脂蛋白胆固醇", "9XM215");
            } else if (view.getId() == R.id.imgGTF) {
                openDataHistory("生化检查", "血脂", "甘油三酯", "9XM213");
            } else if (view.getId() == R.id.imgWAI) {
                // The girth items share 一般检查 and 腰围臀围; the hust icon opens the item labelled 胸围.
                openDataHistory("一般检查", "腰围臀围", "腰围", "WAI");
            } else if (view.getId() == R.id.imgHIP) {
                openDataHistory("一般检查", "腰围臀围", "臀围", "HIP");
            } else if (view.getId() == R.id.imgHust) {
                openDataHistory("一般检查", "腰围臀围", "胸围", "BUST");
            } else if (view.getId() == R.id.imgHeight) {
                // All eleven body composition icons pass 物理检查 and 体成分, with a label and key for
                // each item.
                openDataHistory("物理检查", "体成分", "身高", "HEI");
            } else if (view.getId() == R.id.imgWeight) {
                openDataHistory("物理检查", "体成分", "体重", "WEI");
            } else if (view.getId() == R.id.imgBMI) {
                openDataHistory("物理检查", "体成分", "BMI", "BMI");
            } else if (view.getId() == R.id.imgBFM) {
                openDataHistory("物理检查", "体成分", "体脂肪量", "BFM");
            } else if (view.getId() == R.id.imgPBF) {
                openDataHistory("物理检查", "体成分", "体脂率", "PBF");
            } else if (view.getId() == R.id.imgMC) {
                openDataHistory("物理检查", "体成分", "水分含量", "TBW");
            } else if (view.getId() == R.id.imgSLM) {
                openDataHistory("物理检查", "体成分", "肌肉量", "SLM");
            } else if (view.getId() == R.id.imgBM) {
                openDataHistory("物理检查", "体成分", "骨量", "MINE");
            } else if (view.getId() == R.id.imgSF) {
                openDataHistory("物理检查", "体成分", "皮下脂肪", "SCF");
            } else if (view.getId() == R.id.imgVFL) {
                openDataHistory("物理检查", "体成分", "内脏脂肪水平", "VL");
            } else if (view.getId() == R.id.imgBMR) {
                openDataHistory("物理检查", "体成分", "基础代谢率", "BMR");
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the tag editor's request code is handled here; other results just reach the
        // superclass.
        if (requestCode == tagRequestCode) {
            //判断是否有变更标签数据
            boolean tagsChanged = data.getExtras().getBoolean("IsRefresh");
            // The editor reports through the IsRefresh extra whether the tags changed. When it is
            // false, the current chips are kept and nothing is fetched.
            if (tagsChanged) {
                //清空数据，防止重复
                if (!tagList.isEmpty()) {
                    // The adapter was handed this same list, so clearing it empties the chips
                    // before loadTags appends the fresh set; without it, each old tag would show
                    // next to its reloaded copy.
                    tagList.clear();
                    //设置布局管理器
                    FlowLayoutManager layoutManager = new FlowLayoutManager(true);
                    // A new FlowLayoutManager replaces the old one so the cleared chip list is
                    // laid out from scratch; when the list was already empty, the existing manager
                    // is kept.
                    recyclerView.setLayoutManager(layoutManager);
                }
                // Fetches the tags with method 5102 and appends them to the now-empty list,
                // creating the adapter if no earlier load did.
                loadTags();
            }
        }
    }
}
