/*
 * Bottom-aligned, full-width dialog offering to take a photo, pick one from the gallery, or
 * cancel. Each button closes the dialog first. The two photo choices then start an activity whose
 * result reaches the owning activity's onActivityResult, with request code 101 for the camera and
 * 102 for the gallery.
 */
package org.alrenor.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import org.alrenor.R;
import org.alrenor.utils.Utils;

public class PhotoChooserDialog extends Dialog implements View.OnClickListener {
    private Activity activity;
    private Uri imageUri;

    public PhotoChooserDialog(Activity context, Uri fileUri) {
        super(context);
        this.activity = context;
        this.imageUri = fileUri;
        // requestFeature must run before setContentView, so the window is set up first.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        getWindow().setGravity(Gravity.BOTTOM);
        View view = LayoutInflater.from(context).inflate(R.layout.popup_avatar_dialog, null, true);
        Button take_photo = (Button) view.findViewById(R.id.take_photo_btn);
        Button local_photo = (Button) view.findViewById(R.id.local_photo_btn);
        Button cancel = (Button) view.findViewById(R.id.cancel_btn);
        take_photo.setOnClickListener(this);
        local_photo.setOnClickListener(this);
        cancel.setOnClickListener(this);
        this.setContentView(view);
        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        // Width is set after setContentView so the dialog spans the screen.
        lp.width = Utils.getScreenWidth(context);
        getWindow().setAttributes(lp);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void onClick(View v) {
        // The dialog closes on every button, before any activity starts.
        this.cancel();
        switch (v.getId()) {
            case R.id.take_photo_btn:
                takePhoto();
                break;
            case R.id.local_photo_btn:
                pickFromGallery();
                break;
            default:
                break;
        }
    }

    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Wrapped in a chooser so the user picks the gallery app; the chosen image's Uri comes
        // back in the result data.
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.select_img)), 102);
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 启动相机
        // With EXTRA_OUTPUT the camera writes the image to imageUri, so the caller reads it there.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        activity.startActivityForResult(intent, 101);// activitie回调
    }


}
