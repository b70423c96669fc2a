/*
 * Shows one record passed in the intent, adds its reply when the record's state marks it answered,
 * and lets a user with role value 2 reply to an unanswered record. The reply text is read on the
 * main thread, then a background task decrypts the user's id and passes everything to the
 * controller. applyReply updates the record in place and redraws the reply area; after that, going
 * back returns the changed record under the extra key the list screen reads. With no record in the
 * intent, the screen is left unfilled and its helpers are not created.
 */
package org.alrenor.ui.school.ztc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.controller.ZTCController;
import org.alrenor.database.ZTCDBController;
import org.alrenor.model.ZTCRecord;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.utils.AESUtils;
import org.alrenor.utils.HexUtils;
import org.alrenor.utils.TimeUtils;

public class ZTCDetail extends BaseActivity implements View.OnClickListener {

    private ZTCRecord record;
    private BxApplication app;
    private ZTCDBController dbController;
    private ZTCController controller;
    private int userRole;
    private View bottomLayout;
    private ImageLoader imageLoader;
    private boolean replied;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ztc_detail);
        imageLoader = ImageLoader.getInstance();
        // This key must match the one the list screen puts in the intent.
        record = (ZTCRecord) getIntent().getSerializableExtra("ztcRecord");
        if (null != record) {
            app = BxApplication.getInstance();
            dbController = new ZTCDBController(this);
            controller = new ZTCController();
            // The role is read once here; showReply uses it to decide whether the reply bar can
            // appear.
            userRole = app.userInfo.getData().getBxc_user().getRole();
            showRecord(record);
        }
    }

    private void showRecord(ZTCRecord record) {
        TextView subject = (TextView) findViewById(R.id.ztc_detail_subject);
        subject.setText(record.subject);

        TextView time = (TextView) findViewById(R.id.ztc_detail_time);
        time.setText(TimeUtils.formatDateTime(record.publishDate));

        TextView content = (TextView) findViewById(R.id.ztc_detail_content);
        content.setText(record.question);

        TextView publisher = (TextView) findViewById(R.id.ztc_detail_publisher);
        publisher.setText(record.publisherName);

        ImageView asker_avatar = (ImageView) findViewById(R.id.asker_avatar);
        imageLoader.displayImage(record.getPublisherAvatarUrlPre(), asker_avatar);

        showReply(record);
    }

    private void showReply(ZTCRecord record) {
        View reply_ll = findViewById(R.id.reply_ll);
        // This method can only show the reply area; for an unanswered record it keeps whatever
        // visibility the layout gives it.
        if (record.state) {
            reply_ll.setVisibility(View.VISIBLE);
            TextView reply = (TextView) findViewById(R.id.ztc_detail_replyContent);
            reply.setText(record.answer);
            TextView replyDate = (TextView) findViewById(R.id.ztc_detail_replyDate);
            replyDate.setText(TimeUtils.formatDateTime(record.replyDate));
            TextView replyer = (TextView) findViewById(R.id.ztc_detail_replyer);
            replyer.setText(record.replierName);
            ImageView replyer_avatar = (ImageView) findViewById(R.id.replyer_avatar);
            imageLoader.displayImage(record.replierAvatarUrl, replyer_avatar);
        }
        // Only role value 2 gets the reply bar: it is shown with its button wired while state is
        // false and hidden once state is true, so the call after a reply removes it.
        if (userRole == 2) {
            bottomLayout = findViewById(R.id.bottom_ll);
            if (!record.state) {
                Button replyBtn = (Button) bottomLayout.findViewById(R.id.replyBtn);
                replyBtn.setOnClickListener(this);
                bottomLayout.setVisibility(View.VISIBLE);
            } else {
                bottomLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            // Goes through onBackPressed so the back control also returns the updated record after
            // a reply.
            this.onBackPressed();
            break;
        case R.id.replyBtn:
            sendReply();
            break;
        }
    }

    private void sendReply() {
        final BXProgressDialog dialog = app.createProgressDialog(this, getString(R.string.replying));
        EditText reply_replyContent = (EditText) findViewById(R.id.replyContentEt);
        // The text is read on the main thread before the task starts; an empty box is sent
        // unchanged.
        final String answer = reply_replyContent.getText().toString();

        app.runOnTaskExecutor(new Runnable() {
            @Override
            public void run() {
                // The stored user id is hex; it is turned into bytes and decrypted with the user's
                // private key, then passed to the controller with the answer and the record's id.
                String scUserId = new String(AESUtils.decrypt(HexUtils.hexToBytes(getUserInfo().getData().getBxc_user().getScUserId()),
                        getUserInfo().getData().getStPrivatekey()));
                controller.replyRecord(app, ZTCDetail.this, dialog, answer, record.id, dbController, scUserId);
            }
        });
    }

    public void applyReply(String answer) {
        // Sets the flag that onBackPressed checks, then fills the reply fields locally with the
        // current user's details and the current time, so the screen updates without reloading the
        // record.
        replied = true;
        record.state = true;
        record.answer = answer;
        record.replier = app.userInfo.getData().getBxc_user().getScUserId();
        record.replierName = getUserInfo().getData().getBxc_user().getName();
        // The reply time is the device clock in milliseconds since the epoch.
        record.replyDate = System.currentTimeMillis();
        record.replierAvatarUrl = app.userInfo.getData().getBxc_user().getAvatarUrl();
        showReply(record);
    }

    @Override
    public void onBackPressed() {
        // After a reply, result code 1 and the updated record are returned, and the list screen
        // accepts them because its request code was 1 and the data is non-null. Without a reply,
        // the default back handling returns no data.
        if (replied) {
            Intent intent = new Intent();
            intent.putExtra("ztcRecord", record);
            ZTCDetail.this.setResult(1, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

}
