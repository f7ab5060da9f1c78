package org.midaza.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.Log;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeActions;
import org.midaza.RuntimeErrorException;
import org.midaza.RuntimeEvents;
import org.midaza.RuntimeProxy;
import org.midaza.Service;
import org.midaza.ohnet.CpProxyMidazaOrgLog1;
import org.midaza.ohnet.CpProxyMidazaOrgMonitor1;
import org.openhome.net.controlpoint.CpDevice;
import org.openhome.net.controlpoint.CpProxy;
import org.openhome.net.controlpoint.ICpDeviceList;
import org.openhome.net.controlpoint.ICpDeviceListListener;
import org.openhome.net.controlpoint.ICpUpnpDeviceListFactory;
import org.openhome.net.controlpoint.IPropertyChangeListener;
import org.openhome.net.controlpoint.ProxyError;
import org.openhome.net.core.PropertyError;

/**
 * Implementation of Observer service using ohNet.
 * Provides notification of midaZa runtime monitor activities.
 */
public class ObserverService implements Component, Service
{
	private Log log;

	private Context context;

	private OhNetActions ohnet;

	private RuntimeActions runtime;

	private ICpDeviceList deviceList;
	private ICpDeviceList monitorServiceList;
	private ICpDeviceList logServiceList;

	/** Keyed by CpDevice, protected by this. */
	private Map<CpDevice, DeviceMonitor> monitors = new HashMap<CpDevice, DeviceMonitor>();

	/** Protected by this. */
	private ArrayList<ObserverImpl> observers = new ArrayList<ObserverImpl>();

	private ArrayList<CpProxy> disposalProxies = new ArrayList<CpProxy>();

	private ArrayList<CpDevice> devices = new ArrayList<CpDevice>();

	private Object addRemoveLock = new Object();

	private Object disposeProxyLock = new Object();

	private Object startOhNetLock = new Object();

	private boolean startedOhNet;

	private boolean stopped;

	private int uniqueIndex;

	private boolean ohnetStarted;

	private String ohnetPort;

	private String ohnetSubnet;

	private String watchUDN;

	public ObserverService()
	{
	}

	public void init(Log log, Context context)
	{
		this.log = log;
		this.context = context;
	}

	public void start()
	{
		log.debug("starting ObserverService");

		runtime = context.getService("org.midaza.lib.RuntimeService",
				RuntimeActions.class);
	}

	/**
	 * Start ohNet device discovery if it hasn't been started yet. This method
	 * is called when an observer is started.
	 *
	 * @return true if ohNet has just been started, false otherwise
	 */
	private boolean startOhNet()
	{
		// Only one caller can create the device lists. startedOhNet is set only after all three
		// lists exist, so a failure lets a later observer try again.
		synchronized (startOhNetLock)
		{
			if (startedOhNet) return false;

			log.debug("ObserverService: starting ohNet");

			// On a restart after an earlier start, a changed port or subnet means the ohNet
			// service must be restarted before new lists are created. The properties were saved at
			// the first start.
			if (ohnetStarted)
			{
				String oldOhnetPort = ohnetPort;
				String oldOhnetSubnet = ohnetSubnet;

				readOhnetProperties();

				log.debug("Monitor: ohnetPort=" + ohnetPort
						+ " lastOhnetPort=" + oldOhnetPort);
				log.debug("Monitor: ohnetSubnet=" + ohnetSubnet
						+ " lastOhnetSubnet=" + oldOhnetSubnet);

				if (!ohnetPort.equals(oldOhnetPort) ||
					!ohnetSubnet.equals(oldOhnetSubnet))
				{
					context.restartService("org.midaza.lib.OhNetService");
				}
			}

			// Get the OhNet service.
			ohnet = context.getService("org.midaza.lib.OhNetService",
					OhNetActions.class);

			// On the first start there is nothing to compare, so the properties are only recorded.
			if (!ohnetStarted)
			{
				readOhnetProperties();
				ohnetStarted = true;
			}

			ICpUpnpDeviceListFactory deviceListFactory = ohnet.createDeviceListFactory();

			try
			{
				// If OhNet failed to start, throw an exception so that the call
				// is cleaned up properly.
				LogErrorException exception = context.getServiceError("org.midaza.lib.OhNetService");
				// The error is thrown only after the factory exists, so the finally block still
				// disposes of it.
				if (exception != null)
				{
					throw exception;
				}

				// Start looking for Monitor devices and Monitor and Log
				// services.
				UserListener listener = new UserListener();
				deviceList = deviceListFactory.createListDeviceType(
						"midaza.org", "Monitor", 1, listener);
				monitorServiceList = deviceListFactory.createListServiceType(
						"midaza.org", "Monitor", 1, listener);
				logServiceList = deviceListFactory.createListServiceType(
						"midaza.org", "Log", 1, listener);
			}
			finally
			{
				// The factory is needed only to create the lists, which outlive it. It is disposed
				// whether or not creation succeeded.
				ohnet.disposeDeviceListFactory(deviceListFactory);
			}

			log.debug("ObserverService: started ohNet");
			startedOhNet = true;

			return true;
		}
	}

	/**
	 * Read the ohNet properties.
	 */
	private void readOhnetProperties()
	{
		ohnetPort = runtime.getProperty("ohnet", "port");
		// A missing property is stored as "" so that the equals checks in startOhNet never see
		// null.
		if (ohnetPort == null) ohnetPort = "";
		ohnetSubnet = runtime.getProperty("ohnet", "subnet");
		if (ohnetSubnet == null) ohnetSubnet = "";
	}

	/**
	 * Add a started observer to the observers list.
	 *
	 * @param observer the observer to add
	 *
	 * @return true if the observer was added, false if it was already in the
	 * list
	 */
	private synchronized boolean addObserver(ObserverImpl observer)
	{
		return !observers.contains(observer) && observers.add(observer);
	}

	/**
	 * Remove an observer from the observers list.
	 *
	 * @param observer the observer to remove
	 *
	 * @return true if the observer was removed (it was in the list), false if
	 * it was not removed
	 */
	private synchronized boolean removeObserver(ObserverImpl observer)
	{
		return observers.remove(observer);
	}

	/**
	 * Stop the runtime monitor devices in monitors.
	 */
	public void stop()
	{
		// Setting stopped while holding addRemoveLock makes any later add or remove action return
		// without touching monitors.
		synchronized (addRemoveLock)
		{
			log.debug("stopping ObserverService");

			stopped = true;

			// The lock order is addRemoveLock, then this. addDeviceMonitor and removeDeviceMonitor
			// take them in the same order.
			synchronized (this)
			{
				// Stop all device monitors.
				for (DeviceMonitor monitor : monitors.values())
				{
					monitor.stop();
				}
				monitors.clear();
			}

			// We should be able to dispose of the proxies now.
			disposeAllProxies();
		}

		// Stop looking for UPnP devices.
		if (deviceList != null)
		{
			ohnet.destroyDeviceList(deviceList);
		}
		if (monitorServiceList != null)
		{
			ohnet.destroyDeviceList(monitorServiceList);
		}
		if (logServiceList != null)
		{
			ohnet.destroyDeviceList(logServiceList);
		}

		synchronized (addRemoveLock)
		{
			// removeCpDevice always removes the entry at index 0, so the list shrinks on each
			// pass. Each removal releases the reference taken in deviceAdded.
			while (devices.size() > 0)
			{
				removeCpDevice(devices.get(0));
			}
		}

		// Each observer removes itself from observers in its stop. The observer is taken under the
		// service lock but stopped outside it, so the observer-then-service lock order is kept.
		// The loop ends when the list is empty.
		while (true)
		{
			ObserverImpl observer;
			synchronized (this)
			{
				if (observers.size() == 0) break;
				observer = observers.get(0);
			}
			observer.stop();
		}
	}

	/**
	 * Get an instance of the Observer service.
	 *
	 * @return the service instance object
	 */
	public synchronized Object getService()
	{
		return new ObserverImpl();
	}

	/**
	 * Get the component name (this is just an arbitrary name used to uniquely
	 *  identify this component).
	 *
	 * @return the component name
	 */
	public String getComponentName()
	{
		return "observer";
	}

	/**
	 * {@inheritDoc}
	 */
	public String getContextName()
	{
		return "observerContext";
	}

	/**
	 * Synchronized method to get a unique integer index. Threads invoke this
	 * method to get unique indexes.
	 *
	 * @return a unique index value
	 */
	private synchronized int getUniqueIndex()
	{
		// The value is incremented before it is returned, so the first index is 1.
		return ++uniqueIndex;
	}

	/**
	 * Add a DeviceMonitor to the table of active monitors and notify all
	 * observers that the monitor has been added.
	 *
	 * @param device the CpDevice for the UPnP device
	 */
	private void addDeviceMonitor(CpDevice device)
	{
		synchronized (addRemoveLock)
		{
			// A stopped service creates no monitors. The device's reference is then released by
			// the removal loop in stop.
			if (stopped) return;

			DeviceMonitor monitor = null;

			try
			{
				// Create and initialize the monitor for the device.
				monitor = new DeviceMonitor(device);
				monitor.init();

				ArrayList<ObserverImpl> notified;
				synchronized (this)
				{
					monitors.put(device, monitor);
					notified = new ArrayList<ObserverImpl>(observers);
				}

				// Notify all installed listeners that a runtime monitor
				// has been added. This is done outside the service lock, which
				// the observers take inside their own.
				for (ObserverImpl observer : notified)
				{
					observer.monitorAdded(monitor);
				}

				// Observers are told about the monitor before it is subscribed. Its initial event,
				// and so its status, can only arrive after every observer knows of it.
				monitor.start();
			}
			catch (LogErrorException e)
			{ // If DeviceMonitor created, remove it from monitors. Otherwise,
				// just remove the device.
				if (monitor != null)
				{
					ArrayList<ObserverImpl> notified;
					synchronized (this)
					{
						monitors.remove(device);
						notified = new ArrayList<ObserverImpl>(observers);
					}

					// If any observers were notified about the
					// DeviceMonitor being created, notify them that it is
					// being removed.
					for (ObserverImpl observer : notified)
					{
						observer.monitorRemoved(monitor);
					}

					monitor.stop();
				}
				else
				{
					// Without a monitor, only the device reference has to be released.
					removeCpDevice(device);
				}
			}
			catch (LogFatalException e)
			{ // Report the exception.
				// A fatal error releases the device and then reports the component as failed to
				// the context.
				removeCpDevice(device);
				context.componentFatal(this, e);
			}
		}
	}

	/**
	 * Remove a DeviceMonitor from the table of active monitors.  All
	 * observers are notified. The CpDevice is removed from the devices list.
	 *
	 * @param device the CpDevice for the UPnP device
	 */
	private void removeDeviceMonitor(CpDevice device)
	{
		synchronized (addRemoveLock)
		{
			// After stop, monitors is already empty and every device has been released, so there
			// is nothing to do.
			if (stopped) return;

			DeviceMonitor monitor = null;
			ArrayList<ObserverImpl> notified;
			synchronized (this)
			{
				// Remove the device monitor from monitors.
				monitor = monitors.remove(device);
				notified = new ArrayList<ObserverImpl>(observers);
			}
			if (monitor != null)
			{
				// Notify all observers that the monitor was removed, outside the
				// service lock as in addDeviceMonitor.
				for (ObserverImpl observer : notified)
				{
					observer.monitorRemoved(monitor);
				}
			}

			// The monitor is stopped outside the service lock. Its stop takes proxyLock and
			// removes the device.
			if (monitor != null)
			{
				monitor.stop();
			}
		}
	}

	/**
	 * Remove a device from the device list.
	 *
	 * @param device the device to remove
	 */
	private void removeCpDevice(CpDevice device)
	{
		synchronized (addRemoveLock)
		{
			log.debug("ObserverService: removing device");

			// Remove the device from list of found devices.
			if (devices.remove(device))
			{
				// Remove the device.
				if (log.isDebug())
				{
					log.debug("ObserverService: removed device with udn "
							+ device.getUdn() + ": " + device);
					log.debug("ObserverService: calling removeRef for device "
							+ device);
				}
				device.removeRef();
			}
			else
			{ // Not found.
				log.debug("ObserverService: unable to remove device " +
						device);
			}
		}
	}

	/**
	 * Refresh the ohNet device lists.
	 */
	private void refreshLists()
	{
		deviceList.refresh();
		monitorServiceList.refresh();
		logServiceList.refresh();
	}

	/**
	 * Add a monitor or log proxy to a list of proxies to be disposed
	 * later. When the use count of these proxies reaches zero, the
	 * proxy is actually disposed, freeing up native resources.
	 *
	 * @param proxy the Monitor- or Log-proxy to be disposed
	 */
	private void disposeProxyLater(CpProxy proxy)
	{
		synchronized (disposeProxyLock)
		{
			// A proxy is listed at most once, so it is disposed at most once.
			if (!disposalProxies.contains(proxy))
			{
				disposalProxies.add(proxy);
			}
		}
	}

	/**
	 * Dispose a proxy now if it is waiting in the list of proxies to be
	 * disposed.
	 *
	 * @param proxy the proxy to be disposed
	 */
	private void disposeProxyNow(CpProxy proxy)
	{
		synchronized (disposeProxyLock)
		{
			// The proxy is disposed only if it is still listed. A proxy already disposed by
			// disposeAllProxies is not disposed again.
			if (disposalProxies.remove(proxy))
			{
				log.debug("ObserverService.disposeProxyNow: disposing " + proxy);

				if (proxy instanceof CpProxyMidazaOrgMonitor1)
				{
					((CpProxyMidazaOrgMonitor1)proxy).dispose();
				}
				else
				{
					((CpProxyMidazaOrgLog1)proxy).dispose();
				}
			}
		}
	}

	/**
	 * Dispose of all disposable proxies in disposalProxies. This method is
	 * invoked when the service is stopped.
	 */
	private void disposeAllProxies()
	{
		synchronized (disposeProxyLock)
		{
			// Only the two generated proxy types are ever listed, so anything that is not a
			// monitor proxy is a log proxy.
			for (int i = 0; i < disposalProxies.size(); ++i)
			{
				CpProxy proxy = disposalProxies.get(i);
				log.debug(
						"ObserverService.disposeAllProxies: disposing " + proxy);
				if (proxy instanceof CpProxyMidazaOrgMonitor1)
				{
					((CpProxyMidazaOrgMonitor1)proxy).dispose();
				}
				else
				{
					((CpProxyMidazaOrgLog1)proxy).dispose();
				}
			}
			disposalProxies.clear();
		}
	}

	/**
	 * Monitor added or removed event.
	 */
	private class MonitorEvent
	{
		private DeviceMonitor monitor;

		private boolean added;

		public MonitorEvent(DeviceMonitor monitor, boolean added)
		{
			this.monitor = monitor;
			this.added = added;
		}

		public DeviceMonitor getMonitor()
		{
			return monitor;
		}

		public boolean isAdded()
		{
			return added;
		}
	}

	/**
	 * Observer implementation.
	 */
	private class ObserverImpl
	implements Observer
	{
		/** Listeners subscribed to the observer. */
		private ArrayList<ObserverCallback> subscribers = 
			new ArrayList<ObserverCallback>();

		/** For each subscriber, the MonitorEvents for that subscriber. */
		private Map<ObserverCallback, ArrayList<MonitorEvent>> observerEvents = 
			new HashMap<ObserverCallback, ArrayList<MonitorEvent>>();

		private volatile boolean observerStarted;

		/**
		 * {@inheritDoc}
		 */
		public void start()
		{
			if (!addObserver(this)) return;

			boolean startedOhnet = ObserverService.this.startOhNet();

			observerStarted = true;

			// If OhNet was just started, skip the notifications.
			if (startedOhnet) return;

			ArrayList<ObserverCallback> callbacks = new ArrayList<ObserverCallback>();

			// The events are queued under the observer lock before any callback runs. monitorAdded
			// and monitorRemoved also take this lock, so a change that arrives meanwhile joins the
			// queue behind the initial events instead of overtaking them.
			synchronized (this)
			{
				// Send an add-monitor event for all monitors for all listeners.
				ArrayList<MonitorEvent> events = new ArrayList<MonitorEvent>();
				synchronized (ObserverService.this)
				{
					for (DeviceMonitor monitor : monitors.values())
					{
						events.add(new MonitorEvent(monitor, true));
					}
				}

				// If there are no initial monitors, we're done.
				if (events.size() == 0) return;

				// Add the events with a list of callback handlers to invoke.
				for (int i = 0; i < subscribers.size(); ++i)
				{
					ObserverCallback callback = subscribers.get(i);
					// Each subscriber gets its own copy of the list, because doCallbacks and the
					// cancel logic change a queue in place.
					observerEvents.put(callback, new ArrayList<MonitorEvent>(events));
					callbacks.add(callback);
				}
			}

			// Invoke the callbacks.
			for (int i = 0; i < callbacks.size(); ++i)
			{
				doCallbacks(callbacks.get(i));
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public synchronized void stop()
		{
			// The lock order here is the observer first, then the service inside removeObserver.
			// The same order is used in start and subscribe.
			observerStarted = false;

			// Remove this observer from the list of all observers and clear
			// the queued events.
			ObserverService.this.removeObserver(this);

			for (int i = 0; i < subscribers.size(); ++i)
			{
				observerEvents.remove(subscribers.get(i));
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isStarted()
		{
			return observerStarted;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean subscribe(ObserverCallback listener)
		{
			synchronized (this)
			{
				// Add the listener to the observer.
				if (subscribers.contains(listener)) return false;
				subscribers.add(listener);

				ArrayList<MonitorEvent> events = new ArrayList<MonitorEvent>();
				synchronized (ObserverService.this)
				{
					// When the observer is not started, the listener is recorded but gets no
					// initial events. start will queue them later.
					if (!observers.contains(this)) return true;

					// Send an add-monitor event to the listener for all
					// monitors for this listener.
					for (DeviceMonitor monitor : monitors.values())
					{
						events.add(new MonitorEvent(monitor, true));
					}
				}

				// If there are no initial monitors, we're done.
				if (events.size() == 0) return true;

				// Queue the events (which will start when subscribe exits the
				// synchronized block).
				observerEvents.put(listener, events);
			}

			// Invoke the callbacks.
			doCallbacks(listener);

			return true;
		}

		/**
		 * Dequeue MonitorEvents from the observerEvents map and invoke the
		 * listener on all events until no events remain for the listener.
		 *
		 * @param listener the callback handler
		 */
		private void doCallbacks(ObserverCallback listener)
		{
			// Keep going until there are no more events for the listener.
			while (true)
			{
				MonitorEvent event = null;
				// The lock is held only to take the next event, and the listener runs outside it.
				// Events added meanwhile by monitorAdded or monitorRemoved are picked up by later
				// passes of the loop.
				synchronized (this)
				{
					ArrayList<MonitorEvent> events = observerEvents.get(listener);
					if (events == null)
					{ // No events queued for the listener.
						return;
					}

					// Get the first event.
					event = events.remove(0);

					// If the queue is empty, remove it.
					if (events.size() == 0)
					{
						// Removing the empty queue is what makes monitorAdded and monitorRemoved
						// call the listener directly again.
						observerEvents.remove(listener);
					}
				}

				// Dispatch the event.
				if (event.isAdded())
				{
					listener.monitorAdded(event.getMonitor());
				}
				else
				{
					listener.monitorRemoved(event.getMonitor());
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public synchronized boolean unsubscribe(ObserverCallback listener)
		{
			boolean removed = subscribers.remove(listener);
			if (removed)
			{
				observerEvents.remove(listener);
			}
			return removed;
		}

		/**
		 * {@inheritDoc}
		 */
		public void refresh()
		{
			// Ask all the monitors to issue new domain events. Note that this
			// method is asynchronous, and therefore events may not occur until
			// after this method exits.
			synchronized (ObserverService.this)
			{
				for (DeviceMonitor monitor : monitors.values())
				{
					monitor.refreshMonitor();
					monitor.refreshLog();
				}
			}

			// Ask ohNet to refresh its lists of UPnP devices.
			refreshLists();
		}

		/**
		 * {@inheritDoc}
		 */
		public void setWatchUDN(String udn)
		{
			watchUDN = udn;
		}

		/**
		 * Notify the subscribers that a monitor has been added. For a
		 * subscriber with queued events, the added event is queued unless it
		 * cancels a queued removed event for the same monitor.
		 *
		 * @param monitor the monitor that was added
		 */
		public synchronized void monitorAdded(DeviceMonitor monitor)
		{
			for (int i = 0; i < subscribers.size(); ++i)
			{
				ObserverCallback listener = subscribers.get(i);
				ArrayList<MonitorEvent> events = observerEvents.get(listener);
				if (events != null)
				{
					// n stays at -1 only when the backward search finds no match, because the loop
					// ends there. A break leaves n at the index of the cancelled event, so the
					// added event is not queued.
					int n = -1;
					for (n = events.size() - 1; n >= 0; --n)
					{
						MonitorEvent event = events.get(n);
						if (event.getMonitor() == monitor && !event.isAdded())
						{ // The queued removed event and this added event
							// cancel each other out.
							events.remove(n);
							if (events.size() == 0)
							{
								observerEvents.remove(listener);
							}
							break;
						}
					}

					// If no removed event for the monitor, add the added one.
					if (n == -1)
					{
						events.add(new MonitorEvent(monitor, true));
					}
				}
				else
				{
					// Nothing is queued for this listener, so it is called at once, while the
					// observer lock is held.
					listener.monitorAdded(monitor);
				}
			}
		}

		/**
		 * Notify the subscribers that a monitor has been removed. For a
		 * subscriber with queued events, the removed event is queued unless it
		 * cancels a queued added event for the same monitor.
		 *
		 * @param monitor the monitor that was removed
		 */
		public synchronized void monitorRemoved(DeviceMonitor monitor)
		{
			for (int i = 0; i < subscribers.size(); ++i)
			{
				ObserverCallback listener = subscribers.get(i);
				ArrayList<MonitorEvent> events = observerEvents.get(listener);
				if (events != null)
				{
					// This works like monitorAdded. A queued added event for the same monitor
					// cancels this removal, so the listener never hears of a monitor that came and
					// went.
					int n = -1;
					for (n = events.size() - 1; n >= 0; --n)
					{
						MonitorEvent event = events.get(n);
						if (event.getMonitor() == monitor && event.isAdded())
						{ // This added event occurs before the remove event
							// for the monitor, therefore both events can
							// be removed.
							events.remove(n);
							if (events.size() == 0)
							{
								observerEvents.remove(listener);
							}
							break;
						}
					}

					// If no added event for the monitor, add the removed one.
					if (n == -1)
					{
						events.add(new MonitorEvent(monitor, false));
					}
				}
				else
				{
					listener.monitorRemoved(monitor);
				}
			}

		}
	}

	/**
	 * OhNet callback handler.
	 */
	private class UserListener
	implements ICpDeviceListListener
	{
		/**
		 * Called when adding a discovered device with the Monitor device type.
		 *
		 * @param device the Monitor device
		 */
		public void deviceAdded(final CpDevice device)
		{
			String udn = device.getUdn();

			// When a watch UDN is set, every other device is ignored. With null, all devices are
			// accepted.
			if (watchUDN != null && !watchUDN.equals(udn))
			{
				log.debug("ObserverService: watchUDN filter rejected device with udn "
						+ udn);
				return;
			}

			log.debug("ObserverService: device added for udn " + udn
					+ ": " + device);
			synchronized (addRemoveLock)
			{
				// Ignore the device if its UDN is already in use.
				for (int i = 0; i < devices.size(); ++i)
				{
					if (udn.equals(devices.get(i).getUdn()))
					{
						log.debug("ObserverService: ignoring added device with"
								+ " duplicate udn " + udn);
						return;
					}
				}

				log.debug("ObserverService: calling addRef for device " + device);
				// The reference taken here keeps the device alive until removeCpDevice calls
				// removeRef. Only devices in this list hold such a reference.
				device.addRef();
				devices.add(device);
			}

			// The monitor is built on the ohNet action thread, not in the discovery callback. Its
			// construction makes synchronous proxy calls.
			ohnet.runAction(ObserverService.this.new DeviceAddedAction(device));
		}

		/**
		 * Called when removing a discovered device with the Monitor device type.
		 *
		 * @param device the device
		 */
		public void deviceRemoved(CpDevice device)
		{
			String udn = device.getUdn();

			log.debug("ObserverService: device removed for udn " + udn + ": " + device);

			// The stored instance is passed on rather than the reported one, because the stored
			// instance holds the reference and is the key in monitors.
			CpDevice removeDevice = null;
			synchronized (addRemoveLock)
			{
				for (int i = 0; i < devices.size(); ++i)
				{
					CpDevice d = devices.get(i);
					if (udn.equals(d.getUdn()))
					{
						removeDevice = d;
						break;
					}
				}
			}

			// Reject unknown devices.
			if (removeDevice == null)
			{
				log.debug("ObserverService: ignoring removed device with unknown udn " + udn);
				return;
			}

			// Queue removal of the device on the OhNet action thread.
			ohnet.runAction(new DeviceRemovedAction(removeDevice));
		}
	}

	/**
	 * The action that is run on the OhNet action thread when a device has been
	 * added.
	 */
	private class DeviceAddedAction
	implements Runnable
	{
		/** The device to process when the action runs. */
		private CpDevice device;

		/**
		 * Create a DeviceAddedAction object.
		 *
		 * @param device the newly discovered device
		 */
		public DeviceAddedAction(CpDevice device)
		{
			this.device = device;
		}

		/**
		 * This method creates a new DeviceMonitor for the device.
		 */
		public void run()
		{
			log.debug("DeviceAddedAction starting");

			addDeviceMonitor(device);

			log.debug("DeviceAddedAction ended");
		}
	}

	/**
	 * The action that is run on the OhNet action thread when a discovered
	 * device has disappeared.
	 */
	private class DeviceRemovedAction
	implements Runnable
	{
		private CpDevice device;

		/**
		 * Create a DeviceRemovedAction object.
		 *
		 * @param device the removed device
		 */
		public DeviceRemovedAction(CpDevice device)
		{
			this.device = device;
		}

		/**
		 * The method removes the DeviceMonitor for the device.
		 */
		public void run()
		{
			log.debug("DeviceRemovedAction starting");

			removeDeviceMonitor(device);

			// Refresh the ohNet device lists.
			refreshLists();

			log.debug("DeviceRemovedAction ended");
		}
	}

	/**
	 * Removes a runtime service monitor from monitors.
	 */
	private class RemoveMonitorAction
	implements Runnable
	{
		private CpDevice device;

		/**
		 * Create a RemoveMonitorAction object.
		 *
		 * @param device the CpDevice for the UPnP device
		 */
		public RemoveMonitorAction(CpDevice device)
		{
			this.device = device;
		}

		public void run()
		{
			log.debug("RemoveMonitorAction starting");
			removeDeviceMonitor(device);
			log.debug("RemoveMonitorAction ended");
		}
	}

	/**
	 * The class runs activities on one runtime.
	 */
	private class DeviceMonitor
	implements RuntimeProxy
	{
		/* Device monitor fields: */

		/** The underlying device. */
		private CpDevice device;

		/** List of RuntimeEvents registered with this monitor. */
		private CopyOnWriteArrayList<RuntimeEvents> runtimeEvents =
			new CopyOnWriteArrayList<RuntimeEvents>();

		/* Monitor service fields: */

		/** The monitor proxy. */
		private CpProxyMidazaOrgMonitor1 monitorProxy;

		/** The log proxy. */
		private CpProxyMidazaOrgLog1 logProxy;

		/** Runtime version of the monitored runtime. */
		private String runtimeVersion;

		/** The last value of the LogDataLength property. */
		private long lastLogDataLength;

		/** The last value of the LogStart property. */
		private long lastLogStart;

		/** The last value of the AllContextStatus property. */
		private String lastAllContextStatus = "";

		/** The last value of the AllComponentStatus property. */
		private String lastAllComponentStatus = "";

		/** The last value of the PropertyUpdates property. */
		private String lastPropertyUpdates;

		/** True if the monitor service has initialized. */
		private volatile boolean initialized;

		/** True if the log service has initialized. */
		private volatile boolean initializedLog;

		/** Lock for the proxy objects. */
		private Object proxyLock = new Object();

		/** True if the monitor proxy has been disposed. */
		private boolean monitorProxyDisposed;

		/** Use count for the monitor proxy. */
		private int monitorProxyUseCount;

		/** True if the log proxy has been disposed. */
		private boolean logProxyDisposed;

		/** Use count for the log proxy. */
		private int logProxyUseCount;

		/**
		 * True if the log-updates are enabled.  Log updates do not start until
		 * the service has initialized and this variable is true.
		 */
		private boolean logUpdates;

		/**
		 * Create an instance of DeviceMonitor.
		 *
		 * @param device the device with a Monitor service
		 */
		public DeviceMonitor(CpDevice device)
		{
			this.device = device;
		}

		/**
		 * Create the monitor and log proxies and set up their property change
		 * listeners.
		 */
		public void init()
		{
			log.debug("initializing DeviceMonitor");

			// Create the monitor and log proxies and set up the listeners, but
			// don't subscribe them until start has been called.

			monitorProxy = new CpProxyMidazaOrgMonitor1(device);

			// Fetch the runtime version.
			checkRuntimeVersion();

			// Set up the monitor property change listeners.
			monitorProxy.setPropertyAllContextStatusChanged(
					new AllContextStatusChanged(this));
			monitorProxy.setPropertyAllComponentStatusChanged(
					new AllComponentStatusChanged(this));

			// Property updates are supported only in 0.6.200 and beyond.
			if ("0.6.200".compareTo(runtimeVersion) <= 0)
			{
				monitorProxy.setPropertyPropertyUpdatesChanged(
						new PropertyUpdatesChanged(this));
			}

			logProxy = new CpProxyMidazaOrgLog1(device);

			// Set up the log property change listeners.
			logProxy.setPropertyLogDataLengthChanged(
					new LogDataLengthChanged(this));

			logProxy.setPropertyLogStartChanged(
					new LogStartChanged(this));

			logProxy.setPropertyLogLevelChanged(
					new LogLevelChanged(this));

			// The initial events trigger reading the full status, which sets initialized and
			// initializedLog. Until then, change events and refreshes are ignored.
			monitorProxy.setPropertyInitialEvent(new MonitorInitialEvent(this));
			logProxy.setPropertyInitialEvent(new LogInitialEvent(this));
		}

		/**
		 * Fetch the version of the remote runtime; "0.21" is assumed if it
		 * cannot be retrieved.
 		 */
		private void checkRuntimeVersion()
		{
			log.debug("checking remote runtime version");

			runtimeVersion = getRuntimeVersion();

			log.debug("remote runtime version is " + runtimeVersion);
		}

		/**
		 * Start the device monitor by subscribing to the monitor proxy.
		 */
		public void start()
		{
			log.debug("starting DeviceMonitor");

			// This subscribes only to the monitor, not the Log service. The
			// log proxy is subscribed by setLogUpdates.

			log.debug("DeviceMonitor.start: subscribing monitorProxy " +
					monitorProxy);

			monitorProxy.subscribe();
		}

		/**
		 * Stop the device monitor, disposing the proxies now or when they are
		 * no longer in use, and remove the device.
		 */
		public void stop()
		{
			log.debug("stopping DeviceMonitor");

			synchronized (proxyLock)
			{
				// If the proxy hasn't been disposed, do so now or when the use
				// count drops to zero.
				if (!logProxyDisposed)
				{
					logProxyDisposed = true;
					if (logProxyUseCount == 0)
					{
						log.debug("DeviceMonitor.stop: disposing logProxy " +
								logProxy);
						logProxy.dispose();
					}
					else
					{
						log.debug("DeviceMonitor.stop: disposeProxyLater call "
								+ "for logProxy " + logProxy);
						disposeProxyLater(logProxy);
					}
				}
				else
				{
					log.debug("DeviceMonitor.stop: logProxy is disposed");
				}

				// If the proxy hasn't been disposed, do so now or when the use
				// count drops to zero.
				if (!monitorProxyDisposed)
				{
					monitorProxyDisposed = true;
					if (monitorProxyUseCount == 0)
					{
						log.debug(
								"DeviceMonitor.stop: disposing monitorProxy " +
								monitorProxy);
						monitorProxy.dispose();
					}
					else
					{
						log.debug("DeviceMonitor.stop: disposeProxyLater call "
								+ "for monitorProxy " + monitorProxy);
						disposeProxyLater(monitorProxy);
					}
				}
				else
				{
					log.debug("DeviceMonitor.stop: monitorProxy is disposed");
				}
			}

			// Remove the device from the device list.
			log.debug("calling removeCpDevice");
			// Stopping always releases the device, whichever path removed the monitor.
			removeCpDevice(device);
		}

		/**
		 * Get a monitor proxy object or throw a ProxyError. This increments the
		 * use count, which must be decremented by calling releaseProxy.
		 *
		 * @return the monitor proxy
		 *
		 * @throws ProxyError if the proxy has been disposed, probably because
		 * the monitor service has been terminated
		 */
		private CpProxyMidazaOrgMonitor1 getProxy()
		{
			synchronized (proxyLock)
			{
				// Every getProxy call must be paired with releaseProxy, which callers place in a
				// finally block, so the count is raised before the call can throw.
				++monitorProxyUseCount;

				if (monitorProxyDisposed)
				{ // Proxy has been disposed.
					throw new ProxyError(501,
							"Remote monitor service no longer available");
				}

				return monitorProxy;
			}
		}

		/**
		 * Get a log proxy object or throw a ProxyError. This increments the
		 * use count, which must be decremented by calling releaseLogProxy.
		 *
		 * @return the log proxy
		 *
		 * @throws ProxyError if the proxy has been disposed, probably because
		 * the log service has been terminated
		 */
		private CpProxyMidazaOrgLog1 getLogProxy()
		{
			synchronized (proxyLock)
			{
				++logProxyUseCount;

				if (logProxyDisposed)
				{ // Proxy has been disposed.
					throw new ProxyError(501,
							"Remote log service no longer available");
				}

				return logProxy;
			}
		}

		/**
		 * Release the previously used proxy. Decrement the proxy use count.
		 * If the use count drops to zero and the proxy has been disposed, then
		 * dispose it immediately.
		 */
		private void releaseProxy()
		{
			synchronized (proxyLock)
			{
				--monitorProxyUseCount;
				// The count reaching zero after stop has marked the proxy disposed means this
				// release is the last user, so the deferred disposal happens now.
				if (monitorProxyUseCount == 0 && monitorProxyDisposed)
				{
					disposeProxyNow(monitorProxy);
				}
			}
		}

		/**
		 * Release the previously used log proxy. Decrement the proxy use
		 * count. If the use count drops to zero and the proxy has been
		 * disposed, then dispose it immediately.
		 */
		private void releaseLogProxy()
		{
			synchronized (proxyLock)
			{
				--logProxyUseCount;
				if (logProxyUseCount == 0 && logProxyDisposed)
				{
					disposeProxyNow(logProxy);
				}
			}
		}

		/**
		 * Refresh the monitor status. The refresh is run as an ohNet action.
		 */
		public void refreshMonitor()
		{
			// Only refresh after the initial status values have been read.
			if (initialized)
			{
				log.debug("refreshing monitor status");
				ohnet.runAction(new MonitorRefreshStatusAction(this));
			}
		}

		/**
		 * Refresh the log status. The refresh is run as an ohNet action.
		 */
		public void refreshLog()
		{
			// Only refresh after the log service has initialized.
			if (initializedLog)
			{
				log.debug("refreshing log status");
				ohnet.runAction(new LogRefreshStatusAction(this));
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void startContext(String context)
		throws RuntimeErrorException
		{
			try
			{
				getProxy().syncStartContext(context);
			}
			catch (ProxyError e)
			{
				reportProxyActionError(e, "StartContext");
			}
			finally
			{
				releaseProxy();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void stopContext(String context)
		throws RuntimeErrorException
		{
			try
			{
				getProxy().syncStopContext(context);
			}
			catch (ProxyError e)
			{
				reportProxyActionError(e, "StopContext");
			}
			finally
			{
				releaseProxy();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void stopRuntime()
		throws RuntimeErrorException
		{
			try
			{
				getProxy().syncStopRuntime();
			}
			catch (ProxyError e)
			{
				reportProxyError(e, "StopRuntime");
			}
			finally
			{
				releaseProxy();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void relaunchRuntime()
		throws RuntimeErrorException
		{
			try
			{
				getProxy().syncRelaunchRuntime();
			}
			catch (ProxyError e)
			{
				reportProxyError(e, "RelaunchRuntime");
			}
			finally
			{
				releaseProxy();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public synchronized String getAllContextStatus()
		{
			return lastAllContextStatus;
		}

		/**
		 * {@inheritDoc}
		 */
		public synchronized String getAllComponentStatus()
		{
			return lastAllComponentStatus;
		}

		/**
		 * {@inheritDoc}
		 */
		public String getContextStatus(String context)
		{
			if (context != null)
			{
				return getContextStatusInfo(context);
			}
			else
			{
				throw new NullPointerException(
						"null context name passed to getContextStatus");
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public String getComponentStatus(String component)
		{
			if (component != null)
			{
				return getComponentStatusInfo(component);
			}
			else
			{
				throw new NullPointerException(
						"null component name passed to getComponentStatus");
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public String getContextComponentStatusList(String context)
		{
			if (context != null)
			{
				return getContextComponentStatusInfo(context);
			}
			else
			{
				throw new NullPointerException(
						"null context name passed to getContextComponentStatusList");
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public String getComponentContextStatus(String component)
		{
			if (component != null)
			{
				return getComponentContextStatusInfo(component);
			}
			else
			{
				throw new NullPointerException(
						"null component name passed to getComponentContextStatus");
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public String getHostAndPort()
		throws RuntimeErrorException
		{
			try
			{
				return getProxy().syncGetHostAndPort();
			}
			catch (ProxyError e)
			{
				reportProxyError(e, "GetHostAndPort");
			}
			finally
			{
				releaseProxy();
			}
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		public String getAboutInfo()
		throws RuntimeErrorException
		{
			try
			{
				return getProxy().syncGetAboutInfo();
			}
			catch (ProxyError e)
			{
				reportProxyActionError(e, "GetAboutInfo");
			}
			finally
			{
				releaseProxy();
			}
			return null;
		}

		/**
		 * {@inheritDoc}
		 */
		public String getErrorInfo()
		throws RuntimeErrorException
		{
			try
			{
				String errorInfo = getProxy().syncGetErrorInfo();
				// An empty error string from the remote runtime is returned as null, meaning no
				// error.
				if (!"".equals(errorInfo))
				{
					return errorInfo;
				}
				else
				{
					return null;
				}
			}
			catch (ProxyError e)
			{
				reportProxyError(e, "GetErrorInfo");
			}
			finally
			{
				releaseProxy();
			}
			return null;
		}

		/**
		 * Get the launch error; always null for a remote runtime.
		 *
		 * @return null
		 */
		public String getLaunchError()
		{
			return null;
		}

		/**
		 * Get the value of a property in the runtime monitor.
		 *
		 * @param group the group name or null
		 * @param property the property name
		 *
		 * @return the property value
		 *
		 * @throws RuntimeErrorException if an error occurs retrieving the
		 * property
		 */
		public String getProperty(String group, String property)
		throws RuntimeErrorException
		{
			// The proxy action needs a string, so a null group is sent as "".
			if (group == null) group = "";
			try
			{
				return getProxy().syncGetProperty(group, property);
			}
			catch (ProxyError e)
			{
				reportProxyError(e, "GetProperty");
			}
			finally
			{
				releaseProxy();
			}
			return null;
		}

		/**
		 * Set the value of a property in the runtime monitor.
		 *
		 * @param group the group name or null
		 * @param property the property name
		 * @param value the property value
		 *
		 * @return the value returned by the remote runtime
		 *
		 * @throws RuntimeErrorException if an error occurs setting the
		 * property
		 */
		public String setProperty(String group, String property, String value)
		throws RuntimeErrorException
		{
			if (group == null) group = "";
			try
			{
				return getProxy().syncSetProperty(group, property, value);
			}
			catch (ProxyError e)
			{
				reportProxyError(e, "SetProperty");
			}
			finally
			{
				releaseProxy();
			}
			return null;
		}

		/**
		 * Save the value of a property in the runtime monitor.
		 *
		 * @param group the group name or null
		 * @param property the property name
		 * @param value the property value
		 *
		 * @return the value returned by the remote runtime
		 *
		 * @throws RuntimeErrorException if an error occurs saving the
		 * property
		 */
		public String saveProperty(String group, String property, String value)
		throws RuntimeErrorException
		{
			if (group == null) group = "";
			try
			{
				return getProxy().syncSaveProperty(group, property, value);
			}
			catch (ProxyError e)
			{
				reportProxyError(e, "SaveProperty");
			}
			finally
			{
				releaseProxy();
			}
			return null;
		}

		/**
		 * Get the version of the remote runtime.
		 *
		 * @return the version string, or "0.21" if it cannot be retrieved
		 */
		public String getRuntimeVersion()
		{
			try
			{
				return getProxy().syncGetRuntimeVersion();
			}
			catch (ProxyError e)
			{
				// A runtime that cannot report its version is treated as version "0.21".
				return "0.21";
			}
			finally
			{
				releaseProxy();
			}
		}

		/**
		 * Get a string which represents the statuses of all modules in the
		 * runtime.
		 *
		 * @return the status string
		 *
		 * @throws RuntimeErrorException if the remote call fails
		 */
		public String getAllModuleStatus()
		throws RuntimeErrorException
		{
			try
			{
				return getProxy().syncGetAllModuleStatus();
			}
			catch (ProxyError e)
			{
				reportProxyActionError(e, "GetAllModuleStatus");
			}
			finally
			{
				releaseProxy();
			}
			return null;
		}

		/**
		 * Get the status of the specified module.
		 *
		 * @param module the module name
		 *
		 * @return the module status
		 *
		 * @throws RuntimeErrorException if the remote call fails
		 */
		public String getModuleStatus(String module)
		throws RuntimeErrorException
		{
			try
			{
				return getProxy().syncGetModuleStatus(module);
			}
			catch (ProxyError e)
			{
				reportProxyActionError(e, "GetModuleStatus");
			}
			finally
			{
				releaseProxy();
			}
			return null;
		}

		/**
		 * Get the status of all packages in the runtime.
		 *
		 * @return the status list
		 *
		 * @throws RuntimeErrorException if the remote call fails
		 */
		public String getAllPackageStatus()
		throws RuntimeErrorException
		{
			try
			{
				return getProxy().syncGetAllPackageStatus();
			}
			catch (ProxyError e)
			{
				reportProxyActionError(e, "GetAllPackageStatus");
			}
			finally
			{
				releaseProxy();
			}
			return null;
		}

		/**
		 * Get the current state of a package.
		 *
		 * @param name the FQPN
		 *
		 * @return the package status
		 *
		 * @throws RuntimeErrorException if the remote call fails
		 */
		public String getPackageStatus(String name)
		throws RuntimeErrorException
		{
			try
			{
				return getProxy().syncGetPackageStatus(name);
			}
			catch (ProxyError e)
			{
				reportProxyActionError(e, "GetPackageStatus");
			}
			finally
			{
				releaseProxy();
			}
			return null;
		}

		/**
		 * Get all properties of a package in the runtime monitor.
		 *
		 * @param fqpn the FQPN of the package
		 *
		 * @return the properties
		 *
		 * @throws RuntimeErrorException if the remote call fails
		 */
		public String getAllPackageProperties(String fqpn)
		throws RuntimeErrorException
		{
			try
			{
				return getProxy().syncGetAllPackageProperties(fqpn);
			}
			catch (ProxyError e)
			{
				reportProxyActionError(e, "GetAllPackageProperties");
			}
			finally
			{
				releaseProxy();
			}
			return null;
		}

		/**
		 * Get the value of a package property in the runtime monitor.
		 *
		 * @param fqpn the FQPN of the package
		 * @param name the property name
		 *
		 * @return the property value
		 *
		 * @throws RuntimeErrorException if the remote call fails
		 */
		public String getPackageProperty(String fqpn, String name)
		throws RuntimeErrorException
		{
			try
			{
				return getProxy().syncGetPackageProperty(fqpn, name);
			}
			catch (ProxyError e)
			{
				reportProxyActionError(e, "GetAllPackageProperty");
			}
			finally
			{
				releaseProxy();
			}
			return null;
		}

		/**
		 * Get the AboutInfo string for a package.
		 *
		 * @param module the name of the package
		 *
		 * @return the info
		 *
		 * @throws RuntimeErrorException if the remote call fails
		 */
		public String getPackageAboutInfo(String module)
		throws RuntimeErrorException
		{
			try
			{
				return getProxy().syncGetPackageAboutInfo(module);
			}
			catch (ProxyError e)
			{
				reportProxyActionError(e, "GetPackageAboutInfo");
			}
			finally
			{
				releaseProxy();
			}
			return null;
		}

		/**
		 * Check the validity of a package.
		 *
		 * @param packageName the package name
		 * @param requiredPackages the packages the package requires
		 * @param conflictPackages the packages the package conflicts with
		 *
		 * @throws RuntimeErrorException if the remote call fails
		 */
		public void checkPackage(String packageName,
				String requiredPackages, String conflictPackages)
		throws RuntimeErrorException
		{
			try
			{
				getProxy().syncCheckPackage(packageName, requiredPackages, conflictPackages);
			}
			catch (ProxyError e)
			{
				reportProxyActionError(e, "checkPackage");
			}
			finally
			{
				releaseProxy();
			}
		}

		/**
		 * Install a package.
		 *
		 * @param packageName the package name
		 * @param packageUrl the URL of the package
		 * @param modulesUrl the URL of the package's modules
		 *
		 * @throws RuntimeErrorException if the remote call fails
		 */
		public void installPackage(String packageName,
				String packageUrl, String modulesUrl)
		throws RuntimeErrorException
		{
			try
			{
				getProxy().syncInstallPackage(packageName, packageUrl, modulesUrl);
			}
			catch (ProxyError e)
			{
				reportProxyActionError(e, "InstallPackage");
			}
			finally
			{
				releaseProxy();
			}
		}

		/**
		 * Install a package, replacing another package if one is given.
		 *
		 * @param packageName the package name
		 * @param packageUrl the URL of the package
		 * @param modulesUrl the URL of the package's modules
		 * @param replacementFqpn the FQPN of the package being replaced
		 *
		 * @throws RuntimeErrorException if the remote call fails
		 */
		public void installPackage(String packageName,
				String packageUrl, String modulesUrl, String replacementFqpn)
		throws RuntimeErrorException
		{
			if (replacementFqpn == null)
			{
				// Nothing to replace, so just install the package.
				installPackage(packageName, packageUrl, modulesUrl);
			}
			else
			{
				try
				{
					getProxy().syncReplacePackage(
							packageName, packageUrl, modulesUrl, replacementFqpn);
				}
				catch (ProxyError e)
				{
					reportProxyActionError(e, "ReplacePackage");
				}
				finally
				{
					releaseProxy();
				}
			}
		}

		/**
		 * Remove a package.
		 *
		 * @param fqpn the FQPN of the package to remove
		 *
		 * @throws RuntimeErrorException if the remote call fails
		 */
		public void removePackage(String fqpn)
		throws RuntimeErrorException
		{
			try
			{
				getProxy().syncRemovePackage(fqpn);
			}
			catch (ProxyError e)
			{
				reportProxyActionError(e, "RemovePackage");
			}
			finally
			{
				releaseProxy();
			}
		}

		/**
		 * Undo a package.
		 *
		 * @param fqpn the FQPN of the package to undo
		 *
		 * @throws RuntimeErrorException if the remote call fails
		 */
		public void undoPackage(String fqpn)
		throws RuntimeErrorException
		{
			try
			{
				getProxy().syncUndoPackage(fqpn);
			}
			catch (ProxyError e)
			{
				reportProxyActionError(e, "UndoPackage");
			}
			finally
			{
				releaseProxy();
			}
		}

		/**
		 * {@inheritDoc}
		 *
		 * The length is returned as an integer. If the LogDataLength is greater
		 * than Integer.MAX_VALUE, then the returned value will be wrong.
		 */
		public int getLogDataLength()
		{
			try
			{
				return (int)getLogProxy().syncGetLogDataLength();
			}
			catch (ProxyError e)
			{
				log.debug("Error " + e.getErrorCode() +
						" [" + e.getErrorDescription() +
						"] invoking GetLogDataLength on remote runtime monitor");
			}
			finally
			{
				releaseLogProxy();
			}
			return 0;
		}

		/**
		 * {@inheritDoc}
		 */
		public String getLogData(int start, int len)
		{
			log.debugNoPipe("DeviceMonitor: getLogData start="
						+ start + ", len=" + len);

			try
			{
				String logData = getLogProxy().syncGetLogData(start, len);

				log.debugNoPipe("DeviceMonitor: getLogData returned "
						+ logData.length() + " chars");

				return logData;
			}
			catch (ProxyError e)
			{
				log.debug("Error " + e.getErrorCode() +
						" [" + e.getErrorDescription() +
						"] invoking GetLogData on remote runtime monitor");
			}
			finally
			{
				releaseLogProxy();
			}
			return "";
		}

		/**
		 * {@inheritDoc}
		 */
		public int getLogStart()
		{
			try
			{
				return (int)getLogProxy().syncGetLogStart();
			}
			catch (ProxyError e)
			{
				log.debug("Error " + e.getErrorCode() +
						" [" + e.getErrorDescription() +
						"] invoking GetLogStart on remote runtime monitor");
			}
			finally
			{
				releaseLogProxy();
			}
			return 0;
		}

		/**
		 * {@inheritDoc}
		 */
		public void setLogStart(int position)
		{
			log.debug("DeviceMonitor: setLogStart position=" + position);

			try
			{
				getLogProxy().syncSetLogStart(position);
			}
			catch (ProxyError e)
			{
				log.debug("Error " + e.getErrorCode() +
						" [" + e.getErrorDescription() +
						"] invoking SetLogStart on remote runtime monitor");
			}
			finally
			{
				releaseLogProxy();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void setLogUpdates(boolean updates)
		{
			// Subscribe to or unsubscribe from the log proxy when log updates
			// are turned on or off.
			if (updates && !logUpdates)
			{
				synchronized (proxyLock)
				{
					if (!logProxyDisposed)
					{
						log.debug("ObserverService.setLogUpdates: subscribing logProxy "
								+ logProxy);
						logProxy.subscribe();
					}
				}
				logUpdates = true;
			}
			else if (!updates && logUpdates)
			{
				synchronized (proxyLock)
				{
					if (!logProxyDisposed)
					{
						log.debug("ObserverService.setLogUpdates: unsubscribing logProxy "
								+ logProxy);
						logProxy.unsubscribe();
					}
				}
				logUpdates = false;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public String getLogLevel()
		{
			try
			{
				return getLogProxy().syncGetLogLevel();
			}
			catch (ProxyError e)
			{
				log.debug("Error " + e.getErrorCode() +
						" [" + e.getErrorDescription() +
						"] invoking GetLogLevel on remote runtime monitor");
			}
			finally
			{
				releaseLogProxy();
			}
			return "";
		}

		/**
		 * Add an events listener to the monitor. The listener is added to the
		 * listeners list so that events can be delivered to it. The listener
		 * is also called immediately with the known states of all
		 * contexts and components.
		 *
		 * @param events the listener to add
		 *
		 * @return true if this is a new listener for this Monitor, false
		 * otherwise
		 */
		public boolean addEventListener(RuntimeEvents events)
		{
			// runtimeEvents is a CopyOnWriteArrayList, so the notify loops can iterate it while
			// listeners are added or removed on other threads.
			if (runtimeEvents.contains(events)) return false;
			runtimeEvents.add(events);
			// The new listener is sent the current status at once. notifyStatus sends only the
			// parts that have already been initialized.
			events.listenerAdded(this);

			notifyStatus(events);

			return true;
		}

		/**
		 * Remove the specified listener from the monitor's events listeners
		 * list
		 *
		 * @param events the listener to remove
		 *
		 * @return true if the listener was removed, false otherwise.
		 */
		public boolean removeEventListener(RuntimeEvents events)
		{
			boolean b = runtimeEvents.remove(events);
			if (b) events.listenerRemoved();
			return b;
		}

		/**
		 * {@inheritDoc}
		 */
		public void runAction(Runnable action)
		{
			runtime.runAction(action);
		}

		/**
		 * {@inheritDoc}
		 */
		public void runAction(Runnable action, long timeMillis)
		{
			runtime.runAction(action, timeMillis);
		}

		/**
		 * {@inheritDoc}
		 */
		public void runAsync(Runnable action)
		{
			runtime.runAsync(action);
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean isShutdown()
		{
			return context.isShutdown();
		} 

		/**
		 * Utility method to report a ProxyError. This method is invoked when
		 * a ProxyError occurs attempting to get a variable or invoke an action.
		 *
		 * @param ex the ProxyError that occurred
		 * @param name the name of the action or variable
		 *
		 * @throws RuntimeErrorException always
		 */
		private void reportProxyError(ProxyError ex,
				String name)
		throws RuntimeErrorException
		{
			int errorCode = ex.getErrorCode();
			String errorMsg = ex.getErrorDescription();
			throw new RuntimeErrorException("Error " + errorCode +
					(errorMsg != null ? " [" + errorMsg + "]" : "") +
					" invoking " + name + " on remote runtime monitor",
					errorCode);
		}

		/**
		 * Utility method to report a ProxyError from an action invocation.
		 *
		 * @param ex the ProxyError that occurred
		 * @param name the name of the action or variable
		 *
		 * @throws RuntimeErrorException always
		 */
		private void reportProxyActionError(ProxyError ex,
				String name)
		throws RuntimeErrorException
		{
			int errorCode = ex.getErrorCode();
			String errorMsg = ex.getErrorDescription();
			log.debug("Error " + errorCode + " [" + errorMsg + "] invoking "
					+ name + " on remote runtime monitor");

			// RuntimeActionExceptions are thrown to indicate the reason
			// for the action failure.

			if (errorCode >= RuntimeActionException.ACTION_ERROR)
			{ // It's a runtime action exception.
				if (errorMsg != null)
				{
					throw new RuntimeActionException(errorMsg, errorCode);
				}
				else
				{
					throw new RuntimeActionException(errorCode);
				}
			}
			else
			{
				throw new RuntimeErrorException("Error " + errorCode +
						(errorMsg != null ? " [" + errorMsg + "]" : "") +
						" invoking " + name + " on remote runtime monitor",
						errorCode);
			}
		}

		/**
		 * Utility method to report a ProxyError or PropertyError. This method is
		 * invoked by the property refresh methods when a ProxyError or
		 * PropertyError occurs.
		 *
		 * @param ex the ProxyError or PropertyError that occurred
		 * @param variable the name of the variable that could not be retrieved
		 *
		 * @throws RuntimeErrorException always
		 */
		private void reportPropertyError(RuntimeException ex,
				String variable)
		throws RuntimeErrorException
		{
			int errorCode;
			String errorMsg;
			if (ex instanceof ProxyError)
			{
				ProxyError proxyEx = (ProxyError)ex;
				errorCode = proxyEx.getErrorCode();
				errorMsg = proxyEx.getErrorDescription();
			}
			else
			{ // Not a ProxyError: report error 404 without a description.
				errorCode = 404;
				errorMsg = null;
			}

			throw new RuntimeErrorException("Error " + errorCode +
					(errorMsg != null ? " [" + errorMsg + "]" : "") +
					" accessing " + variable + " property of remote runtime monitor",
					errorCode);
		}

		/**
		 * Get the "name,status" entry for the named context.
		 *
		 * @param contextName the context name
		 *
		 * @return the entry, or an empty string if the context isn't found
		 */
		private String getContextStatusInfo(String contextName)
		{
			String allContextStatus = getAllContextStatus();
			// The string holds name,status pairs, for example "c1,Running,c2,Stopped". Looking up
			// "c2" returns "c2,Stopped", and a name that is not present returns "".
			int csvIndex = 0;
			while (true)
			{
				int nameEnd = allContextStatus.indexOf(',', csvIndex);
				if (nameEnd == -1) return "";

				int statusEnd = allContextStatus.indexOf(',', nameEnd + 1);
				if (statusEnd == -1) statusEnd = allContextStatus.length();

				if (contextName.equals(allContextStatus.substring(csvIndex, nameEnd)))
				{
					return allContextStatus.substring(csvIndex, statusEnd);
				}

				csvIndex = statusEnd + 1;
			}
		}

		/**
		 * Get the "name,type,context,status" entry for the named component.
		 *
		 * @param componentName the component name
		 *
		 * @return the entry, or an empty string if the component isn't found
		 */
		private String getComponentStatusInfo(String componentName)
		{
			String allComponentStatus = getAllComponentStatus();
			// The string holds name,type,context,status tuples, and an entry with fewer than four
			// fields ends the search.
			int csvIndex = 0;
			while (true)
			{
				int nameEnd = allComponentStatus.indexOf(',', csvIndex);
				if (nameEnd == -1) return "";

				int typeEnd = allComponentStatus.indexOf(',', nameEnd + 1);
				if (typeEnd == -1) return "";

				int contextEnd = allComponentStatus.indexOf(',', typeEnd + 1);
				if (contextEnd == -1) return "";

				int statusEnd = allComponentStatus.indexOf(',', contextEnd + 1);
				if (statusEnd == -1) statusEnd = allComponentStatus.length();

				if (componentName.equals(allComponentStatus.substring(csvIndex, nameEnd)))
				{
					return allComponentStatus.substring(csvIndex, statusEnd);
				}

				csvIndex = statusEnd + 1;
			}
		}

		/**
		 * Get the comma-separated entries of all components in the named
		 * context.
		 *
		 * @param contextName the context name
		 *
		 * @return the component entries, empty if there are none
		 */
		private String getContextComponentStatusInfo(String contextName)
		{
			String allComponentStatus = getAllComponentStatus();
			StringBuilder builder = new StringBuilder();
			int csvIndex = 0;
			while (true)
			{
				int nameEnd = allComponentStatus.indexOf(',', csvIndex);
				if (nameEnd == -1) break;

				int typeEnd = allComponentStatus.indexOf(',', nameEnd + 1);
				if (typeEnd == -1) break;

				int contextEnd = allComponentStatus.indexOf(',', typeEnd + 1);
				if (contextEnd == -1) break;

				int statusEnd = allComponentStatus.indexOf(',', contextEnd + 1);
				if (statusEnd == -1) statusEnd = allComponentStatus.length();

				// The context is the third field. Matches are joined with commas, for example
				// "x,t,c1,Running,y,t,c1,Stopped".
				if (contextName.equals(allComponentStatus.substring(typeEnd + 1, contextEnd)))
				{
					if (builder.length() > 0)
					{
						builder.append(',');
					}
					builder.append(allComponentStatus.substring(csvIndex, statusEnd));
				}

				csvIndex = statusEnd + 1;
			}
			return builder.toString();
		}

		/**
		 * Get the "name,status" entry of the context containing the named
		 * component.
		 *
		 * @param componentName the component name
		 *
		 * @return the context entry, or an empty string if not found
		 */
		private String getComponentContextStatusInfo(String componentName)
		{
			String allComponentStatus;
			String allContextStatus;
			// Both strings are read together under the monitor lock, so the component and context
			// lookups use one consistent snapshot.
			synchronized (this)
			{
				allComponentStatus = this.lastAllComponentStatus;
				allContextStatus = this.lastAllContextStatus;
			}

			// Find the context of the component.
			String contextName = null;
			int csvIndex = 0;
			while (true)
			{
				int nameEnd = allComponentStatus.indexOf(',', csvIndex);
				if (nameEnd == -1) break;

				int typeEnd = allComponentStatus.indexOf(',', nameEnd + 1);
				if (typeEnd == -1) break;

				int contextEnd = allComponentStatus.indexOf(',', typeEnd + 1);
				if (contextEnd == -1) break;

				int statusEnd = allComponentStatus.indexOf(',', contextEnd + 1);
				if (statusEnd == -1) statusEnd = allComponentStatus.length();

				if (componentName.equals(allComponentStatus.substring(csvIndex, nameEnd)))
				{
					contextName = allComponentStatus.substring(typeEnd + 1, contextEnd);
					break;
				}

				csvIndex = statusEnd + 1;
			}

			if (contextName != null)
			{
				// Find the entry for the context.
				csvIndex = 0;
				while (true)
				{
					int nameEnd = allContextStatus.indexOf(',', csvIndex);
					if (nameEnd == -1) return "";

					int statusEnd = allContextStatus.indexOf(',', nameEnd + 1);
					if (statusEnd == -1) statusEnd = allContextStatus.length();

					if (contextName.equals(allContextStatus.substring(csvIndex, nameEnd)))
					{
						return allContextStatus.substring(csvIndex, statusEnd);
					}

					csvIndex = statusEnd + 1;
				}
			}
			return "";
		}

		private void monitorInitializeStatus()
		throws RuntimeErrorException
		{
			// Read the status strings and fire the status notifications.

			// Read the AllContextStatus property.
			try
			{
				// Each property read holds and then releases the proxy. A failure throws, which
				// leaves initialized false, so later change events stay ignored.
				lastAllContextStatus = getProxy().getPropertyAllContextStatus();
				log.debug("initial value of AllContextStatus=" +
							lastAllContextStatus);
			}
			catch (ProxyError|PropertyError e)
			{
				reportPropertyError(e, "AllContextStatus");
			}
			finally
			{
				releaseProxy();
			}

			// Read the AllComponentStatus property.
			try
			{
				lastAllComponentStatus =
					getProxy().getPropertyAllComponentStatus();
				log.debug("initial value of AllComponentStatus=" +
							lastAllComponentStatus);
			}
			catch (ProxyError|PropertyError e)
			{
				reportPropertyError(e, "AllComponentStatus");
			}
			finally
			{
				releaseProxy();
			}

			// Fire the change methods.
			notifyAllContexts(null);

			if ("0.6.200".compareTo(runtimeVersion) <= 0)
			{
				// Read the PropertyUpdates property if the runtime version is
				// 0.6.200 or later.
				try
				{
					lastPropertyUpdates = getProxy().getPropertyPropertyUpdates();
					log.debug("initial value of PropertyUpdates=" +
								lastPropertyUpdates);
				}
				catch (ProxyError|PropertyError e)
				{
					reportPropertyError(e, "PropertyUpdates");
				}
				finally
				{
					releaseProxy();
				}

				// Fire the change methods.
				notifyAllPropertyUpdates(null);
			}

			// Do this at the end so that DeviceMonitor.refreshMonitor knows
			// that the initial events have been processed.
			initialized = true;
		}

		private void logInitializeStatus()
		throws RuntimeErrorException
		{
			// With log updates off, nothing is read, but initializedLog is still set so that later
			// LogLevel changes are handled.
			if (logUpdates)
			{
				// Read the LogDataLength property.
				try
				{
					lastLogDataLength = getLogProxy().getPropertyLogDataLength();
					log.debug("initial value of LogDataLength=" +
								lastLogDataLength);
				}
				catch (ProxyError|PropertyError e)
				{
					reportPropertyError(e, "LogDataLength");
				}
				finally
				{
					releaseLogProxy();
				}

				try
				{
					// Read the LogStart value.
					lastLogStart = getLogProxy().syncGetLogStart();
					log.debug("initial value of LogStart=" +
							lastLogStart);
				}
				catch (ProxyError e)
				{
					reportProxyError(e, "GetLogStart");
				}
				finally
				{
					releaseLogProxy();
				}

				// Fire the change methods.
				notifyLogDataLength((int)lastLogDataLength, null);
				notifyLogStart((int)lastLogStart, null);
			}

			// Do this at the end so that DeviceMonitor.refreshLog knows
			// that the initial events have been processed. It is set
			// whether or not log updates are enabled.
			initializedLog = true;
		}

		/**
		 * Notify a single listener of the status of all contexts and
		 * components. If the events instance is null, then all listeners for
		 * this monitor are notified.
		 *
		 * @param events the runtime events listener to notify
		 */
		private void notifyStatus(RuntimeEvents events)
		{
			if (initialized)
			{
				notifyAllContexts(events);

				// Property updates are supported in 0.6.200 and beyond.
				if ("0.6.200".compareTo(runtimeVersion) <= 0)
				{
					notifyAllPropertyUpdates(events);
				}
			}

			// Log values are sent only after the log has initialized with updates on. Otherwise
			// lastLogDataLength and lastLogStart have not been read.
			if (logUpdates && initializedLog)
			{
				notifyLogDataLength((int)lastLogDataLength, events);
				notifyLogStart((int)lastLogStart, events);
			}
		}

		/**
		 * Refresh the monitor status. Set the variables lastAllContextStatus
		 * and lastAllComponentStatus. This method is invoked from
		 * MonitorRefreshStatusAction.run() (in the OhNet action thread).
		 */
		private void monitorRefreshStatus()
		throws RuntimeErrorException
		{
			// Read the AllContextStatus value.
			try
			{
				lastAllContextStatus =
					getProxy().syncGetAllContextStatus();
				log.debug("refreshed value of AllContextStatus=" +
							lastAllContextStatus);
			}
			catch (ProxyError e)
			{
				reportProxyError(e, "GetAllContextStatus");
			}
			finally
			{
				releaseProxy();
			}

			// Read the AllComponentStatus value.
			try
			{
				lastAllComponentStatus =
					getProxy().syncGetAllComponentStatus();
				log.debug("refreshed value of AllComponentStatus=" +
							lastAllComponentStatus);
			}
			catch (ProxyError e)
			{
				reportProxyError(e, "GetAllComponentStatus");
			}
			finally
			{
				releaseProxy();
			}

			notifyAllContexts(null);

			if ("0.6.200".compareTo(runtimeVersion) <= 0)
			{
				// Read the PropertyUpdates value if the runtime version is
				// 0.6.200 or later.
				try
				{
					lastPropertyUpdates =
						getProxy().syncGetPropertyUpdates();
					log.debug("refreshed value of PropertyUpdates=" +
							lastPropertyUpdates);
				}
				catch (ProxyError e)
				{
					reportPropertyError(e, "PropertyUpdates");
				}
				finally
				{
					releaseProxy();
				}
				notifyAllPropertyUpdates(null);
			}
		}

		/**
		 * Refresh the log status. The log data length and log start are read
		 * and notified if log updates are enabled; the log level is always
		 * read and notified.
		 */
		private void logRefreshStatus()
		throws RuntimeErrorException
		{
			if (logUpdates)
			{
				try
				{
					lastLogDataLength =
						getLogProxy().getPropertyLogDataLength();
					log.debug("refreshed value of LogDataLength=" +
								lastLogDataLength);
				}
				catch (ProxyError|PropertyError e)
				{
					reportPropertyError(e, "LogDataLength");
				}
				finally
				{
					releaseLogProxy();
				}

				try
				{
					lastLogStart =
						getLogProxy().syncGetLogStart();
					log.debug("refreshed value of LogStart=" +
							lastLogStart);
				}
				catch (ProxyError e)
				{
					reportProxyError(e, "GetLogStart");
				}
				finally
				{
					releaseLogProxy();
				}

				notifyLogDataLength((int)lastLogDataLength, null);
				notifyLogStart((int)lastLogStart, null);
			}

			String logLevel = getLogLevel();
			log.debug("refreshed value of LogLevel=" + logLevel);

			// Always fire the LogLevel notification.
			notifyLogLevel(logLevel, null);
		}

		/**
		 * Refresh the log data length. This method is called when the log
		 * data length has changed.
		 */
		private void refreshLogDataLength()
		throws RuntimeErrorException
		{
			if (initializedLog)
			{
				// Get the current value of the property.
				try
				{
					long logDataLength =
						getLogProxy().getPropertyLogDataLength();
					log.debugNoPipe("DeviceMonitor: refreshing log data length; "
							+ "logDataLength=" + logDataLength
							+ ", lastLogDataLength="
							+ lastLogDataLength);

					// Only notify if the length increased.
					if (logDataLength > lastLogDataLength)
					{
						notifyLogDataLength((int) logDataLength, null);
					}

					lastLogDataLength = logDataLength;
				}
				catch (ProxyError|PropertyError e)
				{
					reportPropertyError(e, "LogDataLength");
				}
				finally
				{
					releaseLogProxy();
				}
			}
		}

		/**
		 * Refresh the log start. This method is called when the log
		 * start has changed.
		 */
		private void refreshLogStart()
		throws RuntimeErrorException
		{
			if (initializedLog)
			{
				// Get the current value of the log start.
				try
				{
					long logStart =
						getLogProxy().syncGetLogStart();
					log.debug("DeviceMonitor: refreshing log start; "
							+ "logStart=" + logStart
							+ ", lastLogStart=" + lastLogStart);

					// Only notify if the start increased.
					if (logStart > lastLogStart)
					{
						notifyLogStart((int) logStart, null);
					}

					lastLogStart = logStart;
				}
				catch (ProxyError e)
				{
					reportProxyError(e, "GetLogStart");
				}
				finally
				{
					releaseLogProxy();
				}
			}
		}

		/**
		 * Refresh the log level.  This method is called when the log level
		 * changes.  The listeners are always notified, even if the value
		 * hasn't actually changed.
		 */
		private void refreshLogLevel()
		throws RuntimeErrorException
		{
			if (initializedLog)
			{
				try
				{
					String logLevel =
						getLogProxy().getPropertyLogLevel();
					log.debug("DeviceMonitor: refreshing log level; "
							+ "logLevel=" + logLevel);
					// The level is sent on every change event, even when it equals the previous
					// level.
					notifyLogLevel(logLevel, null);
				}
				catch (ProxyError|PropertyError e)
				{
					reportPropertyError(e, "LogLevel");
				}
				finally
				{
					releaseLogProxy();
				}
			}
		}

		/**
		 * Notify listeners that the log data length has changed.
		 *
		 * @param logDataLength the new log data length
		 * @param events the listener to notify; null to notify all listeners
		 */
		private void notifyLogDataLength(int logDataLength,
				RuntimeEvents events)
		{
			if (events == null)
			{
				for (RuntimeEvents e : runtimeEvents)
				{
					e.logUpdate(logDataLength);
				}
			}
			else
			{
				events.logUpdate(logDataLength);
			}
		}

		/**
		 * Notify listeners that the log start has changed.
		 *
		 * @param logStart the new log start
		 * @param events the listener to notify; null to notify all listeners
		 */
		private void notifyLogStart(int logStart, RuntimeEvents events)
		{
			if (events == null)
			{
				for (RuntimeEvents e : runtimeEvents)
				{
					e.logUpdateStart(logStart);
				}
			}
			else
			{
				events.logUpdateStart(logStart);
			}
		}

		/**
		 * Notify listeners that the log level has changed.
		 *
		 * @param logLevel the log level
		 * @param events the listener to notify; null to notify all listeners
		 */
		private void notifyLogLevel(String logLevel, RuntimeEvents events)
		{
			if (events == null)
			{
				for (RuntimeEvents e : runtimeEvents)
				{
					e.logUpdateLevel(logLevel);
				}
			}
			else
			{
				events.logUpdateLevel(logLevel);
			}
		}

		/**
		 * Refresh the context status.  This method is invoked when the
		 * AllContextStatus variable has been evented and needs to be
		 * processed.
		 */
		private void refreshContextStatus()
		throws RuntimeErrorException
		{
			if (initialized)
			{
				try
				{
					// Get the current value of the property.
					String allContextStatus =
						getProxy().getPropertyAllContextStatus();
					log.debug("AllContextStatus=" + allContextStatus);

					// The compare runs against the previous string before it is replaced, because
					// compareAllContexts reads lastAllContextStatus.
					compareAllContexts(allContextStatus);
					lastAllContextStatus = allContextStatus;
				}
				catch (ProxyError|PropertyError e)
				{
					reportPropertyError(e, "AllContextStatus");
				}
				finally
				{
					releaseProxy();
				}
			}
		}

		/**
		 * Refresh the component status. This method is invoked when the
		 * AllComponentStatus variable has been evented and needs to
		 * be processed.
		 */
		private void refreshComponentStatus()
		throws RuntimeErrorException
		{
			if (initialized)
			{
				try
				{
					// Get the current value of the property.
					String allComponentStatus =
						getProxy().getPropertyAllComponentStatus();
					log.debug("AllComponentStatus=" + allComponentStatus);

					compareAllComponents(allComponentStatus);
					lastAllComponentStatus = allComponentStatus;
				}
				catch (ProxyError|PropertyError e)
				{
					reportPropertyError(e, "AllComponentStatus");
				}
				finally
				{
					releaseProxy();
				}
			}
		}

		/**
		 * Refresh the property updates. This method is invoked when the
		 * PropertyUpdates variable changes and needs to be processed.
		 */
		private void refreshPropertyUpdates()
		throws RuntimeErrorException
		{
			if (initialized)
			{
				try
				{
					// Get the current value of the property.
					String propertyUpdates =
						getProxy().getPropertyPropertyUpdates();
					log.debug("PropertyUpdates=" + propertyUpdates);

					comparePropertyUpdates(propertyUpdates);
					lastPropertyUpdates = propertyUpdates;
				}
				catch (ProxyError|PropertyError e)
				{
					reportPropertyError(e, "PropertyUpdates");
				}
				finally
				{
					releaseProxy();
				}
			}
		}

		/**
		 * Invoke notify for all contexts in the allContextStatus string. The
		 * string is parsed into CSV tuples.
		 *
		 * @param events the listener to notify; null to notify all listeners
		 * for this monitor
		 */
		private void notifyAllContexts(RuntimeEvents events)
		{
			int csvIndex = 0, csvIndexNext;
			while (true)
			{
				csvIndexNext = lastAllContextStatus.indexOf(',', csvIndex);
				if (csvIndexNext == -1) break;
				String contextName =
					lastAllContextStatus.substring(csvIndex, csvIndexNext);

				csvIndex = csvIndexNext + 1;
				csvIndexNext = lastAllContextStatus.indexOf(',', csvIndex);
				if (csvIndexNext == -1) csvIndexNext = lastAllContextStatus.length();
				String contextStatus =
					lastAllContextStatus.substring(csvIndex, csvIndexNext);

				// A context's components are notified before the context itself, so listeners know
				// the components when the context status arrives.
				notifyContextComponents(contextName, events);
				notifyContext(contextName, contextStatus, events);

				csvIndex = csvIndexNext + 1;
			}
		}

		/**
		 * Invoke the change method for the named context.
		 *
		 * @param contextName the name of the changing context
		 * @param contextStatus the new context status
		 * @param events the listener to notify; null to notify all listeners
		 * for this monitor
		 */
		private void notifyContext(String contextName, String contextStatus,
				RuntimeEvents events)
		{
			log.debug("DeviceMonitor notifyContext: name=" + contextName +
					", status=" + contextStatus);

			if (events == null)
			{
				for (RuntimeEvents e : runtimeEvents)
				{
					notifyContextListener(contextName, contextStatus, e);
				}
			}
			else
			{
				notifyContextListener(contextName, contextStatus, events);
			}

		}

		/**
		 * Invoke the change method for the specified listener for the named
		 * context.
		 *
		 * @param contextName the name of the changing context
		 * @param contextStatus the new context status
		 * @param events the listener to invoke
		 */
		private void notifyContextListener(String contextName,
				String contextStatus, RuntimeEvents events)
		{
			// Any status outside the five known values is ignored without notice.
			if ("Starting".equals(contextStatus))
			{
				events.contextStarting(contextName);
			}
			else if ("Running".equals(contextStatus))
			{
				events.contextRunning(contextName);
			}
			else if ("Stopping".equals(contextStatus))
			{
				events.contextStopping(contextName);
			}
			else if ("Stopped".equals(contextStatus))
			{
				events.contextStopped(contextName);
			}
			else if ("Failed".equals(contextStatus))
			{
				events.contextFailed(contextName);
			}
		}

		/**
		 * Notify the specified listener of the status of the components in
		 * the named context.
		 *
		 * @param contextName the name of the context
		 * @param events the listener to notify for the context
		 */
		private void notifyContextComponents(String contextName,
				RuntimeEvents events)
		{
			int csvIndex = 0, csvIndexNext;
			while (true)
			{
				csvIndexNext = lastAllComponentStatus.indexOf(',', csvIndex);
				if (csvIndexNext == -1) break;
				String componentName =
					lastAllComponentStatus.substring(csvIndex, csvIndexNext);

				csvIndex = csvIndexNext + 1;
				csvIndexNext = lastAllComponentStatus.indexOf(',', csvIndex);
				// A tuple with fewer than four fields ends the scan, and tuples after it are not
				// examined.
				if (csvIndexNext == -1) break;
				String packageName =
					lastAllComponentStatus.substring(csvIndex, csvIndexNext);

				csvIndex = csvIndexNext + 1;
				csvIndexNext = lastAllComponentStatus.indexOf(',', csvIndex);
				if (csvIndexNext == -1) break;
				String componentContextName =
					lastAllComponentStatus.substring(csvIndex, csvIndexNext);

				csvIndex = csvIndexNext + 1;
				csvIndexNext = lastAllComponentStatus.indexOf(',', csvIndex);
				if (csvIndexNext == -1)
					csvIndexNext = lastAllComponentStatus.length();
				String componentStatus =
					lastAllComponentStatus.substring(csvIndex, csvIndexNext);

				if (componentContextName.equals(contextName))
				{
					notifyComponent(componentName, packageName, contextName,
							componentStatus, events);
				}

				csvIndex = csvIndexNext + 1;
			}
		}

		/**
		 * Notify the specified listener of updates for the named component.
		 *
		 * @param component the name of the updated component
		 * @param packageFqpn the name of the package managing the component
		 * @param contextName the name of the context containing the component
		 * @param componentState the new component state
		 * @param events the listener to notify; null to notify all listeners
		 */
		private void notifyComponent(String component, String packageFqpn,
				String contextName, String componentState,
				RuntimeEvents events)
		{
			log.debug("DeviceMonitor notifyComponent: name=" + component +
					", type=" + packageFqpn +
					", context=" + contextName +
					", status=" + componentState);

			if (events == null)
			{
				for (RuntimeEvents e : runtimeEvents)
				{
					notifyComponentListener(component, packageFqpn, contextName,
							componentState, e);
				}
			}
			else
			{
				notifyComponentListener(component, packageFqpn, contextName,
						componentState, events);
			}
		}

		/**
		 * Notify the specified listener that the named component's state has
		 * changed. The component is part of the named context.
		 *
		 * @param component the name of the updated component
		 * @param packageFqpn the name of the package managing the component
		 * @param contextName the name of the context containing the component
		 * @param componentState the new component state
		 * @param events the listener to notify for the context
		 */
		private void notifyComponentListener(String component,
				String packageFqpn, String contextName,
				String componentState, RuntimeEvents events)
		{
			// Any state outside the eight known values is ignored without notice.
			if ("Starting".equals(componentState))
			{
				events.componentStarting(component, packageFqpn, contextName);
			}
			else if ("Started".equals(componentState))
			{
				events.componentStarted(component, packageFqpn, contextName);
			}
			else if ("Running".equals(componentState))
			{
				events.componentRunning(component, packageFqpn, contextName);
			}
			else if ("Stopping".equals(componentState))
			{
				events.componentStopping(component, packageFqpn, contextName);
			}
			else if ("Stopped".equals(componentState))
			{
				events.componentStopped(component, packageFqpn, contextName);
			}
			else if ("Failed".equals(componentState))
			{
				events.componentFailed(component, packageFqpn, contextName);
			}
			else if ("Error".equals(componentState))
			{
				events.componentError(component, packageFqpn, contextName);
			}
			else if ("Removed".equals(componentState))
			{
				events.componentRemoved(component, packageFqpn, contextName);
			}
		}

		private void notifyAllPropertyUpdates(RuntimeEvents events)
		{
			// The value is parsed only to move past it. Every listed property name is notified.
			int csvIndex = 0, csvIndexNext;
			while (true)
			{
				csvIndexNext = lastPropertyUpdates.indexOf(':', csvIndex);
				if (csvIndexNext == -1) break;
				String propertyName =
					lastPropertyUpdates.substring(csvIndex, csvIndexNext);

				csvIndex = csvIndexNext + 1;
				csvIndexNext = lastPropertyUpdates.indexOf(',', csvIndex);
				if (csvIndexNext == -1) csvIndexNext = lastPropertyUpdates.length();
				String propertyValue =
					lastPropertyUpdates.substring(csvIndex, csvIndexNext);

				notifyPropertyUpdate(propertyName, events);

				csvIndex = csvIndexNext + 1;
			}
		}

		private void notifyPropertyUpdate(String propertyName,
				RuntimeEvents events)
		{
			log.debug("DeviceMonitor notifyPropertyUpdate: name=" + propertyName);

			// The name is split at the first '.': "grp.sub.x" gives group "grp" and name "sub.x".
			// A name with no '.' is logged and not notified.
			int dotIndex = propertyName.indexOf('.');
			if (dotIndex >= 0)
			{
				String group = propertyName.substring(0, dotIndex);
				String name = propertyName.substring(dotIndex + 1);

				if (events == null)
				{
					for (RuntimeEvents listener : runtimeEvents)
					{
						listener.propertyUpdated(group, name);
					}
				}
				else
				{
					events.propertyUpdated(group, name);
				}
			}
			else
			{
				log.debug("incorrect property name " + propertyName);
			}
		}

		/**
		 * Compare the current and last states of the contexts.
		 *
		 * @param allContextStatus the new status string
		 */
		private void compareAllContexts(String allContextStatus)
		{
			// Entries of the old and new strings are paired by position, not by name. A change is
			// notified only when both entries at the same position have the same name. For
			// example, "a,Running,b,Stopped" followed by "a,Running,b,Running" notifies b as
			// Running. An entry whose name differs at its position is not notified, and neither is
			// an entry that exists only in the old string.
			int lastIndex = 0, newIndex = 0;
			while (true)
			{
				// Parse each new context tuple.

				int lastIndexNext =
					lastAllContextStatus.indexOf(',', lastIndex);
				if (lastIndexNext == -1) break;
				String lastName =
					lastAllContextStatus.substring(lastIndex, lastIndexNext);

				int newIndexNext =
					allContextStatus.indexOf(',', newIndex);
				if (newIndexNext == -1) break;
				String newName =
					allContextStatus.substring(newIndex, newIndexNext);

				lastIndex = lastIndexNext + 1;
				lastIndexNext = lastAllContextStatus.indexOf(',', lastIndex);
				if (lastIndexNext == -1) lastIndexNext = lastAllContextStatus.length();
				String lastContextStatus =
					lastAllContextStatus.substring(lastIndex, lastIndexNext);

				newIndex = newIndexNext + 1;
				newIndexNext = allContextStatus.indexOf(',', newIndex);
				if (newIndexNext == -1) newIndexNext = allContextStatus.length();
				String newContextStatus =
					allContextStatus.substring(newIndex, newIndexNext);

				compareContext(lastName, newName, lastContextStatus,
							newContextStatus);

				lastIndex = lastIndexNext + 1;
				newIndex = newIndexNext + 1;
			}

			// Notify any new contexts if there are more in the new string.
			while (true)
			{
				int newIndexNext =
					allContextStatus.indexOf(',', newIndex);
				if (newIndexNext == -1) break;

				String newName =
					allContextStatus.substring(newIndex, newIndexNext);
				newIndex = newIndexNext + 1;
				newIndexNext = allContextStatus.indexOf(',', newIndex);
				if (newIndexNext == -1) newIndexNext = allContextStatus.length();
				String newContextStatus =
					allContextStatus.substring(newIndex, newIndexNext);

				notifyContext(newName, newContextStatus, null);

				newIndex = newIndexNext + 1;
			}
		}

		/**
		 * Compare the states of the specified context. If the state has
		 * changed, then notify the listeners of the state change.
		 *
		 * @param lastName the last name of the context
		 * @param newName the new name of the context
		 * @param lastContextStatus the last context status
		 * @param newContextStatus the new context status
		 */
		private void compareContext(String lastName, String newName,
				String lastContextStatus, String newContextStatus)
		{
			if (lastName.equals(newName) &&
				!lastContextStatus.equals(newContextStatus))
			{
				notifyContext(newName, newContextStatus, null);
			}
		}

		/**
		 * Compare the current and last states of all components. For all
		 * components where the state changed, notify the listeners.
		 *
		 * @param allComponentStatus the status string with the states of all
		 * components
		 */
		private void compareAllComponents(String allComponentStatus)
		{
			// Each component tuple is name,type,context,status, and tuples are paired by position
			// as in compareAllContexts. A tuple cut short in either string ends the pairing.
			int lastIndex = 0, newIndex = 0;
			while (true)
			{
				// Parse each new component tuple.

				int lastIndexNext =
					lastAllComponentStatus.indexOf(',', lastIndex);
				if (lastIndexNext == -1) break;
				String lastName =
					lastAllComponentStatus.substring(lastIndex, lastIndexNext);

				int newIndexNext =
					allComponentStatus.indexOf(',', newIndex);
				if (newIndexNext == -1) break;
				String newName =
					allComponentStatus.substring(newIndex, newIndexNext);

				lastIndex = lastIndexNext + 1;
				lastIndexNext = lastAllComponentStatus.indexOf(',', lastIndex);
				if (lastIndexNext == -1) break;
				String lastType =
					lastAllComponentStatus.substring(lastIndex, lastIndexNext);

				newIndex = newIndexNext + 1;
				newIndexNext = allComponentStatus.indexOf(',', newIndex);
				if (newIndexNext == -1) break;
				String newType =
					allComponentStatus.substring(newIndex, newIndexNext);

				lastIndex = lastIndexNext + 1;
				lastIndexNext = lastAllComponentStatus.indexOf(',', lastIndex);
				if (lastIndexNext == -1) break;
				String lastContextName =
					lastAllComponentStatus.substring(lastIndex, lastIndexNext);

				newIndex = newIndexNext + 1;
				newIndexNext = allComponentStatus.indexOf(',', newIndex);
				if (newIndexNext == -1) break;
				String newContextName =
					allComponentStatus.substring(newIndex, newIndexNext);

				lastIndex = lastIndexNext + 1;
				lastIndexNext = lastAllComponentStatus.indexOf(',', lastIndex);
				if (lastIndexNext == -1) lastIndexNext = lastAllComponentStatus.length();
				String lastComponentStatus =
					lastAllComponentStatus.substring(lastIndex, lastIndexNext);

				newIndex = newIndexNext + 1;
				newIndexNext = allComponentStatus.indexOf(',', newIndex);
				if (newIndexNext == -1) newIndexNext = allComponentStatus.length();
				String newComponentStatus =
					allComponentStatus.substring(newIndex, newIndexNext);

				compareComponent(lastName, newName,
						lastType, newType,
						lastContextName, newContextName,
						lastComponentStatus, newComponentStatus);

				lastIndex = lastIndexNext + 1;
				newIndex = newIndexNext + 1;
			}

			// Notify any new components if there are more in the new string.
			while (true)
			{
				int newIndexNext =
					allComponentStatus.indexOf(',', newIndex);
				if (newIndexNext == -1) break;

				String newName =
					allComponentStatus.substring(newIndex, newIndexNext);
				newIndex = newIndexNext + 1;

				newIndexNext =
					allComponentStatus.indexOf(',', newIndex);
				if (newIndexNext == -1) break;
				String newType =
					allComponentStatus.substring(newIndex, newIndexNext);
				newIndex = newIndexNext + 1;

				newIndexNext =
					allComponentStatus.indexOf(',', newIndex);
				if (newIndexNext == -1) break;
				String newContextName =
					allComponentStatus.substring(newIndex, newIndexNext);
				newIndex = newIndexNext + 1;

				newIndexNext = allComponentStatus.indexOf(',', newIndex);
				if (newIndexNext == -1) newIndexNext = allComponentStatus.length();
				String newStatus =
					allComponentStatus.substring(newIndex, newIndexNext);

				notifyComponent(newName, newType, newContextName, newStatus, null);

				newIndex = newIndexNext + 1;
			}
		}

		/**
		 * Compare the named component. If its state has changed, notify the
		 * current listeners of the component change.
		 *
		 * @param lastName the last component name
		 * @param newName the new component name
		 * @param lastComponentType the last component type
		 * @param newComponentType the new component type
		 * @param lastContextName the last context name
		 * @param newContextName the new context name
		 * @param lastComponentState the last component state
		 * @param newComponentState the new component state
		 */
		private void compareComponent(String lastName, String newName,
				String lastComponentType, String newComponentType,
				String lastContextName, String newContextName,
				String lastComponentState, String newComponentState)
		{
			// A component moved to another context at the same position counts as a different
			// entry and is not notified here.
			if (lastName.equals(newName) && lastContextName.equals(newContextName))
			{
				if (!lastComponentState.equals(newComponentState))
				{
					notifyComponent(newName, newComponentType,
							newContextName, newComponentState, null);
				}
			}
		}

		private void comparePropertyUpdates(String propertyUpdates)
		{
			// Property updates use name:value tuples separated by commas, for example
			// "grp.a:1,grp.b:2". The name ends at the first ':' and the value at the next ','.
			// Tuples are paired by position as for contexts.
			int lastIndex = 0, newIndex = 0;
			while (true)
			{
				// Parse each new property tuple.

				int lastIndexNext =
					lastPropertyUpdates.indexOf(':', lastIndex);
				if (lastIndexNext == -1) break;
				String lastName =
					lastPropertyUpdates.substring(lastIndex, lastIndexNext);

				int newIndexNext =
					propertyUpdates.indexOf(':', newIndex);
				if (newIndexNext == -1) break;
				String newName =
					propertyUpdates.substring(newIndex, newIndexNext);

				lastIndex = lastIndexNext + 1;
				lastIndexNext = lastPropertyUpdates.indexOf(',', lastIndex);
				if (lastIndexNext == -1) lastIndexNext = lastPropertyUpdates.length();
				String lastValue =
					lastPropertyUpdates.substring(lastIndex, lastIndexNext);

				newIndex = newIndexNext + 1;
				newIndexNext = propertyUpdates.indexOf(',', newIndex);
				if (newIndexNext == -1) newIndexNext = propertyUpdates.length();
				String newValue =
					propertyUpdates.substring(newIndex, newIndexNext);

				comparePropertyUpdate(lastName, newName, lastValue, newValue);

				lastIndex = lastIndexNext + 1;
				newIndex = newIndexNext + 1;
			}

			// Notify any new property if there are more in the new string.
			while (true)
			{
				int newIndexNext =
					propertyUpdates.indexOf(':', newIndex);
				if (newIndexNext == -1) break;

				String newName =
					propertyUpdates.substring(newIndex, newIndexNext);
				newIndex = newIndexNext + 1;

				newIndexNext = propertyUpdates.indexOf(',', newIndex);
				if (newIndexNext == -1) newIndexNext = propertyUpdates.length();
				String newValue =
					propertyUpdates.substring(newIndex, newIndexNext);

				notifyPropertyUpdate(newName, null);

				newIndex = newIndexNext + 1;
			}
		}

		/**
		 * Compare the last and new values of a property update. If the value
		 * has changed, notify the listeners.
		 *
		 * @param lastName the last property name
		 * @param newName the new property name
		 * @param lastValue the last value
		 * @param newValue the new value
		 */
		private void comparePropertyUpdate(String lastName, String newName,
				String lastValue, String newValue)
		{
			// Only the name is passed on. Listeners must read the value themselves.
			if (lastName.equals(newName) && !lastValue.equals(newValue))
			{
				notifyPropertyUpdate(newName, null);
			}
		}
	}

	/**
	 * OhNet action that refreshes the monitor status.
	 */
	private class MonitorRefreshStatusAction
	implements Runnable
	{
		/** The monitor device to refresh. */
		private DeviceMonitor monitor;

		/**
		 * Construct the MonitorRefreshStatusAction object passing in the
		 * DeviceMonitor object.
		 *
		 * @param monitor the monitor to refresh
		 */
		public MonitorRefreshStatusAction(DeviceMonitor monitor)
		{
			this.monitor = monitor;
		}

		/**
		 * Run the refresh action.
		 */
		public void run()
		{
			log.debug("MonitorRefreshStatusAction starting");

			try
			{
				monitor.monitorRefreshStatus();
			}
			catch (RuntimeErrorException e)
			{
				// Just stop. Nothing else to do.
			}

			log.debug("MonitorRefreshStatusAction ended");
		}
	}

	/**
	 * OhNet action that refreshes the log status.
	 */
	private class LogRefreshStatusAction
	implements Runnable
	{
		/** The monitor device to refresh. */
		private DeviceMonitor monitor;

		/**
		 * Construct the LogRefreshStatusAction object passing in the
		 * DeviceMonitor object.
		 *
		 * @param monitor the monitor to refresh
		 */
		public LogRefreshStatusAction(DeviceMonitor monitor)
		{
			this.monitor = monitor;
		}

		/**
		 * Run the refresh action.
		 */
		public void run()
		{
			log.debug("LogRefreshStatusAction starting");

			try
			{
				monitor.logRefreshStatus();
			}
			catch (RuntimeErrorException e)
			{
				// Just stop. Nothing else to do.
			}

			log.debug("LogRefreshStatusAction ended");
		}
	}

	/**
	 * Called by the UPnP system on the initial event of the monitor proxy.
	 * The initialization is run as an ohNet action.
	 */
	private class MonitorInitialEvent
	implements IPropertyChangeListener
	{
		/** The monitor device to initialize. */
		private DeviceMonitor monitor;

		/**
		 * Create the object which receives the initial runtime monitor
		 * initialization event.
		 *
		 * @param monitor the DeviceMonitor object to initialize
		 */
		public MonitorInitialEvent(DeviceMonitor monitor)
		{
			this.monitor = monitor;
		}

		public void notifyChange()
		{
			log.debug("MonitorInitialEvent: notifyChange time=" +
					System.currentTimeMillis());

			// Run the initialization as an ohNet action.
			ohnet.runAction(new MonitorInitialEventAction(monitor));
		}
	}

	/**
	 * OhNet action used to initialize the monitor device.
	 */
	private class MonitorInitialEventAction
	implements Runnable
	{
		/** The monitor device to initialize. */
		private DeviceMonitor monitor;

		/**
		 * Construct the MonitorInitialEventAction object passing in the
		 * DeviceMonitor object.
		 *
		 * @param monitor the monitor to initialize
		 */
		public MonitorInitialEventAction(DeviceMonitor monitor)
		{
			this.monitor = monitor;
		}

		/**
		 * Initialize the monitor device.
		 */
		public void run()
		{
			log.debug("MonitorInitialEventAction starting");

			try
			{
				monitor.monitorInitializeStatus();
			}
			catch (RuntimeErrorException e)
			{
				// Just stop. Nothing else to do.
			}

			log.debug("MonitorInitialEventAction ended");
		}
	}

	/**
	 * Called by the UPnP system on the initial event of the log proxy. The
	 * initialization is run as an ohNet action.
	 */
	private class LogInitialEvent
	implements IPropertyChangeListener
	{
		/** The monitor device to initialize. */
		private DeviceMonitor monitor;

		/**
		 * Create the object which receives the initial runtime log
		 * initialization event.
		 *
		 * @param monitor the DeviceMonitor object to initialize
		 */
		public LogInitialEvent(DeviceMonitor monitor)
		{
			this.monitor = monitor;
		}

		public void notifyChange()
		{
			log.debug("LogInitialEvent: notifyChange time=" +
					System.currentTimeMillis());

			// Run the initialization as an ohNet action.
			ohnet.runAction(new LogInitialEventAction(monitor));
		}
	}

	/**
	 * OhNet action used to initialize the log of the monitor device.
	 */
	private class LogInitialEventAction
	implements Runnable
	{
		/** The monitor device to initialize. */
		private DeviceMonitor monitor;

		/**
		 * Construct the LogInitialEventAction object passing in the
		 * DeviceMonitor object.
		 *
		 * @param monitor the monitor to initialize
		 */
		public LogInitialEventAction(DeviceMonitor monitor)
		{
			this.monitor = monitor;
		}

		/**
		 * Initialize the log.
		 */
		public void run()
		{
			log.debug("LogInitialEventAction starting");

			try
			{
				monitor.logInitializeStatus();
			}
			catch (RuntimeErrorException e)
			{
				// Just stop. Nothing else to do.
			}

			log.debug("LogInitialEventAction ended");
		}
	}

	/**
	 * Called by the UPnP system when the AllContextStatus variable has been
	 * changed.
	 */
	private class AllContextStatusChanged
	implements IPropertyChangeListener
	{
		/** The monitor device to refresh. */
		private DeviceMonitor monitor;

		/**
		 * Create the object which receives an AllContextStatus updated event
		 * from the UPnP system.
		 *
		 * @param monitor the DeviceMonitor object that was changed 
		 */
		public AllContextStatusChanged(DeviceMonitor monitor)
		{
			this.monitor = monitor;
		}

		public void notifyChange()
		{
			log.debug("AllContextStatusChanged: notifyChange time=" +
					System.currentTimeMillis());

			// Run the refresh as an ohNet action.
			ohnet.runAction(new AllContextStatusChangedAction(monitor));
		}
	}

	/**
	 * OhNet action used to refresh the context status.
	 */
	private class AllContextStatusChangedAction
	implements Runnable
	{
		/** The monitor device to refresh. */
		private DeviceMonitor monitor;

		/**
		 * Construct the action which refreshes the context status.
		 *
		 * @param monitor the monitor to refresh
		 */
		public AllContextStatusChangedAction(DeviceMonitor monitor)
		{
			this.monitor = monitor;
		}

		/**
		 * Refresh the all-context state.
		 */
		public void run()
		{
			log.debug("AllContextStatusChangedAction starting");

			try
			{
				monitor.refreshContextStatus();
			}
			catch (RuntimeErrorException e)
			{
				// Just stop. Nothing else to do.
			}

			log.debug("AllContextStatusChangedAction ended");
		}
	}

	/**
	 * Called by the UPnP system when the AllComponentStatus variable has been
	 * changed.
	 */
	private class AllComponentStatusChanged
	implements IPropertyChangeListener
	{
		/** The monitor device to refresh. */
		private DeviceMonitor monitor;

		/**
		 * Constructs the object which receives the AllComponentStatus updated
		 * event from the UPnP system.
		 *
		 * @param monitor the DeviceMonitor object that was changed
		 */
		public AllComponentStatusChanged(DeviceMonitor monitor)
		{
			this.monitor = monitor;
		}

		public void notifyChange()
		{
			log.debug("AllComponentStatusChanged: notifyChange time="
					+ System.currentTimeMillis());

			// Run the refresh as an ohNet action.
			ohnet.runAction(new AllComponentStatusChangedAction(monitor));
		}
	}

	/**
	 * OhNet action used to refresh the component status.
	 */
	private class AllComponentStatusChangedAction
	implements Runnable
	{
		/** The monitor device to refresh. */
		private DeviceMonitor monitor;

		/**
		 * Construct the action which refreshes the component status.
		 *
		 * @param monitor the monitor to refresh
		 */
		public AllComponentStatusChangedAction(DeviceMonitor monitor)
		{
			this.monitor = monitor;
		}

		/**
		 * Refresh the all-component state.
		 */
		public void run()
		{
			log.debug("AllComponentStatusChangedAction starting");

			try
			{
				monitor.refreshComponentStatus();
			}
			catch (RuntimeErrorException e)
			{
				// Just stop. Nothing else to do.
			}

			log.debug("AllComponentStatusChangedAction ended");
		}
	}

	/**
	 * Called by the UPnP system when the PropertyUpdates variable has been
	 * changed.
	 */
	private class PropertyUpdatesChanged
	implements IPropertyChangeListener
	{
		/** The monitor device to refresh. */
		private DeviceMonitor monitor;

		/**
		 * Constructs the object which receives the PropertyUpdates updated
		 * event from the UPnP system.
		 *
		 * @param monitor the DeviceMonitor object that was changed
		 */
		public PropertyUpdatesChanged(DeviceMonitor monitor)
		{
			this.monitor = monitor;
		}

		public void notifyChange()
		{
			log.debug("PropertyUpdatesChanged: notifyChange time="
					+ System.currentTimeMillis());

			// Run the refresh as an ohNet action.
			ohnet.runAction(new PropertyUpdatesChangedAction(monitor));
		}
	}

	/**
	 * OhNet action used to refresh the property updates.
	 */
	private class PropertyUpdatesChangedAction
	implements Runnable
	{
		/** The monitor device to refresh. */
		private DeviceMonitor monitor;

		/**
		 * Construct the action which refreshes the property updates.
		 *
		 * @param monitor the monitor to refresh
		 */
		public PropertyUpdatesChangedAction(DeviceMonitor monitor)
		{
			this.monitor = monitor;
		}

		/**
		 * Refresh the property updates.
		 */
		public void run()
		{
			log.debug("PropertyUpdatesChangedAction starting");

			try
			{
				monitor.refreshPropertyUpdates();
			}
			catch (RuntimeErrorException e)
			{
				// Just stop. Nothing else to do.
			}

			log.debug("PropertyUpdatesChangedAction ended");
		}
	}

	/**
	 * Called by the UPnP system when the LogDataLength variable has been
	 * changed.
	 */
	private class LogDataLengthChanged
	implements IPropertyChangeListener
	{
		/** The monitor device to refresh. */
		private DeviceMonitor monitor;

		/**
		 * Create the object which receives an LogDataLength updated event
		 * from the UPnP system.
		 *
		 * @param monitor the monitor to refresh
		 */
		public LogDataLengthChanged(DeviceMonitor monitor)
		{
			this.monitor = monitor;
		}

		public void notifyChange()
		{
			log.debugNoPipe("DeviceMonitor: LogDataLength property has changed");

			// Run the refresh as an ohNet action.
			ohnet.runAction(new LogDataLengthChangedAction(monitor));
		}
	}

	/**
	 * The action that takes place on the OhNet processing thread when the
	 * LogDataLength variable has changed.
	 */
	private class LogDataLengthChangedAction
	implements Runnable
	{
		/** The monitor to refresh. */
		private DeviceMonitor monitor;

		/**
		 * Construct the action object from the arguments.
		 *
		 * @param monitor the monitor to change
		 */
		public LogDataLengthChangedAction(DeviceMonitor monitor)
		{
			this.monitor = monitor;
		}

		/**
		 * Refresh the log data length from the LogDataLength state variable.
		 */ 
		public void run()
		{
			try
			{
				monitor.refreshLogDataLength();
			}
			catch (RuntimeErrorException e)
			{
				// Just stop. Nothing else to do.
			}
		}
	}

	/**
	 * Called by the UPnP system when the LogStart variable has been
 	 * changed.
	 */
	private class LogStartChanged
	implements IPropertyChangeListener
	{
		/** The monitor device to refresh. */
		private DeviceMonitor monitor;

		/**
		 * Create the object which receives an LogStart updated event
		 * from the UPnP system.
		 *
		 * @param monitor the monitor to refresh
		 */
		public LogStartChanged(DeviceMonitor monitor)
		{
			this.monitor = monitor;
		}

		public void notifyChange()
		{
			log.debug("DeviceMonitor: LogStart property has changed");

			// Run the refresh as an ohNet action.
			ohnet.runAction(new LogStartChangedAction(monitor));
		}
	}

	/**
	 * The action that takes place on the OhNet processing thread when the
	 * LogStart variable has changed.
	 */
	private class LogStartChangedAction
	implements Runnable
	{
		/** The monitor to refresh. */
		private DeviceMonitor monitor;

		/**
		 * Construct the action object from the arguments.
		 *
		 * @param monitor the monitor to change
		 */
		public LogStartChangedAction(DeviceMonitor monitor)
		{
			this.monitor = monitor;
		}

		/**
		 * Refresh the log start of the monitor.
		 */ 
		public void run()
		{
			try
			{
				monitor.refreshLogStart();
			}
			catch (RuntimeErrorException e)
			{
				// Just stop. Nothing else to do.
			}
		}
	}

	/**
	 * Called by the UPnP system when the LogLevel variable has been
 	 * changed.
	 */
	private class LogLevelChanged
	implements IPropertyChangeListener
	{
		/** The monitor device to refresh. */
		private DeviceMonitor monitor;

		/**
		 * Create the object which receives an LogLevel updated event
		 * from the UPnP system.
		 *
		 * @param monitor the monitor to refresh
		 */
		public LogLevelChanged(DeviceMonitor monitor)
		{
			this.monitor = monitor;
		}

		public void notifyChange()
		{
			log.debug("DeviceMonitor: LogLevel property has changed");

			// Run the refresh as an ohNet action.
			ohnet.runAction(new LogLevelChangedAction(monitor));
		}
	}

	/**
	 * The action that takes place on the OhNet processing thread when the
	 * LogLevel variable has changed.
	 */
	private class LogLevelChangedAction
	implements Runnable
	{
		/** The monitor to refresh. */
		private DeviceMonitor monitor;

		/**
		 * Construct the action object from the arguments.
		 *
		 * @param monitor the monitor to change
		 */
		public LogLevelChangedAction(DeviceMonitor monitor)
		{
			this.monitor = monitor;
		}

		/**
		 * Refresh the log level from the LogLevel state variable.
		 */ 
		public void run()
		{
			try
			{
				monitor.refreshLogLevel();
			}
			catch (RuntimeErrorException e)
			{
				// Just stop. Nothing else to do.
			}
		}
	}
}
