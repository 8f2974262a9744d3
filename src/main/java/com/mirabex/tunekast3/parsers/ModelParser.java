/*
 * Text goes through parseDocument into toModel, which builds the model by reflection. For each
 * key, findSetter picks a setter, propertyType sharpens its type and convert turns the JSON value,
 * recursing into toModel for nested objects and into toList for arrays. Serializing runs the other
 * way: fill reads getters that have a matching setter, plus public fields, and toJson turns each
 * value, calling fill again for nested models. Only parse(String) swallows failures; the other
 * entry points throw.
 */
package com.mirabex.tunekast3.parsers;

import com.axhive.logging.LogFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Maps a JSON document onto a model and back: each JSON key is a model property, set through its setter
 * (or its public field); lists and arrays take their element type from the getter's (or setter's) generic type.
 */
public class ModelParser<T>
{
	private final Class<T> modelClass;

	public ModelParser(Class<T> modelClass)
	{
		this.modelClass = modelClass;
	}

	public Class<T> getModelClass()
	{
		return modelClass;
	}

	/**
	 * @return the model, or null when the text is not a document of this model
	 */
	public T parse(String text)
	{
		// Any failure, from a null or malformed text to a value convert rejects, is logged and
		// becomes null, so callers must check the result.
		try
		{
			return parseDocument(text);
		}
		catch (Exception ex)
		{
			LogFactory.get().e(ModelParser.class, "fail to parse " + modelClass.getSimpleName(), ex);
			return null;
		}
	}

	/**
	 * @throws Exception when the text is not a document of this model
	 */
	public T parseDocument(String text) throws Exception
	{
		if (text == null)
		{
			throw new JSONException("no document");
		}
		// The JSONObject constructor throws JSONException when the text is not a JSON object, for
		// example a top-level array.
		return parse(new JSONObject(text));
	}

	/**
	 * @param sourceUrl where the document came from (feeds resolve their relative links against it)
	 */
	public T parseDocument(String text, String sourceUrl) throws Exception
	{
		// sourceUrl is not used here, so the result equals parseDocument(text).
		return parseDocument(text);
	}

	public T parse(JSONObject json)
	{
		// Unlike parse(String), this lets toModel's IllegalArgumentException through to the
		// caller.
		return modelClass.cast(toModel(json, modelClass));
	}

	public JSONObject serialize(T model, JSONObject target)
	{
		JSONObject result = target == null ? new JSONObject() : target;
		// A fresh identity map per call tracks models by reference, so two equal but distinct
		// objects are both written.
		fill(result, model, new IdentityHashMap<Object, Boolean>());
		return result;
	}

	static Object toModel(JSONObject json, Class<?> cls)
	{
		Object model;
		try
		{
			// getConstructor finds only a public constructor, so a model with a private or
			// argument-taking constructor fails every parse.
			model = cls.getConstructor().newInstance();
		}
		catch (Exception ex)
		{
			throw new IllegalArgumentException("no public no-arg constructor in " + cls.getName(), ex);
		}
		Iterator<String> keys = json.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			Object value = json.opt(key);
			// A JSON null leaves the property at whatever the constructor set, such as null for a
			// String or 0 for an int.
			if (value == null || value == JSONObject.NULL)
			{
				continue;
			}
			Method setter = findSetter(cls, key, value);
			try
			{
				if (setter != null)
				{
					Object converted = convert(value, propertyType(cls, key, setter.getGenericParameterTypes()[0]));
					// convert gives null for empty number text or an unknown enum name; a
					// primitive parameter can't take null, so the call is skipped and the default
					// stays.
					if (converted != null || !setter.getParameterTypes()[0].isPrimitive())
					{
						setter.invoke(model, converted);
					}
				}
				else
				{
					// Without a setter, only a public field with the key's exact name is used; for
					// any other key, getField throws and the catch below drops the key silently.
					Field field = cls.getField(key);
					if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()))
					{
						Object converted = convert(value, field.getGenericType());
						if (converted != null || !field.getType().isPrimitive())
						{
							field.set(model, converted);
						}
					}
				}
			}
			catch (NoSuchFieldException ex)
			{
				// a key the model does not hold
			}
			catch (Exception ex)
			{
				// Every other failure, such as "abc" for an int, is wrapped with the class, key
				// and raw value, and it ends the whole parse.
				throw new IllegalArgumentException("bad value for " + cls.getSimpleName() + "." + key + ": " + value, ex);
			}
		}
		return model;
	}

	private static String capitalized(String key)
	{
		// Only the first letter is raised: "cellTitle" gives "CellTitle", so setter and getter
		// names must follow that casing.
		return key.isEmpty() ? key : Character.toUpperCase(key.charAt(0)) + key.substring(1);
	}

	private static Method findSetter(Class<?> cls, String key, Object value)
	{
		String name = "set" + capitalized(key);
		Method found = null;
		for (Method method : cls.getMethods())
		{
			if (method.getName().equals(name) && method.getParameterTypes().length == 1
					&& !Modifier.isStatic(method.getModifiers()))
			{
				Class<?> type = method.getParameterTypes()[0];
				boolean textMatch = value instanceof String && type == String.class;
				boolean numberMatch = value instanceof Number && (type.isPrimitive() || Number.class.isAssignableFrom(type));
				// With overloads, a setter whose parameter fits the value replaces the one found
				// before it: for 5, setCount(int) beats setCount(String), and for "5" the String
				// one wins. For a null value, as fill passes, any one-argument setter counts.
				if (found == null || textMatch || numberMatch)
				{
					found = method;
				}
			}
		}
		return found;
	}

	/** The getter's generic type when it is more precise than the setter's (e.g. a raw List setter). */
	private static Type propertyType(Class<?> cls, String key, Type setterType)
	{
		// Only a raw Collection class needs help; parameterized, array and scalar types go to
		// convert as they are.
		if (setterType instanceof ParameterizedType || !(setterType instanceof Class)
				|| !Collection.class.isAssignableFrom((Class<?>) setterType))
		{
			return setterType;
		}
		for (String prefix : new String[] {"get", "is"})
		{
			try
			{
				// For example, setItems(List) with List<Episode> getItems() yields List<Episode>,
				// so each element becomes an Episode rather than a raw JSON value.
				return cls.getMethod(prefix + capitalized(key)).getGenericReturnType();
			}
			catch (NoSuchMethodException ex)
			{
				// try the next prefix
			}
		}
		return setterType;
	}

	static Object convert(Object value, Type type) throws JSONException
	{
		if (value == null || value == JSONObject.NULL)
		{
			return null;
		}
		if (type instanceof ParameterizedType)
		{
			ParameterizedType parameterized = (ParameterizedType) type;
			Class<?> raw = (Class<?>) parameterized.getRawType();
			if (Collection.class.isAssignableFrom(raw) && value instanceof JSONArray)
			{
				// With List<Episode> and an array, each item is converted to Episode; a value that
				// is not an array falls back to the raw type.
				return toList((JSONArray) value, parameterized.getActualTypeArguments()[0]);
			}
			return convert(value, raw);
		}
		if (!(type instanceof Class))
		{
			// Type variables, wildcards and generic array types are not resolved, so the JSON
			// value is returned unchanged.
			return value;
		}
		Class<?> cls = (Class<?>) type;
		// The text form lets values cross over: 5 becomes "5" for a String property, and "5"
		// becomes 5 for an int.
		String text = value.toString();
		if (cls == String.class)
		{
			return text;
		}
		if (cls == Object.class)
		{
			return value;
		}
		if (cls == int.class || cls == Integer.class)
		{
			// Numbers are truncated, not rounded: 3.9 becomes 3, and the text "42.7" is read as a
			// double and cast to 42. Empty text gives null; other non-numeric text throws
			// NumberFormatException.
			return value instanceof Number ? (Integer) ((Number) value).intValue() : text.isEmpty() ? null : (int) Double.parseDouble(text);
		}
		if (cls == long.class || cls == Long.class)
		{
			return value instanceof Number ? (Long) ((Number) value).longValue() : text.isEmpty() ? null : (long) Double.parseDouble(text);
		}
		if (cls == double.class || cls == Double.class)
		{
			return text.isEmpty() ? null : Double.parseDouble(text);
		}
		if (cls == float.class || cls == Float.class)
		{
			return text.isEmpty() ? null : Float.parseFloat(text);
		}
		if (cls == boolean.class || cls == Boolean.class)
		{
			// Only "1" and "true", in any case, give true; anything else, such as "yes" or 2,
			// gives false rather than failing.
			return "1".equals(text) || "true".equalsIgnoreCase(text);
		}
		if (cls == JSONObject.class || cls == JSONArray.class)
		{
			return cls.isInstance(value) ? value : null;
		}
		if (cls.isEnum())
		{
			for (Object constant : cls.getEnumConstants())
			{
				// Enum names match regardless of case; an unknown name gives null instead of an
				// error.
				if (((Enum<?>) constant).name().equalsIgnoreCase(text))
				{
					return constant;
				}
			}
			return null;
		}
		if (cls.isArray() && value instanceof JSONArray)
		{
			List<Object> items = toList((JSONArray) value, cls.getComponentType());
			Object array = Array.newInstance(cls.getComponentType(), items.size());
			for (int i = 0; i < items.size(); i++)
			{
				Array.set(array, i, items.get(i));
			}
			return array;
		}
		if (Collection.class.isAssignableFrom(cls) && value instanceof JSONArray)
		{
			return toList((JSONArray) value, Object.class);
		}
		if (value instanceof JSONObject)
		{
			// A nested object becomes a new model of the property's class, built by the same
			// rules.
			return toModel((JSONObject) value, cls);
		}
		throw new JSONException("can't turn " + text + " into " + cls.getSimpleName());
	}

	private static List<Object> toList(JSONArray array, Type itemType) throws JSONException
	{
		ArrayList<Object> list = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++)
		{
			list.add(convert(array.get(i), itemType));
		}
		return list;
	}

	private static void fill(JSONObject target, Object model, Map<Object, Boolean> visited)
	{
		// The model stays in visited only while its own properties are written. Removing it
		// afterwards lets the same object appear again in a sibling place, while a reference back
		// up the path is dropped.
		visited.put(model, Boolean.TRUE);
		try
		{
			for (Method getter : model.getClass().getMethods())
			{
				String key = propertyName(getter);
				// Only getters with a setter for the same property are written, so read-only
				// values never reach the JSON and the output can be parsed back.
				if (key != null && findSetter(model.getClass(), key, null) != null)
				{
					put(target, key, getter.invoke(model), visited);
				}
			}
			for (Field field : model.getClass().getFields())
			{
				// Public fields come second and never overwrite a key that a getter already wrote.
				if (!Modifier.isStatic(field.getModifiers()) && !target.has(field.getName()))
				{
					put(target, field.getName(), field.get(model), visited);
				}
			}
		}
		catch (Exception ex)
		{
			throw new IllegalArgumentException("can't serialize " + model.getClass().getName(), ex);
		}
		visited.remove(model);
	}

	private static String propertyName(Method method)
	{
		if (method.getParameterTypes().length != 0 || Modifier.isStatic(method.getModifiers())
				|| method.getDeclaringClass() == Object.class)
		{
			return null;
		}
		String name = method.getName();
		// getCellTitle gives cellTitle, and isEol gives eol only when it returns a boolean; a bare
		// get or is, or any other name, is not a property.
		if (name.startsWith("get") && name.length() > 3)
		{
			name = name.substring(3);
		}
		else if (name.startsWith("is") && name.length() > 2
				&& (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class))
		{
			name = name.substring(2);
		}
		else
		{
			return null;
		}
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	private static void put(JSONObject target, String key, Object value, Map<Object, Boolean> visited) throws JSONException
	{
		Object json = toJson(value, visited);
		// A null result drops the key entirely, so null properties, maps and back references are
		// missing from the output rather than written as null.
		if (json != null)
		{
			target.put(key, json);
		}
	}

	private static Object toJson(Object value, Map<Object, Boolean> visited) throws JSONException
	{
		if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
				|| value instanceof JSONObject || value instanceof JSONArray)
		{
			return value;
		}
		if (value instanceof Enum)
		{
			// Enums are written by name, which convert reads back regardless of case.
			return ((Enum<?>) value).name();
		}
		if (value instanceof Collection || value.getClass().isArray())
		{
			JSONArray array = new JSONArray();
			if (value instanceof Collection)
			{
				for (Object item : (Collection<?>) value)
				{
					array.put(toJson(item, visited));
				}
			}
			else
			{
				for (int i = 0; i < Array.getLength(value); i++)
				{
					array.put(toJson(Array.get(value, i), visited));
				}
			}
			return array;
		}
		// Maps are not written, and neither is a model already on the current path; this breaks a
		// cycle such as a child pointing back to its parent.
		if (value instanceof Map || visited.containsKey(value))
		{
			return null;
		}
		JSONObject object = new JSONObject();
		fill(object, value, visited);
		return object;
	}
}
