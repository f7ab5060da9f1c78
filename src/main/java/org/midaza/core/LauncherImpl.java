package org.midaza.core;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.midaza.Component;
import org.midaza.Context;
import org.midaza.LauncherEventHandler;
import org.midaza.LauncherExtension;
import org.midaza.LogErrorException;
import org.midaza.LogFatalException;
import org.midaza.RuntimeActionException;
import org.midaza.RuntimeEvents;
import org.midaza.signal.Signals;

/*
 * Implementation of Launcher class.
 */
public class LauncherImpl
  {
  // property names that may be taken from the defaults file (sorted for binary search)
  private static final String[] DEFAULT_PROPERTY_NAMES = new String[]{
    ".autoUpdate",
    ".logFile",
    ".logLevel",
    ".logPrefix",
    ".options",
    ".path",
    ".updateReminder"
    };
  // config file name for launcher extensions
  private static final String LAUNCHEREXT_CONFIG = "launcherext.config";
  // strings used in error messages
  private static final String COMMAND_LINE = " on command line";
  private static final String CONFIG_FILE = " in config file";
  private static final String PROPS_FILE = " in properties file";
  // charset used for reading launcher extension config files
  private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

  // LogImpl currently being used
  private static LogImpl log;

  // names of launcher extension classes
  private ArrayList<String> extClasses = new ArrayList<String>();
  // class loader used for loading framework classes
  private ClassLoader cl;
  // class loader used for loading component classes
  private ClassLoader ccl;
  // root context properties used for runtime environment, config file
  private Properties props;
  // root context
  private RootContextImpl rootContext;
  // runtime implementation object
  private RuntimeImpl runtime;
  // handlers for launcher extensions
  private ArrayList<LauncherExtension> extList;
  // handler for launcher events
  private LauncherEventHandler launcherEvent;
  // text describing runtime
  private String aboutInfo;
  // true if any option is found
  private boolean optionFound = false;
  // directory for extension jar files, if present
  private File libExtDirFile;
  // file object for main configuration file
  private File configFile;
  // directory for main configuration file
  private String configFileDir;
  // set by --noprompt option
  private boolean noPrompt;
  // set by --noconsole option
  private boolean noConsole;
  // set by --nohup option
  private boolean noHup;
  // main module name taken from properties or default
  private String mainModuleName;
  // runtime module name
  private String runtimeModuleName;
  // values of launcher-related properties taken from main module
  private Properties moduleProps = new Properties();
  // default property values taken from runtime module
  private Properties defaultProps = new Properties();
  // program name for about string
  private String programName;

  /*
   * Static launch method that calls full launch method.
   */
  public static boolean launch(
    String[] args, Properties props, BufferedReader consoleReader,
    PrintStream consoleStream, Map<String,File> moduleMap,
    Map<String,File> extraModuleMap, ArrayList<File> extFiles,
    String configFileURL)
    {
    return launch(args, props, consoleReader, consoleStream,
      new ArrayList<File>(moduleMap.values()), extraModuleMap, extFiles,
      configFileURL, null);
    }

  public static boolean launch(
    String[] args, Properties props, BufferedReader consoleReader,
    PrintStream consoleStream, ArrayList<File> fileList,
    Map<String,File> startModMap, ArrayList<File> startExtFiles,
    String configFileURL)
    {
    return launch(args, props, consoleReader, consoleStream,
      fileList, startModMap, startExtFiles, configFileURL, null);
    }

  /*
   * Creates LogImpl object and runs the launcher.
   * On success the log buffer is returned to the caller in logBuffer.
   */
  public static boolean launch(
    String[] args, Properties props, BufferedReader consoleReader,
    PrintStream consoleStream, ArrayList<File> fileList,
    Map<String,File> startModMap, ArrayList<File> startExtFiles,
    String configFileURL, StringBuilder[] logBuffer)
    {
    // The log is static, shared through LogImpl.log, so only one launch can run at a time in a
    // process.
    LogImpl.log = new LogImpl();
    log = LogImpl.log;
    // A buffer passed in carries log output from an earlier launch into this one.
    if (logBuffer != null && logBuffer[0] != null)
      log.setBuffer(logBuffer[0]);

    LauncherImpl launcher = new LauncherImpl();
    boolean result = false;
    try
      {
      result = launcher.run(args, props, consoleReader, consoleStream,
        fileList, startModMap, startExtFiles, configFileURL);
      }
    catch (LogErrorException e)
      {
      // Error and fatal exceptions have already been logged, so only the exit code is set here.
      log.systemExit(101);
      }
    catch (LogFatalException e)
      {
      log.systemExit(101);
      }
    catch (Throwable t)
      {
      log.printStackTrace(t);
      log.systemExit(99);
      }

    // store log output only if launch was successful
    if (result && logBuffer != null)
      {
      // The caller gets the log buffer back only on success, so a relaunch can carry the earlier
      // output forward.
      logBuffer[0] = log.getBuffer();
      }

    launcher.closeJarFiles();
    launcher = null;
    log = null;
    return result;
    }

  /*
   * Constructor used internally.
   */
  private LauncherImpl()
    {
    cl = LauncherImpl.class.getClassLoader();
    props = new Properties();
    extList = new ArrayList<LauncherExtension>();
    }

  /*
   * Performs the launch process.
   * Returns the result of running the runtime.
   */
  private boolean run(
    String[] args, Properties props, BufferedReader consoleReader,
    PrintStream consoleStream, ArrayList<File> startFileList,
    Map<String,File> startModMap, ArrayList<File> startExtFiles,
    String configFileURL)
    {
    // set up console output stream
    log.setConsoleOutput(consoleStream);

    // create ArrayList object from command-line arguments
    ArrayList<String> midazaOptions = new ArrayList<String>(Arrays.asList(args));

    // get options from command line that affect console output
    parseConsoleOptions(midazaOptions);

    // properties named starting with ".relaunch." are copied to
    // props, to be copied to runtime properties later
    for (Iterator keys = props.keySet().iterator(); keys.hasNext(); )
      {
      final String propertyName = (String) keys.next();
      if (propertyName.startsWith(".relaunch."))
        this.props.setProperty(propertyName, props.getProperty(propertyName));
      }

    // copy .libExtDir property if set
    String val = props.getProperty(".libExtDir");
    if (val != null)
      {
      this.props.setProperty(".libExtDir", val);
      libExtDirFile = new File(val);
      }

    // copy .relaunch property if set
    String relaunchValue = props.getProperty(".relaunch");
    if (relaunchValue != null)
      this.props.setProperty(".relaunch", relaunchValue);

    // get main module name from properties, use default if not found
    String mainModName = props.getProperty(".mainModule");
    if (mainModName == null)
      mainModName = "midaza-*.jar";

    // get main package name from properties
    String mainPkgName = props.getProperty(".mainPackage");
    if (mainPkgName == null)
      mainPkgName = props.getProperty(".mainModule");

    // if main package name is set, get package values from matching file
    Properties mainPkgProps = new Properties();
    if (mainPkgName != null)
      {
      InputStream inStream;
      BufferedReader bufReader;

      // look for module file with matching main package name
      File pkgFile = null;
      for (int i = 0; i < startFileList.size(); i++)
        {
        File modFile = startFileList.get(i);

        // get key for package file: remove version from file name
        String modFileKey = getPackageKey(modFile.getName().toLowerCase());

        // if names match use current module file
        if (mainPkgName.equals(modFileKey))
          {
          pkgFile = modFile;
          break;
          }
        }

      // if module file found open it and get package properties from it
      if (pkgFile != null)
        {

        // open module file
        inStream = null;
        try
          {
          inStream = new FileInputStream(pkgFile);
          }
        catch (IOException e)
          {
          log.error("Error opening package file " + pkgFile.getPath());
          }

        // read values from package file
        bufReader = new BufferedReader(new InputStreamReader(inStream));
        try
          {
          mainPkgProps.load(bufReader);
          }
        catch (IOException e)
          {
          log.error("Error reading package file " + pkgFile.getPath());
          }
        finally
          {
          try
            {
            bufReader.close();
            }
          catch (IOException e)
            {
            }
          }
        } // if (pkgFile != null)

      } // if (mainPkgName != null)

    // create lists of file paths for module jars and module zips
    ArrayList<String> pathSet = new ArrayList<String>();
    ArrayList<String> globalPathSet = new ArrayList<String>();

    // create combined list of start module files and extension files
    ArrayList<File> allFiles = new ArrayList<File>();
    // Start module files come first, so an index below startFileCount identifies a start module;
    // extension files only add class path entries and are never checked for module.properties.
    allFiles.addAll(startModMap.values());
    final int startFileCount = allFiles.size();
    allFiles.addAll(startExtFiles);

    // find main module file, get name
    if (mainModName != null)
      {
      // The lookup uses the raw .mainModule value or the "midaza-*.jar" default as the map key,
      // while the runtime module is looked up by "midaza-*" below, so this default only matches if
      // the map holds such a key.
      File mainModFile = startModMap.get(mainModName);
      if (mainModFile != null)
        mainModuleName = mainModFile.getName();
      }

    // find runtime module file, get name
    File runModFile = startModMap.get("midaza-*");
    if (runModFile != null)
      runtimeModuleName = runModFile.getName();
    else
      log.error("Runtime module not found");

    ZipFile zipFile;
    String moduleErrorMessage = null;
    String pathItem;
    for (int i = 0; i < allFiles.size(); i++)
      {
      File relFile = allFiles.get(i);
      final String relName = relFile.getName();
      final int relNameLength = relName.length();
      // A length over 4 is required so substring(length - 4) cannot fail; a file named exactly
      // ".jar" is rejected, and directories and missing files are also rejected because isFile()
      // is false.
      final boolean isJar = relFile.isFile() && relNameLength > 4 &&
        ".jar".equals(relName.substring(relNameLength - 4).toLowerCase());
      final boolean isZip = relFile.isFile() && relNameLength > 4 &&
        ".zip".equals(relName.substring(relNameLength - 4).toLowerCase());
      if (!isJar && !isZip)
        {
        log.error("Invalid module file " + relFile);
        continue;
        }

      // use abs path always for jar paths
      pathItem = relFile.getAbsolutePath();

      // add start module file path to path list
      if (i < startFileCount)
        pathSet.add(pathItem);

      // if file is not from lib/ext add path to path set for global class loader
      if (!relFile.getParentFile().equals(libExtDirFile))
        globalPathSet.add(pathItem);

      // open zip file in order to check module.properties
      zipFile = null;
      try
        {
        zipFile = new ZipFile(relFile);
        }
      catch (IOException e)
        {
        log.error("Error opening module zip file " + relFile + ": " + e);
        }

      // Jars nested in a zip are addressed through a "jar:zipjar:" URL, so loading them depends on
      // a URL handler for "zipjar" being available when the class loader opens them.
      if (isZip)
        {
        // iterate on entries from zip file
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements())
          {
          final ZipEntry zipEntry = entries.nextElement();
          final String name = zipEntry.getName();

          // if file is a jar file add 'jar:' path to path set
          final int nameLength = name.length();
          if (nameLength > 4 &&
            ".jar".equals(name.substring(nameLength - 4).toLowerCase()))
            {
            // get a file path such as:
            //   jar:zipjar:file:/some/path/modZip.zip?/jar1.jar!/
            final String path = "jar:zipjar:" + relFile.toURI() + "?/" +
              name + "!/";

            // add start module file path to path list
            if (i < startFileCount)
              pathSet.add(path);

            // if file is not from lib/ext add path to path set for global class loader
            if (!relFile.getParentFile().equals(libExtDirFile))
              globalPathSet.add(path);
            }

          // look for 'module.properties' entry, check entry if found
          if (i < startFileCount && "module.properties".equals(name))
            {
            final String errorMessage = this.checkModuleProperties(
              zipFile, zipEntry, relFile.getName(), startModMap);
            if (moduleErrorMessage == null)
              moduleErrorMessage = errorMessage;
            }
          }
        }
      else if (i < startFileCount)
        {
        // for jar files, check module.properties entry directly
        ZipEntry moduleEntry = null;
        moduleEntry = zipFile.getEntry("module.properties");
        if (moduleEntry != null)
          {
          final String errorMessage = this.checkModuleProperties(
            zipFile, moduleEntry, relFile.getName(), startModMap);
          if (moduleErrorMessage == null)
            moduleErrorMessage = errorMessage;
          }
        }

      // close zipfile
      try
        {
        zipFile.close();
        }
      catch (IOException e)
        {
        log.error("Error closing module zip file " + relFile + ": " + e);
        }
      }

    // get program name, for about string
    programName = this.moduleProps.getProperty(".programName");
    if (programName == null)
      programName = this.defaultProps.getProperty(".programName");
    if (programName == null)
      log.error("No value found for .programName property");
    log.setProgramName(programName);

    // get runtime version from launcher properties
    String runtimeVersion = props.getProperty(".runtimeVersion");
    if (runtimeVersion == null || "".equals(runtimeVersion))
      {
      log.error("No value found for .runtimeVersion property");
      }

    // get version from main package file, main module, then from runtime module
    String version = mainPkgProps.getProperty(".version");
    if (version == null)
      version = this.moduleProps.getProperty(".version");
    if (version == null)
      version = this.defaultProps.getProperty(".version");
    if (version == null)
      {
      // the midaZa program itself uses the runtime version
      if ("midaZa".equals(programName))
        version = runtimeVersion;
      else
        log.error("No value found for .version property");
      }

    // get copyright from main module, then from runtime module
    String copyright = this.moduleProps.getProperty(".copyright");
    if (copyright == null)
      copyright = this.defaultProps.getProperty(".copyright");
    if (copyright == null)
      log.error("No value found for .copyright property");

    // get config file name from main module, then from runtime module
    String configFileName = this.moduleProps.getProperty(".configFile");
    if (configFileName == null)
      configFileName = this.defaultProps.getProperty(".configFile");
    if (configFileName == null)
      log.error("No value found for .configFile property");

    // get default log file name from main module, then from runtime module
    String defaultLogFileName = this.moduleProps.getProperty(".defaultLogFile");
    if (defaultLogFileName == null)
      defaultLogFileName = this.defaultProps.getProperty(".defaultLogFile");
    if (defaultLogFileName == null)
      log.error("No value found for .defaultLogFile property");

    // get config file directory from main module, runtime module or launcher properties
    // if not set use current dir
    String configFileDir = this.moduleProps.getProperty(".configDir");
    if (configFileDir == null)
      configFileDir = this.defaultProps.getProperty(".configDir");
    if (configFileDir == null)
      configFileDir = props.getProperty(".configDir");
    if (configFileDir == null)
      configFileDir = ".";

    // get launcherEventHandler property from main module or runtime module
    String launcherEventName = this.moduleProps.getProperty(".launcherEventHandler");
    if (launcherEventName == null)
      launcherEventName = this.defaultProps.getProperty(".launcherEventHandler");

    // get launcherExt property from main module or runtime module
    String launcherExtList = this.moduleProps.getProperty(".launcherExt");
    if (launcherExtList == null)
      launcherExtList = this.defaultProps.getProperty(".launcherExt");

    // set properties to be copied to runtime context
    this.props.setProperty(".programName", programName);
    this.props.setProperty(".version", version);
    this.props.setProperty(".copyright", copyright);
    aboutInfo = programName + " " + version + ", " + copyright;
    this.props.setProperty(".aboutInfo", aboutInfo);
    this.props.setProperty(".defaultLogFile", defaultLogFileName);
    this.props.setProperty(".runtimeVersion", runtimeVersion);

    // get launcher dir and put it in props
    Class launcherClass = null;
    try
      {
      launcherClass = cl.loadClass("org.midaza.launch.Launcher");
      }
    catch (ClassNotFoundException e)
      {
      log.error("Class not found: org.midaza.launch.Launcher");
      }
    File launcherJar = getLauncherDir(launcherClass);
    // getLauncherDir returns null on any lookup failure, so this line relies on those failures
    // having already ended the launch through log.error.
    this.props.setProperty(".launcherDir", launcherJar.getPath());

    // add items listed in .launcherExt property to extension class list
    addLauncherExtensionNames(launcherExtList);

    // initialize config properties from config file if it exists
    FileInputStream inStream = null;
    BufferedReader bufReader;

    // open config file if it exists
    try
      {
      // The fields are set before opening so the config file location is known even when the file
      // does not exist yet and has to be created below.
      this.configFileDir = configFileDir;
      this.configFile = new File(configFileDir, configFileName);
      inStream = new FileInputStream(this.configFile);
      }
    catch (IOException e)
      {
      // config file doesn't exist
      }
    if (inStream != null)
      {
      bufReader = new BufferedReader(new InputStreamReader(inStream));
      try
        {
        this.props.load(bufReader);
        }
      catch (IOException e)
        {
        log.error("Unable to read configuration file " + this.configFile.getAbsolutePath());
        }
      finally
        {
        try
          {
          bufReader.close();
          }
        catch (IOException e)
          {
          }
        }
      }
    else
      {
      // A missing config file is created empty, so later launches find and load it.
      this.configFile = this.createConfigFile(configFileDir, configFileName);
      if (this.configFile == null)
        log.error("Unable to create configuration file");
      }

    // set config file path and directory in props
    this.props.setProperty(".configFile", this.configFile.getAbsolutePath());
    this.props.setProperty(".configDir", this.configFileDir);

    // check for defaults option
    String defaultsURL = parseDefaultsOption(midazaOptions, COMMAND_LINE, true);
    File defaultsFile = null;
    inStream = null;
    if (defaultsURL != null)
      {
      defaultsFile = new File(defaultsURL);
      try
        {
        inStream = new FileInputStream(defaultsFile);
        }
      catch (IOException e)
        {
        }
      }

    // if file exists read in defaults properties and set properties not already set in config file
    Properties defaultProperties = null;
    if (inStream != null)
      {
      bufReader = new BufferedReader(new InputStreamReader(inStream));
      defaultProperties = new Properties();
      try
        {
        defaultProperties.load(bufReader);
        }
      catch (IOException e)
        {
        log.error("Unable to read defaults file " + defaultsFile.getAbsolutePath());
        }
      finally
        {
        try
          {
          bufReader.close();
          }
        catch (IOException e)
          {
          }
        }
      // loop through default property names, check value in config file
      String key;
      String value;
      String configValue;
      final Iterator<String> itr = defaultProperties.stringPropertyNames().iterator();
      while (itr.hasNext())
        {
        key = itr.next();
        // skip if name is not on list of eligible default properties
        if (Arrays.binarySearch(DEFAULT_PROPERTY_NAMES, key, null) < 0)
          continue;
        // get value from config file, skip if something is set there already
        configValue = this.props.getProperty(key);
        // A defaults file can only fill in values the config file leaves unset or empty; it never
        // overrides a non-empty config value.
        if (configValue == null || "".equals(configValue))
          {
          // set value from defaults file in props
          value = defaultProperties.getProperty(key);
          this.props.setProperty(key, value);
          }

        } // while (itr.hasNext())
      } // if (inStream != null)

    // initialize ArrayList for parsing config file options
    ArrayList<String> configFileOptions = new ArrayList<String>();

    // check for options property in config file
    String configFileOptionsStr = this.props.getProperty(".options");

    // remove .options property from props
    if (configFileOptionsStr != null)
      {
      // .options is removed so that a later .options value from a properties file can be told
      // apart from the config file's.
      this.props.remove(".options");
      configFileOptions.addAll(this.tokenize(configFileOptionsStr));
      }

    // get .path property from config file
    String pathOptionProps = this.props.getProperty(".path");

    // process console options from config file
    parseConsoleOptions(configFileOptions);

    // parse --path option from command line and config file
    ArrayList<String> pathOptions = parsePathOption(midazaOptions, COMMAND_LINE, true);
    pathOptions.addAll(parsePathOption(configFileOptions, CONFIG_FILE, true));
    if (pathOptionProps != null && !"".equals(pathOptionProps))
      pathOptions.addAll(tokenize(pathOptionProps));

    // component class loader is not used on Android
    if (! isAndroid())
      {
      // for directories in path, add the jar files they contain
      for (int i = 0; i < pathOptions.size(); i++)
        {
        final File pathDir = new File(pathOptions.get(i));
        if (pathDir.isDirectory())
          for (final File jarFile : Objects.requireNonNullElse(pathDir.listFiles(
            new FileFilter()
              {
              @Override
              public boolean accept(File pathDirFile)
                {
                // get file name, make sure len is sufficient for test
                final String pathDirFileName = pathDirFile.getName();
                final int pathFileNameLen = pathDirFileName.length();
                return pathDirFile.isFile() && pathFileNameLen > 4 &&
                  ".jar".equals(pathDirFileName.substring(pathFileNameLen - 4).toLowerCase());
                } // boolean accept
              } // FileFilter
            ), new File[0]) // listFiles
          ) // for
            {
            // Each found jar is inserted right after its directory, and i moves with each insert
            // so the loop continues after the jars just added rather than rescanning them.
            // listFiles returns null if the directory cannot be read.
            pathOptions.add(++i, jarFile.getAbsolutePath());
            } // for
        } // for

      // add module jar and zip files to path: only non-ext paths if a config
      // file URL was given or a module error was found, else start module paths
      if (configFileURL != null || moduleErrorMessage != null)
        pathOptions.addAll(globalPathSet);
      else
        pathOptions.addAll(pathSet);

      // convert path list to URL array
      URL[] pathURLs = new URL[pathOptions.size()];
      String pathOption = null;
      try
        {
        for (int i = 0; i < pathOptions.size(); i++)
          {
          // file, jar and http locations are used as URLs directly
          pathOption = pathOptions.get(i);
          // Entries already written as file:, jar: or http: URLs are used unchanged; everything
          // else, including relative paths, is converted through File to an absolute file URL.
          if (!pathOption.startsWith("file:") &&
            !pathOption.startsWith("jar:") &&
            !pathOption.startsWith("http:"))
            {
            // treat it as a file and create local file URL
            pathURLs[i] = new File(pathOption).toURI().toURL();
            }
          else
            {
            pathURLs[i] = new URL(pathOption);
            }
          }
        }
      catch (MalformedURLException e)
        {
        log.fatalEx("Incorrect format for path location " + pathOption, e);
        }

      // initialize class loader that provides access to code and resources in path locations
      ComponentClassLoader ccLoader = new ComponentClassLoader(pathURLs, cl,
        this.configFileDir, log);
      ccLoader.init();
      ccl = ccLoader;
      }

    // on Android use the framework class loader
    else
      ccl = cl;

    // get list of all launcher extension config files in classpath
    ArrayList<URL> launcherConfigList = new ArrayList<URL>();
    try
      {
      // Resources are found through the component loader, so extension config files on --path
      // locations and in module jars are included; a lookup failure just yields no config files.
      launcherConfigList.addAll(Collections.list(ccl.getResources(LAUNCHEREXT_CONFIG)));
      }
    catch (IOException e)
      {
      }

    // read in launcher extension config files and add class names to list
    for (Iterator<URL> configURLs = launcherConfigList.iterator(); configURLs.hasNext();)
      {
      URL extURL = configURLs.next();
      Properties launchProps = new Properties();
      try
        {
        InputStream is = extURL.openStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is, UTF8_CHARSET));
        try
          {
          launchProps.load(br);
          }
        catch (IOException e)
          {
          }
        finally
          {
          // If load threw, the error is swallowed and the properties read so far are still used
          // below.
          br.close();
          }
        }
      catch (IOException e)
        {
        }
      // add extension listed in ".launcherExt" property, if present
      this.addLauncherExtensions(launchProps);
      }

    // for each class name instantiate object and call init()
    for (Iterator<String> extNames = this.extClasses.iterator(); extNames.hasNext(); )
      {
      final String extClassName = extNames.next();
      LauncherExtension ext;
      ext = (LauncherExtension) Factory.newInstance(
        ccl, extClassName, new Object[0], new Class[0], LauncherExtension.class, log);
      ext.init(log);
      extList.add(ext);

      // if class name is launcherEvent property value, save object in event variable
      if (extClassName.equals(launcherEventName))
        {
        // When the event handler is also an extension, it shares that one instance instead of
        // being created twice.
        if (ext instanceof LauncherEventHandler)
          launcherEvent = (LauncherEventHandler) ext;
        else
          log.error("Type " + extClassName + " can't be used as LauncherEventHandler");
        }
      } // for (Iterator<String> extNames = this.extClasses.iterator(); extNames.hasNext(); )

    // if launcher event handler is not one of the extensions, instantiate it separately
    if (launcherEventName != null && launcherEvent == null)
    {
    launcherEvent = (LauncherEventHandler) Factory.newInstance(
      ccl, launcherEventName, new Object[0], new Class[0], LauncherEventHandler.class, log);
    launcherEvent.init(log);
    }

    // check for help option (invalid for config file options)
    parseHelpOption(midazaOptions, COMMAND_LINE, true);
    parseHelpOption(configFileOptions, CONFIG_FILE, false);

    // check for properties option
    // a --props option on the command line takes the place of one in the config file
    String configPropertiesURL = parsePropsOption(configFileOptions, CONFIG_FILE, true);
    String propertiesURL = parsePropsOption(midazaOptions, COMMAND_LINE, true);
    if (propertiesURL == null)
      propertiesURL = configPropertiesURL;

    // prepare properties URL for loading, add .properties suffix to name if missing
    if (propertiesURL != null && !"-".equals(propertiesURL))
      {
      // add .properties postfix if not already there
      if (!propertiesURL.contains("."))
        propertiesURL += ".properties";

      } // if (propertiesURL != null && !"-".equals(propertiesURL))
    else
      propertiesURL = null;

    // initialize config properties from props file, if provided by option
    if (propertiesURL != null)
      {
      inStream = null;

      // find props file using component class loader
      URL url = ccl.getResource(propertiesURL);
      if (url != null)
        {
        try
          {
          // Only resources backed by a plain file URL can be read; a resource inside a jar makes
          // the File constructor throw, and that leads to the not-found error.
          final File tempFile = new File(url.toURI());
          inStream = new FileInputStream(tempFile);
          tempFile.getAbsolutePath();
          }
        catch (Exception e)
          {
          }
        }

      // if file exists read in properties and store values in props map
      if (inStream != null)
        {
        bufReader = new BufferedReader(new InputStreamReader(inStream));
        try
          {
          // Loading into this.props means properties-file values override config and defaults
          // values with the same name.
          this.props.load(bufReader);
          }
        catch (IOException e)
          {
          log.error("Error loading properties from file " + propertiesURL);
          }
        finally
          {
          try
            {
            bufReader.close();
            }
          catch (IOException e)
            {
            }
          }
        }
      else if (propertiesURL != null)
        {
        log.error("Properties file not found: " + propertiesURL);
        }
      }

    // log config file location after options are processed so it uses log level from
    // command line options
    log.debug("Config file is " + this.props.getProperty(".configFile"));

    // set parent packages on component class loader if present
    if (! isAndroid())
      {
      String parentPackages = this.props.getProperty(".parentPackages");
      if (parentPackages != null)
        {
        for (String parentPackage : this.tokenize(parentPackages))
          ((ComponentClassLoader)ccl).addParentPackage(parentPackage);
        }

      // set local packages on component class loader if present
      String localPackages = this.props.getProperty(".localPackages");
      if (localPackages != null)
        {
        for (String localPackage : this.tokenize(localPackages))
          ((ComponentClassLoader)ccl).addLocalPackage(localPackage);
        }
      }

    // check for options property in properties file
    ArrayList<String> propertiesFileOptions = new ArrayList<String>();
    String propertiesFileOptionsStr = this.props.getProperty(".options");
    if (propertiesFileOptionsStr != null)
      {
      // Options from a properties file may not use --path, --help, --defaults or --props; each is
      // reported as not valid here.
      log.debug("found .options in properties file");
      propertiesFileOptions.addAll(this.tokenize(propertiesFileOptionsStr));

      // process options from properties file, checking for help and other console options
      parseConsoleOptions(propertiesFileOptions);
      parsePathOption(propertiesFileOptions, PROPS_FILE, false);
      parseHelpOption(propertiesFileOptions, PROPS_FILE, false);
      parseDefaultsOption(propertiesFileOptions, PROPS_FILE, false);
      parsePropsOption(propertiesFileOptions, PROPS_FILE, false);
      }

    // ignore SIGHUP signal if requested
    if (noHup)
      {
      Signals.ignoreHup(log);
      }

    // initialize list for processing --set and --start options
    ArrayList<String> options = new ArrayList<String>();

    // append options from config file, if any
    addOptions(options, configFileOptions, "config file");

    // do same for properties file option set
    addOptions(options, propertiesFileOptions, "properties file");

    // finally, add options from command line
    addOptions(options, midazaOptions, "command line");

    // process --set and --start options
    // process --logLevel and --logFile as if they were processed after all others
    String propertyValue;
    String logLevel = null;
    String logFile = null;
    String logPrefix = null;
    ArrayList<String> startProps;
    ArrayList<ArrayList<String>> startCommands = new ArrayList<ArrayList<String>>();
    boolean endOptionsCalled = false;
    // The loop reaches the end once to call endOptions, which may append options that are then
    // processed, and then checks the size again before stopping.
    for (int i = 0; true; i++)
      {
      if (i == options.size() && !endOptionsCalled)
        {
        endOptionsCalled = true;
        if (launcherEvent != null)
          launcherEvent.endOptions(options);
        }
      if (i == options.size())
        break;
      optionFound = true;

      // allow launcherEvent to filter options
      if (launcherEvent != null)
        launcherEvent.filterOption(options, i);
      if (i == options.size())
        break;

      // implement --start and --set properties here
      if ("--start".equals(options.get(i)))
        {
        // start new component with specified properties and/or type
        startProps = new ArrayList<String>();
        startProps.add(options.get(i));
        // Values run until the next item starting with "--", so a property value can never itself
        // begin with "--".
        while (i < options.size() - 1 && !options.get(i + 1).startsWith("--"))
          {
          i++;
          startProps.add(options.get(i));
          }

        // error if no properties are specified
        if (startProps.size() == 1)
          log.error("No properties specified for --start");

        // add list to startCommands list
        startCommands.add(startProps);
        }

      else if ("--set".equals(options.get(i)))
        {
        // loop on subsequent properties assigning property values
        final int optionIndex = i;
        while (i < options.size() - 1 && !options.get(i + 1).startsWith("--"))
          {
          i++;
          setProperty(options.get(i));
          }
        if (i == optionIndex)
          log.error("No properties specified for --set");
        }

      // process --context option
      else if ("--context".equals(options.get(i)))
        {
        // create new context with specified properties
        startProps = new ArrayList<String>();
        startProps.add(options.get(i));
        while (i < options.size() - 1 && !options.get(i + 1).startsWith("--"))
          {
          i++;
          if (options.get(i).startsWith("type="))
            log.error("Can't set \"type\" property using --context");
          startProps.add(options.get(i));
          }

        // add list to startCommands list
        startCommands.add(startProps);
        }

      // process --logLevel and --logFile options
      else if ("--logLevel".equals(options.get(i)))
        {
        // When the value is missing, this relies on log.error not returning, since the ++i read
        // would otherwise go past the end or take the next option as the value.
        if (i + 1 >= options.size() || options.get(i + 1).startsWith("--"))
          log.error("Missing option value for " + options.get(i));
        logLevel = options.get(++i);
        }
      else if ("--logFile".equals(options.get(i)))
        {
        if (i + 1 >= options.size() || options.get(i + 1).startsWith("--"))
          log.error("Missing option value for " + options.get(i));
        logFile = options.get(++i);

        // remove surrounding quotes from log file name
        logFile = stripQuotes(logFile);
        }
      else if ("--logPrefix".equals(options.get(i)))
        {
        if (i + 1 >= options.size() || options.get(i + 1).startsWith("--"))
          log.error("Missing option value for " + options.get(i));
        logPrefix = options.get(++i);
        }

      // if options not found here check all launcher extension objects
      else
        {
        int next = -1;
        for (LauncherExtension ext : extList)
          {
          // if next != -1 then option found and processed so break out of loop
          next = ext.processOption(options, i);
          if (next != -1)
            {
            // subtract 1 from next so it is positioned correctly after "i++" statement in loop
            i = next - 1;
            break;
            }
          }

        // log error if next == -1
        if (next == -1)
          log.error("Unknown option: " + options.get(i));

        } // else (some launcher extension)

      } // for (int i = 0; true; i++)

    // if no option was found showHelp() outputs launch help message
    if (!optionFound)
      showHelp();

    // log error and quit if no components are specified for startup
    if (startCommands.size() == 0)
      log.error("No components to start");

    // set property if noPrompt option is set
    if (noPrompt)
      this.props.setProperty(".noPrompt", "true");

    // initialize root context with properties
    rootContext = new RootContextImpl(this.props, ccl);
    rootContext.init(log, null);

    // initialize runtime with root context and launcher props
    runtime = new RuntimeImpl(log, rootContext, this.props, defaultProperties,
      startFileList, startModMap, startExtFiles, configFileURL, moduleErrorMessage);

    // initialize root context with runtime
    rootContext.initContext(this.runtime);

    // if --logLevel option is present, check that new log level is valid
    // log warning if it isn't, and continue with log level from config file
    if (logLevel != null)
      {
      // A valid level from --logLevel is applied through the root context, which returns "" on
      // success or a warning text.
      String newLevel = this.rootContext.setProperty("logLevel", logLevel, null);
      if (!"".equals(newLevel))
        {
        log.println("Warning: " + newLevel);
        logLevel = null;
        }
      }

    // set log level
    if (logLevel == null)
      {
      // if logLevel property is set, perform validity check
      propertyValue = this.rootContext.getProperty("logLevel", null);
      String newLevel;
      // With no usable --logLevel, a logLevel property from the config or properties file wins
      // over console options; otherwise the level chosen by console options is written back as the
      // property.
      if (propertyValue != null && !"".equals(propertyValue))
        newLevel = log.setLevel(propertyValue);

      // use level set by console options
      else
        newLevel = this.rootContext.setProperty("logLevel", log.getLevel(), null);

      if (!"".equals(newLevel))
        log.println("Warning: " + newLevel);
      }

    // set log file
    File logFileFile = null;
    // flag to set .logFile property
    boolean setLogFileProperty = false;

    // use log file from command line option
    if (logFile != null)
      setLogFileProperty = true;
    else
      // or from config file
      logFile = this.props.getProperty(".logFile");

    // "-" means no log file
    if ("-".equals(logFile))
      logFileFile = null;

    // empty log file name means use default name
    else
      {
      if (logFile == null || "".equals(logFile))
        {
        logFile = defaultLogFileName;
        setLogFileProperty = true;
        }
      logFileFile = new File(logFile);
      // Relative log file names resolve against the config directory, not the working directory.
      if (!logFileFile.isAbsolute())
        logFileFile = new File(this.configFileDir, logFile);
      }

    // set log file in LogImpl, don't overwrite existing log file on relaunch
    String newFile = log.setFile(logFileFile, "true".equals(relaunchValue));

    // store log file in props if it was set without error
    if (setLogFileProperty && "".equals(newFile))
      this.props.setProperty(".logFile", logFile);

    // output warning if setting the log file returned a message
    if (!"".equals(newFile))
      log.println("Warning: " + newFile);

    // set logPrefix property in rootContext from command line option
    if (logPrefix != null)
      this.rootContext.setProperty("logPrefix", logPrefix, null);

    // else set log prefix using config file options
    else
      {
      propertyValue = this.props.getProperty(".logPrefix");
      if (propertyValue != null && !"".equals(propertyValue))
        log.setPrefix(propertyValue);
      }

    // enable log pipe if requested
    if ("true".equals(this.props.getProperty(".logPipe")))
      {
      log.setLogPipe(true);
      }

    // set up Runtime service environment
    runtime.init();
    if (runtime.getLaunchError() != null)
      {
      log.debug("runtime launch error: " + runtime.getLaunchError());
      }
    String aboutInfoText = null;
    try
      {
      aboutInfoText = runtime.getAboutInfo();
      }
    catch (RuntimeActionException e)
      {
      log.errorEx("Error getting About information", e);
      }

    // write marker line when running without a console
    if (noConsole)
      log.println("~-~", null);

    // output about text line by line
    for (int aboutStart = 0; aboutStart < aboutInfoText.length();)
      {
      int aboutEnd = aboutInfoText.indexOf('\n', aboutStart);
      if (aboutEnd == -1)
        aboutEnd = aboutInfoText.length();
      log.info(aboutInfoText.substring(aboutStart, aboutEnd));
      aboutStart = aboutEnd + 1;
      }

    // log Java runtime version
    final String versionDetail = getJavaProperty("java.runtime.name") + " (build " +
      getJavaProperty("java.runtime.version") + ")";
    log.warning(versionDetail);

    // log Java VM
    final String vendorDetail = getJavaProperty("java.vm.name") + " (build " +
      getJavaProperty("java.vm.version") + ", " + getJavaProperty("java.vm.info") + ")";
    log.warning(vendorDetail);

    // log default platform charset, for debugging
    log.warning("Platform default charset is " + Charset.defaultCharset().name());

    // log classpath
    log.debug("classpath: " + getJavaProperty("java.class.path"));

    // tell log object to start accepting input from console
    if (!this.noConsole)
      log.setConsoleReader(consoleReader);
    else if (log.isQuiet())
      {
      // close stdin and stdout streams in quiet mode
      try
        {
        System.in.close();
        }
      catch (IOException e)
        {
        log.fatalEx("Error closing System.in: ", e);
        }
      System.out.close();
      }

    // create contexts and components from start commands
    String startCommandText;
    Context context = null;
    for (ArrayList<String> startCommand : startCommands)
      {
      startCommandText = "";
      for (String item : startCommand)
        startCommandText += item + " ";
      log.debug("creating component: " + startCommandText);

      // first item is the option name, remaining items are properties
      if ("--start".equals(startCommand.remove(0)))
        {
        // --start without an earlier --context uses one shared context, created on demand; after a
        // --context, components go into that newest context.
        if (context == null)
          context = rootContext.createContext(new ArrayList<String>());
        final Component comp = context.createComponent(startCommand, Component.class);
        context.addComponent(comp);

        // register component for runtime events
        if (comp instanceof RuntimeEvents)
          runtime.addEventListener((RuntimeEvents) comp);
        }
      else
        // create context using startCommand
        context = rootContext.createContext(startCommand);
      } // for (ArrayList<String> startCommand : startCommands)

    // register launcher event handler for runtime events
    final RuntimeEvents launcherListener =
      launcherEvent != null ? launcherEvent.getRuntimeEventListener() : null;
    if (launcherListener != null)
      runtime.addEventListener(launcherListener);

    // get ConsoleService
    runtime.getService("org.midaza.lib.ConsoleService", RuntimeEvents.class);

    // publish the runtime through the monitor service
    runtime.addEventListener(runtime.getService("org.midaza.lib.MonitorService", RuntimeEvents.class));

    // run the runtime
    final boolean runOK = runtime.run();

    // store any new relaunch properties
    for (Iterator keys = this.props.keySet().iterator(); keys.hasNext(); )
      {
      final String propertyName = (String) keys.next();
      if (propertyName.startsWith(".relaunch."))
        props.setProperty(propertyName, this.props.getProperty(propertyName));
      }

    // restore SIGHUP handling
    if (this.noHup)
      {
      Signals.resetHup(log);
      }

    return runOK;
    } // boolean run()

  /*
   * Return true if Android runtime.
   */
  private static boolean isAndroid()
    {
      String runtimeName = System.getProperty("java.runtime.name");
      return runtimeName != null && runtimeName.startsWith("Android Runtime");
    }


  /*
   * Return empty string rather than null, for platform-specific properties that may not exist.
   */
  private static String getJavaProperty(String propertyName)
    {
    String property = System.getProperty(propertyName);
    return property != null ? property : "";
    }

  /*
   * Replaces the text after the last dash in a file name with "*".
   */
  public static String getPackageKey(String pkgName)
    {
    // Keeps everything up to and including the last dash and appends "*", so "midaza-2.1.jar"
    // becomes "midaza-*"; with no dash the index is -1 and the result is just "*". Callers pass
    // lower-cased file names, so the key is compared case-insensitively.
    return pkgName.substring(0, pkgName.lastIndexOf('-') + 1) + "*";
    }

  /*
   * Check module properties requires and conflicts lists.
   */
  private String checkModuleProperties(ZipFile zipFile, ZipEntry zipEntry, String zipFileName,
    Map<String,File> mapModuleFilesBySpec)
    {
    InputStream inputStream = null;
    Properties properties = new Properties();
    String errorMessage = null;
    try
      {
      inputStream = zipFile.getInputStream(zipEntry);
      inputStream = new BufferedInputStream(inputStream);

      properties.load(inputStream);
      }
    catch (Exception e)
      {
      // Any exception while reading, not only IOException, is turned into an error message rather
      // than propagated.
      errorMessage = "Error reading module.properties in module file " + zipFile.getName() + ": " + e;
      }
    finally
      {
      if (inputStream != null)
        {
        try
          {
          inputStream.close();
          }
        catch (IOException e)
          {
          // A close failure is reported only if reading succeeded, so the first error wins.
          if (errorMessage == null)
            errorMessage = "Error closing module file " + zipFile.getName() + ": " + e;
          }
        }
      }

    // return if error was found reading or closing file
    if (errorMessage != null)
      return errorMessage;

    ArrayList<String> requires = new ArrayList<String>();
    ArrayList<String> conflicts = new ArrayList<String>();

    // loop through property names
    for (final String propertyName : properties.stringPropertyNames())
      {
      String propertyNameLower = propertyName.toLowerCase();
      String errorItem = null;

      // parse module.requires property, add module names to list
      if ("module.requires".equals(propertyNameLower))
        errorItem = parseModuleProperty(properties.getProperty(propertyName), requires);

      // parse module.conflict property, add module names to list
      if ("module.conflict".equals(propertyNameLower))
        errorItem = parseModuleProperty(properties.getProperty(propertyName), conflicts);

      // generate error if property could not be parsed
      if (errorItem != null)
        return "Syntax error in module.properties for " + zipFileName + ": incorrect name " + errorItem;

      // save launcher-related property names and values from main module
      if (zipFileName.equals(mainModuleName) && propertyName.startsWith("."))
        {
        moduleProps.setProperty(propertyName, properties.getProperty(propertyName));
        }

      // save launcher-related property names and values from runtime module
      if (zipFileName.equals(runtimeModuleName) && propertyName.startsWith("."))
        {
        defaultProps.setProperty(propertyName, properties.getProperty(propertyName));
        }

      } // for (String propertyName : properties.stringPropertyNames())

    // return error if a required module is missing or its version doesn't match
    for (int i = 0; i < requires.size(); i++)
      {
      String requiresName = requires.get(i);

      // extract comparison string, or use "{ge}" if missing
      String comparison = "{ge}";
      // A leading operator is exactly four characters, so substring(0, 4) takes it and the
      // remaining name keeps its "-version" suffix.
      if (requiresName.startsWith("{lt}") || requiresName.startsWith("{le}") ||
        requiresName.startsWith("{eq}") || requiresName.startsWith("{ge}") ||
        requiresName.startsWith("{gt}"))
        {
        comparison = requiresName.substring(0, 4);
        requiresName = requiresName.substring(4);
        }

      // get versions being compared
      final String requiredVersion = getModuleVersion(requiresName);
      final String requiredModule = getModuleKey(requiresName);
      // The map is keyed by "name-*", so only one file per module name can be matched, whichever
      // the caller put in the map.
      final File requiredFile = mapModuleFilesBySpec.get(requiredModule);

      // return error if module is missing or comparison fails
      if (requiredFile == null ||
        !compareModuleVersion(getModuleVersion(requiredFile.getName()), requiredVersion, comparison))
        return "Module '" + zipFileName + "' requires module '" + requiresName + "'";

      } // for (int i = 0; i < requires.size(); i++)

    // return error if a conflicting module with a matching version is present
    for (int i = 0; i < conflicts.size(); i++)
      {
      String conflictsName = conflicts.get(i);

      // extract comparison string, or use "{eq}" if missing
      String comparison = "{eq}";
      if (conflictsName.startsWith("{lt}") || conflictsName.startsWith("{le}") ||
        conflictsName.startsWith("{eq}") || conflictsName.startsWith("{ge}") ||
        conflictsName.startsWith("{gt}"))
        {
        comparison = conflictsName.substring(0, 4);
        conflictsName = conflictsName.substring(4);
        }

      // get versions being compared
      final String conflictsVersion = getModuleVersion(conflictsName);
      final String conflictsKey = getModuleKey(conflictsName);
      final File conflictsFile = mapModuleFilesBySpec.get(conflictsKey);
      // An absent conflicting module is never an error; only a present one whose version matches
      // the comparison is.
      if (conflictsFile != null)
        {
        // return error if comparison succeeds
        if (compareModuleVersion(getModuleVersion(conflictsFile.getName()), conflictsVersion, comparison))
          return "Module '" + zipFileName + "' conflicts with module '" +
            conflictsFile.getName() + "'";
        }

      } // for (int i = 0; i < conflicts.size(); i++)

    // no errors found
    return null;
    } // String checkModuleProperties(...)


  /*
   * Parses a comma-separated list of module names.
   * Returns null if successful, returns the incorrect name if not.
   */
  private String parseModuleProperty(String moduleProperty, ArrayList<String> moduleList)
    {
    String moduleFileNameLower;
    String moduleExtension;

    // loop on entries in comma-separated list
    int nameEnd = 0;
    // The loop advances past each comma, so "a-1.0,b-2.0" yields two names; a trailing comma ends
    // the loop without an empty entry, but ",," in the middle gives an empty name, which fails the
    // version check and is returned as the error.
    for (int nameStart = 0; nameStart < moduleProperty.length(); )
      {
      nameEnd = moduleProperty.indexOf(',', nameStart);
      if (nameEnd == -1)
        nameEnd = moduleProperty.length();
      final String moduleName = moduleProperty.substring(nameStart, nameEnd).trim();

      // verify that name ends with "-<version>" template
      if (getModuleVersion(moduleName) == null)
        return moduleName;

      // check that name has a dash after its first character
      final int lastDash = moduleName.lastIndexOf('-');
      // getModuleVersion has already rejected a dash at index 0, so this also guarantees that
      // substring(0, lastDash) below is non-empty and that charAt(length - 1) cannot be out of
      // range.
      if (lastDash <= 0)
        return moduleName;

      // remove jar or zip extension, convert file name to lower case
      final int nameLen = moduleName.length();
      moduleExtension = nameLen > 4 ? moduleName.substring(nameLen - 4).toLowerCase() : null;
      if (".jar".equals(moduleExtension) || ".zip".equals(moduleExtension))
        moduleFileNameLower = moduleName.substring(0, moduleName.length() - 4).toLowerCase();
      else
        moduleFileNameLower = moduleName.toLowerCase();

      // if name part ends with ')' the matching '(' must be two characters before the end
      String onlyFileNameLower = moduleFileNameLower.substring(0, lastDash);
      if (onlyFileNameLower.charAt(onlyFileNameLower.length() - 1) == ')')
        {
        final int lastParenthesis = onlyFileNameLower.lastIndexOf('(');
        // Only a single character in parentheses is accepted right before the dash, e.g.
        // "name(x)-1.0"; anything else ending in ')' is a syntax error.
        if (lastParenthesis <= 0 || lastParenthesis != onlyFileNameLower.length() - 2)
          return moduleName;
        }

      // add module name to list
      moduleList.add(moduleFileNameLower);
      nameStart = nameEnd + 1;

      } // for (int nameStart = 0; nameStart < moduleProperty.length(); )

    return null;
    } // String parseModuleProperty(moduleProperty, moduleList)


  /*
   * Return version number for the module jar or zip file, or null if none.
   */
  public static String getModuleVersion(String moduleFileName)
    {
    // remove extension, if present
    int nameLen = moduleFileName.length();
    final String moduleExtension =
      nameLen > 4 ? moduleFileName.substring(nameLen - 4).toLowerCase() : null;
    final String moduleFileNameNoExtension =
      ".jar".equals(moduleExtension) || ".zip".equals(moduleExtension) ?
      moduleFileName.substring(0, moduleFileName.length() - 4) : moduleFileName;

    // return null if version number is not present
    final int lastDash = moduleFileNameNoExtension.lastIndexOf('-');
    // A dash at index 0 or as the last character means there is no name part or no version part,
    // so "-1.0" and "foo-" both yield null.
    if (lastDash <= 0 || lastDash >= moduleFileNameNoExtension.length() - 1)
      return null;

    // get item after last dash
    String versionNumber = moduleFileNameNoExtension.substring(lastDash + 1);

    // return null if version number does not consist of digits and dots
    for (int i = 0; i < versionNumber.length(); i++)
      {
      char ch = versionNumber.charAt(i);
      // Only digits and dots count as a version, so "foo-1.2b" has no version and "foo-1..2" does;
      // empty segments compare as zero in compareVersion.
      if (ch != '.' && (ch < '0' || ch > '9'))
        return null;
      }

    return versionNumber;
    }

  /*
   * Return module name with text after the last dash removed
   * and "-*" added to end.
   */
  private static String getModuleKey(String moduleFileName)
    {
    final int lastDash = moduleFileName.lastIndexOf('-');
    // Unlike getPackageKey this drops the dash and re-adds "-*", so "foo-1.2" becomes "foo-*", the
    // form used as keys in the start module map. A name with no dash makes substring(0, -1) throw,
    // so callers must pass names that parseModuleProperty already accepted.
    return moduleFileName.substring(0, lastDash) + "-*";
    }


  /*
   * Compare actualVersion with requiredVersion according to comparison operator.
   * Return "true" if version satisfies condition.
   */
  private boolean compareModuleVersion(String actualVersion, String requiredVersion,
    String comparisonOperator)
    {
    if ("{lt}".equals(comparisonOperator))
      return compareVersion(actualVersion, requiredVersion) < 0;
    else if ("{le}".equals(comparisonOperator))
      return compareVersion(actualVersion, requiredVersion) <= 0;
    else if ("{eq}".equals(comparisonOperator))
      return compareVersion(actualVersion, requiredVersion) == 0;
    else if ("{ge}".equals(comparisonOperator))
      return compareVersion(actualVersion, requiredVersion) >= 0;
    else if ("{gt}".equals(comparisonOperator))
      return compareVersion(actualVersion, requiredVersion) > 0;
    else
      {
      log.error("Module comparison failure for " + actualVersion +
        " and " + requiredVersion + ": " + comparisonOperator);
      return false;
      }
    }


  /*
   * Compare module version numbers, return value less, equal or greater than zero
   * depending on comparison.
   */
  public static int compareVersion(String moduleVersion1, String moduleVersion2)
    {
    int firstPartition = 0;
    int secondPartition = 0;
    for (; true; )
      {
      // Each pass compares one dot-separated segment numerically, so "1.10" is greater than "1.9"
      // (10 vs 9), and "1.2" is less than "1.2.0" because the shorter string ends first even
      // though the extra segment is zero.
      final int nextPartition1 = moduleVersion1.indexOf('.', firstPartition);
      final int partitionEnd1 =
        nextPartition1 != -1 ? nextPartition1 : moduleVersion1.length();
      final int nextPartition2 = moduleVersion2.indexOf('.', secondPartition);
      final int partitionEnd2 =
        nextPartition2 != -1 ? nextPartition2 : moduleVersion2.length();
        String p1 = moduleVersion1.substring(firstPartition, partitionEnd1);
        String p2 = moduleVersion2.substring(secondPartition, partitionEnd2);
        int n1 = 0;
        int n2 = 0;
        try
          {
          // An empty segment, as in "1..2" or a trailing dot, counts as 0 rather than failing the
          // parse.
          if (!"".equals(p1))
            n1 = new Integer(p1);
          if (!"".equals(p2))
            n2 = new Integer(p2);
          }
        catch (NumberFormatException e)
          {
          // After a bad segment the values parsed so far are used; n1 and n2 keep 0 for whatever
          // failed, so the comparison continues rather than aborting here.
          log.error("Version comparison failure for " + moduleVersion1 +
            " and " + moduleVersion2);
          }

        // return if numbers are not equal
        if (n1 != n2)
          return n1 - n2;

        // return 0 if the end of both versions is reached
        if (partitionEnd1 == moduleVersion1.length())
          {
          // Both strings are exhausted with every segment equal, so the versions match; if only
          // the first is exhausted it is treated as older.
          if (partitionEnd2 == moduleVersion2.length())
            return 0;
          else
            return -1;
          }
        if (partitionEnd2 == moduleVersion2.length())
          return 1;

        // move to partitions after next dot
        firstPartition = partitionEnd1 + 1;
        secondPartition = partitionEnd2 + 1;

      } // for (; true; )
    } // int compareVersion(String moduleVersion1, String moduleVersion2)


  /*
   * Close jar files in component class loader.
   */
  public void closeJarFiles()
    {
    if(ccl instanceof ComponentClassLoader)
      ((ComponentClassLoader) ccl).closeJarFiles();
    }


  /*
   * Create an empty properties config file.
   * Return created file object, return null on error.
   */
  private File createConfigFile(String configFileDir, String configFileName)
    {
    File configDir = new File(configFileDir);
    // Missing directories are created first; createNewFile's false result for an existing file is
    // ignored, so the file is still returned.
    if (!configDir.isDirectory() && !configDir.mkdirs())
      return null;

    // make sure config file directory is set
    this.configFileDir = configFileDir;
    File configFileFile = new File(configFileDir, configFileName);
    try
      {
      configFileFile.createNewFile();
      }
    catch (IOException e)
      {
      return null;
      }

    return configFileFile;
    }


  /*
   * Set property entry in launcher properties.
   */
  private void setProperty(String property)
    {
    // split off property value
    int p = property.indexOf("=");
    if (p == -1)
      {
      log.error("Incorrect syntax for property " + property);
      return;
      }
    if (p == 0)
      {
      log.error("Missing name for property " + property);
      return;
      }
    // A trailing "=" is treated as a missing value, so --set cannot set an empty string.
    if (p == property.length() - 1)
      {
      log.error("Missing value for property " + property);
      return;
      }
    String propertyName = property.substring(0, p);
    String propertyValue = property.substring(p + 1, property.length());

    // store property in props map
    log.debug("Launcher: setting property " + propertyName + " to value " + propertyValue);
    props.setProperty(propertyName, propertyValue);
    } // setProperty(String property)


  /*
   * Add launcher classes listed in .launcherExt property, where present, to class list.
   */
  private void addLauncherExtensions(Properties properties)
    {
    final String launcherExtList = properties.getProperty(".launcherExt");
    addLauncherExtensionNames(launcherExtList);
    }

  private void addLauncherExtensionNames(String launcherExtList)
    {
    if (launcherExtList != null)
      {
      final ArrayList<String> extNames = tokenize(launcherExtList);
      for (String extName : extNames)
        if (!this.extClasses.contains(extName))
          this.extClasses.add(extName);
      }
    }


  /*
   * Check for options listed in list and affecting messages to console,
   * remove recognized options from list.
   */
  private void parseConsoleOptions(ArrayList<String> optionList)
    {
    for (int i = 0; i < optionList.size(); i++)
      {
      if ("--warning".equals(optionList.get(i)))
        {
        log.setWarning(true);
        optionList.remove(i--);
        optionFound = true;
        }
      else if ("--verbose".equals(optionList.get(i)))
        {
        log.setVerbose(true);
        optionList.remove(i--);
        optionFound = true;
        }
      else if ("--debug".equals(optionList.get(i)))
        {
        log.setDebug(true);
        optionList.remove(i--);
        optionFound = true;
        }
      else if ("--trace".equals(optionList.get(i)))
        {
        log.setTrace(true);
        optionList.remove(i--);
        optionFound = true;
        }
      else if ("--console".equals(optionList.get(i)))
        {
        if (i + 1 >= optionList.size() || optionList.get(i + 1).startsWith("--"))
          log.error("Missing option value for " + optionList.get(i));
        // The value is removed before the option itself, so after both removals i-- revisits the
        // element that followed them.
        String consoleName = optionList.remove(i + 1);
        if ("stdout".equals(consoleName))
          log.setConsoleOutput(System.out);
        else if ("stderr".equals(consoleName))
          log.setConsoleOutput(System.err);
        else
          log.error("Unknown option value '" + consoleName + "' for " + optionList.get(i));
        optionList.remove(i--);
        optionFound = true;
        }
      else if ("--noprompt".equals(optionList.get(i)))
        {
        this.noPrompt = true;
        optionList.remove(i--);
        optionFound = true;
        }
      else if ("--noconsole".equals(optionList.get(i)))
        {
        this.noConsole = true;
        optionList.remove(i--);
        optionFound = true;
        }
      else if ("--quiet".equals(optionList.get(i)))
        {
        this.noConsole = true;
        log.setQuiet(true);
        optionList.remove(i--);
        optionFound = true;
        }
      else if ("--nohup".equals(optionList.get(i)))
        {
        this.noHup = true;
        optionList.remove(i--);
        optionFound = true;
        }
      }
    } // parseConsoleOptions(optionList)

  /*
   * Check for --path option in list, remove it.  Values following --path
   * are added to list of values returned from method.
   */
  private ArrayList<String> parsePathOption(
    ArrayList<String> optionList, String errorSuffix, boolean isGlobalOption)
    {
    ArrayList<String> pathOptions = new ArrayList<String>();

    // search for options in option list
    for (int i = 0; i < optionList.size(); i++)
      {
      if ("--path".equals(optionList.get(i)))
        {
        if (!isGlobalOption)
          log.error("--path option not valid" + errorSuffix);

        // remove option from list
        optionList.remove(i);

        // move following values up to the next option to the path list
        int startPathOptions = pathOptions.size();
        while (i < optionList.size() && !optionList.get(i).startsWith("--"))
          {
          String pathOption = optionList.remove(i);
          pathOptions.add(stripQuotes(pathOption));
          }

        // error if no path locations found
        if (pathOptions.size() == startPathOptions)
          log.error("Missing option value for --path" + errorSuffix);

        // check the option that now stands at this index
        i--;

        // flag general options found
        optionFound = true;
        }
      }
    return pathOptions;
    } // ArrayList<String> parsePathOption(optionList)

  /*
   * Display help text and exit, if --help option is present.
   */
  private void parseHelpOption(ArrayList<String> optionList, String errorSuffix, boolean isGlobalOption)
    {
    // search for help option in option list
    for (int i = 0; i < optionList.size(); i++)
      {
      if ("--help".equals(optionList.get(i)))
        {
        // error if option is not valid here
        if (!isGlobalOption)
          log.error("--help option not valid" + errorSuffix);

        // show help message and exit
        showHelp();

        // flag general options found
        optionFound = true;
        }
      }
    } // parseHelpOption(optionList)


  /*
   * Get name of defaults file from option list.
   */
  private String parseDefaultsOption(ArrayList<String> optionList, String errorSuffix, boolean isGlobalOption)
    {
    // search for defaults option in option list
    String defaultsFileName = null;
    for (int i = 0; i < optionList.size(); i++)
      {
      if ("--defaults".equals(optionList.get(i)))
        {
        // error if option is not valid here
        if (!isGlobalOption)
          log.error("--defaults option not valid" + errorSuffix);
        // remove option from list
        optionList.remove(i);

        // get name of file if it is not an option
        if (i < optionList.size() && !optionList.get(i).startsWith("--"))
          defaultsFileName = stripQuotes(optionList.remove(i));
        else
          log.error("Missing option value for --defaults" + errorSuffix);
        // flag general options found
        optionFound = true;
        }
      
      } // for (int i = 0; i < optionList.size(); i++) 
    return defaultsFileName;
    } // parseDefaultsOption(optionList)


  /*
   * Get name of properties file from option list.
   */
  private String parsePropsOption(ArrayList<String> optionList, String errorSuffix, boolean isGlobalOption)
    {
    // search for props option in option list
    String propertiesFileName = null;
    for (int i = 0; i < optionList.size(); i++)
      {
      if ("--props".equals(optionList.get(i)))
        {
        // error if option is not valid here
        if (!isGlobalOption)
          log.error("--props option not valid" + errorSuffix);
        // remove option from list
        optionList.remove(i);
        // get name of file if it is not an option
        if (i < optionList.size() && !optionList.get(i).startsWith("--"))
          propertiesFileName = stripQuotes(optionList.remove(i));
        else
          log.error("Missing option value for --props" + errorSuffix);
        // flag general options found
        optionFound = true;
        }
      
      } // for (int i = 0; i < optionList.size(); i++) 
    return propertiesFileName;
    } // parsePropsOption(optionList)


  /*
   * Add options from config/startup options lists to main options list.
   */
  private void addOptions(ArrayList<String> options, ArrayList<String> optionList, String listName)
    {
    // debugging info for verbose output
    String logLine = "";
    for (int j = 0; j < optionList.size(); j++)
      logLine += optionList.get(j) + " ";
    log.debug("Options from " + listName + ": " + logLine);

    // add options to list
    options.addAll(optionList);

    } // addOptions

  /*
   * Output help text to the console and exit.
   */
  private void showHelp()
    {
    // build help message, call launcher extensions to get their options
    String[] aboutText = new String[]{
      aboutInfo, "", "Options (command line or properties file):"
      };
    String[] consoleOptions = new String[]{
      " --set <key>=<value>...        set property values",
      " --start <key>=<value>...      start component and set its property values",
      " --context [<key>=<value>...]  create context with optional property values",
      " --warning                     display warning messages",
      " --verbose                     display additional information",
      " --debug                       display debugging information",
      " --trace                       display detailed trace information",
      " --console <output>            set console output stream (stdout/stderr)",
      " --noprompt                    run without prompting for console input",
      " --noconsole                   run without a console",
      " --quiet                       run without a console and close stdio streams",
      " --nohup                       ignore SIGHUP signal",
      " --logLevel <level>            set logging level (info/verbose/debug/trace)",
      " --logFile <filename>          set log file name",
      " --logPrefix <prefix>          set prefix for log messages"
      };
    String[] launchOptions = new String[]{
      "", "Options (command line only):",
      " --defaults <filename>         use the specified defaults file",
      " --props <filename>            use the specified properties file",
      " --path <location>...          add search locations for code and resources",
      " --help                        display this output"
      };

    // allow LauncherEventHandler to modify or filter help text
    if (launcherEvent != null)
      consoleOptions = launcherEvent.filterHelpText(consoleOptions);

    // initialize length of help text array
    int arrayLen = aboutText.length + consoleOptions.length + launchOptions.length;

    // get help text from each launcher extension
    ArrayList<String[]> batchHelp = new ArrayList<String[]>();
    int componentOptionLen = 0;
    for (LauncherExtension ext : extList)
      {
      String[] extHelp = ext.getHelpText();

      // allow LauncherEventHandler to modify or filter help text
      if (launcherEvent != null && launcherEvent != ext)
        extHelp = launcherEvent.filterHelpText(extHelp);

      batchHelp.add(extHelp);
      componentOptionLen += extHelp.length;
      } // for (LauncherExtension ext : extList)
    arrayLen += componentOptionLen;

    // build array
    String[] help = new String[arrayLen];

    // build String array
    int i = 0;
    System.arraycopy(aboutText, 0, help, i, aboutText.length);
    i += aboutText.length;

    for (int j = 0; j < batchHelp.size(); j++)
      {
      String[] batch = batchHelp.get(j);
      System.arraycopy(batch, 0, help, i, batch.length);
      i += batch.length;
      } // for (int j = 0; j < batchHelp.size(); j++)

    System.arraycopy(consoleOptions, 0, help, i, consoleOptions.length);
    i += consoleOptions.length;
    System.arraycopy(launchOptions, 0, help, i, launchOptions.length);

    // output introduction, extension and shared options
    log.println(help);

    // showHelp never returns normally, so callers don't need to continue after it.
    log.systemExit(0);
    } // showHelp()


  /*
   * Tokenize a whitespace-separated list of strings.
   * Double quotes may be used to enclose whitespace.
   */
  private ArrayList<String> tokenize(String propertyValue)
    {
    // setup tokenizer for property value
    StreamTokenizer tokenizer = new StreamTokenizer(new StringReader(propertyValue));
    tokenizer.resetSyntax();
    // All printable characters from 33 to 255 form words and everything from 0 to 32 is
    // whitespace, so only double quotes group text; for example a b "c d" gives three tokens, the
    // last being c d without quotes.
    tokenizer.wordChars(33, 255);
    tokenizer.whitespaceChars(0, 32);
    tokenizer.quoteChar('\"');

    // read tokens into ArrayList object
    ArrayList<String> tokenArray = new ArrayList<String>();
    while (true)
      {
      try
        {
        tokenizer.nextToken();
        }
      catch (IOException e)
        {
        log.fatalEx("Error tokenizing property value", e);
        }

      // exit loop at end of input
      if (tokenizer.ttype == StreamTokenizer.TT_EOF)
        break;

      // error in property syntax if a token is not a word or a quoted string
      if (tokenizer.ttype != StreamTokenizer.TT_WORD
        && tokenizer.ttype != '"')
        log.error("Unexpected token in property value");

      tokenArray.add(tokenizer.sval);
      }

    return tokenArray;
    } // ArrayList<String> tokenize(String)

  /*
   * Return string without quotes at beginning and end.
   */
  private static String stripQuotes(String str)
    {
      int strLen = str.length();
      // Quotes are stripped only when the same kind opens and closes the string, so "'a\"" is
      // returned as is.
      if (strLen >= 2 && (str.charAt(0) == '\"' && str.charAt(strLen - 1) == '\"' ||
        str.charAt(0) == '\'' && str.charAt(strLen - 1) == '\''))
        return str.substring(1, strLen - 1);
      else
        return str;

    } // private String stripQuotes(String str)

  /*
   * Return directory where launcher jar file is located.
   */
  private static File getLauncherDir(Class launcherClass)
    {
    // get resource name for the launcher class: slash-separated path, includes '.class' suffix
    String launcherClassResourceName = launcherClass.getName();
    launcherClassResourceName = launcherClassResourceName.replace('.', '/');
    launcherClassResourceName += ".class";

    // make sure it is found
    URL launcherJarURL = launcherClass.getClassLoader().getResource(launcherClassResourceName);

    // figure out path of launcher jar
    if (launcherJarURL == null)
      {
      log.error("Resource not found: " + launcherClassResourceName);
      return null;
      }
    String launcherJarURLString = launcherJarURL.toString();
    // get path of launcher jar file (strip off 'jar:' prefix and '!/...' suffix)
    if (!launcherJarURLString.startsWith("jar:"))
      {
      log.error("Incorrect jar URL: " + launcherJarURLString);
      return null;
      }
    // The search starts after "jar:", and the text up to "!" is the jar file URL; for
    // jar:file:/x/launch.jar!/org/... it gives file:/x/launch.jar, whose parent directory is
    // returned.
    int i = launcherJarURLString.indexOf("!", 4);
    if (i == -1)
      {
      log.error("Incorrect jar URL: " + launcherJarURLString);
      return null;
      }
    String jarPath = launcherJarURLString.substring(4, i);

    // convert path to file object
    File file = null;
    try
      {
      file = new File(new URI(jarPath));
      }
    catch (Exception e)
      {
      log.error("Incorrect launcherJarURL: " + jarPath);
      return null;
      }
    return file.getParentFile();
    } // private File getLauncherDir(Class launcherClass)

  } // class LauncherImpl
