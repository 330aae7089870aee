package de.dranorel.accessors.model;

import java.util.Optional;

/**
 * Returns the data contained within the corresponding FHIR Resource.
 * <p>
 * This interface marks any FHIR element definition binding component.
 */
public interface IElementDefinitionBindingComponentAccessor extends IElementAccessor {

    /**
     * If true, then conformant resource or profile must be using a code from the value set referenced. If false, then the binding
     * is advisory.
     *
     * @return The {@code isRequired} field of the {@code BindingComponent} resource.
     */
    @Deprecated
    Optional<Boolean> isRequired();

    /**
     * The degree of conformance expected for the codes used with this binding.
     *
     * @return The {@code strength} field of the {@code BindingComponent} resource.
     */
    Optional<BindingStrength> getStrength();

    /**
     * Referenced value set or value set url.
     *
     * @return The {@code valueSet} field of the {@code BindingComponent} resource.
     */
    Optional<String> getValueSet();

}
