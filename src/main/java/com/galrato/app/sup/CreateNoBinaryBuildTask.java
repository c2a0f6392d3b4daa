/*
 * Ant task that applies a dated change log only to non-Java artefacts: SQL, migration, report and
 * data files, and web files under the J2EE tree. Entries under the Java tree are skipped in both
 * copy and delete. execute builds the log path from project properties, reads it with parseFile,
 * and sends each line by action letter and path pattern to inline copy code or to two delete
 * helpers. A failed copy aborts the build with a BuildException, while a failed delete is only
 * logged.
 */
package com.galrato.app.sup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class CreateNoBinaryBuildTask extends Task {
	/**
	 * Master tree root; deleted etc files are removed from here.
	 */
	private String buildHomeMaster;
	private String buildHomeDaily;
	/**
	 * Working tree root under which the sql, migration, report, data_file and binary\war targets
	 * are built.
	 */
	private String buildHomeWorking;
	

	public void setBuildHomeDaily(String buildHomeDaily) {
		this.buildHomeDaily = buildHomeDaily;
	}

	public void setBuildHomeMaster(String buildHomeMaster) {
		this.buildHomeMaster = buildHomeMaster;
	}
	public void setBuildHomeWorking(String buildHomeWorking) {
		this.buildHomeWorking = buildHomeWorking;
	}

	public void execute() throws BuildException {
		// Source root joined with a backslash to each entry path when copying.
		String rootFolder = this.getProject().getProperty("basedir");
		String changeLogFile = this.getProject().getProperty(
				"app.build.home")
				+ "/file_change_log_"
				+ this.getProject().getProperty("date.yyyyMMdd") + ".txt";
		// A null result from an unreadable log means no work is done and no error is raised.
		ArrayList<String> lines = parseFile(changeLogFile);
		if (lines != null && lines.size() > 0) {
			for (int i = 0; i < lines.size(); i++) {
				String currentLine = lines.get(i);
				// The empty string parseFile stores first is skipped here.
				if (currentLine != null && currentLine.length() > 0) {
					// Action letter at column 0, path from column 8; shorter non-empty lines make
					// substring throw.
					String svnAction = currentLine.substring(0, 1);
					String currentFile = currentLine.substring(8).trim();

					File targetSqlFolder = new File(buildHomeWorking+"\\sql");
					File targetMigrationFolder =  new File(buildHomeWorking+"\\migration");
					File targetDataFileFolder = new File(buildHomeWorking+"\\data_file");
					File targetReportFolder = new File(buildHomeWorking+"\\report");
					File targetJ2EEFolder = new File(buildHomeWorking+"\\binary\\war\\");
																							

					// A, M and R copy, D deletes, and other letters are ignored.
					if ("A".equals(svnAction) || "M".equals(svnAction)
							|| "R".equals(svnAction)) {
						if (currentFile.endsWith(".java")
								&& currentFile.startsWith("Java")) {
							// Changed Java sources produce no copy; continue moves straight to the
							// next log line.
							continue;
						} else if (!currentFile.endsWith(".java")
								&& currentFile.startsWith("Java")) {
							// Non-Java files under the Java tree are skipped in the same way.
							continue;
						} else if(currentFile.startsWith("etc\\sql") && currentFile.endsWith(".sql")){
							// Build sql folder
							if(!targetSqlFolder.exists()){
								// Only the sql target is created here; the other etc targets are
								// used as they are.
								targetSqlFolder.mkdir();
							}
							try {
								log("Start copying SQL file from "+ rootFolder+ "\\"+ currentFile+ " to "+ targetSqlFolder);
								// Only the file name is kept, so nested etc\sql folders flatten
								// into sql; a missing source aborts the build.
								org.apache.commons.io.FileUtils
										.copyFileToDirectory(new File(rootFolder+ "\\"
												+ currentFile),targetSqlFolder);
							} catch (IOException e) {
								e.printStackTrace();
								throw new BuildException(
										"Error copying SQL file from "+ currentFile+ " to "+ targetSqlFolder);
							}
						} else if(currentFile.startsWith("etc\\migration") && currentFile.endsWith(".xml")){
							// Build migration folder
							try {
								log("Start copying migration file from "+ rootFolder+ "\\"+ currentFile+ " to "+ targetMigrationFolder);
								// No existence check, so a missing migration source throws and
								// ends the build.
								org.apache.commons.io.FileUtils
										.copyFileToDirectory(new File(rootFolder+ "\\"
												+ currentFile),targetMigrationFolder);
							} catch (IOException e) {
								e.printStackTrace();
								throw new BuildException(
										"Error copying migration files from "+ currentFile+ " to "+ targetMigrationFolder);
							}
						} else if(currentFile.startsWith("etc\\reports") && currentFile.endsWith(".xml")){
							// Build report folder
							try {
								log("Start copying report file from "+ rootFolder+ "\\"+ currentFile+ " to "+ targetReportFolder);
								org.apache.commons.io.FileUtils
										.copyFileToDirectory(new File(rootFolder+ "\\"
												+ currentFile),targetReportFolder);
							} catch (IOException e) {
								e.printStackTrace();
								throw new BuildException(
										"Error copying Report file from "+ currentFile+ " to "+ targetReportFolder);
							}
						} else if(currentFile.startsWith("etc\\data_files") && currentFile.endsWith(".csv")){
							// Build data_file folder
							try {
								log("Start copying data file from "+ rootFolder+ "\\"+ currentFile+ " to "+ targetDataFileFolder);
								org.apache.commons.io.FileUtils
										.copyFileToDirectory(new File(rootFolder+ "\\"
												+ currentFile),targetDataFileFolder);
							} catch (IOException e) {
								e.printStackTrace();
								throw new BuildException(
										"Error copying Data file from "+ currentFile+ " to "+ targetDataFileFolder);
							}
						} else if(currentFile.startsWith("J2EE\\workbrain\\workbrain")){
							// Build J2EE folder
							try {
								// Drops the 24-character prefix and the backslash after it, e.g.
								// J2EE\workbrain\workbrain\WEB-INF\web.xml becomes
								// <working>\binary\war\WEB-INF\web.xml, keeping subfolders.
								File targetJ2EEFile = new File(targetJ2EEFolder+"\\"+currentFile.substring(25));
								log("Start copying J2EE file from "+ rootFolder+ "\\"+ currentFile+ " to "+ targetJ2EEFile);
								File fileToCopy = new File(rootFolder+"\\"+currentFile);
								// Missing paths and directories are skipped without error.
								if(fileToCopy.isFile()){
								org.apache.commons.io.FileUtils
										.copyFile(fileToCopy,
												targetJ2EEFile);
								}
							} catch (IOException e) {
								e.printStackTrace();
								throw new BuildException(
										"Error copying J2EE file from "+ currentFile+ " to "+ targetJ2EEFolder);
							}
						}
					} else if ("D".equals(svnAction)) {
						if (currentFile.endsWith(".java")
								&& currentFile.startsWith("Java")) {
							
							// Deleted Java sources leave everything untouched; deleted non-.java
							// files under the Java tree fall through to the warning below.
							continue;
						}else if(currentFile.startsWith("J2EE\\workbrain\\workbrain")){
							// Delete from J2EE folder
							String targetJ2EEFile = targetJ2EEFolder+"\\"+currentFile.substring(25);
							// Removes the war copy at the same mapped path the copy branch uses.
							deleteJ2EEFiles(targetJ2EEFile);
						}else if(currentFile.startsWith("etc\\sql") && currentFile.endsWith(".sql")){
							// Delete SQL file from master folder
							String file = buildHomeMaster + "\\"+ currentFile;
							// The master-tree file keeps its full relative etc path.
							deleteMasterEtcFiles("SQL", file);
						}else if(currentFile.startsWith("etc\\migration") && currentFile.endsWith(".xml")){
							// Delete migration file from master folder
							String file = buildHomeMaster + "\\"+ currentFile;
							deleteMasterEtcFiles("migration", file);
						}else if(currentFile.startsWith("etc\\reports") && currentFile.endsWith(".xml")){
							// Delete report file from master folder
							String file = buildHomeMaster + "\\"+ currentFile;
							deleteMasterEtcFiles("Report", file);
						}else if(currentFile.startsWith("etc\\data_files") && currentFile.endsWith(".csv")){
							// Delete data file from master folder
							String file = buildHomeMaster + "\\"+ currentFile;
							deleteMasterEtcFiles("DataFile", file);
						}else{
							// Deletions matching no known pattern are only logged for manual
							// checking.
							log("IMPORTANT : UNKNOWN SOURCE CODE WAS FOUND DELETED FROM SVN. PLEASE VERIFY."+currentFile);
						}

					}
				}
			}
		}

	}

	/**
	 * deleteQuietly returns false for a missing file too, so the warning also covers files that
	 * were never present.
	 */
	private void deleteJ2EEFiles(String J2EEFQPNfile) {
		log("Start deleting J2EE file :"+J2EEFQPNfile);
		if(J2EEFQPNfile!=null){
			File f = new File(J2EEFQPNfile);
			boolean del = org.apache.commons.io.FileUtils.deleteQuietly(f);
			if(!del){
				log("IMPORTANT:"+J2EEFQPNfile+" WAS NOT DELETED.");
			}
		}
		
	}
	/**
	 * The type text is used only in the log message.
	 */
	private void deleteMasterEtcFiles(String type, String masterFolderEtcfile) {
		log("Start deleting "+type+" file :"+masterFolderEtcfile);
		if(masterFolderEtcfile!=null){
			File f = new File(masterFolderEtcfile);
			boolean del = org.apache.commons.io.FileUtils.deleteQuietly(f);
			if(!del){
				log("IMPORTANT:"+masterFolderEtcfile+" WAS NOT DELETED.");
			}
		}
		
	}

	/**
	 * The list begins with an empty string before the file's lines; null is returned if reading
	 * fails, after logging.
	 */
	private ArrayList<String> parseFile(String fileName) {
		log("Reading SVN change logs from " + fileName);
		ArrayList<String> lines = new ArrayList<String>();
		try (BufferedReader reader = new BufferedReader(new FileReader(fileName))) {
			String line = "";
			while (line != null) {
				lines.add(line);
				line = reader.readLine();
				if (line != null && line.trim().startsWith("D")) {

				}
			}
			return lines;
		} catch (Exception e) {
			log("Error Reading SVN change logs from file " + fileName);
			e.printStackTrace();
		}
		return null;
	}
	
}
