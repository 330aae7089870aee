package de.dranorel.accessors;

/** Interface to a cache of FHIR resource accessors. */
public interface IAccessorCache {

  /**
   * Returns the accessor cached for the passed FHIR resource or DataType.
   * @param modelObject a FHIR resource or DataType
   * @return the cached accessor
   */
  IAccessor getAccessor(Object modelObject);

  /**
   * Returns the accessor cached for the passed FHIR resource or DataType.
   * @param <T> the type of the accessor to be returned
   * @param modelObject a FHIR resource or DataType
   * @param accessorType the type of the accessor to be returned
   * @return the cached accessor
   */
  <T extends IAccessor> T getAccessor(Object modelObject, Class<T> accessorType);

}
