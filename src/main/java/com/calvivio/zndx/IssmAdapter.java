package com.calvivio.zndx;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/*
 * Func:私密联系人列表适配器
 */
public class IssmAdapter extends BaseAdapter {

	private List<Map<String, Object>> mData;
	private int mResource;
	private String[] mFrom;
	private int[] mTo;
	private LayoutInflater mInflater;
	private ZndxAdapterHelp mHelp;

	public IssmAdapter(Context context, List<Map<String, Object>> data,
			int resource, String[] from, int[] to) {
		mData = data;
		mResource = resource;
		mFrom = from;
		mTo = to;
		mInflater = LayoutInflater.from(context);
		mHelp = new ZndxAdapterHelp(context);
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(mResource, parent, false);
		}
		Map<String, Object> map = mData.get(position);
		for (int i = 0; i < mTo.length; i++) {
			View view = v.findViewById(mTo[i]);
			if (view == null) {
				continue;
			}
			Object data = map.get(mFrom[i]);
			// 空值或0隐藏该控件
			if (data == null || Integer.valueOf(0).equals(data)) {
				view.setVisibility(View.GONE);
				continue;
			}
			view.setVisibility(View.VISIBLE);
			if (view instanceof TextView) {
				((TextView) view).setText(data.toString());
			} else if (view instanceof ImageView) {
				bindImage((ImageView) view, data);
			}
		}
		// 删除按钮记下行号，供bbb使用
		View delete = v.findViewById(R.id.c_imgbtndelet);
		if (delete != null) {
			delete.setTag(position);
		}
		return v;
	}

	private void bindImage(final ImageView image, Object data) {
		if (data instanceof Integer) {
			image.setTag(null);
			image.setImageResource((Integer) data);
		} else {
			// 联系人头像异步加载，行被复用时不再设置旧图
			final String uri = data.toString();
			image.setTag(uri);
			image.setImageBitmap(ZndxAdapterHelp.defaultBitmap);
			mHelp.LoadingBitmap(uri, new ZndxAdapterHelp.BitmapCallback() {
				public void callBack(Bitmap bitmap) {
					if (uri.equals(image.getTag())) {
						image.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
