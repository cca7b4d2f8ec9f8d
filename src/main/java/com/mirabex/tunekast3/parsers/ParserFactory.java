/*
 * Maps JSON text onto model objects and back by reflection, and reads RSS 2.0 feeds into an
 * RssChannel. fromJson and fromJsonList build models through fromJsonObject, which fills each
 * field returned by fields from the JSON key of the same name via convert. convert recurses into
 * fromJsonArray for lists and fromJsonObject for nested models, and toJson walks the same fields
 * the other way through toJsonValue. Every public method catches any exception, logs it and
 * returns null, so callers check for null instead of catching.
 */
package com.mirabex.tunekast3.parsers;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.models.RssChannel;
import com.mirabex.tunekast3.models.RssItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The one place that parses the station's formats. JSON objects map onto the models by field
 * name (nested models, lists, strings, numbers, booleans); a model with a loadComplete field gets
 * it set once parsed. RSS 2.0 is read with XmlPullParser.
 */
@Singleton
public class ParserFactory {

	private static final String LOAD_COMPLETE = "loadComplete";

	/** The object as a model of the type, or null when the text is not such an object. */
	public static <T> T fromJson(String json, Class<T> type) {
		try {
			// Text that is not a JSON object throws here, and a model without a no-argument
			// constructor throws in fromJsonObject; both end in the log and a null result.
			return fromJsonObject(new JSONObject(json), type);
		} catch (Exception e) {
			LogFactory.get().e(ParserFactory.class, "Can't parse " + type.getSimpleName(), e);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> fromJsonList(String json, Class<T> type) {
		try {
			return (List<T>) fromJsonArray(new JSONArray(json), type);
		} catch (Exception e) {
			LogFactory.get().e(ParserFactory.class, "Can't parse list of " + type.getSimpleName(), e);
			return null;
		}
	}

	public static String toJson(Object bean) {
		try {
			// Fields holding null are left out of the output.
			return toJsonObject(bean).toString();
		} catch (Exception e) {
			LogFactory.get().e(ParserFactory.class, "Can't write " + bean, e);
			return null;
		}
	}

	/**
	 * The items of an RSS 2.0 feed: title, link, guid, source and images (media:thumbnail,
	 * media:content and image enclosures). Null on bad input.
	 */
	public static RssChannel parseRss(String xml) {
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml));
			RssChannel channel = new RssChannel();
			// Null outside an item, so channel-level title, link and image elements are skipped;
			// only elements between an item's start and end tags are read.
			RssItem item = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					if ("item".equals(name)) {
						item = new RssItem();
					} else if (item != null) {
						readRssElement(parser, name, item);
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
					channel.getItems().add(item);
					item = null;
				}
				event = parser.next();
			}
			return channel;
		} catch (Exception e) {
			LogFactory.get().e(ParserFactory.class, "Can't parse RSS", e);
			return null;
		}
	}

	private static void readRssElement(XmlPullParser parser, String name, RssItem item) throws Exception {
		if ("title".equals(name)) {
			item.setTitle(parser.nextText().trim());
		} else if ("link".equals(name)) {
			item.setLink(parser.nextText().trim());
		} else if ("guid".equals(name)) {
			item.setGuid(parser.nextText().trim());
		} else if ("source".equals(name)) {
			item.setSource(parser.nextText().trim());
		} else if ("enclosure".equals(name) || "media:content".equals(name) || "media:thumbnail".equals(name)) {
			String url = parser.getAttributeValue(null, "url");
			String mime = parser.getAttributeValue(null, "type");
			// A media:thumbnail always counts as an image; enclosure and media:content count only
			// with medium="image" or a type starting with image/, so an enclosure of type
			// audio/mpeg adds nothing.
			boolean image = "media:thumbnail".equals(name) || "image".equals(parser.getAttributeValue(null, "medium"))
					|| (mime != null && mime.startsWith("image/"));
			if (image) {
				RssItem.ImageInfo info = new RssItem.ImageInfo();
				info.url = url;
				info.width = parseInt(parser.getAttributeValue(null, "width"));
				info.height = parseInt(parser.getAttributeValue(null, "height"));
				item.getImages().add(info);
			}
		}
	}

	private static int parseInt(String value) {
		try {
			// A missing attribute passes null, which Integer.parseInt rejects with
			// NumberFormatException like any non-number, so width and height fall back to 0.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static <T> T fromJsonObject(JSONObject json, Class<T> type) throws Exception {
		Constructor<T> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		T bean = constructor.newInstance();
		for (Field field : fields(type)) {
			String name = field.getName();
			// Keys that are absent or null in the JSON leave the field at its constructor value;
			// the exception is a boolean loadComplete, which is then set to true, while a
			// loadComplete present in the JSON keeps the JSON's value.
			if (json.has(name) && !json.isNull(name)) {
				field.set(bean, convert(json.get(name), field.getType(), field.getGenericType()));
			} else if (LOAD_COMPLETE.equals(name) && field.getType() == boolean.class) {
				field.setBoolean(bean, true);
			}
		}
		return bean;
	}

	private static List<Object> fromJsonArray(JSONArray array, Type elementType) throws Exception {
		List<Object> list = new ArrayList<Object>();
		// A plain element class is used directly; for a nested list such as List<List<String>> the
		// raw class List picks the conversion and the full type carries the inner argument on.
		Class<?> elementClass = elementType instanceof Class ? (Class<?>) elementType
				: (Class<?>) ((ParameterizedType) elementType).getRawType();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.isNull(i) ? null : convert(array.get(i), elementClass, elementType));
		}
		return list;
	}

	private static Object convert(Object value, Class<?> type, Type genericType) throws Exception {
		// Numbers and booleans are parsed from trimmed text, so the string " 42 " gives 42 for an
		// int field, and a JSON number like 3.9 in an int field is narrowed to 3; a String field
		// keeps the untrimmed text, and a JSON number there becomes its toString text, e.g. 5
		// gives "5".
		String text = value.toString().trim();
		if (type == String.class) {
			return value.toString();
		} else if (type == int.class || type == Integer.class) {
			return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text);
		} else if (type == long.class || type == Long.class) {
			return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text);
		} else if (type == double.class || type == Double.class) {
			return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text);
		} else if (type == float.class || type == Float.class) {
			return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(text);
		} else if (type == boolean.class || type == Boolean.class) {
			// Text counts as true only for "true" in any case or "1"; "yes" or "0" give false.
			return value instanceof Boolean ? value : "true".equalsIgnoreCase(text) || "1".equals(text);
		} else if (List.class.isAssignableFrom(type)) {
			return fromJsonArray((JSONArray) value, ((ParameterizedType) genericType).getActualTypeArguments()[0]);
		}
		// Any other type is read as a nested model and needs a JSON object here, otherwise the
		// cast throws.
		return fromJsonObject((JSONObject) value, type);
	}

	private static JSONObject toJsonObject(Object bean) throws Exception {
		JSONObject json = new JSONObject();
		for (Field field : fields(bean.getClass())) {
			Object value = field.get(bean);
			if (value != null) {
				json.put(field.getName(), toJsonValue(value));
			}
		}
		return json;
	}

	private static Object toJsonValue(Object value) throws Exception {
		if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		} else if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object element : (Collection<?>) value) {
				array.put(element == null ? JSONObject.NULL : toJsonValue(element));
			}
			return array;
		}
		// Anything that is not a string, number, boolean or collection is written as a nested
		// object of its fields.
		return toJsonObject(value);
	}

	/** The instance fields of the type and its superclasses. */
	private static List<Field> fields(Class<?> type) {
		List<Field> result = new ArrayList<Field>();
		// Stops before Object, so inherited model fields are mapped too, with the subclass's
		// fields first.
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Static and transient fields are never read or written; synthetic fields, such as
				// an inner class's reference to its outer instance, are skipped as well.
				if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
					field.setAccessible(true);
					result.add(field);
				}
			}
		}
		return result;
	}
}
