package cn.lanroren.doc.web;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lanroren.base.util.SFStringUtil;
import cn.lanroren.control.fragment.AlertDialogFragment;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.base.BaseAty;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

/**
 * 通过HTML5面展示界面(
 * sfmt://?cmd=error&desc=...       出错
 * sfmt://?cmd=exit                 成功退出，关闭
 * sfmt://?cmd=show&desc=...        显示信息
 * sfmt://?cmd=complete&desc=...    显示完成
 * )
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewAty extends BaseAty {

    private WebView webView;
    private TextView titleView;
    private ImageView backButton;
    private ProgressBar progressBar;    // 进度条

    // 解读网址
    private Hashtable<String, String> parseQuery(String url) {
        int split = url.indexOf('?');
        if (split >= 0) {
            return SFStringUtil.parseQueryString(url.substring(split + 1));
        }
        // With no '?' the table is empty, so every lookup on it gives null.
        return new Hashtable<String, String>();
    }

    /**
     * 页面创建
     *
     * @param savedInstanceState 保存的绑定
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_webview);

        // 自定义标题处理
        setImmerseLayout(findViewById(R.id.relTitleLay), false);

        // 返回按钮处理
        backButton = (ImageView) findViewById(R.id.imgBack);
        // The title bar button closes the screen at once, while the back key first walks the
        // history.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.txtTitle);
        titleView.setText(R.string.Loading);

        progressBar = (ProgressBar) findViewById(R.id.mWebViewProgressBar);

        webView = (WebView) findViewById(R.id.webMain);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Both clients are set before loadUrl, so the first load's errors, title and progress
        // already reach them.
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());

        // The page address comes from the intent's "url" extra.
        String url = this.getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }

    /**
     * 特殊页面处理
     */
    public class MyWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Load failures show the WebView's own description in a dialog whose buttons do
            // nothing, so the dialog only informs the user.
            DialogUtil.showAlertDialog(WebViewAty.this, R.mipmap.ic_launcher, "错误",
                    description, true, true, false, new AlertDialogFragment.DialogOnClickListener() {

                        @Override
                        public void onPositiveClick() {
                        }

                        @Override
                        public void onNegativeClick() {
                        }
                    });
        }

        /**
         * 处理网址请求
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("sfmt://")) {
                String cmd, desc;
                Hashtable<String, String> query = parseQuery(url);
                cmd = query.get("cmd");

                // The three dialog commands differ only in their title. A cmd value that matches
                // none of them does nothing, and the link is still not loaded.
                if (cmd.equals("error")) {
                    try {
                        // URLDecoder turns %XX escapes into UTF-8 characters and '+' into a space.
                        // The fixed "发生错误" text is used only if the charset is reported as
                        // unsupported.
                        desc = URLDecoder.decode(query.get("desc"), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        desc = "发生错误";
                    }

                    DialogUtil.showAlertDialog(WebViewAty.this, R.mipmap.ic_launcher, "错误",
                            desc, true, true, false, new AlertDialogFragment.DialogOnClickListener() {

                                @Override
                                public void onPositiveClick() {
                                }

                                @Override
                                public void onNegativeClick() {
                                }
                            });
                } else if (cmd.equals("show")) {
                    try {
                        desc = URLDecoder.decode(query.get("desc"), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        desc = "发生错误";
                    }

                    DialogUtil.showAlertDialog(WebViewAty.this, R.mipmap.ic_launcher, "信息",
                            desc, true, true, false, new AlertDialogFragment.DialogOnClickListener() {

                                @Override
                                public void onPositiveClick() {
                                }

                                @Override
                                public void onNegativeClick() {
                                }
                            });
                } else if (cmd.equals("exit")) {
                    // "exit" closes the screen straight away, without a dialog.
                    finish();
                } else if (cmd.equals("complete")) {
                    try {
                        desc = URLDecoder.decode(query.get("desc"), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        desc = "发生错误";
                    }

                    DialogUtil.showAlertDialog(WebViewAty.this, R.mipmap.ic_launcher, "提示",
                            desc, true, true, false, new AlertDialogFragment.DialogOnClickListener() {

                                @Override
                                public void onPositiveClick() {
                                }

                                @Override
                                public void onNegativeClick() {
                                }
                            });
                }
            } else {
                // Other addresses load in this same view, so links keep the user inside the screen
                // instead of opening an outside browser.
                view.loadUrl(url);
            }
            // Returning true on every path means the WebView never loads the URL itself; every
            // load goes through the branches above.
            return true;
        }
    }


    /**
     * 特殊Client处理
     */
    public class MyWebChromeClient extends WebChromeClient {
        /**
         * Returning true means the app shows the alert, and the page's script waits until
         * result.confirm runs from the OK button.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            // Not cancelable: the page waits for the answer, which only its OK gives.
            DialogUtil.showAlertDialog(WebViewAty.this, R.mipmap.ic_launcher, view.getTitle(), message, false, true, false,
                    new AlertDialogFragment.DialogOnClickListener() {

                        @Override
                        public void onPositiveClick() {
                            result.confirm();
                        }

                        @Override
                        public void onNegativeClick() {
                        }
                    });
            return true;
        }

        /**
         * The page's confirm() call gets true from OK through confirm, and false from Cancel
         * through cancel.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,
                                   final JsResult result) {
            // Not cancelable: the page waits for the answer, which only OK or Cancel gives.
            DialogUtil.showAlertDialog(WebViewAty.this, R.mipmap.ic_launcher, view.getTitle(), message, false, true, true,
                    new AlertDialogFragment.DialogOnClickListener() {

                        @Override
                        public void onPositiveClick() {
                            result.confirm();
                        }

                        @Override
                        public void onNegativeClick() {
                            result.cancel();
                        }
                    });
            return true;
        }

        /**
         * 获取Web页中文档或an标题
         *
         * @param view  视图
         * @param title 标题
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The title bar is always shown here, so the title is set without a visibility check.
            titleView.setText(title);
        }

        /**
         * 获取Web页中处理进度
         *
         * @param view        视图
         * @param newProgress 新进度
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Example: reports of 10 and then 60 show the bar and move it forward, and 100 hides
            // it until the next load reports less than 100 again.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);//加载完网页进度条消失
            } else {
                if (progressBar.getVisibility() == View.GONE)//开始加载网页时显示进度条
                    progressBar.setVisibility(View.VISIBLE);
                //设置进度值
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    /**
     * 按键事件处理
     *
     * @param keyCode 键关键
     * @param event   键事件
     * @return flag
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes one page back while history exists, and closes the screen only from the first
        // page. Both paths return true to consume the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
            finish();
            return true;
        }
        // Other keys still get the base handling, but the method returns true no matter what that
        // handling decided.
        super.onKeyDown(keyCode, event);
        return true;
    }
}
