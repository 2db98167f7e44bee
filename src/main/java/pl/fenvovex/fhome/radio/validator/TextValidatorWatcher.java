/*
 * Base TextWatcher that runs the subclass's validate on every text change and caches the result
 * for isValid.
 */
package pl.fenvovex.fhome.radio.validator;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class TextValidatorWatcher implements TextWatcher {

	/**
	 * Stays false until the first text change, even if the field already holds valid text.
	 */
	private boolean valid;

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		valid = validate(s.toString());
	}

	@Override
	public void afterTextChanged(Editable s) {}


	public abstract boolean validate(String text);

	public boolean isValid(){
		return valid;
	}
}
