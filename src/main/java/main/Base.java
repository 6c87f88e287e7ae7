/*
 * Runs an update in three steps. readXML downloads and parses update.xml from the remote base URL
 * and keeps the document and its version text in static fields. getFiles then downloads each file
 * element whose os attribute, if present, fits the running system, and records each name with its
 * dest attribute. copyFiles later backs up every recorded installed file, copies the downloaded
 * file in its place and rolls back from the backup map if anything fails. Progress reaches
 * registered listeners as events of type 0 (start), 1 (progress) and 2 (finish), so readXML must
 * run before getFiles, and getFiles before copyFiles.
 */
package main;

import events.DownloadCountingOutputStream;
import events.DownloadEvent;
import events.IDownloadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.event.EventListenerList;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import utils.BrowserProxyInfo;
import utils.ProxyUtils;

public class Base {

	/**
	 * Parsed update.xml, set by readXML. getFiles fails with a NullPointerException if readXML has
	 * not run first.
	 */
	private static Document configDoc = null;
	private static String latestVersion = null;
	private static String encodedPassword = null;
	private static String remoteURL = null;
	private static String localURL = null;
	/**
	 * Maps each file name to its dest attribute, which is empty when the attribute is absent.
	 * getFiles fills it and copyFiles walks it; a repeated name keeps only the last dest.
	 */
	private static Hashtable files = new Hashtable();
	/**
	 * Maps the absolute path of each replaced installed file to its backup's absolute path. When
	 * no installed file existed, the value is the word delete, which tells recoverBackUp to remove
	 * the new file instead of restoring one.
	 */
	private static Hashtable backUpFiles = new Hashtable();
	protected static EventListenerList listenerList = new EventListenerList();

	/**
	 * Appends update.xml directly to the base URL, so the URL needs a trailing slash. Client and
	 * proxy caching are both disabled. The cast to HttpURLConnection means a non-HTTP URL fails
	 * with ClassCastException, and a 401 response becomes a ConnectException.
	 */
	public static void readXML(final String remoteURL, final String[] proxyParms) throws Exception {

		URL versionURL = new URL(remoteURL + "update.xml");
		URLConnection URLConn = versionURL.openConnection();
		URLConn.setDefaultUseCaches(false);
		URLConn.setUseCaches(false);
		URLConn.setRequestProperty("Cache-Control", "max-age=0,no-cache");
		URLConn.setRequestProperty("Pragma", "no-cache");

		checkProxy(proxyParms, URLConn);

		URLConn.connect();

		HttpURLConnection httpConnection = (HttpURLConnection) URLConn;
		if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {

			throw new ConnectException("HTTP Authorization failure");
		}
		InputStream is = URLConn.getInputStream();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		dbf.setIgnoringElementContentWhitespace(true);
		// do not resolve external entities or DTDs from the downloaded document
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		DocumentBuilder parser = dbf.newDocumentBuilder();
		// Only fatal errors stop parsing. Other errors and warnings are printed to standard error
		// and parsing goes on.
		parser.setErrorHandler(new ErrorHandler() {
			// report and rethrow fatal errors
			@Override
			public void fatalError(SAXParseException exception) throws SAXException {

				System.err.println("FATAL ERROR: " + exception.getMessage());
				throw (exception);
			}

			// report errors only
			@Override
			public void error(SAXParseException e) {

				System.err.println("ERROR: " + e.getMessage());
			}

			// dump warnings too
			@Override
			public void warning(SAXParseException err) {

				System.err.println("WARNING: " + err.getMessage());
			}
		});

		configDoc = parser.parse(is);

		is.close();
		// Reads the first version element, whose first child must be text. A blank value leaves
		// latestVersion unchanged, which is null on the first run.
		Element element = (Element) configDoc.getElementsByTagName("version").item(0);
		if (element.hasChildNodes()) {
			String version = ((Text) element.getFirstChild()).getData().trim();
			if (!version.equalsIgnoreCase("")) {
				latestVersion = version;
			}
		}
	}

	public static String getLatestVersion() {

		return latestVersion;
	}

	/**
	 * Reads the array as host, port, user, password and does nothing unless it has a non-null host
	 * and port, in which case four entries are needed. A null user or password is replaced in the
	 * caller's array with an empty string. An empty host or port falls back to the browser proxy,
	 * which is used only if its type is 1 and it has both a host and a port. The proxy is set
	 * through JVM-wide system properties.
	 */
	private static void checkProxy(final String[] proxyParms, final URLConnection conn) {

		if ((proxyParms == null) || (proxyParms[0] == null) || (proxyParms[1] == null)) {

			return;
		}
		if (proxyParms[2] == null) {
			proxyParms[2] = "";
		}
		if (proxyParms[3] == null) {
			proxyParms[3] = "";
		}

		String proxyServer = proxyParms[0];
		String proxyPort = proxyParms[1];
		if (proxyServer.equals("") || proxyPort.equals("")) {

			BrowserProxyInfo browserInfo = ProxyUtils.getBrowserProxyInfo();
			if (browserInfo == null) {

				return;
			}
			if ((browserInfo.getType() != 1) || (browserInfo.getHttpHost() == null)
					|| (browserInfo.getHttpPort() == -1)) {

				return;
			}
			proxyServer = browserInfo.getHttpHost();
			proxyPort = String.valueOf(browserInfo.getHttpPort());
		}

		System.getProperties().put("http.proxyHost", proxyServer);
		System.getProperties().put("http.proxyPort", proxyPort);

		// Sends HTTP Basic credentials, which are user:password in Base64, and only when the user
		// is non-empty. For example, user a and password b send "Basic " plus the encoding of a:b.
		if (!proxyParms[2].equals("")) {
			String password = proxyParms[2] + ":" + proxyParms[3];
			encodedPassword = Base64.getEncoder().encodeToString(password.getBytes());
			conn.setRequestProperty("Proxy-Authorization", "Basic " + encodedPassword);
		}
	}

	public static void addDownloadEventListener(final IDownloadListener listener) {

		listenerList.add(IDownloadListener.class, listener);
	}

	public static void removeDownloadEventListener(final IDownloadListener listener) {

		listenerList.remove(IDownloadListener.class, listener);
	}

	/**
	 * EventListenerList keeps class and listener pairs in one flat array, hence the step of two.
	 * Listeners run synchronously on the caller's thread in the order they were registered.
	 */
	public static void fireDownloadEvent(final DownloadEvent e) {

		Object[] listeners = listenerList.getListenerList();
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == IDownloadListener.class) {
				((IDownloadListener) listeners[i + 1]).downloadEventOccured(e);
			}
		}

	}

	/**
	 * Stores both paths for downloadFile and copyFiles, then downloads each matching file at once.
	 * An os attribute matches when its upper-cased value occurs in the upper-cased os.name, so
	 * os="win" matches "Windows 10". A failing download throws and stops the loop, leaving earlier
	 * files downloaded and recorded.
	 */
	public static void getFiles(final String remotePath, final String localPath,
			final String[] proxyParms) throws Exception {

		remoteURL = remotePath;
		localURL = localPath;
		NodeList nodes = configDoc.getElementsByTagName("file");
		int count = nodes.getLength();
		if (count == 0) {
			return;
		}

		for (int i = 0; i < count; i++) {

			Element node = (Element) nodes.item(i);
			if (node.hasAttribute("os")) { // check the os
				String os = node.getAttribute("os").toUpperCase();
				if (!System.getProperty("os.name").toUpperCase().contains(os)) {
					System.out.println(System.getProperty("os.name"));
					System.out.println(System.getProperty("os.name").contains(os));

					continue;
				}
			}
			String name = node.getAttribute("name");
			String directory = node.getAttribute("dest");
			files.put(name, directory);
			downloadFile(name, proxyParms);
		}

	}

	/**
	 * Downloads one file with no proxy or cache settings, using the paths stored by getFiles. The
	 * copy goes through DownloadCountingOutputStream, so listeners get a progress event after each
	 * write. The URL is opened a second time only to read the content length, which is -1 when
	 * unknown. The finish event reports 0 received bytes, and any exception is printed and
	 * rethrown.
	 */
	public static void downloadFile(final String fileName) throws Exception {

		try {
			File outputFile = new File(localURL + fileName);
			// Rejects names that resolve outside the local folder, such as "../x", before any file
			// is created.
			checkInside(localURL, outputFile);
			URL dl = new URL(remoteURL + fileName);

			final OutputStream os = new FileOutputStream(outputFile);

			final InputStream is = dl.openStream();

			long totalBytes = dl.openConnection().getContentLengthLong();

			// download starting
			DownloadEvent e = new DownloadEvent(0, (int) totalBytes, 0, fileName,
					new URL(remoteURL));
			fireDownloadEvent(e);

			DownloadCountingOutputStream dcount = new DownloadCountingOutputStream(os, fileName, remoteURL);
			dcount.setTotalBytes(totalBytes);

			IOUtils.copy(is, dcount);

			os.close();
			is.close();

			// download finished
			e = new DownloadEvent(2, (int) totalBytes, 0, fileName, new URL(
					remoteURL));
			fireDownloadEvent(e);
		}

		catch (Exception e) {

			System.out.println(e);
			throw e;
		}

	}

	/**
	 * Used by getFiles. It applies the same no-cache headers and proxy as readXML, then copies the
	 * data in chunks of up to 10240 bytes. A progress event with the running total is fired just
	 * before each chunk is written. For a 25000-byte file read in full chunks, the events carry
	 * 10240, 20480 and 25000.
	 */
	private static void downloadFile(final String fileName, final String[] proxyParms) throws Exception {

		URL versionURL = new URL(remoteURL + fileName);
		URLConnection URLConn = versionURL.openConnection();
		URLConn.setDefaultUseCaches(false);
		URLConn.setUseCaches(false);
		URLConn.setRequestProperty("Cache-Control", "max-age=0,no-cache");
		URLConn.setRequestProperty("Pragma", "no-cache");

		checkProxy(proxyParms, URLConn);

		URLConn.connect();

		HttpURLConnection httpConnection = (HttpURLConnection) URLConn;
		if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {

			throw new ConnectException("HTTP Authorization failure");
		}

		int totalLength = URLConn.getContentLength();
		InputStream is = URLConn.getInputStream();

		DownloadEvent e = new DownloadEvent(0, totalLength, 0, fileName, new URL(
				remoteURL));
		fireDownloadEvent(e);

		// The target path is checked before FileOutputStream creates the file.
		checkInside(localURL, new File(localURL + fileName));
		FileOutputStream destFile = new FileOutputStream(localURL + fileName);

		byte b[] = new byte[10240];
		int length = 0;
		int received = 0;
		while ((length = is.read(b)) > -1) {
			received += length;

			e = new DownloadEvent(1, totalLength, received, fileName, new URL(
					remoteURL));
			fireDownloadEvent(e);

			destFile.write(b, 0, length);
		}

		if (is != null) {
			is.close();
		}
		if (destFile != null) {
			destFile.close();
		}

		e = new DownloadEvent(2, totalLength, received, fileName,
				new URL(remoteURL));
		fireDownloadEvent(e);
	}

	/**
	 * For each recorded file, moves the installed copy under localPath into Backup at the same
	 * dest path and logs it in backUpFiles. It then copies the downloaded file from remotePath
	 * into place. Each name is paired with its dest by advancing both enumerations together. Any
	 * exception restores everything logged so far, then is rethrown with a combined message.
	 */
	public static void copyFiles(final String remotePath, final String localPath) throws Exception {

		System.out.println("copying...from " + remotePath + " to " + localPath);

		// Backup sits inside the install folder. For example, localPath /opt/app/ gives
		// /opt/app/Backup/, so localPath must end with a separator.
		String backupPath = localPath + "Backup" + System.getProperty("file.separator");
		File backupDir = new File(backupPath);
		if (!backupDir.exists()) {

			backupDir.mkdirs();
		}

		try {
			System.out.println("copying..." + files.keys());
			Enumeration names = files.keys();
			Enumeration dirs = files.elements();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				String dir = (String) dirs.nextElement();
				File appFile = null;
				File destFile = null;
				if (dir.equals("")) {
					appFile = new File(localPath + name);
					destFile = new File(backupPath + name);
				} else {
					appFile = new File(resolvePath(dir, name, localPath, false));

					File checkDir = null;
					// A dest starting with "." loses everything up to its first "/" in the backup
					// tree. For example, "./lib" becomes Backup/lib, while "lib" maps straight to
					// Backup/lib.
					if (dir.startsWith(".")) {
						checkDir = new File(backupPath + dir.substring(dir.indexOf("/") + 1));
					} else {
						checkDir = new File(backupPath + dir);
					}
					checkInside(localPath, appFile);
					checkInside(backupPath, checkDir);
					if (!checkDir.exists()) {
						checkDir.mkdirs();
						System.out.println("Checking path: " + checkDir.getPath());
					}

					if (dir.startsWith(".")) {
						String temp = dir.substring(dir.indexOf("/") + 1);
						destFile = new File(backupPath + temp + System.getProperty("file.separator") + name);
					} else {
						destFile = new File(backupPath + dir + System.getProperty("file.separator") + name);
					}
				}
				checkInside(localPath, appFile);
				checkInside(backupPath, destFile);
				// A missing installed file is logged as delete, so a rollback removes the newly
				// copied file.
				if (appFile.exists()) {

					copyFile(appFile, destFile);
					backUpFiles.put(appFile.getAbsolutePath(), destFile.getAbsolutePath());
					appFile.delete();

					appFile = null;
					destFile = null;
				} else {

					backUpFiles.put(appFile.getAbsolutePath(), "delete");
				}

				// The source is always remotePath + name; the dest subfolder applies only to the
				// target.
				if (dir.equals("")) {

					destFile = new File(localPath + name);
					appFile = new File(remotePath + name);
				} else {
					File checkDir = null;
					// With justDir true, resolvePath returns only the target folder, which is
					// created before the copy.
					checkDir = new File(resolvePath(dir, name, localPath, true));
					checkInside(localPath, checkDir);
					if (!checkDir.exists()) {
						checkDir.mkdirs();
					}

					destFile = new File(resolvePath(dir, name, localPath, false));

					appFile = new File(remotePath + name);
				}
				checkInside(localPath, destFile);
				checkInside(remotePath, appFile);
				if (destFile.exists()) {
					destFile.delete();
				}
				copyFile(appFile, destFile);
			}

		} catch (Exception exc) {

			recoverBackUp(backupDir);
			throw new Exception("Unable to copy files - " + exc.getMessage() + "- Reverting to Backup");
		} finally {
			// Runs on both success and failure, after any rollback has already used the backups.
			// It deletes the Backup folder and the whole remotePath folder.
			boolean result = deleteDirectory(backupDir);
			result = false;
			if (result) {
				JOptionPane.showMessageDialog(null, "Unable to delete Backup Directory\n please delete Manually",
						"AutoUpdater", JOptionPane.ERROR_MESSAGE);
			}
			result = deleteDirectory(new File(remotePath));
			result = false;
			if (result) {
				JOptionPane.showMessageDialog(null, "Unable to delete Download Directory\n please delete Manually",
						"AutoUpdater", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. A file
	 * passes if it equals the base or starts with base plus a separator, which stops /app2 from
	 * matching the base /app.
	 */
	private static void checkInside(final String base, final File file) throws Exception {

		String basePath = new File(base).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
			throw new Exception("Invalid file location: " + file.getPath());
		}
	}

	/**
	 * Deletes depth first because File.delete removes only empty folders. The return value
	 * reflects only whether the top folder was removed.
	 */
	private static boolean deleteDirectory(final File path) {

		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}

	/**
	 * Builds a file: URI from the base path and resolves dest against it, adding the name unless
	 * justDir is set, so relative segments such as ".." in dest are honoured. Spaces become "~" so
	 * the URI parses and are restored afterwards, which means a real "~" in the input comes back
	 * as a space.
	 */
	private static String resolvePath(final String dir, final String fileName, String path, final boolean justDir) {

		String resolvedPath = "";
		// path might contain a space ... replace with a tilda
		path = path.replaceAll(" ", "~");

		// path might contain backslashes..need to change them
		// into forward slashes.
		path = Base.backlashReplace(path);

		// now we need to build a relative URL for the path that we have been
		// given.
		String url = "file:///" + path;

		java.net.URI uri = null;
		try {
			uri = new java.net.URI(url);
			if (!justDir) {
				resolvedPath = uri.resolve(dir + "/" + fileName).toString();
			} else {
				resolvedPath = uri.resolve(dir).toString();
			}

		} catch (Exception exc) {
			System.out.println("Unable to form URI " + exc.getMessage());
			exc.printStackTrace();
		}

		resolvedPath = resolvedPath.replaceAll("~", " ");
		// Strips the "file:/" prefix. On systems whose name does not contain windows, a missing
		// leading separator is added back so the path is absolute.
		resolvedPath = resolvedPath.substring("file:/".length());
		// if unix start with a forward slash otherwise not
		if (!System.getProperty("os.name").toLowerCase().contains("windows")
				&& !resolvedPath.startsWith(System.getProperty("file.separator"))) {
			resolvedPath = System.getProperty("file.separator") + resolvedPath;
		}
		System.out.println("Resolved Path : " + resolvedPath.substring(1));
		return resolvedPath;
	}

	/**
	 * Turns each backslash into a forward slash and copies every other character unchanged; for
	 * example, C:\app\ becomes C:/app/.
	 */
	public static String backlashReplace(final String myStr) {

		StringBuilder result = new StringBuilder();
		StringCharacterIterator iterator = new StringCharacterIterator(myStr);
		char character = iterator.current();
		while (character != CharacterIterator.DONE) {
			if (character == '\\') {
				result.append("/");

			} else {
				result.append(character);
			}
			character = iterator.next();
		}
		return result.toString();
	}

	/**
	 * Walks backUpFiles using absolute paths. Entries marked delete (compared ignoring case) have
	 * the newly placed file removed. Every other entry is copied back from its backup, and the
	 * backup copy is then deleted.
	 */
	private static void recoverBackUp(final File backUpDir) throws Exception {

		Set set = Base.backUpFiles.keySet();
		Object[] keys = set.toArray();
		for (int i = 0; i < keys.length; i++) {
			File destFile = new File(keys[i].toString());
			File backedUpFile = new File(Base.backUpFiles.get(keys[i]).toString());
			if (Base.backUpFiles.get(keys[i]).toString().equalsIgnoreCase("delete")) {
				destFile.delete();
				continue;
			} else {
				if (!destFile.getParentFile().exists()) {
					if (destFile.getParentFile().isDirectory()) {
						destFile.getParentFile().mkdirs();
					}
				}
			}

			copyFile(backedUpFile, destFile);
			backedUpFile.delete();
		}// for
	}

	/**
	 * Creates the target if it is absent, then transfers source.size() bytes from position 0
	 * through FileChannel. Opening a FileOutputStream truncates any existing content, and both
	 * channels are closed even if the transfer throws.
	 */
	private static void copyFile(final File sourceFile, final File destFile) throws Exception {

		System.out.println("sappfile="+sourceFile);
		System.out.println("sdestfile="+destFile);
		if (!destFile.exists()) {
			destFile.createNewFile();
		}

		FileChannel source = null;
		FileChannel destination = null;

		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			destination.transferFrom(source, 0, source.size());
		} finally {
			if (source != null) {
				source.close();
			}
			if (destination != null) {
				destination.close();
			}
		}

	}

}
