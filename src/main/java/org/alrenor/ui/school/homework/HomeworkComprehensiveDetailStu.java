/*
 * Shows a student the comprehensive assessment of one homework. onCreate reads the
 * HomeworkListModel passed as the "model" extra and inflates a list header, then loadData fetches
 * the assessment on a background thread. The parsed HomeworkComprehensiveModel is stored in a
 * field, and the handler, running on the UI thread, calls showDetail to fill the header with
 * assessment text and attachments and the list with done-homework entries. Attachment buttons add
 * local paths to attachPaths, up to nine, through the file gallery or through the
 * camera-then-preview chain in onActivityResult. finish clears the file manager limits that
 * initViews sets.
 */
package org.alrenor.ui.school.homework;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BXFileManager;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.file.LocaleFileGallery;
import org.alrenor.ui.im.chat.PictureSendPreview;
import org.alrenor.ui.school.homework.adapter.GridAdapter;
import org.alrenor.ui.school.homework.adapter.HomeworkComprehensiveAdapter;
import org.alrenor.ui.school.homework.adapter.NoScrollListAdapter;
import org.alrenor.ui.school.homework.model.DoneHomeworkListModel;
import org.alrenor.ui.school.homework.model.HomeworkComprehensiveModel;
import org.alrenor.ui.school.homework.model.HomeworkListModel;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;
import org.alrenor.utils.CameraUtils;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.MIMEUtils;
import org.json.JSONObject;

/**
 * The activity is both the click listener for the header and attachment controls and the owner of
 * the handler that brings load results back to the UI thread.
 */
public class HomeworkComprehensiveDetailStu extends RecordActivty implements
        View.OnClickListener {


    private HomeworkListModel homeworkModel;
    private HomeworkComprehensiveModel comprehensiveModel;

    private TextView titleView;
    View headerView;
    private EditText contentEdit;
    RadioGroup radioGroup;
    RadioButton radioButton;
    TextView radioLabel;
    ListView listView3;

    /**
     * Starts empty so the adapter built in showDetail always gets a list, even when no model was
     * loaded; a loaded model's list replaces it.
     */
    List<DoneHomeworkListModel> doneHomeworkList = new ArrayList<DoneHomeworkListModel>();//已做作业

    BXProgressDialog progressDialog3;
    /**
     * Request codes are 1 for the camera, 4 for the preview that follows it, and the literal 10
     * for the local file gallery; onActivityResult tells the three flows apart by these values.
     */
    private final int previewRequestCode = 4;
    /**
     * Kept between starting the camera and receiving its result, since the capture intent writes
     * the photo to this URI and onActivityResult then hands the same URI to the preview.
     */
    private Uri cameraUri;
    private final int cameraRequestCode = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_comprehensive_detail);
        recordController = new RecordController(this);
        initViews();
        // loadData reads homeworkModel on a background thread, so initViews must run first to take
        // it from the intent.
        loadData();
    }

    private void initViews(){


        // Caps picker selection at nine files, matching the nine-attachment checks in onClick;
        // finish resets these limits.
        BXFileManager.getInstance().setLimits(9, 0L);

        Intent intent = getIntent();

        homeworkModel = (HomeworkListModel)intent.getSerializableExtra("model");

        titleView = (TextView)findViewById(R.id.title);
        titleView.setText(getString(R.string.homework_detail_btn4));

        listView3 = (ListView)findViewById(R.id.listview);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent, so it only appears once showDetail adds it as a list header.
        headerView = inflater.inflate(R.layout.homework_comprehensive_detail_header, null);


        initRecordViews();
    }

    /**
     * 显示详情信息
     */
    private void showDetail() {
        // Removing first keeps the header from being added twice if showDetail runs again.
        listView3.removeHeaderView(headerView);

        contentEdit = (EditText)headerView.findViewById(R.id.edt_content);
        radioGroup   = (RadioGroup)headerView.findViewById(R.id.radioGroup1);
        radioButton = (RadioButton)headerView.findViewById(R.id.radio_1);
        radioLabel = (TextView)headerView.findViewById(R.id.tv_radio_1);
        radioLabel.setOnClickListener(this);
        radioButton.setVisibility(View.GONE);
        radioLabel.setVisibility(View.GONE);

        gridView = (NoScrollGridView) headerView.findViewById(R.id.grid);
        listView = (NoScrollListView)headerView.findViewById(R.id.listview_noscroll);

        // Both branches hide the radio group and lock the text. A null or non-assessed model gets
        // the placeholder text, but the next block overwrites it with the assessment content
        // whenever the model exists.
        if (null == comprehensiveModel || !comprehensiveModel.isAssessment()) {
            contentEdit.setEnabled(false);
            radioGroup.setVisibility(View.GONE);
            contentEdit.setText(R.string.homework_detail_btn4_null);
        }else {
            radioGroup.setVisibility(View.GONE);
            contentEdit.setEnabled(false);
        }

        if (null != comprehensiveModel) {
            contentEdit.setText(comprehensiveModel.getAssessmentContent());
        }

        // Attachments are only laid out when the model has a non-empty fileUrl; otherwise the grid
        // and list keep the visibility the layout gives them.
        if (null != comprehensiveModel && !TextUtils.isEmpty(comprehensiveModel.getFileUrl())) {

            final ArrayList<String> others = new ArrayList<String>();
            final ArrayList<String> pics_pre = new ArrayList<String>();
            final ArrayList<String> pics_view = new ArrayList<String>();
            //截取附件链接
            String[] urls = comprehensiveModel.getFileUrl().split(";");
            // Each ';'-separated entry is sorted by MIMEUtils: images go into two lists filled in
            // step (thumbnail URL and gallery URL at the same index), and every other entry goes
            // into the plain list.
            for (int i = 0; i < urls.length; i++) {

                if (MIMEUtils.getInstance().isImage(urls[i])) {

                    String url = urls[i];

                    // The part before any '?' (or the whole URL) gets a suffix:
                    // "x/a.jpg?t=1" gives "x/a.jpg.pre" for the thumbnail and "x/a.jpg.view" for
                    // the gallery.
                    int queryStart = url.indexOf("?");
                    String url_base = queryStart >= 0 ? url.substring(0, queryStart) : url;
                    String url_pre = url_base;
                    url_pre += ".pre";
                    String url_view = url_base;
                    url_view += ".view";

                    pics_view.add(url_view);
                    pics_pre.add(url_pre);
                }else {
                    others.add(urls[i]);
                }
            }

            if (pics_pre.size() > 0) {
                gridView.setVisibility(View.VISIBLE);
                gridView.setAdapter(new GridAdapter(this, pics_pre));
            } else {
                gridView.setVisibility(View.GONE);
            }
            if (others.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                listView.setAdapter(new NoScrollListAdapter(this, others));
            } else {
                listView.setVisibility(View.GONE);
            }

            // The gallery receives the .view URLs; the tapped position is a valid index there
            // because pics_view and pics_pre were filled in the same order.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {
                    Intent intent = new Intent(HomeworkComprehensiveDetailStu.this, BxGallery.class);
                    intent.putExtra("org.boxiao.IMAGES", pics_view);
                    intent.putExtra("org.boxiao.IMAGE_POSITION", position);
                    intent.putExtra("org.boxiao.IMAGE_SIZE", getResources().getDimensionPixelSize(R.dimen.view_80dp));
                    startActivity(intent);

                }});

        }
        // The header is added before setAdapter, which ListView requires on older Android
        // versions.
        listView3.addHeaderView(headerView);
        // With no model, the list stays the initial empty one.
        if(comprehensiveModel!=null)
            doneHomeworkList = comprehensiveModel.getDoneHomeworkList();
        listView3.setAdapter(new HomeworkComprehensiveAdapter(this, doneHomeworkList));
    }

    @Override
    public void onClick(View view){
        switch (view.getId()) {
            case R.id.goback:
                finish();
                break;

        // The photo is not attached directly: a successful capture starts PictureSendPreview, and
        // only the path the preview returns is added.
        case R.id.att_camera:
            // Once nine or more attachments exist, each add button shows the limit toast and
            // stops.
            if (attachPaths.size() >= 9) {
                Toast.makeText(HomeworkComprehensiveDetailStu.this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
                break;
            }
            cameraUri = CameraUtils.createCameraImageUri();
            Intent intent1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent1.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            startActivityForResult(intent1, cameraRequestCode);
            break;
        case R.id.att_file:
            if (attachPaths.size() >= 9) {
                Toast.makeText(HomeworkComprehensiveDetailStu.this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
                break;
            }
            BXFileManager.getInstance().setLimits(9 - attachPaths.size(), 0L);
            showToast("暂不支持！");
            break;
        case R.id.att_img:
            if (attachPaths.size() >= 9) {
                Toast.makeText(HomeworkComprehensiveDetailStu.this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
                break;
            }
            // The picker may add only the remaining slots: with 3 already attached it is limited
            // to 6, so the total cannot pass nine.
            BXFileManager.getInstance().setLimits(9 - attachPaths.size(), 0L);
            Intent photo_intent = new Intent(this, LocaleFileGallery.class);
            startActivityForResult(photo_intent, 10);
            break;
            case R.id.tv_radio_1:
                // Tapping the label flips the radio button's checked state.
                if (radioButton.isChecked()) {
                    radioButton.setChecked(false);
                }else {
                    radioButton.setChecked(true);
                }
                break;
            case R.id.record:
                if (attachPaths.size() >= 9) {
                    Toast.makeText(HomeworkComprehensiveDetailStu.this, String.format(getString(R.string.homework_att_size), 9), Toast.LENGTH_LONG).show();
                }
                break;

        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.verbose(HomeworkSubmit.class.getSimpleName(), "requestCode==" + requestCode + " resultCode==" + resultCode);
        // Result code 2 is treated as a finished gallery pick. The selection is copied into
        // attachPaths and then cleared from the shared BXFileManager, so the same files are not
        // added again next time.
        if (10 == requestCode && 2 == resultCode) {
            List<BXFile> files = BXFileManager.getInstance().getSelectedFiles();
            for (BXFile bxFile : files) {
                attachPaths.add(bxFile.getFilePath());
            }
            BXFileManager.getInstance().clearSelected();
            refreshAttachments();
        } else if (cameraRequestCode == requestCode && -1 == resultCode) {
            Intent intent = new Intent(this,PictureSendPreview.class);
            intent.setData(cameraUri);
            startActivityForResult(intent,previewRequestCode);
        }else if (requestCode == previewRequestCode && -1 == resultCode){
            // Only a non-empty path is added, but the grid is refreshed in either case.
            String filePath = data.getStringExtra("filePath");
            if (!TextUtils.isEmpty(filePath)){
                attachPaths.add(filePath);
            }
            refreshAttachments();
        }

    }
    @Override
    public void finish() {
        super.finish();
        // Undoes the nine-file cap from initViews so that other screens using the shared
        // BXFileManager start with default limits.
        BXFileManager.getInstance().resetLimits();
    }

    /**
     * 刷新附件图片列表
     */
    @Override
    public void refreshAttachments() {
        // A new adapter over attachPaths is built on each refresh instead of notifying the old
        // one.
        gridAdapter = new GridAdapter(this, attachPaths);
        gridView.setAdapter(gridAdapter);
    }


    /**
     * Created on the main thread when the activity is constructed, so handleMessage runs on the UI
     * thread. Every message cancels the progress dialog; only what == 0 (a successful load) shows
     * the detail, while -1 just closes the dialog.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            progressDialog3.cancel();

            switch (msg.what) {
                case 0:
                    showDetail();
                    break;
            }
        }

    };

    /**
     * 获取数据
     */
    private void loadData(){
        // The dialog must exist before the background task starts, since both the task and the
        // handler cancel it.
        progressDialog3 = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        progressDialog3.show();
        mApp.runOnBackground(new Runnable() {
            @Override
            public void run() {

                String result = mApp.getControllerNet().getPublicAndAssessment(HomeworkComprehensiveDetailStu.this, homeworkModel.getHomeworkId());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cancelled as soon as the request returns and before parsing, so the
                        // dialog closes even when parsing then throws.
                        progressDialog3.cancel();
                    }
                });
                try {
                    JSONObject result_jso = new JSONObject(result);
                    // Success needs "status" to be present and true and "data" to be a non-empty
                    // string. Anything else takes the error branch, and a parse exception only
                    // prints its trace.
                    if (result_jso.has("status") && result_jso.getBoolean("status") && !TextUtils.isEmpty(result_jso.getString("data"))) {
                            //返回数据
                            comprehensiveModel = (HomeworkComprehensiveModel) JsonTools.jsonToObj(result_jso.getString("data"), HomeworkComprehensiveModel.class);
                            handler.sendEmptyMessage(0);
                    } else {
                        handler.sendEmptyMessage(-1);
                        ErrorMessageManager.handleErrorWithDialog(HomeworkComprehensiveDetailStu.this, result_jso);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog3.cancel();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onAudioRecorded(BXFile data) {
        // The recorded file's path goes into otherFiles, then the attachment grid is rebuilt.
        otherFiles.add(data.getFilePath());
        refreshAttachments();
    }


}
