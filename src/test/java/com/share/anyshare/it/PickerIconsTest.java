/*
 * Checks that the file picker's rows get the right icons. The test puts three items on a fresh
 * phone: an installed app whose package-manager icon is a red square, an MP3 whose embedded cover
 * is a blue square, and a PDF. It opens the picker through Home with the Screens helpers and
 * switches tabs. For the app and the song it polls until the centre pixel of the row's icon has
 * the expected colour, which only happens once the real image has loaded. The PDF row must show
 * the PDF type icon resource instead. After each test, every tracked screen is closed and Glide is
 * torn down.
 */
package com.share.anyshare.it;

import static com.share.anyshare.it.Screens.await;
import static com.share.anyshare.it.Screens.find;
import static com.share.anyshare.it.Screens.openPicker;
import static com.share.anyshare.it.Screens.tab;
import static com.share.anyshare.it.Screens.tap;
import static com.share.anyshare.it.Screens.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The picker's icons: app icons and song covers come through Glide with ShareInGlideModule's
 * loaders; other files show their type's icon.
 */
@RunWith(RobolectricTestRunner.class)
public class PickerIconsTest {
    @After
    public void tearDown() {
        // Finishes only the screens opened through Screens.open, then tears Glide down, so image
        // loads from this test cannot reach the next one.
        Screens.closeAll();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void appIconsAndAudioCoversLoadThroughGlideAndOtherFilesShowTheirTypeIcon() throws Exception {
        File storage = Screens.phone();
        Screens.installLaunchableApp("com.example.notes", "Notes");
        // The icon must be registered after installLaunchableApp, because it is set on the package
        // that call installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setApplicationIcon("com.example.notes", new BitmapDrawable(null, square(Color.RED)));
        ByteArrayOutputStream cover = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect and the decoded cover keeps
        // the exact blue.
        square(Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, cover);
        writeSongWithCover(new File(storage, "Music/tune.mp3"), cover.toByteArray());
        // A 100-byte file of zeros: the test only needs the .pdf name to choose the type icon, not
        // real PDF content.
        write(storage, "Documents/report.pdf", 100);
        FilePickerActivity picker = openPicker().get();
        View screen = picker.getWindow().getDecorView();

        tab(picker, R.string.sl_picker_songs);
        // The row is found by the title shown for the song, "tune".
        awaitIconColor(screen, "tune", R.id.sl_picker_song_icon, Color.BLUE);
        tab(picker, R.string.sl_picker_apps);
        awaitIconColor(screen, "Notes", R.id.sl_picker_file_icon, Color.RED);
        tab(picker, R.string.sl_picker_files);
        // Taps the category that should list the PDF. tap waits for the text to appear and climbs
        // to the nearest clickable parent.
        tap(screen, "E-books");
        await(() -> find(screen, "report.pdf") != null);
        ImageView pdf = find(screen, "report.pdf").findViewById(R.id.sl_picker_file_icon);
        // The type icon is set from a resource, so its drawable records the resource id it came
        // from and the test compares that id.
        assertEquals(R.mipmap.pdf, shadowOf(pdf.getDrawable()).getCreatedFromResId());
    }

    private static Bitmap square(int color) {
        // A 64×64 ARGB_8888 square filled with one colour, so any pixel of it, the centre
        // included, has that colour.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** An MP3 whose ID3v2.3 tag carries the picture as its front cover (APIC frame). */
    private static void writeSongWithCover(File song, byte[] png) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        // Per ID3v2.3, the APIC body is a text-encoding byte, a null-terminated MIME type, a
        // picture-type byte and an empty null-terminated description, followed by the image bytes.
        frame.write(0);
        frame.write("image/png\0".getBytes(StandardCharsets.ISO_8859_1));
        frame.write(new byte[]{3, 0});
        frame.write(png);
        int size = frame.size();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        // The tag size counts the frame plus its 10-byte frame header, but not the 10-byte tag
        // header.
        int total = size + 10;
        tag.write("ID3".getBytes(StandardCharsets.ISO_8859_1));
        // Tag header: version 3.0, no flags, then the size as a synchsafe integer with 7 bits per
        // byte. For example, 310 gives the bytes 0, 0, 2, 54.
        tag.write(new byte[]{3, 0, 0, (byte) (total >> 21 & 0x7f), (byte) (total >> 14 & 0x7f),
                (byte) (total >> 7 & 0x7f), (byte) (total & 0x7f)});
        tag.write("APIC".getBytes(StandardCharsets.ISO_8859_1));
        // A v2.3 frame size is plain big-endian over four bytes, not synchsafe; two zero flag
        // bytes follow it.
        tag.write(new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0});
        frame.writeTo(tag);
        // 512 zero bytes are appended after the tag and are not counted in its declared size.
        tag.write(new byte[512]);
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), tag.toByteArray());
    }

    /** Waits until the row's icon holds a loaded bitmap of the colour. */
    private static void awaitIconColor(View screen, String row, int icon, int color) {
        await(() -> {
            View shown = find(screen, row);
            // While the row is not yet shown, the drawable stays null and the check fails, so
            // await keeps polling.
            Drawable drawable = shown == null ? null : ((ImageView) shown.findViewById(icon)).getDrawable();
            // A placeholder or any other non-bitmap drawable also counts as "not loaded yet".
            if (!(drawable instanceof BitmapDrawable)) return false;
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == color;
        });
    }
}
