package org.midaza.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import org.midaza.Log;

/**
 * A class loader that loads classes from its own URLs unless the package is
 * configured, or detected, to be loaded by the parent class loader. Package
 * decisions are remembered in a map; rules may use "pkg.*" wildcards. Native
 * libraries found inside jar files are copied to a file cache.
 */

public class ComponentClassLoader extends URLClassLoader {
  /**
   * Size of the copy buffer for native library resources, in bytes.
   */
  private static final int BUFSIZE = 8000;

  private String configFileDir;
  private Log log;
  /**
   * Remembers whether each package loads from the parent (true) or locally (false). Keys are
   * package names or "pkg.*" wildcards. Entries are only ever added, so a cached answer stays
   * valid.
   */
  private Map<String, Boolean> packages;
  /**
   * Jar files opened through resource lookups, kept so closeJarFiles can release them.
   */
  private Set<JarFile> jarFiles;
  private File nativeCache;
  /**
   * Number of component class loaders initialized in this process.
   */
  private static int loaders;

  public ComponentClassLoader(URL[] urls, ClassLoader parent, String workspaceDir, Log log) {
    super(urls, parent);
    this.packages = new HashMap<String, Boolean>();
    this.jarFiles = new HashSet<JarFile>();
    this.configFileDir = workspaceDir;
    this.log = log;
    for (int i = 0; i < urls.length; i++) {
      log.debug("component classloader URL: " + urls[i]);
    }
  }

  /**
   * Must run before any native library is looked up. It sets nativeCache, which
   * getCachedNativeLibrary uses, and empties caches left by earlier runs.
   */
  public void init() {
    // one time cleanup of old native libraries cache
    File dir = new File(configFileDir, "native");
    if (dir.isDirectory()) {
      deleteDir(dir);
    } else if (dir.exists()) {
      log.error("Unexpected file type for native library cache " + dir.getAbsolutePath());
    }
    // Libraries copied during an earlier run are deleted here, so each run copies fresh versions
    // from its jars.
    nativeCache = new File(configFileDir, "tmp/native");
    if (nativeCache.isDirectory()) {
      deleteDir(nativeCache);
    } else if (nativeCache.exists()) {
      log.error("Unexpected file type for native library cache " + nativeCache.getAbsolutePath());
    }
    // A library file loaded by one class loader can't be loaded by another, so each loader of a
    // process, as after a relaunch, copies its libraries to a directory of its own.
    nativeCache = new File(nativeCache, String.valueOf(++loaders));
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) 
  throws ClassNotFoundException 
  {
    // A class with no dot is in the default package. It always goes to the parent, so those
    // classes need not be packaged with the component.
    int lastDot = name.lastIndexOf('.');
    Class result;
    if (lastDot != -1) {
      String packageName = name.substring(0, lastDot);
      if (checkParent(packageName, name)) {
        log.trace( "ComponentClassLoader: using parent class loader for class " + name);
        result = super.loadClass(name, resolve);
      } else {
        // This is a developer class, load it local if we can
        result =   findLoadedClass(name);
        if (result == null) {
          result = findLocalClass(name);
        }
        if (resolve) {
          resolveClass(result);
        }
      }
    } else {
      // unpackaged classes
      // use parent so we don't have to package classes in the default package
      log.trace("ComponentClassLoader: using parent loader for unpackaged class " + name);
      result = super.loadClass(name, resolve);
    }
    return result;
  }

  /**
   * Jar resources are opened here so that their jar files are tracked and
   * can later be closed by closeJarFiles.
   **/
  @Override
  public URL findResource(String name) {
    log.trace( "ComponentClassLoader: findResource "  + name);
    URL resource = super.findResource(name);
    // Only jar URLs are opened here. The connection is opened just to record its JarFile; any
    // failure is ignored and the URL is still returned.
    if ((resource != null) && "jar".equals(resource.getProtocol())) {
      try {
        getURLConnection(resource);
      } catch (IOException e) {
        // ignore, the resource URL is still returned
      }
    }
    return resource;
  }

  public void closeJarFiles() {
    log.debug("ComponentClassLoader: closing jar files");
    // Locked on the set because findResource can add entries from other threads while it is closed
    // and cleared.
    synchronized(jarFiles) {
      Iterator<JarFile> it = jarFiles.iterator();
      while (it.hasNext()) {
        JarFile jar = it.next();
        log.debug("ComponentClassLoader: closing jar file " + jar.getName());
        try {
          jar.close();
        } catch (IOException e) {
          log.debug("ComponentClassLoader: exception closing " + jar.getName() + ": " + e);
        }
      }
      jarFiles.clear();
    }
  }

  private URLConnection getURLConnection(URL url) throws IOException {
    URLConnection uc = url.openConnection();
    if (uc instanceof JarURLConnection) {
      JarFile jar = ((JarURLConnection) uc).getJarFile();
      synchronized(jarFiles) {
        // Set semantics keep the same JarFile from being tracked twice, even when many resources
        // from one jar are looked up.
        if (jarFiles.add(jar)) {
          log.debug("ComponentClassLoader: added jar file entry for " + jar.getName());
        }
      }
    }
    return uc;
  }

  /**
   * Synchronized, and checks findLoadedClass again, so two threads loading the same class cannot
   * both call findClass.
   */
  private synchronized Class<?> findLocalClass(String name) throws ClassNotFoundException {
    // Try the local URLs first, then fall back to the parent
    Class result = findLoadedClass(name);
    if (result == null) {
      log.trace( "ComponentClassLoader: using local class loader for class " + name);
      try {
        result = findClass(name);
      } catch (ClassNotFoundException e) {
        // check if it is actually in parent
        result = getParent().loadClass(name);
      }
    }
    return result;
  }

  /**
   * An explicit or wildcard rule wins. Otherwise the decision is made once per package and stored,
   * so later classes in the package load the same way.
   */
  private synchronized boolean checkParent(String packageName, String className) {
    Boolean result = getPackageValue(packageName);
    if (result == null) {
      // No rule for this package. Determine if load from parent or not
      if (getPackage(packageName) != null) {
        // Class resources from parent and local loader must match to use the parent
        String resourceName = className.replace('.', '/') + ".class";
        URL parentResource = getParent().getResource(resourceName);
        // The parent is used when only one side has the class, or when both resolve to the same
        // URL. Different URLs mean a local copy that must shadow the parent's.
        URL localResource = findResource(resourceName);
        if ((parentResource == null) || (localResource == null) || parentResource.equals(localResource)) {
          log.trace("ComponentClassLoader: using parent class loader for package " + packageName);
          result = true;
        } else {
          log.debug("ComponentClassLoader: class resource mismatch, using local loader for package " + packageName);
          result = false;
        }
      } else {
        // Default to using local classloader
        log.trace("ComponentClassLoader: using local class loader for package " + packageName);
        // A package the parent has not defined is loaded locally.
        result = false;
      }
      packages.put(packageName, result);
    }
    return result;
  }

  @Override
  protected String findLibrary(String libname) {
    // Plain file resources are used directly; others are copied to the native library cache.
    log.trace("finding native library " + libname);
    String mappedName = System.mapLibraryName(libname);
    URL resource = getResource(mappedName);
    // On platforms whose mapped name ends in ".jnilib", a ".dylib" file is also accepted. The 7
    // removed characters are the length of ".jnilib".
    if ((resource == null) && mappedName.endsWith(".jnilib")) {
      // check for dylib
      mappedName = mappedName.substring(0, mappedName.length() - 7) + ".dylib";
      resource = getResource(mappedName);
    }
    if (resource == null) {
      return null;
    } else {
      log.trace("native library resource is " + resource);
      String libName;
      // A native library must be a real file to load. A "file" URL already is one; anything else,
      // such as a jar entry, is copied into the cache first.
      if ("file".equals(resource.getProtocol())) {
        // plain file resource
        try {
          libName = new File(resource.toURI()).getAbsolutePath();
          log.trace("native library file absolute path name is " + libName);
          return libName;
        } catch (Exception e) { // URI creation
          log.trace("invalid URL for native library: " + resource);
          return null;
        }
      } else {
        libName = getCachedNativeLibrary(resource, mappedName).getAbsolutePath();
        log.trace("native library file absolute path name is " + libName);
        return libName;
      }
    }
  }

  /**
   * Synchronized so two threads cannot copy the same library into the cache at once.
   */
  private synchronized File getCachedNativeLibrary(URL url, String libname) {
    // Natives are loaded by filename, so a resource inside a jar must be copied to a file.
    File file = new File(nativeCache, libname);
    // A library already in the cache is reused for the rest of the run; init clears the cache at
    // the next start.
    if (file.isFile()) {
      // use what is already there
    } else {
      if (!nativeCache.exists()) {
        if (!nativeCache.mkdirs()) {
          log.error("Unable to create native library cache " + nativeCache.getAbsolutePath());
        }
      }
      log.trace("copying native library resource " + url + " to file " + file.getAbsolutePath());
      // The copy is written to a ".tmp" file and then renamed, so a partly written file is never
      // found by the isFile check above.
      File tmpfile = new File(nativeCache, libname + ".tmp");
      InputStream in = null;
      try {
        in = url.openStream();
      } catch (IOException e) {
        log.errorEx("Error opening input stream for native library " + libname, e);
      }
      InputStream bin =  new BufferedInputStream(in);
      FileOutputStream out = null;
      try {
        out = new FileOutputStream(tmpfile);
      } catch (IOException e) {
        log.errorEx("Error opening output stream for native library file " + tmpfile.getAbsolutePath(), e);
      }
      OutputStream bout = new BufferedOutputStream(out);
      int nbytes = 0;
      try {
        byte[] buf = new byte[BUFSIZE];
        while ((nbytes = bin.read(buf, 0, buf.length)) != -1) {
          bout.write(buf, 0, nbytes);
          // Reset after each write, so that in the catch, a nonzero nbytes means the write failed
          // and zero means the read failed.
          nbytes = 0;
        }
      } catch (IOException e) {
        if (nbytes == 0) {
          log.errorEx("Error reading input stream for native library " + libname, e);
        } else {
          log.errorEx("Error writing output stream for native library file " + tmpfile.getAbsolutePath(), e);
        }
      }
      try {
        bout.close();
      } catch (IOException e) {
        log.errorEx("Error closing output stream for native library file " + tmpfile.getAbsolutePath(), e);
      }
      try {
        bin.close();
      } catch (IOException e) {
        log.errorEx("Error closing input stream for native library " + libname, e);
      }
      if (!tmpfile.renameTo(file)) {
        log.error("Unable to rename native library file " 
            + tmpfile.getAbsolutePath() + " to " + file.getAbsolutePath());
      }
    }
    return file;
  }

  /**
   * Add a package, or a "pkg.*" wildcard, that should be loaded using the parent classLoader.
   */
  public synchronized void addParentPackage(String packageName) {
    // A package's setting cannot be changed once recorded. Asking again for the same value does
    // nothing; asking for the opposite value is logged as an error.
    Boolean result = packages.get(packageName);
    if (result == null) {
      checkWildcard(packageName, true);
      packages.put(packageName, true);
    } else if (!result) {
      log.error("ComponentClassLoader: can't change local setting for loaded package " + packageName);
    }
  }

  /**
   * Add a package, or a "pkg.*" wildcard, that should be loaded using this classLoader. This can
   * be used to override loading of a class otherwise found by the parent classLoader.
   */
  public synchronized void addLocalPackage(String packageName) {
    Boolean result = packages.get(packageName);
    if (result == null) {
      checkWildcard(packageName, false);
      packages.put(packageName, false);
    } else if (result) {
      log.error("ComponentClassLoader: can't change parent setting for loaded package " + packageName);
    }
  }

  private Boolean getPackageValue(String packageName) {
    // Package Names can only be added, not removed, so we can remember this
    // Only need to try the prefixes of full package name
    Boolean result = packages.get(packageName);
    // Wildcards are tried from the longest stem to the shortest. For "a.b.c", the keys checked are
    // "a.b.*" and then "a.*".
    if (result == null) {
      String compareName = packageName;
      while (result == null) {
        int lastDot = compareName.lastIndexOf('.');
        if (lastDot == -1) {
          break;
        }
        compareName = compareName.substring(0, lastDot);
        result =   packages.get(compareName + ".*");
      }
      // cache the result for later lookups
      if (result != null) {
        // Storing the inherited answer under the full name makes the next lookup a single map get.
        packages.put(packageName, result);
      }
    } 
    return result;
  }

  /**
   * Conflicts are only logged, and the new entry is still added by the caller.
   */
  private void checkWildcard(String packageName, boolean value) {
    // check wildcard entries for each stem of the package name
    String compareName = packageName;
    int lastDot;
    while ((lastDot = compareName.lastIndexOf('.')) != -1) {
      compareName = compareName.substring(0, lastDot);
      Boolean result = packages.get(compareName + ".*");
      if ((result != null) && (value != result)) {
        log.error("ComponentClassLoader: wildcard stem conflict for package " + packageName);
      }
    }
    // check for wildcard conflict
    if (packageName.endsWith(".*")) {
      // Drops only the "*", keeping the dot. For "a.b.*" the prefix is "a.b.", which matches
      // "a.b.c" but not "a.bc".
      compareName = packageName.substring(0, packageName.length() - 1);
      Iterator<Map.Entry<String, Boolean>> it = packages.entrySet().iterator();
      while (it.hasNext())  {
        Map.Entry<String, Boolean> entry = it.next();
        if (entry.getKey().startsWith(compareName)) {
          if (value != entry.getValue()) {
            log.error("ComponentClassLoader: wildcard extension conflict for package " + packageName);
          }
        }
      }
    }
  }

  /**
   * Deletes bottom-up: files first, then subdirectories recursively, then the directory itself,
   * which must be empty by then.
   */
  private void deleteDir(File dir) {
    File[] files = dir.listFiles();
    for (File file : files) {
      if (file.isFile()) {
        if (!file.delete()) {
          log.error("Unable to delete file " + file.getAbsolutePath());
        }
      } else if (file.isDirectory()) {
        deleteDir(file);
      } else {
        log.error("Unexpected file type " + file.getAbsolutePath());
      }
    }
    if (!dir.delete()) {
      log.error("Unable to delete directory " + dir.getAbsolutePath());
    }
  }
}
