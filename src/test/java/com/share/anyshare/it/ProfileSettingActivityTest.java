/*
 * Drives the profile screen exactly as a user reaches it, Home → Settings → header, for each test.
 * The Settings controller is kept and paused while the profile screen is on top, so one test can
 * resume it and see what was saved. The tests cover three cases: a saved name and avatar shown in
 * Settings and used as the connection identity; a name made only of spaces sent unchanged to a
 * receiving phone; and an empty name that leaves Save disabled and the screen open.
 */
package com.share.anyshare.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.king.zxing.CaptureHelper;
import com.share.anyshare.it.shareit.AndroidTransferQr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The profile, edited from Settings as a user reaches it from Home. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingActivityTest {
    private ActivityController<SettingsActivity> settings;
    private ProfileSettingActivity profile;

    @Before
    public void openFromSettings() throws Exception {
        // Resets the singletons so a profile saved in an earlier test does not leak into this one.
        Singletons.reset();
        ShadowEnvironment.addExternalDir("emulated");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.sl_home_settings).performClick();
        // Each screen is built from the intent the previous screen actually started, so the extras
        // the app passes along are used.
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        settings.get().findViewById(R.id.header_pane).performClick();
        profile = Robolectric.buildActivity(ProfileSettingActivity.class,
                shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        // Pausing Settings mirrors it going into the background; resuming it later is what makes
        // it show the saved values.
        settings.pause();
    }

    @Test
    public void theSavedProfileShowsInSettingsAndGoesToPeers() {
        ((EditText) profile.findViewById(R.id.sl_profile_name)).setText("Alice");
        RecyclerView avatars = profile.findViewById(R.id.sl_profile_avatar_grid);
        // Runs the main looper so the avatar grid lays out its items. Until then,
        // findViewHolderForAdapterPosition has no holder to return.
        shadowOf(Looper.getMainLooper()).idle();
        // Adapter position 4 is the fifth avatar, which is checked below as sl_profile_avatar_5.
        avatars.findViewHolderForAdapterPosition(4).itemView.performClick();
        profile.findViewById(R.id.sl_profile_save).performClick();
        assertTrue(profile.isFinishing());

        settings.resume();
        assertEquals("Alice", ((TextView) settings.get().findViewById(R.id.name)).getText().toString());
        assertEquals(R.drawable.sl_profile_avatar_5,
                shadowOf(((ImageView) settings.get().findViewById(R.id.header)).getDrawable()).getCreatedFromResId());
        // The saved name must also reach the identity the connection runtime gives to peers, not
        // just the Settings header.
        assertEquals("Alice", ConnectionRuntime.get(profile).identity().getDisplayName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNameOfSpacesIsSavedAndReachesTheReceiverAsItIs() throws Exception {
        ((EditText) profile.findViewById(R.id.sl_profile_name)).setText("   ");
        profile.findViewById(R.id.sl_profile_save).performClick();
        assertTrue(profile.isFinishing());

        // After the profile is saved, the phone is made ready to send, and a receiver is set up on
        // a separate temporary directory that stands for the other phone.
        Phones.ready(profile.getApplication());
        File otherPhone = Files.createTempDirectory("other-phone").toFile();
        Phones.Receiver receiver = new Phones.Receiver(otherPhone);
        // The camera is fed a QR code encoding only the receiver's native descriptor, so the scan
        // connects straight to that receiver.
        Phones.cameraSees(AndroidTransferQr.encodeNativeOnly(receiver.descriptor()), otherPhone);
        SendConnectionActivity connection =
                Phones.scan(Robolectric.buildActivity(SendConnectionActivity.class).setup().get());
        // The connection screen finishes once the connection is made, so waiting for that means
        // the receiver already has a session.
        Phones.await(connection::isFinishing);
        // The three spaces arrive as they were typed, without trimming.
        assertEquals("   ", receiver.sessions.get(0).getRemotePeer().getDisplayName());
        receiver.server.close();
        // Clears this system property so it does not stay set for later tests in the same JVM.
        System.clearProperty(CaptureHelper.FRAME_PROPERTY);
    }

    @Test
    public void saveIsDisabledForAnEmptyName() {
        ((EditText) profile.findViewById(R.id.sl_profile_name)).setText("");
        profile.findViewById(R.id.sl_profile_save).performClick();

        // Save stays disabled for an empty name, and the click leaves the profile screen open.
        assertFalse(profile.findViewById(R.id.sl_profile_save).isEnabled());
        assertFalse(profile.isFinishing());
    }
}
