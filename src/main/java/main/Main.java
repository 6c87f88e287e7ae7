/*
 * Entry point of the updater. args[0] is the remote base URL, args[1] the program name or
 * name~version, args[2] the installed version and args[3] either proxy settings or a settings XML
 * file. It reads update.xml through Base and compares the leading major numbers of the installed
 * and latest versions, refusing major upgrades. It then asks the user to confirm other
 * applications are closed and, outside Windows, checks for running processes. Finally it opens the
 * UniUpdater form with everything it has gathered.
 */
package main;

import Form.UniUpdater;

import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;

import utils.SystemUtils;

public class Main {

	/**
	 * Any exception, including an index error from a missing argument, ends in an error dialog
	 * showing its message.
	 */
	public static void main(final String args[]) {

		// The install folder is the working directory plus a separator, so file names can be
		// appended directly.
		String localPath = System.getProperty("user.dir") + System.getProperty("file.separator");

		String osName = System.getProperty("os.name").toLowerCase();
		boolean deleteResource = false;
		boolean rootAccess = true;

		String[] proxySettings = null;

		// the fourth argument, unless it is an xml file, holds the proxy
		// settings separated by '~'
		if (args.length > 2) {
			// The proxy string is host~port~user~password, split into at most four parts and
			// padded with empty strings. For example, "proxy~8080" gives {proxy, 8080, "", ""},
			// and a fifth part stays joined inside the fourth.
			if ((args.length > 3) && !args[3].endsWith(".xml")) {
				System.out.println("proxy = " + args[3]);
				String[] proxySave = args[3].split("~", 4);
				proxySettings = new String[4];
				for (int i = 0; i < 4; i++) {
					proxySettings[i] = "";
				}
				System.arraycopy(proxySave, 0, proxySettings, 0, proxySave.length);

			}
		}

		try {

			String progName = args[1];
			String version = null;
			// Must come before the version checks, because getLatestVersion stays null until
			// update.xml is read.
			Base.readXML(args[0], proxySettings);

			// first determine the current version
			if (progName.contains("~")) { // passed from external program...

				// A name~version value takes precedence over args[2]; for example, "Prog~05.01.02"
				// gives program Prog and version 05.01.02.
				String[] programData = progName.split("~");
				version = programData[1];
				progName = programData[0];
			} else {

				version = args[2];

				// Stars are removed from the kept version, but dots are dropped only for the
				// numeric test. For example, "05.01.02*" is tested as 050102 and kept as
				// "05.01.02".
				version = version.replaceAll("\\*", "");
				try {
					Integer.parseInt(version.replaceAll("\\.", ""));

				} catch (Exception exc) {

					// version is not numeric
					version = null;

					// For a non-numeric version with no resources folder, the latest major plus
					// 0001 is used. For example, latest "05.02" gives "050001", so the majors
					// match.
					File resources = new File("./resources/");

					if (!resources.exists()) {
						// not running in it's element...then we may have to
						// enforce a upgrade

						int latestVersion = Integer.parseInt(Base.getLatestVersion().substring(0, 2).replace(".", ""));
						version = String.format("%02d", latestVersion) + "0001";
					} else {
						version = null;

						// If a loadable mainexe.UVTerm class lacks getVersion, the version becomes
						// 04.00.01 and deleteResource is set. If the method exists, version stays
						// null and the dialog below stops the run. A missing class rethrows
						// ClassNotFoundException to the outer handler.
						Class classReflect = null;
						try {
							classReflect = Class.forName("mainexe.UVTerm");
							if (classReflect != null) {
								try {
									classReflect.getMethod("getVersion");
								} catch (NoSuchMethodException methodExc) {
									// running older version on which we can
									// upgrade
									deleteResource = true;
									version = "04.00.01";
								}
							}
						} catch (Exception exc2) {
							throw exc2;
						}
					}

					if (version == null) {
						JOptionPane
								.showMessageDialog(
										null,
										"Unable to determine Current Version - The current execution version is not auto-updatable"
												+ "\nPlease download the latest Version from the Acme Website\nand Perform a complete Uniinstallation and Re-install of the Lastest Version\nPlease contact Acme Support for more Information",
										"AutoUpdater", JOptionPane.ERROR_MESSAGE);
						return; // failed to update

					}
				}
			}

			// Only the first two characters count, with any dot removed. For example, "05.01.02"
			// gives 5 and "5.1" gives 5, so minor differences never block an update here.
			int currentVersion = Integer.parseInt(version.substring(0, 2).replace(".", ""));

			System.out.println("Current Version=" + currentVersion);
			System.out.println("Base Version=" + Base.getLatestVersion());
			int latestVersion = Integer.parseInt(Base.getLatestVersion().substring(0, 2).replace(".", ""));
			System.out.println("Latest Version=" + latestVersion);

			// A higher latest major, such as 4 installed against 5 available, stops with a dialog.
			// Equal or lower majors continue.
			if (currentVersion < latestVersion) {
				// it must be first a major upgrade

				JOptionPane
						.showMessageDialog(
								null,
								"This is a Major Upgrade of "
										+ progName
										+ "\nThe current execution version is not auto-updatable\nPlease download the latest Version from the Acme Website\nand Perform a complete Uniinstallation and Re-install of the Lastest Version\nPlease contact Acme Support for more Information",
								"AutoUpdater", JOptionPane.ERROR_MESSAGE);

				return; // failed to update

			}

			System.out.println("osname=" + osName);
			String message;
			message = "Warning:\n" + "Are all other Acme Applications (Unique, UniJack) closed ?\n"
					+ "";
			// Answering no exits the JVM. Closing the dialog returns CLOSED_OPTION, so the run
			// continues.
			int confirmedclose = JOptionPane.showConfirmDialog(null, message, "Setup", JOptionPane.YES_NO_OPTION);
			if (confirmedclose == JOptionPane.NO_OPTION) {

				System.exit(0);
			}
			// Outside Windows, the super-user answer is passed to the process checks and the form.
			// The first matching process for each jar stops the run, and its pid is shown.
			if (!osName.startsWith("windows")) {
				int answer = JOptionPane.showConfirmDialog(null, "Are you logged on as a super user", "Setup",
						JOptionPane.YES_NO_OPTION);
				if (answer == JOptionPane.NO_OPTION) {
					rootAccess = false;
				}
				List<String> running = SystemUtils.CheckRunning("jar UVTerm.jar", rootAccess);
				if (running.size() > 0) {
					JOptionPane.showMessageDialog(null, "UVTerm is still running on pid " + running.get(0)
							+ " please close and try again", "AutoUpdater", JOptionPane.ERROR_MESSAGE);
					System.exit(0);

				}
				running = SystemUtils.CheckRunning("jar UniJack.jar", rootAccess);
				if (running.size() > 0) {
					JOptionPane.showMessageDialog(null, "UniJack is still running on pid " + running.get(0)
							+ " please close and try again", "AutoUpdater", JOptionPane.ERROR_MESSAGE);
					System.exit(0);

				}
				running = SystemUtils.CheckRunning("jar Unique.jar", rootAccess);
				if (running.size() > 0) {
					JOptionPane.showMessageDialog(null, "Unique is still running on pid " + running.get(0)
							+ " please close and try again", "AutoUpdater", JOptionPane.ERROR_MESSAGE);
					System.exit(0);

				}

			}

			// A fourth argument ending in .xml is passed as the settings file; otherwise the name
			// is empty. proxySettings is non-null only when the fourth argument was a proxy
			// string.
			String settingsXml = ((args.length > 3) && args[3].endsWith(".xml")) ? args[3] : "";
			UniUpdater updateForm = new UniUpdater(null, progName, args[0], localPath, proxySettings, settingsXml, currentVersion,
					latestVersion, rootAccess);
			updateForm.setVisible(true);

		} catch (Exception exc) {
			JOptionPane.showMessageDialog(null, "Unable to complete Update - " + exc.getMessage(), "AutoUpdater",
					JOptionPane.ERROR_MESSAGE);
			exc.printStackTrace();

		}

	}

}
