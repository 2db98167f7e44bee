/*
 * Shows a splash screen with the action bar hidden, then starts the panels screen once the
 * database reports it is open. In parallel, when the panel manager uses a web socket, it checks
 * the connection and then loads all panel providers.
 */
package pl.fenvovex.fhome.radio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import pl.com.fenvovex.fhome.db.DbApplication;
import pl.fenvovex.fhome.radio.PanelsActivity;
import pl.fenvovex.fhome.radio.R;
import pl.fenvovex.fhome.radio.grid.EditorApplication;
import pl.fenvovex.fhome.radio.grid.managers.PanelManagerV3;

public class SplashActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		ActionBar ab = getSupportActionBar();
		if(ab != null) {
			ab.hide();
		}

		// Navigation is scheduled first, so the early returns below cannot stop the move to the
		// panels screen.
		moveToMainActivity(2000);

		try {
			if(!EditorApplication.getPanelManager().isWebSocket()) {
				// Without a web socket, both the connection check and the provider loading are
				// skipped.
				return;
			}

			((PanelManagerV3) EditorApplication.getPanelManager()).checkConnection();
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "onCreate(), checkconnection", e);
			// A failed connection check also skips loading the providers.
			return;
		}

		try {
			EditorApplication.getPanelManager().loadAllPanelsProvider(this);
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "onCreate(), loadAllPanelsProvider", e);
		}
	}

	// Waits until the database is open, then starts the panels screen as a fresh task
	private void moveToMainActivity(long timeDelay) {
		new Handler().postDelayed(() -> {

			if (DbApplication.isDbIsOpend()) {
				Intent i = new Intent(SplashActivity.this, PanelsActivity.class);
				// Clearing the task removes this splash screen from the back stack.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			} else {
				// Polls again every 500 ms until the database is open.
				moveToMainActivity(500);
			}

		}, timeDelay);
	}
}
