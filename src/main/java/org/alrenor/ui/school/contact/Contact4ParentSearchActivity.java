/*
 * Searches the local public contacts as the user types, lists the sorted matches, and opens
 * ContactDetail with the one tapped. Each text change queues a database search on a single
 * background thread. The result is applied on the UI thread only if the box still holds the
 * searched key, and then a handler message creates or refreshes the adapter.
 */
package org.alrenor.ui.school.contact;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.alrenor.R;
import org.alrenor.database.ContactDBController;
import org.alrenor.model.BaseContact;
import org.alrenor.support.BaseActivity;

public class Contact4ParentSearchActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private EditText keyWordInput;

    private ListView resultList;

    private ContactDBController dbController;

    /**
     * List shared with resultAdapter and changed in place, so the adapter only needs notifying.
     */
    private List<BaseContact> results = new ArrayList<BaseContact>();

    private ContactSearchAdapter resultAdapter;

    private final int resultWhat = 1;

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case resultWhat:
                    // The first result creates the adapter; later results notify it and scroll
                    // back to the top.
                    if (resultAdapter == null) {
                        resultAdapter = new ContactSearchAdapter(Contact4ParentSearchActivity.this, results);
                        resultList.setAdapter(resultAdapter);
                    } else {
                        resultAdapter.notifyDataSetChanged();
                        resultList.setSelection(0);
                    }
                    break;
            }
        }

    };
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private void runInBackground(Runnable task) {
        executor.execute(task);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_search);
        keyWordInput = (EditText) findViewById(R.id.keyWord);
        resultList = (ListView) findViewById(R.id.listView);
        resultList.setOnItemClickListener(this);
        dbController = new ContactDBController(this);
        keyWordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Contact4ParentSearchActivity.this.search(keyWordInput.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
    }

    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            finish();
        }
    }

    private void search(final String key) {
        // An empty key clears the results at once without querying the database.
        if (key.length() == 0) {
            results.clear();
            if (resultAdapter != null) {
                resultAdapter.notifyDataSetChanged();
            }
        } else {
            runInBackground(new Runnable() {
                @Override
                public void run() {
                    final List<BaseContact> tmp = dbController.searchPublicContacts(key);
                    Contact4ParentSearchActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Stale answers are dropped: if "ab" and then "abc" were typed, a late
                            // answer for "ab" no longer matches the box and is ignored.
                            if (!key.equals(keyWordInput.getText().toString())) {
                                return;
                            }
                            results.clear();
                            // A null result counts as no matches.
                            if (tmp != null) {
                                results.addAll(tmp);
                            }
                            Collections.sort(results);
                            handler.sendEmptyMessage(resultWhat);
                        }

                    });
                }
            });

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores a tap on a position beyond the current results, for example after a clear has
        // shrunk the list.
        if (position <= results.size() - 1) {
            BaseContact contact = results.get(position);
            Intent intent = new Intent(Contact4ParentSearchActivity.this, ContactDetail.class);
            intent.putExtra("contact", contact);
            startActivity(intent);
        }
    }
}
