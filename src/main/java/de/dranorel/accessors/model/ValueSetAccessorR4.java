/*
 * Presents an R4 ValueSet through the version-neutral value set accessor. Name, URL and
 * description come back as Optionals. The compose section is wrapped by an accessor taken from the
 * shared cache, and the metadata superclass receives the same ValueSet.
 */
package de.dranorel.accessors.model;

import de.dranorel.accessors.IAccessorCache;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r4.model.ValueSet;

@EqualsAndHashCode(callSuper = true)
public final class ValueSetAccessorR4 extends MetadataResourceAccessorR4 implements IValueSetAccessor
{
	@Getter(AccessLevel.PRIVATE)
	private final ValueSet valueSet;

	public ValueSetAccessorR4(final IAccessorCache cache, final ValueSet valueSet)
	{
		super(cache, valueSet);
		this.valueSet = valueSet;
	}

	@Override
	public Optional<String> getName()
	{
		// Optional.of rejects null, so it is reached only after hasName reports a value; otherwise
		// the result is empty. The URL and description getters follow this same pattern.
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
		// Without a compose section the result is empty and the cache is never asked.
		if (this.valueSet.hasCompose())
			return Optional.of(this.getCache().getAccessor(this.valueSet.getCompose(), IValueSetComposeComponentAccessor.class));

		return Optional.empty();
	}
}
