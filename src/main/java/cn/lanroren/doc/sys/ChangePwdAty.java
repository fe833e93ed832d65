/*
 * Lets a signed-in user change their password. Tapping OK runs its checks in a fixed order: old
 * password filled in, new password filled in, new password matching the confirmation, and new
 * length from 6 to 16. The first rule that fails shows its message in messageLayout and stops
 * there. Only when that layout ends up hidden is a method 2001 request sent through SFAccessQueue
 * with both passwords and the GUID. The JSON reply's Result then chooses between a success toast
 * that closes the screen and an error toast. A text watcher on the new password repeats the length
 * check while the user types.
 */
package cn.lanroren.doc.sys;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.doc.R;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.util.ShareUtil;
import cn.lanroren.doc.util.Util;

import org.json.JSONObject;

/**
 * 修改密码界面
 */
public class ChangePwdAty extends BaseAty {

    private ImageView backImage;
    private Button okButton;
    private TextView titleView,customerNoView, messageView;
    private LinearLayout messageLayout;
    private EditText oldPasswordEdit, newPasswordEdit, confirmPasswordEdit;
    /**
     * Created in onCreate before initViews, which reads the stored customer number from it;
     * reversing that order would hit a null field.
     */
    private ShareUtil shareUtil;

    //按钮响应
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId()==R.id.imgBack){
                finish();
            }
            else if(view.getId()==R.id.btnOK){
                //验证
                if(TextUtils.isEmpty(oldPasswordEdit.getText().toString())){
                    // Each check writes its message and shows the layout, and each else branch
                    // hides it again, so a stale message from an earlier tap is cleared as soon as
                    // that check passes.
                    messageView.setText(R.string.Passwordtip3);
                    messageLayout.setVisibility(View.VISIBLE);
                }else {
                    messageLayout.setVisibility(View.GONE);
                    if (TextUtils.isEmpty(newPasswordEdit.getText().toString())) {
                        messageView.setText(R.string.Passwordtip4);
                        messageLayout.setVisibility(View.VISIBLE);
                    } else {
                        messageLayout.setVisibility(View.GONE);
                        if (!newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())) {
                            messageView.setText(R.string.Passwordtip2);
                            messageLayout.setVisibility(View.VISIBLE);
                        } else {
                            //验证新密码是否符合条件
                            messageLayout.setVisibility(View.GONE);
                            // Length is counted on the untrimmed text: 5 characters fails, 6 and
                            // 16 pass, and 17 fails.
                            if (newPasswordEdit.getText().toString().length() < 6 || newPasswordEdit.getText().toString().length() > 16) {
                                messageView.setText(R.string.Passwordtip1);
                                messageLayout.setVisibility(View.VISIBLE);
                            } else {
                                messageLayout.setVisibility(View.GONE);
                            }
                            // The layout's visibility works as the pass flag here: after the
                            // length check it is GONE only when every earlier check passed.
                            if (messageLayout.getVisibility() == View.GONE) {
                                // Both passwords go through Util.getConvertUTF before joining the
                                // query string, while the GUID is appended exactly as BaseAty
                                // returns it.
                                final String sKey = "method=2001&sOldPassword=" + Util.getConvertUTF(oldPasswordEdit.getText().toString()) + "&sNewPassword=" + Util.getConvertUTF(newPasswordEdit.getText().toString()) + "&guid=" + getGUID();
                                // The reply is expected to be a JSONObject, because onSuccess
                                // casts it directly.
                                SFAccessQueue.getInstance().setOnJsonCall(getBaseContext(), sKey, "", true, true, new ISFDataListener() {
                                            @Override
                                            public void onSuccess(Object o) {
                                                //直接在此处理JsonObject对象
                                                handleSuccess((JSONObject) o);
                                            }

                                            public void handleSuccess(JSONObject json) {
                                                try {
                                                    // Result false (ErrCode 3001 or 3002) leaves the password as it was.
                                                    if (json.getBoolean("Result")) {
                                                        // The screen closes only on a true Result, so a
                                                        // rejected change leaves the user here to try again.
                                                        toast(R.string.Save_Success);
                                                        finish();
                                                    } else {
                                                        // optString yields an empty string when Message is
                                                        // absent, so in that case the toast ends with a bare
                                                        // colon.
                                                        toast(getResources().getString(R.string.Save_Error) + ":" + json.optString("Message"));
                                                    }
                                                } catch (Exception e) {
                                                    // A missing or non-boolean Result field lands here
                                                    // and shows the error text without any server
                                                    // message.
                                                    e.printStackTrace();
                                                    toast(getResources().getString(R.string.Save_Error));
                                                }
                                            }

                                            // Failures reported by SFAccessQueue show the error
                                            // text followed by their message, and the screen stays
                                            // open.
                                            @Override
                                            public void onFailure(int code, String message) {
                                                //直接处理失败数据
                                                toast(getResources().getString(R.string.Save_Error) + ":" + message);
                                            }

                                        }
                                );
                            }
                        }
                    }
                }
            }
        }
    };

    //初始化界面
    private void initViews(){
        //按钮
        okButton=(Button)findViewById(R.id.btnOK);
        okButton.setOnClickListener(clickListener);
        //文本框
        backImage=(ImageView)findViewById(R.id.imgBack);
        backImage.setOnClickListener(clickListener);
        titleView=(TextView)findViewById(R.id.txtTitle);
        titleView.setText(R.string.Editpassword);
        customerNoView=(TextView)findViewById(R.id.txtKHBH);
        // Reads the integer stored under khbh with a default of 0, so a device with nothing saved
        // shows 0.
        customerNoView.setText(String.valueOf(shareUtil.getIntValue("khbh",0)));
        messageView=(TextView)findViewById(R.id.txtMSG);
        messageLayout=(LinearLayout)findViewById(R.id.lineMSG);
        oldPasswordEdit=(EditText)findViewById(R.id.edtoldpassword);
        newPasswordEdit=(EditText)findViewById(R.id.edtnewpassword);
        confirmPasswordEdit=(EditText)findViewById(R.id.edtsurenewpassword);
        //验证新密码是否符合条件
        newPasswordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, so the tip appears while the new password is under 6 or
                // over 16 characters and hides once it is in range; this can also hide a message
                // set by an earlier OK tap.
                if(editable.toString().length()<6 || editable.toString().length()>16){
                    messageView.setText(R.string.Passwordtip1);
                    messageLayout.setVisibility(View.VISIBLE);
                }else{
                    messageLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_changepwd);
        setImmerseLayout(findViewById(R.id.relTitleLay),false);

        shareUtil=new ShareUtil(this,"SFDoc");
        initViews();
    }
}
