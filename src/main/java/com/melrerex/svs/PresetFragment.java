/*
 * Lets the user load one of three named presets, or a default, on a connected system, and rename
 * those presets. Choosing from the selection dialog sends a load command through the system
 * service. Editing a name field and leaving it writes the new name to the device. Callbacks from
 * the system service refresh the names and the selected-preset label. State is shared through
 * static AppConstants fields (presetMode and the three names), two SharedPrefs keys, and the
 * editingPresetId, selectedPresetId and loadingPreset fields. connectServices must run before any
 * service call, and onCreateView must bind the views that the listeners and callbacks use.
 */
package com.melrerex.svs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.melrerex.svs.model.TAPSystemProductInfo;
import com.melrerex.svs.views.FooterView;
import com.melrerex.svs.views.OptionView;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TAProtocol;
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem;
import com.tellefen.tymappplatform.TAService.TAPlayControlService.TAPlayControlService;
import com.tellefen.tymappplatform.TAService.TAPlayControlService.TAPlayControlServiceObserver;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemService;
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemServiceObserver;
import com.tellefen.tymappplatform.utils.TAPropertyType;

import java.util.ArrayList;

import analytics.AnalyticsTracker;

import app.common.AnalyticsHub;
import app.common.AppConstants;
import app.common.BitmapUtil;
import app.common.PresetStore;
import app.common.SharedPrefs;

/**
 * Receives callbacks from both services, which register it in connectServices and unregister it in
 * onDestroy. It also receives MenuManager's contact callback through onEvent.
 */
public class PresetFragment extends BaseSystemFragment implements TAPlayControlServiceObserver,
        TASystemServiceObserver, View.OnClickListener, MenuManager.ContactCallback {

	private OptionView presetOptionView;
	private EditText presetNameField1;
	private EditText presetNameField2;
	private EditText presetNameField3;
	View presetFillView;
    private TASystemService systemService;
    private TAPlayControlService playControlService;
    /**
     * SharedPrefs key for the 1-based preset mode that onStart restores; 0 is stored when no
     * verified preset exists for the device.
     */
    private String presetNumberKey = "PresetNumber";
    /**
     * SharedPrefs flag that is true while a requested load waits for didUpdateVolume to confirm
     * it.
     */
    private String presetChangeKey = "IsPresetChange";
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		// -1 is the fallback when the extra is absent, and the range check below rejects it.
		final int optionIndex = data.getIntExtra("EXTRA_KEY_SELECTED_ITEM", -1);
		Log.d("PresetFragment", "SELECTED_ITEM: " + optionIndex);

		if (requestCode == 1003) {
			// The bounds come from optionItems, which is rebuilt each time the dialog opens, so
			// the index always refers to that same list.
			if (optionIndex <= -1 || optionIndex >= optionItems.size()) {
				return;
			}
			// The mode and label are updated before the connection check, so the choice shows even
			// when no system is connected.
			AppConstants.presetMode = optionIndex+1;
			presetOptionView.setSelectedOptionName((String) optionItems.get(optionIndex));
			if (!MainActivity.isSystemConnected()){
				return;
			}
			if (getSystem() != null) {
				// Cancels a pending 3 s clear from an earlier load so it cannot reset the flags
				// set just below for this new load.
				handler.removeCallbacks(clearLoadingRunnable);
				loadingPreset = true;
				SharedPrefs.putBoolean(presetChangeKey, true);
				// Stays disabled until didUpdateVolume re-enables it, which blocks a second load
				// while one is in flight.
				presetOptionView.setEnabled(false);
				TAPSystemProductInfo productInfo = AppConstants.currentSession;
				// Product types that need a delay, and a system in standby (standby == 1), get a
				// brightness read first and the load 500 ms later; otherwise the load is sent at
				// once. optionIndex + 1 equals presetMode here, so every branch loads the same
				// preset.
				if (productInfo != null && productInfo.getProductType().shouldDelayedSendLoadPresetCommand()) {
					systemService.readProperty(getSystem(), TAPropertyType.Brightness);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							systemService.loadPreset(getSystem(), optionIndex + 1);
						}
					}, 500);
				}else {
					if (AppConstants.standby == 1) {
						systemService.readProperty(getSystem(), TAPropertyType.Brightness);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								systemService.loadPreset(getSystem(), optionIndex + 1);
							}
						}, 500);
					}else {
						systemService.loadPreset(getSystem(), AppConstants.presetMode);
					}
				}
			}
			// Persisted so that onStart shows this choice after the fragment restarts.
			SharedPrefs.putInt(presetNumberKey, AppConstants.presetMode);
			String presetName = "Default";
			if(AppConstants.presetMode < 4) {
				presetName = "Preset" + String.valueOf(AppConstants.presetMode);
			}
			DeviceSyncController.pendingPresetChange = true;
			AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.loadLabel, presetName,null);

		}
	}

	/**
	 * Services are created here so they exist before any view callback; the later call in onStart
	 * is skipped by connectServices' null guard.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        connectServices();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Resets the load flag on every view creation, so a stale flag from an earlier view is not
		// read as a load in progress by didUpdateVolume.
		SharedPrefs.putBoolean(presetChangeKey, false);
		if (!MainActivity.isSystemConnected()){
			if (AppConstants.movieMode.equals("MOVIE")) {
				AppConstants.movieMode = "MOVIE";
			}
			if (AppConstants.musicMode.equals("MUSIC")) {
				AppConstants.musicMode = "MUSIC";
			}
			if (AppConstants.customMode.equals("CUSTOM")) {
				AppConstants.customMode = "CUSTOM";
			}
		}
		// Lets MenuManager call onEvent, which refreshes the preset label.
		MenuManager.getInstance().setContactCallback(this);
		// The refresh is posted to handler so the label is updated from the handler's thread.
		MainActivity.currentActivity.setRefreshListener(new MainActivity.RefreshListener() {
			@Override
			public void refresh() {
				handler.post(new Runnable() {
					@Override
					public void run() {
						presetOptionView.setSelectedOptionName(AppConstants.getPresetModeName());
					}
				});
			}
		});
		
		// Inflate the layout for this fragment
		View mainView = inflater.inflate(R.layout.fragment_preset, container, false);

		presetOptionView = (OptionView) mainView.findViewById(R.id.preset_option_feature_list);
		// The list is rebuilt from the current names on every open, so renamed presets appear. Its
		// order fixes the mapping used in onActivityResult: movie, music and custom, then DEFAULT.
		// The dialogOpen check stops a second dialog from opening.
		presetOptionView.setOptionSelectClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				optionItems.clear();
				optionItems.add(AppConstants.movieMode);
				optionItems.add(AppConstants.musicMode);
				optionItems.add(AppConstants.customMode);
				optionItems.add("DEFAULT");
				if (RadioSelectDialog.dialogOpen){
					return;
				}
				Intent intent = new Intent(getActivity(), RadioSelectDialog.class);
				intent.putStringArrayListExtra("EXTRA_KEY_SELECT_ITEMS", optionItems);
				intent.putExtra("EXTRA_KEY_TITLE", "LOAD PRESET");
				startActivityForResult(intent, 1003);
			}
		});

		presetNameField1 = (EditText) mainView.findViewById(R.id.preset_EditText1);
		presetNameField2 = (EditText) mainView.findViewById(R.id.preset_EditText2);
		presetNameField3 = (EditText) mainView.findViewById(R.id.preset_EditText3);
		// The EditText tags 1..3 are preset IDs; the focus, editor and touch listeners read them,
		// and they are sent to writePresetName. The TextView tags below are 0..2 and serve only as
		// indexes for nameClickListener.
		presetNameField1.setTag(1);
		presetNameField2.setTag(2);
		presetNameField3.setTag(3);
		presetFillView = mainView.findViewById(R.id.preset_fill);
		TextView presetName1 = (TextView) mainView.findViewById(R.id.name_TextView1);
		TextView presetName2 = (TextView) mainView.findViewById(R.id.name_TextView2);
		TextView presetName3 = (TextView) mainView.findViewById(R.id.name_TextView3);
		presetName1.setTag(0);
		presetName2.setTag(1);
		presetName3.setTag(2);
		presetName1.setOnClickListener(nameClickListener);
		presetName2.setOnClickListener(nameClickListener);
		presetName3.setOnClickListener(nameClickListener);
		presetNameField1.setOnEditorActionListener(editorActionListener);
		presetNameField2.setOnEditorActionListener(editorActionListener);
		presetNameField3.setOnEditorActionListener(editorActionListener);
		presetNameField1.setInputType(4224);
		presetNameField2.setInputType(4224);
		presetNameField3.setInputType(4224);
		presetNameField1.setOnTouchListener(nameTouchListener);
		presetNameField2.setOnTouchListener(nameTouchListener);
		presetNameField3.setOnTouchListener(nameTouchListener);
		// A single filter array is shared by all three fields: typed letters become upper case and
		// a name holds at most 8 characters.
		InputFilter[] FilterArray = new InputFilter[2];
		FilterArray[0] = new InputFilter.AllCaps();
		FilterArray[1] = new InputFilter.LengthFilter(8);
		presetNameField1.setFilters(FilterArray);
		presetNameField2.setFilters(FilterArray);
		presetNameField3.setFilters(FilterArray);
		
	      //Set focus change listner to EditText
	      presetNameField1.setOnFocusChangeListener(focusChangeListener);
	      presetNameField2.setOnFocusChangeListener(focusChangeListener);
	      presetNameField3.setOnFocusChangeListener(focusChangeListener);

	      // screen touch event
			presetFillView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					editingPresetId = selectedPresetId;
					presetNameField1.clearFocus();
					presetNameField2.clearFocus();
					presetNameField3.clearFocus();
					presetNameField1.setCursorVisible(false);
					presetNameField2.setCursorVisible(false);
					presetNameField3.setCursorVisible(false);
					BitmapUtil.hideKeyboard(getActivity(), presetFillView);
				}
			});

			addSymbolWatcher(presetNameField1);
			addSymbolWatcher(presetNameField2);
			addSymbolWatcher(presetNameField3);

		return mainView;
	}

	/**
	 * After each change, checks the character just before the cursor and deletes it if it is not
	 * an ASCII letter, digit or plain space. For example, typing '#' after "AB" gives cursor 3 and
	 * symbol '#', so delete(2,3) leaves "AB". With the cursor at 0 the placeholder '*' counts as
	 * disallowed, but selectionStart > 0 blocks any deletion, so empty text is left alone.
	 */
	private void addSymbolWatcher(EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			private int cursorEnd;
			private int selectionStart;
			private CharSequence previousText;

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// previousText holds the text as it was before the change.
				previousText = charSequence;
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				final char symbol;
				selectionStart = editText.getSelectionStart();
				cursorEnd = editText.getSelectionEnd();
				if(cursorEnd>0) {
					symbol = editable.charAt(cursorEnd - 1);
				}else {
					symbol = '*';
				}
				if (!(('A' <= symbol && symbol <= 'Z') || ('a' <= symbol && symbol <= 'z') || ('0' <= symbol && symbol <= '9') || String.valueOf(symbol).equals(" "))) {
					if (selectionStart > 0) {
						editable.delete(selectionStart - 1, cursorEnd);
						editText.setSelection(cursorEnd);
					}
				}
			}
       });
	}

	 // Keeps only letters, digits and spaces
 		InputFilter symbolFilter = new InputFilter() {
 			// Returning null keeps the source unchanged when there is nothing to insert. A
 			// multi-character source going into an empty field is accepted whole, as when text is
 			// set at once. Otherwise only the last source character is kept, and only if it is a
 			// letter, digit or space: "a" passes and "#" becomes "". Character.isSpaceChar also
 			// accepts non-ASCII space characters.
 			@Override
 		    public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
		        Log.d("PresetFragment", "symbolFilter: src[" + src + "] " + start + "," + end + " dest[" + dest + "] " + dstart + "," + dend);

		        if (end == 0) {
		            Log.d("PresetFragment", "symbolFilter: null");
		            return null;
		        }
		        if (end - start > 1 && dest.length() == 0) {
                    Log.d("PresetFragment", "symbolFilter: out[" + src + "]");
		            return src;
		        }

                String out = "";
                char ch = src.charAt(end - 1);
                if ((('A' <= ch && ch <= 'Z') || ('a' <= ch && ch <= 'z') || ('0' <= ch && ch <= '9') || Character.isSpaceChar(ch))) {
                    out += ch;
                }
                Log.d("PresetFragment", "symbolFilter: out[" + out + "]");
                return out;
            }
        };
        
	     // Show the soft keyboard when a field next gains focus
     	boolean showKeyboardOnFocus = false;
        
		/**
		 * On focus loss, decides whether the field holds a real rename. Text equal to the stored
		 * name, empty text and spaces-only text are not written, and empty or spaces-only text is
		 * replaced by the stored name. Any other text is stored and written to the device; for
		 * example, changing field 2 from "MUSIC" to "JAZZ" sets musicMode and calls
		 * writePresetName(system, 2, "JAZZ").
		 */
		View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View pV, boolean pHasFocus) {
		        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		        EditText editText;

		        if(!pHasFocus){
		        	Log.e("Morgan", "失去焦点");
		            editText = (EditText)pV;
		            String str = editText.getText().toString();
					char[] stringArr = str.toCharArray();
					int count = 0;
					boolean spaceOnly = false;
					// spaceOnly becomes true only when the count reaches the length at the last
					// character, that is, when every character is ' '. Empty text never enters the
					// loop, so it stays false and is caught by isEmpty instead.
					for (int j = 0; j < str.length(); j++){
						if (stringArr[j] == ' '){
							count ++;
							if (count == str.length()){
								spaceOnly = true;
							}
						}
					}
		            int presetId = (int) editText.getTag();
		            String presetName = str;
		            if (presetName.equals(getPresetName(presetId)) || presetName.isEmpty() || spaceOnly) {
						switch (presetId) {
							case 1:
								presetName = AppConstants.movieMode;
								break;
							case 2:
								presetName = AppConstants.musicMode;
								break;
							case 3:
								presetName = AppConstants.customMode;
								break;
							// Only tags 1..3 are set on these fields, so the default case does not
							// occur for them.
							default:
								presetName = "";
								break;
						}
						if (str.isEmpty() || spaceOnly) {
							((EditText) pV).setText(presetName);
						}
		            } else {
						setPresetName(presetId, presetName);
						// Writes to the device only when the name has changed and is not blank.
						systemService.writePresetName(getSystem(), presetId, presetName);
						AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.nameLabel, "Preset" + String.valueOf(presetId),null);
						presetOptionView.setSelectedOptionName(AppConstants.getPresetModeName());
						Log.d("PresetFragment", "editText write data:[" + presetName + "]");
						// Focus is requested back with the cursor at the end, so the renamed field
						// stays the current field.
						editText.requestFocus();
						editText.setCursorVisible(true);
						editText.setSelection(editText.getText().length());
					}

		            // editingPresetId is set by the Done action, the background tap or a touch. In
		            // those cases focus returns to the field with the cursor hidden, so it stays
		            // selected without blinking.
		            if (editingPresetId == (int)pV.getTag()) {
						editText.requestFocus();
						editText.setCursorVisible(false);
						editText.setSelection(editText.getText().length());
					}
	       			// The keyboard is hidden on every focus loss, whether or not a name was
	       			// written.
	       			imm.hideSoftInputFromWindow(pV.getWindowToken(), 0);

		        }
		        else{
		        	// On focus gain the cursor moves to the end of the text, and the keyboard
		        	// appears only when a click or touch asked for it.
		        	EditText et = (EditText)pV;
		        	et.setSelection(et.getText().length());
		        	if(showKeyboardOnFocus){
						imm.showSoftInput(et, 0);
						et.setCursorVisible(true);
						showKeyboardOnFocus = false;
		        	}
		        }
			}
	    };

	/**
	 * Returns the current name for IDs 1..3 and "" for any other ID; the focus handler compares
	 * the edited text against this value.
	 */
	private String getPresetName(int presetId) {
		switch (presetId) {
            case 1:
                return AppConstants.movieMode;
            case 2:
                return AppConstants.musicMode;
			case 3:
				return AppConstants.customMode;
            default:
                return "";
        }
	}

	/**
	 * -1 means no field is marked; otherwise it holds the tag (1..3) of the field last left
	 * through Done, a background tap or a touch.
	 */
	private int editingPresetId = -1;
	/**
	 * On Done, hides the cursor, marks the field and clears its focus, which runs the focus-loss
	 * save path. It returns false in every case, so the framework's own handling of the action
	 * still runs.
	 */
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				v.setCursorVisible(false);
				editingPresetId = (int) v.getTag();
				EditText editText = (EditText) v;
				editText.clearFocus();
				return false;
			}
			return false;
		}
	};

	/**
	 * Clearing all three fields first sends any field being edited through the focus-loss save
	 * before the tapped label's field is focused. Label tag 0..2 selects field 1..3, and the
	 * keyboard is shown here directly.
	 */
	private View.OnClickListener nameClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			editingPresetId = -1;
			presetNameField1.clearFocus();
			presetNameField2.clearFocus();
			presetNameField3.clearFocus();
			EditText editText = presetNameField1;
			switch ((int)v.getTag()) {
			case 0:
				editText = presetNameField1;
				presetNameField1.requestFocus();
				break;
			case 1:
				editText = presetNameField2;
				presetNameField2.requestFocus();
				break;
			case 2:
				editText = presetNameField3;
				presetNameField3.requestFocus();
				break;
			default:
				break;
			}

			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editText, 0);
			editText.setCursorVisible(true);
			selectedPresetId = (int) editText.getTag();
			showKeyboardOnFocus = true;
		}
	};
	
	/**
	 * Tag (1..3) of the field last chosen by a label click or touch; the background tap copies it
	 * into editingPresetId.
	 */
	private int selectedPresetId = -1;// default value
	/**
	 * On ACTION_DOWN, if a field is marked as editing, clears all focus, which saves that field.
	 * It then focuses the touched field with only its cursor visible and shows the keyboard. Every
	 * touch records the touched tag in both ID fields. It returns false so the EditText still
	 * handles the touch itself.
	 */
	private View.OnTouchListener nameTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if(editingPresetId != -1)
				{
					editingPresetId = -1;
					presetNameField1.clearFocus();
					presetNameField2.clearFocus();
					presetNameField3.clearFocus();
					EditText editText = presetNameField1;
					switch ((int)v.getTag()) {
					case 1:
						editText = presetNameField1;
						presetNameField1.requestFocus();
						presetNameField1.setCursorVisible(true);
						presetNameField2.setCursorVisible(false);
						presetNameField3.setCursorVisible(false);
						break;
					case 2:
						editText = presetNameField2;
						presetNameField2.requestFocus();
						presetNameField2.setCursorVisible(true);
						presetNameField1.setCursorVisible(false);
						presetNameField3.setCursorVisible(false);
						break;
					case 3:
						editText = presetNameField3;
						presetNameField3.requestFocus();
						presetNameField3.setCursorVisible(true);
						presetNameField1.setCursorVisible(false);
						presetNameField2.setCursorVisible(false);
						break;
					default:
						break;
					}

					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, 0);
					showKeyboardOnFocus = true;
	    			
				}
				editingPresetId = (int) v.getTag();
				selectedPresetId = (int) v.getTag();
			}
			return false;
		}
	};

	/**
	 * Raw list of the names shown in the dialog; its order defines the index-to-mode mapping.
	 */
	ArrayList optionItems = new ArrayList();
	@Override
	public void onDestroy() {
		Log.d("PresetFragment","onDestroy");
		systemService.unregisterObserver(this);
        playControlService.unregisterObserver(this);
        super.onDestroy();
	}

	@Override
	public void onClick(View v) {
	}

	
	@Override
	public void onEvent() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				presetOptionView.setSelectedOptionName(AppConstants.getPresetModeName());
			}
		});
	}
	
	/**
	 * Posted 3 s after a volume update for some products and removed when a new load starts; it
	 * ends the in-flight state.
	 */
	private Runnable clearLoadingRunnable = new Runnable() {
		@Override
		public void run() {
			loadingPreset = false;
			SharedPrefs.putBoolean(presetChangeKey, false);
		}
	};

	@Override
	public void didConnectionStateChanged(TASystem s, int state) {
		
	}

	@Override
	public void didDiscoverSystem(TASystem s, int index) {
		
	}
	
	/**
	 * In-memory counterpart of the presetChangeKey flag; when either is true, didUpdateVolume
	 * treats a volume update as confirmation of a load.
	 */
	private boolean loadingPreset = false;
	@Override
	public void didUpdateBrightness(TASystem s, int brightness) {
		
	}

	@Override
	public void didUpdatePresetName(TASystem s, int presetId, String name) {
		Log.d("PresetFragment", "didReadPresetName: ID:" + presetId + " Name:[" + name + "]");
		final int pi = presetId - 1;
		setPresetName(presetId, name);
		if (pi < 0 || pi >= 3) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				switch (pi) {
					case 0:
						presetNameField1.setText(name);
						presetNameField1.setSelection(name.length());
						break;
					case 1:
						presetNameField2.setText(name);
						presetNameField2.setSelection(name.length());
						break;
					case 2:
						presetNameField3.setText(name);
						presetNameField3.setSelection(name.length());
						break;
					default:
						break;
				}
				if (!FooterView.resetPending) {
					AnalyticsTracker.logAction(AnalyticsHub.instance.getScreenName(), AppConstants.loadLabel, "Preset" + String.valueOf(pi + 1), null);
				}
			}
		});
	}

	private void setPresetName(int presetId, String name) {
		switch (presetId) {
			case 1:
				AppConstants.movieMode = name;
				break;
			case 2:
				AppConstants.musicMode = name;
				break;
			case 3:
				AppConstants.customMode = name;
				break;
			default:
				break;
		}
	}

	@Override
	public void didUpdateRssi(TASystem s, int rssi) {
		
	}

	@Override
	public void didUpdateVolume(TASystem s, int volume) {
		boolean isPresetChange = SharedPrefs.getBoolean(presetChangeKey,false);
		Log.e("Morgan",""+loadingPreset+isPresetChange);
		if(loadingPreset || isPresetChange){
			handler.post(new Runnable() {
				@Override
				public void run() {
					presetOptionView.setEnabled(true);
				}
			});
			if (AppConstants.brandName.length() >= 4  && !AppConstants.brandName.contains("SVS16") && !AppConstants.brandName.contains(getString(R.string.svs_17ultra))) {
				loadingPreset = false;
				SharedPrefs.putBoolean(presetChangeKey, false);
			} else {
				handler.postDelayed(clearLoadingRunnable, 3000);
			}

		}else {
			// With no load in flight, the label follows PresetStore for the current device
			// address. A verified stored number is 0-based, so a stored 1 gives presetMode 2.
			// Otherwise presetMode falls back to 0 and the change flag is cleared.
			if (system != null && PresetStore.verifyPreset(getContext(), system.deviceAddress)) {
				AppConstants.presetMode = PresetStore.getPresetNumber(getContext(), system.deviceAddress) + 1;
				SharedPrefs.putInt(presetNumberKey, AppConstants.presetMode);
				handler.post(new Runnable() {
					@Override
					public void run() {
						presetOptionView.setSelectedOptionName(AppConstants.getPresetModeName());
					}
				});

			} else {
				AppConstants.presetMode = 0;
				SharedPrefs.putInt(presetNumberKey, AppConstants.presetMode);
				SharedPrefs.putBoolean(presetChangeKey, false);
				handler.post(new Runnable() {
					@Override
					public void run() {
						presetOptionView.setSelectedOptionName(AppConstants.getPresetModeName());
					}
				});

			}
		}
	}

	@Override
	public void setSystem(TASystem system) {
		
	}

    /**
     * Creates both BLE services and registers this fragment with each, but only when both are
     * null. That makes the repeated calls from onCreate and onStart harmless.
     */
    private void connectServices() {
        if (systemService == null && playControlService == null) {
            TAProtocol.ProtocolType type = TAProtocol.ProtocolType.BLE;
            systemService = new TASystemService(getActivity(), type);
            systemService.registerObserver(this);
            playControlService = new TAPlayControlService(getActivity(), type);
            playControlService.registerObserver(this);
        }
    }
	@Override
	public void onStart() {
		Log.d("PresetFragment","onStart");
		super.onStart();
		connectServices();
		AppConstants.presetMode = SharedPrefs.getInt(presetNumberKey,0);
		if (presetOptionView != null) {
			presetOptionView.setSelectedOptionName(AppConstants.getPresetModeName());
		}
		if (presetNameField1 != null) {
			presetNameField1.setText(AppConstants.movieMode);
			presetNameField1.setSelection(AppConstants.movieMode.length());
		}
		if (presetNameField2 != null) {
			presetNameField2.setText(AppConstants.musicMode);
			presetNameField2.setSelection(AppConstants.musicMode.length());
		}
		if (presetNameField3 != null) {
			presetNameField3.setText(AppConstants.customMode);
			presetNameField3.setSelection(AppConstants.customMode.length());
		}

	}
}
