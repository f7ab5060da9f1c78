/*
 * Keeps an ordered list of components, creates them from "key=value" argument lists, and starts
 * and stops them in that order. State changes of its own components go to the runtime, while this
 * context's own starting, running, stopping, stopped and failed states go to its parent as
 * component events. Names are held in two static maps that every context shares, guarded by the
 * class lock. Properties live in one Properties object under "<componentName>.<name>" keys. A
 * change is validated, stored, applied, reported to the runtime and then passed to the listeners
 * registered for that key.
 */
package org.midaza.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.PropertyCallback;
import org.midaza.PropertyListener;
import org.midaza.RuntimeEvents;
import org.midaza.Service;
import org.midaza.StopContextException;

/**
 * A context holds components, starts and stops them in order and reports each state change to
 * the runtime. Its own state changes go to its parent, which reports them as context events.
 */

public class ContextImpl implements Context, Component {
  /**
   * Names of all components and contexts of a launch, in both directions. The root context
   * creates the maps and drops them after it has stopped.
   */
  protected static Map<String, Component> components;
  /**
   * Reverse of components: setComponentName fills both maps together and removeComponent clears
   * both, so each name lookup works in either direction.
   */
  protected static Map<Component, String> compNames;

  /**
   * List order is both start and stop order; guarded by this and read only through componentAt.
   */
  protected ArrayList<Component> compList = new ArrayList<>();
  protected Log log;
  protected RuntimeImpl runtime;
  /**
   * Component properties are stored as "<componentName>.<name>", root properties as ".<name>".
   */
  protected Properties props;
  protected ClassLoader cl;
  /**
   * Set by init; the context* methods dereference it, so init must run before start or stop.
   */
  private ContextImpl parent;
  /**
   * Flipped at the top of start and stop, so a repeated or re-entrant call returns at once;
   * volatile so other threads see it.
   */
  private volatile boolean started;
  /**
   * Cleared by start and checked by start between components, so setStopping(true) halts the start
   * before the next component.
   */
  private volatile boolean stopping;
  private Service service;
  /**
   * Set through setServiceError, read by other contexts via getServiceError, and cleared by
   * restartService.
   */
  private LogErrorException serviceError;
  private Map<String, Object> propObjects = new HashMap<>();
  /**
   * Keyed like props; each list holds no duplicates and is guarded by this.
   */
  private Map<String, ArrayList<PropertyListener>> propListeners = new HashMap<>();

  public ContextImpl(Properties ownProps, ClassLoader bcl) {
    props = ownProps;
    cl = bcl;
  }

  /**
   * Returns the context of that name, or null if there is none.
   */
  public static synchronized Context getComponent(String name) {
    // Returns null before the maps exist, after they are dropped, and when the name belongs to a
    // plain component rather than a context.
    Component comp = components == null ? null : components.get(name);
    return comp instanceof Context ? (Context) comp : null;
  }

  public String getComponentName(Component comp) {
    // Same lock as the static synchronized methods, so a lookup never sees the two maps half
    // updated.
    synchronized (ContextImpl.class) {
      return compNames == null ? null : compNames.get(comp);
    }
  }

  /**
   * Registers a component name; an unnamed component is named after its type.
   */
  private static synchronized void setComponentName(Component comp, String name, Log log) {
    // An unnamed component gets its base name, or the first free numbered name from 2 up; with
    // "context" and "context2" taken, the next context is named "context3".
    if (name == null) {
      String base = comp instanceof Context ? "context" : comp.getClass().getSimpleName();
      name = base;
      for (int i = 2; components.containsKey(name); i++) {
        name = base + i;
      }
    } else if (components.containsKey(name)) {
      // After this log call, put rebinds the name to the new component, while the earlier
      // component keeps its entry in compNames.
      log.error("Context: component name " + name + " is already in use");
    }
    components.put(name, comp);
    compNames.put(comp, name);
  }

  public String getName() {
    return getComponentName(this);
  }

  public void init(Log log, Context parent) {
    this.log = log;
    this.parent = (ContextImpl) parent;
  }

  public void initContext(RuntimeImpl runtime) {
    this.runtime = runtime;
  }

  public boolean isStarted() {
    return started;
  }

  public void setStopping(boolean stopping) {
    this.stopping = stopping;
  }

  public boolean isStopping() {
    return stopping || runtime.isStopping();
  }

  public boolean isShutdown() {
    return runtime.isShutdown();
  }

  /**
   * Returns null past the end, which ends the loops in start and stop; since the size is read on
   * each call, a component added during a loop is still reached.
   */
  private synchronized Component componentAt(int i) {
    return i < compList.size() ? compList.get(i) : null;
  }

  public synchronized boolean containsComponent(Component comp) {
    return compList.contains(comp);
  }

  public Component createComponent(ArrayList<String> argv, Class<?> baseClass) {
    return createComponent(argv, baseClass, new Object[]{}, new Class[]{});
  }

  /**
   * argv holds "key=value" items: "type" is the class to create, "name" the component's name and
   * every other item a property of the new component.
   */
  public Component createComponent(ArrayList<String> argv, Class<?> baseClass, Object[] sargv, Class[] ctypes) {
    // Each item is split at its first '='; for example "type=a.B", "name=web" and "port=80" give
    // class a.B, name "web" and the stored property "web.port" = "80".
    Properties values = new Properties();
    for (String item : argv) {
      int p = item.indexOf('=');
      if (p <= 0) {
        log.error("Context: incorrect syntax for property " + item);
      }
      values.setProperty(item.substring(0, p), item.substring(p + 1));
    }
    // type and name are removed so that they are not stored as properties of the component.
    String type = (String) values.remove("type");
    String name = (String) values.remove("name");
    if (type == null) {
      log.error("Context: no type specified for component");
    }
    Component comp = (Component) Factory.newInstance(cl, type, sargv, ctypes, baseClass, log);
    // Registered before the properties are copied, so a generated name is already in place to
    // prefix their keys.
    setComponentName(comp, name, log);
    for (String key : values.stringPropertyNames()) {
      props.setProperty(getComponentName(comp) + "." + key, values.getProperty(key));
    }
    return comp;
  }

  public void addComponent(Component comp) {
    synchronized (this) {
      compList.add(comp);
    }
    // init runs outside the lock, with this context as the component's context.
    comp.init(log, this);
  }

  public void removeComponent(Component comp) {
    // Stops the component first only if the runtime reports it started, then drops it from the
    // list, reports the removal and frees its name.
    if (runtime.isStarted(comp)) {
      stopComponent(comp);
    }
    synchronized (this) {
      compList.remove(comp);
    }
    componentRemoved(comp);
    synchronized (ContextImpl.class) {
      components.remove(compNames.remove(comp));
    }
  }

  /**
   * Starts the components in the order they were added; a context that is started already is
   * left as it is. A component whose start fails ends the start of this context; a stop request
   * ends it too, and the queued stop then stops the context.
   */
  public void start() {
    if (started) {
      return;
    }
    // Set before any component starts, so the stop() called on StopContextException goes ahead
    // instead of returning early.
    started = true;
    stopping = false;
    contextStarting();
    // Each step checks shutdown first, which throws ShutdownException, then a stop request, which
    // returns with started still true so a later stop() still runs.
    for (int i = 0; componentAt(i) != null; i++) {
      if (isShutdown()) {
        throw new ShutdownException();
      }
      if (isStopping()) {
        return;
      }
      try {
        startComponent(componentAt(i));
      } catch (StopContextException e) {
        if (e.getMessage() != null) {
          log.info("Context: stopping " + getName() + ": " + e.getMessage());
        }
        stop();
        return;
      } catch (RuntimeException e) {
        contextStartErrorAction();
        return;
      }
    }
    // a context reports its own running state
    for (int i = 0; componentAt(i) != null; i++) {
      // A child context has already reported its running state to this context at the end of its
      // own start.
      if (!(componentAt(i) instanceof Context)) {
        componentRunning(componentAt(i));
      }
    }
    contextRunning();
  }

  /**
   * Stops the started components in the order they were added, so that a service context,
   * created when a component first asks for it, stops after that component. A second stop does
   * nothing.
   */
  public void stop() {
    if (!started) {
      return;
    }
    // Cleared first, so a stop reached again from inside a component's stop returns at once.
    started = false;
    contextStopping();
    RuntimeException failure = null;
    // Every started component gets its stop call even when an earlier one throws; only the last
    // failure is kept, and it turns the context's report from stopped into failed.
    for (int i = 0; componentAt(i) != null; i++) {
      Component comp = componentAt(i);
      if (runtime.isStarted(comp)) {
        try {
          stopComponent(comp);
        } catch (RuntimeException e) {
          failure = e;
        }
      }
    }
    if (failure == null) {
      contextStopped();
    } else {
      contextFailed(failure);
    }
  }

  public void startComponent(Component comp) {
    componentStarting(comp);
    try {
      comp.start();
    } catch (StopContextException e) {
      // Rethrown without any report, so that start() can stop the whole context.
      throw e;
    } catch (RuntimeException e) {
      // Other runtime exceptions are logged with the component name, except these two types; in
      // every case a start error is reported and the exception rethrown, so start() stops.
      if (!(e instanceof LogErrorException) && !(e instanceof LogFatalException)) {
        log.reportErrorEx("Context: unable to start component " + getComponentName(comp), e);
      }
      componentStartError(comp, e);
      throw e;
    }
    componentStarted(comp);
  }

  public void stopComponent(Component comp) {
    componentStopping(comp);
    try {
      comp.stop();
    } catch (RuntimeException e) {
      // componentStopped is reported only after a stop that does not throw; a failure is reported
      // and rethrown so that stop() can collect it.
      componentFailed(comp, e);
      throw e;
    }
    componentStopped(comp);
  }

  public void componentStarted(Component comp) {
    runtime.componentStarted(comp, this);
  }

  public void componentError(Component comp, Throwable t) {
    runtime.componentError(comp, this, t);
  }

  public void reportComponentError(Component comp, Throwable t) {
    log.reportErrorEx("Component " + getComponentName(comp) + " error", t);
    componentError(comp, t);
  }

  public void componentFatal(Component comp, Throwable t) {
    // A fatal error is reported as the same failure event as a failed stop.
    componentFailed(comp, t);
  }

  public void reportComponentFatal(Component comp, Throwable t) {
    log.reportErrorEx("Component " + getComponentName(comp) + " failed", t);
    componentFatal(comp, t);
  }

  /**
   * A context reports its own state changes to its parent.
   */
  protected void contextStartErrorAction() {
    stop();
  }

  protected void contextStarting() {
    parent.componentStarting(this);
  }

  protected void contextRunning() {
    parent.componentRunning(this);
  }

  protected void contextStopping() {
    parent.componentStopping(this);
  }

  protected void contextStopped() {
    parent.componentStopped(this);
  }

  protected void contextFailed(Throwable t) {
    parent.componentFailed(this, t);
  }

  /**
   * State changes of this context's components go to the runtime.
   */
  protected void componentStarting(Component component) {
    runtime.componentStarting(component, this);
  }

  protected void componentRunning(Component component) {
    runtime.componentRunning(component, this);
  }

  protected void componentStopping(Component component) {
    runtime.componentStopping(component, this);
  }

  protected void componentStopped(Component component) {
    runtime.componentStopped(component, this);
  }

  protected void componentFailed(Component component, Throwable t) {
    runtime.componentFailed(component, this, t);
  }

  protected void componentStartError(Component component, Throwable t) {
    // Reported to the runtime as a component error, the same event as componentError.
    runtime.componentError(component, this, t);
  }

  protected void componentRemoved(Component component) {
    runtime.componentRemoved(component, this);
  }

  //service methods

  public <T> T getService(String sname, Class<T> sclass) {
    // Service lookup is delegated to the runtime, which all contexts share.
    return runtime.getService(sname, sclass);
  }

  public void initService(Component comp, String compName) {
    // The component must implement Service, or this cast throws ClassCastException; its name is
    // registered like any other, generated when null.
    service = (Service) comp;
    setComponentName(comp, compName, log);
  }

  public Service getServiceComponent() {
    return service;
  }

  public boolean isServiceContext(String name) {
    // Matches the fully-qualified class name of the service component.
    return service != null && service.getClass().getName().equals(name);
  }

  public void setServiceError(LogErrorException ex) {
    serviceError = ex;
  }

  public LogErrorException getServiceError(String name) {
    // The service context is found through the runtime, so any context can read its error.
    ContextImpl context = runtime.getServiceContext(name);
    return context == null ? null : context.serviceError;
  }

  public void restartService(String name) {
    ContextImpl context = runtime.getServiceContext(name);
    if (context != null) {
      context.stop();
      // Cleared between stop and start, so the error from before the restart is not kept.
      context.serviceError = null;
      context.start();
    }
  }

  public String getLaunchError() {
    return runtime.getLaunchError();
  }

  public void addEventListener(RuntimeEvents listener) {
    runtime.addEventListener(listener);
  }

  //property methods

  private String getKey(String name, Component comp) {
    // For component "web" and name "port" the key is "web.port"; a null component gives ".port".
    return (comp == null ? "" : getComponentName(comp)) + "." + name;
  }

  public String getProperty(String name, Component comp) {
    // A PropertyCallback component may supply a fresh value, which is stored directly, with no
    // check, runtime report or listener call, before the read.
    if (comp instanceof PropertyCallback) {
      String value = ((PropertyCallback) comp).refreshProperty(name);
      if (value != null) {
        setLocalProperty(name, value, comp);
      }
    }
    return props.getProperty(getKey(name, comp));
  }

  /**
   * Returns "" when the value is stored, or the reason it is refused. The root properties
   * logLevel and logPrefix are applied to the log.
   */
  public String setProperty(String name, String value, Component comp) {
    // A null result from checkProperty counts as accepted, the same as "". Only PropertyCallback
    // components and the root logLevel are checked; a refused value is not stored.
    String error = "";
    if (comp instanceof PropertyCallback) {
      error = ((PropertyCallback) comp).checkProperty(name, value);
    } else if (comp == null && "logLevel".equals(name)) {
      error = ((LogImpl) log).checkLevel(value);
    }
    if (error != null && !"".equals(error)) {
      return error;
    }
    // Order: store, apply to the component or log, report to the runtime with the component name
    // (null for root), then call the listeners.
    setLocalProperty(name, value, comp);
    if (comp instanceof PropertyCallback) {
      ((PropertyCallback) comp).updateProperty(name, value);
    } else if (comp == null && "logLevel".equals(name)) {
      ((LogImpl) log).setLevel(value);
    } else if (comp == null && "logPrefix".equals(name)) {
      ((LogImpl) log).setPrefix(value);
    }
    runtime.propertyUpdated(comp == null ? null : getComponentName(comp), name);
    propertyUpdate(name, comp);
    return "";
  }

  public void setLocalProperty(String name, String value, Component comp) {
    props.setProperty(getKey(name, comp), value);
  }

  public String saveProperty(String name, String value, Component comp) {
    String result = setProperty(name, value, comp);
    // The file is written only when setProperty accepts the value; the result is either the write
    // error or "".
    return "".equals(result) ? writeConfigFile(getKey(name, comp), value) : result;
  }

  public void saveLocalProperty(String name, String value, Component comp) {
    // Skips validation and notification; any write error is dropped.
    setLocalProperty(name, value, comp);
    writeConfigFile(getKey(name, comp), value);
  }

  /**
   * Sets one key in the config file, so that the value is there at the next launch.
   */
  private String writeConfigFile(String key, String value) {
    // The file path comes from the root property ".configFile".
    File configFile = new File(props.getProperty(".configFile"));
    Properties config = new Properties();
    try {
      // An existing file is loaded first so its other keys survive the rewrite; with no file, a
      // new one holding just this key is written.
      if (configFile.isFile()) {
        try (InputStream in = new FileInputStream(configFile)) {
          config.load(in);
        }
      }
      config.setProperty(key, value);
      try (OutputStream out = new FileOutputStream(configFile)) {
        config.store(out, null);
      }
    } catch (IOException e) {
      return "Unable to write configuration file " + configFile.getAbsolutePath() + ": " + e;
    }
    return "";
  }

  public String getSystemProperty(String name) {
    // The name is used as a raw key with no component prefix, as in ".configFile".
    return props.getProperty(name);
  }

  /**
   * Named properties that are unset or empty take their values from the defaults file.
   */
  public void setDefaultPropertyNames(String[] pnames, Component comp) {
    Properties defaults = runtime.getPropertyDefaults();
    // Defaults use the same "<componentName>.<name>" keys; with no defaults file nothing changes.
    for (int i = 0; defaults != null && i < pnames.length; i++) {
      String key = getKey(pnames[i], comp);
      String value = props.getProperty(key);
      if ((value == null || "".equals(value)) && defaults.getProperty(key) != null) {
        props.setProperty(key, defaults.getProperty(key));
      }
    }
  }

  public synchronized Object getPropertyObject(String name, Component comp) {
    return propObjects.get(getKey(name, comp));
  }

  public void setPropertyObject(String name, Object value, Component comp) {
    synchronized (this) {
      propObjects.put(getKey(name, comp), value);
    }
    // Listeners are called outside the lock.
    propertyUpdate(name, comp);
  }

  public synchronized boolean addPropertyListener(PropertyListener listener, String name, Component comp) {
    ArrayList<PropertyListener> listeners = propListeners.computeIfAbsent(getKey(name, comp), k -> new ArrayList<>());
    // Returns false when the listener is already registered for the key; the list is created on
    // first use.
    return !listeners.contains(listener) && listeners.add(listener);
  }

  public synchronized boolean removePropertyListener(PropertyListener listener, String name, Component comp) {
    ArrayList<PropertyListener> listeners = propListeners.get(getKey(name, comp));
    // Returns false when the key has no list or the listener is not in it; empty lists stay in the
    // map.
    return listeners != null && listeners.remove(listener);
  }

  private void propertyUpdate(String name, Component comp) {
    ArrayList<PropertyListener> listeners;
    synchronized (this) {
      // The listeners are copied under the lock and called outside it, so a listener may add or
      // remove listeners without breaking this loop.
      listeners = new ArrayList<>(propListeners.getOrDefault(getKey(name, comp), new ArrayList<>()));
    }
    for (PropertyListener listener : listeners) {
      listener.propertyUpdate(name, comp);
    }
  }
}
