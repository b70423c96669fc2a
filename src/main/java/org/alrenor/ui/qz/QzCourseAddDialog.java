/*
 * Dialog owned by QzCourseManage for adding a course with a name and a one-character description.
 * OK validates the inputs against the owner's course list, closes the dialog, and calls
 * addHomeworkCourse on the application's task executor behind a progress dialog. The JSON reply
 * decides between reloading the owner's courses and reporting the failure. The dialog instance
 * keeps its inputs and clears them only after success.
 */
package org.alrenor.ui.qz;

import android.app.Dialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.model.QZBean;
import org.alrenor.model.QzCourseBean;
import org.alrenor.ui.common.BXProgressDialog;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.Utils;
import org.json.JSONObject;

public class QzCourseAddDialog extends Dialog implements View.OnClickListener {

    private EditText nameInput;
    private EditText descInput;
    private String logTag = "QzCourseAddDialog";
    private QzCourseManage owner;

    public QzCourseAddDialog(QzCourseManage context) {
        super(context);
        owner = context;

        // requestFeature has to be called before setContentView, or Android rejects it with an
        // exception.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        getWindow().setGravity(Gravity.CENTER);
        View v = LayoutInflater.from(context).inflate(
                R.layout.qz_add_course_dialog, null);
        Button okButton = (Button) v.findViewById(R.id.ok);
        okButton.setOnClickListener(this);
        Button cancelButton = (Button) v.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        setContentView(v);
        nameInput = (EditText) v.findViewById(R.id.courseName);
        descInput = (EditText) v.findViewById(R.id.courseDescription);

        WindowManager.LayoutParams lLayoutParams = getWindow().getAttributes();
        // Width is 80% of screen width, truncated to an int: a 1080-pixel screen gives 864.
        lLayoutParams.width = (int) (Utils.getScreenWidth(context) * 0.8);
        getWindow().setAttributes(lLayoutParams);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        super.show();
        // Focus goes to the name field each time the dialog appears.
        nameInput.requestFocus();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ok) {
            final BxApplication bxApp = BxApplication.getInstance();
            final String courseDescriptionStr = descInput.getText().toString();
            final String courseNameStr = nameInput.getText().toString();
            // Checks run in order and stop at the first failure: empty name, empty description,
            // then a description longer than one character. A two-character description is
            // therefore refused, while a single character passes.
            if (courseNameStr.length() == 0) {

                bxApp.showToast(R.string.courseNameNotEmpty);
                return;
            }
            if (courseDescriptionStr.length() == 0) {
                bxApp.showToast(R.string.courseDescriptionNoEmpty);
                return;
            }
            if (courseDescriptionStr.length() > 1) {
                bxApp.showToast(R.string.courseDescriptionTooLong);
                return;
            }
            final QzCourseBean newCourse = new QzCourseBean();
            newCourse.setCourseName(courseNameStr);

            // A bean with only the name set serves as the probe for contains, so duplicates are
            // found through QzCourseBean.equals; with a null course list the check is skipped.
            if (owner.courses != null && owner.courses.contains(newCourse)) {
                bxApp.showToast(R.string.courseNameExists);
                return;
            }
            // The input dialog closes before the request starts, so only the progress dialog on
            // the owner stays visible.
            cancel();
            final BXProgressDialog dialog = bxApp.createProgressDialog(owner,
                    owner.getString(R.string.addingCourse));
            dialog.show();
            bxApp.runOnTaskExecutor(new Runnable() {
                @Override
                public void run() {
                    QZBean qzBean = QzManager.getInstance().getCurrentQz();
                    String result = bxApp.getControllerNet().addHomeworkCourse(
                            owner, qzBean.getCircleId(),
                            courseNameStr, courseDescriptionStr);

                    // The progress dialog is dismissed on the UI thread as soon as the call
                    // returns, before the reply is parsed.
                    owner.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            dialog.cancel();
                        }
                    });

                    try {
                        // Any failure here, such as malformed JSON or a missing status key, is
                        // caught below as a Throwable, logged and reported with the failure toast.
                        JSONObject responseJson = new JSONObject(result);
                        boolean createStatus = responseJson
                                .getBoolean("status");
                        if (createStatus) {
                            bxApp.showToast(R.string.addSucc);
                            owner.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Reloading and clearing happen on the UI thread; clearing
                                    // leaves the reused dialog empty for the next course.
                                    owner.loadCourses();

                                    nameInput.setText("");
                                    descInput.setText("");
                                }
                            });

                        } else {
                            bxApp.showToast(R.string.addFail);
                            // The parsed reply is passed on so its error can be shown to the user
                            // in a dialog over the owner.
                            ErrorMessageManager.handleErrorWithDialog(
                                    owner, responseJson);
                        }
                    } catch (Throwable e) {
                        LogUtils.debug(logTag, Log.getStackTraceString(e));
                        bxApp.showToast(R.string.addFail);
                    }
                }
            });
        } else if (id == R.id.cancel) {
            cancel();
        }
    }

}
