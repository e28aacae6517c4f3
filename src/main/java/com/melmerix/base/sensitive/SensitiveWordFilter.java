/*
 * Masks sensitive words in text with asterisks. The word list holds one word per line and is read
 * once, either from a downloaded cache file or from the bundled asset, then kept in a static list.
 * updateSensitiveWords downloads a fresh copy in the background at most every 12 hours. Because
 * the list is only loaded while empty, a file downloaded after the first filter call is not picked
 * up in the same process.
 */
package com.melmerix.base.sensitive;

import android.text.TextUtils;

import com.melmerix.base.BaseApplication;
import com.melmerix.base.util.ScreenUtil;
import com.melmerix.base.util.Task;
import com.melmerix.base.util.MoneyFormatter;
import com.melmerix.base.util.ThreadUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class SensitiveWordFilter {
	private static ArrayList<String> sensitiveWords = new ArrayList<>();

	/**
	 * content must be non-null, since contains is called on it for every word.
	 */
	public static String filter(String content) {
		loadSensitiveWords();
		Iterator<String> iter = sensitiveWords.iterator();
		StringBuffer sb = new StringBuffer();
		while (iter.hasNext()) {
			String key = iter.next();
			if (content.contains(key) || key.contains(content)) {
				// The buffer is reset for each match so the mask is exactly as long as the word;
				// for example, "bad" becomes "***".
				sb.delete(0, sb.length());
				for (int i = 0; i < key.length(); i++) {
					sb.append("*");
				}
				// replace swaps every occurrence of the word, not just the first.
				content = content.replace(key, sb.toString());
			}
		}
		return content;
	}

	public static void updateSensitiveWords(){
		// The last refresh time is stored as a millisecond string under the key
		// getSensitiveWordsFile.
		String lastTimeUpdateString = MoneyFormatter.getString("getSensitiveWordsFile");
		if (!TextUtils.isEmpty(lastTimeUpdateString)) {
			long lastTime = Long.parseLong(lastTimeUpdateString);
			// refresh the word list at most every 12 hours
			if (System.currentTimeMillis() - lastTime < 12*3600000l) {
				return;
			}
		}
		// The timestamp is saved before the download starts, so a failed download still waits the
		// full 12 hours before the next attempt.
		MoneyFormatter.setPreference("getSensitiveWordsFile", "" + System.currentTimeMillis());
		ThreadUtils.execute(new Runnable() {

			@Override
			public void run() {
				Task task = new Task();
				task.download("https://www.appserver.example/android/com.example.calendar/sensitive_words",
						ScreenUtil.cacheDir, "sensitive_words");
			}
		});
	}

	private static void loadSensitiveWords() {
		// An empty file or a failed read leaves the list empty, so the load is attempted again on
		// the next filter call.
		if (sensitiveWords.isEmpty()) {
			try {
				BufferedReader br = null;
				// The path is built by plain concatenation, so cacheDir must end with a path
				// separator.
				File file = new File(ScreenUtil.cacheDir + "sensitive_words");
				if (file.exists()) {
					br = new BufferedReader(new FileReader(file));
				} else {
					InputStreamReader read = new InputStreamReader(
							BaseApplication.app.getResources().getAssets().open("sensitive_words"));
					br = new BufferedReader(read);
				}
				String key = null;
				while ((key = br.readLine()) != null) {
					sensitiveWords.add(key);
				}
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
