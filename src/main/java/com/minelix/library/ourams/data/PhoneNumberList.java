package com.minelix.library.ourams.data;

import java.util.List;

/**
 * Result subtype carrying a count and a list of PhoneNumber entries. The count is stored on its
 * own and is not derived from the list's size.
 */
public class PhoneNumberList extends Result{
	private int number;
	private List<PhoneNumber> Phone;
	public int getNumber() {
		return number;
	}
	public List<PhoneNumber> getPhone() {
		return Phone;
	}
	public void setNumber(int number) {
		this.number = number;
	}
	public void setPhone(List<PhoneNumber> Phone) {
		this.Phone = Phone;
	}
	
}
