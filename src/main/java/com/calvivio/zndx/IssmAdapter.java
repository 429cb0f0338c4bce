/*
 * Private-contact list adapter that adds nothing to ZndxAdapter and passes every constructor
 * argument straight through.
 */
package com.calvivio.zndx;

import android.content.Context;

import java.util.List;
import java.util.Map;

/*
 * Func:私密联系人列表适配器，绑定同 ZndxAdapter；删除按钮的 tag 为行号，供 IschedanING.bbb 取行
 */
public class IssmAdapter extends ZndxAdapter {

	public IssmAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
