package main;

import static org.junit.Assert.assertEquals;

import java.awt.HeadlessException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

// job 3: Main prints the current major version it works out; without a display its first dialog ends the run
public class MainTest {

	@Test
	public void worksOutTheCurrentMajorVersion() throws Exception {

		System.setProperty("java.awt.headless", "true");
		SiteServer server = new SiteServer(new File("stubs/update-site"), null);
		String remotePath = "http://127.0.0.1:" + server.port() + "/";

		assertEquals("Current Version=4", currentVersionLine(remotePath, "4.1.0"));
		// a non-numeric version, with no ./resources/ here, takes the update's major version
		assertEquals("Current Version=4", currentVersionLine(remotePath, "beta"));
		server.stop();
	}

	private static String currentVersionLine(final String remotePath, final String version) {

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Main.main(new String[] { remotePath, "UVTerm", version });
		} catch (HeadlessException exc) {
			// the dialog that follows the version check
		} finally {
			System.setOut(stdout);
		}
		for (String line : out.toString().split("\\R")) {
			if (line.startsWith("Current Version=")) {
				return line;
			}
		}
		return null;
	}
}
