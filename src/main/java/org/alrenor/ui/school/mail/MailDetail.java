/*
 * Shows one mail taken from the "model" Intent extra and lets the user reply to it, forward it,
 * edit it or delete it. The "boxName" extra ("draft" or "trash") changes the button labels and
 * which actions the two header buttons lead to. Pulling the scroll view down opens an inline
 * quick-reply panel, whose send runs on a background thread. Reply, forward and draft editing open
 * SendMail with request code 1. A result of 15 from SendMail, or a successful delete, is passed
 * back to the caller.
 */
package org.alrenor.ui.school.mail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase.Mode;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import org.alrenor.ui.common.pulltorefresh.PullToRefreshScrollView;

import java.io.Serializable;

import org.alrenor.R;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.school.homework.view.NoScrollListView;
import org.alrenor.ui.school.mail.adapter.AttachListAdapter;
import org.alrenor.ui.school.mail.model.InboxModel;
import org.alrenor.utils.AnimUtils;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.LogUtils4Exception;
import org.alrenor.utils.TimeUtils;
import org.json.JSONObject;

/**
 * Activity for one mail. It keeps the shown InboxModel and the box name as shared state for the
 * click handlers, dialogs and background jobs below.
 */
public class MailDetail extends MailBaseActivity implements OnClickListener {
    TextView contentView;
    TextView senderView;
    TextView timeView;
    TextView detailButton;
    TextView receiverView;
    TextView titleView;
    TextView mailTitleView;
    NoScrollListView attachList;
    EditText replyContentEdit;

    View normalTitleView;
    View replyTitleView;
    TextView replyReceiverView;
    ViewGroup quickReplyLayout;
    View quickReplyChangeButton;
    PullToRefreshScrollView refreshScrollView;
    /**
     * Set once in initViews from the "model" extra. Every later display, reply, forward and delete
     * reads from this instance.
     */
    InboxModel mailModel;
    /**
     * Result code sent back on back or finish: 0 by default, and 15 once SendMail has returned 15
     * in onActivityResult.
     */
    int resultToReturn = 0;

    /**
     * Kept in a field so the dialog's own confirm listener can cancel it before deleting.
     */
    Dialog deleteDialog;
    /**
     * Either "draft" or "trash" changes behaviour. Any other value, or null, is treated as an
     * ordinary box because equals is called on the literal.
     */
    private String boxName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_detail);
        initViews();
    }

    private void initViews() {
        // Without a model there is nothing to show, so the activity finishes and returns before
        // any view dereferences mailModel.
        Serializable object = getIntent().getSerializableExtra("model");
        if (object == null) {
            finish();
            return;
        }
        mailModel = (InboxModel) object;
        contentView = (TextView) findViewById(R.id.content);
        detailButton = (TextView) findViewById(R.id.detailBtn);

        detailButton.setOnClickListener(this);
        timeView = (TextView) findViewById(R.id.time);
        senderView = (TextView) findViewById(R.id.sender);
        titleView = (TextView) findViewById(R.id.title);
        mailTitleView = (TextView) findViewById(R.id.mail_titile);
        attachList = (NoScrollListView) findViewById(R.id.attachments);
        // The ids cross over here: leftButton holds btn_right and rightButton holds btn_left. In
        // onClick, btn_left goes to editOrReply (edit draft or reply/forward) and btn_right goes
        // to showDeleteOptions (delete), which matches the labels set just below.
        leftButton = (Button) findViewById(R.id.btn_right);
        rightButton = (Button) findViewById(R.id.btn_left);
        boxName = getIntent().getStringExtra("boxName");
        // In drafts the btn_left button (rightButton) becomes "edit". In trash the btn_right
        // button (leftButton) is relabelled for permanent delete, matching showDeleteOptions
        // skipping its chooser.
        if ("draft".equals(boxName)) {
            rightButton.setText(R.string.edit_list);

        } else if ("trash".equals(boxName)) {
            leftButton.setText(R.string.mail_delete);
        }
        mailTitleView.setText(mailModel.getTitle());
        senderView.setText(String.format(getString(R.string.mail_sender),
                mailModel.getSender()));
        receiverView = (TextView) findViewById(R.id.receiverTv);
        receiverView.setText("收件人:" + mailModel.getMailToNames());
        timeView.setText(String.format(getString(R.string.mail_time),
                TimeUtils.formatDateMinute(mailModel.getSendTime())));

        contentView.setClickable(true);
        // The body is HTML. buildClickableHtml turns its links into red, underlined click targets,
        // and LinkMovementMethod is what routes touches to those spans.
        contentView.setText(buildClickableHtml(mailModel.getContent()));
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        titleView.setText(R.string.mail_detail);
        // The attachment list only gets an adapter when the model reports attachments. Otherwise
        // it keeps whatever the layout gives it.
        if (mailModel.isHasAttach()) {
            attachList.setAdapter(new AttachListAdapter(this, mailModel.getAttachments(),
                    false));
        }

        // The quick-reply panel's views are looked up here. They stay hidden until the pull-down
        // listener below shows them.
        quickReplyChangeButton = findViewById(R.id.quickReplyChangeBtn);
        quickReplyChangeButton.setOnClickListener(this);
        replyReceiverView = (TextView) findViewById(R.id.replyReceiverName);
        replyContentEdit = (EditText) findViewById(R.id.mailReplyContentView);
        normalTitleView = findViewById(R.id.normalTitleView);
        replyTitleView = findViewById(R.id.replyTitleView);
        quickReplyLayout = (ViewGroup) findViewById(R.id.quickReplyView);
        refreshScrollView = (PullToRefreshScrollView) findViewById(R.id.scrollView);
        refreshScrollView.getLoadingLayoutProxy().setReleaseLabel(getString(R.string.release_to_quick_reply));
        refreshScrollView.getLoadingLayoutProxy().setPullLabel(getString(R.string.pull_down_to_quick_reply));
        refreshScrollView.getLoadingLayoutProxy().setRefreshingLabel("");
        // Pulling the mail down opens the quick reply panel
        refreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Completing the refresh at once makes the pull header spring back, since the pull
                // is only used as a gesture here and nothing is loaded.
                refreshScrollView.onRefreshComplete();
                normalTitleView.setVisibility(View.GONE);
                replyTitleView.setVisibility(View.VISIBLE);
                quickReplyLayout.setVisibility(View.VISIBLE);
                replyReceiverView.setText("发给:" + mailModel.getSender());
                // Pulling is switched off while the panel is open, so another pull cannot fire
                // onRefresh again. Both close paths in onClick restore PULL_FROM_START.
                refreshScrollView.setMode(Mode.DISABLED);
                replyContentEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // SHOW_FORCED opens the keyboard on the reply field right away. The close paths in
                // onClick hide it again with hideSoftInputFromWindow.
                imm.showSoftInput(replyContentEdit, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    /**
     * Parses the HTML and adds a ClickableSpan over every URLSpan range. The result is a mutable
     * SpannableStringBuilder, because new spans cannot be set on the Spanned that fromHtml
     * returns.
     */
    private SpannableStringBuilder buildClickableHtml(String content) {
        Spanned htmlSpan = Html.fromHtml(content);
        SpannableStringBuilder spanHtmlSpan = new SpannableStringBuilder(htmlSpan);

        // This finds every link in the whole text. With no links the array is empty and the text
        // is returned unchanged apart from the copy.
        URLSpan[] spans = spanHtmlSpan.getSpans(0, htmlSpan.length(), URLSpan.class);
        Log.i("地址", "地址：" + spans);
        for (URLSpan span : spans) {
            makeSpanClickable(spanHtmlSpan, span);
        }
        return spanHtmlSpan;
    }

    /**
     * Lays a ClickableSpan over exactly the same start, end and flags as the given URLSpan. The
     * URLSpan itself stays in the builder.
     */
    private void makeSpanClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        // Draws link text red and underlined. A tap shows the link's URL in a toast and logs it,
        // rather than opening it.
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.RED);
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
                Toast.makeText(MailDetail.this, span.getURL(), Toast.LENGTH_SHORT).show();
                Log.i("地址", "地址:" + span.getURL());
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
    }

    @Override
    public void onClick(View v) {
        // One handler serves every clickable view in the screen. The view id picks the action, and
        // ids with no case are ignored.
        switch (v.getId()) {
            case R.id.back:
                setResult(resultToReturn);
                finish();
                break;
            case R.id.btn_left:
                editOrReply();
                break;
            case R.id.btn_right:
                showDeleteOptions();
                break;
            case R.id.detailBtn:
                // Receiver and time are shown or hidden together. receiverView's current
                // visibility decides which way the toggle goes, and the button label is swapped to
                // match.
                if (receiverView.getVisibility() == View.VISIBLE) {
                    receiverView.setVisibility(View.GONE);
                    timeView.setVisibility(View.GONE);
                    detailButton.setText(R.string.mail_show_detail);
                } else {
                    receiverView.setVisibility(View.VISIBLE);
                    timeView.setVisibility(View.VISIBLE);
                    detailButton.setText(R.string.hide_detail);
                }
                break;
            // Closes the inline panel and restores the normal title and pull mode, then calls
            // replyMail. The inline text is not carried over, so the full SendMail screen starts
            // from the quoted original mail.
            case R.id.quickReplyChangeBtn:
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(replyContentEdit.getWindowToken(), 0);
                normalTitleView.setVisibility(View.VISIBLE);
                replyTitleView.setVisibility(View.GONE);
                refreshScrollView.setMode(Mode.PULL_FROM_START);
                replyContentEdit.clearFocus();
                quickReplyLayout.setVisibility(View.GONE);
                replyMail();
                break;
            case R.id.replyCancel:
                InputMethodManager imm1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm1.hideSoftInputFromWindow(replyContentEdit.getWindowToken(), 0);
                // Slides the scroll view by the negative measured height of the reply panel. The
                // listener swaps the title bars at the start and hides the panel only after the
                // animation ends.
                Animation trAnim = AnimUtils.createTranslateAnimation(-quickReplyLayout.getMeasuredHeight());
                trAnim.setAnimationListener(new AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        normalTitleView.setVisibility(View.VISIBLE);
                        replyTitleView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        refreshScrollView.setMode(Mode.PULL_FROM_START);
                        replyContentEdit.clearFocus();
                        // The panel is hidden through a post on the scroll view's queue, so it
                        // disappears after the current frame rather than inside the animation
                        // callback.
                        refreshScrollView.post(new Runnable() {
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        quickReplyLayout.setVisibility(View.GONE);
                                    }
                                });
                            }
                        });

                    }
                });

                refreshScrollView.setAnimation(trAnim);
                trAnim.start();
                break;
            case R.id.replyOk:
                // Sending only starts when the reply field has text, so a tap on an empty field
                // does nothing.
                if (replyContentEdit.getText().length() != 0) {
                    final BXProgressDialog dialog = createProgressBar(
                            MailDetail.this, getString(R.string.replying_mail));
                    dialog.show();
                    mApp.runOnBackground(new Runnable() {

                        @Override
                        public void run() {
                            // Reply body = typed text, a blank line, the divider string, a blank
                            // line, then the original mail's raw content. It goes to the original
                            // sender's id, and the title gets the reply prefix.
                            StringBuilder contentStr = new StringBuilder();
                            contentStr.append(replyContentEdit.getText())
                                    .append("\n\n")
                                    .append(getString(R.string.old_mail_divider))
                                    .append("\n\n")
                                    .append(mailModel.getContent());
                            String result = mApp.getControllerNet().sendMail(
                                    null, null, mailModel.getSenderId(),
                                    "回复：" + mailModel.getTitle(),
                                    contentStr.toString(), null);
                            try {
                                JSONObject obj = new JSONObject(result);
                                // The server's JSON "status" boolean decides the outcome. On true
                                // the activity finishes; on false the error object is handed to
                                // ErrorMessageManager. A reply that is not valid JSON, or has no
                                // "status", lands in the catch as a failure.
                                if (obj.getBoolean("status")) {
                                    mApp.showToast(R.string.replySucc);
                                    finish();
                                } else {
                                    mApp.showToast(R.string.replyFail);
                                    ErrorMessageManager.handleErrorWithDialog(
                                            MailDetail.this, obj);
                                }
                            } catch (Exception e) {
                                mApp.showToast(R.string.replyFail);
                                LogUtils4Exception.logException("MailDetail", e);
                            } finally {
                                // The finally block closes the progress dialog on the UI thread
                                // whatever the outcome, because this code runs on the background
                                // thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.cancel();
                                    }
                                });
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is used by every SendMail launch in this class. Only result 15 is
        // remembered, so it is forwarded when this screen later closes.
        if (requestCode == 1) {
            if (resultCode == 15) {
                resultToReturn = 15;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Both BACK and BACKSLASH close the screen with the stored result. Other keys go to the
        // default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACKSLASH:
            case KeyEvent.KEYCODE_BACK:
                setResult(resultToReturn);
                finish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Asks for confirmation before permanent deletion. Only the confirm button's listener runs
     * deleteMailForever, with the mail id as a string.
     */
    private void confirmDeleteForever() {
        deleteDialog = createDoubleBtnDialog(MailDetail.this,
                getString(R.string.mail_delete_info),
                R.drawable.question, null,
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteDialog.cancel();
                        deleteMailForever(String.valueOf(mailModel.getId()));
                    }
                });
        deleteDialog.show();
    }

    /**
     * In trash the only choice is permanent deletion, so the chooser is skipped. Elsewhere, list
     * item 0 calls deleteMail (removeMails) and item 1 goes through the confirmation to
     * deleteMailForever (deleteMails).
     */
    private void showDeleteOptions() {
        if ("trash".equals(boxName)) {
            confirmDeleteForever();
            return;
        }
        new AlertDialog.Builder(this).setItems(R.array.chooseDelete,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                deleteMail(String.valueOf(mailModel.getId()));
                                break;
                            case 1:
                                confirmDeleteForever();
                                break;
                        }
                    }
                }).create().show();
    }

    /**
     * For drafts, SendMail is opened directly to edit the draft. For other boxes, a chooser offers
     * reply, reply-all and forward.
     */
    private void editOrReply() {
        if ("draft".equals(boxName)) {
            StringBuilder titleStr = new StringBuilder();
            String content = mailModel.getContent();
            titleStr.append(mailModel.getTitle());
            Intent intent = new Intent(this, SendMail.class);
            intent.putExtra("content", "" + content);
            intent.putExtra("title", titleStr.toString());
            intent.putExtra("model", mailModel);
            intent.putExtra("draftId", String.valueOf(mailModel.getId()));
            intent.putExtra("forwardId", "");
            intent.putExtra("attachs", "[]");
            // operateType 3 marks a draft edit. draftId carries this mail's id, while forwardId
            // and attachs are left empty ("[]").
            intent.putExtra("operateType", 3);
            startActivityForResult(new Intent(intent), 1);
        } else
            new AlertDialog.Builder(MailDetail.this).setItems(
                    R.array.chooseForward,
                    new DialogInterface.OnClickListener() {
                        // Item 0 is reply, item 1 is reply-all and item 2 is forward. Any other
                        // index does nothing.
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    replyMail();
                                    break;
                                case 1:
                                    replyAllMail();
                                    break;
                                case 2:
                                    forwardMail();
                                    break;
                            }
                        }
                    }).create().show();
    }

    /**
     * Builds a quoted copy of the original: divider, sender, recipients, send time formatted to
     * the minute, then the content. The copy is placed after two newlines so the cursor text
     * starts above it. The Intent is built with operateType 1.
     */
    private void replyMail() {
        StringBuilder contentStr = new StringBuilder();
        contentStr.append("\n\n").append(
                getString(R.string.old_mail_divider));
        contentStr.append("\n发件人:").append(mailModel.getSender());
        contentStr.append("\n收件人:").append(mailModel.getMailToNames());
        contentStr.append("\n发送时间:").append(TimeUtils.formatDateMinute(mailModel.getSendTime()));
        contentStr.append("\n\n").append(mailModel.getContent());
        StringBuilder titleStr = new StringBuilder();
        titleStr.append("回复:").append(mailModel.getTitle());
        Intent intent = new Intent(this, SendMail.class);
        intent.putExtra("model", mailModel);
        intent.putExtra("operateType", 1);
        intent.putExtra("content", contentStr.toString());
        intent.putExtra("title", titleStr.toString());
        intent.putExtra("forwardId", "");
        intent.putExtra("draftId", "");
        // Attachments are not carried into a reply, so attachs is an empty JSON array.
        intent.putExtra("attachs", "[]");
        startActivityForResult(new Intent(intent), 1);
    }

    /**
     * Same quoted body and reply title as replyMail. Only operateType 2 distinguishes reply-all
     * for SendMail.
     */
    private void replyAllMail() {
        StringBuilder contentStr = new StringBuilder();
        contentStr.append("\n\n").append(
                getString(R.string.old_mail_divider));
        contentStr.append("\n发件人:").append(mailModel.getSender());
        contentStr.append("\n收件人:").append(mailModel.getMailToNames());
        contentStr.append("\n发送时间:").append(TimeUtils.formatDateMinute(mailModel.getSendTime()));
        contentStr.append("\n\n").append(mailModel.getContent());
        StringBuilder titleStr = new StringBuilder();
        titleStr.append("回复:").append(mailModel.getTitle());
        Intent intent = new Intent(this, SendMail.class);
        intent.putExtra("model", mailModel);
        intent.putExtra("operateType", 2);
        intent.putExtra("content", contentStr.toString());
        intent.putExtra("title", titleStr.toString());
        intent.putExtra("forwardId", "");
        intent.putExtra("forwardId", "");
        intent.putExtra("attachs", "[]");
        startActivityForResult(new Intent(intent), 1);
    }

    /**
     * Same quoted body as the replies, but with the forward title prefix. Unlike the replies, it
     * passes no model and no operateType.
     */
    private void forwardMail() {
        StringBuilder contentStr = new StringBuilder();
        contentStr.append("\n\n").append(getString(R.string.old_mail_divider));
        contentStr.append("\n发件人:").append(mailModel.getSender());
        contentStr.append("\n收件人:").append(mailModel.getMailToNames());
        contentStr.append("\n发送时间:").append(TimeUtils.formatDateMinute(mailModel.getSendTime()));
        contentStr.append("\n\n").append(mailModel.getContent());
        StringBuilder titleStr = new StringBuilder();
        titleStr.append("转发:").append(mailModel.getTitle());
        Intent intent = new Intent(this, SendMail.class);

        intent.putExtra("content", contentStr.toString());
        intent.putExtra("title", titleStr.toString());
        // forwardId carries the original mail's id, and attachs carries its attachment JSON, so
        // the forward keeps the original attachments.
        intent.putExtra("forwardId", String.valueOf(mailModel.getId()));
        intent.putExtra("attachs", mailModel.getAttachmentsJson());
        startActivityForResult(new Intent(intent), 1);
    }

    /**
     * Sends the id string to removeMails on a background thread while a progress dialog shows. On
     * status true it sets result 15 and finishes; otherwise it reports through
     * ErrorMessageManager.
     */
    public void deleteMail(final String mailIds) {
        final BXProgressDialog dialog = createProgressBar(this,
                getString(R.string.deleting_mail));
        dialog.show();
        mApp.runOnBackground(new Runnable() {

            @Override
            public void run() {
                String result = mApp.getControllerNet().removeMails(mailIds);
                try {
                    JSONObject obj = new JSONObject(result);
                    // Success reuses result code 15, the same value onActivityResult keeps from
                    // SendMail, so the caller sees one code for any change.
                    if (obj.getBoolean("status")) {
                        mApp.showToast(R.string.deleteSucc);
                        setResult(15);
                        finish();
                    } else {
                        ErrorMessageManager.handleErrorWithDialog(MailDetail.this, obj);
                    }
                } catch (Exception e) {
                    mApp.showToast(R.string.replyFail);
                    LogUtils4Exception.logException("MailDetail", e);
                } finally {
                    // The progress dialog is closed on the UI thread in every case, including a
                    // parse failure.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                        }
                    });

                }
            }
        });
    }

    /**
     * Matches deleteMail step for step, except that it calls deleteMails. It is reached only
     * through confirmDeleteForever.
     */
    public void deleteMailForever(final String mailIds) {
        final BXProgressDialog dialog = createProgressBar(this,
                getString(R.string.deleting_mail));
        dialog.show();

        mApp.runOnBackground(new Runnable() {

            @Override
            public void run() {
                String result = mApp.getControllerNet().deleteMails(mailIds);
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getBoolean("status")) {
                        mApp.showToast(R.string.deleteSucc);
                        setResult(15);
                        finish();
                    } else {
                        ErrorMessageManager.handleErrorWithDialog(MailDetail.this, obj);
                    }
                } catch (Exception e) {
                    mApp.showToast(R.string.replyFail);
                    LogUtils4Exception.logException("MailDetail", e);
                } finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.cancel();
                        }
                    });

                }
            }
        });
    }
}
