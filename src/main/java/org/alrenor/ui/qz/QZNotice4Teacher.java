/*
 * Notice list screen that adds publishing and, for notices released by the current user, deletion
 * by long press on top of QZNoticeActivity. It relies on state inherited from that class (app,
 * dbController, controller, notices, adapter, lastIndex, uiHandler), assigns some of it in
 * onCreate and edits the list in response to results and deletions.
 */
package org.alrenor.ui.qz;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.QzNoticeController;
import org.alrenor.database.ClsNoticeDBController;
import org.alrenor.model.QzNoticeBean;
import org.alrenor.ui.common.BXProgressDialog;

public class QZNotice4Teacher extends QZNoticeActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Request code for the publish screen. Request code 1 instead returns a notice that is put
     * back at lastIndex.
     */
    private int publishRequestCode = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qz_notice4teacher);
        // The inherited app, dbController and controller are assigned before initViews and
        // refreshNotices run.
        app = BxApplication.getInstance();
        dbController = new ClsNoticeDBController(this);
        controller = new QzNoticeController();
        initViews();
        refreshNotices();
        listView.setOnItemLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                goBack();
                break;
            case R.id.ok: {
                Intent intent = new Intent(this, QzNoticePublish.class);
                startActivityForResult(intent, publishRequestCode);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A publish result reloads from the server. A result for request 1 that carries data
        // replaces the entry at lastIndex with the returned "notice" in place, without a reload.
        if (1 == resultCode && publishRequestCode == requestCode) {
            loadNoticesFromServer();
        } else if (1 == resultCode && 1 == requestCode && data != null) {
            QzNoticeBean notice = (QzNoticeBean) data.getSerializableExtra("notice");
            notices.set(lastIndex, notice);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Positions 1 to notices.size() map to index position-1. Other positions, and notices
        // released by others, are ignored, but true is still returned so the long click is always
        // consumed.
        if (position > 0 && position <= notices.size()) {
            final QzNoticeBean bean = notices.get(position - 1);
            if (app.isCurrentUserId(bean.getReleaseUserId())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.warn);
                builder.setMessage(R.string.deleteStudyNoticeWarn);
                builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final BXProgressDialog dia = createProgressBar(QZNotice4Teacher.this, getString(R.string.deleting));
                        dia.show();
                        app.runOnTaskExecutor(new Runnable() {
                            @Override
                            public void run() {
                                // Deletion runs on the task executor and receives the progress
                                // dialog. Only a true result removes the entry on the UI thread
                                // and sends message 1 to the inherited uiHandler; on false nothing
                                // changes here.
                                final boolean result = controller.deleteNotice(app, QZNotice4Teacher.this, bean.getNoticeId(), dbController, dia);
                                if (result) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            notices.remove(position - 1);
                                            uiHandler.sendEmptyMessage(1);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();
            }
        }

        return true;
    }

}
