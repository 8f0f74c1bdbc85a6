/*
 * Shows a course-completion certificate. It reads the course progress and, at exactly 100 percent,
 * downloads the certificate image from the web service and displays it, then lets the user share
 * it or save it to the shared Pictures folder. onCreate reads the course name and, in one-app
 * mode, the course id that the download request sends. onCreateView wires the views and calls
 * populateData, which picks the completed or in-progress layout. The downloaded bytes are kept in
 * fields that the share and save buttons check before acting. Saving first asks for storage
 * permission, then writes the file and asks the media scanner to index it.
 */
package com.zenradex.app.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.zenradex.app.AppActivity;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.ShareDialog;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.ProgressManager;
import com.zenradex.core.UserManager;
import com.zenradex.core.web.BinaryResult;
import com.zenradex.core.web.ParamMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

public class CertificateFragment extends AppFragment implements View.OnClickListener {

    /**
     * Every save uses the same name, Certificate.jpg, so a later save overwrites the earlier file
     * in the album folder.
     */
    private static final String JPEG_FILE_PREFIX = "Certificate";
    private static final String JPEG_FILE_SUFFIX = ".jpg";

    private ImageView certificateImage;
    private TextView certificateName;
    private ProgressBar progressBar;
    private LoadingView loadingView;
    private LinearLayout shareSaveParent;
    private Button shareButton;
    private Button saveButton;
    private TextView congratulationsTitle;
    private TextView congratulationsText;
    private Button continueButton;
    /**
     * Set by populateData and read by the continue button to choose where to navigate.
     */
    private boolean isCompleted;
    /**
     * Raw downloaded image, kept for saving and for full decoding when sharing; null until a
     * download succeeds.
     */
    private byte[] certificateBytes;
    /**
     * Bitmap decoded to fit the image view; the share button does nothing while it is null.
     */
    private Bitmap certificateBitmap;
    /**
     * Left null outside one-app mode.
     */
    private Integer courseId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The course manager is expected to hold a course already, since its name is read without
        // a null check.
        setName(getApp().getCourseManager().getCourse().getName());
        if (getApp().isOneApp())
            courseId = getApp().getCourseManager().getCourseId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_certificate, container, false);

        certificateImage = view.findViewById(R.id.certificate_image);
        certificateName = view.findViewById(R.id.certificate_name);
        progressBar = view.findViewById(R.id.certificate_progress);
        loadingView = view.findViewById(R.id.loading_view);
        shareSaveParent = view.findViewById(R.id.certificate_buttons_container);
        shareButton = view.findViewById(R.id.certificate_share_button);
        saveButton = view.findViewById(R.id.certificate_save_button);
        congratulationsTitle = view.findViewById(R.id.congratulations_title);
        congratulationsText = view.findViewById(R.id.congratulations_text);
        continueButton = view.findViewById(R.id.certificate_continue_button);

        continueButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);
        // A retry repeats only the download; the layout chosen by populateData stays as it is.
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                loadCertificate();
            }
        });

        populateData();
        return view;
    }

    /**
     * Only a percent of exactly 100 counts as completed; for example, 99 keeps the progress bar at
     * 99 with the name shown and the share and save buttons gone. The placeholder is dimmed to
     * half alpha until a successful download replaces it and restores full alpha.
     */
    private void populateData() {
        ProgressManager progressManager = getApp().getProgressManager();
        int percent = progressManager.getPercent();
        isCompleted = percent == 100;
        UserManager userManager = getApp().getUserManager();

        if (userManager.isAuthenticated())
            certificateName.setText(userManager.getName());
        else
            certificateName.setText(R.string.certificate_user_name);

        progressBar.setProgress(percent);
        certificateImage.setAlpha(0.5f);
        certificateImage.setImageResource(R.drawable.certificate_placeholder);
        // The continue button is shown by default, and only the completed one-app case hides it.
        continueButton.setVisibility(View.VISIBLE);
        if (isCompleted) {
            // INVISIBLE rather than GONE keeps the space of these views in the layout.
            certificateName.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            shareSaveParent.setVisibility(View.VISIBLE);
            congratulationsTitle.setVisibility(View.VISIBLE);

            // In one-app mode the text names the course and the continue button is hidden.
            if (getApp().isOneApp()) {
                congratulationsText.setText(getString(R.string.completed_course_format, getApp().getCourseManager().getCourse().getName()));
                continueButton.setVisibility(View.GONE);
            } else
                congratulationsText.setText(R.string.completed_course_text);

            loadCertificate();
        } else {
            certificateName.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            shareSaveParent.setVisibility(View.GONE);
            congratulationsTitle.setVisibility(View.INVISIBLE);
            congratulationsText.setText(R.string.incomplete_course_text);
        }
    }

    /**
     * The loading view is set to mode 1 before the request. The callback returns early once the
     * fragment is no longer alive, sets mode 2 on failure so the retry listener can run, and on
     * success sets mode 0 and stores the bytes and the scaled bitmap.
     */
    private void loadCertificate() {
        loadingView.setMode(1);
        getApp().getWebService().request(BinaryResult.class, "DownloadCertificate", ParamMap.create().add("courseId", courseId), new Response.Listener<BinaryResult>() {
            @Override
            public void onResponse(BinaryResult response) {
                if (!isAlive())
                    return;
                if (!response.isSuccessful()) {
                    loadingView.setMode(2);
                    return;
                }

                loadingView.setMode(0);
                certificateBytes = response.getBody();
                // The decode uses the image view's current width and height; sharing decodes the
                // same bytes again with other arguments rather than reusing this bitmap.
                certificateBitmap = getApp().getImageManager().decodeImage(certificateBytes, certificateImage.getWidth(), certificateImage.getHeight(), true);
                certificateImage.setImageBitmap(certificateBitmap);
                certificateImage.setAlpha(1f);
            }
        });
    }

    /**
     * When permission is granted, the certificate is written and indexed. A null file means
     * getAlbumDir has already shown its toast, so no success message appears, and an IOException
     * gives a generic error toast. When permission is denied, a snackbar shows the rationale; if
     * the system did not show a rationale, the snackbar shows the denied text and offers an action
     * that opens the app's settings page.
     */
    private void saveCertificate() {
        getApp().getActivity().promptExternalStoragePermissions(new AppActivity.PermissionRequestCallback() {
            @Override
            public void onResponse(boolean isGranted, boolean isRationaleShown) {
                if (isGranted) {
                    try {
                        File f = createImageFile();
                        if (f != null) {
                            galleryAddPic(f);
                            Toast.makeText(getContext(), "Certificate saved to Gallery", Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        Toast.makeText(getContext(), R.string.unknown_error_title, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Both this check and the one in the action skip the UI when the fragment has
                    // no activity at the time the callback runs.
                    if (getActivity() != null) {
                        Snackbar snackbar = Snackbar.make(getView(), R.string.certificate_permission_rationale, Snackbar.LENGTH_LONG);
                        if (!isRationaleShown) {
                            snackbar.setText(R.string.certificate_permission_denied).setAction(R.string.permission_open_settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (getActivity() != null) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // The package URI points the settings screen at this app's
                                        // own details page.
                                        Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                        intent.setData(uri);
                                        startActivity(intent);
                                    }
                                }
                            });
                        }
                        snackbar.show();
                    }
                }
            }
        });
    }

    /**
     * Returns null without writing when there is no album directory. Otherwise it makes the file
     * if it is missing, and the stream overwrites any earlier content. The finally block closes
     * the stream even when the write throws, and the IOException then reaches saveCertificate.
     */
    private File createImageFile() throws IOException {
        File f = null;
        File albumDir = getAlbumDir();
        if (albumDir != null) {
            f = new File(albumDir, JPEG_FILE_PREFIX + JPEG_FILE_SUFFIX);
            if (!f.exists()) {
                f.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(f);

            try {
                fos.write(certificateBytes, 0, certificateBytes.length);
            } finally {
                fos.close();
            }
        }
        return f;
    }

    /**
     * The album folder takes the app's display name.
     */
    private String getAlbumName() {
        return getString(R.string.app_name);
    }

    /**
     * mkdirs() returns false when the directory already exists, so the exists() check separates
     * "already there" from a real failure. A failure shows a toast, and null is returned when
     * storage is not mounted or the directory cannot be made.
     */
    private File getAlbumDir() {
        File storageDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = getAlbumStorageDir(getAlbumName());
            if (storageDir != null && !storageDir.mkdirs() && !storageDir.exists()) {
                Toast.makeText(getContext(), R.string.unknown_error_title, Toast.LENGTH_SHORT).show();
                return null;
            }
        } else
            Toast.makeText(getContext(), R.string.unknown_error_title, Toast.LENGTH_SHORT).show();
        return storageDir;
    }

    /**
     * Broadcasts a media-scan request for the file so that gallery apps list the saved
     * certificate.
     */
    private void galleryAddPic(File f) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        getContext().sendBroadcast(mediaScanIntent);
    }

    public File getAlbumStorageDir(String albumName) {
        // On FROYO and later, the album is a subfolder of the shared Pictures directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), albumName);
        } else {
            return new File(Environment.getExternalStorageDirectory() + albumName);
        }
    }

    @Override
    public void onClick(View v) {
        // Share needs a decoded bitmap and save needs the raw bytes, so both do nothing until a
        // download succeeds. Continue opens SimilarFragment after completion and goes home
        // otherwise.
        switch (v.getId()) {
            case R.id.certificate_share_button:
                if (certificateBitmap != null) {
                    Bitmap bitmap = getApp().getImageManager().decodeImage(certificateBytes, 0, 0, false);
                    ShareDialog.share(bitmap);
                }
                break;
            case R.id.certificate_save_button:
                if (certificateBytes != null)
                    saveCertificate();
                break;
            case R.id.certificate_continue_button:
                if (isCompleted)
                    navigate(new SimilarFragment());
                else
                    navigateHome();
                break;
        }
    }

    @Override
    public Entry getEntry(Fragment currentFragment) {
        return new Entry(Collections.singletonList(""));
    }
}
