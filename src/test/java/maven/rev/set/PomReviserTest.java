/*
 * Tests that drive PomReviser.main as a whole program, with a temporary project folder, a canned
 * standard-input answer and a shell command. Each test builds a root pom and one module pom that
 * use ${revision} as the version, then runs the reviser. It checks whether the command ran, what
 * the poms held while it ran, and that afterwards both poms are byte-identical and no
 * pom.xml.origbk backup remains.
 */
package maven.rev.set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PomReviserTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * The original streams are kept so that restoreStreams can undo the stdin and stderr each test
	 * replaces, keeping them from leaking into later tests.
	 */
	private final InputStream in = System.in;
	private final PrintStream err = System.err;
	private File dir;
	private File rootPom;
	private File modulePom;
	private File marker;
	private byte[] rootBefore;
	private byte[] moduleBefore;

	@Before
	public void writePoms() throws IOException {
		// The layout is a root pom that lists module "mod", and a module pom whose parent version
		// is ${revision}, while the root defines the revision property as 1.4.2.
		dir = temp.newFolder("project");
		rootPom = new File(dir, "pom.xml");
		modulePom = new File(new File(dir, "mod"), "pom.xml");
		modulePom.getParentFile().mkdir();
		// The marker lies outside the project folder, and its existence shows that a "touch"
		// command actually ran.
		marker = new File(temp.getRoot(), "ran");
		writeRoot("${revision}");
		write(modulePom, "<project>\n\t<parent>\n\t\t<groupId>g</groupId>\n\t\t<artifactId>root</artifactId>\n"
				+ "\t\t<version>${revision}</version>\n\t</parent>\n\t<artifactId>mod</artifactId>\n</project>\n");
		moduleBefore = Files.readAllBytes(modulePom.toPath());
	}

	@After
	public void restoreStreams() {
		System.setIn(in);
		System.setErr(err);
	}

	private void writeRoot(String version) throws IOException {
		write(rootPom, "<project>\n\t<modelVersion>4.0.0</modelVersion>\n\t<groupId>g</groupId>\n\t<artifactId>root</artifactId>\n"
				+ "\t<version>" + version + "</version>\n\t<packaging>pom</packaging>\n"
				+ "\t<properties>\n\t\t<revision>1.4.2</revision>\n\t</properties>\n"
				+ "\t<modules>\n\t\t<module>mod</module>\n\t</modules>\n</project>\n");
		// The snapshot is retaken on every call, so assertUntouched compares against whichever
		// root text the test wrote last.
		rootBefore = Files.readAllBytes(rootPom.toPath());
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private void run(String answer, String... args) throws Exception {
		// The answer becomes stdin, which the reviser reads as its confirmation; "ok\n" proceeds
		// and anything else does not.
		System.setIn(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)));
		PomReviser.main(args);
	}

	private void assertUntouched() throws IOException {
		assertArrayEquals(rootBefore, Files.readAllBytes(rootPom.toPath()));
		assertArrayEquals(moduleBefore, Files.readAllBytes(modulePom.toPath()));
		assertFalse(new File(dir, "pom.xml.origbk").exists());
		assertFalse(new File(modulePom.getParentFile(), "pom.xml.origbk").exists());
	}

	@Test
	public void okRevisesPomsAroundCommandAndRestoresThem() throws Exception {
		File seenRoot = new File(temp.getRoot(), "root.xml");
		File seenModule = new File(temp.getRoot(), "mod.xml");
		// The command copies both poms while it runs, capturing their mid-run state; the paths are
		// single-quoted for the shell.
		run("ok\n", dir.getPath(), "sh", "-c", "cp '" + rootPom + "' '" + seenRoot + "' && cp '" + modulePom + "' '" + seenModule + "'");
		for (File seen : new File[] { seenRoot, seenModule }) {
			String text = new String(Files.readAllBytes(seen.toPath()), StandardCharsets.UTF_8);
			assertTrue(text, text.contains("<version>1.4.2</version>"));
			assertFalse(text, text.contains("${revision}</version>"));
		}
		assertUntouched();
	}

	@Test
	public void otherAnswerQuitsWithoutRunning() throws Exception {
		run("\n", dir.getPath(), "touch", marker.getPath());
		assertFalse(marker.exists());
		assertUntouched();
	}

	@Test
	public void literalVersionIsLeftAlone() throws Exception {
		writeRoot("1.0");
		// Root version 1.0 has no placeholder, so with empty stdin the command is expected not to
		// run and nothing is written.
		run("", dir.getPath(), "touch", marker.getPath());
		assertFalse(marker.exists());
		assertUntouched();
	}

	@Test
	public void commandThatCannotStartStillRestores() throws Exception {
		try {
			// A missing executable makes the process start throw IOException, and the poms must
			// still be restored afterwards.
			run("ok\n", dir.getPath(), "no-such-command-pom-reviser");
			fail("expected IOException");
		} catch (IOException expected) {
		}
		assertUntouched();
	}

	@Test
	public void oneArgumentIsRefused() throws Exception {
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors, true));
		// A folder argument with no command must produce exactly this stderr message.
		run("ok\n", dir.getPath());
		assertEquals("Not enough arguments", errors.toString().trim());
		assertUntouched();
	}

	@Test
	public void folderWithoutPomIsAnsweredWithoutRunning() throws Exception {
		// The empty folder has no pom.xml, so only the absence of the marker is checked.
		run("ok\n", temp.newFolder("empty").getPath(), "touch", marker.getPath());
		assertFalse(marker.exists());
	}
}
