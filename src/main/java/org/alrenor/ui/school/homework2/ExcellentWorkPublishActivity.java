/*
 * Lets the user mark a piece of work as excellent for the class passed in as the "bean" extra. The
 * form collects a name, a reason, a subject, a score standard and a student, plus at most nine
 * attachments. Pictures, other files and recorded audio live in the pictures and otherFiles lists
 * from RecordActivty, and refreshAttachments rebuilds attachPaths, the upload queue and both
 * adapters from them after each change. The subject, student and standard come back through
 * onActivityResult from pickers started with request codes 50, 60 and 911. Publishing validates
 * the form, uploads the files one at a time while collecting the ids the server returns, then
 * posts the work with those ids and finishes with result 107.
 */
package org.alrenor.ui.school.homework2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.HomeworkStandard;
import org.alrenor.model.UploadFileBean;
import org.alrenor.model.server.SubjectData;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.ui.account.SelectItem;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.SingleButtonDialog;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.file.LocaleFileGallery;
import org.alrenor.ui.file.LocaleFileMain;
import org.alrenor.ui.im.chat.PictureSendPreview;
import org.alrenor.ui.school.homework.RecordActivty;
import org.alrenor.ui.school.homework.RecordController;
import org.alrenor.ui.school.homework.adapter.GridAdapter;
import org.alrenor.ui.school.homework.adapter.NoScrollListAdapter;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.LogUtils;

public class ExcellentWorkPublishActivity extends RecordActivty implements View.OnClickListener {
    @InjectView(R.id.title)
    TextView title;
    @InjectView(R.id.right_cancel)
    TextView right_cancel;
    @InjectView(R.id.name)
    EditText name;
    @InjectView(R.id.content)
    EditText content;
    @InjectView(R.id.rll_subject)
    LinearLayout rll_subject;
    @InjectView(R.id.rll_appraise)
    LinearLayout rll_appraise;
    @InjectView(R.id.rll_student)
    LinearLayout rll_student;
    @InjectView(R.id.subject)
    TextView subject;
    @InjectView(R.id.appraise)
    TextView appraise;
    @InjectView(R.id.student)
    TextView student;
    @InjectView(R.id.grid)
    NoScrollGridView grid;
    @InjectView(R.id.listview_noscroll)
    NoScrollListView listview_noscroll;
    /**
     * Tag used when logging a file that could not be added to an upload request.
     */
    String tag = this.getClass().getSimpleName();
    /**
     * Request codes for the camera and its preview step. The other pickers use the literals 10,
     * 50, 60 and 911.
     */
    private final int previewRequestCode = 4;
    private final int cameraRequestCode = 1;
    private BxApplication app;
    /**
     * Where the camera app writes the photo. It is kept between starting the camera and
     * onActivityResult, which passes it on to the preview screen.
     */
    private Uri cameraImageUri;
    /**
     * Filled by chooseSubject from the server reply. onActivityResult indexes it with the position
     * that SelectItem returns.
     */
    private List<SubjectData> subjects;
    String studentName;
    /**
     * studentId is sent to the server as toUserId. studentName is only shown in the student field.
     */
    String studentId;
    /**
     * The class from the "bean" extra. Its id goes with the subject lookup and the publish
     * request, and the object itself is forwarded to the standard and student pickers.
     */
    ClazzBean clazz;
    /**
     * Paths still to upload. refreshAttachments refills this from attachPaths, and uploadNextFile takes paths
     * from the front.
     */
    List<String> pendingUploads = new ArrayList<String>();
    /**
     * Comma-separated ids of the uploaded files, in upload order. For example, ids 12 and then 15
     * give "12,15". It is reset each time publish is pressed.
     */
    StringBuilder attachmentIds = new StringBuilder();
    /**
     * Set from the standard picker's result. submitWork sends its name and score.
     */
    HomeworkStandard standard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.excellentwork_publish);
        // Must come after setContentView so the views can be found, and before initViews, which
        // uses them.
        ButterKnife.inject(this);
        // The caller must supply a ClazzBean under "bean", because chooseSubject and submitWork
        // read its id.
        clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
        initViews();
    }

    private void initViews() {
        title.setText("发布优秀作业");
        // The header's right button serves as the publish button, and onClick handles it by the id
        // right_cancel.
        right_cancel.setText("发布");
        right_cancel.setVisibility(View.VISIBLE);

        grid.setOnItemClickListener(gridItemClickListener);
        listview_noscroll.setOnItemClickListener(listItemClickListener);
        app = BxApplication.getInstance();
        // recordController is created here, before initRecordViews from RecordActivty runs.
        recordController = new RecordController(this);
        initRecordViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_cancel:
                // validateInput shows its own dialog when a field is empty, so nothing else
                // happens here in that case.
                if (validateInput()) {
                    progressDialog = new BXProgressDialog(this, "正在上传...");
                    progressDialog.show();
                    // Start with an empty id list and a queue copied fresh from attachPaths. A
                    // second press after a failed upload then sends every attachment again and
                    // keeps no ids from the earlier attempt.
                    attachmentIds = new StringBuilder();
                    pendingUploads.clear();
                    for (String s : attachPaths) {
                        pendingUploads.add(s);
                    }
                    uploadNextFile();
                }
                break;
            case R.id.goback:
                finish();
                break;
            case R.id.att_camera:
                // Each add-attachment button refuses once nine paths are attached, and the toast
                // fills "9" into the homework_att_size string.
                if (attachPaths.size() >= 9) {
                    Toast.makeText(ExcellentWorkPublishActivity.this, String.format(getString(R.string.homework_att_size), "9"), Toast.LENGTH_LONG).show();
                    return;
                }
                // The camera writes the full-size image to this uri, and the result arrives with
                // request code 1.
                cameraImageUri = CameraUtils.createCameraImageUri();
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        cameraImageUri);
                startActivityForResult(cameraIntent, cameraRequestCode);
                break;
            case R.id.att_record:
                if (attachPaths.size() >= 9) {
                    Toast.makeText(ExcellentWorkPublishActivity.this, String.format(getString(R.string.homework_att_size), "9"), Toast.LENGTH_LONG).show();
                    return;
                }
                break;
            case R.id.att_file:
                if (attachPaths.size() >= 9) {
                    Toast.makeText(ExcellentWorkPublishActivity.this, String.format(getString(R.string.homework_att_size), "9"), Toast.LENGTH_LONG).show();
                    return;
                }
                // The picker may select at most the remaining slots, for example 9 - 6 = 3 when
                // six are attached.
                BXFileManager.getInstance().setLimits(9 - attachPaths.size(), 0L);
                Intent newFileIntent = new Intent(this, LocaleFileMain.class);
                // The file browser and the gallery both use request code 10. onActivityResult
                // reads their picks from BXFileManager, not from the result intent.
                this.startActivityForResult(newFileIntent, 10);
                break;
            case R.id.att_img:
                if (attachPaths.size() >= 9) {
                    Toast.makeText(ExcellentWorkPublishActivity.this, String.format(getString(R.string.homework_att_size), "9"), Toast.LENGTH_LONG).show();
                    return;
                }
                BXFileManager.getInstance().setLimits(9 - attachPaths.size(), 0L);
                Intent imgFileIntent = new Intent(this, LocaleFileGallery.class);
                this.startActivityForResult(imgFileIntent, 10);
                break;
            case R.id.rll_subject:
                chooseSubject();
                break;
            case R.id.rll_appraise:
                // Opens the score standard picker, which answers with result 912 and a
                // HomeworkStandard.
                Intent intent = new Intent(this, HomeworkStandardActivity2.class);
                intent.putExtra("bean", clazz);
                startActivityForResult(intent, 911);
                break;
            case R.id.rll_student:
                chooseStudent();
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 with result 2 is the return from either the file browser or the gallery.
        if (10 == requestCode
                && 2 == resultCode) {
            List<BXFile> files = BXFileManager.getInstance().getSelectedFiles();
            for (BXFile bxFile : files) {
                // Reading stops at the first null entry, so any files listed after it are not
                // added.
                if (bxFile == null)
                    break;
                // Images go to pictures and show in the grid. Every other file goes to otherFiles
                // and shows in the list.
                if (isImageFile(bxFile.getFilePath())) {
                    pictures.add(bxFile.getFilePath());
                } else {
                    otherFiles.add(bxFile.getFilePath());
                }
            }
            // Clearing the shared selection keeps these picks from being added again when the next
            // picker returns.
            BXFileManager.getInstance().clearSelected();
            refreshAttachments();
        } else if (cameraRequestCode == requestCode
                && Activity.RESULT_OK == resultCode) {
            // The photo is not attached yet. It goes to PictureSendPreview first, and only a path
            // that comes back under request code 4 is added.
            Intent intent = new Intent(this, PictureSendPreview.class);
            intent.setData(cameraImageUri);
            startActivityForResult(intent, previewRequestCode);
        } else if (requestCode == previewRequestCode
                && Activity.RESULT_OK == resultCode) {
            String filePath = data
                    .getStringExtra("filePath");
            // An empty path adds nothing, but the attachments are rebuilt anyway.
            if (!TextUtils.isEmpty(filePath)) {
                pictures.add(filePath);
            }
            refreshAttachments();
        } else if (requestCode == 50 && 15 == resultCode) {
            // pos indexes subjects in the same order as the names passed to SelectItem. The
            // subject id is kept as the view's tag for submitWork.
            int pos = data.getIntExtra("pos", 0);
            subject.setText(subjects.get(pos).subjectName);
            subject.setTag(subjects.get(pos).subjectId);
        } else if (requestCode == 60 && resultCode == 916) {
            studentName = data.getStringExtra("fullName");
            studentId = data.getStringExtra("userId");
            student.setText(studentName);
        } else if (requestCode == 911 && resultCode == 912) {
            // The appraise field shows the standard's score, so choosing a standard is what fills
            // the field that validateInput checks for a score.
            standard = (HomeworkStandard) data.getSerializableExtra("homework_standard");
            appraise.setText(standard.getScore());
        }
    }


    @Override
    public void onAudioRecorded(BXFile data) {
        // Recorded audio goes into otherFiles, so it appears in the list and is uploaded after the
        // pictures.
        otherFiles.add(data.getFilePath());
        refreshAttachments();
    }

    // Rebuilds the attachment lists, the upload queue and both adapters.
    @Override
    public void refreshAttachments() {
        // Pictures come first and other files after them, so uploads run in that order and
        // attachmentIds follows it.
        attachPaths.clear();
        for (String s : pictures) {
            attachPaths.add(s);
        }
        for (String s : otherFiles) {
            attachPaths.add(s);
        }
        // The queue is refilled on every change, so it matches attachPaths until a publish starts
        // taking paths from it.
        pendingUploads.clear();
        for (String s : attachPaths) {
            pendingUploads.add(s);
        }
        // New adapters are built over the current lists each time, instead of notifying the old
        // ones.
        gridAdapter = new GridAdapter(this, pictures);
        grid.setAdapter(gridAdapter);
        listAdapter = new NoScrollListAdapter(this, otherFiles);
        listview_noscroll.setAdapter(listAdapter);
    }

    AdapterView.OnItemClickListener gridItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                                long id) {
            // Removing from pictures is what matters, since refreshAttachments rebuilds attachPaths from
            // pictures and otherFiles.
            String pic = pictures.remove(pos);
            attachPaths.remove(pic);
            refreshAttachments();
        }
    };

    AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos,
                                long id) {
            // Works like the grid handler, but for the file list. pos indexes otherFiles directly.
            String other = otherFiles.remove(pos);
            attachPaths.remove(other);
            refreshAttachments();
        }
    };

    // Uploads the queued files one by one, then publishes the work.
    private void uploadNextFile() {
        // When nothing is queued, the work is published with an empty attachment string.
        if (pendingUploads != null && pendingUploads.size() > 0) {
            // Shows the 1-based number of the file being sent. With 3 attachments and 3 queued
            // this gives 3 - 3 + 1 = 1, so it reads "1/3", and "2/3" once the first file has been
            // taken.
            progressDialog.setMessage(attachPaths.size() - pendingUploads.size() + 1
                    + "/" + attachPaths.size() + " 正在上传...");
            // Taking paths from the front keeps the upload order equal to the order of
            // attachPaths.
            String url = pendingUploads.remove(0);
            RequestParams params = new RequestParams();
            try {
                File file = new File(url);
                params.put("file", file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                LogUtils.debug(tag, Log.getStackTraceString(e));
            }
            AsyncHttpHelper.uploadFile(new BxTextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String s) {
                    super.onSuccess(statusCode, headers, s);
                    // The reply is a JSON list, and only the id of its first entry is kept.
                    List<UploadFileBean> bean = new Gson().fromJson(s,
                            new TypeToken<List<UploadFileBean>>() {
                            }.getType());
                    // A comma goes before every id except the first.
                    if (attachmentIds.length() > 0) {
                        attachmentIds.append(",").append(bean.get(0).getId());
                    } else {
                        attachmentIds.append(bean.get(0).getId());
                    }
                    // The next upload starts only after this one succeeds, so files go up one at a
                    // time and their ids stay in order.
                    if (pendingUploads.size() > 0) {
                        uploadNextFile();
                    } else {
                        submitWork();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                    super.onFailure(i, headers, s, throwable);
                    // On failure the chain stops with the remaining paths still queued. The next
                    // publish press rebuilds the queue from attachPaths.
                    progressDialog.cancel();
                    showErrorToast(s);
                }
            }, params);
        } else {
            submitWork();
        }
    }

    /**
     * Sends the form fields and the collected upload ids. On success it returns result 107 to the
     * caller and closes the screen.
     */
    private void submitWork() {
        progressDialog.setMessage("正在发布...");
        RequestParams requestParams = new RequestParams();
        requestParams.put("title", name.getText().toString());
        // The tag is set only when a subject is chosen. validateInput has already checked that
        // the subject text is not empty.
        requestParams.put("subjectId", subject.getTag().toString());
        // "standard" and "score" come from the chosen standard, "reason" from the content field,
        // and "toUserId" from the chosen student.
        requestParams.put("standard", standard.getName());
        requestParams.put("score", standard.getScore());
        requestParams.put("attachment", attachmentIds.toString());
        requestParams.put("reason", content.getText().toString());
        requestParams.put("toUserId", studentId);
        AsyncHttpHelper.postHomeworkExcellents(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                super.onSuccess(i, headers, s);
                progressDialog.cancel();
                setResult(107);
                finish();
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);
                progressDialog.cancel();
                showErrorToast(s);
            }
        }, requestParams, clazz.getClazzId());
    }

    /**
     * Fetches the class's subjects again on every press, stores them in subjects, and opens
     * SelectItem with their names under request code 50.
     */
    private void chooseSubject() {
        final BXProgressDialog bar = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        bar.show();
        AsyncHttpHelper.getClassSubjects(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, String s) {
                super.onSuccess(i, headers, s);
                bar.cancel();
                subjects = new Gson().fromJson(s, new TypeToken<List<SubjectData>>() {
                }.getType());
                // The names keep the same order as subjects, so the position SelectItem returns
                // maps back to the matching subject.
                String[] subs = new String[subjects.size()];
                for (int j = 0; j < subjects.size(); j++) {
                    subs[j] = subjects.get(j).subjectName;
                }
                Intent intent = new Intent(ExcellentWorkPublishActivity.this.getContext(),
                        SelectItem.class);
                intent.putExtra("datas", subs);
                startActivityForResult(intent, 50);
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);
                bar.cancel();
                showErrorToast(s);
            }
        }, null, clazz.getClazzId());
    }

    /**
     * Opens the class member picker, whose result with code 916 carries fullName and userId.
     * roleInClazz is passed as the string "4".
     */
    private void chooseStudent() {
        Intent intent = new Intent(this, HomeworkUserActivity2.class);
        intent.putExtra("bean", clazz);
        intent.putExtra("roleInClazz", "4");
        this.startActivityForResult(intent, 60);
    }

    /**
     * Checks the fields in a fixed order and shows a dialog only for the first empty one, so a
     * press shows at most one dialog. Attachments are not required.
     */
    boolean validateInput() {
        boolean flag = true;
        if (TextUtils.isEmpty(name.getText().toString())) {
            flag = false;
            SingleButtonDialog dlg = new SingleButtonDialog(this, "作业名称不能为空!", -1, null, null);
            dlg.show();
        } else if (TextUtils.isEmpty(subject.getText().toString())) {
            flag = false;
            SingleButtonDialog dlg = new SingleButtonDialog(this, "学科不能为空!", -1, null, null);
            dlg.show();
        } else if (TextUtils.isEmpty(appraise.getText().toString())) {
            flag = false;
            SingleButtonDialog dlg = new SingleButtonDialog(this, "评分不能为空!", -1, null, null);
            dlg.show();
        } else if (TextUtils.isEmpty(content.getText().toString())) {
            flag = false;
            SingleButtonDialog dlg = new SingleButtonDialog(this, "推荐理由不能为空!", -1, null, null);
            dlg.show();
        } else if (TextUtils.isEmpty(student.getText().toString())) {
            flag = false;
            SingleButtonDialog dlg = new SingleButtonDialog(this, "谁的作业不能为空!", -1, null, null);
            dlg.show();
        }
        return flag;
    }
}
