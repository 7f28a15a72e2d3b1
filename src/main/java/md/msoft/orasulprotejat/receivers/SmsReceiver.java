/*
 * Broadcast receiver that only writes a fixed marker line to the info log under the application
 * tag. It ignores both the context and the intent's contents.
 */
package md.msoft.orasulprotejat.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import md.msoft.orasulprotejat.MainApplication;

public class SmsReceiver  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(MainApplication.TAG, "================= UNINSTALL ================");
    }
}
