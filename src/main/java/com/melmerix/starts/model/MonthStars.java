/*
 * Serializable holder of public String fields for a monthly reading of a named sign, including
 * result and error codes, with no behaviour.
 */
package com.melmerix.starts.model;

import java.io.Serializable;

/**
 * 本月运势
 */
public class MonthStars implements Serializable {

	public String resultcode;
	public String name;
	public String date;
	public String month;
	public String all;
	public String happyMagic;
	public String love;
	public String money;
	public String work;
	public String health;
	public String error_code;
}
