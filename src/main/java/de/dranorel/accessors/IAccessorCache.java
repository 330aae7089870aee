package de.dranorel.accessors;

/** Interface to a cache of FHIR resource accessors. */
public interface IAccessorCache {

  /**
   * Returns the accessor cached for the passed FHIR resource or DataType.
   * @param type a FHIR resource or DataType
   * @return the cached accessor
   */
  IAccessor getAccessor(Object type);

  /**
   * Returns the accessor cached for the passed FHIR resource or DataType.
   * @param <T> the type of the accessor to be returned
   * @param type a FHIR resource or DataType
   * @param accessorType the type of the accessor to be returned
   * @return the cached accessor
   */
  <T extends IAccessor> T getAccessor(Object type, Class<T> accessorType);

}
