/*
 * Lets the user edit the LAN settings of one stored network connection as a six-row list: a label,
 * the LAN address, the password, the associated Wi-Fi network, the auto-connect flag and a save
 * button. onCreate loads the connection named by the "connectionId" extra and copies its values
 * into working fields, which onSaveInstanceState and loadInstanceState carry across re-creation. A
 * tap reaches onClick through the row's tag and either opens an edit dialog or toggles a flag.
 * Every change goes through updateItemDate or switchAutoConnect, which refresh the list so getView
 * redraws it from the working fields. Nothing reaches storage until the save row copies the fields
 * back into the connection and calls update.
 */
package pl.fenvovex.fhome.radio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.fenvovex.fhomeradio.common.utils.UserSettings;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.com.fenvovex.fhome.db.views.SnackbarWrapper;
import pl.fenvovex.fhome.radio.R;
import pl.fenvovex.fhome.radio.grid.BaseActivity;

/**
 * Class implement configuration activity for the local (LAN) access of a network connection.
 * <h2>Accessible setup:</h2>
 * Lan Address - specifies the address of your fhome system<br>
 * Password - the password of the connection<br>
 * Wi-Fi Network Name - a list of Wi-Fi networks to choose from<br>
 * Auto connect - connect automatically in the associated Wi-Fi network<br>
 */
public class ServerLanSettingActivity extends BaseActivity implements OnClickListener {

	// static definitions of all setting list items
	private static final int INDEX_LAN_ACCESS_LABEL = 0;
	/**
	 * Values 0 to 5 are both list positions and the tags that getView puts on each clickable part,
	 * so onClick can map a tapped view back to its setting; the numeric order is the order in
	 * which the rows appear.
	 */
	private static final int INDEX_LAN_ADDRESS = 1;
	private static final int INDEX_PASSWORD = 2;
	private static final int INDEX_ASSOCIATED_WIFI = 3;
	private static final int INDEX_AUTO_CONNECT = 4;
	private static final int INDEX_SAVE = 5;
	private static final int INDEX_SERVER_NAME = 999;

	/**
	 * The stored connection being edited; only saveNewConnectionData writes to it, so leaving the
	 * screen any other way leaves it unchanged.
	 */
	private NetworkConnection connection;
	private NetworkConnectionManager networkConnectionManager;
	
	/**
	 * Working copies of the editable values: seeded from the connection in onCreate, replaced by
	 * any saved instance state, and read by getView on every redraw.
	 */
	private String newConnectionName;        // data from text view
	private String newLanAddress;        // data from text view
	private String newPassword;        // data from text view
	private String associatedWiFi;
	private boolean autoConnect;
	/**
	 * The most recently shown edit dialog, kept so the editor-action listeners can dismiss it
	 * themselves; the dialog buttons close it without needing this reference.
	 */
	private AlertDialog popup = null;

	/**
	 * Calling notifyDataSetChanged on this adapter is how every edit becomes visible.
	 */
	private ListAdapter listAdapter;

	/*
	 * This function initialize activity and setup data in list.
	 * <h2>Overridden:</h2> Activity
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the systemBar user setting is on, the window runs full screen.
		if (UserSettings.getInstance(this).getBoolean("systemBar")) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.server_configuration);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_back_arrow));
		}

		networkConnectionManager = NetworkConnectionManager.instance();
		// -1 is the default when the extra is absent, so a missing or negative id stops the
		// activity with an exception instead of editing nothing.
		final long connectionId = getIntent().getLongExtra("connectionId", -1);
		if (connectionId < 0) {
			throw new RuntimeException("Error in server configuration - no valid connection id");
		}
		connection = networkConnectionManager.getConnection(connectionId);
		if (connection == null) {
			throw new RuntimeException("Error in server configuration - no valid connection");
		}
		newConnectionName = connection.getName();
		newLanAddress = connection.getLanAddress();
		newPassword = connection.getPassword();
		associatedWiFi = connection.getAssociatedWiFi();
		autoConnect = connection.getAutoConnect();

        setHeaderName(connection.getName());
        if (getSupportActionBar() != null && connection.getName() != null) {
            getSupportActionBar().setTitle(connection.getName());
        }

		final ListView listView = (ListView) findViewById(R.id.serverConfigurationItems);
		// The adapter holds no data items; getCount and getView build the rows from the activity's
		// fields.
		listAdapter = new ListAdapter(this, R.layout.server_configuration_item);
		listView.setAdapter(listAdapter);
		// This runs after the fields are seeded from the connection, so values saved before
		// re-creation replace them and unsaved edits survive, for example, a rotation.
		loadInstanceState(savedInstanceState);
		// The default result is cancelled, so leaving through back or Up reports no change; only
		// the save row switches it to OK.
		setResult(Activity.RESULT_CANCELED);
	}

	/*
	 * This function is observes events from view.
	 * <h2>Overridden:</h2> View.OnClickListener
	 */
	@Override
	public void onClick(final View view) {
		// The tag is the row position that getView stored on the clicked view.
		final int clicked = (Integer) view.getTag();

		// Address, password and name share the text dialog. Wi-Fi gets its own dialog with a
		// network chooser. Auto-connect toggles at once, and save stores the values and closes.
		// The label row and any other tag do nothing.
		switch (clicked) {
		case INDEX_LAN_ADDRESS:
		case INDEX_PASSWORD:
		case INDEX_SERVER_NAME:
			showEditDialog(clicked);
			break;
		case INDEX_ASSOCIATED_WIFI:
			showWifiEditDialog();
			break;
		case INDEX_AUTO_CONNECT:
			switchAutoConnect();
			break;
		case INDEX_SAVE:
			saveNewConnectionData();
			break;
		default:
			break;
		}
	}

	private void switchAutoConnect() {
		// Flips only the working flag; the refresh redraws the row as yes or no.
		autoConnect = ! autoConnect;
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Copies every working field, changed or not, into the connection, stores it through the
	 * manager and returns RESULT_OK to the caller before closing.
	 */
	private void saveNewConnectionData() {
		connection.setName(newConnectionName);
		connection.setLanAddress(newLanAddress);
		connection.setPassword(newPassword);
		connection.setAssociatedWiFi(associatedWiFi);
		connection.setAutoConnect(autoConnect);
		networkConnectionManager.update(connection);
		setResult(Activity.RESULT_OK);
		finish();
	}

	/**
	 * Text dialog for the Wi-Fi name, prefilled with the current value. OK and the keyboard action
	 * store the typed name, while Choose switches to the list of configured networks instead.
	 */
	private void showWifiEditDialog() {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.editdialog, null);
		final EditText field = (EditText) dialogView.findViewById(R.id.dialoganswer);

		alert.setView(dialogView);
		alert.setTitle(R.string.connectionWiFi);
		field.setText(associatedWiFi);
		field.setSelectAllOnFocus(true);
		field.setInputType(InputType.TYPE_CLASS_TEXT);
	    field.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
	        @Override
	        public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
	            // Keyboard action id 6 is treated like OK: the text is stored and the dialog is
	            // closed through popup, because no button handler runs on this path.
	            if(actionId == 6){
	                final EditText answer = (EditText) dialogView.findViewById(R.id.dialoganswer);
	                final String input = answer.getText().toString();
	                updateItemDate(INDEX_ASSOCIATED_WIFI, input);
				    if(popup!=null) {
				    	popup.dismiss();
				    }
	                return true;
	            }
	            return false;
	        }
	    });
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				final EditText answer = (EditText) dialogView.findViewById(R.id.dialoganswer);
				final String input = answer.getText().toString();
                // The button click also closes the dialog, so no dismiss is needed here.
                updateItemDate(INDEX_ASSOCIATED_WIFI, input);
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				dialog.dismiss();
			}
		});

		alert.setNeutralButton(R.string.choose, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				// The network list opens first and the text dialog is then closed, so any text
				// typed here is dropped unless a network is picked.
				showAssociatedNetworkList();
				dialog.dismiss();
			}
		});

		// show returns the dialog instance, which the editor-action listener needs in order to
		// dismiss it.
		popup = alert.show();

	}

	/**
	 * One text dialog for the address, password and name, with the input type chosen per field:
	 * URI keyboard for the address, masked input for the password, sentence capitals for the name.
	 * Any other index shows an empty field with no title.
	 */
	private void showEditDialog(final int itemIndex) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.editdialog, null);
		final EditText field = (EditText) dialogView.findViewById(R.id.dialoganswer);

		alert.setView(dialogView);
		switch (itemIndex) {
		case INDEX_LAN_ADDRESS:
			alert.setTitle(R.string.connectionLanAddress);
			field.setText(newLanAddress);
			field.setSelectAllOnFocus(true);
			field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			break;
		case INDEX_PASSWORD:
			alert.setTitle(R.string.password);
			field.setText(newPassword);
			field.setSelectAllOnFocus(true);
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

			break;
		case INDEX_SERVER_NAME:
			alert.setTitle(R.string.connectionName);
            field.setText(newConnectionName);
            field.setSelectAllOnFocus(true);
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			break;
		default:
			break;
		}
	    field.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
	        @Override
	        public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
	            if(actionId == 6){
	                final EditText answer = (EditText) dialogView.findViewById(R.id.dialoganswer);
	                final String input = answer.getText().toString();
					// itemIndex is captured, so these shared listeners write back to the field the
					// dialog was opened for.
					updateItemDate(itemIndex, input);
				    if(popup!=null) {
				    	popup.dismiss();
				    }
				    
	                return true;
	            }
	            return false;
	        }
	    });

		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				final EditText answer = (EditText) dialogView.findViewById(R.id.dialoganswer);
				final String input = answer.getText().toString();

				updateItemDate(itemIndex, input);
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				dialog.dismiss();
			}
		});
		popup = alert.show();
	}

	private void showAssociatedNetworkList() {
		// When Wi-Fi is switched off, a short snackbar is shown instead of the chooser.
		WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
		if (wifiManager != null && ! wifiManager.isWifiEnabled()) {
			SnackbarWrapper.make(this, R.string.toastWifiNotEnabled, Snackbar.LENGTH_SHORT).show();
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.selectWifi);
		
		// Lists the networks saved on the device, not the results of a live scan.
		List<WifiConfiguration> configurationList = wifiManager.getConfiguredNetworks();
		final String[] ssidNames = new String[configurationList.size()];
		int listIndex = 0;
		for (WifiConfiguration config : configurationList) {
			String ssidName = config.SSID;
			// strip the surrounding quotes of the SSID
			if ( (ssidName.length() > 0) && (ssidName.charAt(0) == '\"') 
				 && (ssidName.charAt(ssidName.length() - 1) == '\"')) {
				// For example, a stored SSID of "HomeNet" wrapped in double quotes becomes
				// HomeNet; a value without surrounding quotes is kept as it is.
				ssidName = ssidName.substring(1, ssidName.length() - 1);
			}
			ssidNames[listIndex++] = ssidName;
		}
		
		// The picked name replaces associatedWiFi through updateItemDate, the same path the text
		// dialog uses.
		builder.setItems(ssidNames, new DialogInterface.OnClickListener() {
		    public void onClick(final DialogInterface dialog, final int item) {
				updateItemDate(INDEX_ASSOCIATED_WIFI, ssidNames[item]);
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();		
	}

	/**
	 * Central setter for dialog results: it stores the input in the working field for itemIndex
	 * and redraws the list. Empty input is accepted for the address, password and Wi-Fi, which
	 * clears them. An empty name is refused with a snackbar and the old name is kept.
	 */
	protected void updateItemDate(final int itemIndex, final String input) {

		switch (itemIndex) {
		case INDEX_LAN_ADDRESS:
			newLanAddress = input;
			break;
		case INDEX_PASSWORD:
			newPassword = input;
			break;
		case INDEX_SERVER_NAME:
		    if (input.length() > 0) {
			    newConnectionName = input;
		    } else {
		    	SnackbarWrapper.make(this, R.string.toastInvalidName, Snackbar.LENGTH_LONG).show();
		    }
			break;
		case INDEX_ASSOCIATED_WIFI:
			associatedWiFi= input;
			break;
		default:
			break;
		}
		// This runs for every index, including a refused name, so the list is redrawn after each
		// dialog result.
		listAdapter.notifyDataSetChanged();
	}

	private void loadInstanceState(Bundle savedInstance) {
		// With no saved state, the values loaded from the connection stay; the keys match those
		// written in onSaveInstanceState.
		if(savedInstance != null) {
			newConnectionName = savedInstance.getString("connectionName");
			newLanAddress = savedInstance.getString("lanAddress");
			newPassword = savedInstance.getString("password");
			associatedWiFi = savedInstance.getString("associatedWiFi");
			autoConnect = savedInstance.getBoolean("autoConnect");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the unsaved working values, password included, so that loadInstanceState can
		// restore them after re-creation.
		outState.putString("connectionName", newConnectionName);
		outState.putString("lanAddress", newLanAddress);
		outState.putString("password", newPassword);
		outState.putString("associatedWiFi", associatedWiFi);
		outState.putBoolean("autoConnect", autoConnect);
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up behaves like back, so the cancelled result set in onCreate stays in place unless save
		// ran.
		if (item.getItemId() == android.R.id.home) {
			// This ID represents the Home or Up button
			this.onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	/**
	 * Class implements list adapter for displaying setting items.
	 * <h2>Overrides:</h2> ArrayAdapter
	 */
	private class ListAdapter extends ArrayAdapter<NetworkConnection> {

		public ListAdapter(final Context context, final int viewResourceId) {
			super(context, viewResourceId);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			// Builds each row from scratch. A fresh item layout is inflated on every call and
			// convertView is not reused, so a redraw always reflects the current working fields.
			// The position picks whether the layout's label part, setting-row part or button part
			// is used.
			final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View itemView = null;

			final View view = inflater.inflate(R.layout.server_configuration_item, null);

			switch (position) {
			case INDEX_LAN_ACCESS_LABEL:
				itemView = view.findViewById(R.id.configurationItemLabel);
				((TextView) view.findViewById(R.id.labelText)).setText(R.string.configurationLocalAccessLabel);
				break;
			case INDEX_LAN_ADDRESS:
				itemView = view.findViewById(R.id.configurationItemRow);
				itemView.setOnClickListener(ServerLanSettingActivity.this);
				((TextView) view.findViewById(R.id.itemName)).setText(R.string.connectionLanAddress);
				((TextView) view.findViewById(R.id.itemValue)).setText(newLanAddress);
				break;
			case INDEX_ASSOCIATED_WIFI:
				itemView = view.findViewById(R.id.configurationItemRow);
				itemView.setOnClickListener(ServerLanSettingActivity.this);
				((TextView) view.findViewById(R.id.itemName)).setText(R.string.connectionWiFi);
				((TextView) view.findViewById(R.id.itemValue)).setText(associatedWiFi);
				break;
			case INDEX_PASSWORD:
				itemView = view.findViewById(R.id.configurationItemRow);
				itemView.setOnClickListener(ServerLanSettingActivity.this);
				((TextView) view.findViewById(R.id.itemName)).setText(R.string.password);
				final TextView passwordControl = ((TextView) view.findViewById(R.id.itemValue));
				
				// The password text is never shown: a null or empty password shows the none value,
				// and anything else shows five asterisks whatever its length.
				if (newPassword == null || newPassword.equals("")) {
					passwordControl.setText(R.string.noneValue);
				} else {
					passwordControl.setText("*****");
				}
				break;
			case INDEX_AUTO_CONNECT:
				itemView = view.findViewById(R.id.configurationItemRow);
				itemView.setOnClickListener(ServerLanSettingActivity.this);
				((TextView) view.findViewById(R.id.itemName)).setText(R.string.connectionAssociate);
				final TextView autoConnectControl = ((TextView) view.findViewById(R.id.itemValue));
				// Shows yes or no from the working flag, not from the stored connection.
				autoConnectControl.setText(autoConnect ? getString(R.string.buttonYes) : getString(R.string.buttonNo));
				break;
			case INDEX_SAVE:
				itemView = view.findViewById(R.id.configurationItemButton);
				itemView.setOnClickListener(ServerLanSettingActivity.this);
				((TextView) view.findViewById(R.id.buttonText)).setText(R.string.save);
				((ImageView) view.findViewById(R.id.buttonIcon)).setBackgroundResource(R.drawable.icon_save);
				break;
			case INDEX_SERVER_NAME:
				itemView = view.findViewById(R.id.configurationItemRow);
				itemView.setOnClickListener(ServerLanSettingActivity.this);
				((TextView) view.findViewById(R.id.itemName)).setText(R.string.connectionName);
				((TextView) view.findViewById(R.id.itemValue)).setText(newConnectionName);
				break;
			default:
				break;
			}
			// Only the chosen part is made visible and tagged with the position that onClick reads
			// back; the label part gets a tag but no click listener.
			if (itemView != null) {
				itemView.setVisibility(View.VISIBLE);
				itemView.setTag(position);
			}

			return view;
		}
		
		@Override
		public int getCount() {
			// Fixed at six rows, positions 0 to 5 from the label to the save button; the adapter's
			// own item list plays no part in the count.
			return 6;
		}
		
	}

    private void setHeaderName(final String name) {
    }
}
