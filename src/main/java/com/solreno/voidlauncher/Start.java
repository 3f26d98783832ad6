/*
 * Starts the launcher. main runs Start2 through a jar class loader, and Start2 calls main2, which
 * sets network properties, shows this undecorated splash dialog, registers a bundled font, picks
 * Nimbus with a dark theme and runs an OS check. It may then relaunch a newer jar named in the
 * working directory's jarversion file and exit; otherwise it starts VoidLauncher, shows its window
 * and hides the splash. argsContainsFlag parses the command-line arguments into parameters once,
 * and getVal reads them; getStart holds the single dialog.
 */
package com.solreno.voidlauncher;

import com.jdotsoft.jarloader.JarClassLoader;

import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class Start extends JDialog {

	private static Start _instance = null;
	public static Timer statTimer = new Timer();

	private final JLayeredPane layeredPane = new JLayeredPane();

	static StringBuilder output = new StringBuilder("");

	public static Font customFont = null;
	
	public static File customDir = null;
	
	static String[] args;
	
	/**
	 * Argument keys with every dash removed, mapped to the text after the first = or to null.
	 */
	public static Map<String,String> parameters = new HashMap<String,String>();
	
	/**
	 * Parses args only while parameters is empty: "--gameband_dir=/tmp/x" stores gameband_dir with
	 * /tmp/x, and "skip" stores skip with null. Only the part between the first and second = is
	 * kept, so "a=b=c" gives a with b. args must be set before the first call.
	 */
	public static boolean argsContainsFlag(String flag){
		if(parameters.isEmpty()){
			for(String arg : args){
				if(arg.contains("=")){
					String []keyVal = arg.split(Pattern.quote("="));
					parameters.put(keyVal[0].replace("-", ""), keyVal.length > 1 ? keyVal[1] : null);
				}else{
					parameters.put(arg.replace("-", ""), null);
				}
			}
		}
		return parameters.containsKey(flag);
	}
	
	/**
	 * Returns null both for an absent flag and for one given without a value.
	 */
	public static String getVal(String arg){
		if(argsContainsFlag(arg)){
			return parameters.get(arg);
		}
		return null;
	}
	
	/**
	 * Runs Start2.main through JarClassLoader rather than calling main2 directly; any failure is
	 * logged and ends the process with status 1.
	 */
	public static void main(final String[] args) {
		
		JarClassLoader jcl = new JarClassLoader();
		 
		     
		try {
			 jcl.invokeMain("com.solreno.voidlauncher.Start2", args);
		} catch (Throwable ex) {
			Logger.getLogger(Start.class.getName()).log(Level.SEVERE, null, ex);
			System.exit(1);
		}
	}
	
	/**
	 * args is stored before the first argsContainsFlag call, because that call parses it.
	 */
	public static synchronized void main2(final String[] _args) {
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
		args = _args;
		boolean skip = argsContainsFlag("skip");
		String customSave = getVal("gameband_dir");
		if (customSave != null) {
			File file = new File(customSave);
			customDir = file;
			// touch OSInfo so it initializes after customDir is set
			OSInfo.SPECIAL.size();
		}
		System.setProperty("com.ibm.cacheLocalHost", "true");
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("java.net.preferIPv6Addresses", "false");
		try {
			JavaSwingRunLaterQueue.runAndWaitSync(new RunnableWrap(){
				public void run(){
					Start.getStart().setVisible(true);
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		
		try{
			customFont = Font.createFont(Font.TRUETYPE_FONT, Start.class.getResourceAsStream("/resources/Delicious-SmallCaps.otf")).deriveFont(Font.PLAIN, 16f);
		}catch(Throwable ex){
			ex.printStackTrace();
		}
		if(customFont != null){
			final Font f = customFont;
			try {
				JavaSwingRunLaterQueue.runAndWaitSync(new Runnable(){
					public void run(){
						GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(f);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
		    for(UIManager.LookAndFeelInfo lafi : UIManager.getInstalledLookAndFeels()) {
		        if(lafi.getClassName().contains("Nimbus")) {
		            UIManager.setLookAndFeel(lafi.getClassName());
		            VoidLauncherNimbusDarkTheme.install();
		        }
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
		OsVersionCheck.run();
			try{
				// The update check runs only with a known version and no custom directory, and
				// only when there are no arguments or no skip flag.
				if(VoidLauncher.VERSION != null && (args.length == 0 || !skip) && customDir == null){
				File file = new File(VoidLauncher.getWorkingDirectory(),"jarversion");
				if(file.exists()){
					try{
						String jarfile;
						BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
						jarfile = br.readLine();
						br.close();
						// The file's first line names a jar: "VoidLauncher1.5.0.jar" gives version
						// 1.5.0.
						String version = jarfile.replace("VoidLauncher", "").replace(".jar","");
						boolean update = false;
						String[] server = version.split(Pattern.quote("."));
						String[] client = VoidLauncher.VERSION.trim().split(Pattern.quote("."));
						// Compares the numbers part by part up to the shorter length: 1.5.0
						// against 1.4.9 stops at 5 > 4 and updates, while 1.4 against 1.4.1 finds
						// no difference and does not. A non-numeric part throws, and the catch
						// below skips the update.
						for(int i = 0; i < server.length && i< client.length; i++)
						{
							int servercheck = 0;
							int clientcheck = 0;
							if(server.length > i){
								servercheck = Integer.valueOf(server[i]);
							}
							if(client.length > i){
								clientcheck = Integer.valueOf(client[i]);
							}
							if(servercheck > clientcheck){
								update = true;
								break;
							}else if(servercheck < clientcheck){
								update = false;
								break;
							}
							
						}
						
						if(update)
						{
							// The newer jar must sit in the same folder as jarversion.
							file = new File(file.getParentFile(), jarfile);
							if(file.exists()){
								List<String> argList = new ArrayList<String>();
								argList.add(VoidConfig.getJavaCommand());
								argList.add("-jar");
								argList.add(file.toString());
								// The relaunched launcher gets skip, so its own check is bypassed
								// and it does not relaunch again.
								argList.add("skip");
								if(args.length > 0){
									argList.addAll(Arrays.asList(args));
								}
								final ProcessBuilder pb = new ProcessBuilder(argList);
								pb.start();
								for(Frame frame : Frame.getFrames()){
									try{
										frame.setVisible(false);
										frame.dispose();
									}catch(Throwable e){
									}
								}
								System.exit(0);
								return;
							}
						}
					}catch(Throwable ex){
						ex.printStackTrace();
					}
				}
			}
			}catch(Throwable ex){
				ex.printStackTrace();
			}
			// skip is removed so later flag lookups do not see it.
			if(skip){
				parameters.remove("skip");
			}
			try{
				try{
					// Errors from VoidLauncher.main are ignored; if that call did not set the
					// instance, one is created below.
					VoidLauncher.main(null);
				}catch (Throwable e1)
				{
					
				}
				
				if(VoidLauncher.instance == null){
					VoidLauncher.instance = new VoidLauncher();
				}
				getStart().setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				try {
					JavaSwingRunLaterQueue.runAndWaitSync(new RunnableWrap() {
						public void run() {
							try {
								VoidLauncher.instance.setVisible(true);
							} catch (Exception e) {
								e.printStackTrace();
								System.exit(0);
							}
							try{
							for(Window window : Window.getWindows()){
								// An alpha of 1 out of 255 gives every window an almost fully
								// transparent background.
								window.setBackground(new Color(0,0,0,1));
							}
							for (Frame window : Frame.getFrames()) {
								window.setBackground(new Color(0,0,0,1));
							}
							}catch(Throwable e){
							}
						}
					});
					// Hiding the splash also disposes it, through the setVisible override.
					getStart().setVisible(false);
				} catch (Exception e) {
					getStart().setVisible(false);
					e.printStackTrace();
				}
			}catch(Exception ex){
				ex.printStackTrace();
				getStart().setVisible(false);
				System.exit(0);
			}
	}	
	/**
	 * While true, setVisible skips dispose, pack and recentering; showing the dialog resets it.
	 */
	static boolean tempHide = false;
	
	/**
	 * Hiding disposes the dialog and showing packs it. Because pack can change the size, the fixed
	 * 823 by 583 bounds and the centering are restored afterwards on the queue.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (tempHide) {
			if (visible) {
				tempHide = false;
			}
		} else {
			if (!visible) {
				dispose();
			} else {
				pack();
			}
			JavaSwingRunLaterQueue.runLaterSync(new Runnable() {

				public void run() {
					setBounds(0, 0, 823, 583);
					setLocationRelativeTo(null);
				}
			});
			
		}
	}

	/**
	 * Creates the dialog on first use and returns that same one afterwards.
	 */
	public static Start getStart() {
		if (_instance == null) {
			_instance = new Start();
		}
		return _instance;
	}

	/**
	 * Builds a borderless, transparent, always-on-top dialog that shows the centered logo in a
	 * fixed 823 by 583 pane with no layout manager. Any exception is rethrown wrapped in a
	 * RuntimeException.
	 */
	private Start() {
		try {
			setAlwaysOnTop(true);
			
			try{
				super.setUndecorated(true);		
			} catch (Throwable e) {
			}
			super.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			super.setBackground(new Color(0, 0, 0, 0));
			
			try{
				// Window opacity is set through reflection, so this still runs where the class is
				// absent; failures are ignored.
				Class clazz = Class.forName("com.sun.awt.AWTUtilities");
			    clazz.getDeclaredMethod("setWindowOpaque", Window.class, boolean.class)
			    .invoke(null,this, false);
			} catch (Throwable e) {
			}
			super.setBounds(0, 0, 823, 583);
			layeredPane.setBounds(0, 0, 823, 583);
			super.getContentPane().add(layeredPane);
			layeredPane.setLayout(null);

			CustomJLabel label = new CustomJLabel("");
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setBounds(0, 0, 823, 583);
			label.setIcon(new ImageIcon(Start.class
					.getResource("/resources/logo.gif")));
			layeredPane.add(label);
			
			super.getRootPane().putClientProperty("apple.awt.draggableWindowBackground", Boolean.FALSE);
			super.setLocationRelativeTo(null);
			
			// On macOS the window is drawn at 80% opacity.
			if(OSInfo.getPlatform() == OSInfo.OS.MACOS){
				try{
					this.rootPane.putClientProperty("Window.alpha",
							new Float(0.8f));
				}catch(Throwable e){
				}
				super.getRootPane().putClientProperty("Window.alpha",
						new Float(0.8f));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}
}
