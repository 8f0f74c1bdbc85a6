/*
 * Reads the picked image's bytes through the content resolver and decodes them with the
 * ImageManager. It cuts out the centred part in the requested aspect and scales it so its longest
 * side is at most MAX_SIZE, all in onCreate before any view exists. The save button uploads the
 * result as a PNG through the UserManager while a LoadingDialog shows. On success it stores the
 * image as the local avatar and goes back.
 */
package com.zenradex.app.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops a picked image; the picker's result Intent carries the aspect in "aspect_x" / "aspect_y".
 * The largest centred part of the picture in that aspect is shown, and saved as the user's avatar.
 */
public class CropImageFragment extends AppFragment implements View.OnClickListener {
    private static final String ARG_DATA = "data";
    /** The longest side of a saved image, in pixels. */
    private static final int MAX_SIZE = 256;

    private Bitmap cropped;

    public static CropImageFragment forProfile(Intent data) {
        CropImageFragment fragment = new CropImageFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DATA, data);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.action_change_avatar);
        // Cropped once here, so the result survives view recreation while the fragment lives; a
        // null result disables save in onCreateView.
        cropped = crop((Intent) getArguments().getParcelable(ARG_DATA));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crop_image, container, false);
        ((ImageView) view.findViewById(R.id.crop_image)).setImageBitmap(cropped);
        View save = view.findViewById(R.id.crop_save_button);
        save.setOnClickListener(this);
        save.setEnabled(cropped != null);
        if (cropped == null)
            Toast.makeText(getContext(), R.string.crop_pick_error, Toast.LENGTH_SHORT).show();
        return view;
    }

    /** Null when the picture cannot be read. */
    private Bitmap crop(Intent data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = getContext().getContentResolver().openInputStream(data.getData())) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                bytes.write(buffer, 0, count);
        } catch (IOException | RuntimeException e) {
            return null;
        }
        Bitmap picture = getApp().getImageManager().decodeImage(bytes.toByteArray(), MAX_SIZE, MAX_SIZE, true);
        if (picture == null)
            return null;
        // Missing extras default to a square.
        int aspectX = data.getIntExtra("aspect_x", 1);
        int aspectY = data.getIntExtra("aspect_y", 1);
        // Width is the widest that keeps the aspect inside the picture. For 400x300 at 16:9,
        // min(400, 300*16/9=533) gives 400 and the height is 400*9/16=225; at 1:1 the part is
        // 300x300.
        int width = Math.min(picture.getWidth(), picture.getHeight() * aspectX / aspectY);
        int height = width * aspectY / aspectX;
        // Centres the part: 400x300 at 16:9 starts at (0, 37), and at 1:1 at (50, 0).
        Bitmap part = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2, (picture.getHeight() - height) / 2, width, height);
        // The scale only ever shrinks: 400x225 scales by 256/400=0.64 to 256x144, and a part
        // already within 256 keeps its size.
        float scale = Math.min(1f, (float) MAX_SIZE / Math.max(width, height));
        // The Math.max calls keep each side at least one pixel after rounding.
        return Bitmap.createScaledBitmap(part, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
    }

    @Override
    public void onClick(View v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        final byte[] image = out.toByteArray();
        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());
        getApp().getUserManager().updateAvatar(image, new Response.Listener<ServiceResult>() {
            @Override
            public void onResponse(ServiceResult response) {
                // The avatar is stored even if the screen is already gone, because the upload
                // itself succeeded.
                if (response.isSuccessful())
                    getApp().getImageManager().setAvatar(getApp().getUserManager().getId(), image);
                // Once the screen has been left, no dialog or navigation is touched.
                if (!isAlive())
                    return;
                loadingDialog.dismiss();
                if (response.isSuccessful())
                    navigateBack();
                else if (response.getError() == ServiceError.NO_CONNECTION)
                    MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                else
                    MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
            }
        });
    }
}
