/*
 * Two-step password login that stores the session in the "SFDoc" preferences and opens MainAty on
 * success. The first request (method 1000) returns an authcode and loginid. The password's SHA
 * hash is then combined with that authcode and Authorize.YZSN, hashed again, and sent with device
 * data in method 1501. One progress dialog covers both requests and is removed on each failure and
 * on the final response. LoadingAty later reads the stored guid and exptime to decide whether this
 * screen can be skipped.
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
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.util.SFEncryptionUtil;
import cn.lanroren.base.util.SFMobileUtil;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.base.Authorize;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.base.Constant;
import cn.lanroren.doc.util.ShareUtil;
import cn.lanroren.doc.util.Util;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆界面
 */
public class LoginAty extends BaseAty {
    private ShareUtil shareUtil;

    private ImageView backImage;
    private TextView titleText;
    private EditText userNameEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private TextView findPwdText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_login);
        setImmerseLayout(findViewById(R.id.relTitleLay), false);
        shareUtil = new ShareUtil(LoginAty.this, "SFDoc");
        backImage = (ImageView) findViewById(R.id.imgBack);
        titleText = (TextView) findViewById(R.id.txtTitle);
        titleText.setText(R.string.Login_Title);
        backImage.setVisibility(View.GONE);
        loginButton = (Button) findViewById(R.id.btnlogin);
        loginButton.setOnClickListener(clickListener);
        userNameEdit = (EditText) findViewById(R.id.etUserName);
        userNameEdit.addTextChangedListener(inputWatcher);
        passwordEdit = (EditText) findViewById(R.id.etPWD);
        passwordEdit.addTextChangedListener(inputWatcher);
        findPwdText = (TextView) findViewById(R.id.txtFindPWD);
        findPwdText.setOnClickListener(clickListener);
    }

    //侦听器-用户名、密码
    TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Rechecks both fields after any edit. The button is enabled only while neither field
            // is empty, so clearing the password disables it even if the username stays.
            if (userNameEdit.getText().toString().length() > 0 && passwordEdit.getText().length() > 0) {
                loginButton.setEnabled(true);
            } else {
                loginButton.setEnabled(false);
            }
        }
    };

    //侦听器-登陆按钮
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The login button and the find-password link share this listener, and it branches on
            // the view id.
            if (v.getId() == R.id.btnlogin) {
                final String userName = userNameEdit.getText().toString();
                final String password = passwordEdit.getText().toString();
                //账号、密码判空
                if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
                    // This check stops the request on its own, whatever the button's enabled
                    // state.
                    toast(R.string.Empty_Username);
                    return;
                }
                DialogUtil.showProgressDialog(LoginAty.this, R.drawable.progress_circular, getResources().getString(R.string.Logining));
                // The first step sends only Authorize.FWSN and the return format; the username and
                // password hash are not sent until an authcode has come back.
                String params = "method=1000&sOrgSN=" + Authorize.FWSN + "&format=" + Constant.ReturnFormat;
                SFAccessQueue.getInstance().setOnJsonCall(LoginAty.this, params, "", true, true, new ISFDataListener() {
                    public void handleResponse(JSONObject jsonObject) {
                        try {
                            String authcode = jsonObject.getString("authcode");
                            String loginid = jsonObject.getString("loginid");
                            String s1 = SFEncryptionUtil.SHA(password); //用户密码的SHA1编码
                            // s2 is built by removing hyphens from s1, prefixing authcode and
                            // Authorize.YZSN, hashing again and removing hyphens from the result.
                            // Only s2 is sent, and it differs whenever the authcode does.
                            String s2 = SFEncryptionUtil.SHA(authcode + Authorize.YZSN + s1.replace("-", "")).replace("-", "");
                            //请求登陆
                            String params = "method=1501&sLoginID=" + loginid + "&sSBXH=" + SFMobileUtil.getDeiviceModel() + "&sSBTZ=" +
                                    SFEncryptionUtil.SHA(SFMobileUtil.getDeviceId(LoginAty.this)) + "&sUserName=" + Util.getConvertUTF(userName) +
                                    "&sPassword=" + s2 + "&format=" + Constant.ReturnFormat;
                            // The second request carries the loginid from step one, the device
                            // model, a SHA hash of the device id, the username converted by
                            // Util.getConvertUTF, and s2.
                            SFAccessQueue.getInstance().setOnJsonCall(LoginAty.this, params, "", true, true, new ISFDataListener() {
                                public void handleResponse(JSONObject jsonObj) {
                                    // Removed before parsing, so the dialog is gone even when a
                                    // missing field sends control to the catch below.
                                    DialogUtil.removeDialog(LoginAty.this);
                                    try {
                                        // A missing required field throws and skips the rest,
                                        // leaving the keys already written saved but not
                                        // navigating; only birthdate falls back to a fixed
                                        // default.
                                        shareUtil.setStringValue("guid", jsonObj.getString("guid"));
                                        shareUtil.setStringValue("name", jsonObj.getString("name"));
                                        // nickName starts out equal to the returned name.
                                        shareUtil.setStringValue("nickName", jsonObj.getString("name"));
                                        shareUtil.setIntValue("khbh", jsonObj.getInt("doctorid"));
                                        shareUtil.setIntValue("khxb", jsonObj.getInt("sex"));
                                        String birthDay = jsonObj.optString("birthdate", "1985-05-05");
                                        shareUtil.setStringValue("birthDay", birthDay);
                                        shareUtil.setStringValue("mobile", jsonObj.getString("mobileno"));
                                        shareUtil.setStringValue("photo", jsonObj.getString("photo"));
                                        Calendar cal = Calendar.getInstance();
                                        // exptime arrives as a lifetime in seconds and is stored
                                        // as an absolute time. For example, 3600 is stored as the
                                        // current time plus one hour in milliseconds, which
                                        // LoadingAty compares against the clock.
                                        cal.add(Calendar.SECOND, jsonObj.getInt("exptime"));
                                        shareUtil.setLongValue("exptime", cal.getTimeInMillis());
                                        //登录成功后收尾工作
                                        userNameEdit.setText("");
                                        // The fields are emptied before leaving, and finish()
                                        // removes this screen, so Back from MainAty does not land
                                        // here.
                                        passwordEdit.setText("");
                                        //进入主界面
                                        gotoActivity(MainAty.class);
                                        finish();
                                    } catch (Exception e) {
                                        // Catches any exception thrown while storing the response,
                                        // not only JSONException, and reports a generic processing
                                        // error.
                                        e.printStackTrace();
                                        toast(R.string.Error_Deal);
                                    }
                                }

                                @Override
                                public void onFailure(int code, String message) {
                                    DialogUtil.removeDialog(LoginAty.this);
                                    toast(message);
                                }

                                @Override
                                public void onSuccess(Object obj) {
                                    handleResponse((JSONObject) obj);
                                }
                            });
                        } catch (JSONException e) {
                            // Reached when authcode or loginid is missing, before the second
                            // request is made.
                            DialogUtil.removeDialog(LoginAty.this);
                            toast(R.string.Error_Deal);
                        }
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        DialogUtil.removeDialog(LoginAty.this);
                        toast(message);
                    }

                    @Override
                    public void onSuccess(Object obj) {
                        handleResponse((JSONObject) obj);
                    }
                });
            } else if (v.getId() == R.id.txtFindPWD) {
                //转入“找回密码”界面
                gotoActivity(FindPwd1Aty.class);
            }
        }
    };
}
