package org.midaza;

/**
 * A service is a component that the root context creates on request and places
 * in a context of its own, named by getContextName.
 */
public interface Service {
  /**
   * Return the object that provides the service.
   */
  public Object getService();
  /**
   * The name of the service component within its context.
   */
  public String getComponentName();
  /**
   * The name of the context created to host the service.
   */
  public String getContextName();
}
