package de.dranorel.accessors;

/** Exception to be thrown if a model object or value has a type that an accessor cannot handle. */
public class UnsupportedTypeException extends RuntimeException {

  private UnsupportedTypeException(String message) {
    super(message);
  }

  /**
   * @param modelObject the object for which no accessor exists
   * @return the exception naming the type of the object
   */
  public static UnsupportedTypeException forObjectType(Object modelObject) {
    return new UnsupportedTypeException(String.format("No accessor available for objects of type %s", typeName(modelObject)));
  }

  /**
   * @param value the value that cannot be converted to a string
   * @return the exception naming the type of the value
   */
  public static UnsupportedTypeException forStringConversion(Object value) {
    return new UnsupportedTypeException(String.format("Values of type %s cannot be converted to a string", typeName(value)));
  }

  private static String typeName(Object object) {
    return object == null ? "null" : object.getClass().getCanonicalName();
  }
}
