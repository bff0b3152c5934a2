// Stand-in for the Umeng share SDK (share service not available here): share settings.
package com.umeng.socialize;

public class Config {
    /**
     * WeChat mini-program mode: 0 release, 1 development, 2 preview.
     */
    private static int a;

    public static void setMiniTest() {
        a = 1;
    }

    public static void setMiniPreView() {
        a = 2;
    }
}
