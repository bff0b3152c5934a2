/*
 * Holds a key and the value shown for it; only the value has a getter.
 */
package com.gardevik.cloudtplus.bimface;

/**
 * 分类列表的一项：键和显示的值
 */
public class KeyValueBean {
    private String key;
    private String value;

    public KeyValueBean(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
