package com.hf.a11.utils;

import android.content.Context;
import android.widget.Toast;

import com.hf.a11.model.Module;

public class Utils {

	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The text every module answers on UDP port 48899, with its IP, MAC and module id.
	 */
	public static String getCMDScanModules(Context context) {
		// The context is not used; ATCommand passes null.
		return "HF-A11ASSISTHREAD";
	}

	/**
	 * Parses a scan answer "IP,MAC,MODULEID"; anything else gives null.
	 */
	public static Module decodeBroadcast2Module(String response) {
		// The -1 limit keeps trailing empty fields. So "a,b," has three fields and fails the blank
		// check, instead of splitting into two.
		String[] fields = response.split(",", -1);
		if (fields.length != 3) {
			return null;
		}
		for (String field : fields) {
			if (field.trim().length() == 0) {
				return null;
			}
		}
		return new Module(fields[0].trim(), fields[1].trim(), fields[2].trim());
	}
}
