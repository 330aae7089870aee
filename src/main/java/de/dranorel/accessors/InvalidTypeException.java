package de.dranorel.accessors;

/** Exception to be thrown if the accessor of a model object is not of the requested type. */
public class InvalidTypeException extends RuntimeException {

  /**
   * @param modelObject the object whose accessor was requested
   * @param accessorType the accessor type that was requested
   */
  public InvalidTypeException(Object modelObject, Class<?> accessorType) {
    super(String.format("The accessor of an object of type %s is not a %s",
        modelObject.getClass().getCanonicalName(), accessorType.getCanonicalName()));
  }
}
