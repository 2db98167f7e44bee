/*
 * Edits application settings: the device id, the screen turn-off delay in seconds, and a list of
 * typed setting items rendered by an inner adapter. Clicking a row opens a checkbox toggle, a
 * font-size slider or a text dialog, depending on the item type. Each dialog writes straight into
 * the shared setting item and rebuilds the adapter to refresh the rows. Leaving through back or
 * the home arrow saves the id and delay to the "UserSettings" preferences and restarts the screen
 * turn-off timer. If the cloud-only option was changed, leaving also forces a web-socket
 * reconnect.
 */
package pl.fenvovex.fhome.radio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvovex.fhomeradio.common.utils.PermissionUtils;
import com.fenvovex.fhomeradio.common.utils.UserSettings;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import pl.com.fenvovex.fhome.db.manager.ConnectionStatus;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.fenvovex.fhome.radio.R;
import pl.fenvovex.fhome.radio.grid.BaseActivity;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.managers.PanelManager;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerV3;
import pl.fenvovex.fhome.radio.managers.ScreenManager;

public class UserSettingsActivity extends BaseActivity {
	private static final String TAG = UserSettingsActivity.class.getSimpleName();

	private AlertDialog popup = null;
	private ListView settingsList;
	private UserSettings settings;
	private ListAdapter listAdapter;
	private String userId;
	private EditText mUserIdEditText, mAutoTurnOffScreenDelaySec;
	private TextInputLayout mAutoTurnOffScreenDelaySecWrapper;
	/**
	 * Fallback device id, used when the stored or typed id is empty.
	 */
	private final String defaultDeviceId = "WiHome";
	/**
	 * Flipped on every tap of the cloud_only checkbox, so an even number of taps leaves it false
	 * and no reconnect happens on exit.
	 */
	private boolean isChangeCloudOnly = false;
	/**
	 * The slider maps progress 0..25 onto sizes 12..37, which is why the seek bar max is 25 (37 -
	 * 12).
	 */
	private final int MIN_FONT_SIZE=12, MAX_FONT_SIZE=37;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (UserSettings.getInstance(this).getBoolean("systemBar")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.settings);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(getResources().getString(R.string.applicationSettings));
			Drawable arrow = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_arrow);
			getSupportActionBar().setHomeAsUpIndicator(arrow);
		}

		PermissionUtils.checkAndGetWriteSettingsPermissions(this);

		settings = UserSettings.getInstance(this);

		SharedPreferences preferences = getApplicationContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE);
		// The device model is the default when no id has been stored yet.
		userId = preferences.getString("userId", Build.MODEL);

		if (userId == null || userId.length() == 0) {
			userId = defaultDeviceId;
		}

		mUserIdEditText = (EditText) findViewById(R.id.serverConfigurationDeviceId);
		mUserIdEditText.setText(userId);
		mAutoTurnOffScreenDelaySecWrapper = (TextInputLayout) findViewById(R.id.autoTurnOffScreenDelayWrapper);
		mAutoTurnOffScreenDelaySec = (EditText) findViewById(R.id.autoTurnOffScreenDelay);
		int autoTurnOffScreenDelayMils = preferences.getInt(UserSettings.SETTING_AUTO_TURN_OFF_SCREEN_DELAY_MILIS, ScreenManager.SCREEN_TURN_OFF_DEFAULT_TIMEOUT_MILIS);
		// The stored value is in milliseconds and is shown in whole seconds, truncated: 30000
		// shows as 30 and 1500 shows as 1.
		mAutoTurnOffScreenDelaySec.setText(String.valueOf((int) (autoTurnOffScreenDelayMils / 1000f)));
		settingsList = (ListView) findViewById(R.id.settingsList);
		listAdapter = new ListAdapter(this, 0, settings.getItems());
		settingsList.setAdapter(listAdapter);

		setTurnOffScreenDelayWrapperVisibility();
	}

	/**
	 * Without write-settings permission, both the delay field and the denySleep item are hidden.
	 * Otherwise the delay field is visible only while denySleep is unchecked.
	 */
	private void setTurnOffScreenDelayWrapperVisibility() {
		if (!PermissionUtils.canWriteSettings(this)) {
			mAutoTurnOffScreenDelaySecWrapper.setVisibility(View.INVISIBLE);
			setDennySleepVisibility(false);
			return;
		}

		setDennySleepVisibility(true);

		ArrayList<UserSettings.SettingItem> items = settings.getItems();
		for (UserSettings.SettingItem i : items) {
			if ("denySleep".equals(i.getId())) {
				mAutoTurnOffScreenDelaySecWrapper.setVisibility(i.getBoolean() ? View.INVISIBLE : View.VISIBLE);
				break;
			}
		}
	}

	private void setDennySleepVisibility(boolean visible) {
		ArrayList<UserSettings.SettingItem> items = settings.getItems();
		for (UserSettings.SettingItem i : items) {
			if ("denySleep".equals(i.getId())) {
				i.setVisible(visible);
				// The adapter must be notified because getView hides rows based on the item's
				// visible flag.
				listAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-evaluated here so that a permission change made while this screen was paused is
		// reflected.
		setTurnOffScreenDelayWrapperVisibility();
	}

	/**
	 * Edits a numeric item as a font size. For example, a value of 20 gives progress 8, and
	 * confirming at progress 8 stores 8 + 12 = 20.
	 */
	private void showSliderDialog(final UserSettings.SettingItem item) {
		long value =  item.getLong();
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.sliderdialog, null);
		dialog.setView(view);
		final TextView textView = (TextView) view.findViewById(R.id.cellValue);

		textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_text_menu));
		textView.setText(String.valueOf(value));

		final SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekBar);
		seekbar.setMax(25);
		seekbar.setProgress((int)value - MIN_FONT_SIZE);
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				textView.setText(String.valueOf(progress+MIN_FONT_SIZE));
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
		dialog.setTitle(R.string.cellSetNewValue);

		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				item.setLong(seekbar.getProgress() + MIN_FONT_SIZE);
				// A new adapter is built over the same items so every row redraws with the new
				// value.
				UserSettingsActivity.this.listAdapter = new ListAdapter(UserSettingsActivity.this, 0, UserSettingsActivity.this.settings.getItems());
				UserSettingsActivity.this.settingsList.setAdapter(UserSettingsActivity.this.listAdapter);
			}
		});

		dialog.setNegativeButton(R.string.cancel, null);

		AlertDialog d = dialog.create();

		d.show();
		textView.setText(String.valueOf(value));
		seekbar.setProgress((int)value - MIN_FONT_SIZE);

	}


	/**
	 * Edits a string item. The Done key and the OK button both save only non-empty input, and Done
	 * with empty input just closes the dialog.
	 */
	private void showTextDialog(String value, final UserSettings.SettingItem item) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.editdialog, null);
		dialog.setView(view);
		dialog.setTitle(R.string.connectionName);

		final EditText field = (EditText) view.findViewById(R.id.dialoganswer);
		field.setText(value);
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String newValue = field.getText().toString();

					if (newValue != null && newValue.length() != 0) {
						item.setString(newValue);
						UserSettingsActivity.this.listAdapter = new ListAdapter(UserSettingsActivity.this, 0, UserSettingsActivity.this.settings.getItems());
						UserSettingsActivity.this.settingsList.setAdapter(UserSettingsActivity.this.listAdapter);

						// popup holds the dialog assigned at the end of this method; it is set
						// before the user can press Done.
						if (popup != null) {
							popup.dismiss();
						}
						return true;
					} else {
						if (popup != null) {
							popup.dismiss();
						}
					}
				}
				// Returning false leaves other editor actions to the default handling.
				return false;
			}
		});

		dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String newValue = field.getText().toString();
				if (newValue != null && newValue.length() != 0) {
					item.setString(newValue);
					UserSettingsActivity.this.listAdapter = new ListAdapter(UserSettingsActivity.this, 0, UserSettingsActivity.this.settings.getItems());
					UserSettingsActivity.this.settingsList.setAdapter(UserSettingsActivity.this.listAdapter);
				}
			}
		});

		dialog.setNegativeButton(R.string.cancel, null);

		popup = dialog.show();

	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home arrow goes through onBackPressed so the settings are saved the same way as with
		// back.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Saved before finishing, so the preferences and the screen timer are updated before
		// leaving.
		savePreferences();
		super.onBackPressed();

		if (isChangeCloudOnly) {
			PanelManager panelManager = EditorApplication.getPanelManager();

			// The reconnect only applies to web-socket managers. It disconnects everything, forces
			// the status to FAILED, then checks the connection again so it is re-established under
			// the new cloud-only setting.
			if (panelManager.isWebSocket()) {
				panelManager.disconnectAll();
				NetworkConnectionManager.instance().setForceConnectionStatus(ConnectionStatus.FAILED);
				((PanelManagerV3) panelManager).checkConnection();
			}
		}
	}

	private void savePreferences() {
		SharedPreferences preferences = getApplicationContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();

		String newUserId = mUserIdEditText.getText().toString();
		// An empty id is stored as the default id, never as an empty string.
		if (newUserId.length() == 0) {
			newUserId = defaultDeviceId;
		}

		editor.putString("userId", newUserId);


		ArrayList<UserSettings.SettingItem> items = settings.getItems();
		for (UserSettings.SettingItem i : items) {
			if ("denySleep".equals(i.getId())) {
				// The delay is written only while denySleep is unchecked, converting seconds to
				// milliseconds (45 becomes 45000). Non-numeric text is logged, and the previously
				// stored delay stays unchanged.
				if (!i.getBoolean()) {
					try {
						int autoTurnOffScreenDelaySecI = Integer.parseInt(mAutoTurnOffScreenDelaySec.getText().toString());
						editor.putInt(UserSettings.SETTING_AUTO_TURN_OFF_SCREEN_DELAY_MILIS, autoTurnOffScreenDelaySecI * 1000);
					} catch(NumberFormatException e) {
						Log.e(TAG, "error while getting screenDelaySec", e);
					}
				}
				break;
			}
		}

		// commit writes synchronously, so the stored values are in place before the screen timer
		// is rebuilt below.
		editor.commit();

		// The timer is stopped, set up again and restarted in that order.
		ScreenManager.instance().stopTurnOffScreenTimer();
		ScreenManager.instance().setup(this);
		ScreenManager.instance().startTurnOffScreenTimer(this);

	}


	/**
	 * Keeps its own reference to the shared item list, so changes made by the dialogs and toggles
	 * show on the next redraw.
	 */
	private class ListAdapter extends ArrayAdapter<UserSettings.SettingItem> {

		private final ArrayList<UserSettings.SettingItem> items;

		public ListAdapter(Activity activity, int id, ArrayList<UserSettings.SettingItem> items) {
			super(activity, id, items);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final UserSettings.SettingItem item = items.get(position);

			View v;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Hidden items still get a row, marked GONE, so list positions stay aligned with item
			// indices.
			if (!item.isVisible()) {
				v = inflater.inflate(R.layout.settings_item, null);
				v.setVisibility(View.GONE);
				return v;
			}

			// Type 1 is a checkbox, type 4 opens the slider, and any other type opens the text
			// dialog; type 3 additionally shows its current string value.
			switch (item.getType()) {
				case 1:
					v = inflater.inflate(R.layout.settings_itembool, null);
					v.setTag(item.getName());
					break;
				case 4:
					v = inflater.inflate(R.layout.settings_item, null);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showSliderDialog(item);
						}
					});

					v.setTag(item.getName());
					break;
				default:
					v = inflater.inflate(R.layout.settings_item, null);
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showTextDialog(item.getString(), item);
						}
					});

					v.setTag(item.getName());
					break;
			}

			if (item.getType() == 1) {
				CheckedTextView tv = (CheckedTextView) v.findViewById(android.R.id.text1);

				tv.setCheckMarkDrawable(R.drawable.checkbox_selector);
				tv.setText(item.getName());
				tv.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_text_menu));

				tv.setChecked(item.getBoolean());

				// The check state is flipped by hand and copied into the item. A denySleep toggle
				// also shows or hides the delay field, and a cloud_only toggle flips the reconnect
				// flag.
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckedTextView tv = (CheckedTextView) v;
						tv.setChecked(!tv.isChecked());
						item.setBoolean(tv.isChecked());

						if ("denySleep".equals(item.getId())) {
							mAutoTurnOffScreenDelaySecWrapper.setVisibility(tv.isChecked() ? View.INVISIBLE : View.VISIBLE);
						} else if ("cloud_only".equals(item.getId())) {
							isChangeCloudOnly = !isChangeCloudOnly;
						}
					}
				});
			}


			if (item.getType() == 4) {
				TextView tv = (TextView) v.findViewById(R.id.itemName);
				tv.setText(item.getName());
				tv.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_text_menu));

				TextView tv2 = (TextView) v.findViewById(R.id.itemValue);
				// The value view is looked up defensively, and the value is set only when the
				// inflated layout contains it.
				if (tv2 != null) {
					tv2.setText(String.valueOf(item.getLong()));
					tv2.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
				}

			}

			if (item.getType() == 3) {
				TextView tv = (TextView) v.findViewById(R.id.itemName);
				tv.setText(item.getName());

				TextView tv2 = (TextView) v.findViewById(R.id.itemValue);
				if (tv2 != null) {
					tv2.setText(item.getString());
				}
			}

			return v;
		}
	}


}
