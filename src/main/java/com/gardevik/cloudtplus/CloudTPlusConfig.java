/*
 * Holds a shared request code, provider authority and paths, plus three non-final statics
 * (COUNT_HOST, AI_MODEL_PATH, TOKEN) that CommonPlugin overwrites from Dart before launching the
 * counting activity.
 */
package com.gardevik.cloudtplus;

public class CloudTPlusConfig {
    public static final int REBAR_REQUEST_CODE = 1091;

    public static final String TPLUSH_FILEPROVIDER = "com.gardevik.cloudtplus.fileProvider";
    /**
     * 缓存文件夹
     *
     */
    public static final String TEMP_PATH = "temp";
    /**
     * AI--host
     *
     */
    public static String COUNT_HOST ="http://10.0.47.57:9001/";
    /**
     * AI--模型本地路径
     *
     */
    public static String AI_MODEL_PATH = "/storage/emulated/0/Android/data/com.gardevik.cloudt.countapp/files/ai_model/CountBars/rebar-detection.tflite";
    /**
     * AI--鉴权
     *
     */
    public static String TOKEN = "YOUR_TOKEN_HERE";
}
