/*
 * Binds TimeRecord items to list rows: getView reuses or inflates the row layout given to the
 * constructor, shows each record's start time and name in its status color, bolds enabled records
 * and alternates two background colors by position.
 */
package com.jalmeno.kokotime_recorder.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalmeno.kokotime_recorder.R;
import com.jalmeno.kokotime_recorder.data.TimeRecord;
import com.jalmeno.kokotime_recorder.util.AppPrefs;

import java.util.Date;
import java.util.List;

public class RecordAdapter extends ArrayAdapter<TimeRecord> {
	private LayoutInflater inflater = null;
	private int layoutResId = -1;
	private int firstLineColor;
	private int secondLineColor;
	
	public RecordAdapter(Context context, int textViewResourceId,
			List<TimeRecord> objects) {
		super(context, textViewResourceId, objects);
		
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutResId = textViewResourceId;
		
		// Both stripe colors are read once here rather than for each row.
		this.firstLineColor = AppPrefs.getInstance().getColor2(R.color.listview_first_line_bgcolor);
		this.secondLineColor = AppPrefs.getInstance().getColor2(R.color.listview_secound_line_bgcolor);
	}
	
	/** 種別から文字色を取得(2:赤/その他:黒) **/
	private int colorForStatus(int status) {
		switch (status) {
		case 2:
			return Color.RED;
		default:
			return Color.BLACK;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		
		// A recycled row keeps its old text, color, typeface and background, so every one of them
		// is set again below.
		if (convertView != null){
			view = convertView;
		}else {
			view = this.inflater.inflate(layoutResId, null); // 表示データ(行)を生成
		}
		
		TimeRecord item = getItem(position); // リストビューデータ
		
		// テキスト
		
		int color = colorForStatus(item.getKind());
		
		TextView ddt = (TextView) view.findViewById(R.id.row_textItem1); // 日時部分
		{
			long collectTime = item.getStartTime();
			Date collectDate = new Date(collectTime);
			// Shows date and time in numeric, 24-hour form, ordered by the app context's locale.
			int format = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_NUMERIC_DATE;
			String s = DateUtils.formatDateTime(AppPrefs.getInstance().getContext(), collectDate.getTime(), format);
			ddt.setText(s);
		}
		ddt.setTextColor(color);
		
		TextView dct = (TextView) view.findViewById(R.id.row_textItem2); // 詳細部分
		dct.setText(item.getName());
		dct.setTextColor(color);
		
		// フォント
		int typeface = item.isEnabled() ? Typeface.BOLD : Typeface.NORMAL;
		ddt.setTypeface(null, typeface);
		dct.setTypeface(null, typeface);
		
		// Even positions take the first color and odd ones the second, so rows 0 and 2 match and
		// row 1 differs.
		view.setBackgroundColor(position % 2 == 0 ? firstLineColor : secondLineColor);
	
		return view;	
	}
	
}
