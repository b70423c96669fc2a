package org.alrenor.ui.qz;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.alrenor.R;
import org.alrenor.controller.QzController;
import org.alrenor.model.QzMember;
import org.alrenor.model.QzNoticeReply;
import org.alrenor.support.BaseActivity;
import org.alrenor.utils.JsonTools;

public class QzNoticeReplyList extends BaseActivity implements
        AdapterView.OnItemClickListener {
    private List<QzNoticeReply> replies;
    private String circleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qz_notice_replylist);
        circleId = getIntent().getStringExtra("cid");
        int kind = getIntent().getIntExtra("kind", 0);
        TextView title = (TextView) findViewById(R.id.title);
        ListView lv = (ListView) findViewById(R.id.listView);
        lv.setOnItemClickListener(this);
        List<QzNoticeReply> data = null;
        switch (kind) {
            case 0:
                title.setText(R.string.replyList);
                data = JsonTools.jsonToQzNoticeReplyList(getIntent()
                        .getStringExtra("data"));
                if (data != null) {
                    Collections.sort(data);
                    QzNoticeReplyAdapter adapter = new QzNoticeReplyAdapter(
                            data, this, true);
                    lv.setAdapter(adapter);
                }
                replies = data;
                break;
            case 1:
                title.setText(R.string.unReplyList);
                data = JsonTools.jsonToQzNoticeReplyList(getIntent()
                        .getStringExtra("data"));
                if (data != null) {
                    Collections.sort(data);
                    QzNoticeReplyAdapter adapter = new QzNoticeReplyAdapter(
                            data, this, false);
                    lv.setAdapter(adapter);
                }
                replies = data;
                break;
            case 2:
                title.setText(R.string.readList);
                data = JsonTools.jsonToQzNoticeReplyList(getIntent()
                        .getStringExtra("data"));
                if (data != null) {
                    Collections.sort(data);
                    QzNoticeReplyAdapter adapter = new QzNoticeReplyAdapter(
                            data, this, false);
                    lv.setAdapter(adapter);
                }
                replies = data;
                break;
            case 3:
                title.setText(R.string.unReadList);
                data = JsonTools.jsonToQzNoticeReplyList(getIntent()
                        .getStringExtra("data"));
                if (data != null) {
                    Collections.sort(data);
                    QzNoticeReplyAdapter adapter = new QzNoticeReplyAdapter(
                            data, this, false);
                    lv.setAdapter(adapter);
                }
                replies = data;
                break;
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (replies != null && position < replies.size()) {
            final QzNoticeReply item = replies.get(position);
            mApp.runOnTaskExecutor(new Runnable() {
                @Override
                public void run() {
                    QzMember member = QzController.getQzMember(circleId, item.getReplierId());
                    if (member != null) {
                        Intent i = new Intent(QzNoticeReplyList.this, QzMemberDetail.class);
                        i.putExtra("QzMember", member);
                        startActivity(i);
                    }
                }
            });
        }
    }
}
