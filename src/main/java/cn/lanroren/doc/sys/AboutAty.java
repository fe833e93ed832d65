/*
 * Shows the about screen: a title, the app version and an agreement link that opens in WebViewAty.
 * All taps go through one shared listener that branches on the tapped view's id, and the views are
 * looked up only after onCreate has set the layout.
 */
package cn.lanroren.doc.sys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lanroren.base.util.SFMobileUtil;
import cn.lanroren.base.util.SFUrlUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.base.BaseAty;
import cn.lanroren.doc.web.WebViewAty;

/**
 * 关于界面
 */

public class AboutAty extends BaseAty {

    //信息
    private ImageView backButton, aboutImage;
    private TextView titleView, agreementView, versionView;

    /**
     * One listener serves every clickable view on this screen; a view whose id matches neither
     * branch is ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.imgBack) {
                finish();
            } else if (view.getId() == R.id.txtAgreement) {
                Intent intent=new Intent(AboutAty.this, WebViewAty.class);
                // SFUrlUtil.DisposeURLParam combines the agreement page path with the GUID from
                // BaseAty into the address that WebViewAty receives under the "url" extra.
                String url= SFUrlUtil.DisposeURLParam("MT/reg.html;css=phone",getGUID());
                intent.putExtra("url",url);
                startActivity(intent);
            }
        }
    };

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(clickListener);
        aboutImage = (ImageView) findViewById(R.id.imgAbout);
        aboutImage.setOnClickListener(clickListener);
        titleView = (TextView)findViewById(R.id.txtTitle);
        titleView.setText(R.string.About);
        agreementView = (TextView) findViewById(R.id.txtAgreement);
        agreementView.setOnClickListener(clickListener);
        versionView = (TextView) findViewById(R.id.txtVersion);
        // Prefixes the version name with V, so a version name of 1.2 is shown as V1.2.
        versionView.setText("V"+ SFMobileUtil.getVersionName(getBaseContext()));
    }

    // -------------------------------------------------------------------------------------------
    // 生命周期方法
    // -------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_about);
        setImmerseLayout(findViewById(R.id.relTitleLay), false);
        // Must run after setContentView, because findViewById only finds views in a layout that
        // has already been set.
        initViews();
    }
}
