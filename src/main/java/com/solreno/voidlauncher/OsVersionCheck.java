/*
 * On Windows, detects a 32-bit JVM on a 64-bit system and offers to download and open a 64-bit
 * Java installer. run reads the JVM data model and, if it looks 32-bit, asks wmic for the OS
 * architecture through a reader thread that sets wrongJavaVersion and then complete. On a match
 * the Start window is hidden behind a yes/no dialog. No, or any failure, shows the window again,
 * while Yes downloads the installer under a ModPackLoading progress window, opens it and exits the
 * JVM.
 */
package com.solreno.voidlauncher;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class OsVersionCheck
{
    static boolean     wrongJavaVersion = false;
    /**
     * Volatile so the waiting loop sees the reader finish, and with it the earlier write to
     * wrongJavaVersion.
     */
    static volatile boolean   complete         = false;

    public static void run()
    {

        try
        {
            OSInfo.OS os = OSInfo.getPlatform();
            if (os == OSInfo.OS.WINDOWS)
            {
                String bitness = System.getProperty("sun.arch.data.model");
                // Either the JVM reports a 32-bit data model or VoidLauncher.is64bit returns
                // false. If the property is absent, trim throws and the outer catch shows Start
                // again.
                if (bitness.trim().equals("32") || !VoidLauncher.is64bit())
                {
                    ProcessBuilder pb = new ProcessBuilder("wmic", "os", "get", "osarchitecture");
                    final Process process = pb.start();
                    Thread thread = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                String line = null;
                                // Output is read on its own thread while the caller waits on the
                                // process; only a line that trims to exactly 64-bit counts.
                                BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                                while ((line = br.readLine()) != null)
                                {
                                    if (line.trim().equals("64-bit"))
                                    {
                                        wrongJavaVersion = true;
                                        break;
                                    }
                                }
                                br.close();
                            } catch (Throwable ex)
                            {
                                ex.printStackTrace();
                            }
                            // Set even after a read error, so the wait loop below ends once this
                            // thread does.
                            complete = true;
                        }
                    });

                    thread.start();
                    process.waitFor();
                    // waitFor can return before the reader is done, so the flag is also polled
                    // every millisecond.
                    while (!complete)
                    {
                        Thread.sleep(1);
                    }
                    if (wrongJavaVersion)
                    {
                        Start.getStart().setVisible(false);
                        int reply = JOptionPane.showConfirmDialog(null, "You are running 32-bit java in 64-bit windows. You will have problems with the modpacks. Would you like to download 64-bit Java now?", "Wrong Java Version", JOptionPane.YES_NO_OPTION);
                        if (reply == JOptionPane.YES_OPTION)
                        {
                            
                            
                            // The progress window is shown on the event thread before the download
                            // begins.
                            final ModPackLoading loader = new ModPackLoading(null);
                            SwingUtilities.invokeAndWait(new Runnable()
                            {

                                public void run()
                                {
                                    loader.jProgressBar1.setMaximum(100);
                                    loader.jLabel1.setText("Downloading Java 64-bit...");
                                    loader.jProgressBar1.setIndeterminate(true);
                                    loader.setTitle("Downloading Java...");
                                    loader.setVisible(true);
                                }
                            });

                            OSInfo.getVoidLauncherWorkingDirectoryFile().mkdirs();

                            // An earlier installer file is replaced by an empty one, so the
                            // download always starts from zero bytes.
                            File javaInstaller = new File(OSInfo.getVoidLauncherWorkingDirectoryFile(), "jre-8u92-windows-x64.exe");
                            if (javaInstaller.exists())
                            {
                                javaInstaller.delete();
                            }

                            javaInstaller.createNewFile();

                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(javaInstaller));

                            URL url = new URL("https://launcher-files.example/java/jre-8u92-windows-x64.exe");
                            URLConnection urlConnection = url.openConnection();

                            // getContentLength gives -1 when the server reports no length.
                            int fileSize = urlConnection.getContentLength();

                            BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());

                            byte[] bytes = new byte[4095];
                            int read = -1;
                            float total = 0;

                            SwingUtilities.invokeLater(new ProgressbarUpdater("Downloading Java 64-bit...", true, 100));
                            while ((read = bis.read(bytes)) != -1)
                            {
                                total += read;

                                // Percent of bytes received: 1,000,000 of 4,000,000 gives 25.
                                // total is a float, so the division does not truncate to 0.
                                int percent = (int) ((total / fileSize) * 100);
                                SwingUtilities.invokeLater(new ProgressbarUpdater(percent + "%...", false, percent));
                                bos.write(bytes, 0, read);
                            }
                            // The progress window is closed on the event thread before the
                            // installer is opened.
                            SwingUtilities.invokeAndWait(new Runnable()
                            {

                                public void run()
                                {
                                    loader.setVisible(false);
                                    loader.dispose();
                                }
                            });
                            bos.flush();
                            bos.close();
                            bis.close();
                            Desktop.getDesktop().open(javaInstaller);
                            System.exit(0);
                        }else{
                            Start.getStart().setVisible(true);
                        }
                    }
                }
            }
        } catch (Throwable ex)
        {
            // Failures are logged and the Start window is shown again.
            Logger.getLogger(OsVersionCheck.class.getName()).log(Level.SEVERE, null, ex);
            Start.getStart().setVisible(true);
            
        }
    }
}
