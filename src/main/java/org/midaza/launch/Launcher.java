package org.midaza.launch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.midaza.core.LauncherImpl;

/*
 * Starts the runtime from the directory of the launcher jar, and starts it again while
 * the runtime asks for a relaunch.
 */
public class Launcher
  {
  // standard input of the current launch
  private static volatile PipedOutputStream console;

  public static void main(String[] args) throws Exception
    {
    // the launcher directory holds the runtime jar, its package file and the extension directory
    File launcherDir = new File(Launcher.class.getProtectionDomain().getCodeSource()
      .getLocation().toURI()).getParentFile();
    File extDir = new File(launcherDir, "ext");
    extDir.mkdirs();

    Properties props = new Properties();
    props.setProperty(".libExtDir", extDir.getPath());
    // The jar manifest must carry an implementation version; setProperty throws on a null value.
    props.setProperty(".runtimeVersion", Launcher.class.getPackage().getImplementationVersion());
    // A one-element array, so that launch can hand back a log buffer that the next launch gets.
    StringBuilder[] logBuffer = new StringBuilder[1];
    boolean relaunch;

    // standard input is read here and handed to the console of the current launch, so that a
    // console still reading for an earlier launch gets nothing of the next one's input
    BufferedReader consoleReader = newConsole();
    Thread input = new Thread(Launcher::copyInput);
    // A daemon, so that a read blocked on standard input does not keep the JVM alive.
    input.setDaemon(true);
    input.start();
    do
      {
      // Applied before the scan, so that replaced and deleted files are not picked up.
      applyExtensions(extDir);

      // find package files and module files, the newest version of each module is active
      ArrayList<File> packageFiles = new ArrayList<File>();
      Map<String,File> moduleMap = new HashMap<String,File>();
      ArrayList<File> inactiveModules = new ArrayList<File>();
      for (File dir : new File[]{launcherDir, extDir})
        for (File file : dir.listFiles())
          {
          String name = file.getName().toLowerCase();
          if (name.endsWith(".jmpkg"))
            packageFiles.add(file);
          else if (name.endsWith(".jar") || name.endsWith(".zip"))
            {
            String key = LauncherImpl.getPackageKey(name);
            File active = moduleMap.get(key);
            // An equal or older version stays inactive, so on a tie the file found first is kept,
            // and launcherDir is scanned before extDir.
            if (active != null && compareVersions(file, active) <= 0)
              inactiveModules.add(file);
            else
              {
              if (active != null)
                inactiveModules.add(active);
              moduleMap.put(key, file);
              }
            }
          }

      relaunch = LauncherImpl.launch(args, props, consoleReader, System.out,
        packageFiles, moduleMap, inactiveModules, null, logBuffer);
      // Closing ends the old console's input, so its reader sees end of stream.
      console.close();
      consoleReader = newConsole();
      // Tells every later launch that it is a relaunch.
      props.setProperty(".relaunch", "true");
      }
    while (relaunch);
    // Exits even if threads of the last launch are still running.
    System.exit(0);
    }

  /*
   * Return the console reader of a new launch.
   */
  private static BufferedReader newConsole() throws IOException
    {
    PipedInputStream consoleInput = new PipedInputStream();
    console = new PipedOutputStream(consoleInput);
    return new BufferedReader(new InputStreamReader(consoleInput));
    }

  /*
   * Copy standard input to the console of the current launch.
   */
  private static void copyInput()
    {
    try
      {
      for (int b; (b = System.in.read()) != -1; )
        {
        try
          {
          // Fails once the reader of this launch is gone; the byte is then dropped.
          console.write(b);
          console.flush();
          }
        catch (IOException e)
          {
          // the console of this launch reads no more
          }
        }
      // At the end of standard input the current console is closed, so its reader sees end of
      // stream.
      console.close();
      }
    catch (IOException e)
      {
      }
    }

  /*
   * Compare the versions in two module file names.
   */
  private static int compareVersions(File file1, File file2)
    {
    String version1 = LauncherImpl.getModuleVersion(file1.getName());
    String version2 = LauncherImpl.getModuleVersion(file2.getName());
    // A name without a version compares as the empty version.
    return LauncherImpl.compareVersion(version1 != null ? version1 : "",
      version2 != null ? version2 : "");
    }

  /*
   * Apply what package management left in the extension directory: NAME.jmnew replaces
   * NAME, a NAME.jmdel marker deletes NAME and itself, a .jmtemp download is deleted.
   */
  private static void applyExtensions(File extDir)
    {
    // sorted, so that for each NAME the marker comes before the new file
    String[] names = extDir.list();
    // "NAME.jmdel" sorts before "NAME.jmnew", so a new file that arrives with a delete marker
    // survives.
    Arrays.sort(names);
    for (String name : names)
      {
      File file = new File(extDir, name);
      // Only the last extension is dropped, so "foo.jar.jmnew" targets "foo.jar"; a name with no
      // dot gives an empty name.
      File target = new File(extDir, name.substring(0, Math.max(name.lastIndexOf('.'), 0)));
      if (name.endsWith(".jmtemp"))
        file.delete();
      else if (name.endsWith(".jmdel"))
        {
        target.delete();
        file.delete();
        }
      else if (name.endsWith(".jmnew"))
        {
        target.delete();
        file.renameTo(target);
        }
      }
    }
  }
