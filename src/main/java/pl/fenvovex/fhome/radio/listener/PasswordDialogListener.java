/*
 * Callback for a login dialog: credentials entered, or dialog canceled with a code.
 */
package pl.fenvovex.fhome.radio.listener;

public interface PasswordDialogListener {
	
	public void passwordEntered(String login, String password);
	public void dialogCanceled(int whatToDo);
}
