/*
 * Launches remote-access tools for a bridge, either for its named remote computer or, with a null
 * name, for the network in general. RDP tools run mstsc.exe on an .rdp file. The default file
 * comes from the install settings directory. A per-computer file lives in the settings directory
 * and is created on first use from a template, with the computer name substituted. File sharing
 * opens a dialog, or runs explorer.exe on a UNC path.
 */
package com.obmevel.wallcooler.core.bridge;

import com.obmevel.util.StringUtils;
import com.obmevel.wallcooler.core.WallCoolerManager;
import com.obmevel.wallcooler.ui2.bridge.BridgeUIUtil;
import com.obmevel.wallcooler.ui2.bridge.tools.FileSharingToolDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.regex.Matcher;

public class BridgeToolsManager {

	public static final String TOOL_REMOTE_COMPUTER_RDP="RemoteComputerRDP";
	public static final String TOOL_REMOTE_NETWORK_RDP="RemoteNetworkRDP";
	
	public static final String TOOL_REMOTE_COMPUTER_FILE_SHARING="RemoteComputerFileSharing";
	public static final String TOOL_REMOTE_NETWORK_FILE_SHARING="RemoteNetworkFileSharing";
	
	
	private static final String TEMPLATE_COMPUTER_NAME_TOKEN = "REMOTE_COMPUTER";
	
	
	public boolean startTool(Bridge bridge, String toolName){
		boolean done = false;
		
		if (StringUtils.compareStrings(toolName, TOOL_REMOTE_COMPUTER_RDP)){
			done = startRemoteComputerRDP(BridgeUIUtil.getBridgeRemoteComputerName(bridge));
			
		}else if (StringUtils.compareStrings(toolName, TOOL_REMOTE_NETWORK_RDP)){
			// A null computer makes buildRdpFilePath return the default.rdp path.
			done = startRemoteComputerRDP(null);
			
		}else if (StringUtils.compareStrings(toolName, TOOL_REMOTE_COMPUTER_FILE_SHARING)){
			FileSharingToolDialog.showFileSharingWindow(
					BridgeUIUtil.getBridgeRemoteComputerName(bridge));
			// Reported as done as soon as the dialog call returns.
			done = true;
			
		}else if (StringUtils.compareStrings(toolName, TOOL_REMOTE_NETWORK_FILE_SHARING)){
			FileSharingToolDialog.showFileSharingWindow(null);
			done = true;
			
		}
		
		// Unknown tool names fall through and return false.
		return done;
	}
	
	public boolean startRemoteComputerRDP(String computer){
		boolean done = false;

		String filePath = buildRdpFilePath(computer);
		try {
			Runtime.getRuntime()
					.exec(new String[]{"mstsc.exe", filePath});
			// True once the process has launched; its exit status is never checked.
			done = true;
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		
		return done;
	}

	private String buildRdpFilePath(String computer){
		WallCoolerManager manager = WallCoolerManager.getDefaultInstance();
		
		String installSettingsPath = manager.getInstallSettingsDirectory();
		File file = new File(installSettingsPath + "/default.rdp");
		String resultPath = file.getAbsolutePath();
		
		if (computer != null){
			
			String settingsDirectoryPath = manager.getSettingsDirectory();
			
			file = new File(settingsDirectoryPath + "/" + computer + ".rdp");
			// A name such as "../other" can resolve outside the settings directory, and then the
			// default file is kept.
			if (!isInsideDirectory(file, settingsDirectoryPath)){
				// Use the default file
			}else if (file.exists()){
				// Use the existing file
				resultPath = file.getAbsolutePath();
			}else{
				// Create the file from the template
				File templateFile = new File (installSettingsPath + "/template.rdp");
				
				BufferedReader reader = null;
				PrintWriter writer = null;
				String str;
				boolean replaced = false;
				try{
					reader = new BufferedReader(
							new BufferedReader(
									new InputStreamReader(
											new FileInputStream(templateFile))));
					
					writer = new PrintWriter(file);

					while ((str = reader.readLine()) != null) {
						// Only the first occurrence per line is replaced, and quoteReplacement
						// makes any $ or \ in the name literal.
						if (str.indexOf(TEMPLATE_COMPUTER_NAME_TOKEN) >= 0){
							str = str.replaceFirst(TEMPLATE_COMPUTER_NAME_TOKEN,
									Matcher.quoteReplacement(computer));
							replaced = true;
						}
						writer.println(str);
					}
					writer.flush();
					
				}catch(IOException ex){
					ex.printStackTrace();
				}finally{
					if (reader != null){
						try {
							reader.close();
						} catch (IOException e) {
						}
					}
					if (writer != null)
						writer.close();
				}
				// If no line held the token, or the template could not be read, the new file is
				// deleted and the default path is kept, so a later call tries the template again.
				if (!replaced)
					file.delete();
				else
					resultPath = file.getAbsolutePath();
			}
		}
		
		return resultPath;
	}

	private static boolean isInsideDirectory(File file, String directoryPath){
		try{
			// The trailing separator keeps a sibling such as /a/settings2/x.rdp from passing as
			// inside /a/settings.
			String dir = new File(directoryPath + "/").getCanonicalPath();
			if (!dir.endsWith(File.separator))
				dir = dir + File.separator;
			return file.getCanonicalPath().startsWith(dir);
		}catch(IOException ex){
			return false;
		}
	}

	public static Throwable startRemoteComputerFileSharing(String computer){
		Throwable ret = null;
		try{
			String pathParam = computer;
			// A leading pair of backslashes is stripped, so both "\\host" and "host" open
			// "\\host"; a null computer throws here and is returned as the Throwable.
			if (pathParam.indexOf("\\\\") == 0){
				pathParam = pathParam.substring(2);
			}
			System.out.println("Open Remote File Sharing on \"\\\\" + pathParam + "\"");
			
			Process process = Runtime.getRuntime().exec(
					new String[]{"explorer.exe", "\\\\" + pathParam});
			// Blocks the caller until explorer exits, and returns null on success or the caught
			// Throwable on failure.
			if (process != 	null)
				process.waitFor();
				
		}catch(Throwable ex){
			ex.printStackTrace();
			ret = ex;
		}
		return ret;
	}
}
