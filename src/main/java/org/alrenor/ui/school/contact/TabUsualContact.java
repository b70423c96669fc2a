/*
 * Lists the contacts returned by searchUsualContacts as plain name rows. loadContacts shows the
 * loading indicator and queries the database on the app's task executor. It sets
 * activity.selectionChanged to whether any rows came back, which decides whether the empty view
 * shows, and builds an adapter over the new list. The UI thread then swaps in that list and
 * adapter. Tapping a row reads the full record, a teacher for role 2 and a student otherwise, and
 * opens the detail screen for a result.
 */
package org.alrenor.ui.school.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CopyOnWriteArrayList;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.database.ContactDBController;
import org.alrenor.model.BaseContact;
import org.alrenor.model.Teacher;

/**
 * Tab listing the contacts from searchUsualContacts. It reloads every time onResume() or refreshContacts
 * runs.
 */
public class TabUsualContact extends TeacherFragment implements
        AdapterView.OnItemClickListener {

    private Contact4Teacher activity;
    private UsualAdapter adapter;
    /**
     * The list the adapter shows. Each load fills a new list on the executor thread and swaps it
     * in on the UI thread.
     */
    private CopyOnWriteArrayList<BaseContact> contacts;
    private ListView listView;
    private TextView emptyView;
    private BxApplication app;
    private ContactDBController dbController;

    @Override
    public void selectDepartment(int pos) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (Contact4Teacher) getActivity();
        app = BxApplication.getInstance();

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_usual,
                container, false);

        initViews(view);
        return view;
    }

    private void initViews(View view) {
        emptyView = (TextView) view.findViewById(R.id.emptyView);
        contacts = new CopyOnWriteArrayList<BaseContact>();
        // Created with the views, so loadContacts can only run after onCreateView. onResume comes
        // after view creation, so the first load finds it ready.
        dbController = new ContactDBController(activity);

        listView = (ListView) view.findViewById(R.id.lvContact);
        listView.setOnItemClickListener(this);

    }

    private void updateEmptyView() {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // The empty view is hidden when the last load returned at least one contact.
                emptyView.setVisibility(activity.selectionChanged ? View.GONE
                        : View.VISIBLE);
            }
        });

    }

    private void loadContacts() {

        activity.setLoadingVisible(true);
        app.runOnTaskExecutor(new Runnable() {

            @Override
            public void run() {
                // Runs on the task executor. A new list is filled here, and it and a
                // new adapter are set on the UI thread.
                final CopyOnWriteArrayList<BaseContact> loaded = new CopyOnWriteArrayList<BaseContact>(
                        dbController.searchUsualContacts(""));
                // Shared through the activity. updateEmptyView reads it on the UI thread.
                activity.selectionChanged = loaded.size() > 0;
                updateEmptyView();

                adapter = new UsualAdapter(activity,
                        loaded);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        contacts = loaded;
                        listView.setAdapter(adapter);
                        activity.setLoadingVisible(false);
                    }
                });
                activity.setRefreshEnabled(true);
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent,
            View view, final int position, long id) {
        BxApplication.getInstance().runOnTaskExecutor(new Runnable() {

            @Override
            public void run() {
                // Reads from the list of the adapter that was built last, so the position refers
                // to the rows on screen.
                BaseContact bc = adapter.getContacts().get(
                        position);

                // Role 2 is looked up as a teacher; every other role is looked up as a student.
                if (2 == bc.getRole()) {
                    Teacher t = dbController.getTeacher(bc
                            .getScUserId());
                    openDetail(t);
                } else {
                    BaseContact s = dbController.getStudent(bc
                            .getScUserId());
                    openDetail(s);
                }
            }
        });
    }

    private void openDetail(BaseContact contact) {
        Intent intent = new Intent(activity, ContactDetail.class);
        intent.putExtra("contact", contact);
        intent.putExtra("isResetable", true);
        // Uses request code 3 and passes isResetable as true.
        activity.startActivityForResult(intent, 3);

    }

    @Override
    public void refreshContacts() {
        super.refreshContacts();
        // The base method does nothing, so the reload comes only from loadContacts.
        loadContacts();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadContacts();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
