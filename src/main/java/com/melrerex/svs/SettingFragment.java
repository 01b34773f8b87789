/*
 * Settings screen for a connected subwoofer, covering power mode, display mode, display timeout,
 * brightness, display lock, BT lock, device name, factory reset and an about entry. User choices
 * go out through two BLE services: a DSP service for display, timeout, standby and BT lock, and a
 * system service for brightness, lock, rename and reset. Replies come back through the observer
 * callbacks, which store values in shared AppConstants fields and post UI refreshes through the
 * handler. The option pickers run in RadioSelectDialog and return an index, which onActivityResult
 * maps through parallel name and value tables. Display, timeout, standby and brightness travel to
 * and from the device scaled by 10.
 */
package com.melrerex.svs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrerex.svs.model.TAPSystemPowerMode;
import com.melrerex.svs.utils.FirmwareUpdateManager;
import com.melrerex.svs.views.FilterSlider;
import com.melrerex.svs.views.FooterView;
import com.melrerex.svs.views.OptionView;
import com.melrerex.svs.views.SwitchClickView;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingService;
import com.tellefen.tymappplatform.TAService.TADigitalSignalProcessingService.TADigitalSignalProcessingServiceObserver;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemService;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemServiceObserver;
import com.tellefen.tymappplatform.utils.TACommonDefinitions;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.ArrayList;
import java.util.HashMap;

import analytics.AnalyticsTracker;

import common.ActivityLauncher;
import app.common.AnalyticsHub;
import app.common.AppConstants;
import app.common.DeviceIdUtil;
import app.common.PresetStore;
import app.common.SharedPrefs;

public class SettingFragment extends BaseSystemFragment implements
		OnCheckedChangeListener, OnClickListener, TADigitalSignalProcessingServiceObserver,
		TASystemServiceObserver, MainActivity.ResetListener, MenuManager.ReadyCallback {
	private OptionView standbyOption, timeoutOption, displayOption;
	private TextView resetView;
	private FilterSlider brightnessSlider;
	private EditText nameEditText;
	private TextView nameTextView;
	private TADigitalSignalProcessingService dspService;
	private TASystemService systemService;
	/**
	 * These lists are filled by initOptionData and read by the pickers and refreshRunnable. The
	 * same index always picks a label from a names list and its device value from the matching
	 * values list.
	 */
	private ArrayList<String> standbyNames = new ArrayList<>(), displayNames = new ArrayList<>(), timeoutNames = new ArrayList<>();
	private ArrayList<Integer> standbyValues = new ArrayList<>(), displayValues = new ArrayList<>(), timeoutValues = new ArrayList<>();
	/**
	 * Set by each slider change and cleared on finger-up, so a drag logs one analytics action
	 * however many values it passes.
	 */
	private boolean brightnessChanged = false;
	/**
	 * Shared by the lock text and its layout. It reads Brightness first, then after 100 ms writes
	 * a lock-off property with a null value.
	 */
	private View.OnClickListener lockClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (getSystem() != null) {
				systemService.readProperty(getSystem(), TAPropertyType.Brightness);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Only brand names containing both SVS3K and INWALL get GDLockOff; every
						// other brand gets LockOff.
						if (AppConstants.brandName.contains("SVS3K") && AppConstants.brandName.contains("INWALL"))
							systemService.writeProperty(getSystem(), TAPropertyType.GDLockOff, null);
						else
							systemService.writeProperty(getSystem(), TAPropertyType.LockOff, null);
						AnalyticsTracker.logAction("Lock", AppConstants.switchLabel, "Lock", null);
					}
				}, 100);
			}
		}
	};
	/**
	 * Set by the non-SVS3K reset path in showResetDialog and consumed by didUpdateBrightness,
	 * which then sends the factory reset.
	 */
	private boolean resetPending = false;
	private View.OnClickListener resetClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showResetDialog();
		}
	};

	/**
	 * Creates and registers both services and fills the option tables. Each names list is parallel
	 * to its values list: names.get(i) is the label for values.get(i). It runs from onCreate,
	 * bindViews and reset.
	 */
	private void initOptionData() {
		// Each call builds new service objects and registers this fragment on them, so the fields
		// always refer to the most recently created pair.
		dspService = new TADigitalSignalProcessingService(getActivity(), TAProtocol.ProtocolType.BLE);
		dspService.registerObserver(this);
		systemService = new TASystemService(getActivity(), TAProtocol.ProtocolType.BLE);
		systemService.registerObserver(this);
		// Both hooks are reached through static accessors and are skipped when the activity or
		// MenuManager is not yet available.
		MainActivity act = MainActivity.currentActivity;
		if (act != null)
			act.setResetListener(this);
		if (MenuManager.getInstance() != null)
			MenuManager.getInstance().setReadyCallback(this);
		standbyNames.clear();
		standbyValues.clear();
		displayNames.clear();
		displayValues.clear();
		timeoutNames.clear();
		timeoutValues.clear();

		// 1. standby options
		standbyNames = (ArrayList<String>) TAPSystemPowerMode.nameItems(AppConstants.dorreLinSettings.getPowerMode());
		standbyValues = (ArrayList<Integer>) TAPSystemPowerMode.valueItems();

		// 2. display options
		displayNames.add("VOLUME (DEFAULT)");
		displayNames.add("LOGO");
		displayNames.add("OFF");

		// The values are not in label order. For example, "LOGO" at index 1 maps to device value
		// 2, and "OFF" at index 2 maps to 1.
		displayValues.add(0);
		displayValues.add(2);
		displayValues.add(1);

		// 3. timeout options
		timeoutNames.add("OFF");
		timeoutNames.add("10 SEC (DEFAULT)");
		timeoutNames.add("20 SEC");
		timeoutNames.add("30 SEC");
		timeoutNames.add("40 SEC");
		timeoutNames.add("50 SEC");
		timeoutNames.add("60 SEC");

		// Timeout values are in seconds, so index 3 ("30 SEC") stores 30 and is written as 300.
		timeoutValues.add(0);
		timeoutValues.add(10);
		timeoutValues.add(20);
		timeoutValues.add(30);
		timeoutValues.add(40);
		timeoutValues.add(50);
		timeoutValues.add(60);
	}

	private LinearLayout settingFrame;
	private LinearLayout subwooferDisplayLayout;
	private LinearLayout brightnessLayout;
	private TextView aboutAppView;

	private TextView aboutSubwooferView;
	private SwitchClickView btLockSwitch;
	private LinearLayout subwooferBtLockLayout;
	private View rootView;

	private LinearLayout displayLockLayout;

	/**
	 * Looks up every view from rootView and attaches all listeners, then calls initOptionData. It
	 * runs from onCreateView, from reset and from refreshRunnable when displayOption is still
	 * null, so rootView must already be inflated.
	 */
	private void bindViews() {
		standbyOption = (OptionView) rootView.findViewById(R.id.option_standby);
		standbyOption.setOptionSelectClickListener(standbyClickListener);

		timeoutOption = (OptionView) rootView.findViewById(R.id.option_timeout);
		timeoutOption.setOptionSelectClickListener(timeoutClickListener);

		displayOption = (OptionView) rootView.findViewById(R.id.option_display);
		displayOption.setOptionSelectClickListener(displayClickListener);

		resetView = (TextView) rootView.findViewById(R.id.tv_reset);
		resetView.setOnClickListener(resetClickListener);

		aboutAppView = (TextView) rootView.findViewById(R.id.tv_about_app);
		aboutAppView.setOnClickListener(aboutClickListener);

		subwooferBtLockLayout = (LinearLayout) rootView.findViewById(R.id.subwoofer_btlock);
		// The layout and the switch inside it take separate visibility flags, which onResume and
		// reset apply again.
		subwooferBtLockLayout.setVisibility(AppConstants.btLockVisibility);
		btLockSwitch = (SwitchClickView) rootView.findViewById(R.id.switch_on_off_btlock);
		btLockSwitch.setVisibility(AppConstants.btLockPairVisibility);
		btLockSwitch.setOnClickListener(this);

		subwooferDisplayLayout = (LinearLayout) rootView.findViewById(R.id.subwoofer_display);
		brightnessLayout = (LinearLayout) rootView.findViewById(R.id.brightness_layout);
		brightnessSlider = (FilterSlider) rootView.findViewById(R.id.brightness_slider);
		// The slider runs from 0 to 7 in steps of 1, while the device uses ten times that, from 0
		// to 70.
		brightnessSlider.setRange(0.0F, 7.0F, 1.0F);
		brightnessSlider.setValue(AppConstants.brightness);

		brightnessSlider.setValue(AppConstants.brightness);

		aboutSubwooferView = (TextView) rootView.findViewById(R.id.tv_about_subwoofer);
		aboutSubwooferView.setVisibility(getSubwooferVisibility());
		aboutSubwooferView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MenuManager.getInstance().onMenuSelected(12);
			}
		});

		brightnessSlider.setOnValueChangeListener(new FilterSlider.OnValueChangeListener() {
			@Override
			public void onValueChanged(float value, boolean isFinal) {
				if (getSystem() != null) {
					if (isFinal) {
						// The cast applies to value before the multiply, so a slider value of 5.0
						// is written as 50. The write happens only on the final value of a drag.
						systemService.writeProperty(getSystem(), TAPropertyType.Brightness, (int) value*10);
					}

					// The local brightness is updated on every move, not just the final one, and
					// brightnessSynced is cleared until some other code marks it synced again.
					AppConstants.brightness = (int) value;
					brightnessChanged = true;
					AppConstants.brightnessSynced = false;
				}
			}
		});

		brightnessSlider.setOnValueUpActionListener(new FilterSlider.OnValueUpListener() {
			@Override
			public void onValueUp() {
				if (brightnessChanged) {
					AnalyticsTracker.logAction("Display", AppConstants.adjustLabel, AppConstants.brightnessLabel, null);
					brightnessChanged = false;
				}
			}
		});

		nameTextView = (TextView) rootView.findViewById(R.id.name_TextView);
		nameTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Focusing the edit text fires its focus listener below, which puts the cursor at
				// the end and shows the keyboard.
				nameEditText.requestFocus();
			}
		});
		nameEditText = (EditText) rootView.findViewById(R.id.name_EditText);
		nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// isAllSpace becomes true only when the space count reaches the text length. For
				// example, "AB C" counts 1 of 4 and is accepted, while "   " counts 3 of 3 and is
				// rejected. Empty text never enters the loop and is rejected by the isEmpty check.
				String textString = view.getText().toString();
				char[] textChar = view.getText().toString().toCharArray();
				boolean isAllSpace = false;
				int allSpaceCount = 0;
				for (int i = 0; i < textString.length(); i++) {
					if (textChar[i] == ' ') {
						allSpaceCount++;
						if (allSpaceCount == textString.length()) {
							isAllSpace = true;
						}
					}
				}

				// A name is sent only when a system is connected, the text is not blank and it
				// differs from the title. Otherwise the else branch restores the title text.
				if (getSystem() != null && !textString.isEmpty() && !isAllSpace && !MainActivity.titleText.getText().toString().equals(textString)) {
					if (MainActivity.titleText != null)
						MainActivity.titleText.setText(view.getText().toString());
					systemService.readProperty(getSystem(), TAPropertyType.Brightness);
					// The rename is sent 300 ms after a Brightness read, and it reads the view
					// text when it runs, not when it is posted.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							systemService.renameDevice(getSystem(), view.getText().toString());
						}
					}, 300);
					String newName = view.getText().toString();
					getSystem().deviceName = newName;
					SharedPrefs.putString("KEY_CONNECTED_SYSTEMS_NAME", textString);
					AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.nameLabel, getSystem().deviceName, null);
					// The stored device list is comma-separated and its first entry is replaced
					// with the new name. For example, "OLD,X,Y" renamed to NEW gives
					// splitString[0] = "OLD" and the suffix ",X,Y", so the result is "NEW,X,Y".
					String activeSystems = SharedPrefs.getString(AppConstants.dutAllDeviceKey, null);
					String[] splitString = activeSystems.split(",");
					String tmpNames = getSystem().deviceName + activeSystems.substring(splitString[0].length(), activeSystems.length());
					SharedPrefs.putString(AppConstants.dutAllDeviceKey, tmpNames);
					MainActivity.currentActivity.reloadSavedSystems();

				} else {
					// The text reverts to the title and the cursor moves to the end.
					view.setText(MainActivity.titleText.getText().toString());
					((EditText) view).setSelection(view.getText().length());
				}

				// Clearing focus fires the focus listener, which resets the text to deviceName and
				// hides the keyboard. Returning false lets the editor's default action handling
				// continue.
				view.clearFocus();
				return false;
			}
		});
		// The filters force upper case and cap the name at 8 characters. Character checks are left
		// to the TextWatcher below.
		nameEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		nameEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(8)});
		final EditText editText = nameEditText;
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// On losing focus, any unsubmitted edit is discarded by writing back the system's
				// deviceName. On gaining focus, the cursor goes to the end and the keyboard opens.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
				if (!hasFocus) {
					if (getSystem() != null) {
						editText.setText(getSystem().deviceName);
					}
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				} else {
					editText.setSelection(editText.getText().length());
					imm.showSoftInput(editText, 0);
				}
			}
		});
		editText.addTextChangedListener(new TextWatcher() {
			private CharSequence previousText;
			private int selectionStart;
			private int selectionEnd;

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				previousText = s;
			}

			public void afterTextChanged(Editable editable) {
				// Only the character just before the cursor end is checked, so each keystroke is
				// validated on its own.
				selectionStart = editText.getSelectionStart();
				selectionEnd = editText.getSelectionEnd();
				char tempChar = '*';
				if (selectionEnd > 0) {
					tempChar = editable.charAt(selectionEnd - 1);
				}
				// Example: typing "-" after "AB" gives selectionEnd 3. The '-' fails this test, so
				// editable.delete(2, 3) removes it and the cursor returns to 2. With the cursor at
				// 0, tempChar stays '*' and fails, but the selectionStart guard prevents any
				// deletion.
				if (('A' <= tempChar && tempChar <= 'Z') || ('a' <= tempChar && tempChar <= 'z') || ('0' <= tempChar && tempChar <= '9') || String.valueOf(tempChar).equals(" ")) {
				} else {
					// Drop the character just typed when it is not a letter, digit or space
					if (selectionStart > 0) {
						editable.delete(selectionStart - 1, selectionEnd);
						int tempSelection = selectionStart - 1;
						editText.setSelection(tempSelection);
					}
				}
			}
		});
		settingFrame = (LinearLayout) rootView.findViewById(R.id.setting_frame);
		// Touching the background takes focus away from the name field, which, through its focus
		// listener, drops an unsubmitted edit and hides the keyboard.
		settingFrame.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				settingFrame.requestFocus();
				return false;
			}
		});

		final TextView displayLockToggle = (TextView) rootView.findViewById(R.id.display_lock_toggle);
		final TextView displayLockToggle1 = (TextView) rootView.findViewById(R.id.display_lock_toggle_1);
		displayLockLayout = (LinearLayout) rootView.findViewById(R.id.display_lock_lay);
		displayLockToggle.setOnClickListener(lockClickListener);
		displayLockLayout.setOnClickListener(lockClickListener);

		// Both touch listeners return false, so the shared lockClickListener still receives the
		// click after the pressed state is set.
		displayLockToggle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					displayLockToggle.setPressed(true);
					displayLockToggle1.setPressed(true);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					displayLockToggle1.setPressed(false);
				}
				return false;
			}
		});
		displayLockLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					displayLockToggle.setPressed(true);
					displayLockToggle1.setPressed(true);
				}
				return false;
			}
		});

		initOptionData();
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		Log.e("SettingFragment", "onCheckedChanged:" + isChecked);

	}

	/**
	 * Sends the ID bytes as the pairing value, then clears btLockPairPending after 3 s. Only while that
	 * flag is set does a BTLockPair reply in didUpdateEqualizer turn the lock on.
	 */
	private void pairBtLock() {
		byte[] value = DeviceIdUtil.getAndroidIdDigits(requireContext());
		systemService.writeProperty(getSystem(), TAPropertyType.BTLockPair, value);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AppConstants.btLockPairPending = Boolean.FALSE;
			}
		},3000);
	}

	private void setBtLock(boolean isOn) {
		AppConstants.btLock = isOn;
		// btLock is stored before the write, so the switch state is kept locally even before the
		// device replies through didUpdateEqualizer.
		Integer code = isOn ? TACommonDefinitions.kBTLockOn : TACommonDefinitions.kBTLockOff;
		code.intValue();
		dspService.writeEqualizer(getSystem(), TAPropertyType.BTLock, code);
	}

	/**
	 * BT lock switch. Turning it on pairs after 10 ms and writes lock-on after 50 ms; turning it
	 * off writes lock-off at once. btLock is set true first on both paths, and setBtLock
	 * then leaves it equal to the switch state.
	 */
	@Override
	public void onClick(View view) {
		Log.e("Jordan","点击事件");
		systemService.readProperty(getSystem(),TAPropertyType.Brightness);
		if (btLockSwitch.isChecked()) {
			Log.d("SettingFragment", "BT Lock 开启");
			AppConstants.btLock = true;
			handler.postDelayed(new Runnable() {
				public void run() {
					pairBtLock();
				}
			}, 10);
			handler.postDelayed(new Runnable() {
				public void run() {
					setBtLock(true);
				}
			}, 50);
		} else {
			Log.d("SettingFragment", "BT Lock 关闭");
			AppConstants.btLock = true;
			setBtLock(false);
		}
	}

	/**
	 * Builds a confirm dialog from R.layout.alert_dialog, showing the yes/no row and hiding the
	 * header, finish layout and description. "Yes" takes one of two reset paths depending on the
	 * brand name; "No" only closes the dialog.
	 */
	private void showResetDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.alert_dialog);
		window.setLayout((int) getResources().getDimension(R.dimen.dialog_window_width), ViewGroup.LayoutParams.WRAP_CONTENT);

		final LinearLayout subwooferSelectShowLayout = (LinearLayout) window.findViewById(R.id.subwoofer_connect_sure_or_not);
		final LinearLayout layoutDialog = (LinearLayout) window.findViewById(R.id.layout_dialog);
		final RelativeLayout subwooferShowHeadLayout = (RelativeLayout) window.findViewById(R.id.subwoofer_connect_head);
		final LinearLayout subwooferFinishLayout = (LinearLayout) window.findViewById(R.id.subwoofer_finish_layout);

		subwooferFinishLayout.setVisibility(View.GONE);
		subwooferShowHeadLayout.setVisibility(View.GONE);
		subwooferSelectShowLayout.setVisibility(View.VISIBLE);
		final TextView subwooferFinishTextView = (TextView) window.findViewById(R.id.textView_dialog_description);
		subwooferFinishTextView.setVisibility(View.GONE);
		TextView textViewDialogTitle = (TextView) window.findViewById(R.id.textView_dialog_title);
		textViewDialogTitle.setText("RESET TO FACTORY SETTINGS");

		TextView yesTextView = (TextView) window.findViewById(R.id.tv_yes);
		yesTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the activity's init queue is non-empty, the reset is refused and the
				// dialog stays open.
				if (!MainActivity.currentActivity.isInitQueueEmpty()) {
					Toast.makeText(getActivity(), "Data is init, Please Wait...", Toast.LENGTH_SHORT).show();
				} else {
					if (getSystem() != null) {
						// For SVS3K or 3KMICRO brands, the reset is sent on a fixed 500 ms timer
						// after a Brightness read, not in response to the brightness reply.
						if (AppConstants.brandName.contains("SVS3K") || AppConstants.brandName.contains("3KMICRO")) {
							systemService.readProperty(getSystem(), TAPropertyType.Brightness);
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									systemService.resetToFactory(getSystem());
									if (system != null) PresetStore.removePreset(getContext(), system.deviceAddress);
								}
							}, 500);
							// The finish text appears at 100 ms, before the 500 ms reset call
							// runs.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.selectLabel, AppConstants.factoryResetLabel, null);
									subwooferSelectShowLayout.setVisibility(View.GONE);
									subwooferFinishTextView.setVisibility(View.VISIBLE);
									subwooferFinishTextView.setText("RESET COMPLETE");
									// Once the dialog is non-cancelable, back or outside taps
									// cannot close it. Only the 4 s cancel below does.
									dialog.setCancelable(false);
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											MainActivity.currentActivity.setBluetoothIcon();
										}
									}, 4000);
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											dialog.cancel();
										}
									}, 4000);
									// An empty click listener consumes taps on the dialog body
									// while "RESET COMPLETE" is shown.
									layoutDialog.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									});
								}
							}, 100);
						} else {
							// On other brands, resetPending and a Brightness read hand the reset
							// off to didUpdateBrightness, which sends it 30 ms after the reply
							// arrives.
							handler.post(new Runnable() {
								@Override
								public void run() {
									AppConstants.screenOn = true;
									resetPending = true;
									systemService.readProperty(getSystem(), TAPropertyType.Brightness);
								}
							});
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.selectLabel, AppConstants.factoryResetLabel, null);
									subwooferSelectShowLayout.setVisibility(View.GONE);
									subwooferFinishTextView.setVisibility(View.VISIBLE);
									subwooferFinishTextView.setText("RESET COMPLETE");
									dialog.setCancelable(true);
									dialog.setCancelable(false);
									// These two brand strings rescan after 1 s and all others
									// after 2 s. The dialog is cancelled at 2 s in both cases.
									if (AppConstants.brandName.contains(getString(R.string.svs_17ultra)) || AppConstants.brandName.contains(getString(R.string.svs_3000_Revolution))) {
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												MainActivity.currentActivity.disconnectAndRescan();
											}
										}, 1000);
									} else {
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												MainActivity.currentActivity.disconnectAndRescan();
											}
										}, 2000);
									}

									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											dialog.cancel();
										}
									}, 2000);
									layoutDialog.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									});
								}
							}, 100);
						}
					} else {
						// With no connected system, "Yes" just closes the dialog.
						dialog.cancel();
					}
				}
			}
		});

		TextView noTextView = (TextView) window.findViewById(R.id.tv_no);
		noTextView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	/**
	 * Shows the subwoofer entry when firmware update is supported for the current system or the
	 * dorreLinSettings flag allows it.
	 */
	private int getSubwooferVisibility() {
		if (FirmwareUpdateManager.isFirmwareUpdateSupported(getSystem(), false) || AppConstants.dorreLinSettings.getFirmwareUpdateSupported())
			return View.VISIBLE;
		else return View.GONE;
	}

	OnClickListener displayClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The static dialogOpen flag stops a second picker from launching while one is open.
			if (!RadioSelectDialog.dialogOpen) {
				Intent intent = new Intent(getActivity(), RadioSelectDialog.class);
				intent.putStringArrayListExtra("EXTRA_KEY_SELECT_ITEMS", displayNames);
				intent.putExtra("EXTRA_KEY_TITLE", "SUBWOOFER DISPLAY");
				// Request codes 1005, 1006 and 1007 link each picker to its case in
				// onActivityResult.
				startActivityForResult(intent, 1005);
			}
		}
	};

	OnClickListener timeoutClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!RadioSelectDialog.dialogOpen) {
				Intent intent = new Intent(getActivity(), RadioSelectDialog.class);
				intent.putStringArrayListExtra("EXTRA_KEY_SELECT_ITEMS", timeoutNames);
				intent.putExtra("EXTRA_KEY_TITLE", "SUBWOOFER DISPLAY TIME OUT");
				startActivityForResult(intent, 1006);
			}
		}
	};

	OnClickListener standbyClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!RadioSelectDialog.dialogOpen) {
				Intent intent = new Intent(getActivity(), RadioSelectDialog.class);
				intent.putStringArrayListExtra("EXTRA_KEY_SELECT_ITEMS", standbyNames);
				intent.putExtra("EXTRA_KEY_TITLE", "SUBWOOFER POWER MODE");
				startActivityForResult(intent, 1007);
			}
		}
	};

	OnClickListener aboutClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ActivityLauncher.launch(getActivity(), 2016, null);
			AnalyticsTracker.logAction("About", AppConstants.openLabel, "", null);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker changes nothing.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		// A missing extra gives -1, which the bounds checks below reject, as they do any index
		// past the values list.
		int selectedIndex = data.getIntExtra("EXTRA_KEY_SELECTED_ITEM", -1);
		switch (requestCode) {
			case 1005:
				if (selectedIndex > -1 && selectedIndex < displayValues.size()) {
					displayOption.setSelectedOptionName(displayNames.get(selectedIndex));
					AppConstants.display = displayValues.get(selectedIndex);
					if (getSystem() != null) {
						// Example: picking "LOGO" stores display 2 and writes 20.
						dspService.writeEqualizer(getSystem(), TAPropertyType.Display, AppConstants.display * 10);
						AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.selectLabel, AppConstants.displayLabel, null);
					}
				}
				break;
			case 1006:
				if (selectedIndex > -1 && selectedIndex < timeoutValues.size()) {
					timeoutOption.setSelectedOptionName(timeoutNames.get(selectedIndex));
					AppConstants.timeout = timeoutValues.get(selectedIndex);
					if (getSystem() != null) {
						dspService.writeEqualizer(getSystem(), TAPropertyType.Timeout, AppConstants.timeout * 10);
						AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.selectLabel, AppConstants.displayTimeLabel, null);
					}
				}
				break;
			case 1007:
				if (selectedIndex > -1 && selectedIndex < standbyValues.size()) {
					standbyOption.setSelectedOptionName(standbyNames.get(selectedIndex));
					AppConstants.standby = standbyValues.get(selectedIndex);
					if (getSystem() != null) {
						// Only for 3KMICRO brands is a Brightness read sent before the standby
						// write.
						if (AppConstants.brandName.contains("3KMICRO"))
							this.systemService.readProperty(getSystem(), TAPropertyType.Brightness);
						dspService.writeEqualizer(getSystem(), TAPropertyType.Standby, AppConstants.standby * 10);
						AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.selectLabel, AppConstants.standbyLabel, null);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The option tables are built here, then rebuilt when onCreateView runs bindViews.
		initOptionData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
		this.rootView = rootView;
		bindViews();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// The observer is removed from the current service pair only. After that, MenuManager's
		// ready callback is cleared.
		dspService.unregisterObserver(this);
		if (systemService != null) {
			systemService.unregisterObserver(this);
		}
		// If a footer reset is in progress when the view goes away, the footer is sent back to
		// step 0.
		if (FooterView.resetPending && FooterView.instance != null)
			FooterView.instance.onResetStep(0);
		if (MenuManager.getInstance() != null)
			MenuManager.getInstance().setReadyCallback(null);
		super.onDestroyView();
	}

	@Override
	public void didConnectionStateChanged(final TASystem system, int state) {
	}

	@Override
	public void didDiscoverSystem(final TASystem system, int rssi) {
		// The discovered system is not compared with the current one; any discovery refreshes the
		// name field from getSystem.
		if (getSystem() != null) {
			nameEditText.setText(getSystem().deviceName);
		}
	}

	@Override
	public void didUpdateBrightness(TASystem system, final int value) {
		// Integer division maps a reading of 70 to 7, the slider maximum, and 25 to 2. The slider
		// update is posted to the handler.
		AppConstants.brightness = value / 10;
		handler.post(new Runnable() {
			@Override
			public void run() {
				brightnessSlider.setValue(AppConstants.brightness);
			}
		});
		// A pending factory reset is sent once the brightness read has come back
		if (resetPending) {
			resetPending = false;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					systemService.resetToFactory(getSystem());
					if (SettingFragment.this.system != null) PresetStore.removePreset(getContext(), SettingFragment.this.system.deviceAddress);
				}
			}, 30);
		}
	}

	@Override
	public void didUpdateEqualizer(TASystem sys, HashMap data) {
		// Replies for any system other than the current one are ignored.
		if (getSystem() == null || !sys.equals(getSystem())) return;
		boolean uiChanged = false;
		if (data.containsKey(TAPropertyType.Display)) {
			// Values arrive as Short and are divided by 10 with truncation. For example, 300
			// becomes timeout 30 and 20 becomes display 2, which refreshRunnable then maps back to
			// a label.
			AppConstants.display = ((Short) data.get(TAPropertyType.Display)) / 10;
			uiChanged = true;
		}
		if (data.containsKey(TAPropertyType.Timeout)) {
			AppConstants.timeout = ((Short) data.get(TAPropertyType.Timeout)) / 10;
			uiChanged = true;
		}
		if (data.containsKey(TAPropertyType.Standby)) {
			AppConstants.standby = ((Short) data.get(TAPropertyType.Standby)) / 10;
			uiChanged = true;
		}
		if (data.containsKey(TAPropertyType.Brightness)) {
			AppConstants.brightness = ((Short) data.get(TAPropertyType.Brightness)) / 10;
			uiChanged = true;
		}

		// A BTLockPair reply turns the lock on only while pairBtLock's pending flag is still set.
		// The flag is cleared first, so a repeated reply does nothing.
		if (data.containsKey(TAPropertyType.BTLockPair)&&AppConstants.btLockPairPending) {
			AppConstants.btLockPairPending = Boolean.FALSE;
			setBtLock(true);
		}

		if (data.containsKey(TAPropertyType.BTLock)) {
			// Any BTLock value other than kBTLockOn reads as off.
			AppConstants.btLock = (((Short) data.get(TAPropertyType.BTLock)).shortValue() == TACommonDefinitions.kBTLockOn.intValue());
			handler.post(new Runnable() {
				@Override
				public void run() {
					btLockSwitch.setChecked(AppConstants.btLock);

				}
			});
		}
		// One refresh covers all four values, so a reply carrying several keys posts the option
		// refresh and the slider update once.
		if (uiChanged) {
			handler.post(refreshRunnable);
			handler.post(new Runnable() {
				@Override
				public void run() {
					brightnessSlider.setValue(AppConstants.brightness);
				}
			});
		}
		// During a footer reset, every accepted equalizer reply also refreshes the footer's
		// display menus.
		if (FooterView.resetPending && FooterView.instance != null)
			FooterView.instance.resetDisplayMenus();
	}

	@Override
	public void didUpdatePresetName(TASystem system, int eqMode, String value) {
	}

	@Override
	public void didUpdateRssi(TASystem system, int value) {
	}

	@Override
	public void onEvent() {
		// The BT lock is forced off in the shared flag, and the switch is unchecked on the
		// handler.
		AppConstants.btLock = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				btLockSwitch.setChecked(false);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The labels are refreshed from AppConstants first. Visibility flags are applied only when
		// a system is connected.
		handler.post(refreshRunnable);
		if (getSystem() != null) {
			subwooferDisplayLayout.setVisibility(AppConstants.systemSettingsVisibility);
			displayOption.setVisibility(AppConstants.displayVisibility);
			timeoutOption.setVisibility(AppConstants.timeoutVisibility);
			brightnessLayout.setVisibility(AppConstants.brightnessVisibility);
			displayLockLayout.setVisibility(AppConstants.lockVisibility);
			btLockSwitch.setChecked(AppConstants.btLock);
			subwooferBtLockLayout.setVisibility(AppConstants.btLockVisibility);
			btLockSwitch.setVisibility(AppConstants.btLockPairVisibility);
			aboutSubwooferView.setVisibility(getSubwooferVisibility());
		}
		if (getSystem() != null && getSystem().deviceName != null) {
			// When the title differs from deviceName, the title wins and is copied into the
			// system, and the name field then shows it.
			if (MainActivity.titleText.getText() != null && !getSystem().deviceName.equals(MainActivity.titleText.getText().toString())) {
				getSystem().deviceName =  MainActivity.titleText.getText().toString();
			}
			nameEditText.setText(getSystem().deviceName);
		} else
			nameEditText.setText(MainActivity.titleText.getText().toString());
	}

	@Override
	public void reset() {
		// Runs entirely on the handler. It reapplies visibility, asks the device for display,
		// timeout and standby through the DSP service and for brightness through the system
		// service, then rebinds the views. The replies come back through didUpdateEqualizer and
		// didUpdateBrightness.
		handler.post(new Runnable() {
					 @Override
					 public void run() {
						 subwooferDisplayLayout.setVisibility(AppConstants.systemSettingsVisibility);
						 displayOption.setVisibility(AppConstants.displayVisibility);
						 timeoutOption.setVisibility(AppConstants.timeoutVisibility);
						 brightnessLayout.setVisibility(AppConstants.brightnessVisibility);
						 displayLockLayout.setVisibility(AppConstants.lockVisibility);
						 btLockSwitch.setChecked(AppConstants.btLock);
						 subwooferBtLockLayout.setVisibility(AppConstants.btLockVisibility);
						 btLockSwitch.setVisibility(AppConstants.btLockPairVisibility);
						 aboutSubwooferView.setVisibility(getSubwooferVisibility());
						 btLockSwitch.setChecked(AppConstants.btLock);
						 // Brightness is not in this list because it is read separately through
						 // the system service.
						 ArrayList<TAPropertyType> requestItems = new ArrayList<TAPropertyType>();
						 requestItems.add(TAPropertyType.Display);
						 requestItems.add(TAPropertyType.Timeout);
						 requestItems.add(TAPropertyType.Standby);

						 if (getSystem() != null) {
							 dspService.equalizer(getSystem(), requestItems);
							 systemService.readProperty(getSystem(), TAPropertyType.Brightness);
						 }
						 if (getSystem() != null && getSystem().deviceName != null)
							 nameEditText.setText(getSystem().deviceName);

						 // Rebinding reattaches all listeners and, through bindViews, runs
						 // initOptionData. initOptionData is then called a second time on the next
						 // line.
						 bindViews();
						 initOptionData();
					 }
				 }
		);
	}

	@Override
	public void setSystem(TASystem system) {
	}

	/**
	 * Maps the stored values back to option names with indexOf. Example: timeout 30 gives index
	 * 3, "30 SEC". A value not in the table leaves the option untouched. Exceptions are printed
	 * and swallowed.
	 */
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			// indexOf compares boxed Integers by equals, so a stored value of 2 finds index 1 in
			// displayValues (0, 2, 1) and shows "LOGO".
			int index = displayValues.indexOf(AppConstants.display);
			try {
				if (displayOption == null) {
					bindViews();
				}
				if (index >= 0 && index < displayNames.size()) {
					displayOption.setSelectedOptionName(displayNames.get(index));
				}

				index = timeoutValues.indexOf(AppConstants.timeout);
				if (index >= 0 && index < timeoutNames.size()) {
					timeoutOption.setSelectedOptionName(timeoutNames.get(index));
				}

				index = standbyValues.indexOf(AppConstants.standby);
				if (index >= 0 && index < standbyNames.size()) {
					standbyOption.setSelectedOptionName(standbyNames.get(index));
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
		}
	};
}
