/*
 * Plain bean for one user's portal record: an integer id, a username, first and last names, an
 * e-mail, a postal address, and home and business phone numbers. Each field has a getter and a
 * setter with no checks, so any field may be null. The DAO queries in the tests return lists of
 * these and read the values back through the getters. equals and hashCode are not overridden, so
 * two beans holding the same values are still different objects.
 */
package org.ralmenix.service.tgcdb;

import java.io.Serializable;

/**
 * A portal user, one row of portal.user_info; the id is the person_id column.
 */
public class UserInfo implements Serializable {

	/**
	 * A boxed Integer, so a bean whose id was never set holds null rather than 0.
	 */
	private Integer id;
	private String username;
	private String firstName;
	private String lastName;
	private String email;
	private String address;
	private String homePhoneNumber;
	private String busPhoneNumber;

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public String getHomePhoneNumber() {
		return homePhoneNumber;
	}
	public void setHomePhoneNumber(String homePhoneNumber) {
		this.homePhoneNumber = homePhoneNumber;
	}
	public String getBusPhoneNumber() {
		return busPhoneNumber;
	}
	public void setBusPhoneNumber(String busPhoneNumber) {
		this.busPhoneNumber = busPhoneNumber;
	}
}
