package de.dranorel.accessors;

/** An accessor interface that can be used to query a resource in a version-independent way. */
public interface IAccessor {
  // marker interface
}
