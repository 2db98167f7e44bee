/*
 * Screen for creating a cloud account on behalf of a stored network connection. An inner adapter
 * renders a fixed seven-row list; row clicks are routed by their position tag to edit dialogs,
 * which write the email, password and repeated password into fields. The create button validates
 * those fields, then loads a terms page into a WebView dialog. Agreeing, on WebSocket-capable
 * servers, calls createAccount on an anonymous cloud session and either shows an activation info
 * dialog or maps the returned error codes to alerts. The result starts as RESULT_CANCELED and is
 * set to RESULT_OK when the user confirms a success or activation dialog.
 */
package pl.fenvovex.fhome.radio.activities;

import android.app.Activity;
import com.fenvovex.fhomeradio.common.utils.Constant;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvovex.fhomeradio.common.utils.UserSettings;

import java.net.URI;
import java.util.Iterator;
import java.util.Locale;

import pl.com.fenvovex.fhome.db.dao.NetworkConnection;
import pl.com.fenvovex.fhome.db.service.NetworkConnectionManager;
import pl.minebex.websocketcloudclient.CloudError;
import pl.minebex.websocketcloudclient.operation.OperationResultListener;
import pl.minebex.websocketcloudclient.session.CloudAnonymousSession;
import pl.fenvovex.fhome.radio.R;
import pl.fenvovex.fhome.radio.grid.BaseActivity;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerFactory;
import pl.fenvovex.fhome.radio.grid.utils.Utils;
import pl.fenvovex.fhome.radio.utils.Validator;

public class ServerCloudCreateActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Package-visible so FetchedEmailListener can log under the same tag.
	 */
	final String TAG = ServerCloudCreateActivity.class.getSimpleName();
	/**
	 * Row positions in the adapter list. getView stores them as view tags, and onClick and
	 * updateItemDate read them back, so they must stay 0 to 6 to match getCount.
	 */
	private static final int INDEX_REMOTE_ACCESS_MODE = 0;
	private static final int INDEX_REMOTE_ACCESS_NAME = 1;
	private static final int INDEX_REMOTE_EMAIL = 2;
	private static final int INDEX_REMOTE_PASSWORD = 3;
	private static final int INDEX_REMOTE_PASSWORD_INFO = 4;
	private static final int INDEX_REMOTE_PASSWORD_REPEAT = 5;
	private static final int INDEX_REMOTE_CREATE = 6;

	private NetworkConnectionManager networkConnectionManager;

	private EditText mEtName;
	/**
	 * Refreshed through notifyDataSetChanged after each edit, so the rows re-read the form fields.
	 */
	private ListAdapter listAdapter;
	private NetworkConnection connection;
	/**
	 * Holds the most recently shown alert or edit dialog. The edit dialogs dismiss it on the IME
	 * Done action, and onDestroy dismisses it if it is still showing.
	 */
	private AlertDialog popup;

	/**
	 * Whether this dialog is showing decides if onSaveInstanceState saves the WebView state.
	 */
	private AlertDialog termsDialog;

	private WebView webView;

	/**
	 * Form values. An empty string means "not entered": the rows show the none placeholder, and
	 * createCloudAccount rejects an empty email or password.
	 */
	private String newEmail = "";
	private String newPassword = "";
	private String	repeatedPassword = "";

	/**
	 * Optional profile values sent with createAccount; a non-empty phone gets a leading "+" before
	 * sending.
	 */
	private String lastName = "";
	private String firstName ="";
	private String phone="";

	/**
	 * Package-visible so the activation runnables can dismiss it. Several flows share it, and each
	 * new progress dialog replaces the reference.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the systemBar setting is true, the window is switched to fullscreen before the
		// layout is set.
		UserSettings settings = UserSettings.getInstance(this);
		if (settings.getBoolean("systemBar")) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.server_configuration);

		mEtName = findViewById(R.id.serverConfigurationName);

		networkConnectionManager = NetworkConnectionManager.instance();
		// The caller must pass a non-negative connectionId extra; otherwise onCreate throws and
		// the screen never opens.
		long connectionId = getIntent().getLongExtra("connectionId", -1);
		if (connectionId < 0) {
			throw new RuntimeException("Error in server configuration - no valid connection id");
		}

		// The id must also resolve to a stored connection, because the terms flow later reads its
		// server version.
		connection = networkConnectionManager.getConnection(connectionId);
		if (connection == null) {
			throw new RuntimeException("Error in server configuration - no valid connection");
		}
		setHeaderName(connection.getName());

		ListView listView = findViewById(R.id.serverConfigurationItems);
		listView.setAdapter(listAdapter = new ListAdapter(this, R.layout.server_configuration_item));

		// Must run after connection is loaded, because restoring a visible terms dialog calls
		// showTermsDialog, which reads connection.getHomerVersion().
		loadInstanceState(savedInstanceState);

		// onSaveInstanceState writes email and password into the intent extras, so they come back
		// from the intent after recreation. The repeated password comes from the bundle instead.
		if (getIntent().hasExtra("email"))
		{
			newEmail = getIntent().getStringExtra("email");
		}
		if (getIntent().hasExtra("password"))
		{
			newPassword  = getIntent().getStringExtra("password");
		}
		// Default result, so leaving the screen any other way reports a cancel.
		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is dismissed but the field keeps its reference; the other code paths only
		// check for null before dismissing it again.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses dialogs still attached to this activity's window before it goes away, then
		// drops the references.
		if (termsDialog != null && termsDialog.isShowing()) {
			termsDialog.dismiss();
			termsDialog = null;
		}
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
			popup = null;
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Email and password are stored in the activity's own intent rather than in outState, and
		// onCreate reads them back from there.
		getIntent().putExtra("email", newEmail);
		getIntent().putExtra("password", newPassword);
		outState.putString("repeatedPassword", repeatedPassword);

		// WebView state is saved only while the terms dialog is visible. The hasWebView flag tells
		// loadInstanceState to reopen the dialog.
		if (webView != null && termsDialog.isShowing()) {
			webView.saveState(outState);
			outState.putBoolean("hasWebView", true);
			Log.e(TAG, "Save");
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Load saved fields
	 *
	 * @param savedInstanceState
	 */
	private void loadInstanceState(Bundle savedInstanceState) {
		// savedInstanceState is null on a first launch, so nothing is restored.
		if (savedInstanceState != null) {
			repeatedPassword = savedInstanceState.getString("repeatedPassword");

			boolean hasWebView = savedInstanceState.getBoolean("hasWebView", false);
			if (hasWebView) {
				Log.e(TAG, "Load");
				// Passing the bundle makes showTermsDialog restore the WebView state instead of
				// loading the page again.
				showTermsDialog(savedInstanceState);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is the row position set in getView. Rows 2 to 6 carry a click listener; the
		// password-info row (4) matches no case and does nothing.
		int index = ((Integer) v.getTag()).intValue();
		switch (index) {
			// Launch dialog to enter remote cloud email address
			case INDEX_REMOTE_EMAIL:
				showEmailEditDialog();
				break;
			// Launch dialog to get password
			case INDEX_REMOTE_PASSWORD:
			case INDEX_REMOTE_PASSWORD_REPEAT:
				showEditDialog(index);
				break;
			// Create cloud account (simple)
			case INDEX_REMOTE_CREATE:
				createCloudAccount();
				break;
		}
	}

	/**
	 * Checks run in order and stop at the first failure, each showing its own alert. Example: a
	 * valid email with password "Secret1" and repeat "Secret2" passes the empty and format checks,
	 * then stops at the mismatch message. Only when every check and Utils.checkPassword pass is
	 * the terms dialog opened.
	 */
	private void createCloudAccount() {
		if( newEmail.equals("")) {
			showAlertInfoDialog(R.string.error, R.string.noEmailMessage);
			return;
		} else if( !checkEmail(newEmail)) {
			showAlertInfoDialog(R.string.error, R.string.emailInvalidMessage);
			return;
		} else if( newPassword.equals("")) {
			showAlertInfoDialog(R.string.error, R.string.noPasswordMessage);
			return;
		} else if( !newPassword.equals(repeatedPassword)) {
			showAlertInfoDialog(R.string.error, R.string.passwordMissmatchMessage);
			return;
		}else if( newPassword.equals(newEmail)) {
			showAlertInfoDialog(R.string.error, R.string.passwordEqualsEmailMessage);
			return;
		}else if (newPassword.equals(newEmail)) {
			showAlertInfoDialog(R.string.error, R.string.passwordEqualsEmailMessage);
			return;
		}else{
			if(Utils.checkPassword(newPassword)){
				showTermsDialog(null);
			}else{
				showAlertInfoDialog(R.string.error, R.string.passwordInsecure);
				return;
			}
		}
	}

	/**
	 * Builds the terms dialog but does not show it directly. onPageFinished shows it once the page
	 * has loaded, and a progress dialog is visible in the meantime.
	 */
	private void showTermsDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View view = getLayoutInflater().inflate(R.layout.termsdialog, null);

		builder.setTitle(R.string.termsLabel);

		webView = view.findViewById(R.id.termsText);
		WebSettings webSettings = webView.getSettings();
		// JavaScript is enabled and caching is off, so the asset page is read fresh on each load.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		String url = "file:///android_asset/regulamin.html";

		//sprawdzam na której wersji serwera jestem
		if (PanelManagerFactory.isServerWithWebSocket(connection.getHomerVersion())){
			url="file:///android_asset/regulamin_ws.html";
		}


		// After recreation the WebView restores its saved state instead of loading the URL again.
		if( savedInstanceState == null ) {
			webView.loadUrl(url);
		}else{
			webView.restoreState(savedInstanceState);
		}
		webSettings.setBuiltInZoomControls(false);

		builder.setView(view);
		builder.setPositiveButton(R.string.agreeTermsButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The agree action only does work for WebSocket servers; for others, tapping agree
				// just closes the dialog.
				if (PanelManagerFactory.isServerWithWebSocket(connection.getHomerVersion())) {
					showActivationProgress();
					//to zapewnia ze w numerze telefonu będzie +
					String phoneToSend=phone;
					// Examples: "48123" becomes "+48123", "+48123" is sent unchanged, and an empty
					// phone stays empty.
					if(phone.length()>0) {
						if (phone.contains("+")) {
							phoneToSend=phone;
						} else {
							phoneToSend="+" + phoneToSend;
						}
					}

					// A new anonymous session is opened for each attempt, and both callbacks
					// disconnect it.
					final CloudAnonymousSession session = new CloudAnonymousSession(URI.create(Constant.CLOUD_URL));
					// The language is the default locale's code in upper case, for example "en"
					// becomes "EN".
					session.createAccount(newEmail, newPassword, Locale.getDefault().getLanguage().toUpperCase(), firstName, lastName, phoneToSend, new OperationResultListener<Void>() {
						@Override
						public void success(Void aVoid) {
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							session.disconnect();
							runOnUiThread(new Runnable() {
								public void run() {
									// On success the user is shown the activation info dialog
									// rather than the screen finishing straight away.
									showActivateAccountEditDialog();
								}
							});

						}

						@Override
						public void failure(final Throwable error) {
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							session.disconnect();
							runOnUiThread(new Runnable() {
								public void run() {
									CloudError cloudError = (CloudError) error;
									// For a parameter_parse_error that has attributes, the
									// attribute values are scanned in iteration order, and the
									// first recognised code chooses the alert. Unrecognised codes
									// are skipped, so if none match, no alert is shown.
									if ("parameter_parse_error".equalsIgnoreCase(cloudError.getStatus())) {
										//sprawdzam czy mam liste statusowo
										if (cloudError.getAttributes() != null && cloudError.getAttributes().size() > 0) {

											Iterator<String> iterator = cloudError.getAttributes().values().iterator();
											while (iterator.hasNext()) {
												String errorCode = iterator.next();

												if ("invalid_email".equalsIgnoreCase(errorCode)) {
													showAlertInfoDialog(R.string.error, R.string.cloud_error_email_invalid);
													break;
												}

												if ("password_is_not_valid_utf8_string".equalsIgnoreCase(errorCode)) {
													showAlertInfoDialog(R.string.error, R.string.cloud_error_password_is_not_valid_utf8_string);
													break;
												}

												if ("password_has_invalid_character".equalsIgnoreCase(errorCode)) {
													showAlertInfoDialog(R.string.error, R.string.cloud_error_password_has_invalid_character);
													break;
												}

												if ("password_is_too_short".equalsIgnoreCase(errorCode)) {
													showAlertInfoDialog(R.string.error, R.string.cloud_error_password_is_too_short);
													break;
												}
												if ("password_is_too_long".equalsIgnoreCase(errorCode)) {
													showAlertInfoDialog(R.string.error, R.string.cloud_error_password_is_too_long);
													break;
												}
												if ("password_is_too_weak".equalsIgnoreCase(errorCode)) {
													showAlertInfoDialog(R.string.error, R.string.cloud_error_password_is_too_weak);
													break;
												}


												if ("first_name_is_not_valid_utf8_string".equalsIgnoreCase(errorCode)) {
													showAlertInfoDialog(R.string.error, R.string.cloud_error_first_name_is_not_valid_utf8_string);
													break;
												}
												if ("first_name_has_invalid_character".equalsIgnoreCase(errorCode)) {
													showAlertInfoDialog(R.string.error, R.string.cloud_error_first_name_has_invalid_character);
													break;
												}
												if ("first_name_is_too_long".equalsIgnoreCase(errorCode)) {
													showAlertInfoDialog(R.string.error, R.string.cloud_error_first_name_is_too_long);
													break;
												}

												if ("last_name_is_not_valid_utf8_string".equalsIgnoreCase(errorCode)) {
													showAlertInfoDialog(R.string.error, R.string.cloud_error_last_name_is_not_valid_utf8_string);
													break;
												}
												if ("last_name_has_invalid_character".equalsIgnoreCase(errorCode)) {
													showAlertInfoDialog(R.string.error, R.string.cloud_error_last_name_has_invalid_character);
													break;
												}
												if ("last_name_is_too_long".equalsIgnoreCase(errorCode)) {
													showAlertInfoDialog(R.string.error, R.string.cloud_error_last_name_is_too_long);
													break;
												}

												if ("invalid_phone".equalsIgnoreCase(errorCode)) {
													showAlertInfoDialog(R.string.error, R.string.cloud_error_invalid_phone);
													break;
												}

											}

										} else {
											// A parse error without attributes, and any other
											// status (below), both show the email-taken message.
											showAlertInfoDialog(R.string.error, R.string.emailAlreadyTakenMessage);
										}
									} else {
										showAlertInfoDialog(R.string.error, R.string.emailAlreadyTakenMessage);
									}
								}
							});
						}
					});
					return;
				}
			}
		});
		// A null listener means "do not agree" only closes the dialog.
		builder.setNegativeButton(R.string.notAgreeTermsButton, null);
		
		termsDialog = builder.create();
		
		// This progress dialog covers the page load; onPageFinished dismisses it and clears the
		// reference.
		showActivationProgress();
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The terms dialog appears only after the page has finished loading.
				// onReceivedError just logs the description.
				termsDialog.show();
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.e(TAG, description);
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load any link inside the page itself.
				return  false;
			}
		});
	}

	/**
	 * Each call creates a new non-cancelable dialog and stores it in progressDialog, which other
	 * code dismisses and then sets to null.
	 */
	private void showActivationProgress() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.accountActivationInProgress));
		progressDialog.show();
	}

	/**
	 * Maps a numeric result to a dialog after clearing progress. 0 shows the success dialog and
	 * closes the screen, and -1 and the listed codes get their own messages. Any other value is
	 * formatted into a generic message, for example 500 yields unknownServerErrorWithError with
	 * 500.
	 */
	private void handleCreateResult(int result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog =  null;
		}

		switch(result) {
		case 0:
			// Show success dialog
			showOperationSuccessDialogAndClose();
			break;
		case 40:
			showAlertInfoDialog(R.string.error, R.string.emailAlreadyTakenMessage);
			break;
		case 610:
			showAlertInfoDialog(R.string.error, R.string.passwordEqualsEmailMessage);
			break;
		case 608:
			showAlertInfoDialog(R.string.configurationRemoteCloudName, R.string.passwordInsecure);
			break;
		case 609:
			showAlertInfoDialog(R.string.configurationRemoteCloudName, R.string.createAccountLockedMessage);
			break;
		case -1:
			showAlertInfoDialog(R.string.error, R.string.unknownServerError);
			break;
		default:
			showAlertInfoDialog(R.string.error, getString(R.string.unknownServerErrorWithError, result));
		}
	}

	
	private void showOperationSuccessDialogAndClose() {
		
		// Saves the new account's email in the private "proxy" preferences before showing the
		// dialog. commit writes synchronously.
		SharedPreferences settings = getSharedPreferences("proxy", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("email", newEmail);
		//zapisuje email z którym nowe konto zosatło stworzone
		editor.commit();
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.configurationRemoteCloudName);
		builder.setMessage(R.string.cloudAccountCreated);
		// Both OK and cancel (back) end with RESULT_OK and finish, so the caller is told the
		// account was created either way.
		builder.setPositiveButton(R.string.ok, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						setResult(Activity.RESULT_OK);
						finish();
					}
				});
		builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					setResult(Activity.RESULT_OK);
					finish();
				}}
		);
		popup = builder.show();
		
	}

	/**
	 * Show simple info dialog
	 *
	 * @param titleResId
	 * @param messageResId
	 */
	private void showAlertInfoDialog(int titleResId, int messageResId) {
		// Each alert replaces the popup reference, so onDestroy can only dismiss the latest one.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleResId);
		builder.setMessage(messageResId);
		builder.setNegativeButton(R.string.ok, null);
		popup = builder.show();
	}
	/**
	 * Show simple info dialog
	 *
	 * @param titleResId
	 * @param message
	 */
	private void showAlertInfoDialog(int titleResId, String message) {
		// Overload for messages already formatted into a string, as handleCreateResult's default
		// case uses.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleResId);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.ok, null);
		popup = builder.show();

	}

	/**
	 * Show dialog informing about account activation
	 */

	private void showActivateAccountEditDialog() {
		// Reuses the email dialog layout but hides its answer field, so the dialog only informs.
		// OK finishes with RESULT_OK; cancel only closes the dialog and leaves the screen open.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final View dialogView = LayoutInflater.from(this).inflate(R.layout.emaildialog, null);

		TextView answer = ((TextView) dialogView.findViewById(R.id.dialoganswer));
		answer.setVisibility(View.GONE);
		builder.setView(dialogView);
		builder.setTitle(R.string.activate_account_title);
		builder.setMessage(R.string.activate_account_desc_email);
		answer.setInputType(InputType.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.show();
	}


	/**
	 * Shows progress, opens a new anonymous session and sends the stored email with the given
	 * ticket. The listener receives the result and is responsible for the UI that follows, as
	 * ActivateAccountListener does.
	 */
	private void activateAccount( String activateTicket, OperationResultListener<Void> listener) {
		showActivationProgress();
		CloudAnonymousSession session = new CloudAnonymousSession(URI.create(Constant.CLOUD_URL));
		session.activateAccount(newEmail, activateTicket,  listener);

	}
	
	private void showEmailEditDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final View dialogView = LayoutInflater.from(this).inflate(R.layout.emaildialog, null);
		TextView answer = ((TextView) dialogView
				.findViewById(R.id.dialoganswer));
		
		builder.setView(dialogView);
		builder.setTitle(R.string.email);
		answer.setText(newEmail);
		answer.setSelectAllOnFocus(true);

		answer.setInputType(InputType.TYPE_CLASS_TEXT 
				| EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		answer.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// The IME Done action commits the text and dismisses popup, which holds this
				// dialog because it is assigned from builder.show() below.
				if( actionId == EditorInfo.IME_ACTION_DONE) {
					String s = ((EditText) dialogView.findViewById(R.id.dialoganswer)).getText().toString();
					// 2 is INDEX_REMOTE_EMAIL, so the value is stored in newEmail.
					updateItemDate(2, s);
					if( popup != null ) {
						popup.dismiss();
					}
					return true;
				}
				return false;
			}
		});
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String s = ((EditText) dialogView.findViewById(R.id.dialoganswer)).getText().toString();
				// The OK button commits the same way; AlertDialog closes itself after a button
				// click.
				updateItemDate(2, s);
			}
		});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		popup = builder.show();
	}
	
	private void showEditDialog(final int itemIndex) {	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final View dialogView = LayoutInflater.from(this).inflate(R.layout.editdialog, null);

		EditText answer = ((EditText) dialogView.findViewById(R.id.dialoganswer));
		
		builder.setView(dialogView);
		
		// Sets the title, current value and input type per row. Password rows use the password
		// input type so the text is masked. Any other index leaves the dialog without a title and
		// with an empty field.
		switch( itemIndex) {
		case INDEX_REMOTE_EMAIL:
			builder.setTitle(R.string.email);
			answer.setText(newEmail);
			answer.setSelectAllOnFocus(true);
			answer.setInputType(InputType.TYPE_CLASS_TEXT 
					| EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

			break;
		case INDEX_REMOTE_PASSWORD:
			builder.setTitle(R.string.password);
			answer.setText(newPassword);
			answer.setSelectAllOnFocus(true);
			answer.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);

			break;
		case INDEX_REMOTE_PASSWORD_REPEAT:
			builder.setTitle(R.string.passwordRepeat);
			answer.setText(repeatedPassword);
			answer.setSelectAllOnFocus(true);
			answer.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			break;
		}

		answer.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				if( actionId == EditorInfo.IME_ACTION_DONE) {
					String s = ((EditText) dialogView.findViewById(R.id.dialoganswer)).getText().toString();
					updateItemDate(itemIndex, s);
					if( popup != null ) {
						popup.dismiss();
					}
					return true;
				}
				return false;
			}
		});
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String s = ((EditText) dialogView.findViewById(R.id.dialoganswer)).getText().toString();
				updateItemDate(itemIndex, s);
			}
		});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		popup = builder.show();
	}
	
	/**
	 * Stores the value in the field that matches the row index; other indexes are ignored. The
	 * list is refreshed in every case.
	 */
	protected void updateItemDate(int itemIndex, String value) {
		
		switch(itemIndex) {
		case INDEX_REMOTE_EMAIL:
			newEmail = value;
			break;
		case INDEX_REMOTE_PASSWORD:
			newPassword = value;
			break;
		case INDEX_REMOTE_PASSWORD_REPEAT:
			repeatedPassword = value;
			break;
		}
		
		// Re-renders the rows, so the new email appears and non-empty passwords show as asterisks.
		listAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Has no backing items. getCount fixes the list at seven rows, and getView builds each row
	 * from the position alone.
	 */
	private class ListAdapter extends ArrayAdapter<NetworkConnection> {
		
		public ListAdapter(Context context, int resId) {
			super(context, resId);
		}
		
		public int getCount() {
			return 7;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View arg1, ViewGroup arg2) {
			TextView textView;
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call and the recycled view is ignored. Each
			// position then fills in one part of the same layout.
			View v = inflater.inflate(R.layout.server_configuration_item, null);
			View clickable = null;
			
			switch(position) {
			case INDEX_REMOTE_ACCESS_MODE:
				// Show header
				clickable = v.findViewById(R.id.configurationItemLabel);
				
				textView = (TextView) v.findViewById(R.id.labelText);
				textView.setText(R.string.configurationRemoteAccessLabel);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

				break;

			case INDEX_REMOTE_ACCESS_NAME:
				clickable = v.findViewById(R.id.configurationItemLabel);

				textView = (TextView) v.findViewById(R.id.labelText);
				textView.setText(R.string.configurationRemoteCloudName);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				break;

				
			case INDEX_REMOTE_EMAIL:
				clickable = v.findViewById(R.id.configurationItemRow);
				clickable.setOnClickListener(ServerCloudCreateActivity.this);

				textView = (TextView) v.findViewById(R.id.itemName);
				textView.setText(R.string.email);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

				textView = (TextView) v.findViewById(R.id.itemValue);
				// An empty value shows the none placeholder instead of a blank row.
				if( newEmail.equals("")) {
					textView.setText(R.string.noneValue);
				} else {
					textView.setText(newEmail);
				}
				break;
				
			case INDEX_REMOTE_PASSWORD:
				clickable = v.findViewById(R.id.configurationItemRow);
				clickable.setOnClickListener(ServerCloudCreateActivity.this);

				textView = (TextView) v.findViewById(R.id.itemName);
				textView.setText(R.string.password);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

				textView = (TextView) v.findViewById(R.id.itemValue);
				if( newPassword.equals("")) {
					textView.setText(R.string.noneValue);
				} else {
					// The password is never shown in clear text: five asterisks appear whatever
					// its length.
					textView.setText("*****");
				}
				break;
			// The password rule hint uses smaller 12sp text and hides the value column. It has a
			// click listener, but onClick takes no action for it.
			case INDEX_REMOTE_PASSWORD_INFO:

				clickable = v.findViewById(R.id.configurationItemRow);
				clickable.setOnClickListener(ServerCloudCreateActivity.this);

				textView = (TextView) v.findViewById(R.id.itemName);
				textView.setText(R.string.password_requied_regule);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

				textView = (TextView) v.findViewById(R.id.itemValue);
				textView.setVisibility(View.GONE);
				break;


			case INDEX_REMOTE_PASSWORD_REPEAT:
				clickable = v.findViewById(R.id.configurationItemRow);
				clickable.setOnClickListener(ServerCloudCreateActivity.this);

				textView = (TextView) v.findViewById(R.id.itemName);
				textView.setText(R.string.passwordRepeat);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

				textView = (TextView) v.findViewById(R.id.itemValue);
				if( repeatedPassword.equals("")) {
					textView.setText(R.string.noneValue);
				} else {
					textView.setText("*****");
				}
				break;
			case INDEX_REMOTE_CREATE:
				// Show create account button
				clickable = v.findViewById(R.id.configurationItemButton);
				clickable.setOnClickListener(ServerCloudCreateActivity.this);
				
				textView = (TextView) v.findViewById(R.id.buttonText);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);				
				textView.setText(R.string.createAccount);
				
				ImageView icon = (ImageView) v.findViewById(R.id.buttonIcon);
				icon.setBackgroundResource(R.drawable.icon_add);
				break;

			default:
				break;
			}
			
			// The chosen part gets its position as its tag, which onClick reads back, and is made
			// visible. Positions outside 0 to 6 return the inflated layout unchanged.
			if (clickable != null) {
				clickable.setTag(Integer.valueOf(position));
				clickable.setVisibility(View.VISIBLE);
			}
			return v;
		}		
	}
	
	private void setHeaderName(String name) {
		mEtName.setText(name);
	}

	private boolean checkEmail(String email) {
		return Validator.isValidEmail(email);
	}
}
