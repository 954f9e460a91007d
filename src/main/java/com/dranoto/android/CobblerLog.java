/*
 * Static helpers: an alert whose one 确定 button has a null listener, so it only dismisses, and a
 * line appender for log files.
 */
package com.dranoto.android;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class CobblerLog {

	public static void showDialog(Context context, String title, String message, int icon) {
		new AlertDialog.Builder(context).setIcon(icon).setTitle(title)
				.setMessage(message).setPositiveButton("确定", null).show();
	}

	/** Appends text as one line to folder/fileName. */
	public static void writeLogtoFile(String folder, String fileName, String text) {
		new File(folder).mkdirs();
		// true opens in append mode; write failures are only printed, never thrown.
		try (FileWriter writer = new FileWriter(new File(folder, fileName), true)) {
			writer.write(text + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
