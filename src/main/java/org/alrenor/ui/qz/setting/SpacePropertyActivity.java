/*
 * Lets the user pick one value of a space property from a list loaded from the server, then hands
 * the choice back to the calling screen. onCreate reads the property type and current value from
 * the intent, binds the views and builds the list adapter around the shared propertyItems list. It
 * then starts the one request that matches the type. The success callback parses the JSON into
 * model objects and copies them into propertyItems, so the adapter sees them through that same
 * list. Tapping a row moves the highlight, confirm returns the choice as a result, and back closes
 * without one.
 */
package org.alrenor.ui.qz.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.alrenor.R;
import org.alrenor.model.SpaceCategory;
import org.alrenor.model.SpacePeriod;
import org.alrenor.model.SpaceProperty;
import org.alrenor.model.SpaceStage;
import org.alrenor.model.SpaceVisibleRange;
import org.alrenor.net.AsyncHttpHelper;
import org.alrenor.net.BxTextHttpResponseHandler;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;

public class SpacePropertyActivity extends BaseActivity implements View.OnClickListener {
    private static final String tag = SpacePropertyActivity.class.getSimpleName();

    @InjectView(R.id.goback)
    LinearLayout goback;
    @InjectView(R.id.title)
    TextView title;
    @InjectView(R.id.right_cancel)
    TextView confirm;
    /**
     * Picks both the header title and which of the four loaders loadData runs. It is read once in
     * onCreate from the propertyType extra.
     */
    private String propertyType;
    /**
     * The value the caller passed as propertyBean. It seeds the highlight and is returned
     * unchanged if the user confirms without tapping a row, and it is null when the extra is
     * absent.
     */
    private SpaceProperty initialProperty;
    private SpaceProperty selectedProperty;
    /**
     * Maps each accepted propertyType to its header title. It is filled once in the static block
     * and shared by all instances; a type not listed here gets a null title.
     */
    private static Map<String, String> propertyTitles = new HashMap<String, String>();
    private BXProgressDialog progressDialog;
    /**
     * Shared by reference with propertyAdapter, so it must be changed in place with clear and
     * addAll and never reassigned, or the adapter would keep showing the old list.
     */
    private List<SpaceProperty> propertyItems = new ArrayList<SpaceProperty>();
    private SpacePropertyAdapter propertyAdapter;

    @InjectView(R.id.space_property_list)
    ListView spacePropertyListView;
    @InjectView(R.id.emptyView)
    TextView emptyView;

    static {
        propertyTitles.put("space_category", "空间类型");
        propertyTitles.put("space_period", "所属学年");
        propertyTitles.put("space_visible_range", "可视范围");
        propertyTitles.put("space_stage", "教学阶段");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before injectViews, and the views must be injected before
        // initViews and initListeners use them. loadData comes last because its callbacks use the
        // adapter built in initViews.
        setContentView(R.layout.activity_space_property);
        propertyType = getIntent().getStringExtra("propertyType");
        initialProperty = (SpaceProperty) getIntent().getSerializableExtra("propertyBean");
        injectViews();
        initViews();
        initListeners();
        loadData();
    }

    private void injectViews() {
        ButterKnife.inject(this);
    }

    private void initViews() {
        title.setText(propertyTitles.get(propertyType));
        title.setTextSize(18);
        confirm.setText(R.string.sure);
        confirm.setVisibility(View.VISIBLE);

        propertyAdapter = new SpacePropertyAdapter(this, propertyItems);

        // Highlights the caller's current value once rows arrive. The adapter matches rows by
        // property key, so this object need not be one of the loaded instances.
        propertyAdapter.setSelectedItem(initialProperty);
        spacePropertyListView.setAdapter(propertyAdapter);
    }

    private void initListeners() {
        goback.setOnClickListener(this);
        confirm.setOnClickListener(this);
        spacePropertyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a tap sets selectedProperty. returnSelection sends it, or the starting
                // value when no item was tapped.
                selectedProperty = (SpaceProperty) parent.getItemAtPosition(position);
                propertyAdapter.setSelectedItem(selectedProperty);
                propertyAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Runs at most one of the four requests. An unknown or missing propertyType starts none, so no
     * progress dialog appears and the list stays empty.
     */
    private void loadData() {
        if ("space_category".equals(propertyType)) {
            loadCategories();
        } else if ("space_period".equals(propertyType)) {
            loadPeriods();
        } else if ("space_visible_range".equals(propertyType)) {
            loadVisibleRanges();
        } else if ("space_stage".equals(propertyType)) {
            loadStages();
        }
    }

    private void loadCategories() {
        // In each loader the dialog cannot be dismissed by tapping outside, so the user waits
        // until the success or failure callback cancels it.
        progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        AsyncHttpHelper.getClassCategories(new BxTextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                progressDialog.cancel();
                // Parses the body as a JSON array of this property's subtype. If the result is
                // null, showItems treats it as an empty result.
                List<SpaceCategory> categories = new Gson().fromJson(responseString, new TypeToken<List<SpaceCategory>>() {}.getType());
                showItems(categories);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // On failure the list and the empty view are left as they were.
                progressDialog.cancel();
                showErrorToast(responseString);
            }
        }, null);
    }

    private void loadPeriods() {
        progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        AsyncHttpHelper.getClassPeriods(new BxTextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                progressDialog.cancel();
                List<SpacePeriod> periods = new Gson().fromJson(responseString, new TypeToken<List<SpacePeriod>>() {}.getType());
                showItems(periods);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.cancel();
                showErrorToast(responseString);
            }
        }, null);
    }

    private void loadStages() {
        progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        AsyncHttpHelper.getClassStages(new BxTextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                progressDialog.cancel();
                List<SpaceStage> stages = new Gson().fromJson(responseString, new TypeToken<List<SpaceStage>>() {}.getType());
                showItems(stages);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.cancel();
                showErrorToast(responseString);
            }
        }, null);
    }

    private void loadVisibleRanges() {
        progressDialog = new BXProgressDialog(this, getString(R.string.tip_getting_data));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        AsyncHttpHelper.getClassVisibleRanges(new BxTextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                progressDialog.cancel();
                List<SpaceVisibleRange> visibleRanges = new Gson().fromJson(responseString, new TypeToken<List<SpaceVisibleRange>>() {}.getType());
                showItems(visibleRanges);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                progressDialog.cancel();
                showErrorToast(responseString);
            }
        }, null);
    }

    /**
     * Takes a list of any SpaceProperty subtype so all four loaders can share it. A null or empty
     * result hides the list and shows the empty view without clearing propertyItems; otherwise the
     * new items replace the old ones and the adapter is told to redraw.
     */
    private void showItems(List<? extends SpaceProperty> properties) {
        if (properties == null || properties.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            spacePropertyListView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            spacePropertyListView.setVisibility(View.VISIBLE);
            propertyItems.clear();
            propertyItems.addAll(properties);
            propertyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_cancel:
                returnSelection();
                break;
            case R.id.goback:
                // Finishing without setResult gives the caller the default canceled result, with
                // no spaceProperty extra.
                finish();
                break;
            default:
                break;
        }
    }

    private void returnSelection() {
        Intent intent = new Intent();
        // Falls back to the value passed in when no row was tapped, so confirming at once returns
        // initialProperty, which may be null.
        intent.putExtra("spaceProperty", selectedProperty != null ? selectedProperty : initialProperty);
        // The caller must check for result code 562 before reading the spaceProperty extra.
        setResult(562, intent);
        finish();
    }

}
