/*
 * Handles battery broadcasts by showing a long toast. It reports whether power comes over USB or
 * AC, whether the battery is charging or full, and the raw plug value.
 */
package de.zalrera.kartenwerft.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.Toast;

import de.zalrera.kartenwerft.MyApplication;

public class PowerConnectionReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,-1);

        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;

        // EXTRA_PLUGGED is read twice with different defaults. When the extra is absent, plugged
        // shows 0 while chargePlug is -1, leaving USB and AC both false.
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,0);

        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,-1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;

        String myText = "USB = " + usbCharge + "\nAC = " + acCharge + "\nisCharging = " + isCharging + "\nplugged = " + plugged;

        Toast.makeText(MyApplication.getAppContext(),myText,Toast.LENGTH_LONG).show();
    }
}
