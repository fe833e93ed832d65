/*
 * Lets the user choose tags for one customer from the server's full tag list, shown as a flow of
 * toggleable chips, plus one free-typed tag, and saves the choice with method 5103. onCreate reads
 * the customer id and, when launched with the bHealthDataAty flag, a preselected tag list.
 * loadTags fills tagItems from the server and marks every entry whose Name appears in
 * selectedTags. Tapping a chip flips its "Check" flag. The tag button either submits the joined
 * names or, when nothing is chosen, sends one delete per previously selected tag. A successful
 * save, the back image or the back key all go through finishWithResult, which returns RESULT_OK
 * with an IsRefresh flag for the caller.
 */
package cn.lanroren.doc.crm.healthdata;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.util.SFMobileUtil;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.adapter.CRMFilterAdapter;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.util.FlowLayoutManager;
import cn.lanroren.doc.util.SpaceItemDecoration;
import cn.lanroren.doc.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsTagAty extends BaseAty {
    /**
     * Read from the "KHBH" extra, defaulting to 0. It is sent as sQuery, iKHBH or aiKHBH depending
     * on the request.
     */
    private int customerId;
    private TextView txtTitle;
    private ImageView imgBack;
    private RecyclerView recyclerView;
    private Button btnTag;
    private EditText edtTag;
    private CRMFilterAdapter filterAdapter;
    /**
     * When true, the customer's current tags come from the intent, and loadTags fetches only the
     * full list (5102).
     */
    private boolean fromHealthData = false;
    /**
     * Names treated as already assigned. They mark matching chips after loading, and when nothing
     * is chosen they are the tags sent for deletion.
     */
    private ArrayList<String> selectedTags = new ArrayList<String>();
    /**
     * One map per tag, with "Name" and "Check", where "Check" is the string "true" or "false". The
     * list is shared with filterAdapter, so it is changed in place and followed by
     * notifyDataSetChanged.
     */
    private ArrayList<HashMap<String,String>> tagItems = new ArrayList<HashMap<String,String>>();
    /**
     * Becomes true only after a save succeeds or the last delete request succeeds, and is reported
     * to the caller as the IsRefresh extra.
     */
    private boolean isRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_settingstag);
        setImmerseLayout(findViewById(R.id.relTitleLay), false);
        customerId = getIntent().getIntExtra("KHBH", 0);
        fromHealthData = getIntent().getBooleanExtra("bHealthDataAty", false);
        // In health-data mode the caller's list replaces the empty default, so the later 5101 step
        // is skipped entirely.
        if(fromHealthData)
            selectedTags = getIntent().getStringArrayListExtra("mTag");
        // The order matters: views must be found before setupViews binds them, and loadTags comes
        // last because its callback calls notify on filterAdapter.
        initViews();
        setupViews();
        loadTags();
    }
    private void initViews(){
        imgBack = (ImageView)findViewById(R.id.imgBack);
        txtTitle = (TextView)findViewById(R.id.txtTitle);
        recyclerView = (RecyclerView)findViewById(R.id.rclView);
        btnTag = (Button) findViewById(R.id.btnTag);
        edtTag = (EditText) findViewById(R.id.edtTag);
    }

    /**
     * 设置标签接口
     */
    private void submitTags(String requestString){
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
                        DialogUtil.removeDialog(SettingsTagAty.this);
                        toast(errMessage);
                    }

                    public void handleResponse(JSONObject responseObject) {
                        DialogUtil.removeDialog(SettingsTagAty.this);
                        try {
                            if (responseObject.getBoolean("Result")) {
                                isRefresh = true;
                                finishWithResult();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Each call shows its own progress dialog and sends one request. isLast tells the callback
     * whether this is the final delete in the batch.
     */
    private void deleteTag(String requestString,final boolean isLast){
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
                        DialogUtil.removeDialog(SettingsTagAty.this);
                        toast(errMessage);
                    }

                    public void handleResponse(JSONObject responseObject) {
                        DialogUtil.removeDialog(SettingsTagAty.this);
                        try {
                            if (responseObject.getBoolean("Result")) {
                                // Only the callback created with isLast true closes the screen.
                                // Earlier deletes only dismiss the dialog.
                                if(isLast) {
                                    isRefresh = true;
                                    finishWithResult();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    private void setupViews(){
        txtTitle.setText(R.string.Health_Data);
        imgBack.setOnClickListener(clickListener);
        btnTag.setOnClickListener(clickListener);
        FlowLayoutManager manager = new FlowLayoutManager(true);
        // The 12dp and 19dp spacings are converted to pixels for the current screen density before
        // being given to the decoration.
        recyclerView.addItemDecoration(new SpaceItemDecoration(0,0, (int) SFMobileUtil.dip2px(SettingsTagAty.this,12),(int)SFMobileUtil.dip2px(SettingsTagAty.this,19)));
        recyclerView.setLayoutManager(manager);
        filterAdapter = new CRMFilterAdapter(this, tagItems);
        recyclerView.setAdapter(filterAdapter);
        filterAdapter.setOnItemClickListener(new CRMFilterAdapter.OnItemClickListener() {
            @Override
            public void OnItemClick(View view, int position) {
                HashMap<String,String> map = tagItems.get(position);
                // Any "Check" value other than "false" becomes "false", so a chip toggles between
                // the two states on each tap.
                map.put("Check", map.get("Check").equals("false") ? "true" : "false");
                // Removing the map and reinserting it at the same index leaves the list order
                // unchanged. The change itself was already made in place on the map.
                tagItems.remove(position);
                tagItems.add(position, map);
                filterAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The progress dialog shown here is dismissed in both callbacks of whichever branch runs.
     */
    private void loadTags(){
        DialogUtil.showProgressDialog(this, R.drawable.progress_circular,
                getResources().getString(R.string.Loading));
        if(fromHealthData){
            /**
             * 获取标签全表(5102)
             * */
            String requestString = "method=5102&guid=" + getGUID();
            SFAccessQueue.getInstance().setOnJsonCall(this,
                    requestString,
                    "",
                    true,
                    true,
                    new ISFDataListener() {
                        @Override
                        public void onSuccess(Object responseObject) {
                            handleResponse((JSONObject) responseObject);
                        }

                        @Override
                        public void onFailure(int responseCode, String errMessage) {
                            DialogUtil.removeDialog(SettingsTagAty.this);
                            toast(errMessage);
                        }

                        public void handleResponse(JSONObject responseObject) {
                            DialogUtil.removeDialog(SettingsTagAty.this);
                            try {
                                if (responseObject.getBoolean("Result")) {
                                    JSONArray tagArray = responseObject.getJSONArray("Value");
                                    if (tagArray.length() > 0) {
                                        // Each tag's display name comes from "Key1", and every tag
                                        // starts unchecked before the selected names are applied.
                                        for (int i = 0; i < tagArray.length(); i++) {
                                            HashMap<String, String> map = new HashMap<String, String>();
                                            map.put("Name", tagArray.getJSONObject(i).getString("Key1"));
                                            map.put("Check", "false");
                                            tagItems.add(map);
                                        }
                                        //设置已选中数据
                                        for (int i = 0; i < selectedTags.size(); i++) {
                                            for (int j = 0; j < tagItems.size(); j++) {
                                                HashMap<String, String> map = tagItems.get(j);
                                                if (selectedTags.get(i).equals(map.get("Name"))) {
                                                    map.put("Check", "true");
                                                    tagItems.remove(j);
                                                    tagItems.add(j, map);
                                                }
                                            }
                                        }
                                    }
                                    // This runs whenever Result is true, even for an empty array,
                                    // so the adapter always reflects tagItems after a successful
                                    // load.
                                    filterAdapter.notifyDataSetChanged();
                                }
                            }catch(JSONException e){
                                e.printStackTrace();
                            }
                        }
                    }
            );
        }else {
            /**
             * 获取个人标签（5101）+标签全表(5102)
             * */
            String requestString = "method=5101&guid=" + getGUID() + "&sQuery=" + customerId + "\r\nmethod=5102&guid=" + getGUID();
            SFAccessQueue.getInstance().setOnJsonCall(this,
                    requestString,
                    "",
                    true,
                    true,
                    new ISFDataListener() {
                        @Override
                        public void onSuccess(Object responseObject) {
                            handleResponse((JSONArray) responseObject);
                        }

                        @Override
                        public void onFailure(int responseCode, String errMessage) {
                            DialogUtil.removeDialog(SettingsTagAty.this);
                            toast(errMessage);
                        }

                        public void handleResponse(JSONArray responseObject) {
                            DialogUtil.removeDialog(SettingsTagAty.this);
                            try {
                                if (responseObject.getJSONObject(0).getBoolean("Result")) {
                                    JSONArray customerArray = responseObject.getJSONObject(0).getJSONArray("Value");
                                    if (customerArray.length() > 0) {
                                        // Only the first customer record's TAGS array is used.
                                        // Each element's toString is appended to selectedTags.
                                        JSONArray customerTags = customerArray.getJSONObject(0).getJSONArray("TAGS");
                                        if (customerTags.length() > 0) {
                                            for (int i = 0; i < customerTags.length(); i++) {
                                                selectedTags.add(customerTags.get(i).toString());
                                            }
                                        }
                                    }
                                }
                                // The full list is still processed when the 5101 part returns
                                // Result false. In that case no chips end up checked.
                                if (responseObject.getJSONObject(1).getBoolean("Result")) {
                                    JSONArray tagArray = responseObject.getJSONObject(1).getJSONArray("Value");
                                    if (tagArray.length() > 0) {
                                        for (int i = 0; i < tagArray.length(); i++) {
                                            HashMap<String, String> map = new HashMap<String, String>();
                                            map.put("Name", tagArray.getJSONObject(i).getString("Key1"));
                                            map.put("Check", "false");
                                            tagItems.add(map);
                                        }
                                        //设置已选中数据
                                        for (int i = 0; i < selectedTags.size(); i++) {
                                            for (int j = 0; j < tagItems.size(); j++) {
                                                HashMap<String, String> map = tagItems.get(j);
                                                if (selectedTags.get(i).equals(map.get("Name"))) {
                                                    map.put("Check", "true");
                                                    tagItems.remove(j);
                                                    tagItems.add(j, map);
                                                }
                                            }
                                        }
                                    }
                                    filterAdapter.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.imgBack)
                finishWithResult();
            else if(view.getId() == R.id.btnTag){
                String tag = "";
                // Checked names are joined with commas in list order. For example, checked "A" and
                // "C" with edit text " B " produce "A,C,B".
                for(int i=0;i<tagItems.size();i++) {
                    HashMap<String, String> map = tagItems.get(i);
                    if (map.get("Check").equals("true"))
                        if (TextUtils.isEmpty(tag))
                            tag = map.get("Name");
                        else
                            tag = tag + "," + map.get("Name");
                }
                // The emptiness check uses the raw text, and trimming happens only when the text
                // is appended.
                if(!TextUtils.isEmpty(edtTag.getText())){
                    if(TextUtils.isEmpty(tag))
                        tag = edtTag.getText().toString().trim();
                    else
                        tag = tag + "," + edtTag.getText().toString().trim();
                }
                if(!TextUtils.isEmpty(tag)) {
                    /**
                     * 设置标签（5103）
                     * */
                    String requestString = "method=5103&guid=" + getGUID() + "&iKHBH=" + customerId + "&asTAG="+Util.getConvertUTF(tag);
                    submitTags(requestString);
                }else{
                    //删除标签
                    if(selectedTags.size() > 0){
                        for(int i=0;i<selectedTags.size();i++) {
                            String requestString = "method=5103&guid=" + getGUID() + "&aiKHBH=" + customerId + "&bDel=true&sTAG=" + Util.getConvertUTF(selectedTags.get(i));
                            // Only the final index is flagged, so only that delete's success
                            // closes the screen.
                            if(i == selectedTags.size() - 1)
                                deleteTag(requestString, true);
                            else
                                deleteTag(requestString, false);
                        }
                    }
                }
            }
        }
    };

    /**
     * Reuses the launching intent as the result data. The result code is always RESULT_OK, so the
     * caller must read IsRefresh to tell whether anything was saved.
     */
    private void finishWithResult(){
        Intent intent = getIntent();
        intent.putExtra("IsRefresh", isRefresh);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is routed through finishWithResult so the caller still receives IsRefresh.
        // The method returns true for every key.
        if(keyCode == KeyEvent.KEYCODE_BACK)
            finishWithResult();
        else
            super.onKeyDown(keyCode, event);
        return true;
    }
}
