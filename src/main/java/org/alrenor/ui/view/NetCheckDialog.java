/*
 * Runs a three-stage connectivity check inside a dialog that cannot be cancelled and animates its
 * progress. show starts an AsyncTask that tests local network availability, fetches a public page
 * and looks for a fixed text in it, then checks the module server. The server check either reads
 * the XMPP connection state or fetches moduleUrl. The task only posts integer step codes through
 * sendStep, and the Handler applies them to the step icons, connecting lines and message text.
 * Closing cancels the task, and dismiss clears the handler so later steps are dropped.
 */
package org.alrenor.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.alrenor.R;
import org.alrenor.net.PingUtils;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.Utils;
import org.alrenor.xmpp.XmppManager;

public class NetCheckDialog extends Dialog implements View.OnClickListener {

    private ImageView step1;
    private ImageView step2;
    private ImageView step3;
    private ImageView line1;
    private ImageView line2;
    private TextView msgView;
    private Button closeButton;
    private Activity activity;
    private Handler handler;
    private String moduleUrl;
    private AsyncTask<Void, Void, Integer> checkTask;

    public NetCheckDialog(Activity context, String moduleUrl) {
        super(context);
        activity = context;
        this.moduleUrl = moduleUrl;
        LogUtils.debug(getClass().getName(), "moduleUrl:" + moduleUrl);
        // Step codes 1, 3 and 5 mark stages one, two and three as failed. Codes 2 and 4 mark the
        // previous stage as passed and start the spinner on the next one, and code 6 marks the
        // last stage as passed. The Handler is bound to the thread that constructs the dialog.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        msgView.setText(R.string.net_check_localsetting_err);
                        step1.clearAnimation();
                        step1.setImageResource(R.drawable.net_check_ic_unpassed);
                        break;
                    case 2:
                        msgView.setText(R.string.net_check_pinging_baidu);
                        step1.clearAnimation();
                        step1.setImageResource(R.drawable.net_check_ic_passed);
                        line1.setImageResource(R.drawable.net_check_line_pass);
                        RotateAnimation rotateAnim = createRotateAnimation();
                        step2.setImageResource(R.drawable.net_check_ic_checking);
                        step2.setAnimation(rotateAnim);
                        rotateAnim.startNow();
                        break;
                    case 3:
                        msgView.setText(R.string.net_check_ping_baidu_err);
                        step2.clearAnimation();
                        step2.setImageResource(R.drawable.net_check_ic_unpassed);
                        break;
                    case 4:
                        msgView.setText(R.string.net_check_pinging_boxiao);
                        step2.clearAnimation();
                        step2.setImageResource(R.drawable.net_check_ic_passed);
                        line2.setImageResource(R.drawable.net_check_line_pass);
                        RotateAnimation rotateAnim2 = createRotateAnimation();
                        step3.setImageResource(R.drawable.net_check_ic_checking);
                        step3.setAnimation(rotateAnim2);
                        rotateAnim2.startNow();
                        break;
                    case 5:
                        msgView.setText(R.string.net_check_ping_boxiao_err);
                        step3.clearAnimation();
                        step3.setImageResource(R.drawable.net_check_ic_unpassed);
                        break;
                    case 6:
                        msgView.setText(R.string.net_check_check_finished);
                        step3.clearAnimation();
                        step3.setImageResource(R.drawable.net_check_ic_passed);
                        break;
                }
            }
        };
        // Android requires window features to be requested before setContentView, which is called
        // below.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        getWindow().setGravity(Gravity.CENTER);
        View v = LayoutInflater.from(context).inflate(R.layout.net_check_dialog,
                null);
        step1 = (ImageView) v.findViewById(R.id.step1);
        step2 = (ImageView) v.findViewById(R.id.step2);
        step3 = (ImageView) v.findViewById(R.id.step3);
        line1 = (ImageView) v.findViewById(R.id.line1);
        line2 = (ImageView) v.findViewById(R.id.line2);
        msgView = (TextView) v.findViewById(R.id.msg);
        closeButton = (Button) v.findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        setContentView(v);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The dialog takes 80% of the screen width, for example 864 px on a 1080 px screen.
        lp.width = (int) (Utils.getScreenWidth(context) * 0.8);
        getWindow().setAttributes(lp);
        // Back presses and outside taps do not close the dialog; the close button does.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    private RotateAnimation createRotateAnimation() {
        // Turns a full circle around the view's center every 1000 ms at constant speed, repeating
        // until clearAnimation stops it.
        RotateAnimation rotateAnim = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnim.setFillAfter(true);
        rotateAnim.setDuration(1000L);
        rotateAnim.setRepeatCount(-1);
        rotateAnim.setInterpolator(new LinearInterpolator());

        return rotateAnim;
    }

    private void sendStep(int what) {
        // The field is read once into a local, so dismiss nulling it between the check and the
        // send cannot throw; after dismiss the step is silently dropped.
        Handler h = handler;
        if (null != h) {
            h.sendEmptyMessage(what);
        }
    }

    @Override
    public void show() {
        super.show();
        // Stage one shows its spinner as soon as the dialog is visible, and the handler's codes
        // stop it later.
        RotateAnimation rotateAnim = createRotateAnimation();
        step1.setImageResource(R.drawable.net_check_ic_checking);
        step1.setAnimation(rotateAnim);
        rotateAnim.startNow();
        checkTask = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                XmppManager mXmppManager;
                try {
                    // A one-second pause comes before the first check. An interrupt from
                    // cancel(true) ends it early, the exception is ignored and the checks still
                    // run.
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
                if (Utils.isNetworkAvailable()) {
                    sendStep(2);
                    String pingBaidu = PingUtils.fetchUrl(
                            "http://www.baidu.com", null);
                    // A null or empty body counts as a stage-two failure, and so does any body
                    // without the fixed text, so only the expected page passes.
                    if (!TextUtils.isEmpty(pingBaidu)) {
                        if (pingBaidu.contains("百度一下，你就知道")) {
                            sendStep(4);
                            // the own server is checked through the XMPP connection
                            if ("service.example".equals(moduleUrl)) {
                                mXmppManager = XmppManager.getInstance(
                                        activity);
                                if (mXmppManager.isConnected()) {
                                    sendStep(6);
                                } else {
                                    sendStep(5);
                                }
                            } else {
                                String pingBoxiao = PingUtils.fetchUrl(moduleUrl,
                                        null);
                                // For any other module, any non-empty body from moduleUrl counts
                                // as reachable.
                                if (!TextUtils.isEmpty(pingBoxiao)) {
                                    sendStep(6);
                                } else {
                                    sendStep(5);
                                }
                            }

                        } else {
                            sendStep(3);
                        }
                    } else {
                        sendStep(3);
                    }
                } else {
                    sendStep(1);
                }
                // The result is unused; progress is reported only through sendStep.
                return null;
            }
        };
        checkTask.execute();
    }

    @Override
    public void onClick(View v) {
        if (R.id.close == v.getId()) {
            if (null != checkTask) {
                // cancel(true) requests an interrupt of the background thread, and clearing the
                // field drops the reference to the task.
                checkTask.cancel(true);
                checkTask = null;
            }
            dismiss();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (null != handler) {
            // Passing null removes every pending step message, so no queued update touches the
            // views after close; the null field then makes sendStep do nothing.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Drops the activity reference that the XMPP check used.
        activity = null;
    }

}
