/*
 * Shared helpers for loading a round avatar into an ImageView and URL-encoding request parameter
 * text.
 */
package cn.lanroren.doc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.lanroren.base.net.SFAccessQueue;
import cn.lanroren.base.net.interfaces.ISFDataListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 通用工具
 */
public class Util {

    /**
     * 按头像编号下载头像，显示为圆形；没有编号时保留原图
     */
    public static void setCirclePhoto(final Context context, final ImageView imageView, String photo, String guid) {
        // With no photo number nothing is requested, and the ImageView keeps whatever it already
        // shows.
        if (TextUtils.isEmpty(photo)) {
            return;
        }
        SFAccessQueue.getInstance().setOnGetPhoto(context, photo, ".jpg", true, true, new ISFDataListener() {
            @Override
            public void onSuccess(Object data) {
                // The success data is cast to Bitmap. On failure the callback does nothing, so the
                // old image stays.
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), (Bitmap) data);
                drawable.setCircular(true);
                imageView.setImageDrawable(drawable);
            }

            @Override
            public void onFailure(int errorCode, String message) {
            }
        });
    }

    /**
     * 文本转为UTF-8的URL编码，以便放入请求参数
     */
    public static String getConvertUTF(String text) {
        try {
            // Encodes as form data, so "a b" becomes "a+b". UTF-8 is always supported, so the
            // fallback to the raw text is not reached in practice.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
