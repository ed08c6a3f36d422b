/*
 * Carries one staff member's record as public mutable fields: identity, department, contact
 * details, photo data and search helpers such as sort keys and highlight spans. The three
 * constructors differ only in which fields they prefill. toString writes most of the fields into
 * one brace-wrapped line.
 */
package com.solronix.business.domain.http.department;

import android.text.SpannableStringBuilder;

import com.solronix.business.domain.http.StructBaseDomain;

import java.util.Arrays;

public class StaffDomain extends StructBaseDomain
{
	public final static long	serialVersionUID	= 1L;

	public String				jid;
	public String				departmentName;

	// 存储的首个姓氏
	public String				e_name_first;

	// 存储的首个姓氏所占字节的数组
	public int[]				single_name_length;

	// 姓名首个字母
	public String				sort_key;

	// 存储所有的名字
	public String				e_name_all;

	/**
	 * Span builders for the name, staff number, phone and post text. No constructor here sets
	 * them, so they start null.
	 */
	public SpannableStringBuilder	staffNameSpanString;
	public SpannableStringBuilder	staffStaffNoSpanString;
	public SpannableStringBuilder	staffPhoneNumSpanString;
	public SpannableStringBuilder	staffPostSpanString;

	public boolean				flag;

	public String				album;
	public String				birth;
	public String				blogUrl;
	public String				email;
	public String				gender;
	public String				homePageUrl;
	public String				officeNumber;
	public String				phoneNumber;
	public byte[]				photoBlob;
	public String				photoUrl;
	public String				post;
	public String				profile;
	public String				profileNetwordisk;
	public String				qqNumber;
	public String				signature;
	public Long					time;
	public int					type;
	/**
	 * role starts as "2" and memberType as the empty string under every constructor; the other
	 * String fields start null.
	 */
	public String				role		= "2";
	public String				memberType	= "";
	public String				staffNo;
	public int					availableTag;
	public Boolean				_update;
	public String				departmentId;
	public String				staffName;

	public StaffDomain()
	{
		super("2");
	}

	/**
	 * Besides staffNo, this constructor sets availableTag to 3, _update to true and departmentId
	 * to "-1". The other constructors leave these at 0, null and null.
	 */
	public StaffDomain(String staffNo)
	{
		super("2");
		this.staffNo = staffNo;
		this.availableTag = 3;
		this._update = true;
		this.departmentId = "-1";
	}

	public StaffDomain(String staffNo, String staffName)
	{
		super("2");
		this.staffName = staffName;
		this.staffNo = staffNo;
	}

	/**
	 * Uses plain concatenation, so null fields print as "null". photoBlob is printed element by
	 * element through Arrays.toString, so the string grows with the photo size.
	 */
	@Override
	public String toString()
	{
		return "{staffNo=" + this.staffNo + ", staffName=" + this.staffName + ", sort_key=" + this.sort_key + ", departmentId=" + this.departmentId + ", gender=" + this.gender + ", phoneNumber=" + this.phoneNumber + ", post=" + this.post
				+ ", type=" + this.type + ", availableTag=" + this.availableTag + ", profile=" + this.profile + ", officeNumber=" + this.officeNumber + ", signature=" + this.signature + ", email=" + this.email + ", birth="
				+ this.birth + ", photoUrl=" + this.photoUrl + ", homePageUrl=" + this.homePageUrl + ", blogUrl=" + this.blogUrl + ", album=" + this.album + ", profileNetwordisk=" + this.profileNetwordisk + ", photoBlob="
				+ Arrays.toString(this.photoBlob) + ", lastTime=" + this.time + ", time=" + this.time + ", _update=" + this._update + ", jid=" + this.jid + "}";
	}
}
