/*
 * Shows a text box and a timeline check box. Tapping send wraps the text into a WeChat text
 * message and hands it to the WeChat SDK. The API object is created and registered in onCreate,
 * before any click can send.
 */
package org.alrenor.wxapi;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.alrenor.R;
import org.alrenor.support.BaseActivity;

/**
 * Sends a typed text to a WeChat chat or to the timeline; opened from the WeChat screen's
 * "share something" button. WeChat's reply comes back to WXEntryActivity.
 */
public class SendToWXActivity extends BaseActivity implements View.OnClickListener {

    private IWXAPI wxApi;
    private EditText textView;
    private CheckBox timelineBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_to_wx);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        // registerApp is called once here, so the sendReq in onClick uses a registered app id.
        wxApi.registerApp("YOUR_WX_APP_ID");
        textView = (EditText) findViewById(R.id.send_text);
        timelineBox = (CheckBox) findViewById(R.id.is_timeline);
        findViewById(R.id.send_text_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String text = textView.getText().toString();
        if (TextUtils.isEmpty(text)) {
            // An empty text sends nothing and keeps the screen open.
            return;
        }
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The time-based transaction tags this request so its reply can be told apart from others.
        req.transaction = "text" + System.currentTimeMillis();
        req.message = msg;
        req.scene = timelineBox.isChecked() ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
        // The screen closes right after the hand-off; it does not wait for WeChat's answer.
        finish();
    }
}
