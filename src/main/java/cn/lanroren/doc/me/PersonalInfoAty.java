/*
 * Lets the user view and edit a personal profile (name, gender, birthdate, a two-level area and an
 * avatar) on one screen. A normal open loads the profile from the server with method 5001. When
 * opened with a "from" extra, it pre-fills a given name instead. Each row opens a text, wheel or
 * date dialog tied to that row's TextView, and Save sends the five texts as method 5002. The
 * avatar goes through a popup menu, runtime permission requests, a camera or picker activity, a
 * crop activity, and finally upload plus local display, with photoFileName and request codes 0 to
 * 4 linking each step to the next in onActivityResult.
 */
package cn.lanroren.doc.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;
import cn.lanroren.base.util.FileProviderAPI24;
import cn.lanroren.base.util.SFBitMapUtil;
import cn.lanroren.base.util.SFDateUtil;
import cn.lanroren.base.util.SFFileUtil;
import cn.lanroren.base.util.SFMobileUtil;
import cn.lanroren.control.SFPopupWindow;
import cn.lanroren.control.fragment.AlertDialogFragment;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.control.wheel.ArrayWheelAdapter;
import cn.lanroren.control.wheel.WheelUtil;
import cn.lanroren.control.wheel.WheelView;
import cn.lanroren.doc.R;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.base.Constant;
import cn.lanroren.doc.sys.MainAty;
import cn.lanroren.doc.util.PermissionsUtil;
import cn.lanroren.doc.util.ShareUtil;
import cn.lanroren.doc.util.Util;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on BaseAty for getGUID, toast, gotoActivity and setImmerseLayout.
 */
public class PersonalInfoAty extends BaseAty {
    private ImageView backImage;
    private TextView titleText;

    private RelativeLayout nameLayout;
    private RelativeLayout genderLayout;
    private RelativeLayout birthdayLayout;
    private RelativeLayout photoLayout;
    private RelativeLayout areaLayout;

    private TextView nameText;
    private TextView genderText;
    private TextView birthdayText;
    private TextView area1Text;
    private TextView area2Text;

    private Button saveButton;

    private ImageView avatarImage;

    /**
     * Set by the area, gender and date branches of pageClickListener and then shown by the single
     * DialogUtil.showFragment call at its end, so each of those branches must assign it first.
     */
    private View wheelContentView;
    private View dialogView;
    private SFPopupWindow popupWindow;

    private View popupView;
    private Button popupCancelButton;
    private Button takePhotoButton;
    private Button pickPhotoButton;
    private TextView dialogTitleText;
    private EditText dialogEditText;

    /**
     * Shared by every dialog: each dialog that is built rebinds these two fields, so they only
     * refer to the most recently built one.
     */
    private Button okButton;
    private Button dialogCancelButton;

    /**
     * Base name, without extension, of the jpg under Constant.RootDir + "Image/"; set when the
     * camera starts or a gallery pick returns, then read by the camera result, the crop output and
     * the cropped-file result, and kept across recreation.
     */
    private String photoFileName;
    private final String imageType = "image/*";

    private ShareUtil shareUtil;
    /**
     * Parallel arrays: areaSubNames[i] holds the sub-areas of areaNames[i]; both are rebuilt by
     * loadAreaData on every area click.
     */
    private String[] areaNames;
    private String[][] areaSubNames;
    private String photoUrl;
    private Intent launchIntent;
    private String nickname;
    private String presetName; //预置到名字框中的名字

    private boolean fromSource = false;  //从其他页面跳转而来时为true，保存后直接进入主页

    /**
     * Handles the avatar popup: the camera and gallery buttons start an activity whose request
     * code tells onActivityResult how to find the image, while cancel only dismisses.
     */
    private View.OnClickListener photoMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() != R.id.btn_cancel) {
                Intent intent;
                int requestCode;

                if (v.getId() == R.id.btn_take_photo) {
                    ensureCacheDir();
                    // A fourteen-digit timestamp gives each capture its own file; the same name is
                    // rebuilt into a path when the code 2 result arrives.
                    photoFileName = SFDateUtil.getStringByFormat(Calendar.getInstance().getTime(), "yyyyMMddHHmmss");
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes the full image to this content URI from FileProviderAPI24
                    // under the app's authority rather than returning a thumbnail.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProviderAPI24.getUriForFile(PersonalInfoAty.this, new File(Constant.RootDir + "Image/", photoFileName + ".jpg"), "cn.lanroren.doc"));
                    requestCode = 2;
                } else if (v.getId() == R.id.btn_pick_photo) {
                    ensureCacheDir();
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(imageType);
                    // Code 1 results are resolved to a file path through SFFileUtil.getPhotoPath,
                    // while code 0 passes the returned URI straight to the crop.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        requestCode = 1;
                    } else {
                        requestCode = 0;
                    }
                } else {
                    // Unknown ids return before dismiss, so the popup stays open.
                    return;
                }
                startActivityForResult(intent, requestCode);
            }
            popupWindow.dismiss();
        }
    };

    /**
     * Dispatches every clickable row and button on the page by view id; the back, photo, name and
     * save branches return on their own, while the area, gender and birthdate branches fall
     * through to the shared showFragment call at the end.
     */
    private View.OnClickListener pageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imgBack) {
                finish();
                return;
            } else if (v.getId() == R.id.relPhoto) {
                // From Android M on, the popup is built only once permission requests 4 and 8 both
                // report true; otherwise the click ends here and onRequestPermissionsResult builds
                // and shows the popup after the user answers.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (PermissionsUtil.requestActivityPermission(PersonalInfoAty.this, 4))
                        if (PermissionsUtil.requestActivityPermission(PersonalInfoAty.this, 8)) {
                            // A new SFPopupWindow is made on each click around the same popupView,
                            // using the top of its pop_layout.
                            popupWindow = new SFPopupWindow(PersonalInfoAty.this, popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, popupView.findViewById(R.id.pop_layout).getTop());
                        } else {
                            return;
                        }
                    else {
                        return;
                    }
                } else {
                    popupWindow = new SFPopupWindow(PersonalInfoAty.this, popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, popupView.findViewById(R.id.pop_layout).getTop());
                }
                popupWindow.showAtLocation(PersonalInfoAty.this.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                return;
            } else if (v.getId() == R.id.relQY) {
                // The asset is parsed again on each click so areaNames and areaSubNames are filled
                // before the indexes below are looked up.
                loadAreaData();

                //重置选中的条目
                int index1 = 0, index2 = 0;
                // Finds the wheel positions matching the texts now shown, and both stay 0 with no
                // match; if area1Text equals areaNames[2] and area2Text equals areaSubNames[2][4],
                // the wheels open at 2 and 4. A sub-area is only looked up under its matching
                // area, and a later duplicate name wins.
                for (int i = 0; i < areaNames.length; i++) {
                    if (area1Text.getText().toString().equals(areaNames[i]))
                    {
                        for (int j = 0; j < areaSubNames[i].length; j++) {
                            if (area2Text.getText().toString().equals(areaSubNames[i][j]))
                            {
                                index2 = j;
                            }
                        }
                        index1 = i;
                    }
                }

                wheelContentView = LayoutInflater.from(getBaseContext()).inflate(R.layout.wheel_area, null);
                final WheelView wheelQY1 = (WheelView) wheelContentView.findViewById(R.id.wheelQY1);
                wheelQY1.setValueTextColor(Color.argb(255, 3, 168, 109));
                final WheelView wheelQY2 = (WheelView) wheelContentView.findViewById(R.id.wheelQY2);
                wheelQY2.setValueTextColor(Color.argb(255, 3, 168, 109));
                okButton = (Button) wheelContentView.findViewById(R.id.btnOK);
                // OK copies the current item of each wheel into the two area texts and closes the
                // dialog; nothing is sent until Save.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.removeDialog(v);
                        area1Text.setText(wheelQY1.getAdapter().getItem(wheelQY1.getCurrentItem()));
                        area2Text.setText(wheelQY2.getAdapter().getItem(wheelQY2.getCurrentItem()));
                    }
                });
                dialogCancelButton = (Button) wheelContentView.findViewById(R.id.btnCancel);
                // WheelUtil receives both wheels, the data, the starting indexes and the cancel
                // button; the dialog itself is shown by showFragment after the if chain.
                WheelUtil.initWheelArea(getBaseContext(), areaNames, areaSubNames, 18, R.drawable.wheel_select_line, index1, index2, wheelQY1, wheelQY2, dialogCancelButton);
            } else if (v.getId() == R.id.relYHXM) {
                // The name editor is a separate input dialog shown through DialogUtil.showDialog
                // rather than the fragment path, so this branch returns on its own.
                dialogView = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_input, null);
                dialogTitleText = (TextView) dialogView.findViewById(R.id.txtDialogTitle);
                dialogTitleText.setText(R.string.Edt_YHXM);
                dialogEditText = (EditText) dialogView.findViewById(R.id.edtString);
                dialogEditText.setText(nameText.getText());
                // Limits the edited name to 5 characters; the current text is prefilled before the
                // filter is applied.
                dialogEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                okButton = (Button) dialogView.findViewById(R.id.btnOK);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only updates the row; the name is persisted only when Save succeeds.
                        nameText.setText(dialogEditText.getText());
                        DialogUtil.removeDialog(dialogView.getContext());
                    }
                });
                dialogCancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
                dialogCancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtil.removeDialog(dialogView.getContext());
                    }
                });
                DialogUtil.showDialog(dialogView);
                // Opens the soft keyboard right after the dialog is shown so typing can start at
                // once.
                SFMobileUtil.openKeyboard(getBaseContext());
                return;
            } else if (v.getId() == R.id.relYHXB) {
                showGenderPicker();
            } else if (v.getId() == R.id.relCSSJ) {
                showDatePicker();
            } else {
                // Any other id reaching here does nothing unless it is the save button.
                if (v.getId() == R.id.btnSave)
                    saveUserInfo();
                return;
            }
            // Shows whichever wheel layout the area, gender or birthdate branch just inflated.
            DialogUtil.showFragment(wheelContentView);
        }
    };

    /**
     * Binds the page and popup views and attaches the two listeners. It then fills the rows with a
     * server load for a normal open, or with the preset name and the photo row hidden when opened
     * from another page with a name. Must run after onCreate has read fromSource and presetName.
     */
    private void initViews() {
        backImage = (ImageView) findViewById(R.id.imgBack);
        backImage.setOnClickListener(pageClickListener);

        titleText = (TextView) findViewById(R.id.txtTitle);
        titleText.setText(R.string.PersonInfo);

        avatarImage = (ImageView) findViewById(R.id.imgPhoto);
        nameLayout = (RelativeLayout) findViewById(R.id.relYHXM);
        nameLayout.setOnClickListener(pageClickListener);
        genderLayout = (RelativeLayout) findViewById(R.id.relYHXB);
        genderLayout.setOnClickListener(pageClickListener);
        birthdayLayout = (RelativeLayout) findViewById(R.id.relCSSJ);
        birthdayLayout.setOnClickListener(pageClickListener);
        photoLayout = (RelativeLayout) findViewById(R.id.relPhoto);
        photoLayout.setOnClickListener(pageClickListener);
        areaLayout = (RelativeLayout) findViewById(R.id.relQY);
        areaLayout.setOnClickListener(pageClickListener);

        nameText = (TextView) findViewById(R.id.txtYHXM);
        genderText = (TextView) findViewById(R.id.txtYHXB);
        birthdayText = (TextView) findViewById(R.id.txtCSSJ);
        area1Text = (TextView) findViewById(R.id.txtQY1);
        area2Text = (TextView) findViewById(R.id.txtQY2);

        saveButton = (Button) findViewById(R.id.btnSave);
        saveButton.setOnClickListener(pageClickListener);

        //初始化弹出框的布局
        popupView = LayoutInflater.from(this).inflate(R.layout.popupmenu_photo, null);
        popupCancelButton = (Button) popupView.findViewById(R.id.btn_cancel);
        takePhotoButton = (Button) popupView.findViewById(R.id.btn_take_photo);
        pickPhotoButton = (Button) popupView.findViewById(R.id.btn_pick_photo);
        popupCancelButton.setOnClickListener(photoMenuClickListener);
        takePhotoButton.setOnClickListener(photoMenuClickListener);
        pickPhotoButton.setOnClickListener(photoMenuClickListener);

        if (!fromSource) {
            loadUserInfo();
        } else {
            if (presetName != null) {
                photoLayout.setVisibility(View.GONE);
                nameText.setText(presetName);
            }
        }
    }

    /**
     * Asks a crop activity for a 4:5 image sized 160 by 200. On Android N and up, or on M for one
     * device brand, URI read and write grants are added, the crop writes a JPEG to the
     * photoFileName file and replies with code 4. Elsewhere it returns the bitmap in the result
     * extras under code 3.
     */
    private void startCrop(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, imageType);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 5);
        intent.putExtra("outputX", 160);
        intent.putExtra("outputY", 200);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && "Xiaomi".equalsIgnoreCase(Build.BRAND))) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Constant.RootDir + "Image/", photoFileName + ".jpg")));
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            startActivityForResult(intent, 4);
        } else {
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 3);
        }
    }

    /**
     * 显示WheelPicker
     */
    private void showArrayWheel(final TextView view, ArrayWheelAdapter adapter, int selectItemIndex) {
        // Inflates a single-column wheel and passes it, the adapter, the target TextView, the
        // start index and both buttons to WheelUtil.initWheelArrayStr; the calling listener then
        // shows wheelContentView, so this method must set it.
        wheelContentView = LayoutInflater.from(getBaseContext()).inflate(R.layout.wheel_arraystring, null);
        final WheelView wheel = (WheelView) wheelContentView.findViewById(R.id.wheelString);
        wheel.setValueTextColor(Color.argb(255, 3, 168, 109));
        okButton = (Button) wheelContentView.findViewById(R.id.btnOK);
        dialogCancelButton = (Button) wheelContentView.findViewById(R.id.btnCancel);
        WheelUtil.initWheelArrayStr(getBaseContext(), adapter, view, 20, R.drawable.wheel_select_line, selectItemIndex, wheel, okButton, dialogCancelButton);
    }

    /**
     * 上传用户头像
     */
    private void uploadPhoto(byte[] fileStream) {
        // The session GUID and the jpg extension go as URL parameters while the JPEG bytes are
        // handed to SFAccessQueue as the payload.
        String urlParams = "guid=" + getGUID() + "&ext=jpg";

        SFAccessQueue.getInstance().setOnSavePhoto(this, urlParams, true, true, fileStream, new ISFDataListener() {
            @Override
            public void onSuccess(Object response) {
                parseResponse((JSONObject) response);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                toast("头像修改失败:" + msg);
            }

            public void parseResponse(JSONObject json) {
                try {
                    // The server's Value is cached under photo; a response without Value lands in
                    // the catch and shows the failure toast.
                    shareUtil.setStringValue("photo", json.getString("Value"));
                    toast("头像修改成功");
                } catch (JSONException e) {
                    e.printStackTrace();
                    toast("头像修改失败");
                }
            }
        });
    }

    /**
     * 获取用户信息
     */
    private void loadUserInfo() {
        // The progress dialog is removed on both the failure path and in the success parser.
        DialogUtil.showProgressDialog(this, R.drawable.progress_circular, this.getResources().getString(R.string.Loading));

        // method=5001 with the GUID requests the current profile; urlParams stays empty.
        String strParams = "method=5001&guid=" + getGUID();
        String urlParams = "";

        SFAccessQueue.getInstance().setOnJsonCall(this, strParams, urlParams, true, true, new ISFDataListener() {
            @Override
            public void onSuccess(Object response) {
                parseResponse((JSONObject) response);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                DialogUtil.removeDialog(PersonalInfoAty.this);
                toast(msg);
            }

            public void parseResponse(JSONObject json) {
                DialogUtil.removeDialog(PersonalInfoAty.this);
                try {
                    // optString supplies defaults, so absent fields show empty names and areas,
                    // the first gender choice and a fixed birthdate instead of throwing.
                    nameText.setText(json.optString("name", ""));
                    area1Text.setText(json.optString("location1", ""));
                    area2Text.setText(json.optString("location2", ""));
                    genderText.setText(json.optString("sex", "男")); //默认是男的
                    birthdayText.setText(json.optString("birthdate", "1990-01-01"));
                    photoUrl = json.optString("photo", "");
                    // The cached photo is only overwritten by a non-empty value, while
                    // setCirclePhoto is called either way with the GUID.
                    if (!TextUtils.isEmpty(photoUrl))
                        shareUtil.setStringValue("photo", photoUrl);
                    Util.setCirclePhoto(PersonalInfoAty.this, avatarImage, photoUrl, PersonalInfoAty.this.getGUID());
                } catch (Exception e) {
                    e.printStackTrace();
                    toast(R.string.Load_Error);
                }
            }
        });
    }

    /**
     * 保存用户信息
     */
    private void saveUserInfo() {
        // The displayed texts are URL-encoded into the request string as they appear on screen.
        String strParams = "method=5002&name=" + Util.getConvertUTF(nameText.getText().toString()) + "&sex=" + Util.getConvertUTF(genderText.getText().toString()) + "&birthdate=" + Util.getConvertUTF(birthdayText.getText().toString()) + "&location1=" + Util.getConvertUTF(area1Text.getText().toString()) + "&location2=" + Util.getConvertUTF(area2Text.getText().toString());
        String urlParams = "";

        // The GUID is appended after the five edited fields; on failure the screen stays open with
        // its texts as they were.
        SFAccessQueue.getInstance().setOnJsonCall(this, strParams + "&guid=" + getGUID(), urlParams, true, true, new ISFDataListener() {
            @Override
            public void onSuccess(Object response) {
                parseResponse((JSONObject) response);
            }

            @Override
            public void onFailure(int errorCode, String msg) {
                toast(PersonalInfoAty.this.getResources().getString(R.string.Save_Error) + ":" + msg);
            }

            public void parseResponse(JSONObject json) {
                try {
                    // The success body is not read; the local cache is updated from the screen
                    // texts.
                    shareUtil.setStringValue("name", nameText.getText().toString());
                    // Gender is cached as an int: 1 when the text is the first choice, 2 for
                    // anything else, including an empty text.
                    if (genderText.getText().equals("男"))
                        shareUtil.setIntValue("khxb", 1);
                    else
                        shareUtil.setIntValue("khxb", 2);
                    shareUtil.setStringValue("birthDay", birthdayText.getText().toString());
                    toast(R.string.Save_Success);
                    // Opened from another page, saving leads on to MainAty; otherwise the screen
                    // simply closes.
                    if(fromSource) {
                        gotoActivity(MainAty.class);
                    }else
                        finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    toast(PersonalInfoAty.this.getResources().getString(R.string.Save_Error));
                }
            }
        });
    }

    /**
     * 显示日期选择器
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();

        int year, month, day;
        // An empty field starts the wheels at today; Calendar.MONTH is zero-based, hence the +1,
        // so both branches give a month from 1 to 12.
        if (TextUtils.isEmpty(birthdayText.getText())) {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            String birthDay = birthdayText.getText().toString();
            // Expects year-month-day text joined by '-': splitting it gives three parts parsed in
            // that order as year, month and day.
            String[] birthDays = birthDay.split("-");
            year = Integer.parseInt(birthDays[0]);
            month = Integer.parseInt(birthDays[1]);
            day = Integer.parseInt(birthDays[2]);
        }
        wheelContentView = LayoutInflater.from(getBaseContext()).inflate(R.layout.wheel_date, null);
        WheelView yearWheel = (WheelView) wheelContentView.findViewById(R.id.wheelDateYear);
        WheelView monthWheel = (WheelView) wheelContentView.findViewById(R.id.wheelDateMonth);
        WheelView dayWheel = (WheelView) wheelContentView.findViewById(R.id.wheelDateDay);
        dayWheel.setValueTextColor(Color.argb(255, 3, 168, 109));
        monthWheel.setValueTextColor(Color.argb(255, 3, 168, 109));
        yearWheel.setValueTextColor(Color.argb(255, 3, 168, 109));
        Button dateOkButton = (Button) wheelContentView.findViewById(R.id.btnOK);
        Button dateCancelButton = (Button) wheelContentView.findViewById(R.id.btnCancel);
        // The year wheel starts at 1900 and gets the current year minus 1900 as its span;
        // birthdayText is handed to WheelUtil as the target.
        WheelUtil.initWheelDatePicker(this, birthdayText, 18, R.drawable.wheel_select_line, yearWheel, monthWheel, dayWheel, dateOkButton, dateCancelButton, year, month, day, 1900, calendar.get(Calendar.YEAR) - 1900, false);
    }

    /**
     * 显示性别选择器
     */
    private void showGenderPicker() {
        // Index 0 is used for an empty field or the first choice; any other non-empty text, not
        // only the second choice, selects index 1.
        int selectItemIndex = 0;
        if (!TextUtils.isEmpty(genderText.getText()) && !genderText.getText().equals("男"))
            selectItemIndex = 1;

        String[] dataStrings = {"男", "女"};
        ArrayWheelAdapter adapter = new ArrayWheelAdapter(dataStrings, 2);
        showArrayWheel(genderText, adapter, selectItemIndex);
    }

    /**
     * 加载地区资源文本
     */
    private void loadAreaData() {
        //加载资源文本文件
        try {
            // AreaSelect.txt holds a JSON array of objects, each with a Name string and a Subs
            // array of sub-area names; lines are joined without separators before parsing.
            InputStream inputStream = this.getAssets().open("AreaSelect.txt");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
            StringBuilder stringBuilder = new StringBuilder();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();

            JSONArray jsonArray = new JSONArray(stringBuilder.toString());

            areaNames = new String[jsonArray.length()];
            areaSubNames = new String[areaNames.length][];
            for (int i = 0; i < jsonArray.length(); i++) {
                // Sub entries are turned into text with toString, so non-string items still become
                // names.
                areaNames[i] = ((JSONObject) jsonArray.get(i)).getString("Name");

                JSONArray array = ((JSONObject) jsonArray.get(i)).getJSONArray("Subs");

                areaSubNames[i] = new String[array.length()];
                for (int j = 0; j < array.length(); j++) {
                    areaSubNames[i][j] = array.get(j).toString();
                }
            }


        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 确保缓存目录已存在
     */
    private void ensureCacheDir() {
        // When external storage is not mounted an alert with empty handlers is shown and no
        // directory is made; otherwise Constant.Cache is created along with any missing parents.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            DialogUtil.showAlertDialog(this, R.mipmap.ic_launcher, "提示", "SD卡不可用！", true, true, false, new AlertDialogFragment.DialogOnClickListener() {
                @Override
                public void onPositiveClick() {

                }

                @Override
                public void onNegativeClick() {

                }
            });
            return;
        }

        File dir = new File(Constant.Cache);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including a cancelled camera, picker or crop, is
        // ignored and leaves the avatar unchanged.
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            // Codes 0 to 2 only turn the source image into a URI for the crop; codes 3 and 4 are
            // crop results that are uploaded and displayed.
            if (requestCode == 0) {
                uri = data.getData();
            } else if (requestCode == 1) {
                // A fresh name is made because the file-writing crop saves its output under
                // photoFileName, separate from the picked original.
                photoFileName = SFDateUtil.getStringByFormat(Calendar.getInstance().getTime(), "yyyyMMddHHmmss");
                File file = new File(SFFileUtil.getPhotoPath(this, data.getData()));
                uri = FileProviderAPI24.getUriForFile(this, file, "cn.lanroren.doc");
            } else if (requestCode == 2) {
                // Rebuilds the path the camera was told to write to, which relies on photoFileName
                // surviving recreation through onSaveInstanceState.
                File file = new File(Constant.RootDir + "Image/" + photoFileName + ".jpg");
                uri = FileProviderAPI24.getUriForFile(this, file, "cn.lanroren.doc");
            }
            if (requestCode == 0 || requestCode == 1 || requestCode == 2) {
                startCrop(uri);
                return;
            }

            ByteArrayOutputStream bos;
            // Code 3 crops return the bitmap in the extras under data; with no extras the result
            // is dropped.
            if (requestCode == 3) {
                Bundle extras = data.getExtras();
                if (extras == null) {
                    return;
                }
                Bitmap bitmap = (Bitmap) extras.getParcelable("data");
                bos = new ByteArrayOutputStream();
                // Scales the returned bitmap to 160 by 200 whatever size the crop gave: a 320 by
                // 400 result gets factors 0.5 and 0.5, an 80 by 100 one gets 2.0 and 2.0.
                float scaleWidth = 160 / (float) bitmap.getWidth();
                float scaleHeight = 200 / (float) bitmap.getHeight();
                bitmap = SFBitMapUtil.zoomBitmap(bitmap, scaleWidth, scaleHeight);
                // Quality 100 JPEG; the same bytes are uploaded and given to Glide, so the avatar
                // changes before the server answers.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                uploadPhoto(bos.toByteArray());
                Glide.with(getApplicationContext()).load(bos.toByteArray()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(avatarImage);
            } else if (requestCode == 4) {
                // The file-writing crop is checked through its expected file; a missing file ends
                // here with a toast.
                if (!SFFileUtil.isFileExist(Constant.RootDir + "Image/" + photoFileName + ".jpg")) {
                    toast("图片不存在");
                    return;
                }
                bos = new ByteArrayOutputStream();
                Bitmap bitmap = null;
                try (InputStream photoStream = getContentResolver().openInputStream(Uri.fromFile(new File(Constant.RootDir + "Image/", photoFileName + ".jpg")))) {
                    bitmap = BitmapFactory.decodeStream(photoStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A file that can't be opened or decoded is no picture either.
                if (bitmap == null) {
                    toast("图片不存在");
                    return;
                }
                // No rescale here, since this crop was asked for 160 by 200 output.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

                uploadPhoto(bos.toByteArray());
                Glide.with(getApplicationContext()).load(bos.toByteArray()).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(avatarImage);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aty_personalinfo);
        // The camera may run while this screen is recreated: the photo's name comes back with it.
        if (savedInstanceState != null)
            photoFileName = savedInstanceState.getString("photoFileName");

        setImmerseLayout(findViewById(R.id.relTitleLay), false);

        // The SFDoc preferences are used by loading, saving and upload, so they must exist before
        // initViews.
        shareUtil = new ShareUtil(this, "SFDoc");

        launchIntent = getIntent();
        if(launchIntent != null) {
            // Any non-null from value, whatever its text, switches to the from-source flow.
            if(launchIntent.getStringExtra("from") != null)
                fromSource =true;
            presetName = launchIntent.getStringExtra("name");
            if(launchIntent.hasExtra("nickname"))
                nickname = launchIntent.getStringExtra("nickname");
        }

        // Runs last so the flags read from the intent decide between loading and presetting.
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate so a camera result after recreation still finds its file.
        outState.putString("photoFileName", photoFileName);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Continues the photo-row click after a permission dialog: a granted 4 moves on to
        // checking 8, and a granted 8 builds the popup; any denial or other code stops without
        // showing it.
        if (requestCode == 4) {
            if (PermissionsUtil.requestPermissionsResult(this, requestCode, permissions, grantResults, "")) {
                // If 8 is not yet granted this starts its own request, and the popup appears when
                // that result comes back under code 8.
                if (PermissionsUtil.requestActivityPermission(this, 8)) {
                    popupWindow = new SFPopupWindow(this, popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, popupView.findViewById(R.id.pop_layout).getTop());
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (requestCode == 8) {
            if (PermissionsUtil.requestPermissionsResult(this, requestCode, permissions, grantResults, "")) {
                popupWindow = new SFPopupWindow(this, popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, popupView.findViewById(R.id.pop_layout).getTop());
            } else {
                return;
            }
        } else {
            return;
        }
        popupWindow.showAtLocation(PersonalInfoAty.this.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
}
