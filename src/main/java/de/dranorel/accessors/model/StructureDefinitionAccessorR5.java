/*
 * Exposes an R5 StructureDefinition through the version-neutral IStructureDefinitionAccessor
 * interface, on top of CanonicalResourceAccessorR5. Simple string fields are read only after their
 * has* check, so an absent field becomes an empty Optional. Snapshot, differential and each
 * extension are passed to the IAccessorCache from getCache() with the accessor interface they
 * should appear as. Callers therefore work with accessors instead of R5 model objects. The R5 and
 * R4/R4B variants differ only in imported types and superclass.
 */
package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.IAccessorCache;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r5.model.StructureDefinition;

@EqualsAndHashCode(callSuper = true)
@Getter(AccessLevel.PRIVATE)
public final class StructureDefinitionAccessorR5 extends CanonicalResourceAccessorR5
		implements IStructureDefinitionAccessor {

	/**
	 * This is the object also given to the superclass, stored with its R5 StructureDefinition type
	 * so the methods below can call its specific accessors.
	 */
	private final StructureDefinition structureDefinition;

	public StructureDefinitionAccessorR5(IAccessorCache cache, StructureDefinition structureDefinition) {
		super(cache, structureDefinition);
		this.structureDefinition = structureDefinition;
	}

	@Override
	public Optional<String> getName() {
		// The hasName check comes before getName because Optional.of would throw on a null value.
		// The remaining string getters repeat this guard for their own fields.
		if (structureDefinition.hasName()) {
			return Optional.of(structureDefinition.getName());
		}
		return Optional.empty();
	}

	@Override
	public Optional<String> getUrl() {
		if (structureDefinition.hasUrl()) {
			return Optional.of(structureDefinition.getUrl());
		}
		return Optional.empty();
	}

	@Override
	public Optional<String> getDescription() {
		if (structureDefinition.hasDescription()) {
			return Optional.of(structureDefinition.getDescription());
		}
		return Optional.empty();
	}

	@Override
	public Optional<String> getType() {
		if (structureDefinition.hasType()) {
			return Optional.of(structureDefinition.getType());
		}
		return Optional.empty();
	}

	@Override
	public Optional<String> getBaseDefinition() {
		if (structureDefinition.hasBaseDefinition()) {
			return Optional.of(structureDefinition.getBaseDefinition());
		}
		return Optional.empty();
	}

	@Override
	public Optional<IStructureDefinitionSnapshotComponentAccessor> getSnapshot() {
		if (structureDefinition.hasSnapshot()) {
			// The cache wraps the snapshot as an IStructureDefinitionSnapshotComponentAccessor.
			// When no snapshot is present, Optional.empty() is returned instead of an accessor.
			return Optional.of(getCache().getAccessor(structureDefinition.getSnapshot(),
					IStructureDefinitionSnapshotComponentAccessor.class));
		}
		return Optional.empty();
	}

	@Override
	public Optional<IStructureDefinitionDifferentialComponentAccessor> getDifferential() {
		if (structureDefinition.hasDifferential()) {
			return Optional.of(getCache().getAccessor(structureDefinition.getDifferential(),
					IStructureDefinitionDifferentialComponentAccessor.class));
		}
		return Optional.empty();
	}

	@Override
	public ImmutableList<IExtensionAccessor> getExtensions() {
		// The extensions are mapped in order through the cache to IExtensionAccessor. An
		// extension-free resource gives an empty ImmutableList.
		return structureDefinition.getExtension().stream()
				.map(component -> getCache().getAccessor(component, IExtensionAccessor.class))
				.collect(ImmutableList.toImmutableList());
	}

	@Override
	public ImmutableList<IExtensionAccessor> getModifierExtensions() {
		return structureDefinition.getModifierExtension().stream()
				.map(component -> getCache().getAccessor(component, IExtensionAccessor.class))
				.collect(ImmutableList.toImmutableList());
	}

}
