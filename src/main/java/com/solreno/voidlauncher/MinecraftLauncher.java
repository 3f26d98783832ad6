/*
 * Builds and starts the command line for a child JVM that runs the game from a modpack's working
 * directory. launchMinecraft checks the login, adds .dylib copies of macOS natives, derives heap
 * sizes from the memory box and fetches a log4j2 config. It then picks a layout by the integer
 * version: below 162 a fixed four-jar classpath with positional login, otherwise jars found under
 * bin and bin/lib plus flag arguments. Lines from additionalCmdLine.txt go last. The static
 * exitcode is set to -1337 before start; ProcessOutputReader replaces it with the real exit value,
 * and ProcessOutputPrinter spins while it still holds -1337.
 */
package com.solreno.voidlauncher;

import java.awt.Frame;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MinecraftLauncher {

	/**
	 * Builder of the most recent launch, replaced on each call.
	 */
	private static ProcessBuilder pb;
	/**
	 * exitcode is read and written by the output reader and printer threads; -1337 means the child
	 * has not yet exited or was never started.
	 */
	static int exitcode, version;

	public static String urlEncode(String string) {
		string = string.replaceFirst("http://", "");
		return (string.startsWith("https://") ? "" : "http://") + string.replaceAll(" ", "%20").replaceAll("\\\\", "/");

	}
	
	public static void launchMinecraft(MinecraftLogin login,
			final ILaunchable modpack,final int version,final ILaunchable downloader,String server) throws InterruptedException {
		// Without a login or token it returns without launching and without telling the caller.
		if (login == null || login.accessToken == null) {
			return;
		}

		String workingDir = modpack.getWorkingDirectory().getAbsolutePath();
		final String binpath = workingDir + File.separator + "bin"
				+ File.separator;
		
		
		// macOS needs .dylib copies of the .jnilib natives
		if(OSInfo.getPlatform()==OSInfo.OS.MACOS){
			File natives = new File(modpack.getWorkingDirectory(),"bin"+File.separator+"natives");
			if(natives.exists() && natives.isDirectory()){
				for(File file:natives.listFiles()){
					if(file.toString().endsWith(".jnilib")){
						// foo.jnilib gets a sibling foo.dylib only if that file is absent, so
						// later launches skip the copy; copy errors are printed and the loop goes
						// on.
						File test = new File(file.getParentFile(),file.getName().replace(".jnilib", ".dylib"));
						if(!test.exists()){
							try{
								Downloader.copyFile(file, test);
							}catch(Throwable e){
								e.printStackTrace();
							}
						}
					}
				}
			}else{
				System.out.println(natives);
			}
		}

		String pathseperator = File.pathSeparator;
		String separator = File.separator;

		String javacommand = VoidConfig.getJavaCommand();
		
		// On Java 8 the perm-size box is unchecked and left disabled, so the MaxPermSize flag
		// below is not added.
		if(VoidConfig.isJava8){
			VoidLauncher.instance.cbPermFix.setEnabled(true);
			VoidLauncher.instance.cbPermFix.setSelected(false);
			VoidLauncher.instance.cbPermFix.setEnabled(false);

		}
		
		System.out.println("JavaCommand:" + javacommand);
		StringBuilder cp = new StringBuilder();

		int minMem = 512;
		int maxMem = 1024;
		minMem = 1024;
		// The box text such as "4GB" becomes 4 * 1024 = 4096 MB; text that is not a number after
		// removing "GB" throws NumberFormatException out of this method.
		maxMem = Integer.parseInt(VoidLauncher.instance.cbMaxMem
				.getSelectedItem().toString().replace("GB", "")) * 1024;
		// Trace for "1GB": max 1024, min stays 1024, max is raised to 1222, 1222 <= 1024 is false
		// so min stays 1024; on 64-bit max then becomes 4096.
		if(minMem>maxMem){
			minMem=maxMem;
		}



		if(maxMem<1222){
			maxMem=1222;
		}
		
		if(maxMem<=minMem){
			minMem=maxMem-1;
		}
		
		// Applied after the other clamps, so min is not adjusted again: "2GB" gives 2048, raised
		// to 4096 with min 1024.
		if(VoidLauncher.is64bit()){
			if(maxMem<4096){
				maxMem=4096;
			}
		}
		
		
		
		// ProcessBuilder treats element 0 as the executable; JVM options must come before -cp and
		// the main class, program arguments after.
		ArrayList<String> arguments = new ArrayList<String>();

		arguments.add(javacommand);
		arguments.add("-Djava.net.preferIPv4Stack=true");
		arguments.add("-Dfml.ignoreInvalidMinecraftCertificates=true");
		arguments.add("-Dsun.net.client.defaultConnectTimeout=9999");
		arguments.add("-Dsun.net.client.defaultReadTimeout=9999");
		arguments.add("-Dsun.net.http.retryPost=true");
		if (server != null) {
			arguments.add("-Dvoidlauncher.server=" + server);

		}
		arguments.add("-Dlog4j2.formatMsgNoLookups=true");

		
		
		
		// Fetch the matching log4j2 configuration if it is not present yet
		try{
			// True only for versions 181 through 1709, so 1164 gets the 112-116 file while 180,
			// 1710 and anything below 181 get the 17-111 file.
			if (version < 1710 && version>180) {
				arguments.add("-Dlog4j.configurationFile=log4j2_112-116.xml");
				File file = new File(modpack.getWorkingDirectory()
						.getAbsolutePath(), "log4j2_112-116.xml");
				// Fetched once into the working directory and reused; on a download failure the
				// trace is printed and the launch continues with the property still set.
				if (!file.exists()) {
					BufferedInputStream br = new BufferedInputStream(
							new URL(
									"https://downloads.example/releases/log4j2_112-116.xml")
									.openConnection().getInputStream());
					BufferedOutputStream bw = new BufferedOutputStream(
							new FileOutputStream(file));
					// 32767 / 8 gives a 4095-byte buffer; the loop copies until read returns -1.
					byte[] bytes = new byte[Short.MAX_VALUE / 8];
					int read = 0;
					while ((read = br.read(bytes)) >= 0) {
						bw.write(bytes, 0, read);
					}
					bw.flush();
					br.close();
					bw.close();
				}
			} else {
				arguments.add("-Dlog4j.configurationFile=log4j2_17-111.xml");
				File file = new File(modpack.getWorkingDirectory()
						.getAbsolutePath(), "log4j2_17-111.xml");
				if (!file.exists()) {
					BufferedInputStream br = new BufferedInputStream(
							new URL(
									"https://downloads.example/releases/log4j2_17-111.xml")
									.openConnection().getInputStream());
					BufferedOutputStream bw = new BufferedOutputStream(
							new FileOutputStream(file));
					byte[] bytes = new byte[Short.MAX_VALUE / 8];
					int read = 0;
					while ((read = br.read(bytes)) >= 0) {
						bw.write(bytes, 0, read);
					}
					bw.flush();
					br.close();
					bw.close();
				}
			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}

		
		
		
		// Legacy layout: main class net.minecraft.client.Minecraft with the name and token as bare
		// positional arguments.
		if (version < 162) {

			arguments.add("-Djava.library.path=" + binpath + "natives");

			// Entries are relative and resolve against the working directory set on the
			// ProcessBuilder below.
			cp.append("bin").append(separator).append(separator)
					.append("minecraft.jar").append(pathseperator).append("bin")
					.append(separator).append(separator).append("lwjgl.jar")
					.append(pathseperator).append("bin").append(separator)
					.append(separator).append("lwjgl_util.jar")
					.append(pathseperator).append("bin").append(separator)
					.append(separator).append("jinput.jar")
					.append(pathseperator);

			arguments.add("-Xms" + String.valueOf(minMem) + "M");
			arguments.add("-Xmx" + String.valueOf(maxMem) + "M");
			if(VoidLauncher.instance.cbPermFix.isSelected()){
				arguments.add("-XX:MaxPermSize=256M");
			}
			arguments.add("-XX:+UseParallelGC");
			// Half the cores, at least one: 8 cores gives 4, 1 core gives 1.
			arguments.add("-XX:ParallelGCThreads="+Math.max(1, VoidLauncher.cores/2));
			arguments.add("-XX:+UseSplitVerifier");
			arguments.add("-XX:+FailOverToOldVerifier");
			arguments.add("-XX:-HeapDumpOnOutOfMemoryError");
			arguments.add("-XX:+UseCompressedOops");
			arguments.add("-XX:+ScavengeBeforeFullGC");
			arguments.add("-XX:+PrintCommandLineFlags");
			
			

			arguments.add("-cp");
			arguments.add(cp.toString());

			arguments.add("net.minecraft.client.Minecraft");

			arguments.add(login.ingameName);
			// An "offline" token is left out, so only the name is passed.
			if (!login.accessToken.equals("offline")) {
				arguments.add(login.accessToken);
			}

		} else {

			arguments.add("-Djava.library.path=" + binpath + "natives");

			arguments.add("-Xms" + String.valueOf(minMem) + "M");
			arguments.add("-Xmx" + String.valueOf(maxMem) + "M");
			if(VoidLauncher.instance.cbPermFix.isSelected()){
				arguments.add("-XX:MaxPermSize=256M");
			}
			arguments.add("-XX:+UseParallelGC");
			arguments.add("-XX:ParallelGCThreads="+Math.max(1, VoidLauncher.cores/2));
			arguments.add("-XX:+UseSplitVerifier");
			arguments.add("-XX:+FailOverToOldVerifier");
			arguments.add("-XX:-HeapDumpOnOutOfMemoryError");
			arguments.add("-XX:+UseCompressedOops");
			arguments.add("-XX:+ScavengeBeforeFullGC");
			arguments.add("-XX:+PrintCommandLineFlags");
			
			

			// listFiles returns null when bin is missing or not a directory; the install is then
			// re-queued, a ModPack gets a download task on the shared executor, and this launch
			// stops.
			if (new File(modpack.getWorkingDirectory(), "bin").listFiles() == null) {
				System.out.println("Detected incomplete install...reinstalling.");
				VoidConfig.applyPendingInstall(modpack);
				if(modpack instanceof ModPack){
					VoidLauncher.shared.execute(new Runnable(){
						public void run() {
							try{
						    	// Mods must map "CONFIGS" to a map holding URL and MD5; a missing
						    	// entry throws inside the task, where it is caught and printed.
						    	URL configs = new URL(urlEncode("https://downloads.example/"+((Map<String,Object>)((ModPack)modpack).Mods.get("CONFIGS")).get("URL").toString()));
								String configMD5 = ((Map<String,Object>)((ModPack)modpack).Mods.get("CONFIGS")).get("MD5").toString();
								Downloader.startModPack((ModPack)modpack, configs, configMD5,true,null);
							}catch(Throwable ex){
								ex.printStackTrace();
							}
						}
					});
				}
				return;
			}
			File[] files = new File(modpack.getWorkingDirectory(), "bin")
					.listFiles();
			// Only jars directly in bin are added, in whatever order listFiles returns them.
			for (File file : files) {
				if (!file.isDirectory()
						&& file.getName().endsWith(".jar")) {
					cp.append("bin").append(separator).append(file.getName())
							.append(pathseperator);
				}
			}

			// Same reinstall path when bin/lib is missing.
			if (new File(modpack.getWorkingDirectory(), "bin" + separator
					+ "lib").listFiles() == null) {
				System.out.println("Detected incomplete install...reinstalling.");
				VoidConfig.applyPendingInstall(modpack);
				if(modpack instanceof ModPack){
					VoidLauncher.shared.execute(new Runnable(){
						public void run() {
							try{
						    	URL configs = new URL(urlEncode("https://downloads.example/"+((Map<String,Object>)((ModPack)modpack).Mods.get("CONFIGS")).get("URL").toString()));
								String configMD5 = ((Map<String,Object>)((ModPack)modpack).Mods.get("CONFIGS")).get("MD5").toString();
								Downloader.startModPack((ModPack)modpack, configs, configMD5,true,null);
							}catch(Throwable ex){
								ex.printStackTrace();
							}
						}
					});
				}
				return;
			}
			
			files = new File(modpack.getWorkingDirectory(), "bin"
					+ separator + "lib").listFiles();
			for (File file : files) {
				if (!file.isDirectory()
						&& file.getName().endsWith(".jar")) {
					cp.append("bin").append(separator).append("lib")
							.append(separator).append(file.getName())
							.append(pathseperator);
				}else if(version==1164 && file.isDirectory()){
					cp.append(getJars(modpack.getWorkingDirectory(), file));
				}
			}

			arguments.add("-cp");
			// A fixed asm 7.2 jar path under bin/lib is appended after all collected entries.
			arguments.add(cp.toString()+File.pathSeparator+"bin"+separator+"lib"+separator+"org"+separator+"ow2"+separator+"asm"+separator+"asm"+separator+"7.2"+separator+"asm-7.2.jar");
			
			
			if(version==1164){
				arguments.add("cpw.mods.modlauncher.Launcher");
			}else{
				arguments.add("net.minecraft.launchwrapper.Launch");
			}

			arguments.add("--username");
			arguments.add(login.ingameName);

			// Order matters because each test is >=: 1710 and up gets 1.7.10; 1164 to 1709 gets
			// only token and uuid, with no version, asset index or tweak class; 500 falls to the
			// 1.8 branch, 175 to 1.7.2, 170 to --session.
			if (version >= 1710) {
				arguments.add("--accessToken");
				// Offline sends the literal "null" as token and no --uuid.
				if (!login.accessToken.equals("offline")) {
					arguments.add(login.accessToken);
					arguments.add("--uuid");
					arguments.add(login.uuid);
				} else {
					arguments.add("null");
				}
				arguments.add("--version");
				arguments.add("1.7.10");

				arguments.add("--assetIndex");
				arguments.add("1.7.10");

				arguments.add("--tweakClass");
				arguments
						.add("cpw.mods.fml.common.launcher.FMLTweaker");
			} else if (version >= 1164){
				arguments.add("--accessToken");
				if (!login.accessToken.equals("offline")) {
					arguments.add(login.accessToken);
					arguments.add("--uuid");
					arguments.add(login.uuid);
				} else {
					arguments.add("null");
				}
			}
			else if (version >= 180) {
				arguments.add("--accessToken");
				if (!login.accessToken.equals("offline")) {
					arguments.add(login.accessToken);
					arguments.add("--uuid");
					arguments.add(login.uuid);
				} else {
					arguments.add("null");
				}
				arguments.add("--version");
				arguments.add("1.8");

				arguments.add("--assetIndex");
				arguments.add("1.8");

				arguments.add("--tweakClass");
				arguments
						.add("net.minecraftforge.fml.common.launcher.FMLTweaker");
			} else if (version >= 172) {
				arguments.add("--accessToken");
				if (!login.accessToken.equals("offline")) {
					arguments.add(login.accessToken);
					arguments.add("--uuid");
					arguments.add(login.uuid);
				} else {
					arguments.add("null");
				}
				arguments.add("--version");
				arguments.add("1.7.2");

				arguments.add("--tweakClass");
				arguments
						.add("cpw.mods.fml.common.launcher.FMLTweaker");
			} else {
				arguments.add("--session");
				if (!login.accessToken.equals("offline")) {
					arguments.add(login.accessToken);
				} else {
					arguments.add("null");
				}
				arguments.add("--version");
				arguments.add("minecraft");
				arguments.add("--tweakClass");
				arguments
						.add("cpw.mods.fml.common.launcher.FMLTweaker");
			}

			

			// Added for every version from 162 up, as absolute paths.
			arguments.add("--gameDir");
			arguments.add(modpack.getWorkingDirectory().getAbsolutePath());
			arguments.add("--assetsDir");
			arguments.add(modpack.getWorkingDirectory().getAbsolutePath()
					+ separator + "assets");

		}
		// Extra space-separated arguments from additionalCmdLine.txt in the working directory
		try{
			// Each non-empty trimmed line is split on single spaces and every piece becomes an
			// argument; read errors are ignored and the launch continues.
			File file = new File(modpack.getWorkingDirectory(),
					"additionalCmdLine.txt");
			if (file.exists()) {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						new FileInputStream(file)));
				String arg;
				while ((arg = br.readLine()) != null) {
					arg=arg.trim();
					if(arg.length()>0){
						String[] args = arg.split(Pattern.quote(" "));
						for(String a : args){
							arguments.add(a);
						}
					}
				}
				br.close();
			}
		}catch(Throwable e){
			
		}
		

		// Prints the whole command line to stdout before starting.
		System.out.println(arguments);

		
		

		
		
		// The working directory makes the relative classpath entries and the log4j config file
		// name resolve inside the modpack folder.
		pb = new ProcessBuilder(arguments).directory(modpack
				.getWorkingDirectory());

		// Merges stderr into stdout so one reader stream carries both.
		pb.redirectErrorStream(true);
		try{
			VoidLauncher.instance.setState(Frame.ICONIFIED);
		}catch(Throwable e){
			
		}
		// Reset before start so the reader and printer loops treat the child as running; if start
		// throws, the value stays -1337.
		exitcode = -1337;
		try {

			final Process process = pb.start();
			exitcode = -1337;

			// The modpack is marked successful as soon as the process starts, before the game has
			// run.
			VoidConfig.applySuccessfulModpack(modpack);
			System.gc();
			
			 // The reader task starts the printer and polls exitValue until the child ends.
			 VoidLauncher.shared.execute(new ProcessOutputReader(process));

		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Collects jar files depth-first, matching ".jar" in any letter case.
     */
    private static void getJars(File file,List<File> list){
    	for(File ff : file.listFiles()){
    		if(ff.isDirectory()){
    			getJars(ff, list);
    		}else if(ff.getName().toLowerCase().endsWith(".jar")){
    			list.add(ff);
    		}
    	}
    }
    
    
   // Classpath entries for all jars below file, relative to root
   private static String getJars(File root,File file){
    	// Root /w and dir /w/bin/lib/org holding x/a.jar give "bin/lib/org/x/a.jar" plus a path
    	// separator; replace removes every occurrence of the root path, not only the leading one.
    	String ret = "";
    	List<File> jars = new ArrayList<File>();
    	getJars(file, jars);
    	for(File f : jars){
    		ret+=f.getPath().replace(root.getPath()+File.separator, "")+File.pathSeparator;
    	}
    	return ret;
    }

}
