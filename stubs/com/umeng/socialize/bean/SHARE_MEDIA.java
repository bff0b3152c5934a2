// Stand-in for the Umeng share SDK (share service not available here): the share platforms.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    WEIXIN_FAVORITE,
    QQ,
    QZONE,
    DINGTALK,
    EMAIL,
    WHATSAPP,
    SMS
}
