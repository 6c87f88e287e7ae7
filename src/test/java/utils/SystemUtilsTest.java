/*
 * Exercises SystemUtils on a Unix system. It finds a running process by its command line and then
 * kills it. It also builds the library install and usermod commands, runs the install for real,
 * and cleans a product folder of files that do not belong on Linux.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemUtilsTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  // job 4: a program started as "... jar UVTerm.jar" is found by its pid, then killed as super user
  @Test
  public void findsAndKillsARunningProgram() throws Exception {
    // The arguments after the script become $0 and $1, so the command line contains "jar
    // UVTerm.jar"; "read line" blocks on stdin and keeps the shell alive until it is killed.
    Process program = new ProcessBuilder("/bin/sh", "-c", "read line", "jar",
        "UVTerm.jar").start();

    // With false, CheckRunning returns the matching pids: exactly this process.
    assertEquals(Collections.singletonList(String.valueOf(program.pid())),
        new ArrayList<String>(SystemUtils.CheckRunning("jar UVTerm.jar", false)));
    // With true, the process is killed and nothing is reported.
    assertTrue(SystemUtils.CheckRunning("jar UVTerm.jar", true).isEmpty());
    assertTrue(program.waitFor(10, TimeUnit.SECONDS));
    // An exit value of 137 is 128 plus 9, a death by SIGKILL.
    assertEquals(137, program.exitValue());
  }

  // job 7, as UniUpdater runs it with and without super user, on a library path of the test's own
  @Test
  public void finishesOutsideWindows() throws Exception {
    File product = temp.newFolder("UVTerm");
    File lib = temp.newFolder("lib");
    for (String name : new String[] { "librxtxSerial.so", "rxtxSerial.dll",
        "setup.exe", "start.bat", "UVTerm.jar", "docs/keep.dll",
        "resources/image.png" }) {
      FileUtils.writeStringToFile(new File(product, name), name,
          StandardCharsets.UTF_8);
    }
    // The first entry does not exist and the entries are joined with ":", so the expected mv
    // target shows that InstallSOFiles skips to the next entry, lib.
    System.setProperty("java.library.path",
        new File(temp.getRoot(), "missing").getPath() + ":" + lib.getPath());
    File so = new File(product, "librxtxSerial.so");
    ArrayList<String> soFiles = new ArrayList<String>(
        Arrays.asList(so.getPath()));
    ArrayList<String> groups = new ArrayList<String>(
        Arrays.asList("uucp", "dialout"));

    // With true the command is only returned, so the file stays in place for the real install
    // below.
    assertEquals(Arrays.asList("mv " + so.getPath() + " "
        + new File(lib, "librxtxSerial.so").getPath()),
        SystemUtils.InstallSOFiles(soFiles, true));
    List<String> modCommands = SystemUtils.AddUserMods(groups, true);
    String[] users = SystemUtils.GetUserNames();
    // One usermod per group and user; for example, 2 groups and 3 users give 6 commands.
    assertEquals(groups.size() * users.length, modCommands.size());
    assertTrue(modCommands.contains("usermod -aG dialout " + users[0]));

    // This call moves the library into lib, so the later checks find it there and not in the
    // product folder.
    SystemUtils.InstallSOFiles(soFiles, false);
    SystemUtils.DeleteFiles(soFiles);
    // Cleanup for Linux removes the Windows and setup files and the resources folder, but keeps
    // the jar and a dll nested under docs.
    SystemUtils.Cleanup(product.getPath(), "linux");

    assertTrue(new File(lib, "librxtxSerial.so").exists());
    for (String name : new String[] { "librxtxSerial.so", "rxtxSerial.dll",
        "setup.exe", "start.bat", "resources" }) {
      assertFalse(name, new File(product, name).exists());
    }
    assertTrue(new File(product, "UVTerm.jar").exists());
    assertTrue(new File(product, "docs/keep.dll").exists());
  }

}
