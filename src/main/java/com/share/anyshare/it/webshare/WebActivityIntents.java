/*
 * Chooses the activity to start for a preparation step or a finished connection, and returns an
 * Intent bound to the given context.
 */
package com.share.anyshare.it.webshare;

import android.content.Context;
import android.content.Intent;

import com.share.anyshare.it.WebConnectHintActivity;
import com.share.anyshare.it.WebShareActivity;
import com.share.anyshare.it.WebTransferActivity;
import com.share.anyshare.it.WifiModeActivity;

public final class WebActivityIntents {
    private WebActivityIntents() {
    }

    /**
     * Only types 3 and 4 produce an Intent. Any other value returns null, which callers must
     * handle.
     */
    public static Intent preparation(Context context, int preparationType) {
        if (preparationType == 3) {
            return new Intent(context, WebShareActivity.class);
        }
        if (preparationType == 4) {
            return new Intent(context, WifiModeActivity.class);
        }
        return null;
    }

    /**
     * Never returns null: true opens the transfer screen and false opens the connection hint
     * screen.
     */
    public static Intent connected(Context context, boolean openTransfer) {
        return new Intent(context, openTransfer ? WebTransferActivity.class
                : WebConnectHintActivity.class);
    }
}
