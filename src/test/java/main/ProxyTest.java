/*
 * Runs the whole update through a SiteServer acting as an authenticating proxy. readXML, getFiles
 * and copyFiles all get the same split proxy settings. The test then checks that both files were
 * fetched through the proxy and that the installed jar matches the site copy.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// job 5: the JDK skips a proxy for 127.* targets, so the update URL names a host that only the proxy sees
public class ProxyTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final File site = new File("stubs/update-site");

	@Test
	public void updatesThroughTheProxyWithUserAndPassword() throws Exception {

		// Any request without exactly this Basic value gets 407, so a finished install proves the
		// user and password reached the proxy.
		SiteServer proxy = new SiteServer(site,
				"Basic " + Base64.getEncoder().encodeToString("puser:psecret".getBytes()));
		String remotePath = "http://updates.invalid/";
		// Splitting on "~" gives four entries: host, port, user, password.
		String[] proxySettings = ("127.0.0.1~" + proxy.port() + "~puser~psecret").split("~");
		File program = temp.newFolder("UVTerm");
		File updatePath = new File(program, "update_test");
		updatePath.mkdirs();

		Base.readXML(remotePath, proxySettings);
		Base.getFiles(remotePath, updatePath.getPath() + File.separator, proxySettings);
		Base.copyFiles(updatePath.getPath() + File.separator, program.getPath() + File.separator);
		proxy.stop();

		// Through a proxy the client sends the absolute URL, so the recorded request URI keeps the
		// unresolvable host.
		assertTrue(proxy.requests.contains("http://updates.invalid/update.xml"));
		assertTrue(proxy.requests.contains("http://updates.invalid/UVTerm.jar"));
		assertEquals(FileUtils.readFileToString(new File(site, "UVTerm.jar"), "UTF-8"),
				FileUtils.readFileToString(new File(program, "UVTerm.jar"), "UTF-8"));
	}
}
