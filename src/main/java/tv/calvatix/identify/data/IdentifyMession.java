/*
 * A mutable record of four string fields and two int fields, each read and written through an
 * unchecked getter and setter. Ints start at 0 and strings at null until set, and setters accept
 * null.
 */
package tv.calvatix.identify.data;

public class IdentifyMession {
	private String createdAt;
	private String ad;
	private int missionId;
	private String missionPsw;
	private int exception;
	private String cause;

	public String getAd() {
		return ad;
	}

	public String getCause() {
		return cause;
	}

	public String getCreated_at() {
		return createdAt;
	}

	public int getException() {
		return exception;
	}

	/**
	 * Accessor names use a snake_case spelling, "mession", that differs from the field names, so
	 * any bean-style property name derived from them differs from the field names.
	 */
	public int getMession_id() {
		return missionId;
	}

	public String getMession_psw() {
		return missionPsw;
	}

	public void setAd(String ad) {
		this.ad = ad;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public void setCreated_at(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setException(int exception) {
		this.exception = exception;
	}

	public void setMession_id(int mess_id) {
		this.missionId = mess_id;
	}

	public void setMession_psw(String mess_psw) {
		this.missionPsw = mess_psw;
	}
}
