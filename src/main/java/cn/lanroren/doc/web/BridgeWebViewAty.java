/*
 * Hosts a page in a JavaScript-bridge web view and gives it two native handlers: "getGUID" answers
 * with the app's GUID or an empty string, and "finish" closes the screen. onCreate must run first,
 * because it wires up the views, settings, chrome client and handlers that the click, key and
 * chrome callbacks use later. A title bar and progress bar appear only when the launching intent
 * carries a "PageTitle" extra, and the chrome client then fills them with the page title and load
 * progress. The hardware back key walks the web history unless isAppUrl reports a keyword page, in
 * which case the screen closes.
 */
package cn.lanroren.doc.web;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lanroren.control.BridgeWebView.BridgeHandler;
import cn.lanroren.control.BridgeWebView.BridgeWebView;
import cn.lanroren.control.BridgeWebView.CallBackFunction;
import cn.lanroren.control.BridgeWebView.DefaultHandler;
import cn.lanroren.control.fragment.AlertDialogFragment;
import cn.lanroren.control.fragment.DialogUtil;
import cn.lanroren.doc.R;
import cn.lanroren.doc.base.BaseAty;

/**
 * BridgeWebView通用页面
 */
public class BridgeWebViewAty extends BaseAty {

    /**
     * 通用浏览器Js桥
     */
    private BridgeWebView webView;
    /**
     * 标题布局
     */
    private RelativeLayout titleLayout;
    /**
     * 进度条
     */
    private ProgressBar progressBar;
    /**
     * 返回按钮
     */
    private ImageView backButton;
    /**
     * 标题
     */
    private TextView titleView;
    /**
     * 判断处理那个Url。
     */
    private final String[] urlKeywords = {"appgate", "peb"};

    /**
     * When this is non-null, the chrome client is showing a custom view, and the back key hides
     * that view instead of navigating.
     */
    private View customView = null;
    /**
     * Kept in a field so that onKeyDown can ask the same client to hide its custom view.
     */
    private BridgeChromeClient chromeClient;

    /**
     * 判断当前Url或历史首页Url是否包含指定关键字。
     *
     * @return 包含关键字，则为 true，否则为 false。
     */
    private boolean isAppUrl() {
        int index = 0;
        int historyCount = 0;
        boolean flag = false;

        // A copy of the history list, whose size decides whether the first entry is checked too.
        WebBackForwardList history = webView.copyBackForwardList();
        historyCount = history.getSize();
        // For each keyword the current page is checked first, and the first history entry counts
        // only when the history holds exactly two entries. Example: history [x/appgate/home,
        // y/page] with y/page showing gives true through entry 0. With three entries the same
        // first page is never looked at, so the result is false.
        for (index = 0; index < urlKeywords.length; index++) {
            if (webView.getOriginalUrl().indexOf(urlKeywords[index]) != -1) {
                flag = true;
            } else {
                if (historyCount == 2) {
                    String firstUrl = history.getItemAtIndex(0).getOriginalUrl();
                    if (firstUrl.indexOf(urlKeywords[index]) != -1) {
                        flag = true;
                    } else
                        flag = false;
                }
            }

            // Stops at the first matching keyword, so a later keyword cannot reset flag to false.
            if (flag) {
                break;
            }
        }
        return flag;
    }

    /**
     * Serves the title bar back button; unlike the hardware back key, it goes back whenever
     * history exists and ignores isAppUrl.
     */
    private void goBackOrFinish() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * 获取当前App的GUID
     *
     * @param isAutoObtain 自动获取
     * @param function     回调函数
     */
    public void getGuid(boolean isAutoObtain, CallBackFunction function) {
        // Exactly one answer is sent on either branch, so the page's callback always runs.
        if (!TextUtils.isEmpty(getGUID())) {

            function.onCallBack(this.getGUID());
        } else {
            // The page waits for an answer: an empty one says there is no session.
            function.onCallBack("");
        }
    }

    /**
     * 页面构创
     *
     * @param savedInstanceState 保存对象
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bridgewebview);

        // 解决Activity容易被撑开的Bug
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        titleLayout = (RelativeLayout) findViewById(R.id.relTitleLay);
        progressBar = (ProgressBar) findViewById(R.id.mWebViewProgressBar);
        // 传入标题时显示标题栏和进度条
        if (getIntent().hasExtra("PageTitle")) {
            // Without the extra both bars stay gone, because onProgressChanged shows the progress
            // bar again only while the title layout is visible.
            titleLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            setImmerseLayout(findViewById(R.id.relTitleLay), false);
            backButton = (ImageView) findViewById(R.id.imgBack);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goBackOrFinish();
                }
            });

            titleView = (TextView) findViewById(R.id.txtTitle);
            titleView.setText(R.string.Loading);

        } else {
            titleLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        webView = (BridgeWebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setDomStorageEnabled(true);
        // 标记浏览器内核为本App，供网页判断
        settings.setUserAgentString(settings.getUserAgentString() + " AnyHealth/4.0");

        webView.setDefaultHandler(new DefaultHandler());

        chromeClient = new BridgeChromeClient();
        webView.setWebChromeClient(chromeClient);
        webView.loadUrl(getIntent().getStringExtra("url"));
        webView.registerHandler("getGUID", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // parseBoolean is true only for the text "true" in any letter case, so empty, null
                // or other data gives false.
                getGuid(Boolean.parseBoolean(data), function);
            }
        });
        webView.registerHandler("finish", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // Closes the screen without ever answering the page's callback.
                finish();
            }
        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Logs each touch action and returns false, so the web view still handles the
                // event itself.
                Log.i("BridgeWeb", "Movtion" + String.valueOf(event.getAction()));
                return false;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { //处理返回键
            if (customView == null) {
                // A keyword page closes the screen even when history exists. Example: home
                // x/appgate then y/page, back key on y/page: isAppUrl is true through the first
                // entry, so finish runs rather than goBack.
                if (webView.canGoBack() && !isAppUrl()) {// 解决无法返回
                    webView.goBack();// 如果有上一个网页可以返回，返回上一个网页
                } else {
                    finish();
                }
            } else {
                // The first back press only closes a custom view; a later press then navigates.
                chromeClient.onHideCustomView();
            }
        }
        return false;
    }

    /**
     * 扩展浏览器工具
     */
    class BridgeChromeClient extends WebChromeClient {

        /**
         * Returning true tells the WebView that the app shows the alert itself, and the script
         * stays blocked until result.confirm runs.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Not cancelable: the page waits for the answer, which only its OK gives.
            DialogUtil.showAlertDialog(BridgeWebViewAty.this, R.mipmap.ic_launcher, view.getTitle(), message, false, true, false,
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
         * OK maps to confirm and Cancel to cancel, which the page's confirm() receives as true or
         * false.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // Not cancelable: the page waits for the answer, which only OK or Cancel gives.
            DialogUtil.showAlertDialog(BridgeWebViewAty.this, R.mipmap.ic_launcher, view.getTitle(), message, false, true, true,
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
            // The title is set only when the bar is visible, because titleView is looked up only
            // when the "PageTitle" extra exists and stays null otherwise.
            if (titleLayout.getVisibility() == View.VISIBLE) {
                titleView.setText(title);
            }
        }

        /**
         * 获取Web页中处理进度
         *
         * @param view        视图
         * @param newProgress 新进度
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Example: progress 30 shows the bar (if the title bar is up) at 30, and 100 then
            // hides it until the next load reports less than 100.
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);//加载完网页进度条消失
            } else {
                // 开始加载网页时显示进度条; without a title bar it stays hidden
                if (progressBar.getVisibility() == View.GONE && titleLayout.getVisibility() == View.VISIBLE)
                    progressBar.setVisibility(View.VISIBLE);
                //设置进度值
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
