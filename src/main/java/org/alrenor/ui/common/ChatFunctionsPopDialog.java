/*
 * A popup list of chat menu actions. Labels come from one string array and icons from a parallel
 * typed array, matched by index. Item clicks go straight to the caller's listener, which gets the
 * tapped position; the adapter returns null items and zero ids, so the position is all the
 * listener can use. The popup takes focus and closes on a touch outside it. The caller supplies
 * its width, and its height wraps the list.
 */
package org.alrenor.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.alrenor.R;

public class ChatFunctionsPopDialog extends PopupWindow {

	public ChatFunctionsPopDialog(Context context, AdapterView.OnItemClickListener onItemClickListener, int popviewWidth){
		super(context);
		LinearLayout listview = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_dialog_new,null);
		ListView list = (ListView) listview.findViewById(R.id.listview);
		list.setAdapter(new MyAdapter(context));
		list.setOnItemClickListener(onItemClickListener);
		// A background drawable is set because PopupWindow relies on one to react to outside
		// touches on older platform versions.
		this.setBackgroundDrawable(new BitmapDrawable());  
		this.setFocusable(true);    
		this.setTouchable(true);    
		this.setOutsideTouchable(true); 
		
		this.setWidth(popviewWidth);    
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);    
		
		this.setContentView(listview);
	}
	
	class MyAdapter extends BaseAdapter{
		Context context;
		String[] labels;
		Drawable[] icons;
		
		public MyAdapter(Context context){
			this.context = context;
			labels = context.getResources().getStringArray(R.array.chat_menu);
			// Both arrays must have the same length. icons is sized by the labels but filled by
			// the typed array's index, so an extra icon entry would run past its end, and a
			// missing one leaves that row without an icon.
			icons = new Drawable[labels.length];
			TypedArray array = context.getResources().obtainTypedArray(R.array.chat_menu_res);
			for(int i = 0; i < array.length(); i++){
				icons[i] = array.getDrawable(i);
			}
			// Recycled once every drawable has been read; the TypedArray must not be used after
			// this.
			array.recycle();
		}

		@Override
		public int getCount() {
			return labels.length;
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
			ViewHolder holder = null;
			// Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
			// when a row is first inflated.
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.chat_funs_listitem, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.img);
				holder.title = (TextView) convertView.findViewById(R.id.txt);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.icon.setImageDrawable(icons[position]);
			holder.title.setText(labels[position]);
			return convertView;
		}
		
	}
	
	class ViewHolder{
		ImageView icon;
		TextView title;
	}
	
}
