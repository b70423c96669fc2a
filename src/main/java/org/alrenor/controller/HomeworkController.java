/*
 * Provides static helpers for homework evaluation categories. loadEvaluationIds returns them from
 * a preferences cache or, when the cache is empty, fetches them from the server and caches the raw
 * JSON. The other two helpers look items up in the list it returns.
 */
package org.alrenor.controller;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alrenor.BxApplication;
import org.alrenor.database.BxPreferences;
import org.alrenor.ui.school.homework.HomeworkPublish;
import org.alrenor.ui.school.homework.model.EvaluationIdModel;
import org.alrenor.utils.ErrorMessageManager;
import org.alrenor.utils.JsonTools;
import org.alrenor.utils.LogUtils4Exception;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeworkController {

    /**
     * Returns null when the fetch fails, the server reports failure or parsing throws. Exceptions
     * are logged, not rethrown.
     */
    public static List<EvaluationIdModel> loadEvaluationIds(Context cxt,
            BxApplication app) {

        List<EvaluationIdModel> objList = null;
        String str = BxPreferences.getString(cxt, "bx_global_sp",
                "homework_evaluation");
        try {
            if (!TextUtils.isEmpty(str)) {
                objList = JsonTools
                        .jsonToEvaluationIdModel(str);
            } else {
                String result = app.getControllerNet().getEvaluationList(cxt);
                JSONObject jso_result = new JSONObject(result);

                if (jso_result.has("status")
                        && jso_result.getBoolean("status")
                        && !TextUtils.isEmpty(jso_result.getString("data"))) {
                    String str_jsa = jso_result.getString("data");
                    objList = JsonTools
                            .jsonToEvaluationIdModel(str_jsa);

                    // Only a successful, non-empty response is cached, so a failed fetch is tried
                    // again on the next call.
                    BxPreferences.putString(cxt, "bx_global_sp",
                            "homework_evaluation", str_jsa);
                } else {
                    ErrorMessageManager.handleError(jso_result);
                }
            }
        } catch (Exception e) {
            LogUtils4Exception.logException(HomeworkPublish.class
                    .getSimpleName(), e);
        }
        return objList;
    }

    /**
     * objList must not be null; when ids repeat, the last name wins.
     */
    public static Map<Integer, String> buildIdNameMap(
            List<EvaluationIdModel> objList) {
        Map<Integer, String> map = new HashMap<Integer, String>();
        for (EvaluationIdModel model : objList) {
            map.put(model.getEvaluationId(), model.getName());
        }
        return map;
    }

    /**
     * When several models share the id, the last one's data wins. Returns null when none matches,
     * the data is empty or it does not parse as a JSON array.
     */
    public static JSONArray findEvaluationData(List<EvaluationIdModel> objList,
            int id) {
        String str = "";
        for (EvaluationIdModel model : objList) {
            if (id == model.getEvaluationId()) {
                str = model.getData();
            }
        }
        try {
            if (!TextUtils.isEmpty(str)) {
                return new JSONArray(str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
