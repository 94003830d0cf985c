package com.ibm.servicestation.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osgi.framework.ServiceReference;

import com.ibm.servicestation.core.Activator;
import com.ibm.servicestation.text.IPropertiesDocument;
import com.ibm.servicestation.text.ITextDocument;
import com.ibm.servicestation.text.TextDocumentException;
import com.ibm.servicestation.utils.FileHelper;
import com.ibm.servicestation.utils.PropertiesDocumentHelper;

/**
 * The collection settings document as the discovery's scope scheduler finds it: the ITextDocument
 * service with content=collection over <state dir>/etc/collection.properties. Each test restores
 * the text it found.
 */
@RunWith(OsgiRunner.class)
public class PropertiesDocumentTest {

	private static final String FILTER = "content=collection";

	private static IPropertiesDocument document() throws Exception {
		Services.get(IPropertiesDocument.class);
		ServiceReference<ITextDocument> ref = Services.context().getServiceReferences(ITextDocument.class, "(" + FILTER + ")")
				.iterator().next();
		return (IPropertiesDocument) Services.context().getService(ref);
	}

	private static File file() {
		return Activator.getStateDir().append("etc/collection.properties").toFile();
	}

	/** The texts of the numbered backups, sorted. */
	private static List<String> backups() throws Exception {
		List<String> texts = new ArrayList<String>();
		for (File f : FileHelper.listBackupFiles(file()))
			texts.add(FileUtils.readFileToString(f, "ISO-8859-1"));
		Collections.sort(texts);
		return texts;
	}

	@Test
	public void changedTextIsKeptAsNumberedBackupsAndReloadedWhenTheFileChanges() throws Exception {
		IPropertiesDocument doc = document();
		String old = doc.getText();
		try {
			// past ten backups, so that the backup numbers reach two digits
			for (int i = 0; i <= 10; i++)
				doc.setText("n=" + i + "\r\n");
			assertEquals("n=10\n", doc.getText());
			assertEquals("n=10\n", FileUtils.readFileToString(file(), "ISO-8859-1"));
			assertEquals(Arrays.asList("n=7\n", "n=8\n", "n=9\n"), backups());

			doc.getValue("n");
			FileUtils.write(file(), "n=direct\n", "ISO-8859-1");
			file().setLastModified(System.currentTimeMillis() + 1000);
			assertEquals("direct", new PropertiesDocumentHelper(ITextDocument.class.getName(), FILTER).getValue("n"));
		} finally {
			doc.setText(old);
		}
	}

	@Test
	public void malformedTextIsRejectedAndLeavesTheFileAndItsBackups() throws Exception {
		IPropertiesDocument doc = document();
		String text = doc.getText();
		List<String> backups = backups();
		try {
			doc.setText("n=\\u12");
			fail("accepted a malformed unicode escape");
		} catch (TextDocumentException e) {
		}
		assertEquals(text, doc.getText());
		assertEquals(backups, backups());
	}
}
