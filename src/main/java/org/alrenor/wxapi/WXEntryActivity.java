/*
 * Sends share requests and mini-program launch requests to WeChat through its open SDK and handles
 * the replies. onCreate registers the API, then first lets the SDK consume any callback intent.
 * Otherwise it reads the launch extras and either launches the mini program or shares a webpage,
 * storing the share details in the BxApplication singleton before finishing. Replies reach onResp,
 * which picks a result message and, for shares, uploads a share record on a background executor
 * using those stored details. onActivityResult sends an app-extend message built from a chosen
 * image.
 */
package org.alrenor.wxapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.alrenor.BxApplication;
import org.alrenor.Constants;
import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.uikit.CameraUtil;
import org.alrenor.uikit.Util;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.ImageUtils;
import org.alrenor.utils.LogUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    private IWXAPI wxApi;
    /**
     * Resolved once when the class loads and shared by every instance; used as the base folder
     * when locating an image in onActivityResult.
     */
    private static final String externalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    private boolean isSend;
    private boolean isMiniProgramLaunch;

    String TAG = WXEntryActivity.class.getSimpleName();

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
        }
    };

    private void registerWxApi() {
        // Must run before any handleIntent or sendReq call, because every other method uses wxApi
        // without a null check.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        wxApi.registerApp("YOUR_WX_APP_ID");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wx_demo);
        registerWxApi();
        // handleIntent returns true when the intent is a callback from WeChat; onResp has then
        // already run synchronously, so the activity just closes.
        if (wxApi.handleIntent(getIntent(), this)) {
            finish();
            return;
        }

        Intent in = getIntent();
        if (in == null) {
            finish();
        } else {
            // Because the flag is read only after the callback check, an instance created for a
            // callback still holds false when onResp runs.
            isMiniProgramLaunch = in.getBooleanExtra("xcv", false);
            if(isMiniProgramLaunch){
                launchMiniProgram();
            }else {

                // A missing "isSend" extra defaults to true, which selects the timeline scene in
                // shareWebpage and stores send flag 2 (false stores 1).
                isSend = in.getBooleanExtra("isSend", true);
                String sharingAddress = in.getStringExtra("sharingAddress");
                String detailAddress = in.getStringExtra("detailAddress");
                String siteId = in.getStringExtra("siteId");
                String title = in.getStringExtra("title");
                String desc = in.getStringExtra("desc");
                String sharingIconUrl = in.getStringExtra("sharingIconUrl");
                // The share details go into the application singleton rather than fields, so
                // onResp can read them back through its getters.
                BxApplication.getInstance().setSharingInfo(sharingAddress, detailAddress, desc, isSend ? 2 : 1);
                LogUtils.debug(TAG, " detailAddress==>>" + detailAddress + " siteId==" + siteId);
                shareWebpage(isSend, detailAddress, title, desc);
            }
        }
    }

    private void launchMiniProgram() {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ID";
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        wxApi.sendReq(req);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // Re-dispatches callbacks delivered to an existing instance; onReq or onResp is invoked
        // from here.
        wxApi.handleIntent(intent, this);
    }

    public void onClick(View paramView) {
        switch (paramView.getId()) {

            case R.id.startWX:
                // The toast shows the boolean returned by openWXApp.
                Toast.makeText(this, "launch result = " + wxApi.openWXApp(), Toast.LENGTH_LONG).show();
                break;

            case R.id.shareSomeThing:
                startActivity(new Intent(this, SendToWXActivity.class));
                // This activity closes once the other screen is started.
                finish();
                break;


            default:
                break;
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Result holds a string resource id for the toast, chosen from the SDK error code: 0
        // success, -2 cancel, -4 deny, anything else unknown.
        int result = 0;

        switch (baseResp.errCode) {
            case 0:
                result = R.string.wx_code_success;
                // Only a successful reply sets a result code for the calling activity.
                setResult(20);
                break;
            case -2:
                result = R.string.wx_code_cancel;
                break;
            case -4:
                result = R.string.wx_code_deny;
                break;
            default:
                result = R.string.wx_code_unknown;
                break;
        }
        // Share replies upload a share record and show the toast; mini-program replies are routed
        // to handleMiniProgramResp instead.
        if (!isMiniProgramLaunch) {
            String des = BxApplication.getInstance().getShareDesc();
            String url = BxApplication.getInstance().getSharingAddress();
            int send = BxApplication.getInstance().getShareSend();
            LogUtils.debug(TAG, "onResp resp.errCode==>>" + baseResp.errCode);
            LogUtils.debug(TAG, "onResp des==>>" + des + "  sharingAddress=" + url);
            uploadShareRecord(url, des, send);
            Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        }
        else handleMiniProgramResp(baseResp);
    }

    private void handleMiniProgramResp(BaseResp baseResp) {
        // Reply types other than 19 are ignored, and no cast is attempted on them.
        switch (baseResp.getType()) {
            // mini program launch response
            case 19:
                WXLaunchMiniProgram.Resp launchMiniProResp = (WXLaunchMiniProgram.Resp) baseResp;
                String extraData = launchMiniProResp.extMsg;

                String text = String.format("openid=%s\nextMsg=%s\nerrStr=%s", launchMiniProResp.openId, launchMiniProResp.extMsg, launchMiniProResp.errStr);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();

                break;
        }
    }

    private void shareWebpage(boolean isSend, String detailAddress, String title, String desc) {

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = detailAddress;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = desc;
        try {
            // A missing or undecodable icon file leaves thumbBmp null, and any exception is only
            // printed, so the webpage message is still sent without a thumbnail.
            Bitmap thumbBmp = BitmapFactory.decodeFile(Constants.iconFile);
            if (thumbBmp != null) {
                // only attach the thumbnail if it fits in 5 KB
                byte[] output = Util.bitmapToBytes(thumbBmp, true);
                // A thumbnail larger than 5120 bytes is dropped rather than shrunk.
                if (output.length <= 5120)
                    msg.thumbData = output;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = this.buildRequestId("webpage");
        req.message = msg;
        // isSend true posts to the timeline; false sends into a chat session.
        req.scene = isSend ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        boolean reqResult = wxApi.sendReq(req);
        // When the SDK refuses the request, the caller gets result -10; either way the activity
        // finishes right after sending.
        if (!reqResult) {
            setResult(-10);
        }
        finish();
    }

    private String buildRequestId(String type) {
        // A null type gives just the millisecond count; otherwise the count is appended, so type
        // "webpage" at millisecond 1234 gives "webpage1234".
        return type == null ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.debug(TAG, " onActivityResult requestCode==>> " + requestCode);

        switch (requestCode) {
            case 257:
                WXAppExtendObject appdata = new WXAppExtendObject();
                // The image path is resolved from the returned intent, with the tencent folder
                // under external storage as the base directory.
                String filePath = CameraUtil.getImagePath(this, data, externalStorageDir + "/tencent/");
                appdata.filePath = filePath;
                appdata.extInfo = "this is ext info";

                WXMediaMessage msg = new WXMediaMessage();
                // The thumbnail is a downsampled decode of the same file that is attached as the
                // extend object.
                msg.setThumbImage(ImageUtils.decodeSampledBitmap(filePath));

                msg.title = "this is title";
                msg.description = "this is description";
                msg.mediaObject = appdata;

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = this.buildRequestId("appdata");
                req.message = msg;
                // Picks the scene from isSend as the raw numbers 1 or 0, the same choice
                // shareWebpage makes with named constants.
                req.scene = (isSend ? 1 : 0);
                wxApi.sendReq(req);

                finish();
                break;
        }
    }

    /**
     * The network call and JSON parsing run on the application's task executor, off the calling
     * thread; outcomes are posted to handler as what-codes 3 on success and -1 on failure.
     */
    private void uploadShareRecord(final String sharingAddress, final String des, final int send) {
        BxApplication.getInstance().runOnTaskExecutor(new Runnable() {
            @Override
            public void run() {
                String result = BxApplication.getInstance().getControllerNet().shareContent(sharingAddress, send, des);
                JSONObject jso = null;
                try {
                    jso = new JSONObject(result);
                    Message msg = new Message();
                    // A response whose "status" is false is passed to the error manager together
                    // with the parsed object.
                    if (jso.getBoolean("status")) {
                        handler.sendEmptyMessage(3);
                    } else {
                        ErrorMessageManager.handleErrorWithDialog(WXEntryActivity.this, jso);
                        handler.sendEmptyMessage(-1);
                    }
                } catch (JSONException e) {
                    // When parsing fails, jso is still null if the string itself was not valid
                    // JSON, or holds the parsed object if only the "status" key was missing or not
                    // a boolean.
                    ErrorMessageManager.handleErrorWithDialog(WXEntryActivity.this, jso);
                    handler.sendEmptyMessage(-1);
                    e.printStackTrace();
                }
            }
        });
    }

}
