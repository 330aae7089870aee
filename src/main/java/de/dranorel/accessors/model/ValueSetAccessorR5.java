/*
 * Presents an R5 ValueSet through the version-neutral value set accessor, with the metadata
 * superclass holding the same resource. Name, URL and description come back as Optionals. The
 * compose section is wrapped by an accessor obtained from the shared cache.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r5.model.ValueSet;

@EqualsAndHashCode(callSuper = true)
public final class ValueSetAccessorR5 extends MetadataResourceAccessorR5 implements IValueSetAccessor
{
	@Getter(AccessLevel.PRIVATE)
	private final ValueSet valueSet;

	public ValueSetAccessorR5(final IAccessorCache cache, final ValueSet valueSet)
	{
		super(cache, valueSet);
		this.valueSet = valueSet;
	}

	@Override
	public Optional<String> getName()
	{
		// Optional.of is called only after hasName confirms a value, since it throws on null; an
		// absent name yields Optional.empty(). The URL and description getters work identically.
		if (this.valueSet.hasName())
			return Optional.of(this.valueSet.getName());

		return Optional.empty();
	}

	@Override
	public Optional<String> getUrl()
	{
		if (this.valueSet.hasUrl())
			return Optional.of(this.valueSet.getUrl());

		return Optional.empty();
	}

	@Override
	public Optional<String> getDescription()
	{
		if (this.valueSet.hasDescription())
			return Optional.of(this.valueSet.getDescription());

		return Optional.empty();
	}

	@Override
	public Optional<IValueSetComposeComponentAccessor> getCompose()
	{
		// An absent compose section gives Optional.empty() without touching the cache.
		if (this.valueSet.hasCompose())
			return Optional.of(this.getCache().getAccessor(this.valueSet.getCompose(), IValueSetComposeComponentAccessor.class));

		return Optional.empty();
	}
}
