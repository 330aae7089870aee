package de.dranorel.generator.valueset;

import java.util.Optional;

import lombok.Builder;
import lombok.Value;
import lombok.extern.slf4j.XSlf4j;

/**
 * Represents a constant to be defined in the generated code.
 */
@Value
@Builder(setterPrefix = "with")
@XSlf4j
public class EnumConstant {

  /**
   * The constant name.
   */
  String constantName;

  /**
   * The code of the concept.
   */
  String code;

  /**
   * The CodeSystem URL. It must be non-null, because equalsOnSystemAndCode calls equals on it.
   */
  String system;

  /**
   * Defaults to empty so builders that omit the display still produce a non-null Optional.
   */
  @Builder.Default
  Optional<String> display = Optional.empty();

  /***
   * Checks if two EnumConstants refer to the same code in the same code system.
   * Therefore EnumConstants related to different code systems will never be equal, even if they
   * have the same code. Will log a warning, if the EnumConstants have the same system and code but
   * not the same display or constant name.
   *
   * @param other the given EnumConstant, to be compared with
   * @return whether both constants have the same system and code
   */
  public boolean equalsOnSystemAndCode(EnumConstant other) {
    boolean equalOnSystemAndCode = system.equals(other.system) && code.equals(other.code);
    // A mismatch in display or name only logs a warning and does not change the result.
    if (equalOnSystemAndCode && (!display.equals(other.display) || !constantName.equals(
        other.constantName))) {
      log.warn("EnumConstant {} and EnumConstant {} equal in system and code but differ in display or constantName", this, other);
    }
    return equalOnSystemAndCode;
  }


}
