/*
 * Holds a server's display name and numeric id as a plain mutable pair with no checks; the id is
 * zero and the name null until set.
 */
package pl.fenvovex.fhome.radio.models;

public class ToolbarServerModel {

	private String mServerName;
	private long mServerId;

	public String getmServerName() {
		return mServerName;
	}

	public void setmServerName(String mServerName) {
		this.mServerName = mServerName;
	}

	public long getmServerId() {
		return mServerId;
	}

	public void setmServerId(long mServerId) {
		this.mServerId = mServerId;
	}
}
