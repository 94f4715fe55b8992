/*
 * Checks the file helpers of Utile in a temporary folder. The cases cover command-line splitting,
 * zipping and unzipping with their counts and error cases, copying, renaming, truncated reading,
 * non-colliding names, serialization and parsing of server strings.
 */
package eu.pelviria.praxis.common;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class UtileTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static File write(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	static String read(File f) throws IOException {
		return Files.readString(f.toPath());
	}

	@Test public void mainPrintsThePieces() {
		PrintStream old = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try { Utile.main(new String[0]); } finally { System.setOut(old); }
		// main's output must end with its pieces in brackets, the last one keeping its inner
		// quote.
		assertTrue(b.toString(), b.toString().endsWith("\n[cmd] [-pv1] [--p3=v\"3] " + System.lineSeparator()));
	}

	@Test public void splitCommandLineGroupsQuotedWords() {
		// Either kind of quote groups words and is dropped, and a quote of the other kind inside
		// it is kept. An unclosed quote of either kind throws.
		assertArrayEquals(new String[] {"a", "b c", "d \"e", "f"}, Utile.splitCommandLine(" a \"b c\"\t'd \"e' f"));
		assertThrows(IllegalArgumentException.class, () -> Utile.splitCommandLine("a \"b"));
		assertThrows(IllegalArgumentException.class, () -> Utile.splitCommandLine("a 'b"));
	}

	@Test public void zipAndUnzipGiveBackTheFiles() throws IOException {
		File src = tmp.newFolder("src"), out = tmp.newFolder("out"), z = tmp.newFile("a.zip");
		write(src, "d/b.txt", "B");
		write(src, "a.txt", "A");
		write(src, "b", "");
		write(src, "skip", "S");
		// The file named skip is left out, so 3 files come back, and the empty file b still
		// counts.
		assertTrue(Utile.zipDirectory(src, z, List.of("skip")));
		assertEquals(3, Utile.unzip(z, out));
		Map<String, File> m = Utile.listFiles(out);
		// listFiles gives relative paths in sorted order, including the folder d, which maps to
		// null.
		assertEquals(List.of("a.txt", "b", "d", "d/b.txt"), new ArrayList<>(m.keySet()));
		assertNull(m.get("d"));
		assertEquals("B", read(m.get("d/b.txt")));
		// zipFiles names each entry by its map key, so a.txt comes back as x/y.
		Utile.zipFiles(Map.of("x/y", new File(src, "a.txt")), z);
		Utile.unzip(z, out);
		assertEquals("A", read(new File(out, "x/y")));
		// a folder's own entry makes a folder
		try (ZipOutputStream o = new ZipOutputStream(new FileOutputStream(z))) {
			o.putNextEntry(new ZipEntry("e/"));
			o.putNextEntry(new ZipEntry("e/f"));
		}
		// The folder entry e/ and the file e/f count as 2 entries, and e/f ends up as an empty
		// file.
		assertEquals(2, Utile.unzip(z, out));
		assertTrue(new File(out, "e/f").isFile());
	}

	@Test public void aDamagedZipIsAnErrorAndIsKept() throws IOException {
		File z = tmp.newFile("d.zip");
		try (ZipOutputStream o = new ZipOutputStream(new FileOutputStream(z))) {
			o.putNextEntry(new ZipEntry("a"));
			o.write(new byte[100000]);
		}
		// The zip is cut to its first 60 bytes, so unzip returns -1 and leaves the zip in place.
		Files.write(z.toPath(), Arrays.copyOf(Files.readAllBytes(z.toPath()), 60));
		assertEquals(-1, Utile.unzip(z, tmp.newFolder("out")));
		assertTrue(z.exists());
	}

	@Test public void unzipRefusesAnEntryOutsideTheFolder() throws IOException {
		File z = tmp.newFile("e.zip");
		try (ZipOutputStream o = new ZipOutputStream(new FileOutputStream(z))) {
			// An entry name that climbs out of the target folder must not create a file in its
			// parent.
			o.putNextEntry(new ZipEntry("../evil"));
			o.write(1);
		}
		Utile.unzip(z, tmp.newFolder("out"));
		assertFalse(new File(tmp.getRoot(), "evil").exists());
	}

	@Test public void fileOperations() throws IOException {
		File root = tmp.getRoot(), a = write(root, "s/a.txt", "abcdef"), c = new File(root, "c"), n = new File(root, "n/b.txt");
		Utile.deepCopyFile(a.getParentFile(), c);
		assertEquals("abcdef", read(new File(c, "a.txt")));
		assertTrue(Utile.renameFile(a, n));
		assertFalse(a.exists());
		// Reading is cut after 3 characters and the marker is appended. A limit of 9 over 6
		// characters reads the whole file.
		assertEquals("abc[cut]", Utile.getContentOfTextFile(n, 3, "[cut]"));
		assertEquals("abcdef", Utile.getContentOfTextFile(n, 9, "[cut]"));
		// A taken name gets -2 before its extension, and the dot in the folder name s.d is not
		// read as one.
		assertEquals(new File(root, "n/b-2.txt"), Utile.nonCollidingFileForFile(n));
		assertEquals(new File(root, "s.d/x-2"), Utile.nonCollidingFileForFile(write(root, "s.d/x", "")));
		assertTrue(Utile.deleteRecursively(c));
		assertFalse(c.exists());
		File t = Utile.createTempDirectory("p", ".d", new File(root, "t"));
		// The directory is created under t and named with the prefix, digits, then the suffix.
		assertTrue(t.isDirectory() && t.getName().matches("p\\d+\\.d"));
	}

	@Test public void serializationAndServerForString() throws Exception {
		ArrayList<String> list = new ArrayList<>(List.of("a", "b"));
		assertEquals(list, Utile.deserializeObject(Utile.serializeObject(list)));
		// RMI strings have three parts and HTTP strings five. Blank input gives null, and any
		// other count of parts throws.
		assertArrayEquals(new String[] {"RMI", "h", "1099"}, Utile.serverForString("RMI:h:1099"));
		assertEquals(5, Utile.serverForString("HTTP:h:80:p:8080").length);
		assertNull(Utile.serverForString(""));
		assertThrows(IllegalArgumentException.class, () -> Utile.serverForString("RMI:h"));
		assertThrows(IllegalArgumentException.class, () -> Utile.serverForString("a:b:c:d"));
	}
}
