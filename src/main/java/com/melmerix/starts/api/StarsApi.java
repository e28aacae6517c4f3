/*
 * Fetches one kind of forecast for a given name from a remote JSON endpoint, through six public
 * methods that differ only in the type query value, the cache-key suffix and the model class. Each
 * method checks connectivity through NetworkUtils, then sends a POST with 12-second connect and
 * read timeouts. It accepts a body only when the HTTP status is 200 and the JSON resultcode reads
 * "200". An accepted body is stored raw through SpHelper under formatDate() + name + suffix, then
 * mapped by fastjson into the model. The return is the model on success, the String "-1" on any
 * HTTP, service or parsing failure, and "-2" without network, so callers must test the type before
 * casting.
 */
package com.melmerix.starts.api;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.melmerix.starts.model.MonthStars;
import com.melmerix.starts.model.NextWeekStars;
import com.melmerix.starts.model.TodayStars;
import com.melmerix.starts.model.TomorrowStars;
import com.melmerix.starts.model.WeekStars;
import com.melmerix.starts.model.YearStars;
import com.melmerix.starts.prefs.NetworkUtils;
import com.melmerix.starts.prefs.SpHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class StarsApi {
	/**
	 * The base ends with the name parameter, so name is appended directly and type and key follow
	 * as further query parameters.
	 */
	private static String baseUrl = "http://web.juhe.cn:8080/constellation/getAll?consName=";
	// 今日运势
	public static Object getToday(Context context, String name, String key) {
		// Every branch below assigns ret, so null is never returned.
		Object ret = null;

		// With no network no request is made, and "-2" lets callers tell this apart from a failed
		// request ("-1").
		if (NetworkUtils.isNetworkAvailable(context)) {
			try {
				// For name "X" and key "K" this yields the base followed by "X&type=today&key=K".
				String url = baseUrl + name + "&type=today" + "&key=" + key;
				HttpPost httpRequest = new HttpPost(url);

				DefaultHttpClient client = new DefaultHttpClient();

				// params
				HttpParams httpParams = client.getParams();
				// 12000 ms is 12 seconds, both for opening the connection and for waiting on
				// socket data; a timeout throws and ends in the catch, giving "-1".
				httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 12000);
				httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 12000);
				httpParams.setParameter(CoreProtocolPNames.USER_AGENT,
						"Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");

				HttpResponse response;

				// execute blocks until a response or a timeout, so these methods have to run off
				// the UI thread, where Android rejects network I/O.
				response = client.execute(httpRequest);
				// Any HTTP status other than 200 gives "-1" without reading the body.
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils.toString(entity);

					// org.json is used only to check resultcode; a body that is not a JSON object
					// throws here and is turned into "-1" by the catch.
					org.json.JSONObject jsonObj = new org.json.JSONObject(strResult);
					// A 200 HTTP reply can still carry a service-level failure, which is reported
					// as "-1" like a transport error.
					if (jsonObj.has("resultcode") && "200".equals(jsonObj
							.optString("resultcode"))) {

                        // The date prefix gives one cache entry per name, per type, per day; a
                        // second success on the same day overwrites it.
                        String date = formatDate();
						// The raw text is stored before fastjson maps it, so a mapping exception
						// still leaves this entry written while the method returns "-1".
						SpHelper.putString(context, date + name + "_today", strResult);
                        ret = JSONObject.parseObject(strResult, TodayStars.class);
					} else {
                        ret = "-1";
					}

				} else {
					ret = "-1";
				}
				// Releases the connections of this per-call client; it is reached on both status
				// branches.
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				// Any exception, whether I/O, timeout, JSON or mapping, is logged and collapsed
				// into the single code "-1".
				e.printStackTrace();
				ret = "-1";
			}
		} else {
			ret = "-2";
		}
		return ret;
	}

    /**
     * The yyyy_MM_dd pattern gives a four-digit year, two-digit month and two-digit day joined by
     * underscores, in the device's default time zone. A fresh formatter is built on each call
     * because SimpleDateFormat is not safe to share across threads.
     */
    public static String formatDate(){
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd");
        return format.format(new Date());
    }
	// 明天运势
	public static Object getTomorrow(Context context, String name, String key) {
		Object ret = null;

		if (NetworkUtils.isNetworkAvailable(context)) {
			try {
				// Same flow as getToday, using type "tomorrow".
				String url = baseUrl + name + "&type=tomorrow" + "&key=" + key;
				HttpPost httpRequest = new HttpPost(url);

				DefaultHttpClient client = new DefaultHttpClient();

				// params
				HttpParams httpParams = client.getParams();
				httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 12000);
				httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 12000);
				httpParams.setParameter(CoreProtocolPNames.USER_AGENT,
						"Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");

				HttpResponse response;

				response = client.execute(httpRequest);
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils.toString(entity);

					org.json.JSONObject jsonObj = new org.json.JSONObject(strResult);
					if (jsonObj.has("resultcode") && "200".equals(jsonObj
							.optString("resultcode"))) {

                        String date = formatDate();
						// Cached under the "_tomorrow" suffix and mapped into TomorrowStars.
						SpHelper.putString(context, date + name + "_tomorrow",
								strResult);
                        ret = JSONObject.parseObject(strResult, TomorrowStars.class);
					} else {
                        ret = "-1";
					}

				} else {
					ret = "-1";
				}
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
				ret = "-1";
			}
		} else {
			ret = "-2";
		}
		return ret;
	}

	// 本周运势
	public static Object getWeek(Context context, String name, String key) {
		Object ret = null;
		if (NetworkUtils.isNetworkAvailable(context)) {
			try {
				// Same flow as getToday, using type "week".
				String url = baseUrl + name + "&type=week"  + "&key=" + key;
				HttpPost httpRequest = new HttpPost(url);

				DefaultHttpClient client = new DefaultHttpClient();

				// params
				HttpParams httpParams = client.getParams();
				httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 12000);
				httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 12000);
				httpParams.setParameter(CoreProtocolPNames.USER_AGENT,
						"Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");

				HttpResponse response;

				response = client.execute(httpRequest);
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils.toString(entity);

					org.json.JSONObject jsonObj = new org.json.JSONObject(strResult);
					if (jsonObj.has("resultcode") && "200".equals(jsonObj
							.optString("resultcode"))) {

                        String date = formatDate();
						// Cached under the "_week" suffix and mapped into WeekStars.
						SpHelper.putString(context, date + name + "_week",
								strResult);
                        ret = JSONObject.parseObject(strResult, WeekStars.class);
					} else {
						ret = "-1";
					}

				} else {
					ret = "-1";
				}
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
                ret = "-1";
			}
		}else{
            ret = "-2";
        }
		return ret;
	}

	// 下周运势
	public static Object getNextWeek(Context context, String name, String key) {
		Object ret = null;
		if (NetworkUtils.isNetworkAvailable(context)) {
			try {
				// Same flow as getToday, using type "nextweek".
				String url = baseUrl + name + "&type=nextweek" + "&key=" + key;
				HttpPost httpRequest = new HttpPost(url);

				DefaultHttpClient client = new DefaultHttpClient();

				// params
				HttpParams httpParams = client.getParams();
				httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 12000);
				httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 12000);
				httpParams.setParameter(CoreProtocolPNames.USER_AGENT,
						"Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");

				HttpResponse response;

				response = client.execute(httpRequest);
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils.toString(entity);

					org.json.JSONObject jsonObj = new org.json.JSONObject(strResult);
					if (jsonObj.has("resultcode") && "200".equals(jsonObj
							.optString("resultcode"))) {

                        String date = formatDate();
						// Cached under the "_nextweek" suffix and mapped into NextWeekStars.
						SpHelper.putString(context, date + name + "_nextweek",
								strResult);
                        ret = JSONObject.parseObject(strResult, NextWeekStars.class);
					} else {
                        ret = "-1";
					}

				} else {
					ret = "-1";
				}
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
                ret = "-1";
			}
		}else {
            ret = "-2";
        }
		return ret;
	}

	// 本月运势
	public static Object getMonth(Context context, String name, String key) {
        Object ret = null;
		if (NetworkUtils.isNetworkAvailable(context)) {
			try {
				// Same flow as getToday, using type "month".
				String url = baseUrl + name + "&type=month"  + "&key=" + key;
				HttpPost httpRequest = new HttpPost(url);

				DefaultHttpClient client = new DefaultHttpClient();

				// params
				HttpParams httpParams = client.getParams();
				httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 12000);
				httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 12000);
				httpParams.setParameter(CoreProtocolPNames.USER_AGENT,
						"Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");

				HttpResponse response;

				response = client.execute(httpRequest);
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils.toString(entity);

					org.json.JSONObject jsonObj = new org.json.JSONObject(strResult);
					if (jsonObj.has("resultcode") && "200".equals(jsonObj
							.optString("resultcode"))) {

                        String date = formatDate();
						// Cached under the "_month" suffix and mapped into MonthStars.
						SpHelper.putString(context, date + name + "_month",
								strResult);
                        ret = JSONObject.parseObject(strResult, MonthStars.class);
					} else {
						ret = "-1";
					}

				} else {
                    ret = "-1";
				}
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
                ret = "-1";
			}
		}else {
            ret = "-2";
        }
		return ret;
	}

	// 本年运势
	public static Object getYear(Context context, String name, String key) {
        Object ret = null;
		if (NetworkUtils.isNetworkAvailable(context)) {
			try {
				// Same flow as getToday, using type "year".
				String url = baseUrl + name + "&type=year"  + "&key=" + key;
				HttpPost httpRequest = new HttpPost(url);

				DefaultHttpClient client = new DefaultHttpClient();

				// params
				HttpParams httpParams = client.getParams();
				httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 12000);
				httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 12000);
				httpParams.setParameter(CoreProtocolPNames.USER_AGENT,
						"Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");

				HttpResponse response;

				response = client.execute(httpRequest);
				if (response.getStatusLine().getStatusCode() == 200) {
					HttpEntity entity = response.getEntity();
					String strResult = EntityUtils.toString(entity);

					org.json.JSONObject jsonObj = new org.json.JSONObject(strResult);
					if (jsonObj.has("resultcode") && "200".equals(jsonObj
							.optString("resultcode"))) {

                        String date = formatDate();
						// Cached under the "_year" suffix and mapped into YearStars, then returned
						// with the same "-1" and "-2" codes as the other methods.
						SpHelper.putString(context, date + name + "_year",
								strResult);
                        ret = JSONObject.parseObject(strResult, YearStars.class);
					} else {
                        ret = "-1";
					}

				} else {
					ret = "-1";
				}
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
                ret = "-1";
			}
		}else {
            ret = "-2";
        }
		return ret;
	}
}
