/*
 * Wraps the compose section of an R4B ValueSet. It turns every include and exclude entry into a
 * concept-set accessor requested from the shared cache, and returns them as immutable lists in
 * their original order.
 */
package de.dranorel.accessors.model;

import static com.google.common.collect.ImmutableList.toImmutableList;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.IAccessorCache;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r4b.model.ValueSet;

@EqualsAndHashCode(callSuper = true)
public final class ValueSetComposeComponentAccessorR4B extends BackboneElementAccessorR4B
		implements IValueSetComposeComponentAccessor
{
	@Getter(AccessLevel.PRIVATE)
	private final ValueSet.ValueSetComposeComponent composeComponent;

	public ValueSetComposeComponentAccessorR4B(final IAccessorCache cache,
	                                           final ValueSet.ValueSetComposeComponent composeComponent)
	{
		super(cache, composeComponent);
		this.composeComponent = composeComponent;
	}

	@Override
	public ImmutableList<IConceptSetComponentAccessor> getInclude()
	{
		// The include list is streamed without a has-check, so an empty list simply produces an
		// empty ImmutableList. Any null returned by the cache would make toImmutableList throw.
		return this.composeComponent.getInclude().stream()
				.map(include -> this.getCache().getAccessor(include, IConceptSetComponentAccessor.class))
				.collect(toImmutableList());
	}

	@Override
	public ImmutableList<IConceptSetComponentAccessor> getExclude()
	{
		// Same mapping as getInclude, applied to the exclude entries, so three excludes give three
		// accessors in order.
		return this.composeComponent.getExclude().stream()
				.map(exclude -> this.getCache().getAccessor(exclude, IConceptSetComponentAccessor.class))
				.collect(toImmutableList());
	}
}
