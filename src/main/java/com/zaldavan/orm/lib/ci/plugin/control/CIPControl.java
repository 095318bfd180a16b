/*
 * Shows native input dialogs and date/time pickers for the web layer and reports what the user
 * enters back through cipCxt.callback. Each result carries a callback id, a "1" or "0" status,
 * "SUCCESS" or "ERR" and a formatted string. Each annotated open method forwards to a show method,
 * which reads positional string args, builds a dialog or bottom popup on the UI thread, and
 * attaches a listener. Two fields are shared by all requests: callbackId, read by listeners only
 * when the user finishes, and timePopup, the single open picker that each new picker, the back
 * button and onDestroy dismiss and clear.
 */
package com.zaldavan.orm.lib.ci.plugin.control;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.CIPlugin;
import com.zaldavan.orm.base.annotation.ORMPluginInteface;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.ci.plugin.control.pickview.RLTimePopupWindow;
import com.zaldavan.orm.lib.ci.plugin.control.pickview.RLTimePopupWindow.Type;
import com.zaldavan.orm.lib.ci.plugin.control.pickview.TimePopupWindowInterface;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public class CIPControl extends CIPlugin {
	public CIPControl(CIInterface cxt) {
		super(cxt);
	}

	@Override
	public String getPluginName() {
		return "cipControl";
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public boolean onResume() {
		return false;
	}

	@Override
	public boolean onPause() {
		return false;
	}

	/**
	 * Dismisses a still-open picker so the popup does not outlive the plugin; always reports true.
	 */
	@Override
	public boolean onDestroy() {
		if (timePopup != null) {
			timePopup.dismiss();
			timePopup = null;
		}
		return true;
	}

	/**
	 * Consumes the back press only while a picker is open; clearing the field makes a second press
	 * return false. Closing this way sends no callback for that request.
	 */
	@Override
	public boolean holdBackBtnPress() {
		if (timePopup != null) {
			timePopup.dismiss();
			timePopup = null;
			return true;
		}
		return false;
	}

	/**
	 * Holds the id of the most recent request that set it; since listeners read it at finish time,
	 * a later request redirects the result of an earlier dialog still on screen.
	 */
	String callbackId;

	/**
	 * Each entry point returns right after the show method posts or schedules its UI work; the
	 * user's answer arrives later through cipCxt.callback.
	 */
	@ORMPluginInteface
	public void openInputDialog(String[] args, CIArgs cipArgs) {
		showInputDialog(args, cipArgs);
	}

	@ORMPluginInteface
	public void openDatePicker(String[] args, CIArgs cipArgs) {
		showDatePicker(args, cipArgs);
	}

	/**
	 * The picker currently on screen, or null; every picker opener dismisses the old one before
	 * assigning a new one.
	 */
	RLTimePopupWindow timePopup;

	@ORMPluginInteface
	public void openDateAndTimePicker(String args[], CIArgs cipArgs) {
		showDateAndTimePicker(args, cipArgs);
	}

	@ORMPluginInteface
	public void openTimePicker(String args[], CIArgs cipArgs) {
		showTimePicker(args, cipArgs);
	}
	
	@ORMPluginInteface
	public void openTimeAndSecondPicker(String args[], CIArgs cipArgs) {
		showTimeAndSecondPicker(args,cipArgs);
	}
	

	/**
	 * All args are optional: [0] callback id, [1] mode, [2] year, [3] month 1–12, [4] day, [5] min
	 * year, [6] max year. Everything is read on the UI thread.
	 */
	private void showDatePicker(String[] args, CIArgs cipArgs) {
		cipCxt.getCIActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Calendar calendar = Calendar.getInstance();
				int minYear = 0, maxYear = 0;
				boolean flag = true;
				if (args != null) {
					if (args.length > 0) {
						callbackId = args[0];
					}
					if (args.length > 1) {
						// Only the exact string "1" keeps the year-month-day wheels; any other
						// value switches to year and month only. With no [1], flag stays true.
						flag = "1".equals(args[1]);
					}
					// Parsing stops at the first bad number, and fields set before it keep their
					// values. For example, a valid year followed by a non-numeric month keeps that
					// year but leaves month, day and the range at today's or default values.
					try {
						if (args.length > 2) {
							int year = Integer.parseInt(args[2].trim());
							calendar.set(Calendar.YEAR, year);
						}
						if (args.length > 3) {
							// Calendar months are zero based, so an incoming "3" is stored as 2,
							// which is March.
							int month = Integer.parseInt(args[3].trim()) - 1;
							calendar.set(Calendar.MONTH, month);
						}
						if (args.length > 4) {
							int day = Integer.parseInt(args[4].trim());
							calendar.set(Calendar.DAY_OF_MONTH, day);
						}
						if (args.length > 5) {
							minYear = Integer.parseInt(args[5].trim());
						}
						if (args.length > 6) {
							maxYear = Integer.parseInt(args[6].trim());
						}
					} catch (Exception e) {
						logger.e(e);
					}
				}
				logger.i(calendar.toString());
				if (timePopup != null) {
					timePopup.dismiss();
					timePopup = null;
				}
				if (flag) {
					timePopup = new RLTimePopupWindow(cipCxt.getCIActivity(), Type.YEAR_MONTH_DAY);
				}else {
					timePopup = new RLTimePopupWindow(cipCxt.getCIActivity(), Type.YEAR_MONTH);
				}
				// A range applies only when both bounds are non-zero and min is strictly below
				// max; e.g. 1950 and 2030 apply, while equal or missing bounds keep the popup's
				// own range.
				if (minYear != 0 && maxYear != 0 && minYear < maxYear) {
					timePopup.setRange(minYear, maxYear);
				}
				timePopup.setTime(calendar.getTime());
				timePopup.showAtLocation(cipCxt.getWebView(), Gravity.BOTTOM, 0, 0);
				timePopup.setOnTimeSelectListener(new TimePopupWindowInterface() {
					@Override
					public void finish(Date date) {
						// A null date from the popup is reported as a failure with an empty
						// payload.
						if (date == null) {
							cipCxt.callback(callbackId, "0", "ERR", "");
							return;
						}
						try {
							Calendar cal = Calendar.getInstance();
							cal.setTime(date);
							int year = cal.get(Calendar.YEAR);
							int monthOfYear = cal.get(Calendar.MONTH) + 1;
							int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
							logger.i("===" + year + "/" + monthOfYear + "/" + dayOfMonth);
							// Builds a zero-padded year/month/day string; month 3 and day 7 give
							// ".../03/07". The day is appended even in year-month mode.
							StringBuffer stb = new StringBuffer();
							stb.append(year);
							stb.append("/");
							if (monthOfYear < 10) {
								stb.append("0");
							}
							stb.append(monthOfYear);
							stb.append("/");
							if (dayOfMonth < 10) {
								stb.append("0");
							}
							stb.append(dayOfMonth);
							cipCxt.callback(callbackId, "1", "SUCCESS", stb.toString());
						} catch (Exception e) {
							cipCxt.callback(callbackId, "0", "ERR", "");
						}
					}
				});
			}
		});
	}

	/**
	 * Without a callback id, this returns without any popup or callback. The id is stored on the
	 * calling thread before the UI work is posted.
	 */
	private void showDateAndTimePicker(String[] args, CIArgs cipArgs) {
		if (args == null || args.length == 0)
			return;
		callbackId = args[0];
		cipCxt.getCIActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Calendar cal = Calendar.getInstance();
				// A start date is preset only with exactly four args: [1] year, [2] month 1–12,
				// [3] day. All three are parsed before any is set, so one bad value leaves the
				// current date. The start hour and minute are always the current ones.
				if (args != null && args.length == 4) {
					try {
						int year = Integer.parseInt(args[1].trim());
						int month = Integer.parseInt(args[2].trim()) - 1;
						int day = Integer.parseInt(args[3].trim());
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, month);
						cal.set(Calendar.DAY_OF_MONTH, day);
					} catch (NumberFormatException e) {
						logger.e(e);
					}
				}
				logger.i(cal.toString());
				if (timePopup != null) {
					timePopup.dismiss();
					timePopup = null;
				}
				timePopup = new RLTimePopupWindow(cipCxt.getCIActivity(), Type.ALL);
				timePopup.setTime(cal.getTime());
				timePopup.showAtLocation(cipCxt.getWebView(), Gravity.BOTTOM, 0, 0);
				timePopup.setOnTimeSelectListener(new TimePopupWindowInterface() {
					@Override
					public void finish(Date date) {
						if (date == null) {
							cipCxt.callback(callbackId, "0", "ERR", "");
							return;
						}
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						int year = cal.get(Calendar.YEAR);
						int monthOfYear = cal.get(Calendar.MONTH) + 1;
						int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
						int hours = cal.get(Calendar.HOUR_OF_DAY);
						int minutes = cal.get(Calendar.MINUTE);
						logger.i("===" + year + "/" + monthOfYear + "/" + dayOfMonth + "/" + hours + "/" + minutes);
						// Produces "year/MM/dd HH:mm" with seconds dropped; hour 9 and minute 5
						// end in " 09:05".
						StringBuffer stb = new StringBuffer();
						stb.append(year);
						stb.append("/");
						if (monthOfYear < 10) {
							stb.append("0");
						}
						stb.append(monthOfYear);
						stb.append("/");
						if (dayOfMonth < 10) {
							stb.append("0");
						}
						stb.append(dayOfMonth);
						stb.append(" ");
						if (hours < 10) {
							stb.append("0");
						}
						stb.append(hours);
						stb.append(":");
						if (minutes < 10) {
							stb.append("0");
						}
						stb.append(minutes);
						cipCxt.callback(callbackId, "1", "SUCCESS", stb.toString());
					}
				});
			}
		});
	}

	/**
	 * Args: [0] callback id, [1] title, [2] initial text, [4] subtitle, [5] hint, [6] max length;
	 * index 3 is not read. With fewer than two args, callbackId keeps its previous value and the
	 * default title is shown.
	 */
	private void showInputDialog(final String[] args, CIArgs cipArgs) {
		cipCxt.getCIActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final EditText editText = new EditText(cipCxt.getCIActivity());
				// Phone-class keyboard with a default limit of 6 characters, which args[6] can
				// replace.
				editText.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
				editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });

				// 弹框参数
				String dialogTitle = "温馨提示";
				String dialogSubTitle = "";

				if (args != null && args.length >= 2) {
					callbackId = args[0];
					dialogTitle = args[1];
					if (args.length >= 3) {
						editText.setText(args[2]);
					}
					if (args.length >= 5) {
						dialogSubTitle = args[4];
					}
					if (args.length >= 6) {
						editText.setHint(args[5]);
					}
					// An unparseable args[6] is logged and the default limit is kept.
					if (args.length >= 7) {
						try {
							editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Integer.parseInt(args[6].trim())) });
						} catch (NumberFormatException e) {
							logger.e(e);
						}
					}
				}
				final AlertDialog.Builder builder = new AlertDialog.Builder(cipCxt.getCIActivity());
				// Both buttons hide the soft keyboard and send the current text. OK sends
				// "1"/SUCCESS, and Cancel sends "0"/ERR with whatever was typed.
				final AlertDialog dialog = builder.setView(editText).setTitle(dialogTitle).setPositiveButton("确定", (dialog1, which) -> {
					InputMethodManager imm = (InputMethodManager) cipCxt.getCIActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					cipCxt.callback(callbackId, "1", "SUCCESS", editText.getText().toString());
				}).setNegativeButton("取消", (dialog1, which) -> {

					InputMethodManager imm = (InputMethodManager) cipCxt.getCIActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					cipCxt.callback(callbackId, "0", "ERR", editText.getText().toString());
				}).create();
				dialog.show();
				// The private mTitleView field is read by reflection after show(). Any exception,
				// including a missing field, is only printed, and the dialog keeps its plain
				// title.
				try {
					Field mTitleTextField = dialog.getClass().getDeclaredField("mTitleView");
					mTitleTextField.setAccessible(true);
					TextView mTitleTextView;
					// Above API 10, the existing title view is stacked over a centred grey
					// subtitle in a vertical layout that becomes the custom title. Otherwise,
					// title and subtitle are joined into one TextView.
					if (Build.VERSION.SDK_INT > 10) {
						mTitleTextView = (TextView) mTitleTextField.get(dialog);
						float scaledDensity = cipCxt.getCIActivity().getResources().getDisplayMetrics().scaledDensity;
						TextView titleTextView = new TextView(cipCxt.getCIActivity());
						titleTextView.setText(dialogSubTitle);
						titleTextView.setTextSize(20);
						titleTextView.setTextColor(Color.parseColor("#575757"));
						titleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
						float titleTextSize = mTitleTextView.getTextSize();
						// The subtitle width is estimated as the title size in sp times the
						// subtitle length. For example, a 60px title at scaledDensity 3 is 20sp,
						// and with 6 characters gives 120 pixels. An empty subtitle gets width 0.
						LayoutParams layoutParams = new LayoutParams(
								(int) ((titleTextSize / scaledDensity) * titleTextView.getText().length()),
								LayoutParams.WRAP_CONTENT);
						layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
						// 10dp top margin
						layoutParams.setMargins(0, (int) (10 * cipCxt.getCIActivity().getResources().getDisplayMetrics().density + 0.5f), 0,0);
						titleTextView.setLayoutParams(layoutParams);
						LinearLayout linearLayout = new LinearLayout(cipCxt.getCIActivity());
						linearLayout.setOrientation(LinearLayout.VERTICAL);
						linearLayout.addView(mTitleTextView);
						linearLayout.addView(titleTextView);
						linearLayout.setGravity(Gravity.CENTER);
						dialog.setCustomTitle(linearLayout);
					} else {
						mTitleTextView = new TextView(cipCxt.getCIActivity());
						mTitleTextView.setText(dialogTitle + dialogSubTitle);
						LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						layoutParams.gravity = Gravity.CENTER;
						mTitleTextView.setLayoutParams(layoutParams);
						dialog.setCustomTitle(mTitleTextView);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Args are parsed on the calling thread before posting. With none, this returns without a
	 * popup or callback. Exactly three args set [1] hour and [2] minute; any other count keeps the
	 * current time.
	 */
	private void showTimePicker(String[] args, CIArgs cipArgs) {
		Calendar cal = Calendar.getInstance();
		if (args == null || args.length == 0)
			return;
		callbackId = args[0];
		if (args != null && args.length == 3) {
			// Both numbers are parsed before either is set, so a bad minute also discards a valid
			// hour.
			try {
				int hour = Integer.parseInt(args[1].trim());
				int minute = Integer.parseInt(args[2].trim());
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
			} catch (NumberFormatException e) {
				logger.e(e);
			}
		}
		logger.i(cal.toString());
		cipCxt.getCIActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (timePopup != null) {
					timePopup.dismiss();
					timePopup = null;
				}
				timePopup = new RLTimePopupWindow(cipCxt.getCIActivity(), Type.HOURS_MINS);
				timePopup.setTime(cal.getTime());
				timePopup.showAtLocation(cipCxt.getWebView(), Gravity.BOTTOM, 0, 0);
				timePopup.setOnTimeSelectListener(new TimePopupWindowInterface() {
					@Override
					public void finish(Date date) {
						if (date == null) {
							cipCxt.callback(callbackId, "0", "ERR", "");
							return;
						}
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						int hours = cal.get(Calendar.HOUR_OF_DAY);
						int minutes = cal.get(Calendar.MINUTE);
						logger.i("===" + hours + "/" + minutes);
						// Produces zero-padded "HH:mm"; hour 7 and minute 5 give "07:05".
						StringBuffer stb = new StringBuffer();
						if (hours < 10) {
							stb.append("0");
						}
						stb.append(hours);
						stb.append(":");
						if (minutes < 10) {
							stb.append("0");
						}
						stb.append(minutes);
						cipCxt.callback(callbackId, "1", "SUCCESS", stb.toString());
					}
				});
			}
		});
	}
	
	/**
	 * Like the time picker, but with exactly four args: [1] hour, [2] minute, [3] second. All
	 * three are parsed before any is set, so one bad value leaves the current time unchanged.
	 */
	private void showTimeAndSecondPicker(String[] args, CIArgs cipArgs) {
		Calendar cation = Calendar.getInstance();
 		if (args == null || args.length == 0)
 			return;
 		callbackId = args[0];
 		if (args != null && args.length == 4) {
 			try {
 				int hour = Integer.parseInt(args[1].trim());
 				int munite = Integer.parseInt(args[2].trim());
 				int second = Integer.parseInt(args[3].trim());
 				cation.set(Calendar.HOUR_OF_DAY, hour);
 				cation.set(Calendar.MINUTE, munite);
 				cation.set(Calendar.SECOND, second);
 			} catch (NumberFormatException e) {
 				logger.e(e);
 			}
 		}
		logger.i(cation.toString());
		cipCxt.getCIActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (timePopup != null) {
					timePopup.dismiss();
					timePopup = null;
				}
				timePopup = new RLTimePopupWindow(cipCxt.getCIActivity(), Type.HOURS_MINS_SECOND);
				timePopup.setTime(cation.getTime());
				timePopup.showAtLocation(cipCxt.getWebView(), Gravity.BOTTOM, 0, 0);
				timePopup.setOnTimeSelectListener(new TimePopupWindowInterface() {
					@Override
					public void finish(Date date) {
						if (date == null) {
							cipCxt.callback(callbackId, "0", "ERR", "");
							return;
						}
						Calendar cation = Calendar.getInstance();
						cation.setTime(date);
						int hours = cation.get(Calendar.HOUR_OF_DAY);
						int minute = cation.get(Calendar.MINUTE);
						int second = cation.get(Calendar.SECOND);
 						logger.i("===" + hours + "/" + minute + "/" + second);
						// Produces zero-padded "HH:mm:ss"; 9, 30 and 4 give "09:30:04".
						StringBuffer buffer = new StringBuffer();
 						if (hours < 10) {
							buffer.append("0");
 						}
 						buffer.append(hours);
 						buffer.append(":");
						if(minute < 10){
							buffer.append("0");
 						}
 						buffer.append(minute);
						buffer.append(":");
 						if (second < 10) {
 							buffer.append("0");
 						}
 						buffer.append(second);
 						cipCxt.callback(callbackId, "1", "SUCCESS", buffer.toString());
 					}
 				});
			}
		});

	}
 }
