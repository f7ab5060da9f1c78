// Stand-in for the ohNet library (stubs/ohnet): the library instance. It lists the machine's IPv4
// adapters, holds the device server's port, and connects the devices it publishes to the control
// point device lists of the same process; list callbacks and events run on its one event thread.
package org.openhome.net.core;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.openhome.net.controlpoint.CpDeviceList;
import org.openhome.net.device.DvDevice;

public class Library
{
    private static volatile Library sCurrent;
    private static final AtomicInteger sThreadCount = new AtomicInteger();

    private InitParams iParams;
    private volatile int iDebugLevel;
    private NetworkAdapter iCurrentAdapter;
    private ServerSocket iDvServer;
    private ExecutorService iEvents;
    private final List<DvDevice> iDevices = new ArrayList<>();
    private final List<CpDeviceList> iLists = new ArrayList<>();

    /** The initialised library that has not been closed yet. */
    static Library current()
    {
        return sCurrent;
    }

    public void setDebugLevel(int aMask)
    {
        iDebugLevel = aMask;
    }

    public synchronized void initialise(InitParams aParams)
    {
        iParams = aParams;
        iEvents = Executors.newSingleThreadExecutor(this::newThread);
        sCurrent = this;
    }

    /** The adapters the params allow: loopback only, loopback included, or all but loopback. */
    List<NetworkAdapter> adapters()
    {
        List<NetworkAdapter> adapters = new ArrayList<>();
        try
        {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (!ni.isUp() || (ni.isLoopback() ? !iParams.iIncludeLoopback && !iParams.iLoopbackOnly : iParams.iLoopbackOnly))
                    continue;
                for (InterfaceAddress address : ni.getInterfaceAddresses())
                    if (address.getAddress() instanceof Inet4Address)
                        adapters.add(new NetworkAdapter((Inet4Address)address.getAddress(), address.getNetworkPrefixLength()));
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return adapters;
    }

    public synchronized void setCurrentSubnet(NetworkAdapter aAdapter)
    {
        iCurrentAdapter = aAdapter;
    }

    /** The chosen adapter, else the first one there is. */
    public synchronized NetworkAdapter getCurrentSubnet()
    {
        if (iCurrentAdapter == null)
        {
            List<NetworkAdapter> adapters = adapters();
            return adapters.isEmpty() ? null : adapters.get(0);
        }
        return iCurrentAdapter;
    }

    public synchronized DeviceStack startDv()
    {
        if (iDvServer == null)
        {
            try
            {
                InetAddress bindAddress = iParams.iLoopbackOnly ? InetAddress.getLoopbackAddress() : null;
                iDvServer = new ServerSocket(iParams.iDvServerPort, 50, bindAddress);
            }
            catch (BindException e)
            {
                throw new ErrorNetworkAddressInUse(e);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
            log(DebugLevel.Network, "DvStack: server port " + iDvServer.getLocalPort());
        }
        return new DeviceStack(this);
    }

    public synchronized int getDvServerPort()
    {
        return iDvServer.getLocalPort();
    }

    /** Starts the control point on the adapter of that subnet, which becomes the current one. */
    public synchronized ControlPointStack startCp(Inet4Address aSubnet)
    {
        for (NetworkAdapter adapter : adapters())
        {
            if (adapter.getSubnet().equals(aSubnet))
            {
                iCurrentAdapter = adapter;
                return new ControlPointStack(this);
            }
        }
        throw new IllegalArgumentException("no network adapter on subnet " + aSubnet.getHostAddress());
    }

    public synchronized void close()
    {
        if (iDvServer != null)
        {
            try
            {
                iDvServer.close();
            }
            catch (IOException e)
            {
                log(DebugLevel.Network, "DvStack: " + e);
            }
            iDvServer = null;
        }
        iEvents.shutdown();
        if (sCurrent == this)
            sCurrent = null;
    }

    public void abortProcess()
    {
        Runtime.getRuntime().halt(1);
    }

    /** Writes a line to the log output if aLevel is in the debug mask. */
    public void log(DebugLevel aLevel, String aMessage)
    {
        IMessageListener output = iParams == null ? null : iParams.iLogOutput;
        if (output != null && (iDebugLevel & aLevel.intValue()) != 0)
            output.message(aMessage + "\n");
    }

    /** A daemon thread that tells the thread exit listener when it ends. */
    public Thread newThread(Runnable aRunnable)
    {
        Thread thread = new Thread(() -> {
            try
            {
                aRunnable.run();
            }
            finally
            {
                if (iParams.iThreadExitHandler != null)
                    iParams.iThreadExitHandler.threadExit();
            }
        }, "ohNet-" + sThreadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }

    /** Runs aEvent on the event thread, in order with the other events; dropped once closed. */
    public synchronized void post(Runnable aEvent)
    {
        if (!iEvents.isShutdown())
            iEvents.execute(aEvent);
    }

    public synchronized void publish(DvDevice aDevice)
    {
        log(DebugLevel.Device, "DvDevice: published " + aDevice.getUdn());
        iDevices.add(aDevice);
        for (CpDeviceList list : iLists)
            list.found(aDevice);
    }

    public synchronized void withdraw(DvDevice aDevice)
    {
        if (iDevices.remove(aDevice))
        {
            log(DebugLevel.Device, "DvDevice: withdrawn " + aDevice.getUdn());
            for (CpDeviceList list : iLists)
                list.lost(aDevice);
        }
    }

    /** Adds aList if new and offers it every published device. */
    public synchronized void search(CpDeviceList aList)
    {
        if (!iLists.contains(aList))
            iLists.add(aList);
        for (DvDevice device : iDevices)
            aList.found(device);
    }

    public synchronized void removeList(CpDeviceList aList)
    {
        iLists.remove(aList);
    }
}
