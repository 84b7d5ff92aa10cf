package com.garvozo.ignition.common;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.internal.LazilyParsedNumber;

import java.util.Date;
import java.util.Objects;

/**
 * A basic type representation, modeled on JSON value types, for places where
 * simple typing is desired.
 *
 * @see TypeUtilities
 */
public enum JSType {
	Number(true),
	String(true),
	Boolean(true),
	Null(true),
	Object(false),
	Array(false);

	private final boolean primitive;

	private JSType(boolean primitive) {
		this.primitive = primitive;
	}

	/**
	 * Can this instance <i>only</i> be represented as a JSON primitive?
	 *
	 * @return true if primitive, false otherwise.
	 */
	public boolean isPrimitive() {
		return primitive;
	}

	/**
	 * Get the simple JSType of an abtract JSON element.
	 *
	 * @param e the element to resolve
	 * @return the JSType of this element
	 */
	public static JSType ofElement(JsonElement e) {
		Objects.requireNonNull(e, "Cannot compute type of null element");

		if (e.isJsonNull()) {
			return Null;
		} else if (e.isJsonPrimitive()) {
			JsonPrimitive prim = e.getAsJsonPrimitive();

			// Let's find out the underlying value type
			if (prim.isNumber()) {
				return Number;
			} else if (prim.isBoolean()) {
				return Boolean;
			} else if (prim.isString()) {
				return String;
			} else {
				throw new IllegalArgumentException("Unknown primitive type: " + e);
			}
		} else if (e.isJsonArray()) {
			return Array;
		} else if (e.isJsonObject()) {
			return Object;
		} else {
			throw new IllegalArgumentException("Unknown JSON type: " + e);
		}
	}

	/**
	 * Get the abstract JSType of a java object
	 *
	 * @param object the object to evaluate
	 * @return the JSType representation of the given object
	 */
	public static JSType ofObject(java.lang.Object object) {
		if (object == null) {
			return Null;
		}

		return ofClass(object.getClass());
	}

	/**
	 * Get the abstract JSType for the given class
	 *
	 * @param clazz the class to evaluate
	 * @return the JSType representation of the given class
	 */
	public static JSType ofClass(Class<?> clazz) {
		if (TypeUtilities.isBoolean(clazz)) {
			return Boolean;
		} else if (TypeUtilities.isNumber(clazz)) {
			return Number;
		} else if (clazz == String.class) {
			return String;
		} else {
			throw new IllegalArgumentException("Unknown type");
		}
	}

	/**
	 * Convert the given Java object to an correct primitive JSON element of this type.
	 *
	 * @param value the object to encode as JSON
	 * @return a primitive JSON element representing this object
	 */
	public JsonElement toJsonPrimitive(java.lang.Object value) {
		switch (this) {
			case Null:
				return JsonNull.INSTANCE;
			case String:
				return new JsonPrimitive(TypeUtilities.toString(value));
			case Number:
				// Dates are written as epoch milliseconds, which lets date columns round-trip as
				// Number.
				if (value instanceof Date) {
					return new JsonPrimitive(((Date) value).getTime());
				}
				return new JsonPrimitive(TypeUtilities.toNumber(value));
			case Boolean:
				return new JsonPrimitive(TypeUtilities.toBool(value));
			default:
				// This is an array or object and not a primitive
				throw new IllegalArgumentException("Not a primitive type.");
		}
	}

	/**
	 * Get the given JSON element value as a number. Lazily parsed numbers become a double if they
	 * contain a decimal point or a negative exponent and a long otherwise.
	 *
	 * @param element the primitive element holding a number
	 * @return the numeric value
	 */
	public static Number getAsNumber(JsonPrimitive element) {
		Number value = element.getAsNumber();
		if (value instanceof LazilyParsedNumber) {
			// The decision rests on the literal text, so "1e5" has no dot and is read as a long.
			String text = value.toString();
			if (text.contains(".") || text.contains("e-") || text.contains("E-")) {
				value = value.doubleValue();
			} else {
				// Integral values are always returned as long, even when they would fit into an int.
				value = value.longValue();
			}
		}
		return value;
	}

	public static java.lang.Object toJava(JsonPrimitive element) {
		if (element.isNumber()) {
			return getAsNumber(element);
		} else if (element.isBoolean()) {
			return element.getAsBoolean();
		} else {
			return element.getAsString();
		}
	}
}
