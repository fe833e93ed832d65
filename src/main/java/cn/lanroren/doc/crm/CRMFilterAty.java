/*
 * Screen that gathers search filters for a list opened from another screen and returns them as a
 * query-string fragment. onCreate binds the views, attaches input limits, listeners and the tag
 * adapter, then asks the server for tag names to fill filterItems. Tapping a tag flips its Check
 * flag, the radio group sets filterType, and the date labels open wheel pickers that write back
 * into those labels. OK joins every non-empty field into queryBuilder as &key=value pairs, and
 * returnResult hands it back with the refresh flag through setResult before finishing.
 */
package cn.lanroren.doc.crm;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.util.SFMobileUtil;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.control.wheel.WheelUtil;
import cn.lanroren.control.wheel.WheelView;
import cn.lanroren.doc.Filter.DecimalsFilter;
import cn.lanroren.doc.Filter.RangeFilter;
import cn.lanroren.doc.R;
import cn.lanroren.doc.adapter.CRMFilterAdapter;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.util.FlowLayoutManager;
import cn.lanroren.doc.util.SpaceItemDecoration;
import cn.lanroren.doc.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CRMFilterAty extends BaseAty {
    private ImageView backImage;
    private TextView titleText, beginDateText, endDateText;
    private EditText userIdEdit, beforeWaiEdit, afterWaiEdit, beforeSysEdit, afterSysEdit, beforeDiaEdit, afterDiaEdit,
            beforeFbsEdit, afterFbsEdit, beforeHdlcEdit, afterHdlcEdit, beforeTgEdit, afterTgEdit;
    private RadioGroup radioGroup;
    private Button okButton;
    private View beginPicker, endPicker;
    private RecyclerView recyclerView;
    private CRMFilterAdapter adapter;
    /**
     * Tag rows shared with the adapter. Each map holds "Name" and a "Check" string of "true" or
     * "false", so taps and the OK scan read and write it in place.
     */
    private ArrayList<HashMap<String, String>> filterItems = new ArrayList<>();
    private String selectedTags;  //所选标签
    private int filterType = 11;  //默认对应rdobtnSG
    /**
     * Sent back as IsRefresh. Only the OK path sets it to true, so leaving by the back key or the
     * back image reports false.
     */
    private boolean isRefresh = false;
    /**
     * Query fragment built by the OK handler and returned as the Content extra. It starts empty,
     * so leaving without pressing OK returns an empty string.
     */
    private StringBuilder queryBuilder = new StringBuilder();

    /**
     * Must run before setupViews, which dereferences every field assigned here.
     */
    private void bindViews() {
        backImage = (ImageView) findViewById(R.id.imgBack);
        titleText = (TextView) findViewById(R.id.txtTitle);
        beginDateText = (TextView) findViewById(R.id.tvBDate);
        endDateText = (TextView) findViewById(R.id.tvADate);
        userIdEdit = (EditText) findViewById(R.id.edtUserID);
        beforeWaiEdit = (EditText) findViewById(R.id.edtBWAI);
        afterWaiEdit = (EditText) findViewById(R.id.edtAWAI);
        beforeSysEdit = (EditText) findViewById(R.id.edtBSYS);
        afterSysEdit = (EditText) findViewById(R.id.edtASYS);
        beforeDiaEdit = (EditText) findViewById(R.id.edtBDIA);
        afterDiaEdit = (EditText) findViewById(R.id.edtADIA);
        beforeFbsEdit = (EditText) findViewById(R.id.edtBFBS);
        afterFbsEdit = (EditText) findViewById(R.id.edtAFBS);
        beforeHdlcEdit = (EditText) findViewById(R.id.edtBGMD);
        afterHdlcEdit = (EditText) findViewById(R.id.edtAGMD);
        beforeTgEdit = (EditText) findViewById(R.id.edtBGTF);
        afterTgEdit = (EditText) findViewById(R.id.edtAGTF);
        radioGroup = (RadioGroup) findViewById(R.id.rdoGroup);
        recyclerView = (RecyclerView) findViewById(R.id.rclView);
        okButton = (Button) findViewById(R.id.btnOK);
    }

    private void setupViews() {
        //限制各输入框的取值范围及小数位数
        beforeWaiEdit.setFilters(new InputFilter[]{new RangeFilter(100), new DecimalsFilter(1)});
        afterWaiEdit.setFilters(new InputFilter[]{new RangeFilter(100), new DecimalsFilter(1)});
        // The Sys and Dia fields take whole values bounded by 1000, while the other pairs allow
        // one decimal place and a bound of 100.
        beforeSysEdit.setFilters(new InputFilter[]{new RangeFilter(1000), new DecimalsFilter(0)});
        afterSysEdit.setFilters(new InputFilter[]{new RangeFilter(1000), new DecimalsFilter(0)});
        beforeDiaEdit.setFilters(new InputFilter[]{new RangeFilter(1000), new DecimalsFilter(0)});
        afterDiaEdit.setFilters(new InputFilter[]{new RangeFilter(1000), new DecimalsFilter(0)});
        beforeFbsEdit.setFilters(new InputFilter[]{new RangeFilter(100), new DecimalsFilter(1)});
        afterFbsEdit.setFilters(new InputFilter[]{new RangeFilter(100), new DecimalsFilter(1)});
        beforeHdlcEdit.setFilters(new InputFilter[]{new RangeFilter(100), new DecimalsFilter(1)});
        afterHdlcEdit.setFilters(new InputFilter[]{new RangeFilter(100), new DecimalsFilter(1)});
        beforeTgEdit.setFilters(new InputFilter[]{new RangeFilter(100), new DecimalsFilter(1)});
        afterTgEdit.setFilters(new InputFilter[]{new RangeFilter(100), new DecimalsFilter(1)});
        titleText.setText(R.string.Screen);
        backImage.setOnClickListener(clickListener);
        beginDateText.setOnClickListener(clickListener);
        endDateText.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
        FlowLayoutManager layoutManager = new FlowLayoutManager(true);
        //设置间距
        recyclerView.addItemDecoration(new SpaceItemDecoration(0, 0, (int) SFMobileUtil.dip2px(this, 12), (int) SFMobileUtil.dip2px(this, 19)));
        // The 12 dp and 19 dp spacings in the decoration above are converted to pixels by dip2px
        // and truncated by the int cast.
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CRMFilterAdapter(this, filterItems);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new CRMFilterAdapter.OnItemClickListener() {
            @Override
            public void OnItemClick(View view, int position) {
                HashMap<String, String> item = filterItems.get(position);
                // Rows built by loadData start at "false", so the first tap makes a row "true" and
                // a second tap reverts it.
                if (item.get("Check").equals("false")) {   //点击后切换Check值
                    item.put("Check", "true");
                } else {
                    item.put("Check", "false");
                }
                // item is the same map already changed above, so removing it and re-inserting it
                // at the same position keeps the list order. notifyDataSetChanged then redraws
                // every row.
                filterItems.remove(position);
                filterItems.add(position, item);
                adapter.notifyDataSetChanged();
            }
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Reads the group's current checked id rather than checkedId. Any button other
                // than the two listed leaves filterType at its previous value.
                if (radioGroup.getCheckedRadioButtonId() == R.id.rdobtnSG) {
                    filterType = 11;
                } else if (radioGroup.getCheckedRadioButtonId() == R.id.rdobtnTZ) {
                    filterType = 21;
                }
            }
        });
    }

    //获取标签数据
    private void loadData() {
        DialogUtil.showProgressDialog(CRMFilterAty.this, R.drawable.progress_circular, getResources().getString(R.string.Loading));
        // The request carries only the method number and the value from getGUID. The listener
        // below receives the parsed JSON object.
        String queryString = "method=5102&guid=" + this.getGUID();
        SFAccessQueue.getInstance().setOnJsonCall(this, queryString, "", true, true, new ISFDataListener() {
            @Override
            public void onSuccess(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject jsonObject) {
                // The dialog is removed before parsing, so it closes even when a JSONException
                // follows.
                DialogUtil.removeDialog(CRMFilterAty.this);
                try {
                    // When Result is false, nothing is added and the adapter is not notified, so
                    // the tag list stays empty and no message is shown.
                    if (jsonObject.getBoolean("Result")) {
                        JSONArray valueArray = jsonObject.getJSONArray("Value");
                        if (valueArray.length() > 0) {
                            for (int index = 0; index < valueArray.length(); index++) {
                                HashMap<String, String> item = new HashMap<String, String>();
                                // Each element's Key1 string becomes a tag name. For example, a
                                // Value of two objects appends two unchecked rows after any rows
                                // already present.
                                item.put("Name", valueArray.getJSONObject(index).getString("Key1"));
                                item.put("Check", "false");
                                filterItems.add(item);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                // On failure, the error message from the queue is shown as a toast and filterItems
                // is left untouched.
                DialogUtil.removeDialog(CRMFilterAty.this);
                toast(errMsg);
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack) {
                returnResult();
            } else if (v.getId() == R.id.tvBDate) {
                // showBeginDatePicker must run first because it inflates and assigns beginPicker,
                // which is still null before the first tap. Each tap builds a fresh picker view.
                showBeginDatePicker();
                DialogUtil.showFragment(beginPicker);  //弹出时间选择控件
            } else if (v.getId() == R.id.tvADate) {
                showEndDatePicker();
                DialogUtil.showFragment(endPicker);   //弹出时间选择控件
            } else if (v.getId() == R.id.btnOK) {   //确定筛选
                // Joins the names of checked rows with commas in list order. For example, checking
                // A and C out of A, B and C gives "A,C".
                for (int index = 0; index < filterItems.size(); index++) {
                    HashMap<String, String> item = filterItems.get(index);
                    if (item.get("Check").equals("true")) {
                        selectedTags = TextUtils.isEmpty(selectedTags) ? item.get("Name") : selectedTags + "," + item.get("Name");
                    }
                }
                // Only the free-text query and the tag list pass through Util.getConvertUTF. Dates
                // and numbers are appended exactly as the labels and edits hold them.
                if (!TextUtils.isEmpty(userIdEdit.getText().toString()))
                    queryBuilder.append("&sQuery=" + Util.getConvertUTF(userIdEdit.getText().toString()));
                // String.valueOf of an int is never empty, so &iFWXM with 11 or 21 is appended on
                // every press.
                if (!TextUtils.isEmpty(String.valueOf(filterType)))
                    queryBuilder.append("&iFWXM=" + filterType);
                if (!TextUtils.isEmpty(selectedTags))
                    queryBuilder.append("&asTAG=" + Util.getConvertUTF(selectedTags));
                // Each remaining field adds its own key only when it is non-empty, so a range may
                // be open at either end. For example, filling only the lower Sys edit adds just
                // &iSYS_KS=value.
                if (!TextUtils.isEmpty(beginDateText.getText().toString()))
                    queryBuilder.append("&dtGXSJ_KS=" + beginDateText.getText().toString());
                if (!TextUtils.isEmpty(endDateText.getText().toString()))
                    queryBuilder.append("&dtGXSJ_JS=" + endDateText.getText().toString());
                if (!TextUtils.isEmpty(beforeWaiEdit.getText().toString()))
                    queryBuilder.append("&dblWAI_KS=" + beforeWaiEdit.getText().toString());
                if (!TextUtils.isEmpty(afterWaiEdit.getText().toString()))
                    queryBuilder.append("&dblWAI_JS=" + afterWaiEdit.getText().toString());
                if (!TextUtils.isEmpty(beforeSysEdit.getText().toString()))
                    queryBuilder.append("&iSYS_KS=" + beforeSysEdit.getText().toString());
                if (!TextUtils.isEmpty(afterSysEdit.getText().toString()))
                    queryBuilder.append("&iSYS_JS=" + afterSysEdit.getText().toString());
                if (!TextUtils.isEmpty(beforeDiaEdit.getText().toString()))
                    queryBuilder.append("&iDIA_KS=" + beforeDiaEdit.getText().toString());
                if (!TextUtils.isEmpty(afterDiaEdit.getText().toString()))
                    queryBuilder.append("&iDIA_JS=" + afterDiaEdit.getText().toString());
                if (!TextUtils.isEmpty(beforeFbsEdit.getText().toString()))
                    queryBuilder.append("&dblBS2_KS=" + beforeFbsEdit.getText().toString());
                if (!TextUtils.isEmpty(afterFbsEdit.getText().toString()))
                    queryBuilder.append("&dblBS2_JS=" + afterFbsEdit.getText().toString());
                if (!TextUtils.isEmpty(beforeTgEdit.getText().toString()))
                    queryBuilder.append("&dblTG_KS=" + beforeTgEdit.getText().toString());
                if (!TextUtils.isEmpty(afterTgEdit.getText().toString()))
                    queryBuilder.append("&dblTG_JS=" + afterTgEdit.getText().toString());
                if (!TextUtils.isEmpty(beforeHdlcEdit.getText().toString()))
                    queryBuilder.append("&dblHDLC_KS=" + beforeHdlcEdit.getText().toString());
                if (!TextUtils.isEmpty(afterHdlcEdit.getText().toString()))
                    queryBuilder.append("&dblHDLC_JS=" + afterHdlcEdit.getText().toString());
                // A non-empty builder marks the result for refresh. Otherwise a toast asks for
                // conditions and the screen stays open.
                if (!TextUtils.isEmpty(queryBuilder.toString())) {
                    isRefresh = true;   //开始筛选,刷新list
                } else {
                    toast("请输入筛选条件");
                    return;
                }
                returnResult();
            }
        }};

    //返回
    private void returnResult() {
        // The launching intent is reused to carry the result, so any extras it already held go
        // back too.
        Intent intent = getIntent();
        intent.putExtra("IsRefresh", isRefresh);  //是否刷新列表
        intent.putExtra("Content", queryBuilder.toString());
        // Every call here sends RESULT_OK, whether it comes from OK or from back, so the caller
        // can tell a real filter apart only through IsRefresh.
        setResult(RESULT_OK, intent);
        finish();
    }

    //弹出开始时间选择控件
    private void showBeginDatePicker() {
        final Calendar calendar = Calendar.getInstance();
        int year, month, day;
        // With no earlier choice the picker starts at today. Calendar.MONTH is zero-based, hence
        // the +1 to get 1 to 12.
        if (TextUtils.isEmpty(beginDateText.getText())) {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } else { //之前选过日期
            String beginDate = beginDateText.getText().toString();
            // An earlier choice is read back by splitting the label on '-' into year, month and
            // day. The label must therefore hold three dash-separated integers, or parseInt
            // throws.
            String[] dates = beginDate.split("-");
            year = Integer.parseInt(dates[0]);
            month = Integer.parseInt(dates[1]);
            day = Integer.parseInt(dates[2]);
        }
        // Inflated with no parent from the base context each time the label is tapped. The three
        // wheels and both buttons are looked up inside this new view.
        beginPicker = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.wheel_date, null);
        WheelView wheelYear = (WheelView) beginPicker.findViewById(R.id.wheelDateYear);
        WheelView wheelMonth = (WheelView) beginPicker.findViewById(R.id.wheelDateMonth);
        WheelView wheelDay = (WheelView) beginPicker.findViewById(R.id.wheelDateDay);
        wheelDay.setValueTextColor(0xFF03A86D);  //设置字体颜色
        wheelMonth.setValueTextColor(0xFF03A86D);
        wheelYear.setValueTextColor(0xFF03A86D);
        Button okBtn = (Button) beginPicker.findViewById(R.id.btnOK);
        Button cancelBtn = (Button) beginPicker.findViewById(R.id.btnCancel);
        // Hands the wheels, buttons and begin label to WheelUtil with the start date worked out
        // above. It also passes 1900 and the number of years from 1900 to the current year.
        WheelUtil.initWheelDatePicker(this, beginDateText, 18, R.drawable.wheel_select_line, wheelYear,
                wheelMonth, wheelDay, okBtn, cancelBtn, year, month, day, 1900, calendar.get(Calendar.YEAR) - 1900, false);
    }

    //弹出结束时间选择控件
    private void showEndDatePicker() {
        // Same steps as showBeginDatePicker, but bound to endDateText and stored in endPicker.
        // Both pickers use the wheel_date layout yet are separate view trees.
        final Calendar calendar = Calendar.getInstance();
        int year, month, day;
        if (TextUtils.isEmpty(endDateText.getText())) {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } else { //之前选过日期
            String endDate = endDateText.getText().toString();
            String[] dates = endDate.split("-");
            year = Integer.parseInt(dates[0]);
            month = Integer.parseInt(dates[1]);
            day = Integer.parseInt(dates[2]);
        }
        endPicker = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.wheel_date, null);
        WheelView wheelYear = (WheelView) endPicker.findViewById(R.id.wheelDateYear);
        WheelView wheelMonth = (WheelView) endPicker.findViewById(R.id.wheelDateMonth);
        WheelView wheelDay = (WheelView) endPicker.findViewById(R.id.wheelDateDay);
        wheelDay.setValueTextColor(0xFF03A86D);  //设置字体颜色
        wheelMonth.setValueTextColor(0xFF03A86D);
        wheelYear.setValueTextColor(0xFF03A86D);
        Button okBtn = (Button) endPicker.findViewById(R.id.btnOK);
        Button cancelBtn = (Button) endPicker.findViewById(R.id.btnCancel);
        WheelUtil.initWheelDatePicker(this, endDateText, 18, R.drawable.wheel_select_line, wheelYear,
                wheelMonth, wheelDay, okBtn, cancelBtn, year, month, day, 1900,
                calendar.get(Calendar.YEAR) - 1900, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.aty_crmfilter);
        setImmerseLayout(findViewById(R.id.relTitleLay), false);  //状态栏
        // Views must be bound and the adapter created before loadData, because its callback
        // notifies the adapter.
        bindViews();
        setupViews();
        loadData();
    }

    //实体返回键处理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key returns the same result as the back image, with IsRefresh false,
        // and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnResult();
            return true;
        }
        // Other keys go to the default handling, but true is returned whatever super reports.
        super.onKeyDown(keyCode, event);
        return true;
    }
}
