/*
 * Wraps the differential component of an R5 StructureDefinition so callers read its element
 * definitions as IElementDefinitionAccessor objects. The component is shared with the
 * BackboneElementAccessorR5 superclass. getElement maps each element through the cache returned by
 * getCache().
 */
package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.IAccessorCache;

import lombok.EqualsAndHashCode;

import org.hl7.fhir.r5.model.StructureDefinition;

@EqualsAndHashCode(callSuper = true)
public final class StructureDefinitionDifferentialComponentAccessorR5 extends BackboneElementAccessorR5
		implements IStructureDefinitionDifferentialComponentAccessor {

	private final StructureDefinition.StructureDefinitionDifferentialComponent differentialComponent;

	public StructureDefinitionDifferentialComponentAccessorR5(IAccessorCache cache,
			StructureDefinition.StructureDefinitionDifferentialComponent differentialComponent) {
		super(cache, differentialComponent);
		this.differentialComponent = differentialComponent;
	}

	@Override
	public ImmutableList<IElementDefinitionAccessor> getElement() {
		// The hasElement guard makes an element-free differential return an empty list. Otherwise
		// the accessors keep the component's element order.
		if (differentialComponent.hasElement()) {
			return differentialComponent.getElement().stream()
					.map(element -> getCache().getAccessor(element, IElementDefinitionAccessor.class))
					.collect(ImmutableList.toImmutableList());
		}
		return ImmutableList.of();
	}

}
