package com.gardevik.cloudtplus.camera;

import java.util.ArrayList;

/**
 * 录制的回调接口
 */
public interface JCameraLisenter {

    /**
     * 拍摄的成功的回调
     *
     * @param url 图片文件路径数组
     */
    void captureSuccess(ArrayList<String> url);


    /**
     * 录制视频成功的回调
     *
     * @param url 视频文件路径数组
     */
    void recordSuccess(ArrayList<String> url);


    /**
     * 退出录制或拍照
     */
    void quit();
}
