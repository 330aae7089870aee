/*
 * Contract for walking one FHIR resource and handing each dependency it references to the given
 * collector, which may fail with DependencyException.
 */
package de.dranorel.accessors.dependencies;

import de.dranorel.fhir.dependencies.DependencyException;
import de.dranorel.fhir.dependencies.IDependencyCollector;

import org.hl7.fhir.instance.model.api.IBaseResource;

public interface IDependencyResourceVisitor {
    
    void visit(IBaseResource resource, IDependencyCollector collector) throws DependencyException;
    
}
