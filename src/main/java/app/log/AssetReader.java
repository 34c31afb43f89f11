/*
 * Reads a text asset line by line while the reader reports ready, joins the lines with newlines
 * and trims the result, so leading and trailing blank lines and spaces are dropped.
 */
package app.log;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AssetReader {
	public static String readAsset(Context context, String fileName) throws IOException {
		InputStream is = context.getResources().getAssets().open(fileName);
		if (is == null) {
			return null;
		}
		
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder result = new StringBuilder();
		while (br.ready()) {
			String line = br.readLine();
			if (line == null) {
				break;
			}

			result.append(line);
			result.append("\n");
		}
		
		br.close();
		return result.toString().trim();
	}
	
}
