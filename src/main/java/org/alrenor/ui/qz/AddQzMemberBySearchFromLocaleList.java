/*
 * Shows the several search hits that AddQzMember left in ContactChooseHelper and lets the user
 * tick some of them. A shared checkbox listener keeps the ticks in selectedResults, and each row
 * is bound from searchResults. Tapping a row opens that user's detail screen, which returns
 * nothing here. Ok writes the ticked users back to the same helper slot with RESULT_OK, where the
 * caller reads them.
 */
package org.alrenor.ui.qz;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.alrenor.R;
import org.alrenor.model.BaseUser;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.baseuser.BaseUserDetail;
import org.alrenor.ui.school.contact.ContactChooseHelper;
import org.alrenor.utils.LogUtils;
import org.alrenor.utils.Utils;

public class AddQzMemberBySearchFromLocaleList extends BaseActivity {
    private List<BaseUser> searchResults;
    private ListView listView;
    private ImageLoader imageLoader;

    private List<BaseUser> selectedResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qz_contact_search_results);
        imageLoader = ImageLoader.getInstance();
        searchResults = ContactChooseHelper.getInstance().getSelectedUsers();
        selectedResults = new ArrayList<BaseUser>();
        // With no results the screen stays empty: no adapter and no row listener are set, and only
        // back works.
        if (searchResults == null || searchResults.isEmpty()) {
            return;
        }
        listView = (ListView) findViewById(R.id.listView);
        TextView resultTip = (TextView) findViewById(R.id.resultTip);
        // The format string is filled with the search text passed in the "searchPhone" extra.
        resultTip.setText(String.format(getString(R.string.friendSearchResult), getIntent().getStringExtra("searchPhone")));
        Adapter adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                BaseUser bean = searchResults.get(arg2);
                Intent intent = new Intent(AddQzMemberBySearchFromLocaleList.this, BaseUserDetail.class);
                // This uses startActivity, not startActivityForResult, so a choice made on the
                // detail screen never reaches this list.
                intent.putExtra("contact", bean);
                startActivity(intent);
            }

        });

    }

    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.ok) {
            // Replaces the helper's list with the ticked users, even when none are ticked. In that
            // case the caller only cancels its dialog.
            setResult(RESULT_OK);
            ContactChooseHelper.getInstance().setSelectedUsers(selectedResults);
            finish();
        }
    }

    class Adapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Rows map to searchResults by position only. getItem and getItemId return null and 0,
            // so nothing else may rely on them.
            return searchResults.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.qz_contact_search_results_listitem, null);
                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nameTv = (TextView) convertView.findViewById(R.id.name);
                holder.phoneTv = (TextView) convertView.findViewById(R.id.phone);
                holder.roleTv = (TextView) convertView.findViewById(R.id.role);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                // One shared listener serves every checkbox. It finds the row's user through the
                // tag set on each bind below, so a recycled row always points at the user it
                // currently shows.
                holder.checkBox.setOnClickListener(checkClickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            BaseUser bean = searchResults.get(position);
            imageLoader.displayImage(bean.getAvatarUrlPre(), holder.avatar);
            holder.nameTv.setText(bean.getName());
            holder.phoneTv.setText(bean.getPhoneNo());
            // The role is kept as a string and parsed to an int here before its display name is
            // looked up.
            holder.roleTv.setText(Utils.getRoleName(Integer.parseInt(bean.getRole())));
            // The tick is taken from selectedResults on every bind, so a recycled row does not
            // keep the previous user's state.
            holder.checkBox.setChecked(selectedResults.contains(bean));
            holder.checkBox.setTag(bean);
            return convertView;
        }

    }

    class ViewHolder {
        ImageView avatar;
        TextView nameTv;
        TextView roleTv;
        TextView phoneTv;
        CheckBox checkBox;
    }

    /**
     * Toggles the tagged user in or out of selectedResults. It then sets the box from the list so
     * the two stay in step.
     */
    View.OnClickListener checkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                BaseUser bean = (BaseUser) v.getTag();
                if (selectedResults.contains(bean)) {
                    selectedResults.remove(bean);
                } else {
                    selectedResults.add(bean);
                }
                // The ViewHolder is read from the checkbox's parent, which is only the inflated
                // row when the box is a direct child of it. Otherwise holder is null and the box
                // keeps the state the click gave it. Any exception is logged and the tap is lost.
                ViewHolder holder = (ViewHolder) ((View) v.getParent()).getTag();
                if (holder != null) {
                    holder.checkBox.setChecked(selectedResults.contains(bean));
                }
            } catch (Exception e) {
                LogUtils.debug("", Log.getStackTraceString(e));
            }
        }
    };
}
