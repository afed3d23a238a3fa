package com.fw.gps.model;

/**
 * One phone book slot: its number 1..15, name, phone and avatar file name.
 */
public class Contact {
	public int index;
	public String name;
	public String phone;
	public String avatar;
}
