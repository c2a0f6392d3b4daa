/*
 * These tests run the main methods of WBBCASEmailSuccess and WBMailDeliveryFailures on a
 * WbMail.log built from ten-line entries. They check the names each program prints. run recreates
 * the log folder, swaps System.out to capture what main prints and parses the last bracketed list
 * into sorted names.
 */
package com.galrato.app.sup;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * Runs each program's main in Surefire's working folder, target/test-run, which holds the log
 * folder that main names.
 */
public class MailLogProgramsTest {
	private static final String SUBJECT = "Subject: Work Summary Notification : 04/20/2018 - 05/03/2018";
	private static final String FAILURE = "javax.mail.MessagingException: Could not connect to SMTP host";

	/** The Forwarder:836 line, the subject five lines after it and the last line four after that. */
	private static List<String> entry(String name, String subject, String last) {
		return Arrays.asList("INFO Forwarder:836 processing name:" + name + " Timestamp:2018-05-04 10:00",
				"", "", "", "", subject, "", "", "", last);
	}

	private static List<String> run(String folder, List<List<String>> entries, Runnable main) throws IOException {
		File dir = new File(folder);
		// Deleting first keeps entries from earlier runs out of the log.
		FileUtils.deleteDirectory(dir);
		List<String> log = new ArrayList<String>();
		for (List<String> entry : entries) {
			log.addAll(entry);
		}
		FileUtils.writeLines(new File(dir, "WbMail.log"), log);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			main.run();
		} finally {
			// Restored in finally, so a throwing main does not leave later output captured.
			System.setOut(out);
		}
		String text = printed.toString();
		// For "[Bo, Maria da Silva]" this yields two names; "[]" would yield one empty string.
		List<String> names = Arrays.asList(text.substring(text.lastIndexOf('[') + 1, text.lastIndexOf(']')).split(", "));
		Collections.sort(names);
		return names;
	}

	@Test
	public void successPrintsEachMatchingNameOnce() throws IOException {
		List<String> names = run("C:\\\\Temp\\\\LOGS\\\\WbMail_Log_20180504_Resend\\3",
				Arrays.asList(entry("Ana Lima", SUBJECT, ""), entry("Bo Chen", SUBJECT, ""),
						entry("Cy Other", "Subject: Weekly Report", ""), entry("Ana Lima", SUBJECT, "")),
				() -> WBBCASEmailSuccess.main(new String[0]));
		// The repeated Ana Lima entry appears once, and Cy Other is dropped for another subject.
		assertEquals(Arrays.asList("Ana Lima", "Bo Chen"), names);
	}

	@Test
	public void deliveryFailuresPrintsEachFailedNameOnce() throws IOException {
		List<String> names = run("C:\\Temp\\LOGS\\WbMail_Log_20180504_Resend\\3",
				Arrays.asList(entry("Maria da Silva", SUBJECT, FAILURE), entry("Bo", SUBJECT, FAILURE),
						entry("emp00003", "Subject: Weekly Report", FAILURE), entry("emp00004", SUBJECT, "Sent OK"),
						entry("Maria da Silva", SUBJECT, FAILURE)),
				() -> WBMailDeliveryFailures.main(new String[0]));
		// emp00004 is dropped for a last line without the failure, and emp00003 for its subject.
		assertEquals(Arrays.asList("Bo", "Maria da Silva"), names);
	}
}
