/*
 * Adapts an R5 UriType to the URI accessor as a String primitive. The superclass gets the cache
 * and value, and the field stores that same object as UriType.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import lombok.EqualsAndHashCode;

import org.hl7.fhir.r5.model.UriType;

@EqualsAndHashCode(callSuper = true)
public class UriTypeAccessorR5 extends PrimitiveTypeAccessorR5<String>
		implements IUriTypeAccessor
{
	private final UriType uriType;

	public UriTypeAccessorR5(final IAccessorCache cache, final UriType type)
	{
		super(cache, type);
		this.uriType = type;
	}
}
