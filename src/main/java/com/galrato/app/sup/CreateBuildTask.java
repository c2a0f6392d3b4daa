/*
 * Ant task that reads one dated change-log file and applies each added, modified, replaced or
 * deleted path to the build trees. execute builds the log path from project properties and loads
 * it with parseFile. It then routes each entry by its action letter and by its path prefix and
 * suffix to a copy step or a delete helper. A failed copy ends the build with a BuildException,
 * while the delete helpers only log a file that was not removed. Every target path is built from
 * the buildHome* fields, so their setters (the task's attributes) should run before execute.
 */
package com.galrato.app.sup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class CreateBuildTask extends Task {
	/**
	 * Root of the master tree; deleted etc files (sql, migration, reports, data_files) are removed
	 * from here, not from the working tree.
	 */
	private String buildHomeMaster;
	private String buildHomeDaily;
	/**
	 * Root of the working tree: compiled classes are read from its classes folder and copies land
	 * in its customer, sql, migration, report, data_file and binary\war folders.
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
		// Source root that non-class files are copied from, joined to the entry path with a
		// backslash.
		String rootFolder = this.getProject().getProperty("basedir");
		// With app.build.home = H and date.yyyyMMdd = D the log read is H/file_change_log_D.txt; a
		// missing property is concatenated as the text "null".
		String changeLogFile = this.getProject().getProperty(
				"app.build.home")
				+ "/file_change_log_"
				+ this.getProject().getProperty("date.yyyyMMdd") + ".txt";
		// parseFile returns null when the log cannot be read; the task then copies and deletes
		// nothing and the build carries on.
		ArrayList lines = parseFile(changeLogFile);
		if (lines != null && lines.size() > 0) {
			for (int i = 0; i < lines.size(); i++) {
				String currentLine = (String) lines.get(i);
				// Skips blank lines, including the empty string that parseFile always stores
				// first.
				if (currentLine != null && currentLine.length() > 0) {
					// Entry layout: column 0 holds the action letter and the path starts at column
					// 8; a non-empty line shorter than 8 characters makes substring throw.
					String svnAction = currentLine.substring(0, 1);
					String currentFile = currentLine.substring(8).trim();

					String currentFQPNClassFileName = "";
					String currentClassFileNameOnly = "";
					String currentClassFilePathOnly = "";
					String targetCustomerFolder = "";
					
					// Windows-style backslash paths are used throughout; these folders are only
					// described here, not created, except the sql folder below.
					File targetSqlFolder = new File(buildHomeWorking+"\\sql");
					File targetMigrationFolder =  new File(buildHomeWorking+"\\migration");
					File targetDataFileFolder = new File(buildHomeWorking+"\\data_file");
					File targetReportFolder = new File(buildHomeWorking+"\\report");
					File targetJ2EEFolder = new File(buildHomeWorking+"\\binary\\war\\");
																							

					// A, M and R entries copy, D entries delete, and any other action letter is
					// ignored.
					if ("A".equals(svnAction) || "M".equals(svnAction)
							|| "R".equals(svnAction)) {
						if (currentFile.endsWith(".java")
								&& currentFile.startsWith("Java")) {
							// Drops the first 8 characters of the path and the ".java" suffix;
							// e.g. Java\src\com\x\Foo.java gives
							// <working>\classes\com\x\Foo.class.
							currentFQPNClassFileName = buildHomeWorking
									+ "\\classes"
									+ currentFile.substring(8, currentFile
											.length() - 5) + ".class";
							// Same example: <working>\classes\com\x\, the folder searched for
							// inner classes.
							currentClassFilePathOnly = buildHomeWorking
									+ "\\classes"
									+ currentFile.substring(8, currentFile
											.lastIndexOf("\\") + 1);
							// Text between the last backslash and the last dot, e.g. Foo, used to
							// build the Foo$*.class pattern.
							currentClassFileNameOnly = currentFile.substring(
									currentFile.lastIndexOf("\\") + 1,
									currentFile.lastIndexOf("."));
							// Set the targetCustomerFolder path

							targetCustomerFolder = buildHomeWorking
									+ "\\customer"
									+ currentFile.substring(8, currentFile
											.lastIndexOf("\\") + 1);
							try {
								// The compiled outer class is copied first, then its inner
								// classes, into <working>\customer\com\x\; either failure becomes
								// a BuildException that stops the task.
								copyClassFiles(currentFQPNClassFileName,
										targetCustomerFolder);
								// Copy Inner Classes
								copyInnerClassFiles(currentClassFilePathOnly,
										currentClassFileNameOnly,
										targetCustomerFolder);
							} catch (Exception e) {
								e.printStackTrace();
								throw new BuildException(
										"Error copying calss file from "
												+ currentFile + " to "
												+ targetCustomerFolder);
							}

						} else if (!currentFile.endsWith(".java")
								&& currentFile.startsWith("Java")) {
							// Non-Java files under the Java tree go to the same relative customer
							// folder as classes, copied from the source root instead of the
							// classes folder.
							targetCustomerFolder = buildHomeWorking+"\\customer"
							+ currentFile.substring(8, currentFile.lastIndexOf("\\") + 1);
							// Copy non-Java file to Customer Folder
							log("Start copying NonJava in Jar file from "+ rootFolder+ "\\"+ currentFile+ " to "+ targetCustomerFolder);
							try {
								File fileToCopy = new File(rootFolder+"\\"+currentFile);
								// Only regular files are copied; a missing path or a directory
								// entry is passed over without error.
								if(fileToCopy.isFile()){
								org.apache.commons.io.FileUtils
										.copyFileToDirectory(fileToCopy,
												new File(targetCustomerFolder));
								}
							} catch (IOException e) {
								e.printStackTrace();
								throw new BuildException(
										"Error copying NonJava in Jar file from "+ currentFile+ " to "+ targetCustomerFolder);
							}
						} else if(currentFile.startsWith("etc\\sql") && currentFile.endsWith(".sql")){
							// Build sql folder
							if(!targetSqlFolder.exists()){
								targetSqlFolder.mkdir();
							}
							try {
								log("Start copying SQL file from "+ rootFolder+ "\\"+ currentFile+ " to "+ targetSqlFolder);
								// copyFileToDirectory keeps only the file name, so subfolders
								// under etc\sql are flattened into the single sql folder; a
								// missing source throws and aborts the build.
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
								// No existence check here, so a missing migration source ends the
								// build through the catch below.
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
						}else if(currentFile.startsWith("J2EE\\workbrain\\workbrain")){
							// Build J2EE folder
							try {
								// The checked prefix is 24 characters; substring(25) also drops
								// the backslash after it, e.g.
								// J2EE\workbrain\workbrain\WEB-INF\web.xml maps to
								// <working>\binary\war\WEB-INF\web.xml. copyFile keeps that
								// relative subpath, unlike the etc branches.
								File targetJ2EEFile = new File(targetJ2EEFolder+"\\"+currentFile.substring(25));
								log("Start copying J2EE file from "+ rootFolder+ "\\"+ currentFile+ " to "+ targetJ2EEFile);
								File fileToCopy = new File(rootFolder+"\\"+currentFile);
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
						// Deleting a Java source removes only its class files from the customer
						// folder; the classes folder is left untouched.
						if (currentFile.endsWith(".java")
								&& currentFile.startsWith("Java")) {
							// Same name and folder derivation as the copy branch, e.g. Foo and
							// <working>\customer\com\x\.
							currentClassFileNameOnly = currentFile.substring(
									currentFile.lastIndexOf("\\") + 1,
									currentFile.lastIndexOf("."));
							// Set the targetCustomerFolder path
							targetCustomerFolder = buildHomeWorking
									+ "\\customer"
									+ currentFile.substring(8, currentFile
											.lastIndexOf("\\") + 1);
							// Delete Class
							deleteClassFiles(targetCustomerFolder
									+ currentClassFileNameOnly + ".class");
							// Delete inner Class
							deleteInnerClassFiles(currentClassFileNameOnly,
									targetCustomerFolder);
						}else if(currentFile.startsWith("J2EE\\workbrain\\workbrain")){
							// Delete from J2EE folder
							String targetJ2EEFile = targetJ2EEFolder+"\\"+currentFile.substring(25);
							// Deletes the file at the same war path that the copy branch would
							// have written.
							deleteJ2EEFiles(targetJ2EEFile);
						}else if(currentFile.startsWith("etc\\sql") && currentFile.endsWith(".sql")){
							// Delete SQL file from master folder
							String file = buildHomeMaster + "\\"+ currentFile;
							// Removes the entry from the master tree at its full relative path,
							// e.g. <master>\etc\sql\a.sql, rather than from the flattened working
							// folder.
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
							// Every other deleted path is only logged, including non-.java files
							// under the Java tree and etc files with other extensions.
							log("IMPORTANT : UNKNOWN SOURCE CODE WAS FOUND DELETED FROM SVN. PLEASE VERIFY."+currentFile);
						}

					}
				}
			}
		}

	}

	/**
	 * Deletes every Foo$*.class in the customer folder; failures are only logged and exceptions
	 * are swallowed, so deleting never stops the task.
	 */
	private void deleteInnerClassFiles(String currentClassFileNameOnly,
			String targetCustomerFolder) {
		try {
			if (currentClassFileNameOnly != null && targetCustomerFolder != null) {
				File dir = new File(targetCustomerFolder);
				FileFilter fileFilter = new WildcardFileFilter(
						currentClassFileNameOnly + "$*.class");
				if (dir != null) {
					// listFiles returns null when the folder does not exist, and then nothing is
					// deleted.
					File[] files = dir.listFiles(fileFilter);
					if(files!=null){
						for (int f = 0; f < files.length; f++) {
							log("Start deleting INNER class files "
									+ files[f]);
							
							// deleteQuietly also returns false when the file is already gone, so
							// the warning appears for files that never existed.
							boolean del = org.apache.commons.io.FileUtils.deleteQuietly(files[f]);
							if(!del){
								log("IMPORTANT:"+files[f]+" WAS NOT DELETED.");
							}
							
						}
					}
				}
			}
		} catch (Exception e) {
			log("Error while deleting inner class file ["
					+ currentClassFileNameOnly);
			e.printStackTrace();
		}

	}

	/**
	 * Deletes one class file by full path; a failure, or a file that is already absent, is logged
	 * as IMPORTANT and does not stop the build.
	 */
	private void deleteClassFiles(String customerFQPNfile) {
		log("Start deleting class file :"+customerFQPNfile);
		if(customerFQPNfile!=null){
			File f = new File(customerFQPNfile);
			boolean del = org.apache.commons.io.FileUtils.deleteQuietly(f);
			if(!del){
				log("IMPORTANT:"+customerFQPNfile+" WAS NOT DELETED.");
			}
		}
		
	}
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
	 * The type text only labels the log line; the file path must already be complete.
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
	 * The returned list starts with an empty string before the first real line; the result is null
	 * when the file cannot be opened or read.
	 */
	private ArrayList parseFile(String fileName) {
		log("Reading SVN change logs from " + fileName);
		ArrayList lines = new ArrayList();

		// try-with-resources closes the reader on success and on error.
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

	/**
	 * Arguments that are null skip the copy silently; any failure is logged and rethrown as a
	 * plain Exception, with the original stack trace printed only.
	 */
	private void copyClassFiles(String sourceFQPNFileName,
			String targetFQPNFolder) throws Exception {
		log("Start copying public class file from ["+sourceFQPNFileName+"] to ["+ targetFQPNFolder+"];");
		try {
			if(sourceFQPNFileName!=null && targetFQPNFolder!=null){
				org.apache.commons.io.FileUtils
				.copyFileToDirectory(new File(sourceFQPNFileName),
						new File(targetFQPNFolder));
			}
			
		} catch (Exception e) {
			log("Error while copying public class file from ["
					+ sourceFQPNFileName + "] to [" + targetFQPNFolder + "];");
			e.printStackTrace();
			throw new Exception("Copy Class File Exception");
		}
	}

	/**
	 * Copies Foo$*.class from the compiled class folder; a missing folder gives a null listing, so
	 * nothing is copied and no error is raised.
	 */
	private void copyInnerClassFiles(String currentClassFilePathOnly,
			String currentClassFileNameOnly, String targetFQPNFolder)
			throws Exception {
		try {
			if (currentClassFileNameOnly != null && targetFQPNFolder != null) {
				File dir = new File(currentClassFilePathOnly);
				FileFilter fileFilter = new WildcardFileFilter(
						currentClassFileNameOnly + "$*.class");
				if (dir != null) {
					File[] files = dir.listFiles(fileFilter);
					if(files!=null){
						// The first failed copy ends the loop, and later inner classes are not
						// copied.
						for (int f = 0; f < files.length; f++) {
							log("Start copying INNER class files from ["
									+ files[f] + "] to [" + targetFQPNFolder + "];");
							org.apache.commons.io.FileUtils
									.copyFileToDirectory(files[f], new File(
											targetFQPNFolder));
						}
					}
				}
			}
		} catch (Exception e) {
			log("Error while copying inner class file from ["
					+ currentClassFileNameOnly + "] to [" + targetFQPNFolder
					+ "];");
			e.printStackTrace();
			throw new Exception("Copy Inner Class File Exception");

		}

	}
}
