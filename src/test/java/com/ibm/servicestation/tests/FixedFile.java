package com.ibm.servicestation.tests;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A file at one of the appliance's fixed paths (under /opt) laid out for a test and taken away
 * again on close: the folders made for it are removed, a file that was there before gets its
 * content back.
 */
class FixedFile implements AutoCloseable {

	private final File file;
	private final File madeFolder;
	private final byte[] before;

	FixedFile(File file, String content) throws IOException {
		this.file = file;
		File missing = null;
		for (File d = file.getParentFile(); d != null && !d.exists(); d = d.getParentFile())
			missing = d;
		madeFolder = missing;
		before = file.exists() ? Files.readAllBytes(file.toPath()) : null;
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
	}

	File file() {
		return file;
	}

	@Override
	public void close() throws IOException {
		if (before != null)
			Files.write(file.toPath(), before);
		else
			Files.deleteIfExists(file.toPath());
		if (madeFolder != null) {
			try (Stream<Path> paths = Files.walk(madeFolder.toPath())) {
				paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}
}
