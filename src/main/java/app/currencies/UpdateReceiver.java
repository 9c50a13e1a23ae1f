package app.currencies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands over to the update check once the app package has been replaced. */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast is ignored.
        if (intent == null
                || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        // Set before the call that follows a package replacement.
        UpdateCheck.SMALL_ICON = R.drawable.ic_refresh;
        UpdateCheck.afterReplaced(context);
    }
}
