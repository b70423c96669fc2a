/*
 * Displays one QR code per entry fetched from the server in a ViewPager with dot indicators, plus
 * a line giving the service phone number and assistant name. loadData frees any previous bitmaps,
 * shows a progress dialog, and fetches the company info and the scan-code list on a background
 * thread. Each entry's url is encoded by createQrBitmap and stored with its title in pageItems.
 * The background thread then messages handler: what 0 fills the info line and reruns initPager to
 * build pages and indicators, while -1 (empty list) and -2 (JSON error) both end in a failure
 * toast.
 */
package org.alrenor.ui.account;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.alrenor.BxApplication;
import org.alrenor.R;
import org.alrenor.support.BaseActivity;
import org.alrenor.ui.common.BXProgressDialog;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享二维码UI
 */
public class ShareScanCode extends BaseActivity implements View.OnClickListener {

	/**
	 * Shown by loadData and cancelled by handler whatever message arrives.
	 */
	private BXProgressDialog progressDialog;
	
	private TextView nameView,infoView;
	
	private ViewPager pager;
	private LinearLayout indicatorGroup;
	private ArrayList<View> pageViews;
	private ImageView indicator;
	private ImageView[] indicators;
	/**
	 * Each map holds a "title" String and a "bitmap" Bitmap; pageViews, indicators and the page
	 * listener all use the same index, so entry i always matches page i.
	 */
	ArrayList<HashMap<String, Object>> pageItems = new ArrayList<HashMap<String, Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_scan_code);
		// The first call builds an empty pager; initPager runs again from the handler once the items
		// exist.
		initPager();
		loadData();
	}

	private void initPager() {
		TextView title = (TextView)findViewById(R.id.title);
		nameView = (TextView)findViewById(R.id.tv_name);
		infoView = (TextView)findViewById(R.id.tv_scan_share_info);
		
		title.setText(R.string.scan_share);
		indicatorGroup = (LinearLayout) findViewById(R.id.viewGroup);
		pager = (ViewPager)findViewById(R.id.guidePages);
		
		pageViews = new ArrayList<View>();
		for (int i = 0; i < pageItems.size(); i++) {
			HashMap<String, Object> map = pageItems.get(i);
			ImageView img = new ImageView(this);
			img.setImageBitmap((Bitmap) map.get("bitmap"));
			pageViews.add(img);
		}
		
		// The title and indicators are set only when there are two or more pages.
		if(pageViews.size() > 1){
			String name = pageItems.get(0).get("title").toString();
			nameView.setText(name);
			
			indicators = new ImageView[pageViews.size()];
			indicatorGroup.removeAllViews();
			for (int i = 0; i < pageViews.size(); i++) {
				indicator = new ImageView(this);
				// Indicator size is 30 by 30 raw pixels, not dp.
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(30, 30);
				indicator.setLayoutParams(params);
				indicators[i] = indicator;
				if (i == 0) {
					indicators[i].setBackgroundResource(R.drawable.page_indicator_focused);
				} else {
					indicators[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
				}
				indicatorGroup.addView(indicators[i]);
			}
		}
		
		//输入内容到界面
		pager.setAdapter(new GuidePageAdapter());
		pager.setOnPageChangeListener(new GuidePageChangeListener());
	}
	
	private void loadData() {
       // On reload, every view drops its bitmap before the bitmaps are recycled, so no view draws
       // a recycled bitmap; the list is then cleared for the new fetch.
       if(pageItems.size() > 0){
    	   for (int i = 0; i < pageViews.size(); i++) 
    		 ((ImageView)pageViews.get(i)).setImageBitmap(null);
    	   for (int i = 0; i < pageItems.size(); i++) 
    		 ((Bitmap)pageItems.get(i).get("bitmap")).recycle();
    	   pageItems.clear();
       }
		
		progressDialog = createProgressBar(this, getString(R.string.tip_load_data));
		progressDialog.show();
		BxApplication.getInstance().runOnBackground(new Runnable() {
			
			@Override
			public void run() {
				// One Message carries both results: obj is set from the company info, and what is
				// set later from the list result.
				Message msg = new Message();
				
				//服务热线以及小助手
				String result_tell = BxApplication.getInstance().getControllerNet().getCompanyInfo(BxApplication.getInstance().userInfo.getData().getBxc_user().getUrl_adapter());
				try {
					JSONObject jso = new JSONObject(result_tell);
					// obj is set only when both keys exist; otherwise it stays null and the
					// handler fills the info line with an empty string.
					if(jso.has("serviceTel") && jso.has("assisstant")){
						msg.obj = jso;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				//二维码图片
				String result2 = BxApplication.getInstance().getControllerNet().getScanCodeList(BxApplication.getInstance().userInfo.getData().getBxc_user().getUrl_adapter());
				try {
					JSONArray jsa = new JSONArray(result2);
					// An empty array sends -1 even if the company info loaded.
					if(jsa.length()>0){
						for (int i = 0; i < jsa.length(); i++) {
							String title = jsa.getJSONObject(i).getString("title");
							String url = jsa.getJSONObject(i).getString("url");
							
							Bitmap bm = createQrBitmap(url);
							HashMap<String, Object> map=new HashMap<String, Object>();
							map.put("title", title);
							map.put("bitmap", bm);
							pageItems.add(map);
						}
						// what becomes 0 only after every entry is added, so the handler sees the
						// complete list.
						msg.what = 0;
						handler.sendMessage(msg);
					}else
						handler.sendEmptyMessage(-1);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-2);
				}
			}
		});
	}
	
	 
	 public Handler handler = new Handler() {
	        public void handleMessage(Message msg) {
	            // The dialog is dismissed first, for success and failure alike.
	            if (progressDialog != null && progressDialog.isShowing()) {
	            	progressDialog.cancel();
	            }
	            switch (msg.what) {
					case 0:
						try {
							//填充服务热线以及小助手
							if(msg.obj!=null){
								JSONObject jso = (JSONObject)msg.obj;
								String tel = jso.getString("serviceTel");
								String name = jso.getString("assisstant");
								// The format string receives a single argument, the phone number
								// and assistant name joined by a space.
								infoView.setText(String.format(getString(R.string.scan_share_info), tel + " " + name));
							}else{
								infoView.setText(String.format(getString(R.string.scan_share_info), ""));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						initPager();
						break;
					default:
						Toast.makeText(ShareScanCode.this, R.string.update_fail, Toast.LENGTH_LONG).show();
						break;
	            }
	        }
	    };

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_1:
			// The refresh control reruns the whole load, including freeing the current bitmaps.
			loadData();
			break;
		case R.id.goback:
			finish();
			break;
		default:
			break;
		}
	}
	
    /**
     * Encodes the text as a square QR code whose requested side is half the pager width, then
     * paints each module black or white. For example, a 720-pixel-wide pager asks for 360 by 360,
     * which needs a 129,600-entry pixel array. Null content or any exception from encode returns
     * null.
     */
    Bitmap createQrBitmap(String contentsToEncode) {
    	Bitmap bitmap = null;
 		if (contentsToEncode == null) {
 			return bitmap;
 		}

 		Map<EncodeHintType, Object> hints = null;
 		// A character-set hint is passed only when chooseEncoding finds a character outside
 		// ISO-8859-1; otherwise hints stay null and the writer uses its default.
 		String encoding = chooseEncoding(contentsToEncode);
 		if (encoding != null) {
 			hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
 			hints.put(EncodeHintType.CHARACTER_SET, encoding);
 		}
 		MultiFormatWriter writer = new MultiFormatWriter();
 		BitMatrix result;
 		try {
 			result = writer.encode(contentsToEncode, BarcodeFormat.QR_CODE,
 					pager.getWidth()/2, pager.getWidth()/2, hints);
 		} catch (Exception iae) {
 			return bitmap;
 		}
 		int width = result.getWidth();
 		int height = result.getHeight();
 		int[] pixels = new int[width * height];
 		for (int y = 0; y < height; y++) {
 			int offset = y * width;
 			for (int x = 0; x < width; x++) {
 				// Set modules become opaque black and unset ones opaque white.
 				pixels[offset + x] = result.get(x, y) ? 0xFF000000
 						: 0xFFFFFFFF;
 			}
 		}

 		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
 		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
 		return bitmap;
 	}
     
     /**
      * Returns "UTF-8" as soon as any character is above 0xFF, and null when all fit in one byte.
      * For example, a plain ASCII URL returns null, while a URL containing a Chinese character
      * returns "UTF-8".
      */
     private static String chooseEncoding(CharSequence contents) {
 		for (int i = 0; i < contents.length(); i++) {
 			if (contents.charAt(i) > 0xFF) {
 				// Not representable in ISO-8859-1.
 				return "UTF-8";
 			}
 		}
 		return null;
 	}

    class GuidePageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so page and key are matched by
			// identity.
			return arg0 == arg1;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// The default keeps every existing page where it is; a changed list is shown by
			// setting a new adapter in initPager.
			return super.getItemPosition(object);
		}

	
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(pageViews.get(arg1));
		}

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(pageViews.get(arg1));
			return pageViews.get(arg1);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Nothing is saved, so no page state survives recreation through the adapter.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}
	}
	
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// The title comes from the pageItems entry at the same index as the selected page.
			String name = pageItems.get(arg0).get("title").toString();
			nameView.setText(name);
			
			// The selected page's dot is set to focused and every other dot to unfocused.
			for (int i = 0; i < indicators.length; i++) {
				indicators[arg0].setBackgroundResource(R.drawable.page_indicator_focused);
				if (arg0 != i) {
					indicators[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
				}
			}
		}
	}
}
