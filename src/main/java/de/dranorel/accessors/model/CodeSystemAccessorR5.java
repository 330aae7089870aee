/*
 * Gives R5 CodeSystem resources the same version-neutral view as the R4 and R4B wrappers, so
 * callers can read metadata and concepts without knowing the FHIR release. Scalar elements become
 * Optional values, and the concept list is converted one by one into cached accessors via the base
 * accessor's cache.
 */
package de.dranorel.accessors.model;

import com.google.common.collect.ImmutableList;

import de.dranorel.accessors.IAccessorCache;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.hl7.fhir.r5.model.CodeSystem;

@EqualsAndHashCode(callSuper = true)
public final class CodeSystemAccessorR5 extends CanonicalResourceAccessorR5 implements ICodeSystemAccessor {
  /**
   * This keeps the concrete R5 type of the object given to super, so R5-only getters are available
   * directly. The private getter is generated but unused here.
   */
  @Getter(AccessLevel.PRIVATE)
  private final CodeSystem codeSystem;

  /**
   * Instantiate a new CodeSystem wrapper.
   *
   * @param cache to use, not null
   * @param codeSystem to wrap
   */
  public CodeSystemAccessorR5(IAccessorCache cache, CodeSystem codeSystem) {
    super(cache, codeSystem);
    this.codeSystem = codeSystem;
  }

  @Override
  public Optional<String> getName() {
    if (codeSystem.hasName()) {
      return Optional.of(codeSystem.getName());
    }
    return Optional.empty();
  }

  @Override
  public Optional<String> getUrl() {
    if (codeSystem.hasUrl()) {
      return Optional.of(codeSystem.getUrl());
    }
    return Optional.empty();
  }

  @Override
  public Optional<String> getDescription() {
    if (codeSystem.hasDescription()) {
      return Optional.of(codeSystem.getDescription());
    }
    return Optional.empty();
  }

  @Override
  public ImmutableList<IConceptDefinitionComponentAccessor> getConcept() {
    // A fresh immutable list is built on each call, so later changes to the wrapped resource
    // appear on the next call. An empty concept list yields an empty list.
    return codeSystem.getConcept().stream()
        .map(component -> getCache().getAccessor(component, IConceptDefinitionComponentAccessor.class))
        .collect(ImmutableList.toImmutableList());
  }
}
