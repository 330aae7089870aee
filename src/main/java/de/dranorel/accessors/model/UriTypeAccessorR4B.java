/*
 * Adapts an R4B UriType to the URI accessor as a String primitive. The superclass receives cache
 * and value, while the field holds the same object typed as UriType.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import lombok.EqualsAndHashCode;

import org.hl7.fhir.r4b.model.UriType;

@EqualsAndHashCode(callSuper = true)
public class UriTypeAccessorR4B extends PrimitiveTypeAccessorR4B<String>
		implements IUriTypeAccessor
{
	private final UriType primitiveType;

	public UriTypeAccessorR4B(final IAccessorCache cache, final UriType type)
	{
		super(cache, type);
		this.primitiveType = type;
	}
}
