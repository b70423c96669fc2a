/*
 * Shows one homework assignment to a student together with that student's own answer. The homework
 * arrives as a serialized "model" extra. initViews fills the fixed fields and sorts the
 * attachments. loadAnswer then fetches the answer on a background thread, stores it in answerModel
 * and posts a message to handler, which closes the progress dialog on the main thread and calls
 * showAnswer. The state read from the model picks both the status label and the screen that
 * openReplyScreen opens. A result code of 20 from that screen is passed back to the caller and
 * also closes this one.
 */
package org.alrenor.ui.school.homework;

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
import org.alrenor.ui.common.BXProgressDialog;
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

public class HomeworkDetailStudent extends BaseActivity implements View.OnClickListener {
    private HomeworkListModel homeworkModel;
    private TextView titleText;
    private BXProgressDialog progressDialog;

    TextView statusText;
    private NoScrollListView otherFilesList;
    /**
     * Written on the background thread in loadAnswer and read by showAnswer only after the handler
     * message arrives on the main thread; null means there is no answer to show.
     */
    private AnswerModel answerModel;
    /**
     * Copied from homeworkModel in initViews: 0 opens the submit screen, 1 to 3 open the review
     * screen, and any other value makes the reply row do nothing.
     */
    private int state = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.homework_detail_student);

        // Order matters: initViews reads the "model" extra into homeworkModel, and loadAnswer
        // needs its homework id for the request.
        initViews();
        loadAnswer();
    }

    private void initViews() {
        Intent intent = getIntent();
        // Every later use of homeworkModel reads from this extra, so the caller must pass a
        // HomeworkListModel under "model".
        homeworkModel = (HomeworkListModel) intent.getSerializableExtra("model");
        titleText = findViewById(R.id.title);

        // The first icon slot becomes the refresh action, which onClick maps to loadAnswer; the
        // second slot is INVISIBLE rather than GONE, so it still keeps its space in the title bar.
        ImageView right_1 = findViewById(R.id.right_1);
        right_1.setVisibility(View.VISIBLE);
        right_1.setImageResource(R.drawable.icon_refurbish);

        ImageView right_2 = findViewById(R.id.right_2);
        right_2.setVisibility(View.INVISIBLE);
        titleText.setText(getString(R.string.homework_datainfo));

        TextView tv_author = findViewById(R.id.tv_author);
        TextView tv_time = findViewById(R.id.tv_time);
        TextView tv_subject = findViewById(R.id.tv_subject);
        TextView tv_content = findViewById(R.id.tv_content);
        TextView tv_start_time = findViewById(R.id.tv_start_time);
        TextView tv_end_time = findViewById(R.id.tv_end_time);
        final NoScrollGridView grid = findViewById(R.id.grid);
        otherFilesList = findViewById(R.id.listview_noscroll);
        otherFilesList.setOnItemClickListener(itemClickListener);

        tv_author.setText(homeworkModel.getTeacherName());
        // The number is shown followed by the localized minute unit, so a cost time of 30 gives
        // "30" plus that unit.
        tv_time.setText(homeworkModel.getCostTime() + getString(R.string.homework_minute));
        // If the model has no course or the course name is empty, the subject view keeps the text
        // from the layout.
        if (homeworkModel.getCircleCourse() != null && !TextUtils.isEmpty(homeworkModel.getCircleCourse().getCourseName())) {
            tv_subject.setText(homeworkModel.getCircleCourse().getCourseName());
        }
        tv_content.setText(homeworkModel.getContent());
        tv_start_time.setText(TimeUtils.formatRelativeTime(homeworkModel.getCrtTime()));
        tv_end_time.setText(TimeUtils.formatDateMinute(homeworkModel.getLastestFinish()));
        final ArrayList<String> pics = new ArrayList<>();
        ArrayList<String> others = new ArrayList<>();
        // Attachments come as one semicolon-separated string, and each URL goes to the image grid
        // if MIMEUtils accepts it as an image, otherwise to the file list. For "a.jpg;notes.pdf"
        // there are two entries; a trailing ";" adds none, because split drops trailing empty
        // strings. When the string is empty, neither view's visibility is set and the grid gets no
        // click listener.
        if (!TextUtils.isEmpty(homeworkModel.getFileUrl())) {
            String[] urls = homeworkModel.getFileUrl().split(";");
            for (int i = 0; i < urls.length; i++) {
                if (MIMEUtils.getInstance().isImage(urls[i])) {
                    pics.add(urls[i]);
                } else {
                    others.add(urls[i]);
                }
            }
            if (pics.size() > 0) {
                grid.setVisibility(View.VISIBLE);
                grid.setAdapter(new GridAdapter(this, pics));
            } else {
                grid.setVisibility(View.GONE);
            }
            if (others.size() > 0) {
                otherFilesList.setVisibility(View.VISIBLE);
                otherFilesList.setAdapter(new NoScrollListAdapter(this, others));
            } else {
                otherFilesList.setVisibility(View.GONE);
            }
            // pics is final, so every tap opens the gallery on this same list; the tapped position
            // is the starting image, and the size extra passes the 80dp dimension converted to
            // pixels.
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    Intent i = new Intent(HomeworkDetailStudent.this, BxGallery.class);
                    i.putExtra("org.boxiao.IMAGES", pics);
                    i.putExtra("org.boxiao.IMAGE_POSITION", pos);
                    i.putExtra("org.boxiao.IMAGE_SIZE", getResources().getDimensionPixelSize(R.dimen.view_80dp));
                    HomeworkDetailStudent.this.startActivity(i);
                }
            });
        }
        statusText = findViewById(R.id.tv_deteil1);
        // The state is kept for openReplyScreen. States 2 and 3 share one label, and other
        // values leave the text as the layout defines it.
        state = homeworkModel.getState();
        switch (state) {
            case 0:
                statusText.setText(getString(R.string.homework_reply));
                break;
            case 1:
                statusText.setText(getString(R.string.homework_reply2));
                break;
            case 2:
            case 3:
                statusText.setText(getString(R.string.homework_reply_approve));
                break;
        }
    }

    /**
     * Called only from handler, so it runs on the main thread. It looks up its views on each call
     * and hides the whole answer block when answerModel is null, which happens when the server
     * returned empty data.
     */
    private void showAnswer() {
        View llo_answer = findViewById(R.id.llo_answer);
        TextView tv_answer_content = findViewById(R.id.tv_answer_content);
        TextView tv_show_time = findViewById(R.id.tv_show_time);
        final NoScrollGridView grid2 = findViewById(R.id.grid2);
        final NoScrollListView listview_noscroll2 = findViewById(R.id.listview_noscroll2);

        if (answerModel == null) {
            llo_answer.setVisibility(View.GONE);
        } else {
            llo_answer.setVisibility(View.VISIBLE);
            tv_answer_content.setText(answerModel.getContent() == null ? "" : answerModel.getContent());
            // A show type of 2 selects one label, and every other value selects the alternative.
            if (answerModel.getShowType() == 2) {
                tv_show_time.setText(getString(R.string.homework_radio_2));
            } else {
                tv_show_time.setText(getString(R.string.homework_show_time2));
            }

            final ArrayList<String> pics = new ArrayList<>();
            ArrayList<String> others = new ArrayList<>();
            // The answer's attachments are split the same way as the homework's: images go to
            // grid2 and all other files go to the second list.
            if (!TextUtils.isEmpty(answerModel.getFileUrl())) {
                String[] urls = answerModel.getFileUrl().split(";");
                for (int i = 0; i < urls.length; i++) {
                    if (MIMEUtils.getInstance().isImage(urls[i])) {
                        pics.add(urls[i]);
                    } else {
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
                grid2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        Intent i = new Intent(HomeworkDetailStudent.this, BxGallery.class);
                        i.putExtra("org.boxiao.IMAGES", pics);
                        i.putExtra("org.boxiao.IMAGE_POSITION", pos);
                        i.putExtra("org.boxiao.IMAGE_SIZE", getResources().getDimensionPixelSize(R.dimen.view_80dp));
                        HomeworkDetailStudent.this.startActivity(i);
                    }
                });
            }
        }
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

        }
    };

    /**
     * The clicked view's id picks the action; the discussion and comprehensive-detail screens
     * receive the whole homework model under "model", while the reply row's target depends on
     * state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_1:
                loadAnswer();
                break;
            case R.id.goback:
                finish();
                break;
            case R.id.llo_detail1: // 回复或评阅
                openReplyScreen();
                break;
            case R.id.llo_detail4:// 讨论板
                Intent i = new Intent(this, HomeworkDiscussList.class);
                i.putExtra("model", homeworkModel);
                startActivity(i);
                break;
            case R.id.llo_detail5:// 综合详情
                Intent i2 = new Intent(this, HomeworkComprehensiveDetailStu.class);
                i2.putExtra("model", homeworkModel);
                startActivity(i2);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 25 marks screens started by openReplyScreen. When one of them returns 20,
        // this screen reports 20 to its own caller and finishes, so the completed reply also
        // closes the detail view.
        if (requestCode == 25 && resultCode == 20) {
            setResult(20);
            finish();
        }
    }

    /**
     * 根据对应的状态或跳转相应的回复作业，评阅作业等
     */
    private void openReplyScreen() {
        switch (state) {
            case 0: // 提交回复
                Intent i = new Intent(HomeworkDetailStudent.this, HomeworkSubmit.class);
                // The submit screen needs only the homework id, while the review screen below
                // receives the full model.
                i.putExtra("homeworkId", homeworkModel.getHomeworkId());
                startActivityForResult(i, 25);
                break;
            case 1:
            case 2:
            case 3:
                Intent i2 = new Intent(HomeworkDetailStudent.this, HomeworkStudentApprove.class);
                i2.putExtra("model", homeworkModel);
                startActivityForResult(i2, 25);
                break;
        }
    }

    /**
     * Called from onCreate and from the refresh icon. Each call creates and shows a new progress
     * dialog. Inside the try, each outcome cancels it: a failed status cancels it through
     * runOnUiThread, while success and exceptions cancel it through handler.
     */
    private void loadAnswer() {
        progressDialog = createProgressBar(this, getString(R.string.tip_getting_data));
        progressDialog.show();

        mApp.runOnBackground(new Runnable() {

            @Override
            public void run() {
                // Blocking network call made off the main thread; it needs homeworkModel, which
                // initViews has already set. A malformed result makes the JSONObject constructor
                // throw, and the catch below handles that.
                String result = mApp.getControllerNet().getAnswer(HomeworkDetailStudent.this,
                        homeworkModel.getHomeworkId());
                try {
                    JSONObject jso_result = new JSONObject(result);
                    // Success needs "status" to be present and true; if it is missing or false,
                    // the dialog is closed and the error handler receives the whole response
                    // object.
                    if (jso_result.has("status") && jso_result.getBoolean("status")) {
                        // An empty "data" clears answerModel, so showAnswer hides the answer
                        // section instead of showing an earlier answer.
                        if (!TextUtils.isEmpty(jso_result.getString("data"))) {
                            answerModel = (AnswerModel) JsonTools.jsonToObj(
                                    jso_result.getString("data"),
                                    AnswerModel.class);
                        } else {
                            answerModel = null;
                        }
                        handler.sendEmptyMessage(2);
                    } else {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                progressDialog.cancel();
                            }
                        });
                        ErrorMessageManager.handleErrorWithDialog(
                                HomeworkDetailStudent.this, jso_result);
                    }
                } catch (Exception e) {
                    LogUtils4Exception.logException(HomeworkSubmit.class.getSimpleName(), e);
                    // Message 0 only closes the dialog, and the answer section keeps whatever it
                    // last showed.
                    handler.sendEmptyMessage(0);
                }
            }
        });
    }

    /**
     * Built with the no-argument constructor while the activity is created, so it binds to the
     * main Looper and handleMessage runs on the UI thread. It cancels the dialog for any message
     * but calls showAnswer only when what is 2.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.cancel();
            switch (msg.what) {
                case 2:
                    showAnswer();
                    break;
                default:
                    break;
            }
        }
    };
}
