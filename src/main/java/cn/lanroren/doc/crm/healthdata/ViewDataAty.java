/*
 * Shows the items recorded under one health-data type and subject for a customer, fetched with
 * method 3327 using the names passed in the intent. loadData rebuilds dataItems, which is shared
 * with the list adapter, and formats values that contain a decimal point to one place. The header
 * shows a single Time chosen by SFDateUtil.dateCompare across all rows. Tapping a row whose value
 * is numeric opens DataHistoryAty for that item, passing the item's Name and Key along with the
 * customer id.
 */
package cn.lanroren.doc.crm.healthdata;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.util.SFCheckUtil;
import cn.lanroren.base.util.SFDateUtil;
import cn.lanroren.base.util.SFMathUtil;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.adapter.ViewDataAdapter;
import cn.lanroren.doc.base.BaseAty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewDataAty extends BaseAty {

    private int customerId;
    private ImageView imgBack;
    private TextView txtTitle;
    private TextView txtTime;
    private ListView listView;
    private List<HashMap<String,String>> dataItems;
    private String requestString;
    private ViewDataAdapter adapter;
    private String typeName,subjectName;
    /**
     * Used only in onActivityResult. A reload happens only when both the request code and the
     * result code equal this value.
     */
    private final int refreshRequestCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_viewdata);
        setImmerseLayout(findViewById(R.id.relTitleLay), false);
        Intent intent = getIntent();
        customerId = intent.getIntExtra("KHBH", 0);
        typeName = intent.getStringExtra("typename");
        subjectName = intent.getStringExtra("subjectname");

        imgBack = (ImageView)findViewById(R.id.imgBack);
        imgBack.setOnClickListener(backClickListener);

        txtTitle = (TextView)findViewById(R.id.txtTitle);
        txtTitle.setText(subjectName);

        txtTime = (TextView)findViewById(R.id.txtTime);

        listView =  (ListView)findViewById(R.id.lvViewData);

        // The same list instance is given to the adapter, so loadData clears and refills it rather
        // than replacing it.
        dataItems = new ArrayList<HashMap<String,String>>();
        adapter = new ViewDataAdapter(this,dataItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                //非数字不能点击
                if(!SFCheckUtil.isNumberic(dataItems.get(position).get("Value")) && !SFCheckUtil.isNumberDecimal(dataItems.get(position).get("Value"))){
                    toast("参数值不正确");
                    return;
                }
                Intent intent = new Intent(ViewDataAty.this,DataHistoryAty.class);
                // For this one item name, the type and subject extras are replaced with fixed
                // names instead of the current screen's, so the history screen queries that other
                // subject.
                if(dataItems.get(position).get("Name").equals("血糖值(餐后2小时)")){
                    intent.putExtra("typename", "一般检查");
                    intent.putExtra("subjectname", "餐后2小时血糖");
                }else {
                    intent.putExtra("typename", typeName);
                    intent.putExtra("subjectname", subjectName);
                }
                intent.putExtra("itemname", dataItems.get(position).get("Name"));
                intent.putExtra("itemkey", dataItems.get(position).get("Key"));
                intent.putExtra("KHBH", customerId);
                startActivity(intent);
            }
        });
        loadData(subjectName);

    }

    private void loadData(String sSubject){
        requestString = "method=3327&guid=" + getGUID() +
                "&sType=" + typeName + "&sSubject=" + subjectName + "&iKHBH="+customerId;
        // The list is emptied before the request is sent, so repeated loads do not accumulate rows
        // even if the request fails.
        dataItems.clear();
        DialogUtil.showProgressDialog(this, R.drawable.progress_circular,
                getResources().getString(R.string.Loading));
        SFAccessQueue.getInstance().setOnJsonCall(this,
                requestString,
                "",
                true,
                true,
                new ISFDataListener() {
                    @Override
                    public void onSuccess(Object responseObject) {
                        handleResponse((JSONObject)responseObject);
                    }

                    @Override
                    public void onFailure(int responseCode, String errMessage) {
                        DialogUtil.removeDialog(ViewDataAty.this);
                        toast(errMessage);
                    }

                    public void handleResponse(JSONObject responseObject){
                        DialogUtil.removeDialog(ViewDataAty.this);
                        try{
                            String time="";
                            // Result is not checked here. A missing "Value" array throws a
                            // JSONException, which leaves the list empty and the header unchanged.
                            JSONArray jsonArray = responseObject.getJSONArray("Value");
                            for(int i=0;i<jsonArray.length();i++){
                                HashMap<String,String> map = new HashMap<String,String>();
                                map.put("Name", jsonArray.getJSONObject(i).getString("Name"));
                                map.put("Unit", jsonArray.getJSONObject(i).optString("Unit"));
                                map.put("Key", jsonArray.getJSONObject(i).getString("Key"));
                                String value = jsonArray.getJSONObject(i).optString("Value");
                                // optString yields "" for a missing Value, which stays "". Values
                                // without a point, or that fail the decimal check, are kept as
                                // sent. Otherwise the value goes through SFMathUtil.round with
                                // scale 1 and is printed with String.valueOf(double), so a whole
                                // result shows a trailing ".0".
                                if (TextUtils.isEmpty(value))
                                    value = "";
                                else if (value.indexOf(".") == -1 || !SFCheckUtil.isNumberDecimal(value)) {
                                    value = jsonArray.getJSONObject(i).optString("Value");
                                } else {
                                    //保留1位小数
                                    value = String.valueOf(SFMathUtil.round(Double.parseDouble(jsonArray.getJSONObject(i).optString("Value")), 1).doubleValue());
                                }
                                map.put("Value", value);
                                // The first non-empty Time becomes the candidate. A later row
                                // replaces it whenever dateCompare(current, later) is positive.
                                if(TextUtils.isEmpty(time))
                                    time = jsonArray.getJSONObject(i).optString("Time");
                                else if(!TextUtils.isEmpty(jsonArray.getJSONObject(i).optString("Time")))
                                {
                                    if(SFDateUtil.dateCompare(time, jsonArray.getJSONObject(i).optString("Time")) > 0)
                                        time = jsonArray.getJSONObject(i).optString("Time");
                                }
                                dataItems.add(map);
                            }
                            // If no row carries a Time, the header is set to an empty string.
                            txtTime.setText(time);
                            adapter.notifyDataSetChanged();
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((refreshRequestCode == requestCode) && (resultCode == refreshRequestCode))
            loadData(subjectName);
    }

    View.OnClickListener backClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.imgBack)
                finish();
        }
    };
}
