/*
 * Lombok value type built through withX builder methods, holding a datatype, its text, a setter
 * name and a literal flag.
 */
package de.dranorel.accessors.model;

import lombok.Builder;
import lombok.Value;

@Value
@Builder(setterPrefix = "with")
public class StringifiedValue {

	PrimitiveDatatype datatype;
	String value;
	String setterMethod;
	boolean literal;

	@Override
	public String toString() {
		// The printed form leaves out setterMethod and literal.
		return "StringifiedValue [datatype=" + datatype + ", value=" + value + "]";
	}
}
