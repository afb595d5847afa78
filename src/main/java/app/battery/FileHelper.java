/*
 * Small file utilities: de-duplicating candidate paths, deleting files, and reading and writing
 * text files in the app's internal files directory, both using the platform default charset.
 */
package app.battery;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public final class FileHelper {

	public static final byte[] CHECK_KEY = "go-path-check".getBytes();

	/**
	 * 将规范化后不重复的候选路径加入列表
	 */
	public static void addCanonicalUnique(ArrayList<File> list, File file) {
		if (file == null) return;
		File toAdd;
		try {
			// The canonical form resolves symlinks and . or .. segments, so two spellings of one
			// path compare equal. If that fails, the plain absolute path is used instead.
			toAdd = file.getCanonicalFile();
		} catch (IOException e) {
			toAdd = file.getAbsoluteFile();
		}
		String path = toAdd.getAbsolutePath();
		// Linear scan over the list; duplicates are judged by exact path string.
		for (File existing : list) {
			if (existing.getAbsolutePath().equals(path)) return;
		}
		list.add(toAdd);
	}

	/**
	 * 删除文件（若存在），忽略返回值
	 */
	public static void deleteIfExists(File file) {
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * 读取文本配置文件，返回 trim 后的字符串内容。
	 * 内容为 "null" 时返回空字符串。
	 *
	 * @param context  Android Context，用于获取应用私有目录
	 * @param fileName 内部存储下的文件名（不含路径）
	 */
	public static String readTextFile(Context context, String fileName) throws IOException {
		File file = new File(context.getFilesDir(), fileName);
		StringBuilder content = new StringBuilder();
		try (FileInputStream fis = new FileInputStream(file);
			 InputStreamReader isr = new InputStreamReader(fis)
		) {

			char[] buffer = new char[4096];
			int read;
			while ((read = isr.read(buffer)) != -1) {
				content.append(buffer, 0, read);
			}
		}
		String result = content.toString().trim();
		// 若内容带外层双引号，去掉引号并移除反斜杠
		if (result.startsWith("\"") && result.endsWith("\"")) {
			// For example, the trimmed text "a\"b", outer quotes included, becomes a"b: the outer
			// quotes go first, then every backslash is removed.
			result = result.substring(1, result.length() - 1).replace("\\", "");
		}
		// Checked after unquoting, so both null and "null" in the file yield an empty string.
		if (result.equals("null")) {
			return "";
		} else {
			return result;
		}
	}

	/**
	 * 将字符串写入文本配置文件（覆盖写入）。
	 *
	 * @param context  Android Context，用于获取应用私有目录
	 * @param fileName 内部存储下的文件名（不含路径）
	 * @param content  写入的文本内容
	 */
	public static void writeTextFile(Context context, String fileName, String content) throws IOException {
		File file = new File(context.getFilesDir(), fileName);
		// FileOutputStream truncates any existing file, so the previous content is fully replaced.
		try (FileOutputStream fos = new FileOutputStream(file);
			 OutputStreamWriter writer = new OutputStreamWriter(fos)
		) {
			writer.write(content);
		}
	}
}
