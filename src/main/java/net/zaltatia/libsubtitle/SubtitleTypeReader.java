package net.zaltatia.libsubtitle;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

/**
 * Tells a subtitle file's type by its content, not its extension.
 */
public class SubtitleTypeReader {

	/**
	 * "smi" for SAMI (a &lt;SAMI&gt; tag), "srt" for SubRip (a "-->" timing line), else "none".
	 */
	public static String ReadType(String path) {
		try {
			FileInputStream fis = new FileInputStream(path);
			byte[] data = new byte[(int) new File(path).length()];
			int read = 0;
			while (read < data.length) {
				int n = fis.read(data, read, data.length - read);
				if (n < 0)
					break;
				read += n;
			}
			fis.close();

			// Latin-1 keeps the ASCII markers readable whatever the file's charset.
			String text = new String(data, 0, read, "ISO-8859-1");
			if (text.toLowerCase().contains("<sami"))
				return "smi";
			if (text.contains("-->"))
				return "srt";
		} catch (Exception e) {
			Log.i("IMPlayer", e.toString());
		}
		return "none";
	}
}
