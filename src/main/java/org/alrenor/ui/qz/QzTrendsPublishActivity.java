/*
 * Lets the user write and publish a trend post to a class in one of three modes taken from the
 * "publish_type" extra: text only (0), pictures (1) or a single video (2). Pictures come from the
 * camera through a preview screen or from a gallery through the shared BXFileManager singleton,
 * and videos from the recorder or a media browser. Every pick goes into selectedFiles, and
 * pictures are also listed in imagePaths for the grid. On publish, uploadNextFile sends the files
 * one at a time, starting the next upload from each success and collecting server ids in
 * tempFileIds, and sendTrends then posts the text together with those ids. onDestroy clears this
 * state and resets the manager's selections and limits.
 */
package org.alrenor.ui.qz;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.UploadFileBean;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.file.LocaleFileGallery;
import org.alrenor.ui.file.LocaleMediaFileBrowser;
import org.alrenor.ui.im.chat.PictureSendPreview;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.LogUtils;

public class QzTrendsPublishActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String logTag = QzTrendsPublishActivity.class.getSimpleName();


    private BXProgressDialog progressDialog = null;
    public EditText contentEdit;
    public NoScrollGridView gridView;
    public GridAdapter gridAdapter;
    private TextView titleView;
    private TextView publishButton;

    private LinearLayout cameraLayout;
    private RelativeLayout videoLayout;
    private ImageView videoImage;
    private Uri videoUri;

    private ClazzBean clazzBean;

    /**
     * Request code for the photo preview screen. pictureType and videoType match the
     * "publish_type" values, and as constants they also serve as switch labels in onClick.
     */
    private final int previewRequestCode = 4;
    private final int pictureType = 1;
    private final int videoType = 2;

    /**
     * 0 means text only. This value decides which controls are shown, what validateInput checks
     * and whether sendTrends sends the collected ids.
     */
    private int publishType = 0;
    private Uri cameraUri;
    private List<String> imagePaths = new ArrayList<String>();
    private String referenceId = "";
    /**
     * A HashSet, so files upload in set iteration order rather than in the order they were picked,
     * and an equal BXFile is kept only once.
     */
    private Set<BXFile> selectedFiles = new HashSet<BXFile>();
    /**
     * Server ids of uploaded files joined by commas, e.g. "11,12".
     */
    private StringBuilder tempFileIds = new StringBuilder();
    /**
     * Queue drained by uploadNextFile; its size also drives the progress counter.
     */
    private List<BXFile> pendingFiles = new ArrayList<BXFile>();
    private BXFileManager fileManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qz_trends_publish);
        initViews();
    }

    private void initViews() {
        clazzBean = (ClazzBean) getIntent().getSerializableExtra("bean");
        publishType = getIntent().getIntExtra("publish_type", 0);

        // The manager is a singleton that outlives this screen, which is why onDestroy resets its
        // limits and lists.
        fileManager = BXFileManager.getInstance();
        fileManager.setLimits(9, 1024 * 1024 * 10);

        referenceId = getIntent().getStringExtra("referenceId");

        imagePaths.clear();
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.publish_trends);
        titleView.setTextSize(18);

        publishButton = (TextView) findViewById(R.id.right_cancel);
        publishButton.setVisibility(View.VISIBLE);
        publishButton.setText(R.string.publish);

        contentEdit = (EditText) findViewById(R.id.edt_text);
        gridView = (NoScrollGridView) findViewById(R.id.grid);
        gridAdapter = new GridAdapter(this, imagePaths);
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);

        cameraLayout = (LinearLayout) findViewById(R.id.llo_camera_image);
        videoImage = (ImageView) findViewById(R.id.video_img);
        videoLayout = (RelativeLayout) findViewById(R.id.rlo_video_image);

        // The camera and gallery row is hidden for text-only posts, the grid is shown only in
        // picture mode, and the video preview stays hidden until a video is chosen.
        if (publishType == 0) {
            cameraLayout.setVisibility(View.GONE);
        } else {
            cameraLayout.setVisibility(View.VISIBLE);
        }

        if (pictureType == publishType) {
            gridView.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.GONE);
        }

        videoLayout.setVisibility(View.GONE);


    }

    private void publishTrends() {

        // Invalid input has already shown a toast, and nothing is sent.
        if (validateInput()) {

            progressDialog = createProgressBar(this, getString(R.string.publishing_trends));
            progressDialog.setCanceledOnTouchOutside(false);

            // Files are copied into a queue, so selectedFiles stays whole if an upload fails and
            // the user publishes again.
            pendingFiles.clear();
            if (selectedFiles.size() > 0) {
                Iterator<BXFile> iterator = selectedFiles.iterator();

                while (iterator.hasNext()) {
                    BXFile bxFile = iterator.next();
                    pendingFiles.add(bxFile);
                }

                // Ids left over from an earlier attempt are dropped before the first upload.
                tempFileIds = new StringBuilder();
                uploadNextFile();
            } else {
                sendTrends();
            }

            // The requests run asynchronously, so this runs right after the first one is started.
            // In the text-only path sendTrends has already replaced progressDialog, so this call
            // targets its dialog.
            progressDialog.show();

        }

    }

    /**
     * Closes any upload dialog and opens its own, then posts the content to the class id of
     * clazzBean, which comes from the "bean" extra and must not be null.
     */
    private void sendTrends() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        progressDialog = createProgressBar(QzTrendsPublishActivity.this, getString(R.string.publish_trends));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        String contents = contentEdit.getText().toString();
        RequestParams params = new RequestParams();
        params.put("content", contents);
        // A text-only post sends an empty id list even if ids were collected.
        if (publishType == 0) {
            params.put("tempFileIds", "");
        } else {
            params.put("tempFileIds", tempFileIds.toString());
        }
        AsyncHttpHelper.postNewsfeeds(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                // Both outcomes empty tempFileIds; a failure keeps selectedFiles, so publishing
                // again uploads them anew. The caller receives result code 20 only on success.
                super.onSuccess(statusCode, headers, response);
                progressDialog.cancel();
                selectedFiles.clear();
                tempFileIds.setLength(0);
                Toast.makeText(getApplicationContext(), "发布成功！", Toast.LENGTH_LONG).show();
                setResult(20);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                tempFileIds.setLength(0);
                showErrorToast(response);
            }
        }, params, clazzBean.getClazzId());
    }

    /**
     * Expects at least one pending file and takes the head of the queue. Progress example: with 3
     * selected and 3 pending the message reads "1/3"; after one success leaves 2 pending, the next
     * call shows "2/3".
     */
    private void uploadNextFile() {

        progressDialog.setMessage((selectedFiles.size() - pendingFiles.size() + 1) + "/" + selectedFiles.size() + " " + getString(R.string.publish_trends));
        BXFile bf = pendingFiles.remove(0);
        RequestParams params = new RequestParams();
        File file = null;
        // A FileNotFoundException is only logged, and the request is still made.
        try {
            file = new File(bf.getFilePath());
            params.put("file", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            LogUtils.debug(logTag, Log.getStackTraceString(e));
        }

        AsyncHttpHelper.uploadFile(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int HttpStatus, Header[] headers, String response) {
                super.onSuccess(HttpStatus, headers, response);

                Gson gson = new Gson();
                // The response is parsed as a JSON array of UploadFileBean, and only the first
                // element's id is kept.
                List<UploadFileBean> list = gson.fromJson(response, new TypeToken<List<UploadFileBean>>() {
                }.getType());

                // A comma goes only between ids, never before the first one.
                if (tempFileIds.length() > 0) {
                    tempFileIds.append(",").append(list.get(0).getId());
                } else {
                    tempFileIds.append(list.get(0).getId());
                }

                // Each success starts the next upload, which keeps uploads strictly one at a time.
                // After the last one, the post itself is sent.
                if (pendingFiles.size() > 0) {
                    uploadNextFile();
                } else {
                    sendTrends();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                // A failure ends the chain, so files still in pendingFiles are not sent. Ids
                // gathered so far stay in tempFileIds until the next publishTrends resets them.
                super.onFailure(statusCode, headers, response, throwable);
                progressDialog.cancel();
                showErrorToast(response);
            }
        }, params);
    }


    /**
     * Returns true only when the mode's requirement is met: non-empty text for 0, at least one
     * image for 1 and a chosen video for 2. Picture and video posts need no text, and any other
     * type passes.
     */
    private boolean validateInput() {
        String contents = contentEdit.getText().toString();
        boolean boo = false;
        if (publishType == 0 && TextUtils.isEmpty(contents)) {
            Toast.makeText(this, R.string.contentNotNull, Toast.LENGTH_SHORT).show();
        } else if (publishType == 1 && (imagePaths == null || imagePaths.size() == 0)) {
            Toast.makeText(this, R.string.select_resource, Toast.LENGTH_SHORT).show();
        } else if (publishType == 2 && videoUri == null) {
            Toast.makeText(this, R.string.select_resource, Toast.LENGTH_SHORT).show();
        } else {
            boo = true;
        }

        return boo;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // right_cancel is the publish button set up in initViews.
            case R.id.right_cancel:
                publishTrends();
                break;
            case R.id.goback:
                finish();
                break;
            case R.id.camera:
                switch (publishType) {
                    case pictureType:
                        // The photo is written to cameraUri, and onActivityResult reads that field
                        // when request code 1 returns.
                        cameraUri = CameraUtils.createCameraImageUri();
                        Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                        startActivityForResult(imageIntent, 1);
                        break;

                    case videoType:
                        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        startActivityForResult(intent, 2);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.pic:

                switch (publishType) {
                    case pictureType:
                        // Passes 9 minus the images already in the grid, e.g. 5 when 4 are shown.
                        fileManager.setLimits(9 - imagePaths.size(), 0);
                        Intent galleryIntent = new Intent(this, LocaleFileGallery.class);
                        startActivityForResult(galleryIntent, 20);
                        break;

                    case videoType:
                        // In video mode imagePaths stays empty, so this passes 1. The old
                        // selection is cleared so that only the new pick is read when request code
                        // 203 returns.
                        fileManager.setLimits(1 - imagePaths.size(), 0);
                        fileManager.getSelectedFiles().clear();
                        Intent intent = new Intent(this, LocaleMediaFileBrowser.class);
                        intent.putExtra("title", getString(R.string.bxfile_video));
                        intent.setData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 203);
                        break;
                    default:
                        break;
                }
                break;
            case R.id.rlo_video_image:
                openVideoPreview();
                break;
            default:
                break;
        }
    }

    /**
     * videoUri must not be null. Its layout becomes visible only after a video is chosen, and it
     * is hidden again when the video is removed.
     */
    private void openVideoPreview() {
        Intent intent = new Intent(this, QzVideoActivity.class);
        intent.putExtra("videoUri", videoUri.toString());
        intent.putExtra("isDelete", true);
        startActivityForResult(intent, 204);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtils.verbose(getClass().getSimpleName(), "requestCode==" + requestCode + " resultCode==" + resultCode);

        // Request codes: 20 is the gallery, 1 the camera, 4 the photo preview, 2 the video
        // recorder, 203 the video browser, 201 the image viewer and 204 the video viewer. The
        // gallery and browser signal a pick with result code 2.
        if (20 == requestCode && 2 == resultCode) {
            // Picks move to the transferred list, are copied into this screen, and the transferred
            // list is then cleared so the next gallery return starts empty.
            fileManager.moveSelectedToTransferred();
            List<BXFile> urls = BXFileManager.getInstance().getTransferredFiles();
            LogUtils.verbose(getClass().getSimpleName(), "urls.size()===" + urls.size());
            LogUtils.verbose(getClass().getSimpleName(), "getFilesCnt===" + BXFileManager.getInstance().getSelectedCount());

            if (!urls.isEmpty()) {
                for (BXFile bxFile : urls) {
                    imagePaths.add("file://" + bxFile.getFilePath());
                    selectedFiles.add(bxFile);
                }
                gridAdapter.notifyDataSetChanged();
                fileManager.clearTransferred();
            }
        } else if (1 == requestCode && RESULT_OK == resultCode) {
            // The captured URI goes to the preview screen, which returns the chosen "filePath"
            // under request code 4.
            Intent intent = new Intent(this, PictureSendPreview.class);
            intent.setData(cameraUri);
            startActivityForResult(intent, previewRequestCode);
        } else if (requestCode == previewRequestCode && RESULT_OK == resultCode) {
            String filePath = data.getStringExtra("filePath");
            if (!TextUtils.isEmpty(filePath)) {
                imagePaths.add("file://" + filePath);
                selectedFiles.add(new BXFile.Builder(filePath).build());
            }

            gridAdapter.notifyDataSetChanged();
        } else if (requestCode == 2 && RESULT_OK == resultCode) {
            videoUri = data.getData();
            Bitmap bitmap = null;
            String filePath = null;
            // The MediaStore row gives the id for the thumbnail and the file path for upload.
            Cursor cursor = getContentResolver().query(videoUri, null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
                cursor.close();
            }

            if (bitmap != null) {
                videoLayout.setVisibility(View.VISIBLE);
                videoImage.setImageBitmap(bitmap);
                videoImage.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(filePath)) {
                // A new video replaces any earlier file, since one video is kept at a time.
                selectedFiles.clear();
                selectedFiles.add(new BXFile.Builder(filePath).build());
            }
        } else if (requestCode == 203 && 2 == resultCode) {
            Bitmap bitmap = null;
            List<BXFile> bxFiles = fileManager.getSelectedFiles();
            if (bxFiles != null && bxFiles.size() != 0) {
                Iterator<BXFile> iterator = bxFiles.iterator();
                if (iterator.hasNext()) {
                    BXFile bxFile = iterator.next();
                    String filePath = bxFile.getFilePath();

                    // Looks up the MediaStore id by file path so a thumbnail can be loaded.
                    Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA}, MediaStore.Video.VideoColumns.DATA + "=?", new String[]{bxFile.getFilePath()}, null);

                    if (cursor != null && cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
                        bitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
                        cursor.close();
                    }

                    if (bitmap != null) {
                        videoLayout.setVisibility(View.VISIBLE);
                        videoImage.setImageBitmap(bitmap);
                        videoImage.setVisibility(View.VISIBLE);
                    }

                    if (!TextUtils.isEmpty(filePath)) {
                        selectedFiles.clear();
                        selectedFiles.add(new BXFile.Builder(filePath).build());
                    }

                    // videoUri holds the file path parsed as a Uri, which satisfies validateInput
                    // and is passed to the video viewer.
                    videoUri = Uri.parse(filePath);

                }

                // Clears the manager's selection so the next browser visit starts empty.
                fileManager.getSelectedFiles().clear();
            }
        } else if (requestCode == 201) {
            if (resultCode == 200) {
                ArrayList<String> deletedImageList = data.getStringArrayListExtra("org.boxiao.IMAGE_DELETED");
                if (deletedImageList != null && deletedImageList.size() > 0) {
                    imagePaths.removeAll(deletedImageList);
                    List<BXFile> delFileList = new ArrayList<BXFile>();
                    for (BXFile file : selectedFiles) {
                        if (deletedImageList.contains("file://" + file.getFilePath())) {
                            delFileList.add(file);
                        }
                    }

                    if (delFileList.size() > 0) {
                        selectedFiles.removeAll(delFileList);
                    }
                    gridAdapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == 204) {
            // 205 is the result that QzVideoActivity sets when deletion is confirmed.
            if (resultCode == 205) {
                selectedFiles.clear();
                videoUri = null;
                videoLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View v, int pos, long arg3) {
        // 查看大图
        Intent i = new Intent(getApplicationContext(), BxGallery.class);
        // The cast holds because imagePaths is created as an ArrayList and never reassigned.
        i.putStringArrayListExtra("org.boxiao.IMAGES", (ArrayList<String>) imagePaths);
        i.putExtra("org.boxiao.IMAGE_POSITION", pos);
        i.putExtra("org.boxiao.IMAGE_SIZE", getResources().getDimensionPixelSize(R.dimen.view_80dp));
        i.putExtra("org.boxiao.IMAGE_IS_DELETE", true);
        startActivityForResult(i, 201);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        tempFileIds.setLength(0);
        videoUri = null;
        selectedFiles.clear();
        pendingFiles.clear();
        // Resets the shared manager so later screens do not see this screen's picks or limits.
        fileManager.clearSelected();
        fileManager.clearTransferred();
        fileManager.resetLimits();
    }

}
