/*
 * Serializable holder of public fields for this week's reading, with the same names and types as
 * NextWeekStars; weekth is the only int.
 */
package com.melmerix.starts.model;

import java.io.Serializable;

/**
 * 本周运势
 */
public class WeekStars implements Serializable {

	public String resultcode;
	public String name;
	public String date;
	public int weekth;
	public String health;
	public String love;
	public String money;
	public String job;
	public String work;
	public String error_code;
}
