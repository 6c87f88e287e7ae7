/*
 * Shows an undecorated splash window and runs a full program update on a background thread while
 * its progress bar and label track the work. The constructor reads the remote descriptor through
 * Base, builds a dated download folder under localPath and starts performUpdate. The worker
 * downloads into that folder, copies files into localPath, installs native libraries and group
 * memberships on non-Windows systems (directly with root, or as a shell script without it) and
 * swaps newer jars into sibling product folders. It ends every run by relaunching programName with
 * the settings file and exiting the JVM.
 */
package Form;

import events.DownloadEvent;
import events.IDownloadListener;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import main.Base;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import utils.SystemUtils;

/**
 * Class fields programName and settingsFile are static but set per instance, because the relaunch
 * in performUpdate's finally block and the icon lookup in initComponents read them.
 */
public class UniUpdater extends javax.swing.JFrame 
{
	private static String programName = null;
	private static String settingsFile = "";
	private int currentVersion = 0;
	private int latestVersion = 0;
	private String _osName = null;
	
	public UniUpdater(Frame parent, String progName, String remotePath, 
			String localPath, String[] proxySettings, 
			String settingsxml, int currentVer, int latestVer, boolean hasRoot) throws Exception
	{
		this.setTitle(progName);
		_osName = System.getProperty("os.name").toLowerCase();
		// programName must be set before initComponents, which lower-cases it to build the icon
		// resource path and would throw on null.
		programName = progName;
		currentVersion = currentVer;
		latestVersion = latestVer;
		settingsFile = settingsxml;
		
		// The components must exist before the next lines call setText on programText and before
		// the worker thread updates the bar and label.
		initComponents();
		
        Base.readXML(remotePath, proxySettings);
        // Replaces the placeholder text set in initComponents with the name and the version Base
        // reports after readXML.
        programText.setText("<html>Updating To...<br></br>"+ progName + " " + Base.getLatestVersion() + "</html>");
        
        this.pack();
        this.center();
        
        // The folder is named from getDateTime, so runs on the same day share one folder name,
        // which the next lines delete and recreate.
        File updatePath = new File(localPath + System.getProperty("file.separator") + "update_" + getDateTime() + System.getProperty("file.separator"));
        if (updatePath.exists())
            updatePath.delete();
        updatePath.mkdirs();
        
        // The path is passed with a trailing separator; performUpdate returns as soon as its
        // thread starts, so the constructor does not wait for the update.
        performUpdate(localPath, remotePath, proxySettings,updatePath.getPath() + System.getProperty("file.separator") , hasRoot);
	}

	/**
	 * Sets the bar and label together so each update step shows a percentage and its matching
	 * message.
	 */
	private void updateProgress(int prog, String progString)
	{
		progressBar.setValue(prog);
		progressLabel.setText(progString);
		progressLabel.invalidate();
		progressBar.invalidate();
	}
	
	/**
	 * Places the window by its own size, so it must run after pack; for a screen centre of (960,
	 * 540) and a 383 by 285 window, x = 960 - 191 = 769 and y = 540 - 142 = 398.
	 */
	private void center()
	{
	    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
	    Point center = ge.getCenterPoint();

        int x = center.x - getWidth() / 2;
        int y = center.y - getHeight() / 2;

        setLocation(x, y);
        validate();
	}
	
	/**
	 * The yyyyMMdd pattern has no time part, giving names such as update_ followed by eight
	 * digits.
	 */
	private String getDateTime()
	{
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		Date date = new Date();
		return dateFormat.format(date);
	}
    /**
     * Uses absolute bounds inside mainPanel (null layout) and a GroupLayout only to let mainPanel
     * fill the content pane.
     */
    private void initComponents() 
    {

        mainPanel = new javax.swing.JPanel();
        progressBar = new javax.swing.JProgressBar();
        programIcon = new javax.swing.JLabel();
        programText = new javax.swing.JLabel();
        progressLabel = new javax.swing.JLabel();
        picUnibase = new javax.swing.JLabel();
        picBackground = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setUndecorated(true);
        setIconImage(null);

        mainPanel.setBackground(Color.black);
        mainPanel.setLayout(null);

        progressBar.setOpaque(true);
        progressBar.setStringPainted(true);
        mainPanel.add(progressBar);
        progressBar.setBounds(10, 230, 360, 21);
        mainPanel.add(programIcon);
        programIcon.setBounds(20, 20, 150, 140);
        // The icon must exist on the classpath as /images/ plus the lower-cased program name plus
        // .png, or getResource returns null.
        programIcon.setIcon(new ImageIcon(getClass().getResource("/images/" +programName.toLowerCase() + ".png")));

        programText.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD | java.awt.Font.ITALIC, 18)); 
        programText.setForeground(Color.BLACK);
        programText.setText("<html>Updating to...<br>Unijack v1.2</html>");
        mainPanel.add(programText);
        programText.setBounds(190, 20, 160, 140);
        
        progressLabel.setForeground(Color.black);
        progressLabel.setText("Starting update...");
        mainPanel.add(progressLabel);
        progressLabel.setBounds(10, 250, 360, 14);

        picUnibase.setBackground(Color.black);
        picUnibase.setIcon(new ImageIcon(getClass().getResource("/images/unibase.png")));
        picUnibase.setFocusable(false);
        mainPanel.add(picUnibase);
        picUnibase.setBounds(80, 70, 310, 220);

        picBackground.setIcon(new ImageIcon(getClass().getResource("/images/blueBackround.jpg")));
        mainPanel.add(picBackground);
        // Added last, so under Swing's painting order it sits behind the earlier children; the
        // offset of -3 and width of 390 cover the whole panel.
        picBackground.setBounds(-3, 0, 390, 290);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, 383, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(mainPanel, GroupLayout.DEFAULT_SIZE, 285, Short.MAX_VALUE)
        );

        pack();
    }

    public static void main(String args[]) 
    {
    	String[] array = null;
    	if (array != null)
    		array = args[3].split("~");
    }

    /**
     * All arguments are final because the anonymous Runnable captures them.
     */
    private void performUpdate(final String localPath, final String remotePath, 
    		final String[] proxySettings, final String updatePath, final boolean hasRoot)
    {
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                try 
                {
                    // The listener stays registered with Base before getFiles starts, so progress
                    // from every downloaded file reaches the bar.
                    Base.addDownloadEventListener(new IDownloadListener() 
                    {
                        public void downloadEventOccured(DownloadEvent e)
                        {
                            // 0 = file download started, 1 = progress, 2 = file download finished
                            int type = e.getType();
                            if (type == 0)
                            {
                                progressLabel.setText("Downloading - " +e.getFileName());
                                progressLabel.invalidate();
                            }
                            else if (type == 1)
                            {
                                double dprogress = e.getAlreadyDownloaded();
                                // Dividing as doubles avoids integer truncation; 512 of 2048 bytes
                                // gives 0.25 times 100 = 25, shown as 25 percent.
                                double newprogress = ((dprogress/e.getTotalSize())*100);
                                progressBar.setValue((int)newprogress);
                                progressBar.invalidate();
                            }
                            else if (type == 2)
                            {
                                progressBar.setValue(100);
                                // Appends to the current label text, so it reads as the file name
                                // message set when that download started, followed by Complete.
                                progressLabel.setText(progressLabel.getText() + " Complete");
                                progressLabel.invalidate();
                                progressBar.invalidate();
                            }
                        }
                    });
                    
                    // Downloads into the dated update folder, not into localPath; the files reach
                    // localPath only through the copy that follows.
                    Base.getFiles(remotePath, updatePath,proxySettings);
                    
                    updateProgress(0, "Installing Updates...");
                    
                    //Make sure backup folder is there
                    updateProgress(0,"Creating Directory...");
                    // No separator is added before Backup, so localPath must end with one for the
                    // folder to land inside it.
                    String backupPath = localPath  + "Backup" + System.getProperty("file.separator");
                    File backupDir = new File(backupPath);
                    if (!backupDir.exists())
                        backupDir.mkdirs();
                    
                    // Copy the downloaded files into the install directory
                    Base.copyFiles(updatePath, localPath);
                    
                    updateProgress(70,"Peforming Finalization Operations...");
                    
                    
                    // Native serial libraries and user groups needed outside Windows
                    ArrayList<String> soFiles = new ArrayList<String>();
                    // uucp and lock are added on every platform; dialout is added only on systems
                    // that are neither Mac nor Windows.
                    ArrayList<String> groupList = new ArrayList<String>();
                    groupList.add("uucp");
                    groupList.add("lock");
                        
                    // Mac receives only the jnilib; other non-Windows systems receive the two .so
                    // files, and Windows gets an empty list.
                    if(System.getProperty("os.name").toLowerCase().startsWith("mac"))
                    {
                        soFiles.add(FilenameUtils.concat(localPath, "librxtxSerial.jnilib"));
                    }
                    else if (!System.getProperty("os.name").toLowerCase().startsWith("windows"))
                    {
                    	soFiles.add(FilenameUtils.concat(localPath, "librxtxParallel.so"));
                    	soFiles.add(FilenameUtils.concat(localPath, "librxtxSerial.so"));
                        groupList.add("dialout");
                    } 
                    
                    // only on linux/mac
                    if (!_osName.toLowerCase().startsWith("windows"))
                    {
                        // With root the libraries and group changes are applied at once with a
                        // false flag and the copied .so files removed; without root the same calls
                        // run with true and their returned commands are collected.
                        if (hasRoot)
                        {
                            SystemUtils.InstallSOFiles(soFiles, false);
                            SystemUtils.DeleteFiles(soFiles);
                            SystemUtils.AddUserMods(groupList, false);
                        }
                        else
                        {
                            List<String> soCommands = SystemUtils.InstallSOFiles(soFiles, true);
                            List<String> modCommands = SystemUtils.AddUserMods(groupList, true);
                            
                            // The script is written only if at least one call returned commands,
                            // with a sh header and one command per line.
                            if (soCommands != null || modCommands != null)
                            {
                                String text = "#!/bin/sh";
                                
                                if (soCommands != null)
                                    for (String command : soCommands)
                                        text +="\n" + command;
                                
                                if (modCommands != null)
                                    for (String command : modCommands)
                                        text +="\n" + command;
                                
                                // The relative path puts the script in the current working
                                // directory, which is what the closing message tells the user to
                                // run.
                                FileUtils.writeStringToFile(new File("./execute-root.sh"), text);
                            }
                        }
                    }
                    
                    
                    SystemUtils.Cleanup(localPath, _osName.toLowerCase());
                    
                    //This is code for updateing UniJack & Unique
                    updateProgress(80, "Upgrading Other Products...");
                    
                    // The sibling product folders are looked up next to localPath, under its
                    // parent directory.
                    String parent_path = new File(localPath).getParent();
                    
                    //check else need to delete the jar file we downloaded
                    String uniJack_path = FilenameUtils.concat(parent_path, "UniJack");
                    File uniJackProduct = new File(uniJack_path);
                    ArrayList<String> deleteFiles = new ArrayList<String>();
                    // When the sibling folder exists its current jar is backed up first; if the
                    // newer jar then cannot be copied, the backup and the downloaded jar are kept
                    // and the user is asked to copy by hand.
                    if (uniJackProduct.exists() && uniJackProduct.isDirectory())
                    {
                        String exeFile = FilenameUtils.concat(uniJack_path, "UniJack.jar");
                        String backupFile = FilenameUtils.concat(uniJack_path, "UniJack_backup.jar");
                        // This copy runs outside the inner try, so a missing jar in the sibling
                        // folder goes to the outer catch and stops the rest of the update.
                        FileUtils.copyFile(new File(exeFile), new File(backupFile));
                        
                        try 
                        {
                            String sourceFile =  FilenameUtils.concat(localPath, "UniJack.jar");
                            FileUtils.copyFile(new File(sourceFile), new File(exeFile));
                            //mark delete
                            deleteFiles.add(sourceFile);
                            deleteFiles.add(backupFile);
                        }
                        catch (Exception exc)
                        {
                            JOptionPane.showMessageDialog(null,"UniJack Update Failed - UniJack is open - please copy manually");
                        }
                        SystemUtils.Cleanup(uniJack_path, _osName.toLowerCase());
                    }
                    else
                        deleteFiles.add(FilenameUtils.concat(localPath, "UniJack.jar"));
                    
                    SystemUtils.DeleteFiles(deleteFiles);
                    // Cleared so the second product starts with an empty list of files to delete.
                    deleteFiles.clear();
                    
                    String unique_path = FilenameUtils.concat(parent_path, "Unique");
                    File uniqueProduct = new File(unique_path);
                    if (uniqueProduct.exists() && uniqueProduct.isDirectory())
                    {
                        String exeFile = FilenameUtils.concat(unique_path, "Unique.jar");
                        String backupFile = FilenameUtils.concat(unique_path, "Unique_backup.jar");
                        FileUtils.copyFile(new File(exeFile), new File(backupFile));
                        
                        try 
                        {
                            String sourceFile =  FilenameUtils.concat(localPath, "Unique.jar");
                            FileUtils.copyFile(new File(sourceFile), new File(exeFile));
                            //mark delete
                            deleteFiles.add(sourceFile);
                            deleteFiles.add(backupFile);
                            // Unlike the first product, cleanup here runs only after the jar copy
                            // succeeds.
                            SystemUtils.Cleanup(unique_path, _osName.toLowerCase());
                        }
                        catch (Exception exc)
                        {
                            JOptionPane.showMessageDialog(null,"Unique Update Failed - Unique is open - please copy manually");
                        }
                    }
                    else
                        deleteFiles.add(FilenameUtils.concat(localPath, "Unique.jar"));
                    
                    // Job Complete, cleanup!
                    SystemUtils.DeleteFiles(deleteFiles);
                    
                    // Remove the resources folder
                    File resources = new File("./resources/");
                    // The resources folder is resolved against the working directory, not
                    // localPath, and is deleted with all its contents.
                    if(resources.exists())
                    {
                        updateProgress(90,"Deleting Resources...");
                        FileUtils.deleteDirectory(resources);
                    }
                    updateProgress(100,"Update Complete.");
                    
                    // Tell the user what is left to do outside Windows
                    if (!_osName.toLowerCase().startsWith("windows"))
                    {
                        // Without root the user must still run the generated script; with root
                        // only a reboot is asked for.
                        if (!hasRoot)
                        	JOptionPane.showMessageDialog(null, "A unix script has been created execute-root.sh\nPlease run this with super user access to enable permissions and reboot", "Info", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                        else 
                            JOptionPane.showMessageDialog(null, "A reboot the machine to complete the upgrade", "Info", javax.swing.JOptionPane.INFORMATION_MESSAGE);
                    }
                }
                catch(Exception e)
                {
                    JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    // The return does not skip the finally block, so a failed update still
                    // relaunches the program and exits.
                    return;
                }
                finally
                {
                    try
                    {
                        // On Windows the program is started as a jar named after programName in
                        // the working directory; elsewhere a fixed start script path is built from
                        // programName.
                        if(_osName.startsWith("windows"))
                            Runtime.getRuntime().exec("java -jar " + programName + ".jar " + settingsFile);
                        else
                        {
                            String cmd = "/usr/local/UnibaseSolutions/"+programName+"/start " + settingsFile;
                            Runtime.getRuntime().exec(cmd);
                        }
                    }catch (Exception e){JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);}
                    // Exits the JVM whether the update or the relaunch succeeded, closing the
                    // splash window with it.
                    System.exit(0);
                }
            }
        });
        thread.start();
    }

    /**
     * Created in initComponents; the worker thread writes to progressBar and progressLabel while
     * the window is shown.
     */
    private javax.swing.JPanel mainPanel;
    private javax.swing.JLabel picBackground;
    private javax.swing.JLabel picUnibase;
    private javax.swing.JLabel programIcon;
    private javax.swing.JLabel programText;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JLabel progressLabel;

}
