/*
 * Provides static helpers for preparing a product install on the host: removing Windows-only files
 * and a resources folder, finding and optionally killing processes that match a signature, placing
 * native libraries on the library path, and adding /home users to groups. Shell commands go
 * through RunProcess, which does nothing on Windows; when capture is true, it clears and refills
 * two shared static lists with stderr and stdout lines. CheckRunning reads those lists right after
 * its own capturing calls, so a later capturing call overwrites what an earlier caller received.
 * InstallSOFiles and AddUserMods either act directly or, with scriptOnly, return the equivalent
 * shell commands.
 */
package utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

public class SystemUtils {

  /**
   * Stdout lines of the latest capturing RunProcess call; CheckRunning returns this same list
   * object, so a later capture clears what its caller holds.
   */
  private static List<String> _lastCommandOutput = new ArrayList<String>();
  /**
   * Stderr lines of the latest capturing call; any entry makes CheckRunning throw.
   */
  private static List<String> _lastCommandError = new ArrayList<String>();

  public static void Cleanup(String productPath, String osName)
      throws Exception {
    File resourcesDirectory = new File(
        FilenameUtils.concat(productPath, "resources/"));
    // Uses the osName argument, not the system property; any name not starting with "windows"
    // (ignoring case) removes the Windows binaries and scripts.
    if (!osName.toLowerCase().startsWith("windows")) {
      DeleteFiles(productPath, "*.dll");
      DeleteFiles(productPath, "*.exe");
      DeleteFiles(productPath, "*.bat");
    }
    if (resourcesDirectory.exists()) {
      try {
        // A failed delete of the resources directory is swallowed.
        FileUtils.deleteDirectory(resourcesDirectory);
      } catch (IOException ex) {
      }
    }
  }

  public static void DeleteFiles(String path, String wildcard) {
    File directory = new File(path);
    // A null directory filter keeps listFiles from descending, so only files directly inside path
    // are matched.
    Collection<File> files = FileUtils.listFiles(directory,
        new WildcardFileFilter(wildcard), null);
    for (File file : files) {
      FileUtils.deleteQuietly(file);
    }
  }

  public static List<String> CheckRunning(String appSignature, boolean kill)
      throws Exception {
    // escape single quotes so the signature stays inside the quoted grep pattern
    String command = "ps aux | grep '" + appSignature.replace("'", "'\\''")
        + "' | grep -v mykill | grep -v grep | awk '{print $2}'";
    System.out.println("command=" + command);
    // The pipeline keeps only the second ps column, the PID, of matching lines, dropping lines
    // that contain "mykill" or "grep". For example, the signature a'b is quoted as 'a'\''b'.
    RunProcess(new String[] { "/bin/sh", "-c", command }, true);
    // Any stderr output counts as failure, even when PIDs were found.
    if (_lastCommandError.size() > 0) {
      throw new Exception("Unable to determine if app is running"
          + _lastCommandError.get(0));
    }
    if (kill) {
      for (String line : _lastCommandOutput) {
        // The non-capturing overload leaves the lists alone, so the loop keeps iterating the first
        // scan's PIDs.
        RunProcess("kill -9 " + line);
      }
      // Re-scans so the returned list holds PIDs still alive after the kills; an empty list means
      // none survived.
      RunProcess(new String[] { "/bin/sh", "-c", command }, true);
      return _lastCommandOutput;
    }

    return _lastCommandOutput;
  }

  public static List<String> InstallSOFiles(ArrayList<String> files,
      boolean scriptOnly) throws Exception {
    if (files == null || files.isEmpty())
      return null;

    String libPath = System.getProperty("java.library.path");
    String osName = System.getProperty("os.name").toLowerCase();
    String parseChar = ":";
    if (osName.startsWith("windows")) {
      parseChar = ";";
    }
    ArrayList<String> returnCommands = new ArrayList<String>();
    boolean success = false;

    // install into the first existing directory on the library path
    StringTokenizer parser = new StringTokenizer(libPath, parseChar);
    // Stops after the first existing directory: for "/missing:/usr/lib:/opt" every file goes to
    // /usr/lib only. If no entry exists, nothing happens and an empty list is returned.
    while (!success && parser.hasMoreTokens()) {
      String destPath = parser.nextToken();
      File path = new File(destPath);
      if (path.exists() && path.isDirectory()) {
        for (String file : files) {
          if (!scriptOnly) {
            String destFileName = FilenameUtils.concat(destPath,
                FilenameUtils.getName(file));
            // In copy mode the returned list stays empty.
            FileUtils.copyFile(new File(file), new File(destFileName));
          } else {
            returnCommands.add("mv " + file + " "
                + FilenameUtils.concat(destPath, FilenameUtils.getName(file)));
          }
        }
        success = true;
      }
    }
    return returnCommands;
  }

  public static void DeleteFiles(ArrayList<String> files) {
    for (String file : files) {
      FileUtils.deleteQuietly(new File(file));
    }
  }

  public static List<String> AddUserMods(ArrayList<String> groups,
      boolean scriptOnly) throws Exception {
    if (groups == null || groups.isEmpty())
      return null;
    String osName = System.getProperty("os.name").toLowerCase();
    if (osName.startsWith("windows"))
      return null;
    ArrayList<String> returnCommands = new ArrayList<String>();
    // Every /home user is paired with every group; a failing usermod is skipped so the remaining
    // pairs still run.
    for (String user : GetUserNames()) {
      for (String group : groups) {
        try {
          if (!scriptOnly) {
            RunProcess("usermod -aG " + group + " " + user);
          } else {
            returnCommands.add("usermod -aG " + group + " " + user);
          }
        } catch (Exception ex) {
        }
      }
    }
    return returnCommands;
  }

  public static void RunProcess(String cmdString) throws Exception {
    System.out.println("command2=" + cmdString);
    // Splitting on whitespace bypasses any shell, so quotes or pipes reach the program as literal
    // arguments.
    RunProcess(cmdString.trim().split("\\s+"), false);
  }

  public static void RunProcess(String[] cmdString, boolean capture)
      throws Exception {
    String osName = System.getProperty("os.name").toLowerCase();
    // The lists are not cleared here, so they keep the previous call's contents.
    if (osName.startsWith("windows"))
      return;
    if (capture) {
      _lastCommandOutput.clear();
      _lastCommandError.clear();
    }
    Runtime rt = Runtime.getRuntime();
    Process proc = rt.exec(cmdString);
    InputStream stderr = proc.getErrorStream();
    InputStreamReader isr = new InputStreamReader(stderr);
    BufferedReader br = new BufferedReader(isr);
    String line = null;
    System.out.println("<OUTPUT>");
    // Stderr is drained fully before stdout, and stdout is read only when capturing.
    while ((line = br.readLine()) != null) {
      if (capture) {
        _lastCommandError.add(line);
      }
      System.out.println(line);
    }
    if (capture) {
      InputStream stdout = proc.getInputStream();
      InputStreamReader isrout = new InputStreamReader(stdout);
      BufferedReader brout = new BufferedReader(isrout);
      line = null;
      while ((line = brout.readLine()) != null) {
        _lastCommandOutput.add(line);
      }
    }
    // The exit value is only printed; callers see failure only through stderr lines.
    int exitVal = proc.waitFor();
    System.out.println("Process exitValue: " + exitVal);
  }

  public static String[] GetUserNames() throws Exception {

    String usernames[] = null;

    Runtime rt = Runtime.getRuntime();
    Process proc = rt.exec("grep /home /etc/passwd");
    InputStream stdout = proc.getInputStream();
    InputStreamReader isrout = new InputStreamReader(stdout);
    BufferedReader brout = new BufferedReader(isrout);
    InputStream stderr = proc.getErrorStream();
    InputStreamReader isr = new InputStreamReader(stderr);
    BufferedReader br = new BufferedReader(isr);
    String line = null;
    String names = "";
    String temp[] = null;
    while ((line = brout.readLine()) != null) {
      temp = line.split(":");
      // A line such as "alice:x:1000:1000::/home/alice:/bin/bash" contributes "alice:". With no
      // matches, names stays "" and the split yields a single empty string.
      names = names + temp[0] + ":";
    }
    while ((line = br.readLine()) != null) {
      System.out.println("Error: " + line);
    }
    usernames = names.split(":");
    proc.waitFor();

    return usernames;
  }

}
