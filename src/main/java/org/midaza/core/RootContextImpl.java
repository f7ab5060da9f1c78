package org.midaza.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.RuntimeActions;
import org.midaza.Service;

/**
 * RootContext uses ContextImpl for common functions, but has different creation and
 * start requirements.
 */

public class RootContextImpl extends ContextImpl {
  /**
   * Serializes creation of service contexts so that two callers asking for the same missing
   * service are handled one at a time.
   */
  private Object serviceLock = new Object();

  public RootContextImpl(Properties ownProps, ClassLoader bcl) {
    super(ownProps, bcl);
    compNames = new HashMap<>();
    components = new HashMap<>();
  }

  /**
   * The root context has no parent; only the log is set.
   */
  public void init(Log log, Context parent) {
    this.log = log;
  }

  public void stop() {
    // Remove mappings after stop is done
    super.stop();
    // The maps are dropped only after super.stop has used them to stop the child contexts.
    components = null;
    compNames = null;
  }

  public void startComponent(Component comp) {
    if (!isStarted()) {
      log.error("RootContext: can't start context in stopped root context");
    }
    if (!containsComponent(comp)) {
      log.error("RootContext: context " + getComponentName(comp) + " not found in root context");
    }
    // The starting context is recorded in the runtime only while comp.start runs. The finally block
    // clears it, even if start throws.
    runtime.setStartingContext((Context) comp);
    try {
      comp.start();
    } finally {
      runtime.setStartingContext(null);
      // Clears any interrupt left by the start, so it does not affect later work on this thread.
      Thread.interrupted(); // clear interrupt status of the starting thread
    }
  }

  public void stopComponent(Component comp) {
    if (!containsComponent(comp)) {
      log.error("RootContext: context " + getComponentName(comp) + " not found in root context");
    }
    comp.stop();
  }

  public void componentStarted(Component comp) {
    // Can't be called
    throw new IllegalStateException("can't call componentStarted method of root context");
  }

  public void componentError(Component comp, LogErrorException e) {
    // Can't be called
    throw new IllegalStateException("can't call componentError method of root context");
  }

  public void componentFatal(Component comp, LogFatalException e) {
    // Can't be called
    throw new IllegalStateException("can't call componentFatal method of root context");
  }

  public String getName() {
    return "rootContext";
  }

  /**
   * The root context's own event actions do nothing; events of its components
   * are passed to the runtime as context events.
   */

  protected void contextStartErrorAction() {
  }

  protected void contextStarting() {
  }

  protected void contextRunning() {
  }

  protected void contextStopping() {
  }

  protected void contextStopped() {
  }

  protected void contextFailed(Throwable t) {
  }

  /**
   * The root context reports each child's state change to the runtime as a context event.
   */
  protected void componentStarting(Component component) {
    runtime.contextStarting((Context) component);
  }

  protected void componentRunning(Component component) {
    runtime.contextRunning((Context) component);
  }

  protected void componentStopping(Component component) {
    runtime.contextStopping((Context) component);
  }

  protected void componentStopped(Component component) {
    runtime.contextStopped((Context) component);
  }
  
  protected void componentFailed(Component component, Throwable t) {
    runtime.contextFailed((Context) component, t);
  }
  
  protected void componentStartError(Component component, Throwable t) {
      // Can't be called
      throw new IllegalStateException("can't call componentStartError method of root context");
  }

  protected void componentRemoved(Component component) {
    // Can't be called
    throw new IllegalStateException("can't call componentRemoved method of root context");
  }

  public ContextImpl createContext(ArrayList<String> parms) {
    // The component type is always a ContextImpl
    parms.add(0, "type=org.midaza.core.ContextImpl");
    ContextImpl result = 
        (ContextImpl) createComponent(parms, Context.class, 
                                      new Object[]{props.clone(), cl}, 
                                      new Class[]{Properties.class, ClassLoader.class});
    addComponent(result);
    result.initContext(runtime);
    return result;
  }
  
  /**
   * Return the context hosting the named service if it exists, otherwise null.
   */
  public synchronized ContextImpl findServiceContext(String name) {
    ContextImpl result = null;
    for (int i = 0; i < compList.size(); i++) {
      Component comp= compList.get(i);
      if (((ContextImpl) comp).isServiceContext(name)) { 
        result = (ContextImpl) comp;
        break;
      }
    }
    return result;
  }

  /**
   * Returns an existing service, or creates it in a new context named by the service's
   * getContextName and starts that context.
   */
  public Service getService(String name) {
    ContextImpl result = findServiceContext(name);
    synchronized (serviceLock) {
      if (result == null) {
        result = findServiceContext(name);
      }
      if (result == null) {
        // Create the service component and start it in a new context of its own
        Component comp = null;
        // The runtime service is built with the runtime as its RuntimeActions argument; any other
        // service needs a public no-argument constructor.
        if ("org.midaza.lib.RuntimeService".equals(name)) {
          comp = (Component) Factory.newInstance(cl, name, new Object[]{runtime}, 
                                                 new Class[]{RuntimeActions.class},
                                                 Component.class, log);
        } else {
          comp = (Component) Factory.newInstance(cl, name, new Object[]{}, 
                                                 new Class[]{},
                                                 Component.class, log);
        }
        if (comp instanceof Service) {
          ArrayList<String> parms = new ArrayList<String>();
          parms.add("name=" + ((Service) comp).getContextName());
          result = createContext(parms);
          result.initService(comp, ((Service) comp).getComponentName());
          result.addComponent(comp);
          result.start();
        } else {
          log.error("Context: component type " + name + " isn't a service");
        }
      }
    }
    return result.getServiceComponent();
  }
}
