/*
 * SimpleAdapter that binds each value through its own setViewValue and tags each bound view with
 * its row position. A null value, or 0 for an ImageView, hides the view. Otherwise a Checkable
 * gets a Boolean, a TextView the text, an ImageView an Integer resource, and anything else is
 * loaded as a photo path by ZndxAdapterHelp, with the default bitmap shown until it arrives.
 */
package com.calvivio.zndx;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 列表适配器: 按 SimpleAdapter 绑定 from/to, 另外
 * 头像可为资源 id、Uri 或 content:// 串(经 ZndxAdapterHelp 加载), 空值与 0 图标隐藏,
 * 各绑定控件的 tag 为行号(联系人行按钮 aaa(View) 由它取行).
 */
public class ZndxAdapter extends SimpleAdapter implements SimpleAdapter.ViewBinder {

	private int[] to;
	private ZndxAdapterHelp imageLoader;

	public ZndxAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.to = to;
		imageLoader = new ZndxAdapterHelp(context);
		setViewBinder(this);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		for (int id : to) {
			// Runs after binding, so every bound view carries its current position even when the
			// row is reused.
			view.findViewById(id).setTag(position);
		}
		return view;
	}

	// 联系人头像变了: 重读缓存的头像再刷新列表
	public void notifyDataChange() {
		imageLoader.refresh();
		notifyDataSetChanged();
	}

	@Override
	public boolean setViewValue(View view, Object data, String text) {
		// 无值(号码数、未读数、勾选)或图标 0 的不显示
		boolean show = data != null
				&& !(view instanceof ImageView && data.equals(0));
		// Showing has to be set each time, because a reused row may carry a view that an earlier
		// row hid.
		view.setVisibility(show ? View.VISIBLE : View.GONE);
		if (!show) {
			return true;
		}
		// Checkable is tested before TextView because a CheckBox is also a TextView.
		if (view instanceof Checkable) {
			((Checkable) view).setChecked((Boolean) data);
		} else if (view instanceof TextView) {
			((TextView) view).setText(text);
		} else if (data instanceof Integer) {
			((ImageView) view).setImageResource((Integer) data);
		} else {
			loadPhoto((ImageView) view, text);
		}
		return true;
	}

	private void loadPhoto(final ImageView view, final String path) {
		view.setImageBitmap(ZndxAdapterHelp.defaultBitmap);
		// Uses its own key, so it does not clash with the row position tag, and lets the callback
		// tell whether the view now shows another photo.
		view.setTag(R.id.photo, path);
		imageLoader.LoadingBitmap(path, new ZndxAdapterHelp.BitmapCallback() {
			@Override
			public void callBack(Bitmap bitmap) {
				// 行已复用给别的联系人就不再设置
				if (path.equals(view.getTag(R.id.photo))) {
					view.setImageBitmap(bitmap);
				}
			}
		});
	}
}
