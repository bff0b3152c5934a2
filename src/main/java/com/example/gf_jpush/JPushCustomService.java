/*
 * Extends the JPush common service without adding or overriding any behaviour.
 */
package com.example.gf_jpush;

import cn.jpush.android.service.JCommonService;

public class JPushCustomService extends JCommonService {

}
