/*
 * Exposes the snapshot of an R4B StructureDefinition through the version-neutral snapshot
 * interface. It maps every element definition to an accessor supplied by the cache passed up to
 * the superclass.
 */
package de.dranorel.accessors.model;

import static com.google.common.collect.ImmutableList.toImmutableList;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.IAccessorCache;

import lombok.EqualsAndHashCode;

import org.hl7.fhir.r4b.model.StructureDefinition;

@EqualsAndHashCode(callSuper = true)
public final class StructureDefinitionSnapshotComponentAccessorR4B extends BackboneElementAccessorR4B
		implements IStructureDefinitionSnapshotComponentAccessor
{
	private final StructureDefinition.StructureDefinitionSnapshotComponent snapshotComponent;

	public StructureDefinitionSnapshotComponentAccessorR4B(final IAccessorCache cache,
	                                                       final StructureDefinition.StructureDefinitionSnapshotComponent snapshotComponent)
	{
		super(cache, snapshotComponent);
		this.snapshotComponent = snapshotComponent;
	}

	@Override
	public ImmutableList<IElementDefinitionAccessor> getElement()
	{
		// The hasElement check sends an element-less snapshot straight to ImmutableList.of().
		// Otherwise order is preserved, so two definitions yield two accessors. ImmutableList
		// refuses null, so a null accessor fails at collect.
		if (this.snapshotComponent.hasElement())
			return this.snapshotComponent.getElement().stream()
					.map(element -> this.getCache().getAccessor(element, IElementDefinitionAccessor.class))
					.collect(toImmutableList());

		return ImmutableList.of();
	}
}
