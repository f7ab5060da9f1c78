package org.midaza.core;

import java.lang.reflect.Constructor;

import org.midaza.Log;

public class Factory {
  /**
   * Loads compType through cl and calls its public constructor whose parameter types are exactly
   * ctypes. Failures are reported through log, and result stays null if no instance is created.
   */
  public static Object newInstance(ClassLoader cl, 
                                   String compType, 
                                   Object[] args,
                                   Class[] ctypes,
                                   Class<?> baseClass, Log log) {
    // all validation, error handling, and constructor signature complexity kept here.
    Object result = null;
    try {
      Class<?> compClass = cl.loadClass(compType);
      // The type must be usable as baseClass, the interface or class the caller will cast the result to.
      if (!baseClass.isAssignableFrom(compClass)) {
        log.error("Factory: type " + compType + " can't be used as " + baseClass.getName());
      }
      try {
        Constructor<?> constructor = compClass.getConstructor(ctypes);
        try {
          result = constructor.newInstance(args);
        } catch (Exception e) { // instantiation
          log.errorEx("Factory: unable to create instance of " + compType, e);
        }
      } catch (NoSuchMethodException e ) {
        log.errorEx("Factory: incorrect constructor signature for " + compType, e);
      }
    } catch (ClassNotFoundException e) {
      log.error("Factory: class " + compType + " not found");
    }
    return result;
  }
}
