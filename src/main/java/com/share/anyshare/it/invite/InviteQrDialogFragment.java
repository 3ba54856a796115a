/*
 * Shows a dialog with a QR code for the app's Play Store listing, and an error state with retry
 * when drawing it fails. renderQr builds the URL from the package name, asks the BitmapEncoder for
 * a bitmap and switches between the image and the error container. The retry button calls renderQr
 * again on the same view. The default encoder draws InviteQrEncoder's matrix into a 600×600
 * bitmap, and the package-private constructor accepts another encoder.
 */
package com.share.anyshare.it.invite;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.share.anyshare.it.R;

public final class InviteQrDialogFragment extends DialogFragment {

    /**
     * Pixel size used for both the matrix request and the bitmap. QRCodeWriter returns a matrix at
     * least this large, so reading exactly this many cells per row and column stays in range.
     */
    static final int ENCODER_SIZE = 600;

    private final BitmapEncoder encoder;

    /**
     * Fragments are recreated through this public no-argument constructor, so an encoder passed to
     * the other constructor is replaced by the default one after recreation.
     */
    public InviteQrDialogFragment() {
        this(InviteQrDialogFragment::createQrBitmap);
    }

    InviteQrDialogFragment(@NonNull final BitmapEncoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setCancelable(true);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState
    ) {
        return inflater.inflate(
                R.layout.sl_invite_layout_qr_code_dialog,
                container,
                false
        );
    }

    @Override
    public void onViewCreated(
            @NonNull final View view,
            @Nullable final Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.sl_invite_btnRetry).setOnClickListener(v -> renderQr(view));
        renderQr(view);
    }

    /**
     * Any WriterException or runtime failure switches to the error state, including a null bitmap
     * or the empty-package exception from playStoreUrl. The image becomes INVISIBLE rather than
     * GONE, so it keeps its space in the layout.
     */
    private void renderQr(@NonNull final View view) {
        final ImageView qrImage = view.findViewById(R.id.sl_invite_img_qr_code);
        final View errorContainer = view.findViewById(R.id.sl_invite_llError);

        try {
            final Bitmap bitmap = encoder.encode(playStoreUrl(requireContext().getPackageName()));
            if (bitmap == null) {
                throw new IllegalStateException("QR encoder returned no bitmap");
            }
            qrImage.setImageBitmap(bitmap);
            qrImage.setVisibility(View.VISIBLE);
            errorContainer.setVisibility(View.GONE);
        } catch (WriterException | RuntimeException exception) {
            qrImage.setImageDrawable(null);
            qrImage.setVisibility(View.INVISIBLE);
            errorContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        dialog.setCanceledOnTouchOutside(true);
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            // The transparent window background lets the inflated layout draw its own surface; the
            // window is full width and only as tall as its content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * A null or empty package name throws, and renderQr turns that into the error state.
     */
    @NonNull
    static String playStoreUrl(@Nullable final String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            throw new IllegalArgumentException("Package name required");
        }
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    @NonNull
    static BitMatrix createQrMatrix(@NonNull final String url) throws WriterException {
        return InviteQrEncoder.encode(url, ENCODER_SIZE);
    }

    @NonNull
    private static Bitmap createQrBitmap(@NonNull final String url) throws WriterException {
        final BitMatrix matrix = createQrMatrix(url);
        // Pixels are stored row by row at index y * 600 + x; for example, cell x=5, y=2 lands at
        // index 1205.
        final int[] pixels = new int[ENCODER_SIZE * ENCODER_SIZE];
        for (int y = 0; y < ENCODER_SIZE; y++) {
            for (int x = 0; x < ENCODER_SIZE; x++) {
                pixels[y * ENCODER_SIZE + x] = matrix.get(x, y)
                        ? Color.BLACK
                        : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(
                pixels,
                ENCODER_SIZE,
                ENCODER_SIZE,
                Bitmap.Config.ARGB_8888
        );
    }

    /**
     * Encoding step that can be replaced; a null return is treated by renderQr as a failure.
     */
    interface BitmapEncoder {

        Bitmap encode(@NonNull String url) throws WriterException;
    }
}
