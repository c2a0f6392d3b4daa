/*
 * Standalone utility that scans every file in one fixed folder and, for each file, prints the
 * distinct names found in log entries whose marker line is followed five lines later by a given
 * notification subject.
 */
package com.galrato.app.sup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class WBBCASEmailSuccess {
	
	public static void main(String[] args){
		
		System.out.println("File name === ");
		
		File folder = new File("C:\\\\Temp\\\\LOGS\\\\WbMail_Log_20180504_Resend\\3");
		File[] listOfFiles = folder.listFiles();

		if(listOfFiles!=null && listOfFiles.length > 0){
			for (int i = 0; i < listOfFiles.length; i++) {
				parseFile(listOfFiles[i]);
			}
		}
	}
	private static ArrayList parseFile(File fileName) {
		// The set is created per file, so a name is printed once per file but may repeat across
		// files.
		Set alle = new HashSet();
		ArrayList lines = new ArrayList();

		try {
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			String line = "";
			while (line != null) {
				lines.add(line);
				
				line = reader.readLine();
				// After a marker, five more lines are read and only the fifth is tested; the
				// skipped lines are neither stored nor checked for another marker.
				if (line != null && line.trim().contains("Forwarder:836")) {
					String emailProcessing = line;
					
					// read five lines ahead
					for(int ci=0;ci<5;ci++){
						line = reader.readLine();	
					}
					if (line != null && line.trim().contains("Work Summary Notification : 04/20/2018 - 05/03/2018")) {
						// The name runs from just after "name:" to the character before
						// "Timestamp:"; if either is missing, substring throws and this file
						// returns null.
						String employeeName = emailProcessing.substring(emailProcessing.indexOf("name:")+5,emailProcessing.indexOf("Timestamp:")-1);
						alle.add(employeeName);
					}
				
				}
				
			}
			if(alle!=null && alle.size()>0){
				System.out.println(Arrays.toString(alle.toArray()));
			}
			reader.close();
			return lines;
		} catch (Exception e) {
			e.printStackTrace();
		
		}
	 	return null;

	}
}
