package com.alrovel.jpos.common;

import java.io.File;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DLSResource
{
  private final static Logger LOG = LogManager.getLogger(DLSResource.class);
  /**
   * Locates a resource file. It considers if the file given is a full path.
   * Then it considers if the file exists in the classpath. If neither of those
   * are true then it looks for the file in the temp directory of the system.
   * 
   * @param filename Name of file to read
   * @return the full path of the given file, or an empty string if not found
   */
  public static String findResourceFile( String filename )
  {
    // A relative name resolves against the working directory.
    File file = new File( filename );

    // First, try as a full path name
    if ( file.exists() && file.isFile() )
      return file.getAbsolutePath();
    //Search the classpath for the config file
    String classpathLocation = searchClasspath( filename );
    if ( !classpathLocation.isEmpty() )
      return classpathLocation;

    // Last, look for the file in the temp directory
    String tmpDir = getTempDirectory();
    // Plain concatenation works because getTempDirectory() always ends with the separator, for
    // example "/tmp/" plus "a.xml".
    String strFile = tmpDir + filename;
    file = new File( strFile );

    if ( file.exists() && file.isFile() )
      return file.getAbsolutePath();

    // An empty string, not null, means not found, so callers must test isEmpty().
    return "";
  }

  // Gets the temp directory for the OS using a Java system property
  // Appends the file separator to the path for easy filename appends
  private static String getTempDirectory()
  {
    String tmpDir = System.getProperty("java.io.tmpdir");
    String fileSeparator = System.getProperty( "file.separator" );
    if ( !tmpDir.endsWith( fileSeparator ))
      tmpDir += fileSeparator;
    return tmpDir;
  }

  private static String searchClasspath( String filename )
  {
    final String classpath = System.getProperty( "java.class.path" );
    final String pathSeparator = System.getProperty( "path.separator" );
    final String fileSeparator = System.getProperty( "file.separator" );
    StringTokenizer tokenizer = new StringTokenizer( classpath, pathSeparator, false );
    String retString = "";
    while ( tokenizer.hasMoreTokens() )
    {
      try
      {
        String path = tokenizer.nextToken().trim();
        // Whitespace-only entries trim to empty and are skipped.
        if ( path.equals( "" ) )
          continue;

        File location = new File( path );
        if ( location.isDirectory() )
        {
          // Directory
          String strClasspathLocation = path;
          // Adds a separator only when neither side has one, so "/opt/cfg" and "a.xml" give
          // "/opt/cfg/a.xml".
          if ( !filename.startsWith( fileSeparator )
              && !path.endsWith( fileSeparator ) )
            strClasspathLocation += fileSeparator;
          strClasspathLocation += filename;

          File f = new File( strClasspathLocation );
          if ( f.exists() && f.isFile() )
          {
            retString = f.getAbsolutePath();
            break;
          }
        }
        else
        {
          // Non-directory entry: match if its path contains the filename
          if ( path.contains( filename ) && location.exists() )
          {
            // The match is a substring of a non-directory entry's path, so this returns the entry
            // itself (for example a jar), not a file inside it.
            retString = location.getAbsolutePath();
            break;
          }
        }
      }
      catch ( RuntimeException re )
      {
        LOG.error( "searchClasspath: Runtime exception. ", re );
        // Logged and rethrown, so one failing entry ends the whole search.
        throw re;
      }
    }
    return retString;
  }
}
