/*
 * Adapts a mixed list of String group labels and AppInfo entries for a list view, choosing one of
 * five row layouts per item and binding text, a download button and an asynchronously loaded icon.
 * getView decides whether a recycled row fits the item, inflateView builds a row with the matching
 * layout, and updateView fills the row. updateView also keeps the bound item in the row's tag for
 * the next reuse check. Binding and download clicks need the DialogActivity parent to be set and
 * active; release clears it, so later binds and clicks do nothing.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.image.target.ImageTarget;
import dialog.DialogActivity;
import hk.gov.solvalia.gas.core.models.AppInfo;
import hk.gov.solvalia.gas.ui.R;
import hk.gov.solvalia.gas.ui.activities.MainActivity;
import hk.gov.solvalia.gas.ui.app.GASApp;
import registration.IntentHelper;

import java.util.List;

/**
 * Data structure:
 * convertView.setTag() stores AppInfo or String
 */

public class AppListAdapter extends ArrayAdapter<Object> {
	/**
	 * Owning activity: it supplies the image cache and dialog manager, and its isActive result
	 * decides whether binding and clicks proceed.
	 */
	private DialogActivity parent = null;
	/**
	 * Applied as both width and height to the two icon views of each newly inflated row, and
	 * passed to ImageTarget as the display width.
	 */
	private int appIconSize;
	
	public AppListAdapter(DialogActivity parent, int layoutId, List<Object> items, int appIconSize) {           
		super((Context)parent, layoutId, items);
		
		this.parent = parent;
		
		this.appIconSize = appIconSize;
	} 
	
	public void release() {
		parent = null;
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		View v;
		
		// Positions outside the list fall back to ArrayAdapter's own row.
		if (pos >= 0 && pos < getCount()) {
			Object item = null;
			
			item = getItem(pos);
			
			LayoutInflater inflater;
			
			boolean canReuse = false;
			inflater = LayoutInflater.from(getContext());
			
			// check if we can reuse
			if (convertView != null) {
				Object currObj = convertView.getTag();
				
				if (currObj instanceof String && item instanceof String) {					
					canReuse = true;
				} else if (currObj instanceof AppInfo && item instanceof AppInfo) {
					final AppInfo currAi = (AppInfo) currObj;
					final AppInfo srcAi = (AppInfo) item;
					boolean currIsHttp = (TextUtils.isEmpty(currAi.appUrl) || currAi.appUrl.startsWith("http"));
					boolean srcIsHttp = (TextUtils.isEmpty(srcAi.appUrl) || srcAi.appUrl.startsWith("http"));
					
					canReuse = (currIsHttp == srcIsHttp 
								&& currAi.isNew == srcAi.isNew);
				}
			}
			
			if (canReuse) {				
				v = convertView;
			} else {
				// Icon sizes are set only on freshly inflated rows; a reused row keeps the sizes
				// it got here.
				v = inflateView(inflater, item, parent);
				
				ImageView imgView = (ImageView) v.findViewById(R.id.img_list_icon);
				if (imgView != null) {
					imgView.getLayoutParams().width = appIconSize;
					imgView.getLayoutParams().height = appIconSize;
				}
				imgView = (ImageView) v.findViewById(R.id.img_new_icon);
				if (imgView != null) {
					imgView.getLayoutParams().width = appIconSize;
					imgView.getLayoutParams().height = appIconSize;
				}
			}
			
			updateView(v, item);
		} else {
			v = (super.getView(pos, convertView, parent));
		}
		
		
		return v;
	}	
	
	/**
	 * Anything that is not AppInfo gets the group layout. For AppInfo, the http variant is used
	 * when the URL is empty or starts with "http", and the new variant when isNew > 0.
	 */
	private View inflateView(LayoutInflater inflater, Object item, ViewGroup parent)
	{
		int layoutId;
		
		layoutId = R.layout.item_drawer_menu_group;
		if (item instanceof AppInfo) {
			AppInfo ai = (AppInfo) item;
			boolean isHttp = (TextUtils.isEmpty(ai.appUrl) || ai.appUrl.startsWith("http"));
			
			if (isHttp) {
				layoutId = ai.isNew > 0 ? R.layout.item_list_app_new_http : R.layout.item_list_app_http;
			} else {
				layoutId = ai.isNew > 0 ? R.layout.item_list_app_new : R.layout.item_list_app;
			}
		}
		
		// attachToRoot is false because the list view adds the returned row itself.
		return inflater.inflate(layoutId, parent, false);
	}
	
	private void updateView(View v, Object item)
	{
		// The tag is set before the active check, so the next reuse test sees this item even when
		// binding is skipped.
		v.setTag(item);
		
		if (this.parent == null || !this.parent.isActive()) {
			return;
		}		
		
		if (item instanceof String) {
			((TextView) v.findViewById(R.id.txt_drawer_item)).setText((String) item);			
		} else if ( item instanceof AppInfo ){
			AppInfo ai = (AppInfo) item;
			((TextView) v.findViewById(R.id.txt_list_title)).setText(ai.title);
			((TextView) v.findViewById(R.id.txt_list_department)).setText(ai.dept);			
			View view = v.findViewById(R.id.btn_list_download);
			// The button's tag carries the URL that DownloadButtonOnClickListener reads back; a
			// new listener is created on each bind.
			view.setOnClickListener(new DownloadButtonOnClickListener());
			view.setTag(ai.appUrl);				
			
			final ImageView imgView = (ImageView) v.findViewById(R.id.img_list_icon);
			if (imgView != null) {
				// Shows the default icon until loading completes, so a reused row does not keep
				// the previous app's icon.
				imgView.setImageResource(R.drawable.default_app_icon);
				imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
			
			ImageTarget cb = new ImageTarget(this.parent.getImageCacheManager(),
					imgView,
					appIconSize);
			
			// The cache manager loads iconUrl and reports to cb, which holds the target view and
			// size.
			this.parent.getImageCacheManager().loadImage(ai.iconUrl, cb);			
		}		
	}	
	
	class DownloadButtonOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String appUrl = (String)v.getTag();
			
			// An empty or missing URL, or a released or inactive parent, makes the click do
			// nothing.
			if (!TextUtils.isEmpty(appUrl)) {
				if (AppListAdapter.this.parent != null && AppListAdapter.this.parent.isActive()) {
					// Surrounding whitespace is trimmed before parsing; the flags start the viewer
					// in a new task and reuse an existing instance at the top.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl.trim()));
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | 
							Intent.FLAG_ACTIVITY_NEW_TASK |
							Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					// The parent is cast to MainActivity, so this listener requires the parent to
					// be that activity.
					IntentHelper.launchIntent((MainActivity) AppListAdapter.this.parent, 
								AppListAdapter.this.parent.getDialogManager(), 
								intent, 
								null, 
								0, 
								R.string.error_no_application_found_for_download);
					
					((GASApp) ((Activity) AppListAdapter.this.parent).getApplication()).trackEvent("User Exp. Category", "Visit Google Play Action", null);

				}				
			}
		}
		
	}
}
