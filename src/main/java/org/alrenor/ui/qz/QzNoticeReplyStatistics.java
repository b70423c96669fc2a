package org.alrenor.ui.qz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.alrenor.R;
import org.alrenor.controller.QzController;
import org.alrenor.controller.QzNoticeController;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzMember;
import org.alrenor.model.QzNoticeBean;
import org.alrenor.model.QzNoticeReply;
import org.alrenor.support.BaseActivity;

public class QzNoticeReplyStatistics extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    private ViewGroup replyList;
    private ViewGroup unReplyList;
    private ViewGroup unReadList;
    private ViewGroup readList;
    private TextView replyNumber;
    private TextView unReplyNumber;
    private TextView readNumber;
    private TextView unReadNumber;
    private View newReplyIcon;
    private View newReadIcon;
    private View emptyView;
    private TextView title;
    private ListView listView;
    List<QzNoticeReply> replies;
    List<QzNoticeReply> unReplies;
    List<QzNoticeReply> reads;
    List<QzNoticeReply> unReads;
    private QzNoticeController noticeController;
    private QzNoticeBean notice;
    private QZBean circle;
    List<QzNoticeReply> currentList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qz_notice_reply_statistics);
        circle = QzManager.getInstance().getCurrentQz();
        notice = (QzNoticeBean) getIntent().getSerializableExtra("QzNotice");
        noticeController = new QzNoticeController();
        initViews();
    }

    private void initViews() {
        emptyView = findViewById(R.id.emptyView);
        title = (TextView) findViewById(R.id.title);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        initTabs();
    }

    private void initTabs() {
        unReadList = (ViewGroup) findViewById(R.id.unReadList);
        unReadList.setOnClickListener(this);
        readList = (ViewGroup) findViewById(R.id.readList);
        readList.setOnClickListener(this);
        replyList = (ViewGroup) findViewById(R.id.replyList);
        replyList.setOnClickListener(this);
        unReplyList = (ViewGroup) findViewById(R.id.unReplyList);
        unReplyList.setOnClickListener(this);
        replyNumber = (TextView) findViewById(R.id.replyNumber);
        unReplyNumber = (TextView) findViewById(R.id.unReplyNumber);
        readNumber = (TextView) findViewById(R.id.readNumber);
        unReadNumber = (TextView) findViewById(R.id.unReadNumber);
        newReadIcon = findViewById(R.id.newReadIcon);
        newReplyIcon = findViewById(R.id.newReplyIcon);
        loadData();
    }

    private void loadData() {
        mApp.runOnBackground(new Runnable() {
            @Override
            public void run() {
                noticeController.loadCachedReplyStatistics(mApp, QzNoticeReplyStatistics.this,
                        notice.getNoticeId(), circle.getCircleId());
                noticeController.loadReplyStatistics(mApp, QzNoticeReplyStatistics.this, notice.getNoticeId(), circle.getCircleId());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showList(0);
                    }
                });
            }
        });
    }

    private void setTabEnabled(int kind) {
        switch (kind) {
            case 0:
                replyList.setEnabled(false);
                replyList.getChildAt(0).setEnabled(false);
                replyList.getChildAt(1).setEnabled(false);
                unReplyList.setEnabled(true);
                unReplyList.getChildAt(0).setEnabled(true);
                unReplyList.getChildAt(1).setEnabled(true);
                readList.setEnabled(true);
                readList.getChildAt(0).setEnabled(true);
                readList.getChildAt(1).setEnabled(true);
                unReadList.setEnabled(true);
                unReadList.getChildAt(0).setEnabled(true);
                unReadList.getChildAt(1).setEnabled(true);
                break;
            case 1:
                replyList.setEnabled(true);
                replyList.getChildAt(0).setEnabled(true);
                replyList.getChildAt(1).setEnabled(true);
                unReplyList.setEnabled(false);
                unReplyList.getChildAt(0).setEnabled(false);
                unReplyList.getChildAt(1).setEnabled(false);
                readList.setEnabled(true);
                readList.getChildAt(0).setEnabled(true);
                readList.getChildAt(1).setEnabled(true);
                unReadList.setEnabled(true);
                unReadList.getChildAt(0).setEnabled(true);
                unReadList.getChildAt(1).setEnabled(true);
                break;
            case 2:
                replyList.setEnabled(true);
                replyList.getChildAt(0).setEnabled(true);
                replyList.getChildAt(1).setEnabled(true);
                unReplyList.setEnabled(true);
                unReplyList.getChildAt(0).setEnabled(true);
                unReplyList.getChildAt(1).setEnabled(true);
                readList.setEnabled(false);
                readList.getChildAt(0).setEnabled(false);
                readList.getChildAt(1).setEnabled(false);
                unReadList.setEnabled(true);
                unReadList.getChildAt(0).setEnabled(true);
                unReadList.getChildAt(1).setEnabled(true);
                break;
            case 3:
                replyList.setEnabled(true);
                replyList.getChildAt(0).setEnabled(true);
                replyList.getChildAt(1).setEnabled(true);
                unReplyList.setEnabled(true);
                unReplyList.getChildAt(0).setEnabled(true);
                unReplyList.getChildAt(1).setEnabled(true);
                readList.setEnabled(true);
                readList.getChildAt(0).setEnabled(true);
                readList.getChildAt(1).setEnabled(true);
                unReadList.setEnabled(false);
                unReadList.getChildAt(0).setEnabled(false);
                unReadList.getChildAt(1).setEnabled(false);
                break;
        }
    }

    private void showList(int kind) {
        setTabEnabled(kind);
        switch (kind) {
            case 0:
                if (newReplyIcon.getVisibility() != View.GONE) {
                    newReplyIcon.setVisibility(View.GONE);
                }
                title.setText(R.string.replyList);
                if (replies != null && !replies.isEmpty()) {
                    Collections.sort(replies);
                    QzNoticeReplyAdapter adapter = new QzNoticeReplyAdapter(
                            replies, this, true);
                    listView.setAdapter(adapter);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setAdapter(null);
                    emptyView.setVisibility(View.VISIBLE);
                }
                currentList = replies;
                break;
            case 1:
                title.setText(R.string.unReplyList);
                if (unReplies != null && !unReplies.isEmpty()) {
                    Collections.sort(unReplies);
                    QzNoticeReplyAdapter adapter = new QzNoticeReplyAdapter(
                            unReplies, this, false);
                    listView.setAdapter(adapter);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setAdapter(null);
                    emptyView.setVisibility(View.VISIBLE);
                }
                currentList = unReplies;
                break;
            case 2:
                if (newReadIcon.getVisibility() != View.GONE) {
                    newReadIcon.setVisibility(View.GONE);
                }
                title.setText(R.string.readList);
                if (reads != null && !reads.isEmpty()) {
                    Collections.sort(reads);
                    QzNoticeReplyAdapter adapter = new QzNoticeReplyAdapter(
                            reads, this, false);
                    listView.setAdapter(adapter);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setAdapter(null);
                    emptyView.setVisibility(View.VISIBLE);
                }
                currentList = reads;
                break;
            case 3:
                title.setText(R.string.unReadList);
                if (unReads != null && !unReads.isEmpty()) {
                    Collections.sort(unReads);
                    QzNoticeReplyAdapter adapter = new QzNoticeReplyAdapter(
                            unReads, this, false);
                    listView.setAdapter(adapter);
                    emptyView.setVisibility(View.GONE);
                } else {
                    listView.setAdapter(null);
                    emptyView.setVisibility(View.VISIBLE);
                }
                currentList = unReads;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.replyList:
                showList(0);
                break;
            case R.id.unReplyList:
                showList(1);
                break;
            case R.id.readList:
                showList(2);
                break;
            case R.id.unReadList:
                showList(3);
                break;
        }
    }

    public void updateReadList(List<QzNoticeReply> data) {
        if (data != null && data.size() > 0
                && (reads == null || reads.size() != data.size())) {
            newReadIcon.setVisibility(View.VISIBLE);
        }
        reads = data;
        readNumber.setText(data == null ? "0" : String.valueOf(data.size()));
    }

    public void updateReplyList(List<QzNoticeReply> data) {
        if (data != null && data.size() > 0
                && (replies == null || replies.size() != data.size())) {
            newReplyIcon.setVisibility(View.VISIBLE);
        }
        replies = data;
        replyNumber.setText(data == null ? "0" : String.valueOf(data.size()));
    }

    public void updateUnReadList(List<QzNoticeReply> data) {
        unReads = data;
        unReadNumber.setText(data == null ? "0" : String.valueOf(data.size()));
    }

    public void updateUnReplyList(List<QzNoticeReply> data) {
        unReplies = data;
        unReplyNumber.setText(data == null ? "0" : String.valueOf(data.size()));
    }

    public void refreshReadList(List<QzNoticeReply> data) {
        reads = data;
        readNumber.setText(data == null ? "0" : String.valueOf(data.size()));
    }

    public void refreshReplyList(List<QzNoticeReply> data) {
        replies = data;
        replyNumber.setText(data == null ? "0" : String.valueOf(data.size()));
    }

    public void refreshUnReadList(List<QzNoticeReply> data) {
        unReads = data;
        unReadNumber.setText(data == null ? "0" : String.valueOf(data.size()));
    }

    public void refreshUnReplyList(List<QzNoticeReply> data) {
        unReplies = data;
        unReplyNumber.setText(data == null ? "0" : String.valueOf(data.size()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (currentList != null && position < currentList.size()) {
            final QzNoticeReply item = currentList.get(position);
            mApp.runOnTaskExecutor(new Runnable() {
                @Override
                public void run() {
                    QzMember member = QzController.getQzMember(circle.getCircleId(), item.getReplierId());
                    if (member != null) {
                        Intent i = new Intent(QzNoticeReplyStatistics.this, QzMemberDetail.class);
                        i.putExtra("QzMember", member);
                        startActivity(i);
                    }
                }
            });
        }
    }
}
