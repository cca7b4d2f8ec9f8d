package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Keeps the app's (Serializable) objects, written with Java serialization, in two stores:
 * "temp", a SharedPreferences file (Base64 text), and "files", one file per key under the app's
 * files dir. Class-keyed entries live in temp under the class name.
 */
@Singleton
public class StorageDAO {
	private static final String TEMP_PREFERENCES = "StorageDAO_temp";
	private static final String FILES_DIR = "storage";

	/**
	 * Class-keyed and string-keyed entries share this one file, so a key equal to a class name
	 * reads and writes the same entry.
	 */
	private final SharedPreferences temp;
	private final File filesDir;
	/** Per class: whether its last restore found nothing stored. */
	private final Map<Class<?>, Boolean> emptyRestores = new HashMap<Class<?>, Boolean>();

	@Inject
	public StorageDAO(Application application) {
		temp = application.getSharedPreferences(TEMP_PREFERENCES, Context.MODE_PRIVATE);
		filesDir = new File(application.getFilesDir(), FILES_DIR);
	}

	// ---- by class (temp) ----

	/**
	 * Stores data under its class; null removes the entry.
	 */
	public void backupData(Class<?> type, Object data) {
		backupToTemp(type.getName(), data);
	}

	/**
	 * @return the stored object, or a new instance of the class when nothing is stored
	 */
	public <T> T restoreData(Class<T> type) {
		return restoreDataWithParam(type, true);
	}

	/**
	 * @param createIfEmpty when nothing is stored: true gives a new instance, false gives null
	 */
	public <T> T restoreDataWithParam(Class<T> type, boolean createIfEmpty) {
		// A stored value of another class, or one that cannot be read, counts as nothing stored.
		T data = as(type, restoreFromTemp(type.getName()));
		// Guarded because HashMap is not synchronized. The flag records what was stored, even when
		// a new instance is returned below.
		synchronized (emptyRestores) {
			emptyRestores.put(type, data == null);
		}
		// newInstance needs an accessible no-argument constructor. Without one it logs and gives
		// null, so null can come back even when createIfEmpty is true.
		return data == null && createIfEmpty ? newInstance(type) : data;
	}

	/**
	 * @return true when the last restore of the class found nothing stored
	 */
	public boolean hasEmptyRestore(Class<?> type) {
		synchronized (emptyRestores) {
			return Boolean.TRUE.equals(emptyRestores.get(type));
		}
	}

	// ---- by key (temp) ----

	public boolean hasInTemp(String key) {
		return temp.contains(key);
	}

	public <T> T restoreDataFromTemp(Class<T> type, String key) {
		return restoreDataFromTempWithParam(type, key, true);
	}

	public <T> T restoreDataFromTempWithParam(Class<T> type, String key, boolean createIfEmpty) {
		T data = as(type, restoreFromTemp(key));
		return data == null && createIfEmpty ? newInstance(type) : data;
	}

	public Object restoreSerializableFromTemp(String key) {
		return restoreFromTemp(key);
	}

	/**
	 * @param flags java.util.regex.Pattern flags
	 * @return the temp keys that match the whole regex
	 */
	public ArrayList<String> getKeysInTemp(String regex, int flags) {
		Pattern pattern = Pattern.compile(regex, flags);
		ArrayList<String> keys = new ArrayList<String>();
		// Covers class-named entries as well as plain keys. The regex must match the whole key, so
		// "abc" does not match the key "abcd".
		for (String key : temp.getAll().keySet()) {
			if (pattern.matcher(key).matches()) {
				keys.add(key);
			}
		}
		return keys;
	}

	// ---- by key (files) ----

	public boolean hasInFiles(String key) {
		return fileFor(key).exists();
	}

	/**
	 * Stores data in the file of the key; null removes the file.
	 */
	public void backupDataToFiles(String key, Object data) {
		File file = fileFor(key);
		if (data == null) {
			// Deleting a missing file changes nothing, so removing twice is harmless.
			file.delete();
			return;
		}
		try {
			// The storage dir is made on the first write; fileFor does not create it.
			filesDir.mkdirs();
			writeObject(new FileOutputStream(file), data);
		} catch (Exception e) {
			LogFactory.get().e(StorageDAO.class, "Can`t write " + key + " to files", e);
		}
	}

	public void backupSerializableToFiles(String key, Serializable data) {
		backupDataToFiles(key, data);
	}

	/**
	 * @return the stored object, or a new instance of the class when the file is missing
	 */
	public <T> T restoreDataFromFiles(Class<T> type, String key) {
		T data = as(type, restoreSerializableFromFiles(key));
		return data == null ? newInstance(type) : data;
	}

	/**
	 * @return the stored object, or null when the file is missing or unreadable
	 */
	public Object restoreSerializableFromFiles(String key) {
		File file = fileFor(key);
		if (!file.exists()) {
			return null;
		}
		try {
			return readObject(new FileInputStream(file));
		} catch (Exception e) {
			LogFactory.get().e(StorageDAO.class, "Can`t read " + key + " from files", e);
			return null;
		}
	}

	// ---- helpers ----

	private void backupToTemp(String key, Object data) {
		if (data == null) {
			temp.edit().remove(key).commit();
			return;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			writeObject(bytes, data);
			// NO_WRAP keeps the text on one line. restoreFromTemp decodes with the same flag.
			temp.edit().putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).commit();
		} catch (Exception e) {
			LogFactory.get().e(StorageDAO.class, "Can`t write " + key + " to temp", e);
		}
	}

	private Object restoreFromTemp(String key) {
		String text = temp.getString(key, null);
		if (text == null) {
			return null;
		}
		try {
			// Bad Base64 or an object that no longer deserializes is logged and read as nothing
			// stored.
			return readObject(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
		} catch (Exception e) {
			LogFactory.get().e(StorageDAO.class, "Can`t read " + key + " from temp", e);
			return null;
		}
	}

	private File fileFor(String key) {
		try {
			// Encoded so that any key becomes one file name directly under filesDir; for example
			// "a/b" is stored as "a%2Fb".
			return new File(filesDir, URLEncoder.encode(key, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is never reached.
			throw new IllegalStateException(e);
		}
	}

	private static void writeObject(OutputStream out, Object data) throws Exception {
		ObjectOutputStream objects = new ObjectOutputStream(out);
		try {
			objects.writeObject(data);
		} finally {
			// Closing the object stream also closes the stream it wraps.
			objects.close();
		}
	}

	private static Object readObject(InputStream in) throws Exception {
		ObjectInputStream objects = new ObjectInputStream(in);
		try {
			return objects.readObject();
		} finally {
			objects.close();
		}
	}

	/**
	 * A stored object of another class (an older version's) counts as nothing stored.
	 */
	private static <T> T as(Class<T> type, Object data) {
		// null stays null, since isInstance(null) is false.
		return type.isInstance(data) ? type.cast(data) : null;
	}

	private static <T> T newInstance(Class<T> type) {
		try {
			return type.newInstance();
		} catch (Exception e) {
			LogFactory.get().e(StorageDAO.class, "Can`t create " + type.getName(), e);
			return null;
		}
	}
}
