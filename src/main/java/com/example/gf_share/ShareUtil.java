/*
 * Turns argument maps from the Flutter side into Umeng share and authorization actions. share and
 * showShareMenu both funnel into the four-argument share. That method requires title, url and
 * descr, builds a web card, then either opens a share board limited to the requested platforms or
 * shares straight to one platform, posting the Umeng call to the activity's UI thread. Platform
 * names become SHARE_MEDIA values through getShareMedia, and getUmweb reshapes the card per
 * platform, swapping title and description for WeChat Moments. Share outcomes reach the caller
 * through CallbackContext, adapted from Umeng's listener by CTPUMShareListener.
 */
package com.example.gf_share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareUtil {
    private static final String TAG = "ShareUtil";
    private static final String TYPE_PREFIX_STORAGE_FILE = "file:///";


    /**
     * Direct share: platformType in the map must name one supported platform.
     */
    public static void share(Activity activity, Object args, CallbackContext callbackContext) {
        share(activity, args, false, callbackContext);
    }

    /**
     * Board share: platformTypes, if present, limits which platforms the board lists.
     */
    public static void showShareMenu(Activity activity, Object args, CallbackContext callbackContext) {
        share(activity, args, true, callbackContext);
    }


    /**
     * args must be a HashMap; a wrong type throws ClassCastException inside the try and is
     * reported through onFail with the exception message.
     */
    public static void share(final Activity activity, Object args, boolean hasMenu, final CallbackContext callbackContext) {
        // Created outside the try and declared final so the UI-thread runnables below can use it.
        final ShareAction shareAction = new ShareAction(activity);
        try {
            HashMap argsMap = (HashMap) args;

            // getArgsString turns missing keys and null values into "", so the emptiness check
            // below treats absent keys as empty.
            final String title = getArgsString(argsMap, "title");
            String platformType = getArgsString(argsMap, "platformType");
            final String descr = getArgsString(argsMap, "descr");
            final String url = getArgsString(argsMap, "url");
            final String thumUrl = getArgsString(argsMap, "thumbUrl");
            // thumbUrl is not checked and may be empty; platformType is checked only in the direct
            // branch.
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url) || TextUtils.isEmpty(descr)) {
                if (callbackContext != null) {
                    callbackContext.onFail("参数错误");
                }
                return;
            }

            List shareMenuPlatformTypes = null;
            if (argsMap.containsKey("platformTypes")) {
                // The list's elements must be strings; any other element type throws a
                // ClassCastException in getSharePlatformList, which the catch block reports.
                shareMenuPlatformTypes = (List) argsMap.get("platformTypes");
            }
            // This card is attached only to the board action; the direct branch and each board
            // click rebuild the card with getUmweb.
            final UMImage thumb = getThumbImage(activity, thumUrl);
            UMWeb web = new UMWeb(url);
            web.setTitle(title);
            web.setThumb(thumb);
            web.setDescription(descr);

            if (hasMenu) {    // 使用菜单
                shareAction
                        .withMedia(web)
                        .setShareboardclickCallback(new ShareBoardlistener() {
                            @Override
                            public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
                                // 开始分享
                                ShareAction platformAction = new ShareAction(activity)
                                        .setPlatform(share_media)
                                        .setCallback(new CTPUMShareListener(callbackContext));
                                UMWeb platformWeb = getUmweb(activity, title, url, descr, thumUrl, share_media);
                                platformAction.withMedia(platformWeb);
                                platformAction.share();
                            }
                        })
                        .setCallback(new CTPUMShareListener(callbackContext))
                        .setDisplayList(getSharePlatformList(shareMenuPlatformTypes));
                // The board is opened on the UI thread, so this method may be called from any
                // thread; the outcome arrives later through the listener.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shareAction.open();
                    }
                });
            } else {         // 直接分享
                // A null or unrecognised platformType fails here, before any card is built.
                SHARE_MEDIA mShareMedia = getShareMedia(platformType);
                if (mShareMedia == null) {
                    if (callbackContext != null) {
                        callbackContext.onFail("参数错误");
                    }
                    return;
                }
                web = getUmweb(activity, title, url, descr, thumUrl, mShareMedia);

                shareAction.withMedia(web)

                        .setCallback(new CTPUMShareListener(callbackContext))
                        .setPlatform(mShareMedia);
                // Only the Umeng call is deferred to the UI thread; this method returns before the
                // share completes.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shareAction.share();
                    }
                });
            }

        } catch (Exception e) {
            // The message may be null, for example for a NullPointerException.
            callbackContext.onFail(e.getMessage());
        }
    }

    /**
     * args is read through toString; for example, "QQ" selects QQ, while null or "Weibo" selects
     * WeChat.
     */
    public static void auth(Activity activity, Object args, UMAuthListener umAuthListener) {
        String platformType = args == null ? null : args.toString();
        SHARE_MEDIA mShareMedia = getShareMedia(platformType);
        if (mShareMedia == null) {
            mShareMedia = SHARE_MEDIA.WEIXIN;
        }
        // Authorizes and fetches the user's platform info, delivering the result or failure to
        // umAuthListener.
        UMShareAPI.get(activity).getPlatformInfo(activity, mShareMedia, umAuthListener);
    }

    /**
     * Passes an activity result to Umeng's share API for the given context, so a pending share or
     * authorization can finish.
     */
    public static void onActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        UMShareAPI.get(context).onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The URL string is handed to UMImage as is, including an empty string.
     */
    private static UMImage getThumbImage(Activity activity, String thumUrl) {
        return new UMImage(activity, thumUrl);
    }

    private static UMWeb getUmweb(Activity activity, final String title, final String url, final String descr, final String thumUrl, SHARE_MEDIA mShareMedia) {
        UMImage thumb = getThumbImage(activity, thumUrl);
        UMWeb web = new UMWeb(url);
        // For example, with title "A" and descr "B", Moments gets title "B" and description "A",
        // while every other platform gets title "A" and description "B".
        web.setTitle(mShareMedia == SHARE_MEDIA.WEIXIN_CIRCLE ? descr : title);     //标题
        web.setThumb(thumb);  //缩略图
        web.setDescription(mShareMedia == SHARE_MEDIA.WEIXIN_CIRCLE ? title : descr);    //描述
        return web;
    }
    /**
     * Requires a wxMiniProgram object in params; optJSONObject returns null when it is absent, and
     * the next line then throws.
     */
    private static UMMin getWxMini(Activity activity, JSONObject params) {
        String title = params.optString("title");//标题
        String url = params.optString("url");
        String description = params.optString("description");//描述
        UMImage thumb = getThumbImage(activity, params.optString("thumbUrl"));
        JSONObject wxMiniProgram = params.optJSONObject("wxMiniProgram");
        String userName = wxMiniProgram.optString("userName");//微信原始id
        String path = wxMiniProgram.optString("path");//页面路径
        //小程序业务类型
        int miniprogramType = wxMiniProgram.optInt("miniprogramType");
        if(miniprogramType==0){//正式版
            setWxMiniRelease();
        }else if(miniprogramType==1){//开发版
            Config.setMiniTest();
        }else if(miniprogramType==2){//体验版
            Config.setMiniPreView();
        }else{
            setWxMiniRelease();
        }


        UMMin umMin = new UMMin(url);
        //兼容低版本的网页链接
        //缩略图
        umMin.setThumb(thumb);
//标题
        umMin.setTitle(title);
//描述
        umMin.setDescription(description);
//小程序页面路径
        umMin.setPath(path);
//小程序原始id,在微信平台查询
        umMin.setUserName(userName);
        return umMin;
    }

    /**
     * 分享到正式版
     */
    private static void setWxMiniRelease() {
        // Writes 0 into the static field a of Umeng's Config by reflection; any failure, such as a
        // missing field, is printed and leaves Config unchanged.
        Class configClazz = null;
        try {
            configClazz = Class.forName("com.umeng.socialize.Config");


            Field declaredField = configClazz.getDeclaredField("a");
            declaredField.setAccessible(true);
            declaredField.set(null, 0);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns true only when WechatSession is the target and wxMiniProgram has a non-empty
     * userName. platformType decides the target when it is non-empty; otherwise any WechatSession
     * entry in platformTypes counts. For example, platformType "QQ" with a valid wxMiniProgram
     * still returns false.
     */
    private static boolean hasWxMini(JSONObject params) {
        String platformType = params.optString("platformType");
        boolean isWechat = false;
        if (!TextUtils.isEmpty(platformType)) {
            isWechat = "WechatSession".equals(platformType);
        } else {
            JSONArray platformTypes = params.optJSONArray("platformTypes");
            if (platformTypes != null) {
                for (int i = 0; i < platformTypes.length(); i++) {
                    if ("WechatSession".equals(platformTypes.optString(i))) {
                        isWechat = true;
                        break;
                    }
                }
            }
        }

        if (isWechat) {
            JSONObject wxMiniProgram = params.optJSONObject("wxMiniProgram");
            if (wxMiniProgram != null) {
                String userName = wxMiniProgram.optString("userName");//微信原始id
               return !TextUtils.isEmpty(userName);

            }
        }
        return false;
    }
    /**
     * Matching is exact and case-sensitive, so "wechatsession" or null returns null.
     */
    private static SHARE_MEDIA getShareMedia(String platformType) {
        if (platformType == null) {
            return null;
        }
        SHARE_MEDIA mShareMedia;
        switch (platformType) {
            case "WechatSession":
                mShareMedia = SHARE_MEDIA.WEIXIN;
                break;
            case "WechatTimeLine":
                mShareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
                break;
            case "WechatFavorite":
                mShareMedia = SHARE_MEDIA.WEIXIN_FAVORITE;
                break;
            case "QQ":
                mShareMedia = SHARE_MEDIA.QQ;
                break;
            case "Qzone":
                mShareMedia = SHARE_MEDIA.QZONE;
                break;
            case "DingDing":
                mShareMedia = SHARE_MEDIA.DINGTALK;
                break;
            case "Email":
                mShareMedia = SHARE_MEDIA.EMAIL;
                break;
            case "WhatsApp":
                mShareMedia = SHARE_MEDIA.WHATSAPP;
                break;
            case "SMS":
                mShareMedia = SHARE_MEDIA.SMS;
                break;
            default:
                mShareMedia = null;
                break;
        }
        return mShareMedia;
    }

    /**
     * Input order and duplicates are kept. For example, ["QQ","Foo"] gives [QQ], while null, [] or
     * ["Foo"] gives [WEIXIN, WEIXIN_CIRCLE].
     */
    private static SHARE_MEDIA[] getSharePlatformList(List<String> shareMenuPlatformTypes) throws JSONException {
        List<SHARE_MEDIA> list = new ArrayList<>();
        if (shareMenuPlatformTypes != null && shareMenuPlatformTypes.size() > 0) {
            for (int i = 0; i < shareMenuPlatformTypes.size(); i++) {
                String item = shareMenuPlatformTypes.get(i);
                SHARE_MEDIA mShareMedia = getShareMedia(item);
                if (mShareMedia != null) {
                    list.add(mShareMedia);
                }
            }
        }
        if (list.size() == 0) { // 默认值
            list.add(SHARE_MEDIA.WEIXIN);
            list.add(SHARE_MEDIA.WEIXIN_CIRCLE);
        }
        return list.toArray(new SHARE_MEDIA[list.size()]);
    }


    /**
     * Adapts Umeng share events to CallbackContext; a null callback turns every event into a
     * no-op, apart from the log in onStart.
     */
    public static class CTPUMShareListener implements UMShareListener {
        private CallbackContext mCallbackContext;

        public CTPUMShareListener(CallbackContext callbackContext) {
            mCallbackContext = callbackContext;
        }

        @Override
        public void onStart(SHARE_MEDIA share_media) {
            Log.e("ShareUtil", "onStart: " + share_media.toString());
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            if (mCallbackContext != null) {
                mCallbackContext.onSuccess();
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            if (mCallbackContext != null) {
                // The reported message is null when the throwable carries none.
                mCallbackContext.onFail(throwable.getMessage());
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            if (mCallbackContext != null) {
                mCallbackContext.onSuccess();
            }
        }
    }


    /**
     * The plugin's implementations answer a channel result, so each share should reach at most one
     * of these methods.
     */
    public interface CallbackContext {
        void onSuccess();

        void onFail(String msg);

        void onCancel();
    }

    /**
     * 将每个像素按透明度与白色混合，得到不透明的位图
     */
    private static Bitmap changeColor(Bitmap src) {
        if (src == null) return null;
        int w = src.getWidth();
        int h = src.getHeight();
        // pixel information
        int color = 0;

        int[] pixels = new int[w * h];
        int pos = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // get pixel color
                color = src.getPixel(x, y);
                // Pixels are filled row by row, matching the width-sized stride that createBitmap
                // reads.
                pixels[pos++] = getMixtureWhite(color);
            }
        }

        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * 获得与白色混合之后的颜色
     *
     * @param color 原始颜色
     * @return 混合之后的颜色
     */
    private static int getMixtureWhite(int color) {
        int A;
        int R;
        int G;
        int B;

        A = Color.alpha(color);
        R = Color.red(color);
        G = Color.green(color);
        B = Color.blue(color);

        R = getSingleMixtureWhite(R, A);
        G = getSingleMixtureWhite(G, A);
        B = getSingleMixtureWhite(B, A);

        return Color.rgb(R, G, B);
    }

    /**
     * 获取与白色混合之后单色的值
     *
     * @param color 单色
     * @param alpha 透明度
     * @return 混合之后的色值
     */
    private static int getSingleMixtureWhite(int color, int alpha) {
        int newColor;
        // Integer math blends the channel over white. For example, channel 100 with alpha 128
        // gives 12800/255 = 50, plus 127, so 177. Alpha 0 gives 255 (white), and alpha 255 keeps
        // the channel unchanged. For inputs in 0..255 the sum never exceeds 255.
        newColor = color * alpha / 255 + 255 - alpha;
        if (newColor > 255) {
            newColor = 255;
        }
        return newColor;
    }

    /**
     * Returns "" for a null map, a missing key or a null value, since the NullPointerException is
     * caught; other values are stringified, so 5 becomes "5".
     */
    private static String getArgsString(Map args, String key) {
        if (args == null) {
            return "";
        }
        try {
            return args.get(key).toString();
        } catch (Exception ex) {
            return "";
        }
    }
}
