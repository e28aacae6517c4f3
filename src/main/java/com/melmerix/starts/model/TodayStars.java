/*
 * Serializable holder of public fields for today's reading; date, number and error_code are ints,
 * unlike the String codes in the weekly and monthly classes.
 */
package com.melmerix.starts.model;

import java.io.Serializable;

/**
 * 今日运势
 */
public class TodayStars implements Serializable {

	public String resultcode;
	public String name;
	public String datetime;
	public int date;
	public String all;
	public int number;
	public String QFriend;
	public String color;
	public String summary;
	public String money;
	public String work;
	public String health;
	public String love;
	public int error_code;
}
