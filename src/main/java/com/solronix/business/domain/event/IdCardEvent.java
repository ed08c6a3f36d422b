/*
 * Carries one read result. The one-argument constructor leaves every text field at its "" default,
 * which is how a failed read comes out. The full constructor overwrites all eight text fields, so
 * passing null there makes the matching getter return null. Nothing can be changed after
 * construction.
 */
package com.solronix.business.domain.event;

/**
 * One identity-card read, posted on the EventBus by ReaderConnector: status 1 with the card's
 * fields, any other status (2) for a failed read with every field empty.
 */
public class IdCardEvent {
	/**
	 * A byte, so status must fit in -128 to 127; 1 and 2 both do.
	 */
	private byte status;
	private String name = "";
	private String birth = "";
	private String address = "";
	private String id = "";
	private String issue = "";
	private String date = "";
	private String gender = "";
	private String photoPath = "";

	public IdCardEvent(byte status) {
		this.status = status;
	}

	/**
	 * All eight text arguments are Strings, so a swapped pair still compiles. Keep the order:
	 * issue before date, and gender before photoPath.
	 */
	public IdCardEvent(byte status, String name, String birth, String address, String id,
			String issue, String date, String gender, String photoPath) {
		this.status = status;
		this.name = name;
		this.birth = birth;
		this.address = address;
		this.id = id;
		this.issue = issue;
		this.date = date;
		this.gender = gender;
		this.photoPath = photoPath;
	}

	public byte getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	public String getBirth() {
		return birth;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * The card number.
	 */
	public String getId() {
		return id;
	}

	/**
	 * The issuing authority.
	 */
	public String getIssue() {
		return issue;
	}

	/**
	 * The validity period, "start - end"; the card screens keep it as the deadline.
	 */
	public String getDate() {
		return date;
	}

	public String getGender() {
		return gender;
	}

	/**
	 * The decoded card photo's file path, "" when the photo was not decoded; the card screens get
	 * it back as "avatar".
	 */
	public String getValidity() {
		// Returns photoPath despite the method name; the validity period comes from getDate.
		return photoPath;
	}
}
