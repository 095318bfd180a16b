/*
 * A full-width popup with six number pickers, year through second, where the Type given at
 * construction hides the columns it does not need. Changing the year or month recomputes how many
 * days the day picker allows. setTime should follow setRange, since a later setRange can clamp the
 * year setTime chose. Submit builds a Date from all six pickers, hidden ones included; cancel
 * reports null.
 */
package com.zaldavan.orm.lib.ci.plugin.control.pickview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.zaldavan.orm.lib.ci.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期/时间选择弹窗，Type 决定显示的列；确定回调选中的时间，取消回调 null
 */
public class RLTimePopupWindow extends PopupWindow {

	public enum Type {
		ALL, YEAR_MONTH_DAY, YEAR_MONTH, HOURS_MINS, HOURS_MINS_SECOND
	}

	private final NumberPicker year;
	private final NumberPicker month;
	private final NumberPicker day;
	private final NumberPicker hour;
	private final NumberPicker minute;
	private final NumberPicker second;
	private TimePopupWindowInterface timeSelectListener;

	public RLTimePopupWindow(Activity context, Type type) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.plugin_control_time_popup, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setFocusable(true);
		setOutsideTouchable(true);

		// The year starts at 1900–2100 until setRange narrows it. The day maximum stays 31 until
		// updateDays first runs.
		year = picker(view, R.id.pickview_year, 1900, 2100);
		month = picker(view, R.id.pickview_month, 1, 12);
		day = picker(view, R.id.pickview_day, 1, 31);
		hour = picker(view, R.id.pickview_hour, 0, 23);
		minute = picker(view, R.id.pickview_minute, 0, 59);
		second = picker(view, R.id.pickview_second, 0, 59);

		// date is true for ALL, YEAR_MONTH_DAY and YEAR_MONTH; of these, only YEAR_MONTH hides the
		// day column.
		boolean date = type != Type.HOURS_MINS && type != Type.HOURS_MINS_SECOND;
		year.setVisibility(date ? View.VISIBLE : View.GONE);
		month.setVisibility(date ? View.VISIBLE : View.GONE);
		day.setVisibility(date && type != Type.YEAR_MONTH ? View.VISIBLE : View.GONE);
		// time is true for ALL and both hour types, so YEAR_MONTH_DAY and YEAR_MONTH show no
		// clock. Seconds appear only for HOURS_MINS_SECOND, never for ALL.
		boolean time = type == Type.ALL || !date;
		hour.setVisibility(time ? View.VISIBLE : View.GONE);
		minute.setVisibility(time ? View.VISIBLE : View.GONE);
		second.setVisibility(type == Type.HOURS_MINS_SECOND ? View.VISIBLE : View.GONE);

		// 年月变化时修正当月天数
		NumberPicker.OnValueChangeListener monthChange = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDays();
			}
		};
		year.setOnValueChangedListener(monthChange);
		month.setOnValueChangedListener(monthChange);

		view.findViewById(R.id.pickview_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside touches also dismiss the popup because of setOutsideTouchable(true).
				// That path calls no listener, so a null result is not guaranteed when the popup
				// closes.
				dismiss();
				if (timeSelectListener != null) {
					timeSelectListener.finish(null);
				}
			}
		});
		view.findViewById(R.id.pickview_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (timeSelectListener != null) {
					Calendar calendar = Calendar.getInstance();
					// clear() zeroes every field first, so milliseconds are 0. Hidden pickers
					// still supply whatever value they currently hold.
					calendar.clear();
					// Calendar months are 0-based, so picker month 3 (March) becomes 2.
					calendar.set(year.getValue(), month.getValue() - 1, day.getValue(),
							hour.getValue(), minute.getValue(), second.getValue());
					timeSelectListener.finish(calendar.getTime());
				}
			}
		});
	}

	private static NumberPicker picker(View view, int id, int min, int max) {
		NumberPicker picker = (NumberPicker) view.findViewById(id);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		return picker;
	}

	private void updateDays() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// Uses the first day of the chosen month. For example, year 2024 and month 2 give a
		// maximum of 29, and the day picker clamps a larger selected day down to it.
		calendar.set(year.getValue(), month.getValue() - 1, 1);
		day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	/**
	 * 可选的年份范围
	 */
	public void setRange(int startYear, int endYear) {
		year.setMinValue(startYear);
		year.setMaxValue(endYear);
		// If the shown year falls outside the new range, the picker moves its value into the
		// range, so days are recomputed for the year now shown.
		updateDays();
	}

	public void setTime(Date date) {
		Calendar calendar = Calendar.getInstance();
		// Calendar uses the default time zone, so the picker fields show local time.
		calendar.setTime(date);
		year.setValue(calendar.get(Calendar.YEAR));
		month.setValue(calendar.get(Calendar.MONTH) + 1);
		// Year and month are set and days recomputed before the day is set. This way the 31st is
		// not clamped by a limit left over from a shorter month.
		updateDays();
		day.setValue(calendar.get(Calendar.DAY_OF_MONTH));
		hour.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		minute.setValue(calendar.get(Calendar.MINUTE));
		second.setValue(calendar.get(Calendar.SECOND));
	}

	public void setOnTimeSelectListener(TimePopupWindowInterface listener) {
		this.timeSelectListener = listener;
	}
}
