package com.ibm.servicestation.utils;

import java.lang.reflect.Array;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * A memento is an in-memory structure for externalizing an object's state. A
 * memento has a name, string-valued attributes, optional text and a set of
 * children containing further mementos.
 * <p>
 * Simple values (wrappers of primitives, strings, dates and calendars) as well
 * as lists and one dimensional arrays of them can be stored as typed children.
 * </p>
 */
public abstract class Memento {
	static final String COPYRIGHT = "Example Corp Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Example Corp. 2011, 2022";

	/***
	 * constant class name of object type.
	 */
	public final static String TYPE_ATTR = "type";

	/**
	 * Tag for a child of an array.
	 */
	public final static String ITEM_TAG = "item";

	/***
	 * Attribute used to store the length of an array.
	 */
	private final static String LENGTH_ATTR = "length";

	/**
	 * Default format of date.
	 */
	private final static DateFormat DATE_FORMAT = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");

	/**
	 * Creates and returns a new child of this element.
	 * 
	 * @param type
	 *            the type
	 * @return a new child element
	 */
	public abstract Memento createChild(String type);

	/**
	 * Creates and returns a new child of this element with the given type,
	 * holding the given data as its text.
	 * 
	 * @param type
	 *            the type
	 * @param data
	 *            the data
	 * @return a new child element
	 */
	public Memento createChild(String type, int data) {
		// Only the text is set, with no type attribute, so getObject cannot read this child; read
		// it with getChild(type, int).
		Memento m = createChild(type);
		m.setText(String.valueOf(data));
		return m;
	}

	/**
	 * Creates and returns a new child of this element with the given type,
	 * holding the given data as its text.
	 * 
	 * @param type
	 *            the type
	 * @param data
	 *            the data
	 * @return a new child element or null if data is null.
	 */
	public Memento createChild(String type, String data) {
		// Null data creates no child.
		if (data != null) {
			Memento m = createChild(type);
			m.setText(data);
			return m;
		}

		else {
			return null;
		}
	}

	/**
	 * Creates and returns a new child of this element with the given type,
	 * holding the given object.
	 * 
	 * @param type
	 *            the type
	 * @param data
	 *            the serializable object to save.
	 * @return a new child element or null if data is null.
	 */
	public Memento createChild(String type, Object data)
			throws IllegalArgumentException {
		// The whole value is checked before the child is made, so unsupported input throws without
		// leaving a partial child behind.
		Memento m = null;
		if (data != null) {
			checkSupported(data, false);
			m = createChild(type);
			m.setObject(data, false);
		}
		return m;
	}

	/**
	 * Compares exact classes only, except that any Calendar subclass is simple.
	 */
	private static boolean isSimple(Class<?> clazz) {
		return (clazz == Integer.class || clazz == Boolean.class
				|| clazz == Long.class || clazz == Character.class
				|| clazz == Byte.class || clazz == Short.class
				|| clazz == Float.class || clazz == Double.class
				|| clazz == String.class || clazz == Date.class || Calendar.class.isAssignableFrom(clazz));
	}

	/**
	 * Returns the boolean value of the element with the given key.
	 * 
	 * @param key
	 *            the key
	 * @param defValue
	 *            default value of the attribute
	 * @return the boolean value of the given attribute
	 */
	public abstract boolean getBoolean(String key, boolean defValue);

	/**
	 * Returns a child with the given type.
	 * 
	 * @param type
	 *            the type
	 * @return a child element or <code>null</code> if none
	 */
	public abstract Memento getChild(String type);

	/**
	 * A missing child, missing text or unparsable text all give defValue.
	 */
	public int getChild(String type, int defValue) {
		Memento m = getChild(type);
		if (m != null) {
			String data = m.getText();
			if (data != null) {
				try {
					return Integer.parseInt(data);
				} catch (Exception e) {
				}
			}
		}
		return defValue;
	}

	/**
	 * A missing child, missing text or unparsable text all give defValue.
	 */
	public long getChild(String type, long defValue) {
		Memento m = getChild(type);
		if (m != null) {
			String data = m.getText();
			if (data != null) {
				try {
					return Long.parseLong(data);
				} catch (Exception e) {
				}
			}
		}
		return defValue;
	}

	/**
	 * Returns an object which implements that data of this Memento.
	 * <p>
	 * Returns an instance of a serializable object, rehydrated with the state
	 * found in this Memento. The following types are supported:
	 * <ul>
	 * <li><code>Integer</code></li>
	 * <li><code>Boolean</code></li>
	 * <li><code>Long</code></li>
	 * <li><code>Character</code></li>
	 * <li><code>Byte</code></li>
	 * <li><code>Short</code></li>
	 * <li><code>Float</code></li>
	 * <li><code>Double</code></li>
	 * <li><code>String</code></li>
	 * <li><code>Date</code></li>
	 * <li><code>Calendar</code></li>
	 * </ul>
	 * </p>
	 * 
	 * @return The serializable object extracted from the Memento or null if
	 *         Memento does not represent a supported data type
	 * @exception IllegalArgumentException
	 *                When the Memento is malformed.
	 * @exception UnsupportedOperationException
	 *                When the Memento holds an array or a list.
	 */
	public Object getObject() throws IllegalArgumentException {
		// The type attribute is required; without it this throws IllegalArgumentException.
		String text = getText();
		String type = getString(TYPE_ATTR);
		if (type == null) {
			throw new IllegalArgumentException();
		}
		boolean isArray = false;
		// Array types are written as the component name plus "[]". p > 0 requires a name before
		// the brackets.
		int p = type.lastIndexOf("[]");
		if (p > 0) {
			type = type.substring(0, p);
			isArray = true;
		} else if (getString(LENGTH_ATTR) != null) // an array may also be marked by its length only
		{
			isArray = true;
		}

		Class<?> clazz;
		try {
			// The class is resolved before the array check, so an unknown type always gives
			// IllegalArgumentException.
			clazz = Class.forName(type);
		} catch (Exception e) {
			throw new IllegalArgumentException();
		}

		// Arrays and lists can be written but are never read back.
		if (isArray) {
			throw new UnsupportedOperationException();
		}

		// getSimple returns null for unlisted classes. For Vector and ArrayList this throws; any
		// other type returns null.
		Object obj = getSimple(clazz, text);
		if (obj == null) {
			if (clazz == Vector.class) {
				throw new UnsupportedOperationException();
			} else if (clazz == ArrayList.class) {
				throw new UnsupportedOperationException();
			}
		}

		return obj;
	}

	/**
	 * The text must match the form setObject writes. Parse failures become
	 * IllegalArgumentException, including empty text for Character, which reads only the first
	 * char.
	 */
	private static Object getSimple(Class<?> clazz, String text) {
		Object obj = null;
		try {

			if (clazz == Integer.class) {
				obj = new Integer(text);
			} else if (clazz == Boolean.class) {
				obj = new Boolean(text);
			} else if (clazz == Long.class) {
				obj = new Long(text);
			} else if (clazz == Character.class) {
				obj = new Character(text.charAt(0));
			} else if (clazz == Byte.class) {
				obj = new Byte(text);
			} else if (clazz == Short.class) {
				obj = new Short(text);
			} else if (clazz == Float.class) {
				obj = new Float(text);
			} else if (clazz == Double.class) {
				obj = new Double(text);
			} else if (clazz == String.class) {
				obj = text;
			} else if (clazz == Date.class) {
				// setObject writes dates as milliseconds. Text that starts with a letter is parsed
				// with the Date.toString pattern instead.
				if (Character.isLetter(text.trim().charAt(0))) {
					synchronized (DATE_FORMAT) {
						obj = DATE_FORMAT.parse(text);
					}
				} else {
					obj = new Date(Long.parseLong(text));
				}
			} else if (Calendar.class.isAssignableFrom(clazz)) {
				// Gives the stored instant in the default calendar and time zone.
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(Long.parseLong(text));
				obj = c;
			}
			return obj;
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * enumeration is true for list and array elements, so nested collections or arrays are never
	 * written.
	 */
	private void setObject(Object obj, boolean enumeration) {
		Class<?> clazz = obj.getClass();
		// Calendar is matched with instanceof, so subclasses are written; Date must be the exact
		// class.
		if (obj instanceof Calendar) {
			Calendar c = (Calendar) obj;
			this.setString(TYPE_ATTR, clazz.getName());
			this.setText(String.valueOf(c.getTimeInMillis()));
		} else if (clazz == Date.class) {
			Date d = (Date) obj;
			this.setString(TYPE_ATTR, clazz.getName());
			this.setText(String.valueOf(d.getTime()));
		}

		else if (isSimple(clazz)) {
			this.setString(TYPE_ATTR, clazz.getName());
			this.setText(obj.toString());
		} else if (!enumeration) {
			// Only exact Vector or ArrayList. Each element becomes an "item" child with its own
			// type attribute.
			if (clazz == Vector.class || ArrayList.class == clazz) {
				AbstractList<?> values = (AbstractList<?>) obj;
				this.setString(TYPE_ATTR, clazz.getName());
				for (Object value : values) {
					createChild(ITEM_TAG).setObject(value, true);
				}
			} else if (clazz.isArray()) {
				Class<?> cc = clazz.getComponentType();
				// For primitive components Array.get boxes each element, so every item is typed as
				// its wrapper, while the parent type reads e.g. "int[]". Other component types are
				// rejected earlier by checkSupported.
				if (isSimple(cc) || cc.isPrimitive()) {
					int sz = java.lang.reflect.Array.getLength(obj);
					this.setString(TYPE_ATTR, cc.getName() + "[]");
					for (int i = 0; i < sz; i++) {
						createChild(ITEM_TAG).setObject(java.lang.reflect.Array.get(obj, i), true);
					}
				}
			}
		}
	}

	/**
	 * Mirrors setObject. The top level may be simple, an exact Vector or ArrayList, or an array
	 * with simple or primitive components. Elements must be simple and non-null, otherwise this
	 * throws IllegalArgumentException.
	 */
	private void checkSupported(Object obj, boolean enumeration) {
		if (obj == null)
			throw new IllegalArgumentException();
		Class<?> clazz = obj.getClass();
		if (!isSimple(clazz)) {
			if (enumeration)
				throw new IllegalArgumentException();
			if (clazz == Vector.class || ArrayList.class == clazz) {
				AbstractList<?> vals = (AbstractList<?>) obj;
				for (Object val : vals) {
					checkSupported(val, true);
				}
			} else if (clazz.isArray()) {
				Class<?> cc = clazz.getComponentType();
				if (isSimple(cc) || cc.isPrimitive()) {
					int sz = java.lang.reflect.Array.getLength(obj);
					for (int i = 0; i < sz; i++) {
						checkSupported(java.lang.reflect.Array.get(obj, i),
								true);
					}
				} else
					throw new IllegalArgumentException();
			} else
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns the text of the child with the given type.
	 * 
	 * @param type
	 *            the type
	 * @param defValue
	 *            value returned if the child or its text is missing
	 * @return the text of the given child
	 */
	public String getChild(String type, String defValue) {
		// A missing child or missing text gives defValue; empty text is returned as it is.
		Memento m = getChild(type);
		if (m != null) {
			String data = m.getText();
			if (data != null) {
				return data;
			}
		}
		return defValue;
	}

	/**
	 * Returns the children of this element.
	 * 
	 * @return an array of children elements
	 */
	public abstract Memento[] getChildren();

	/**
	 * Returns the children of this element with the given type id.
	 * 
	 * @param type
	 *            the type, Memento custom data
	 * @return an array of children elements
	 */
	public abstract Memento[] getChildren(String type);

	/**
	 * Returns the double value of the element with the given key.
	 * 
	 * @param key
	 *            the attribute key
	 * @param defvalue
	 *            default value of the attribute
	 * @return the value of the given attribute as a double
	 */
	public abstract double getDouble(String key, double defvalue);

	/**
	 * Returns the floating point value of the element with the given key.
	 * 
	 * @param key
	 *            the attribute key
	 * @param defvalue
	 *            default value of the attribute
	 * @return the value of the given attribute as a float
	 */
	public abstract float getFloat(String key, float defvalue);

	/**
	 * Returns the integer value of the element with the given key.
	 * 
	 * @param key
	 *            the attribute key
	 * @param defvalue
	 *            default value of the attribute
	 * @return the value of the given attribute as an integer
	 */
	public abstract int getInt(String key, int defvalue);

	/**
	 * Returns the long value of the element with the given key.
	 * 
	 * @param key
	 *            the attribute key
	 * @param defvalue
	 *            default value of the attribute
	 * @return the value of the given attribute as a long
	 */
	public abstract long getLong(String key, long defvalue);

	/**
	 * Returns the name of this element.
	 * 
	 * @return the name
	 */
	public abstract String getName();

	/**
	 * Returns the string value of the element with the given key.
	 * 
	 * @param key
	 *            the key
	 * @return the value of the given attribute or <code>null</code> if not
	 *         found
	 */
	public abstract String getString(String key);

	/**
	 * Returns the string value of the element with the given key.
	 * 
	 * @param key
	 *            the key
	 * @param defValue
	 *            default value of the attribute
	 * @return the string value of the given attribute if it exist, else
	 *         defValue
	 */
	public abstract String getString(String key, String defValue);

	/**
	 * Returns the text string for this element.
	 * 
	 * @return the text string or <code>null</code> if none
	 */
	public abstract String getText();

	/**
	 * Sets the value of the given key to the given value.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the boolean value
	 */
	public abstract void setBoolean(String key, boolean value);

	/**
	 * Sets the value of the given key to the given value.
	 * 
	 * @param key
	 *            the attribute key
	 * @param value
	 *            the double value
	 */
	public abstract void setDouble(String key, double value);

	/**
	 * Sets the value of the given key to the given value.
	 * 
	 * @param key
	 *            the attribute key
	 * @param f
	 *            the float value
	 */
	public abstract void setFloat(String key, float f);

	/**
	 * Sets the value of the given key to the given value.
	 * 
	 * @param key
	 *            the attribute key
	 * @param value
	 *            the integer value
	 */
	public abstract void setInt(String key, int value);

	/**
	 * Sets the value of the given key to the given value.
	 * 
	 * @param key
	 *            the attribute key
	 * @param value
	 *            the long value
	 */
	public abstract void setLong(String key, long value);

	/**
	 * Sets the value of the given key to the given value.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public abstract void setString(String key, String value);

	/**
	 * Sets the text string for this element.
	 * 
	 * @param text
	 *            the text string
	 */
	public abstract void setText(String text);

	/**
	 * Sets the comment for this element.
	 * 
	 * @param text
	 *            the comment
	 */
	public abstract void setComment(String text);
}
