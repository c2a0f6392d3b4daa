/*
 * These tests run the "create-build" and "create-nobinary-build" targets of example/build.xml
 * against one temporary folder. setUp fixes the checkout, master and working folder strings before
 * each test. run writes a change-log file named with the same date it passes as date.yyyyMMdd,
 * points every build-home property into the temporary folder and executes the target. The helpers
 * write source files whose content is their own change-log path and work out where a copy lands.
 * Each test checks copies, deletions, the logged warnings or the failure the target produces.
 */
package com.galrato.app.sup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs example/build.xml in a real Ant project. Paths are built the way the tasks build them, so on
 * Linux each backslash path is one literal file name.
 */
public class CreateBuildTaskTest {
	/**
	 * Each line is a status letter plus seven spaces, so the path starts at index 8, which
	 * writeAddedSources relies on.
	 */
	private static final String[] ADDED = { "A       Java\\src\\com\\x\\X.java",
			"M       Java\\src\\com\\x\\app.properties", "A       etc\\sql\\a.sql",
			"R       etc\\migration\\m.xml", "A       etc\\reports\\r.xml",
			"A       etc\\data_files\\d.csv", "A       J2EE\\workbrain\\workbrain\\web\\index.jsp" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * One buffer per test, so a test that runs the build twice sees the log of both runs.
	 */
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private String root;
	private String master;
	private String work;
	private String customer;
	private File war;

	@Before
	public void setUp() {
		root = tmp.getRoot() + "/checkout";
		// The checkout folder is created here, so after a run that writes nothing it is the
		// temporary root's only entry.
		new File(root).mkdir();
		master = tmp.getRoot() + "/master";
		work = tmp.getRoot() + "/working";
		customer = work + "\\customer\\com\\x\\";
		war = new File(work + "\\binary\\war\\");
	}

	private void run(String target, String... changeLog) {
		if (changeLog.length > 0) {
			// With no lines, no change-log file is written, which is how the build's missing-log
			// case is reached.
			write(new File(tmp.getRoot(), "file_change_log_20180504.txt").getPath(), String.join("\n", changeLog));
		}
		Project project = new Project();
		// These are user properties, which property tasks in the build file cannot override.
		project.setUserProperty("basedir", root);
		project.setUserProperty("app.build.home", tmp.getRoot().getPath());
		project.setUserProperty("date.yyyyMMdd", "20180504");
		project.setUserProperty("build.home.master", master);
		project.setUserProperty("build.home.daily", tmp.getRoot() + "/daily");
		project.setUserProperty("build.home.working", work);
		DefaultLogger logger = new DefaultLogger();
		logger.setOutputPrintStream(new PrintStream(log, true));
		logger.setErrorPrintStream(new PrintStream(log, true));
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);
		// init comes before configureProject so the built-in Ant tasks are defined when the build
		// file is parsed.
		project.init();
		// The build file is found relative to the "basedir" system property, not the temporary
		// checkout.
		ProjectHelper.configureProject(project, new File(System.getProperty("basedir"), "example/build.xml"));
		// A failing target throws BuildException straight out to the calling test.
		project.executeTarget(target);
	}

	/**
	 * Commons FileUtils.write creates missing parent folders, and the returned path lets calls be
	 * nested inside new File(...).
	 */
	private static String write(String path, String text) {
		try {
			FileUtils.write(new File(path), text, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return path;
	}

	/** A file of the checkout, named by its change-log path. */
	private String source(String path) {
		// For "etc\\sql\\a.sql" this writes a file named "checkout\etc\sql\a.sql" in the temporary
		// root, whose text is "etc\sql\a.sql".
		return write(root + "\\" + path, path);
	}

	/** Where FileUtils.copyFileToDirectory puts the file. */
	private static File copied(String folder, String file) {
		// getName splits only on '/', so for root + "\\etc\\sql\\a.sql" the name is
		// "checkout\etc\sql\a.sql", placed under folder.
		return new File(folder, new File(file).getName());
	}

	/**
	 * The .java entry gets no source file; a class and its inner class are written under the
	 * working classes folder instead.
	 */
	private void writeAddedSources() {
		write(work + "\\classes\\com\\x\\X.class", "X");
		// Built with new File(dir, name), so X$1.class is a child of the backslash-named folder,
		// while X.class above is part of one long name.
		write(new File(work + "\\classes\\com\\x\\", "X$1.class").getPath(), "X$1");
		for (String line : ADDED) {
			if (!line.endsWith(".java")) {
				source(line.substring(8));
			}
		}
	}

	@Test
	public void createBuildCopiesAddedFilesToTheirFolders() {
		writeAddedSources();
		run("create-build", ADDED);
		assertTrue(copied(customer, work + "\\classes\\com\\x\\X.class").isFile());
		assertTrue(new File(customer, "X$1.class").isFile());
		assertTrue(copied(customer, root + "\\Java\\src\\com\\x\\app.properties").isFile());
		assertTrue(copied(work + "\\sql", root + "\\etc\\sql\\a.sql").isFile());
		assertTrue(copied(work + "\\migration", root + "\\etc\\migration\\m.xml").isFile());
		assertTrue(copied(work + "\\report", root + "\\etc\\reports\\r.xml").isFile());
		assertTrue(copied(work + "\\data_file", root + "\\etc\\data_files\\d.csv").isFile());
		assertTrue(new File(war + "\\" + "web\\index.jsp").isFile());
	}

	@Test
	public void createBuildRemovesDeletedFiles() {
		// Deleting X.java must remove X.class and its inner class X$1 but leave Y$1, which belongs
		// to another class.
		File outer = new File(write(customer + "X.class", "X"));
		File inner = new File(write(new File(customer, "X$1.class").getPath(), "X$1"));
		File other = new File(write(new File(customer, "Y$1.class").getPath(), "Y$1"));
		File jsp = new File(write(war + "\\" + "web\\old.jsp", "jsp"));
		String[] etc = { "etc\\sql\\a.sql", "etc\\migration\\m.xml", "etc\\reports\\r.xml", "etc\\data_files\\d.csv" };
		for (String path : etc) {
			// The etc files exist only in the master tree, where their deletion entries must
			// remove them.
			write(master + "\\" + path, path);
		}
		run("create-build", "D       Java\\src\\com\\x\\X.java", "D       J2EE\\workbrain\\workbrain\\web\\old.jsp",
				"D       " + etc[0], "D       " + etc[1], "D       " + etc[2], "D       " + etc[3],
				"D       lib\\old.jar");
		assertFalse(outer.exists() || inner.exists() || jsp.exists());
		assertTrue(other.exists());
		for (String path : etc) {
			assertFalse(path, new File(master + "\\" + path).exists());
		}
		assertTrue(log.toString().contains(
				"IMPORTANT : UNKNOWN SOURCE CODE WAS FOUND DELETED FROM SVN. PLEASE VERIFY.lib\\old.jar"));
	}

	@Test
	public void missingChangeLogEndsQuietlyAndMissingListedFileFailsTheBuild() {
		// With no change-log, the target ends without error and writes nothing into the temporary
		// root.
		run("create-build");
		assertArrayEquals(new String[] { "checkout" }, tmp.getRoot().list());
		try {
			// The second run does write a change-log; its listed SQL file was never created, so
			// the copy must fail.
			run("create-build", "A       etc\\sql\\missing.sql");
			fail("a listed file that does not exist must fail the build");
		} catch (BuildException expected) {
			assertTrue(expected.getMessage().contains("Error copying SQL file from etc\\sql\\missing.sql"));
		}
	}

	@Test
	public void noBinaryBuildLeavesJavaEntriesAlone() {
		writeAddedSources();
		File deletedClass = new File(write(customer + "Y.class", "Y"));
		// One extra slot holds the deletion line for Y.java.
		String[] lines = Arrays.copyOf(ADDED, ADDED.length + 1);
		lines[ADDED.length] = "D       Java\\src\\com\\x\\Y.java";
		run("create-nobinary-build", lines);
		// Neither the added class nor the deleted one is handled, so the customer folder is never
		// created.
		assertFalse(new File(customer).exists());
		assertTrue(deletedClass.exists());
		assertFalse(log.toString().contains("UNKNOWN SOURCE CODE"));
		assertTrue(copied(work + "\\sql", root + "\\etc\\sql\\a.sql").isFile());
		assertTrue(copied(work + "\\data_file", root + "\\etc\\data_files\\d.csv").isFile());
		assertTrue(new File(war + "\\" + "web\\index.jsp").isFile());
	}
}
