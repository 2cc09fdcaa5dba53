package abix.it11;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class CallReceiver extends BroadcastReceiver {
    /**
     * Static so the ringing state persists across broadcasts, since each delivery may use a new
     * receiver instance.
     */
    private static boolean incomingCall;

    @Override
    public void onReceive(Context context, Intent intent) {

        if(intent.getAction().equals("android.intent.action.PHONE_STATE")) {
            //get the phone state
            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // The extra may be absent, so a null state throws here.
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                incomingCall=true;
                Config.log("Show window: " + phoneNumber);
            }
            // Answering or hanging up closes only after a ringing was seen, so outgoing calls log
            // nothing.
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                //phone in use
                if (incomingCall) {
                    Config.log("Close window.");
                    incomingCall = false;
                }

            }
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                //phone is hanged up
                if ( incomingCall ) {
                    Config.log("Close window.");
                    incomingCall = false;
                }
            }
        }
    }
}
