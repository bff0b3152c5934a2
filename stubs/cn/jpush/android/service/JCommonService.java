// Stand-in for the JPush SDK (push service not available here): the service the app declares.
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Starts and binds; there is no push connection to keep.
 */
public class JCommonService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }
}
