/*
 * Shows one released homework and its answer. initViews fills the header fields and the attachment
 * grid and list straight from the HomeworkListModel passed as the "model" extra. loadAnswer then
 * requests the answer on a background thread, stores the parsed AnswerModel in a field, and
 * messages the UI-thread handler, which calls showAnswer. showAnswer hides the answer area when
 * there is no answer, or fills its text, show-time hint and attachments. The delete buttons open a
 * confirmation whose OK runs deleteReleasedHomework in the background and, on success, returns
 * result code 20 and closes; other rows open the submit lists, the discussion or the comprehensive
 * screen with the same model.
 */
package org.alrenor.ui.school.homework;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.school.homework.adapter.GridAdapter;
import org.alrenor.ui.school.homework.adapter.NoScrollListAdapter;
import org.alrenor.ui.school.homework.model.AnswerModel;
import org.alrenor.ui.school.homework.model.HomeworkListModel;
import org.alrenor.ui.school.homework.view.NoScrollGridView;
import org.alrenor.ui.school.homework.view.NoScrollListView;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.MIMEUtils;
import org.alrenor.utils.TimeUtils;
import org.json.JSONObject;

public class HomeworkDetail  extends BaseActivity implements View.OnClickListener{

    private HomeworkListModel homeworkModel;
    private TextView titleView;
    /**
     * Shared by the answer load and the delete request; the handler cancels whichever dialog was
     * assigned last.
     */
    private Dialog progressDialog;
    private AnswerModel answerModel;//模型
    /**
     * Kept in a field so the OK callback, which is built before the dialog exists, can reach the
     * dialog when it is clicked.
     */
    private AlertDialog deleteDialog;//对话框
    private NoScrollListView attachmentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_detail2);
        // Must run before loadAnswer, which reads homeworkModel on a background thread.
        initViews();
        loadAnswer();
    }

    private void initViews(){
        Intent intent = getIntent();

        // Every later step uses this model, including the background request in loadAnswer.
        homeworkModel = (HomeworkListModel) intent.getSerializableExtra("model");
        titleView = (TextView) findViewById(R.id.title);
        ImageView right_1 = (ImageView)findViewById(R.id.right_1);
        // right_1 is the visible delete button. right_2 is set INVISIBLE, so although onClick also
        // handles it, it receives no taps while hidden.
        right_1.setVisibility(View.VISIBLE);
        right_1.setImageResource(R.drawable.selector_homework_delete);//作业删除

        ImageView right_2 = (ImageView)findViewById(R.id.right_2);
        right_2.setVisibility(View.INVISIBLE);
        right_2.setImageResource(R.drawable.icon_delete_red_nor);
        titleView.setText(getString(R.string.homework_datainfo));
        TextView tv_author = (TextView)findViewById(R.id.tv_author);//作者
        TextView tv_time = (TextView)findViewById(R.id.tv_time);//用时
        TextView tv_subject = (TextView)findViewById(R.id.tv_subject);//科目名称
        TextView tv_content = (TextView)findViewById(R.id.tv_content);//内容
        TextView tv_start_time = (TextView)findViewById(R.id.tv_start_time);//开始时间
        TextView tv_end_time = (TextView)findViewById(R.id.tv_end_time);//结束时间
        NoScrollGridView grid = (NoScrollGridView)findViewById(R.id.grid);
        attachmentList = (NoScrollListView)findViewById(R.id.listview_noscroll);
        attachmentList.setOnItemClickListener(itemClickListener);
        //赋值
        tv_author.setText(homeworkModel.getTeacherName());
        // Cost time is shown as the number followed by the minute unit string; for example, 30
        // becomes "30" plus that string.
        tv_time.setText(homeworkModel.getCostTime() + getString(R.string.homework_minute));
        // The subject label keeps its layout text when the course or its name is missing.
        if (null != homeworkModel.getCircleCourse() && !TextUtils.isEmpty(homeworkModel.getCircleCourse().getCourseName())) {
            tv_subject.setText(homeworkModel.getCircleCourse().getCourseName());
        }
        tv_content.setText(homeworkModel.getContent());
        // The creation time is shown relative to now, and the latest finish time as an absolute
        // date with minutes.
        tv_start_time.setText(TimeUtils.formatRelativeTime(homeworkModel.getCrtTime()));
        tv_end_time.setText(TimeUtils.formatDateMinute(homeworkModel.getLastestFinish()));
        final ArrayList<String> others = new ArrayList<String>();
        final ArrayList<String> pics_pre = new ArrayList<String>();
        //附件链接的截取
        if (!TextUtils.isEmpty(homeworkModel.getFileUrl())) {
            String[] urls = homeworkModel.getFileUrl().split(";");
            for (int i = 0; i < urls.length; i++) {

                if (MIMEUtils.getInstance().isImage(urls[i])) {
                    pics_pre.add(urls[i]);
                }else {
                    others.add(urls[i]);
                }
            }
            if (pics_pre.size() > 0) {
                grid.setVisibility(View.VISIBLE);
                grid.setAdapter(new GridAdapter(this, pics_pre));
            } else {
                grid.setVisibility(View.GONE);
            }
            if (others.size() > 0) {
                attachmentList.setVisibility(View.VISIBLE);
                attachmentList.setAdapter(new NoScrollListAdapter(this, others));
            } else {
                attachmentList.setVisibility(View.GONE);
            }

            //点击图片打开图库查看
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {
                    Intent intent = new Intent(HomeworkDetail.this, BxGallery.class);
                    // The gallery position lines up with the tapped grid cell because both use
                    // pics_pre.
                    intent.putExtra("org.boxiao.IMAGES", pics_pre);
                    intent.putExtra("org.boxiao.IMAGE_POSITION", position);
                    intent.putExtra("org.boxiao.IMAGE_SIZE", getResources().getDimensionPixelSize(R.dimen.view_80dp));
                    startActivity(intent);

                }});

        }


    }
    /**
     * 获取数据成功
     */
    private void showAnswer(){
        View llo_answer = findViewById(R.id.llo_answer);//答案区域
        TextView tv_answer_content = (TextView)findViewById(R.id.tv_answer_content);//答案内容
        TextView tv_show_time = (TextView)findViewById(R.id.tv_show_time);//显示提示
        NoScrollGridView grid2 = (NoScrollGridView)findViewById(R.id.grid2);//答案图片
        NoScrollListView listview_noscroll2 = (NoScrollListView)findViewById(R.id.listview_noscroll2);//附件
        // answerModel is null when the server returned empty data, and in that case the whole
        // answer area is hidden.
        if (null == answerModel) {
            //无答案
            llo_answer.setVisibility(View.GONE);
        }else {
            //有答案
            llo_answer.setVisibility(View.VISIBLE);
            // A null content shows an empty string.
            tv_answer_content.setText(answerModel.getContent() == null ? "" : answerModel.getContent());
            // showType 2 selects one hint string; every other value shows the other hint.
            if (answerModel.getShowType() == 2) {
                tv_show_time.setText(getString(R.string.homework_radio_2));
            }else {
                tv_show_time.setText(getString(R.string.homework_show_time2));
            }
            final ArrayList<String> others = new ArrayList<String>();
            final ArrayList<String> pics = new ArrayList<String>();
            // Answer attachments are split on ';' as in initViews: images go to grid2 and the rest
            // go to the list.
            if (!TextUtils.isEmpty(answerModel.getFileUrl())) {
                String[] urls = answerModel.getFileUrl().split(";");
                for (int i = 0; i < urls.length; i++) {

                    if (MIMEUtils.getInstance().isImage(urls[i])) {
                        pics.add(urls[i]);
                    }else {
                        others.add(urls[i]);
                    }
                }
                if (pics.size() > 0) {
                    grid2.setVisibility(View.VISIBLE);
                    grid2.setAdapter(new GridAdapter(this, pics));
                } else {
                    grid2.setVisibility(View.GONE);
                }
                if (others.size() > 0) {
                    listview_noscroll2.setVisibility(View.VISIBLE);
                    listview_noscroll2.setAdapter(new NoScrollListAdapter(this, others));
                } else {
                    listview_noscroll2.setVisibility(View.GONE);
                }

                //点击图片打开图库查看
                grid2.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        Intent intent = new Intent(HomeworkDetail.this, BxGallery.class);
                        intent.putExtra("org.boxiao.IMAGES", pics);
                        intent.putExtra("org.boxiao.IMAGE_POSITION", position);
                        intent.putExtra("org.boxiao.IMAGE_SIZE", getResources().getDimensionPixelSize(R.dimen.view_80dp));
                        startActivity(intent);
                    }
                });
            }
        }

    }
    /**
     * 附件列表的点击事件（空实现）
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
        }
    };

    /**
     * 各个控件的点击事件
     */
    @Override
    public void onClick(View view){
        // Both delete buttons open the same confirmation. The first two detail rows open
        // HomeworkSubmitList with status 1 or 2 and the same model.
        switch (view.getId()) {
            case R.id.right_1:
                showDeleteDialog();
                break;
            case R.id.goback:
                finish();
                break;
            case R.id.right_2:
                showDeleteDialog();
                break;
            case R.id.llo_detail1:
                Intent i = new Intent(this,HomeworkSubmitList.class);
                i.putExtra("model", homeworkModel);
                i.putExtra("status", 1);
                startActivity(i);
                break;
            case R.id.llo_detail2:
                Intent intent = new Intent(this,HomeworkSubmitList.class);
                intent.putExtra("model", homeworkModel);
                intent.putExtra("status", 2);
                startActivity(intent);
                break;
            case R.id.llo_detail3:
                //讨论区
                Intent intent3 = new Intent(this,HomeworkDiscussList.class);
                intent3.putExtra("model", homeworkModel);
                startActivity(intent3);
                break;
            case R.id.llo_detail4:
                //综合
                Intent intent4 = new Intent(this,HomeworkComprehensiveDetail.class);
                intent4.putExtra("model", homeworkModel);
                startActivity(intent4);
                break;
        }
    }

    /**
     * 删除回家作业
     */
    private void showDeleteDialog() {
        // Nothing is deleted until OK is pressed; the negative button has no listener, so it only
        // closes the dialog.
        deleteDialog = new AlertDialog.Builder(this)
                .setTitle("确认")
                .setMessage(R.string.homework_delete)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteDialog.cancel();
                        progressDialog = createProgressBar(HomeworkDetail.this, getString(R.string.deleting));
                        progressDialog.show();

                        mApp.runOnBackground(new Runnable() {
                            @Override
                            public void run() {
                                // The delete request runs off the UI thread, and the progress
                                // dialog is closed on the UI thread as soon as the request
                                // returns, whatever the outcome.
                                String result = mApp.getControllerNet().deleteReleasedHomework(HomeworkDetail.this, homeworkModel.getHomeworkId());

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressDialog.cancel();
                                    }
                                });

                                try {
                                    JSONObject jso_result = new JSONObject(result);
                                    // Only a true status counts as success. A toast then shows,
                                    // result code 20 tells the caller the homework is gone, and
                                    // the screen finishes, all on the UI thread.
                                    if (jso_result.has("status") && jso_result.getBoolean("status")) {

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showToast(R.string.homework_delete_ok);
                                                setResult(20);//回传成功
                                                finish();
                                            }
                                        });


                                    } else {
                                        // On failure the screen stays open and the error is shown;
                                        // a response that is not valid JSON is only logged.
                                        ErrorMessageManager.handleErrorWithDialog(HomeworkDetail.this, jso_result);
                                    }
                                } catch (Exception e) {
                                    LogUtils4Exception.logException(HomeworkDetail.class.getSimpleName(), e);
                                }
                            }
                        });
                    }
                }).setNegativeButton(android.R.string.cancel, null).create();
        deleteDialog.show();
    }


    /**
     * 数据获取完成后显示答案
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every message cancels the current progress dialog. Only what == 2 shows the answer;
            // 0, sent after a parse failure, just closes the dialog.
            progressDialog.cancel();
            switch(msg.what){
                case 2:
                    showAnswer();
                    break;
            }
        }

    };
    /**
     * Fetches the answer for homeworkModel, so initViews must have run first.
     */
    private void loadAnswer(){
        // Assigned before the task starts, so the handler and the error branch cancel this dialog.
        progressDialog = createProgressBar(HomeworkDetail.this, getString(R.string.tip_getting_data));
        progressDialog.show();
        mApp.runOnBackground(new Runnable() {
            @Override
            public void run() {
                String result = mApp.getControllerNet().getAnswer(HomeworkDetail.this, homeworkModel.getHomeworkId());

                try {
                    JSONObject jso_result = new JSONObject(result);
                    if (jso_result.has("status") && jso_result.getBoolean("status")) {

                        // A true status with empty data means there is no answer: answerModel
                        // becomes null, which clears any earlier value.
                        if (!TextUtils.isEmpty(jso_result.getString("data"))) {
                            //存在对象
                            answerModel = (AnswerModel) JsonTools.jsonToObj(jso_result.getString("data"), AnswerModel.class);
                        }else {
                            answerModel = null;
                        }
                        // answerModel is set before the message is sent, so showAnswer sees
                        // it.
                        handler.sendEmptyMessage(2);
                    } else {
                        // No message goes to the handler in this branch, so the dialog is closed
                        // directly.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.cancel();
                            }
                        });
                        ErrorMessageManager.handleErrorWithDialog(HomeworkDetail.this, jso_result);
                    }
                } catch (Exception e) {
                    LogUtils4Exception.logException(HomeworkSubmit.class.getSimpleName(), e);
                    // Message 0 matches no case in the handler, so it only closes the progress
                    // dialog.
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

}
