package com.gardevik.cloudtplus.camera;

/**
 * 闪光灯模式选择的响应接口
 */
public interface TurnLightLisenter {

    /**
     * @param statues 选中后主按钮上显示的图标资源id
     */
    void selectStatues(int statues);
}
