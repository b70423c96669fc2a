/*
 * Handles the network side of question-and-reply records: loading recipient labels, publishing or
 * editing, deleting, replying, and paging through inbox and sent lists for parents and teachers.
 * Each method calls the network controller synchronously and expects a JSON reply with a boolean
 * "status" and, on success, a "data" array. Results are mirrored into the ZTCDBController cache.
 * Dialogs and screen updates are mostly posted through runOnUiThread, which suits callers that run
 * these methods off the UI thread. parseRecords turns each data array into ZTCRecord objects and
 * fills avatar URLs from the contact database in contactDb.
 */
package org.alrenor.controller;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.ContactDBController;
import org.alrenor.database.ZTCDBController;
import org.alrenor.model.ZTCRecord;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.ui.school.ztc.PublishZTCMsg;
import org.alrenor.ui.school.ztc.ZTC4Parent;
import org.alrenor.ui.school.ztc.ZTC4Teacher;
import org.alrenor.ui.school.ztc.ZTCDetail;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.LogUtils4Exception;
import org.json.JSONArray;
import org.json.JSONObject;

public class ZTCController {

    /**
     * Contact database that parseRecords uses to look up avatar URLs for publishers and repliers
     * by id.
     */
    private ContactDBController contactDb = new ContactDBController(BxApplication.getInstance().getBaseContext());

    /**
     * Fetch available recipients information
     *
     * @param cxt
     * @param accNo
     * @param uRole
     */
    public void loadLabels(final BxApplication bxApp, final PublishZTCMsg cxt, String accNo, final int uRole) {
        // On success the raw data array is stored in cxt.replyerList for extractLabels to read
        // later, and nothing is returned. A status false reply calls showLoadError and the server
        // error dialog. Any exception calls showLoadError and is logged.
        try {
            String result = bxApp.getControllerNet().getSenderList(cxt, bxApp.userInfo.getData().getBxc_user().getUrl_adapter());

            JSONObject obj = new JSONObject(result);
            boolean status = obj.getBoolean("status");
            if (status) {
                cxt.replyerList = obj.getJSONArray("data");

            } else {
                cxt.showLoadError();
                ErrorMessageManager.handleErrorWithDialog(cxt, obj);
            }
        } catch (Exception e) {
            cxt.showLoadError();
            LogUtils4Exception.logException(getClass().getName(), e);
        }

    }

    /**
     * get labels from JSONArray
     *
     * @param cxt
     * @param replyerList
     * @return
     */
    public String[] extractLabels(final PublishZTCMsg cxt, JSONArray replyerList) {
        // Returns null for a null array. An entry without a readable "label" stays null in the
        // result and triggers showLoadError once per bad entry, while the other entries are still
        // filled.
        String[] result = null;
        if (replyerList == null)
            result = null;
        else {
            int len = replyerList.length();
            result = new String[len];
            for (int i = 0; i < len; i++) {
                try {
                    JSONObject obj = replyerList.getJSONObject(i);
                    result[i] = obj.getString("label");
                } catch (Exception e) {
                    cxt.showLoadError();
                    LogUtils4Exception.logException(getClass().getName(), e);
                }
            }
        }
        return result;
    }

    /**
     * Save record
     *
     * @param bxApp      Application
     * @param cxt        Activity instance
     * @param dialog     ProgressDialog <br>
     *                   Code:<br>
     *                   1. check null or not <br>
     *                   2. Send request to server <br>
     *                   3. save record to db <br>
     *                   4. return to list view
     */
    public void saveRecord(final BxApplication bxApp, final Activity cxt,
                           final BXProgressDialog dialog, final String askerAccNo,
                           final String title, final String replyerAccNo,
                           final String content, final boolean isNew,
                           final String recordId, final ZTCDBController dc, boolean sendToFlag, String sendTolabel) {

        // Checks run in the order title, recipient, content, and only the first failure is
        // reported as a toast before the method returns. The recipient check applies only to new
        // records.
        if (TextUtils.isEmpty(title)) {
            cxt.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    bxApp.showToast(R.string.subjectNotNull);
                }
            });

        } else if (isNew && TextUtils.isEmpty(replyerAccNo)) {
            cxt.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    bxApp.showToast(R.string.replyerhNotNull);
                }
            });

        } else if (TextUtils.isEmpty(content)) {
            cxt.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    bxApp.showToast(R.string.contentNotNull);
                }
            });

        } else {
            cxt.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialog.show();
                }
            });
            try {
                String result;
                // postZtc and alterZtc take their arguments in different orders: alterZtc puts
                // content before recordId and replyerAccNo. Copying one call's argument list onto
                // the other would send fields to the wrong parameters.
                if (isNew)
                    result = bxApp.getControllerNet().postZtc(cxt, bxApp.userInfo.getData().getBxc_user().getUrl_adapter(), askerAccNo,
                            title, replyerAccNo, content,sendToFlag,sendTolabel);
                else
                    result = bxApp.getControllerNet().alterZtc(cxt, bxApp.userInfo.getData().getBxc_user().getUrl_adapter(), askerAccNo,
                            title, content, recordId, replyerAccNo, sendToFlag,sendTolabel);
                // The dialog is dismissed before the reply is parsed, so a malformed reply still
                // closes it. The catch block cancels it again for failures thrown before this
                // point.
                cxt.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dialog.cancel();
                    }
                });
                JSONObject jsoResult = new JSONObject(result);
                boolean status = jsoResult.getBoolean("status");
                if (status) {
                    // For a new record the returned ZTCRecord holds only its default field values.
                    // The calling screen receives it under the "record" extra with result code 1
                    // before this activity finishes.
                    final ZTCRecord record = new ZTCRecord();

					// Only edited records are written to the local db here
					if (!isNew) {
						record.id = recordId;
						record.question = content;
						record.subject = title;
						record.publisher = askerAccNo;
						dc.updateRecord(record);
					}
					cxt.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (isNew)
                                bxApp.showToast(R.string.publishSucc);
                            else
                                bxApp.showToast(R.string.editSucc);

                            Intent data = new Intent();
                            data.putExtra("record", record);

                            cxt.setResult(1, data);
                            cxt.finish();
                        }
                    });
                } else {
                    // On status false the dialog is already closed and the screen stays open, so
                    // the user can try again.
                    ErrorMessageManager.handleErrorWithDialog(cxt, jsoResult);
                }
            } catch (Exception e) {
                cxt.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dialog.cancel();
                    }
                });
                // Any exception shows a publish or edit failure toast depending on isNew. This
                // includes a null or non-JSON reply and a missing status key.
                if (isNew)
                    bxApp.showToast(R.string.publishFail);
                else
                    bxApp.showToast(R.string.editFail);

                LogUtils4Exception.logException(getClass().getName(), e);
            }
        }
    }

    /**
     * Remove record from web service and local db
     * <p/>
     * body <br>
     * Code:<br>
     * 1. Remove record from server <br>
     * 2. Remove record from local db <br>
     * 3. Refresh UI
     *
     * @param bxApp        Application
     * @param cxt          Activity instance
     * @param dialog       ProgressDialog
     * @param recordId     Record id
     * @param publisher
     * @param dc           Db controller
     */
    public void deleteRecord(final BxApplication bxApp, final ZTC4Parent cxt,
                             final BXProgressDialog dialog, final String recordId, String
                                     publisher, final ZTCDBController dc) {
        // The server delete runs first. The local row and the selected list entry are removed only
        // after status true, so a failed request leaves both untouched.
        cxt.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialog.show();
            }
        });
        try {
            String result = bxApp.getControllerNet().deleteZtc(cxt, bxApp.userInfo.getData().getBxc_user().getUrl_adapter(), recordId, publisher);
            cxt.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialog.cancel();
                }
            });
            JSONObject jsoResult = new JSONObject(result);
            boolean status = jsoResult.getBoolean("status");
            if (status) {
                dc.deleteRecord(recordId);
                cxt.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        cxt.removeSelectedRecord();
                    }
                });
            } else {
                ErrorMessageManager.handleErrorWithDialog(cxt, jsoResult);
            }

        } catch (Exception e) {
            // An exception only closes the dialog and logs it; no message is shown to the user.
            cxt.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialog.cancel();
                }
            });
            LogUtils4Exception.logException(getClass().getName(), e);
        }

    }

    /**
     * Response to question
     * <p/>
     * body <br>
     * Code:<br>
     * 1. Check null or not <br>
     * 2. Send request <br>
     * 3. Refresh UI
     *
     * @param bxApp    Application
     * @param cxt      Activity instance
     * @param dialog   ProgressDialog
     * @param answer   Response
     * @param recordId Record id
     * @param dc       Db controller
     */
    public void replyRecord(final BxApplication bxApp, final ZTCDetail cxt, final BXProgressDialog dialog, final String answer, final String recordId,
                            final ZTCDBController dc, final String replier) {
        // An empty answer shows a toast and sends nothing to the server.
        if (TextUtils.isEmpty(answer)) {
            cxt.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    bxApp.showToast(R.string.replyNotNull);
                }
            });
        } else {
            cxt.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialog.show();
                }
            });
            try {
                String result = bxApp.getControllerNet().replyZtc(cxt, bxApp.userInfo.getData().getBxc_user().getUrl_adapter(), recordId, answer, replier);
                cxt.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dialog.cancel();
                    }
                });
                JSONObject jsoResult = new JSONObject(result);
                boolean status = jsoResult.getBoolean("status");
                if (status) {
                    // The cached answer records the current user as replier, using the decrypted
                    // user id and the account name, so the local copy matches the server without a
                    // reload.
                    dc.updateAnswer(recordId, answer, bxApp.getDecryptedUserId(), bxApp.userInfo.getData().getBxc_user().getName());
                    cxt.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            cxt.applyReply(answer);
                            bxApp.showToast(R.string.replySucc);
                        }
                    });

                } else {
                    // A status false reply shows both the failure toast and the server's error
                    // dialog.
                    bxApp.showToast(R.string.replyFail);
                    ErrorMessageManager.handleErrorWithDialog(cxt, jsoResult);
                }
            } catch (Exception e) {
                cxt.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        dialog.cancel();
                    }
                });
                bxApp.showToast(R.string.replyFail);
                LogUtils4Exception.logException(getClass().getName(), e);
            }
        }

    }

    /**
     * Load parents records from server for every specified parent
     *
     * @param dialog  : ProgressDialog
     * @param bxApp   : BxApplication
     * @param cxt     : Parents of ZTC browse list content class
     * @param dc      : ZTC database operation class
     * @param pageNum : Page
     * @return true: success
     * false: failure
     */
    public boolean loadParentInbox(final BXProgressDialog dialog, final BxApplication
            bxApp, final ZTC4Parent cxt,
                                   final ZTCDBController dc, int pageNum, boolean isManual) {
        // Returns true only when the server reports status true, even if parseRecords dropped
        // malformed entries. For status false, the error dialog is shown only for manual
        // refreshes.
        boolean flg = false;
        cxt.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialog.show();
            }
        });
        try {
            String result = bxApp.getControllerNet().getParentZtcDetails(cxt, bxApp.userInfo.getData().getBxc_user().getUrl_adapter(), pageNum);
            cxt.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialog.cancel();
                }
            });
            JSONObject obj = new JSONObject(result);
            boolean status = obj.getBoolean("status");
            if (status) {
                flg = true;
                List<ZTCRecord> tmp = parseRecords(obj.getJSONArray("data"), false);
                // Page 1 replaces the cached inbox (flag false) and tells the screen to replace
                // its list. Later pages are only appended on screen and never cached, so the
                // database holds just the first page.
                if (1 == pageNum) {
                    dc.clearRecords(false);
                    dc.insertRecords(tmp, false);
                    cxt.onRecordsLoaded(tmp, true);
                } else
                    cxt.onRecordsLoaded(tmp, false);
            } else {
                if (isManual)
                    ErrorMessageManager.handleErrorWithDialog(cxt, obj);
            }
        } catch (Exception e) {
            cxt.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialog.cancel();
                }
            });
            // stopRefreshing is called only when the request or parsing throws, not when the server
            // returns status false.
            cxt.stopRefreshing();
            LogUtils4Exception.logException(getClass().getName(), e);
        }
        return flg;

    }

    /**
     * Load parents records from server for every specified teacher
     *
     * @param dialog  : ProgressDialog
     * @param bxApp   : BxApplication
     * @param cxt     : Teachers of ZTC browse list content class
     * @param dc      : ZTC database operation class
     * @param pageNum : Page
     * @return true: success
     * false: failure
     */
    public boolean loadTeacherInbox(final BXProgressDialog dialog, final BxApplication
            bxApp, final ZTC4Teacher cxt,
                                    final ZTCDBController dc, int pageNum, boolean isManual) {
        // Follows the loadParentInbox flow with the teacher endpoint and teacher avatar rules. The
        // difference is that a status false reply always stops refreshing and always shows the
        // error dialog, whatever isManual is.
        boolean flg = false;
        cxt.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialog.show();
            }
        });
        try {
            String result = bxApp.getControllerNet().getTeacherZtcDetails(cxt, bxApp.userInfo.getData().getBxc_user().getUrl_adapter(), pageNum);
            cxt.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialog.cancel();
                }
            });
            JSONObject obj = new JSONObject(result);
            boolean status = obj.getBoolean("status");
            if (status) {
                flg = true;
                List<ZTCRecord> tmp = parseRecords(obj.getJSONArray("data"), true);
                if (1 == pageNum) {
                    dc.clearRecords(false);
                    dc.insertRecords(tmp, false);
                    cxt.addRecords(tmp, true);
                } else
                    cxt.addRecords(tmp, false);
            } else {
                cxt.stopRefreshing();
                ErrorMessageManager.handleErrorWithDialog(cxt, obj);
            }
        } catch (Exception e) {
            cxt.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialog.cancel();
                }
            });
            cxt.stopRefreshing();
            LogUtils4Exception.logException(getClass().getName(), e);
        }
        return flg;

    }

    /**
     * Convert response to ztcRecords <br>
     * body<br>
     * 1. Parse each object <br>
     * 2. Retrieve important key-value pairs <br>
     * 3. Retrieve image url <br>
     */
    private List<ZTCRecord> parseRecords(JSONArray array, boolean isTeacher) {
        // Every key read below except replyDate must be present with the right type. Otherwise
        // that entry alone throws, is logged and is dropped, so the list can be shorter than the
        // array. An empty array yields an empty list.
        int len = array.length();
        List<ZTCRecord> tmp = new ArrayList<ZTCRecord>();
        BxApplication bxApp = BxApplication.getInstance();
        for (int i = 0; i < len; i++) {
            try {
                JSONObject jobj = array.getJSONObject(i);
                ZTCRecord record = new ZTCRecord();
                record.id = jobj.getString("id");
                record.subject = jobj.getString("subject");
                record.question = jobj.getString("question");
                record.answer = jobj.getString("answer");
                record.publisher = jobj.getString("publisher");
                record.publisherName = jobj.getString("publisherName");
                record.replier = jobj.getString("replier");
                record.replierName = jobj.getString("replierName");
                record.state = jobj.getBoolean("state");
                record.sendToSn = jobj.getString("sendToSn");
                record.sendTolabel = jobj.getString("sendTolabel");
                record.sendToFlag = jobj.getBoolean("sendToFlag");
                record.publishDate = jobj.getLong("publishDate");

                // replyDate is optional; when it is absent or JSON null, the record keeps its
                // default value.
                if (jobj.has("replyDate") && !jobj.isNull("replyDate"))
                    record.replyDate = jobj.getLong("replyDate");

                // Teachers get the publisher avatar from contacts. The replier avatar is the
                // user's own avatar when the replier id equals the user's scUserId, and a contact
                // lookup otherwise. For parents, the publisher avatar is set only when the parent
                // is the publisher and is otherwise left unset. The replier avatar then comes from
                // getPublicAvatarUrl instead.
                if (isTeacher) {
                    // Process publisher
                    record.publisherAvatarUrl = contactDb.getContactAvatarUrl(record.publisher);

                    // Process replier
                    if (bxApp.userInfo.getData().getBxc_user().getScUserId().equals(record.replier))
                        record.replierAvatarUrl = bxApp.userInfo.getData().getBxc_user().getAvatarUrl();
                    else
                        record.replierAvatarUrl = contactDb.getContactAvatarUrl(record.replier);
                } else {
                    // Process publisher
                    if (bxApp.userInfo.getData().getBxc_user().getScUserId().equals(record.publisher))
                        record.publisherAvatarUrl = bxApp.userInfo.getData().getBxc_user().getAvatarUrl();

                    // Process replier
                    record.replierAvatarUrl = contactDb.getPublicAvatarUrl(record.replier);
                }
                tmp.add(record);
            } catch (Exception e) {
                LogUtils4Exception.logException(getClass().getName(), e);
            }
        }
        return tmp;
    }

    /**
     * Load sent by teacher records <br>
     * body<br>
     * 1. Parse response with parseRecords <br>
     * 2. Transfer response data received list view<br>
     */
    public boolean loadTeacherSent(final BXProgressDialog dialog, final BxApplication
            bxApp, final ZTC4Teacher cxt,
                                   final ZTCDBController dc, int pageNum, boolean isManual) {
        // Uses the same getPublicZtcs endpoint as loadParentSent. It differs only in parsing with
        // the teacher avatar rules and in the screen callback it calls.
        boolean flg = false;
        cxt.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialog.show();
            }
        });
        try {
            String result = bxApp.getControllerNet().getPublicZtcs(cxt, bxApp.userInfo.getData().getBxc_user().getUrl_adapter(), pageNum);

            cxt.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialog.cancel();
                }
            });
            JSONObject obj = new JSONObject(result);
            boolean status = obj.getBoolean("status");
            if (status) {
                flg = true;
                List<ZTCRecord> tmp = parseRecords(obj.getJSONArray("data"), true);
                // Page 1 replaces the cached sent list, which is marked by the true flag on
                // clearRecords and insertRecords, kept apart from the inbox cache. Later pages
                // only append on screen.
                if (1 == pageNum) {
                    dc.clearRecords(true);
                    dc.insertRecords(tmp, true);
                    cxt.addRecords(tmp, true);
                } else
                    cxt.addRecords(tmp, false);
            } else {
                cxt.stopRefreshing();
                if (isManual)
                    ErrorMessageManager.handleErrorWithDialog(cxt, obj);
            }
        } catch (Exception e) {
            // stopRefreshing runs before the dialog is cancelled here, the reverse of the order in
            // the inbox loaders.
            cxt.stopRefreshing();
            cxt.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialog.cancel();
                }
            });
            LogUtils4Exception.logException(getClass().getName(), e);
        }
        return flg;
    }

    /**
     * Load sent by parents records
     *
     * @param dialog : ProgressDialog
     * @param bxApp  : Application
     * @param cxt    : Parent of ZTC browse list content
     * @param dc     : ZTC database operation class
     * @return true: success<br>
     * false: failure
     */
    public boolean loadParentSent(final BXProgressDialog dialog, final BxApplication
            bxApp, final ZTC4Parent cxt,
                                  final ZTCDBController dc, int pageNum, boolean isManual) {
        // Returns true only on status true. The error dialog for a status false reply appears only
        // for manual refreshes.
        boolean flg = false;
        cxt.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                dialog.show();
            }
        });
        try {
            String result = bxApp.getControllerNet().getPublicZtcs(cxt, bxApp.userInfo.getData().getBxc_user().getUrl_adapter(), pageNum);

            cxt.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialog.cancel();
                }
            });
            JSONObject obj = new JSONObject(result);
            boolean status = obj.getBoolean("status");
            if (status) {
                flg = true;
                List<ZTCRecord> tmp = parseRecords(obj.getJSONArray("data"), false);
                if (1 == pageNum) {
                    // Page 1 clears and refills the cached sent list and replaces the screen list.
                    // Later pages are appended to the screen only, so the cache holds just the
                    // first page.
                    dc.clearRecords(true);
                    dc.insertRecords(tmp, true);
                    cxt.onRecordsLoaded(tmp, true);
                } else
                    cxt.onRecordsLoaded(tmp, false);
            } else {
                // Parents get stopRefreshing for both a status false response and an exception, and so
                // do teachers.
                cxt.stopRefreshing();
                if (isManual)
                    ErrorMessageManager.handleErrorWithDialog(cxt, obj);
            }
        } catch (Exception e) {
            cxt.stopRefreshing();
            cxt.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    dialog.cancel();
                }
            });
            LogUtils4Exception.logException(getClass().getName(), e);
        }
        return flg;
    }
}
