/*
 * Shows one notice of a class and lets users reply to it, read who has read or replied, or delete
 * it. onCreate reads the class bean and notice id from the intent, builds the views, then calls
 * loadNotice. A successful load parses the notice, fills the list header through showNotice and
 * then chains loadReplies, which refills the shared replies list behind the row adapter. Sending
 * or deleting a reply adjusts the reply counter locally and reloads replies. Deleting the notice
 * sets result 300 and finishes, and a result of 300 for request 200 triggers a full reload.
 */
package org.alrenor.ui.qz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.QzNoticeController;
import org.alrenor.model.ClazzBean;
import org.alrenor.model.FileBean;
import org.alrenor.model.NoticeBean2;
import org.alrenor.model.RepliesData;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.common.DoubleButtonDialog;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshListView;
import org.alrenor.ui.file.BXFile;
import org.alrenor.ui.file.BxGallery;
import org.alrenor.ui.school.homework.view.NoScrollListView;
import org.alrenor.utils.FileDownloader;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.MIMEUtils;

/**
 * Acts as the click listener for the read and reply counters and as the item listener for file
 * attachments.
 */
public class QzNoticeDetail extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {


    private LinearLayout headerLayout;
    private TextView titleView;
    private TextView contentView;
    private TextView timeView;
    private TextView releaseUserView;
    private TextView readCountView;
    private TextView replyCountView;
    private ImageView iconView;
    /**
     * Read by position in onItemClick to find the tapped file.
     */
    private List<BXFile> attachmentFiles;
    private ViewGroup attachmentView;
    private QzNoticeController controller;
    private GridView imageGrid;
    private NoScrollListView fileList;
    private ImageView deleteIcon;

    /**
     * Comes from the "bean" extra and supplies the class id for every request and the role codes
     * for every permission check.
     */
    private ClazzBean clazz;
    /**
     * Null until loadNotice succeeds; showNotice, loadReplies, sendReply and deleteReply all
     * dereference it, so they can only run after a successful load.
     */
    private NoticeBean2 notice;

    private PullToRefreshListView refreshListView;
    private ListView listView;
    private QzNoticeReplyAdapter2 replyAdapter;
    /**
     * One list instance for the whole activity, handed to each reply adapter; loadReplies clears
     * and refills it in place so the adapter keeps seeing the same object.
     */
    private List<RepliesData> replies = new ArrayList<RepliesData>();
    /**
     * Shown or hidden only in loadReplies, according to the caller's role and the notice's reply
     * flags.
     */
    public LinearLayout replyEditLayout;
    private EditText replyInput;
    private Button replyButton;

    private BxApplication app;
    private Context context;

    private DoubleButtonDialog confirmDialog;

    /**
     * Used only for the first fetch; later requests take the id from the parsed notice.
     */
    private String noticeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.qz_notice_detail);

        clazz = (ClazzBean) getIntent().getSerializableExtra("bean");
        noticeId = getIntent().getStringExtra("noticeId");
        app = BxApplication.getInstance();

        // The controller and the views must exist before loadNotice, because its callbacks touch
        // refreshListView and the header views.
        controller = new QzNoticeController();
        initViews();
        loadNotice();
    }

    private void showNotice() {

        context = this;

        // The header stays hidden until the notice data is in place, so an empty header is never
        // shown.
        headerLayout.setVisibility(View.VISIBLE);

        titleView.setText(notice.getTitle());
        contentView.setText(notice.getContent());
        timeView.setText(notice.getCreateTime());
        releaseUserView.setText(notice.getFullName());

        // Shows read over total, where total is unread plus read; for read "12" and unread "3" the
        // text is "已读 12/15". Integer.valueOf throws NumberFormatException if either count is not
        // a number.
        readCountView.setText("已读 " + notice.getReadCount() + "/"
                + ((Integer.valueOf(notice.getUnReadCount()) + Integer.valueOf(notice.getReadCount()))));

        // The reply counter is hidden only when neither students nor parents are asked to reply;
        // otherwise it shows replied over replied plus unreplied.
        if ("0".equals(notice.getNeedReplyStu()) && "0".equals(notice.getNeedReplyPar())) {
            replyCountView.setVisibility(View.GONE);
        } else {
            replyCountView.setVisibility(View.VISIBLE);

            replyCountView.setText("已回复 " + notice.getReplyCount() + "/"
                    + ((Integer.valueOf(notice.getUnReplyCount()) + Integer.valueOf(notice.getReplyCount()))));
        }

        // Role "6" always sees the delete icon, role "1" sees it only on notices it wrote, and
        // every other role gets INVISIBLE, which keeps the icon's space in the layout.
        if ("6".equals(clazz.getRoleInClazz())) {
            deleteIcon.setVisibility(View.VISIBLE);
        } else if ("1".equals(clazz.getRoleInClazz())) {
            if (clazz.getUserId().equals(notice.getUserId())) {
                deleteIcon.setVisibility(View.VISIBLE);
            } else {
                deleteIcon.setVisibility(View.INVISIBLE);
            }
        }
        else {
            deleteIcon.setVisibility(View.INVISIBLE);
        }


        // Each load builds a fresh adapter bound to the current notice and the shared replies
        // list.
        replyAdapter = new QzNoticeReplyAdapter2(replies, this, clazz, notice);
        listView.setAdapter(replyAdapter);
        showAttachments();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void showAttachments() {

        // Tapping a thumbnail opens the gallery with the full image list and the tapped position,
        // so the gallery can page through all images.
        final ArrayList<String> list = notice.getImageAttachment();
        if (list.size() > 0) {
            imageGrid.setVisibility(View.VISIBLE);
            GridAdapter adapter = new GridAdapter(this, list);
            imageGrid.setAdapter(adapter);

            imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Intent i = new Intent(getApplicationContext(), BxGallery.class);
                    i.putExtra("org.boxiao.IMAGES", list);
                    i.putExtra("org.boxiao.IMAGE_POSITION", position);
                    i.putExtra("org.boxiao.IMAGE_SIZE", getResources().getDimensionPixelSize(R.dimen.view_80dp));
                    startActivity(i);
                }
            });
        }

        // Non-image attachments go into a list that does not scroll by itself, laid out inside the
        // header.
        final ArrayList<FileBean> files = notice.getOtherAttachment();
        if (files.size() > 0) {
            fileList.setVisibility(View.VISIBLE);
            NoScrollListAdapter adapter = new NoScrollListAdapter(this, files);
            fileList.setAdapter(adapter);
        }
    }

    private void initViews() {

        replyButton = (Button) findViewById(R.id.btn_reply);
        replyInput = (EditText) findViewById(R.id.replyContentEt);
        replyEditLayout = (LinearLayout) findViewById(R.id.llo_edit_reply);

        // The delete icon is the R.id.next view of the activity layout, the same id the onClick
        // switch handles.
        deleteIcon = (ImageView) findViewById(R.id.next);

        // Inflated without a parent because it is attached later through addHeaderView.
        final View header = LayoutInflater.from(this).inflate(R.layout.qz_notice_detail_header, null);
        headerLayout = (LinearLayout) header.findViewById(R.id.llo_notice_detail_header);

        titleView = (TextView) header.findViewById(R.id.title);
        contentView = (TextView) header.findViewById(R.id.content);
        timeView = (TextView) header.findViewById(R.id.time);
        releaseUserView = (TextView) header.findViewById(R.id.releaseUser);
        attachmentView = (ViewGroup) header.findViewById(R.id.attchmentView);

        imageGrid = (GridView) header.findViewById(R.id.attchmentGv);
        fileList = (NoScrollListView) header.findViewById(R.id.listview_noscroll);

        iconView = (ImageView) header.findViewById(R.id.img_icon);
        readCountView = (TextView) header.findViewById(R.id.tv_read);
        replyCountView = (TextView) header.findViewById(R.id.tv_reply);

        // Only the two counters are wired to this activity here.
        readCountView.setOnClickListener(this);
        replyCountView.setOnClickListener(this);

        refreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_scrollview);
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
        // Pull-down only ends the refresh animation at once and reloads nothing; pull-up never
        // fires because only pull-down mode is set.
        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

            @Override
            public void onPullDownToRefresh() {
                refreshListView.onRefreshComplete();
            }

            @Override
            public void onPullUpToRefresh() {

            }

        });

        listView = refreshListView.getRefreshableView();
        // The header is added here, before showNotice sets an adapter; on older Android versions
        // ListView rejects headers added after an adapter.
        listView.addHeaderView(header);
        listView.setDividerHeight(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Reloads the notice only when the child started with request 200 returns result 300, the
        // same code this activity returns after deleting.
        if (requestCode == 200 && resultCode == 300) {
            loadNotice();
        }
    }

    private void showDeleteDialog() {
        // The first button just closes the dialog, the second deletes the current notice; the
        // dialog is kept in a field so the delete callback can close it.
        confirmDialog = createDoubleBtnDialog(this, getString(R.string.confirm_delete), R.drawable.fail, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.cancel();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteNotice(notice.getId());
            }
        });

        confirmDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.next:
                showDeleteDialog();
                break;
            case R.id.btn_reply:
                sendReply();
                break;

            //已读查看列表
            case R.id.tv_read:
                // Only roles "6" and "1" can open the read list; taps from other roles do nothing.
                if ("6".equals(clazz.getRoleInClazz()) || "1".equals(clazz.getRoleInClazz())) {
                    Intent intent2;
                    intent2 = new Intent(this, QzNoticeStatusList.class);
                    intent2.putExtra("from", "read");
                    intent2.putExtra("bean", clazz);
                    intent2.putExtra("notice", notice);
                    this.startActivity(intent2);
                }
                break;

            //已回复查看列表
            case R.id.tv_reply:
                // Same list screen as for reads, told by the "from" extra to show reply status
                // instead.
                if ("6".equals(clazz.getRoleInClazz()) || "1".equals(clazz.getRoleInClazz())) {

                    Intent intent2;
                    intent2 = new Intent(this, QzNoticeStatusList.class);
                    intent2.putExtra("from", "reply");
                    intent2.putExtra("bean", clazz);
                    intent2.putExtra("notice", notice);
                    this.startActivity(intent2);
                }
                break;
        }
    }

    private void deleteNotice(final String noticeId) {
        final BXProgressDialog bar = createProgressBar(this, getString(R.string.deleting));
        bar.show();

        RequestParams params = new RequestParams();
        // The request goes out as a POST whose _method field marks it as a delete.
        params.put("_method", "DELETE");
        AsyncHttpHelper.postNoticeDetail(new BxTextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                bar.cancel();
                confirmDialog.cancel();
                // Result 300 is the code onActivityResult checks for, so a caller using request
                // 200 reloads after the delete.
                setResult(300);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                bar.cancel();
                // On failure both dialogs stay as they are except the progress bar, so the user
                // can retry from the open confirm dialog.
                showErrorToast(response);
            }

        }, params, clazz.getClazzId(), noticeId);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes attachmentFiles directly, so the list must match the rows in the
        // same order.
        final BXFile bxFile = attachmentFiles.get(position);
        final File f = new File(bxFile.getFilePath());
        // A file already at its local path opens at once; otherwise the user is asked first and
        // the file is downloaded to that same path.
        if (f.exists()) {
            openAttachment(bxFile);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warn);
            builder.setMessage(R.string.attchmentDownloadWarning);
            builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    new FileDownloader(QzNoticeDetail.this).downloadToFile(bxFile.getUrl(), f);
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.create().show();
        }
    }

    private void openAttachment(BXFile bxFile) {
        // Nothing is started while the activity is finishing.
        if (!isFinishing()) {
            Intent intent = MIMEUtils.getInstance().getOpenFileIntent(this, new File(bxFile.getFilePath()));
            // startActivity throws when no installed app can handle the file type; this is caught
            // and turned into a toast.
            try {
                this.startActivity(intent);
            } catch (Exception e) {
                LogUtils.debug("", Log.getStackTraceString(e));
                Toast.makeText(this, getString(R.string.attach_open_err), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void loadNotice() {
        final BXProgressDialog dialog = createProgressBar(this, getString(R.string.tip_getting_data));
        dialog.show();

        RequestParams params = new RequestParams();
        AsyncHttpHelper.getNotice(new BxTextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                // The refresh indicator is ended on both success and failure so it never stays
                // spinning.
                refreshListView.onRefreshComplete();
                dialog.cancel();
                // The notice must be parsed before showNotice reads it, and loadReplies runs after
                // so its request has the notice id and the adapter exists.
                notice = new Gson().fromJson(response, NoticeBean2.class);

                // create view
                showNotice();

                loadReplies();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                refreshListView.onRefreshComplete();
                dialog.cancel();
                showErrorToast(response);
            }

        }, params, clazz.getClazzId(), noticeId);
    }

    private void loadReplies() {
        // Called after the notice load, after a reply is sent and after one is deleted, each time
        // replacing the whole reply list.
        final BXProgressDialog dialog = createProgressBar(this, getString(R.string.tip_getting_data));
        dialog.show();

        RequestParams params = new RequestParams();
        params.put("noticeId", notice.getId());
        AsyncHttpHelper.getNoticeReplies(new BxTextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                dialog.cancel();

                // Gson returns null for an empty body, which the null check below turns into an
                // empty list.
                List<RepliesData> list = new Gson().fromJson(response, new TypeToken<List<RepliesData>>() {
                }.getType());

                // Refills the list in place rather than assigning a new one, because the adapter
                // holds this same instance.
                replies.clear();
                if (list != null) {
                    for (RepliesData bean : list) {
                        replies.add(bean);
                    }
                }

                // Reply box visibility is decided here, before the rows are laid out (a box the row
                // adapter shows during that layout was never measured), when the caller has no
                // standing reply: no row, or its own row not replied or deleted. Role "3" follows
                // the parent flag and role "4" the student flag; any other role leaves it unchanged.
                if (replies.size() == 0 || replies.get(0).isReplied != 1) {
                    if ("3".equals(clazz.getRoleInClazz())) {
                        if ("1".equals(notice.getNeedReplyPar())) {
                            replyEditLayout.setVisibility(View.VISIBLE);
                        } else {
                            replyEditLayout.setVisibility(View.GONE);
                        }
                    }

                    if ("4".equals(clazz.getRoleInClazz())) {
                        if ("1".equals(notice.getNeedReplyStu())) {
                            replyEditLayout.setVisibility(View.VISIBLE);
                        } else {
                            replyEditLayout.setVisibility(View.GONE);
                        }
                    }

                }
                // Without this call the adapter would not redraw the refilled list.
                replyAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                dialog.cancel();
                showErrorToast(response);
            }

        }, params, clazz.getClazzId());
    }

    private void sendReply() {
        // TextUtils.isEmpty only checks for null or zero length, so a reply of only spaces is
        // still sent.
        final String content = replyInput.getText().toString();
        if (TextUtils.isEmpty(content)) {
            showToast(R.string.replyNotNull);
            return;
        }
        final BXProgressDialog dialog = createProgressBar(this, getString(R.string.replying));
        dialog.show();

        RequestParams params = new RequestParams();
        params.put("noticeId", notice.getId());
        params.put("content", content);
        AsyncHttpHelper.postNoticeReplies(new BxTextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                dialog.cancel();

                // The counter is raised locally without changing the notice, so with 4 replied and
                // 6 unreplied it reads "已回复 5/10"; the total stays 10 since one reply moves from
                // unreplied to replied.
                replyCountView.setText("已回复 " + (Integer.valueOf(notice.getReplyCount()) + 1) + "/"
                        + (Integer.valueOf(notice.getUnReplyCount()) + Integer.valueOf(notice.getReplyCount())));

                // Reloads the reply rows and the reply box visibility, but not the counters.
                loadReplies();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                dialog.cancel();
                showErrorToast(response);
            }

        }, params, clazz.getClazzId());
    }

    /**
     * Deletes one reply by id with a POST whose _method field is DELETE, carrying the notice id as
     * a parameter.
     */
    public void deleteReply(String replyId) {

        final BXProgressDialog dialog = createProgressBar(this, getString(R.string.replying));
        dialog.show();

        RequestParams params = new RequestParams();
        params.put("_method", "DELETE");
        params.put("noticeId", notice.getId());
        AsyncHttpHelper.postNoticeReply(new BxTextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                super.onSuccess(statusCode, headers, response);
                dialog.cancel();

                // Lowers the counter locally from the notice's stored count, so with 4 replied and
                // 6 unreplied it reads "已回复 3/10" with the total unchanged.
                replyCountView.setText("已回复 " + (Integer.valueOf(notice.getReplyCount()) - 1) + "/"
                        + (Integer.valueOf(notice.getUnReplyCount()) + Integer.valueOf(notice.getReplyCount())));
                loadReplies();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                super.onFailure(statusCode, headers, response, throwable);
                dialog.cancel();
                showErrorToast(response);
            }

        }, params, clazz.getClazzId(), replyId);
    }
}
