/*
 * Runs readXML, getFiles and copyFiles against the stub site and checks the result. The version is
 * read, each file for this OS is installed, the Windows dll is left out, and the Backup and
 * download folders are removed. It also checks the order of the events the listener recorded
 * during the downloads.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import events.DownloadEvent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	// job 1: download the files for this OS into the download folder, back up and install them
	@Test
	public void installsTheUpdateFromTheSite() throws Exception {

		File site = new File("stubs/update-site");
		SiteServer server = new SiteServer(site, null);
		String remotePath = "http://127.0.0.1:" + server.port() + "/";
		File program = temp.newFolder("UVTerm");
		FileUtils.writeStringToFile(new File(program, "UVTerm.jar"), "old", StandardCharsets.UTF_8);
		// An old help file under docs makes the install overwrite a file in a subfolder, not only
		// in the root.
		FileUtils.writeStringToFile(new File(program, "docs/UVTerm-help.txt"), "old", StandardCharsets.UTF_8);
		String localPath = program.getPath() + File.separator;
		File updatePath = new File(program, "update_test");
		updatePath.mkdirs();
		List<DownloadEvent> events = new ArrayList<DownloadEvent>();
		// The list collects every event in the order it is fired, so the checks below can test how
		// starts, progress and finishes interleave.
		Base.addDownloadEventListener(events::add);

		Base.readXML(remotePath, null);
		Base.getFiles(remotePath, updatePath.getPath() + File.separator, null);
		Base.copyFiles(updatePath.getPath() + File.separator, localPath);
		server.stop();

		assertEquals("04.01.00", Base.getLatestVersion());
		List<String> installed = Arrays.asList("UVTerm.jar", "docs/UVTerm-help.txt", "librxtxSerial.so",
				"librxtxParallel.so", "UniJack.jar", "Unique.jar");
		for (String name : installed) {
			// The site holds files flat, so getName maps "docs/UVTerm-help.txt" to the site's
			// "UVTerm-help.txt"; the file name is the assertion message.
			assertEquals(name, FileUtils.readFileToString(new File(site, new File(name).getName()), "UTF-8"),
					FileUtils.readFileToString(new File(program, name), "UTF-8"));
		}
		// The Windows library is served but not installed on this OS.
		assertFalse(new File(program, "rxtxSerial.dll").exists());
		assertFalse(new File(program, "Backup").exists());
		assertFalse(updatePath.exists());

		List<String> started = new ArrayList<String>();
		// Progress events must name the most recently started file, and a finish event must report
		// all bytes downloaded. For example, a 10-byte file finishes with total 10 and downloaded
		// 10.
		for (DownloadEvent e : events) {
			if (e.getType() == 0) {
				started.add(e.getFileName());
			} else if (e.getType() == 1) {
				assertEquals(e.getFileName(), started.get(started.size() - 1));
			} else {
				assertEquals(e.getTotalSize(), e.getAlreadyDownloaded());
			}
		}
		// One start event per file, in this order; help is named without its docs folder.
		assertEquals(Arrays.asList("UVTerm.jar", "UVTerm-help.txt", "librxtxSerial.so", "librxtxParallel.so",
				"UniJack.jar", "Unique.jar"), started);
		// The download ends with a finish event, not a progress one.
		assertEquals(2, events.get(events.size() - 1).getType());
	}
}
