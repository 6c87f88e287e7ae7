/*
 * Makes the last install step fail after earlier files were already installed, then checks the
 * rollback. The program folder holds an old jar and a plain file named docs. copyFiles must throw
 * the expected message, restore the old jar, remove the newly added file and leave no Backup or
 * download folder behind.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RollbackTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	// job 6: the jar is installed, the new file added, then the help file can't go into docs
	// (a plain file there): the old jar comes back and the new file goes
	@Test
	public void revertsToTheBackupWhenInstallingFails() throws Exception {

		File site = temp.newFolder("site");
		// The manifest lists the three files in install order; an empty dest puts a file in the
		// program folder, and "docs" puts the help file under docs.
		FileUtils.writeStringToFile(new File(site, "update.xml"), "<update><version>04.01.00</version>"
				+ "<file name=\"UVTerm.jar\" dest=\"\"/><file name=\"UVTerm-new.txt\" dest=\"\"/>"
				+ "<file name=\"UVTerm-help.txt\" dest=\"docs\"/></update>", StandardCharsets.UTF_8);
		for (String name : new String[] { "UVTerm.jar", "UVTerm-new.txt", "UVTerm-help.txt" }) {
			// Every served file holds "new", so reading "old" afterwards can only come from the
			// restored backup.
			FileUtils.writeStringToFile(new File(site, name), "new", StandardCharsets.UTF_8);
		}
		SiteServer server = new SiteServer(site, null);
		String remotePath = "http://127.0.0.1:" + server.port() + "/";
		File program = temp.newFolder("UVTerm");
		FileUtils.writeStringToFile(new File(program, "UVTerm.jar"), "old", StandardCharsets.UTF_8);
		// A regular file named docs makes the help file's destination folder impossible to create.
		FileUtils.writeStringToFile(new File(program, "docs"), "not a folder", StandardCharsets.UTF_8);
		File updatePath = new File(program, "update_test");
		updatePath.mkdirs();

		Base.readXML(remotePath, null);
		Base.getFiles(remotePath, updatePath.getPath() + File.separator, null);
		server.stop();
		// The server is already stopped because getFiles has downloaded everything, so only local
		// copying can fail here.
		try {
			Base.copyFiles(updatePath.getPath() + File.separator, program.getPath() + File.separator);
			fail("the install went through");
		} catch (Exception e) {
			// The whole message must match, including the middle text taken from the copy failure.
			assertEquals("Unable to copy files - Not a directory- Reverting to Backup", e.getMessage());
		}

		assertEquals("old", FileUtils.readFileToString(new File(program, "UVTerm.jar"), "UTF-8"));
		assertFalse(new File(program, "UVTerm-new.txt").exists());
		assertFalse(new File(program, "Backup").exists());
		assertFalse(updatePath.exists());
	}
}
