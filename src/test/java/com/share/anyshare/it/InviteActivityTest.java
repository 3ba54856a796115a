/*
 * Follows the invite flow from Home: the screen is built from the intent Home's Invite button
 * starts. Sharing the link opens a chooser around a text share that ends with the store listing
 * address. The QR dialog's image decodes back to that address. The WhatsApp row shows only once
 * that package is installed and the screen has resumed.
 */
package com.share.anyshare.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {
    private static final String LISTING = "https://play.google.com/store/apps/details?id=com.anyshare.share.lite";

    @Test
    public void linkQrAndWhatsAppInviteAFriend() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.sl_home_invite).performClick();
        ActivityController<InviteActivity> screen = Robolectric.buildActivity(InviteActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        InviteActivity invite = screen.get();

        invite.findViewById(R.id.sl_invite_layout_share_link).performClick();
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(LISTING));

        invite.findViewById(R.id.sl_invite_layout_qr_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment qr = (DialogFragment) invite.getSupportFragmentManager().findFragmentByTag("invite-qr");
        // QrImages.decode reads the image back, so the check covers what is encoded, not how the
        // bitmap looks.
        assertEquals(LISTING, QrImages.decode((ImageView) qr.requireDialog().findViewById(R.id.sl_invite_img_qr_code)));

        assertEquals(View.GONE, invite.findViewById(R.id.sl_invite_layout_what_app).getVisibility());
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(invite.getPackageManager()).installPackage(whatsApp);
        // The row only changes on resume, so pause and resume are needed to make the screen look
        // at installed packages again.
        screen.pause().resume();
        assertEquals(View.VISIBLE, invite.findViewById(R.id.sl_invite_layout_what_app).getVisibility());
    }
}
