/*
 * Lets the user write a homework answer with text, pictures, other files and audio recordings,
 * then returns it to the calling screen as a HomeworkPublishAnswerModel. Attachments go into the
 * inherited pictures and otherFiles lists, and refreshAttachments merges them into attachPaths and
 * rebuilds both adapters. Each picker first gets a file limit from the shared BXFileManager, which
 * finish resets. Camera shots go through a preview screen before being added. Submitting packs the
 * text, attachments and chosen show time into a new model and ends with result code 20.
 */
package org.alrenor.ui.school.homework;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.alrenor.R;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.file.LocaleFileGallery;
import org.alrenor.ui.file.LocaleFileMain;
import org.alrenor.ui.im.chat.PictureSendPreview;
import org.alrenor.ui.school.homework.adapter.GridAdapter;
import org.alrenor.ui.school.homework.adapter.NoScrollListAdapter;
import org.alrenor.ui.school.homework.model.HomeworkPublishAnswerModel;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.LogUtils;

public class HomeworkPublishAnswer extends RecordActivty implements View.OnClickListener {

    private TextView titleView;
    RadioButton radioShowOne,radioShowTwo;
    private EditText contentEdit;
    private Uri cameraUri;
    /**
     * Request code for the preview screen opened after a camera shot; a RESULT_OK from it carries
     * the saved path.
     */
    private final int previewRequestCode = 4;
    private final int captureRequestCode = 1;
    HomeworkPublishAnswerModel answerModel;
    /**
     * Which show-time option is chosen: 1 for the first radio, 2 for the second; it defaults to 1
     * when no answer is passed in.
     */
    long showTime=1;
    private TextView labelShowOne,labelShowTwo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_answer);
        // The recorder controller is created before initViews, because initViews calls
        // initRecordViews at its end.
        recordController = new RecordController(this);
        initViews();

    }


    private void initViews(){
        // Caps the shared file manager at 9 selections; the attach buttons later lower this to the
        // free slots.
        BXFileManager.getInstance().setLimits(9, 0L);
        titleView = (TextView) findViewById(R.id.title);
        radioShowOne = (RadioButton)findViewById(R.id.radio_1);
        radioShowTwo = (RadioButton)findViewById(R.id.radio_2);
        labelShowOne = (TextView)findViewById(R.id.tv_radio_1);
        labelShowTwo = (TextView)findViewById(R.id.tv_radio_2);
        labelShowOne.setOnClickListener(this);
        labelShowTwo.setOnClickListener(this);
        TextView right_cancel = (TextView) findViewById(R.id.right_cancel);
        right_cancel.setOnClickListener(this);
        right_cancel.setVisibility(View.VISIBLE);
        right_cancel.setText(getString(R.string.sure));
        contentEdit = (EditText) findViewById(R.id.homework_content);
        contentEdit.setHint(getString(R.string.homework_answer));
        titleView.setText(R.string.homework_answer);
        gridView = (NoScrollGridView) findViewById(R.id.grid);
        // An answer passed in under "answer" pre-fills the screen so it can be edited.
        answerModel = (HomeworkPublishAnswerModel)getIntent().getSerializableExtra("answer");
        if(answerModel!=null){
            if(answerModel.getContent()!=null){
                contentEdit.setText(answerModel.getContent());
            }
            // Stored paths go straight into attachPaths and the grid only; pictures and otherFiles
            // stay as they are, and refreshAttachments rebuilds attachPaths from those two lists
            // alone.
            if(answerModel.getFiles()!=null){
                String []f = answerModel.getFiles();
                for(int i=0;i<f.length;i++){
                    attachPaths.add(f[i]);
                }
                gridAdapter = new GridAdapter(this,attachPaths);
                gridView.setAdapter(gridAdapter);
            }
            showTime = answerModel.getAnswerShowTime();
            // Any stored value other than 1 checks the second radio.
            if(showTime==1)
                radioShowOne.setChecked(true);
            else
                radioShowTwo.setChecked(true);
        }
        gridView.setOnItemClickListener(pictureClickListener);
        listView = (NoScrollListView) findViewById(R.id.listview_noscroll);
        listView.setOnItemClickListener(otherFileClickListener);
        initRecordViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.right_cancel:
                submitAnswer();
                break;
            case R.id.goback:
                finish();
                break;
            case R.id.att_camera:
                // Each attach action checks the same cap of 9 against attachPaths and shows a
                // toast instead once it is full.
                if (attachPaths.size() >= 9) {
                    Toast.makeText(this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
                } else {
                    // The output Uri is kept in a field because the capture result does not return
                    // it; onActivityResult hands it to the preview screen.
                    cameraUri = CameraUtils.createCameraImageUri();
                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    startActivityForResult(intentCamera, captureRequestCode);
                }
                break;
            case R.id.att_file:

                if (attachPaths.size() >= 9) {
                    Toast.makeText(this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
                } else {
                    // Limits the picker to the free slots, e.g. 3 attached gives a limit of 6.
                    BXFileManager.getInstance().setLimits(9-attachPaths.size(), 0L);
                    Intent intentSelect = new Intent(this, LocaleFileMain.class);
                    // Both the file browser and the gallery use request code 10, so their results
                    // are handled by one branch.
                    startActivityForResult(intentSelect, 10);
                }
                break;
            case R.id.att_img:
                if (attachPaths.size() >= 9) {
                    Toast.makeText(this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
                } else {
                    BXFileManager.getInstance().setLimits(9-attachPaths.size(), 0L);
                    Intent intent = new Intent(this, LocaleFileGallery.class);
                    startActivityForResult(intent, 10);
                }
                break;
            // The text labels next to the radios set both the check state and showTime.
            case R.id.tv_radio_1:
                radioShowOne.setChecked(true);
                showTime=1;
                break;
            case R.id.tv_radio_2:
                radioShowTwo.setChecked(true);
                showTime=2;
                break;
            case R.id.record:
                // The recorder button here only checks the cap.
                if (attachPaths.size() >= 9) {
                    Toast.makeText(this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void submitAnswer(){
        String content = contentEdit.getText().toString();
        // Rejects the answer only when the text and the attachment list are both empty; either one
        // alone is enough.
        if(TextUtils.isEmpty(content)&&attachPaths.size()==0){
            showToast("答案内容或附件不能都为空!");
        }else{
            // A new model is built on each submit, so fields of a passed-in answer that are not
            // set here are not carried over.
            answerModel = new HomeworkPublishAnswerModel();
            answerModel.setContent(content);
            if(attachPaths.size()>0) {
                String[] att= new String[attachPaths.size()];
                for(int i=0;i<attachPaths.size();i++){
                    att[i] = attachPaths.get(i);
                }
                answerModel.setFiles(att);
            }
            answerModel.setAnswerShowTime(showTime);
            Intent i = new Intent();
            i.putExtra("answer",answerModel);
            // Result code 20 with the model under "answer" is what the caller receives.
            setResult(20, i);
            finish();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.verbose(HomeworkPublishAnswer.class.getSimpleName(), "requestCode==" + requestCode + " resultCode==" + resultCode);
        // Result code 2 from either picker means files were chosen; they are read from the shared
        // manager, not from the Intent.
        if (10 == requestCode && 2 == resultCode) {
            List<BXFile> files = BXFileManager.getInstance().getSelectedFiles();
            for (BXFile f : files) {
                // The loop stops at the first null entry and skips any that follow.
                if (f == null) {
                    break;
                }
                if (isImageFile(f.getFilePath()))
                    pictures.add(f.getFilePath());
                else
                    otherFiles.add(f.getFilePath());
            }
            // Clears the shared selection so the next picker starts empty.
            BXFileManager.getInstance().clearSelected();
            refreshAttachments();
        } else if (captureRequestCode== requestCode && Activity.RESULT_OK == resultCode) {
            Intent intent = new Intent(this, PictureSendPreview.class);
            intent.setData(cameraUri);
            startActivityForResult(intent, previewRequestCode);
        } else if (requestCode == previewRequestCode && Activity.RESULT_OK == resultCode) {
            // The preview returns the final path under "filePath"; an empty path adds nothing, but
            // the views are still rebuilt.
            String filePath = data.getStringExtra("filePath");
            if (!TextUtils.isEmpty(filePath)) {
                pictures.add(filePath);
            }
            refreshAttachments();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Restores the file manager's default limits after the 9-item limit set in initViews.
        BXFileManager.getInstance().resetLimits();
    }

    @Override
    public void refreshAttachments() {
        // attachPaths is rebuilt with pictures first, then other files, so its size is the count
        // checked against the cap of 9.
        attachPaths.clear();
        for(String s:pictures){
            attachPaths.add(s);
        }
        for(String 	o:otherFiles){
            attachPaths.add(o);
        }
        // New adapters are made on each refresh: pictures feed the grid and other files feed the
        // list.
        gridAdapter = new GridAdapter(this, pictures);
        gridView.setAdapter(gridAdapter);
        listAdapter = new NoScrollListAdapter(this, otherFiles);
        listView.setAdapter(listAdapter);
    }

    @Override
    public void onAudioRecorded(BXFile file) {
        // Recordings count as other files and show in the list.
        otherFiles.add(file.getFilePath());
        refreshAttachments();
    }

}
