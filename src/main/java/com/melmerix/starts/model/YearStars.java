/*
 * Serializable holder of public fields for a yearly reading; year is an int, and the rest,
 * including the result and error codes, are Strings.
 */
package com.melmerix.starts.model;

import java.io.Serializable;

/**
 * 本年运势
 */
public class YearStars implements Serializable {

	public String resultcode;
	public String name;
	public String date;
	public int year;
	public String health;
	public String work;
	public String love;
	public String finance;
	public String career;
	public String future;
	public String mima;
	public String luckeyStone;
	public String error_code;
}
