/*
 * Holds a user's card details, such as name, sex, SIM serial, phone, email and photo id, as public
 * fields; each string starts empty and each int starts at zero.
 */
package com.calvivio.zndx.data;

public class MyCard {

	public String name;
	public String sex;
	public String simSerialNumber;
	public String phone;
	public int phoneFlag;
	public String email;
	public int emailFlag;
	public String photoId;
	public int newflag;
	public int channel;
	public String model;
	public String srn;
	public String cmp;
	public MyCard() {
		name = "";
		sex = "";
		simSerialNumber = "";
		phone = "";
		phoneFlag = 0;
		email = "";
		emailFlag = 0;
		photoId = "";
		newflag = 0;
		channel = 0;
		model = "";
		srn = "";
		cmp = "";
	}
}
