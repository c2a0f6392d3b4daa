/*
 * Finds failed email deliveries in every file of a fixed log folder and prints the affected names.
 * main lists the folder and hands each file to parseFile, which reads it line by line. A marker
 * line is kept, the reader skips ahead to check for the notification subject, then skips again to
 * check for a messaging exception. Matching names are printed as found, then once more per file as
 * a set without repeats.
 */
package com.galrato.app.sup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class WBMailDeliveryFailures {

	public static void main(String[] args) {
		
		System.out.println("File name === ");
		File folder = new File("C:\\Temp\\LOGS\\WbMail_Log_20180504_Resend\\3");
		
		File[] listOfFiles = folder.listFiles();
		// listFiles gives null when the folder is missing, so nothing is parsed then.
		if(listOfFiles != null && listOfFiles.length >0) {
			for(int i=0;i<listOfFiles.length;i++) {
				System.out.println("File name  "+listOfFiles[i]);
				parseFile(listOfFiles[i]);
			}
		}
		
		
	}
	
	private static ArrayList parseFile( File fileName) {
		System.out.println("Reading logs from "+fileName);
		
		Set alle = new HashSet();
		
		ArrayList lines = new ArrayList();
		
		try {
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			String emailProcessing = null;
			String line = "";
			
			
			// line starts as an empty string so the loop runs; each pass stores the previous line
			// before reading the next.
			while(line !=null) {
				lines.add(line);

				line = reader.readLine();

				if(line != null && line.trim().contains("Forwarder:836")) {
					// this line holds the emp name
					 emailProcessing = line;

					// Lines read by these skips are never added to lines.
					for (int ci = 0; ci < 5; ci++) { // skip ahead five lines
						line = reader.readLine();
					}
					if (line != null && line.trim().contains("Work Summary Notification : 04/20/2018 - 05/03/2018")) {
						for (int ci = 0; ci < 4; ci++) { // skip ahead four lines
							line = reader.readLine();
						}
						if (line != null && line.trim().startsWith("javax.mail.MessagingException:")) {
							// Takes the name between "name:" and the character before "Timestamp:".
							String employeeName = emailProcessing.substring(emailProcessing.indexOf("name:") + 5,
									emailProcessing.indexOf("Timestamp:") - 1);
							// For "x name: A B Timestamp: y" the name is " A B", so this prints ",
							// A B".
							System.out.print("," + employeeName);
							
							// The set keeps each name once for the summary.
							alle.add(employeeName);
						}
					}
				}
			}
			if(alle != null && alle.size() >0) {
				System.out.println(Arrays.toString(alle.toArray()));
			}
			reader.close();
			// Holds every line kept by the loop; an exception returns null instead.
			return lines;
		}catch(Exception e) {
			System.out.println("Error Reading logs from file "+fileName);
			e.printStackTrace();
		}
		return null;
	}

}
