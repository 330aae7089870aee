/*
 * Adapts an R4 UriType to the URI accessor as a String primitive. The superclass gets the cache
 * and value, and the field keeps that object typed as UriType.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import lombok.EqualsAndHashCode;

import org.hl7.fhir.r4.model.UriType;

@EqualsAndHashCode(callSuper = true)
public class UriTypeAccessorR4 extends PrimitiveTypeAccessorR4<String>
		implements IUriTypeAccessor
{
	private final UriType uriType;

	public UriTypeAccessorR4(final IAccessorCache cache, final UriType type)
	{
		super(cache, type);
		this.uriType = type;
	}
}
