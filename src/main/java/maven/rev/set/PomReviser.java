/*
 * Temporarily replaces `<version>${revision}</version>` in a Maven root pom and in the poms of its
 * nested subdirectories with the literal revision, runs a given command, then puts every changed
 * pom back. main splits the arguments into a directory and a command, and root drives the rest.
 * root reads the root pom with DOM, collects the other poms through drillIn and asks for
 * confirmation. It then transforms each pom, runs the command and restores. transformPomFile
 * writes a sibling ".origbk" backup that restorePomFile copies back and deletes, so a restore must
 * follow a transform of the same file.
 */
package maven.rev.set;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PomReviser {

	public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException, InterruptedException {
		// At least two arguments are needed: a directory and one or more command words. For
		// example, {"proj","mvn","package"} gives the directory proj and the command
		// {"mvn","package"}.
		if (args.length > 1) {
			File dir = new File(args[0]);
			String[] command = new String[args.length - 1];
			System.arraycopy(args, 1, command, 0, command.length);
			new PomReviser().root(dir, command);
		} else {
			System.err.println("Not enough arguments");
		}
	}

	public void root(File dir, String... command) throws ParserConfigurationException, SAXException, IOException, InterruptedException {
		boolean isMavenProject = false;
		File pom = null;

		//if directory then check if it has a file named pom.xml
		if (dir.isDirectory()) {
			pom = new File(dir, "pom.xml");
			if (pom.exists() && pom.isFile()) {
				isMavenProject = true;
			}
		}
		if (!isMavenProject) {
			System.err.println("No pom.xml in " + dir);
			return;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document document = builder.parse(pom);

		Element root = document.getDocumentElement();//project or project with namespace

		NodeList childNodes = root.getChildNodes();

		String version = null;
		String revision = null;
		int size = childNodes.getLength();
		// Only direct children of the document element are examined, so a version nested inside
		// parent or dependencies is never read. If an element is repeated, the last one wins.
		for (int i = 0; i < size; i++) {
			Node item = childNodes.item(i);
			if (item instanceof Element) {
				Element e = (Element) item;
				String nodeName = e.getNodeName();//artifactId, groupId, version, properties, modules, ...
				if (nodeName.equals("version")) {
					version = getText(e);
				}
				if (nodeName.equals("properties")) {
					revision = getRevision(e);
				}
			}
		}

		System.out.println("version=" + version + ",revision=" + revision);

		// Nothing is rewritten unless the top-level version text is exactly ${revision} and a
		// revision property exists. getText does not trim, so surrounding whitespace prevents a
		// match.
		if ("${revision}".equals(version)) {
			if (revision != null) {
				// A revision of 1.2.0 gives <version>1.2.0</version>.
				String replaceWith = "<version>" + revision + "</version>";
				System.out.println("replaceWith=" + replaceWith);

				List<File> poms = new ArrayList<File>();
				// The root pom comes first, followed by subdirectory poms in depth-first listFiles
				// order.
				poms.add(pom);
				drillIn(dir, poms);
				System.out.println("following will transform");
				for (File file : poms) {
					System.out.println(file.getAbsolutePath());
				}
				String read = promptEnterKey();
				// Any input other than exactly "ok" leaves all files untouched.
				if (read.equals("ok")) {
					System.out.println("will transform");
					List<File> transformed = new ArrayList<File>();

					// Restore runs in finally so the backups are copied back even if a pom cannot be
					// transformed, the command fails to start or the wait is interrupted.
					try {
						for (File file : poms) {
							transformPomFile(file, replaceWith);
							// A file is recorded only after its transform returns, so the finally
							// block restores just those files.
							transformed.add(file);
						}
						runInBetween(command);
					} finally {
						for (File file : transformed) {
							restorePomFile(file, replaceWith);
						}
					}
				} else {
					System.out.println("will quit");
				}
			}
		}
		System.out.println("done");
	}

	private void runInBetween(String... command) throws IOException, InterruptedException {
		// The child process shares this console through inheritIO. Its exit code is only printed,
		// and the restore runs whatever the code is.
		Process process = new ProcessBuilder().inheritIO().command(command).start();
		int exitCode = process.waitFor();
		System.out.println("exitCode=" + exitCode);
	}

	private void restorePomFile(File pom, String replaceWith) throws IOException {
		File originalBackup = new File(pom.getParentFile(), pom.getName() + ".origbk");
		// The backup overwrites the transformed pom before the backup itself is deleted.
		Files.copy(originalBackup.toPath(), pom.toPath(), StandardCopyOption.REPLACE_EXISTING);
		originalBackup.delete();
	}

	public String promptEnterKey() {
		System.out.println("invoked");
		System.out.println("Press \"ok\" and \"ENTER\" to continue...or just \"ENTER\" to quit...");
		Scanner scanner = new Scanner(System.in);
		// Reads a single line. If stdin is already exhausted, nextLine throws
		// NoSuchElementException.
		return scanner.nextLine();
	}

	private void drillIn(File dir, List<File> poms) {
		File[] listFiles = dir.listFiles();
		for (File file : listFiles) {
			// Recursion stops at any subdirectory without a pom.xml, so poms below such a
			// directory are not collected.
			if (file.isDirectory()) {
				File childPom = new File(file, "pom.xml");
				if (childPom.exists() && childPom.isFile()) {
					poms.add(childPom);
					drillIn(file, poms);
				}
			}
		}
	}

	private void transformPomFile(File pom, String replaceWith) throws IOException, FileNotFoundException {
		File originalBackup = new File(pom.getParentFile(), pom.getName() + ".origbk");
		// The backup is taken before the rewrite so that restorePomFile can reinstate the original
		// file.
		Files.copy(pom.toPath(), originalBackup.toPath(), StandardCopyOption.REPLACE_EXISTING);
		List<String> lines = new ArrayList<String>();
		try (BufferedReader br = new BufferedReader(new FileReader(pom))) {
			for (String line = br.readLine(); line != null; line = br.readLine()) {
				lines.add(line);
			}
		}

		try (PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(pom)))) {
			for (String line : lines) {
				// The replacement is plain text within each line, so it applies to every
				// occurrence written exactly this way on a single line, including ones inside
				// dependencies. println ends lines with the platform separator.
				out.println(line.replace("<version>${revision}</version>", replaceWith));
			}
		}
	}

	/**
	 * Joins only the direct text-node children. CDATA and comments are skipped, and the result is
	 * null for an element with no text, such as <version/>.
	 */
	private String getText(Element e) {

		StringBuilder sb = null;
		NodeList childNodes = e.getChildNodes();
		int size = childNodes.getLength();
		for (int i = 0; i < size; i++) {
			Node item = childNodes.item(i);
			if (item.getNodeType() == Node.TEXT_NODE) {
				if (sb == null) {
					sb = new StringBuilder();
				}
				sb.append(item.getNodeValue());
			}
		}
		return sb != null ? sb.toString() : null;
	}

	/**
	 * Returns the text of the last revision child, or null if there is none.
	 */
	private String getRevision(Element properties) {
		String rev = null;
		NodeList childNodes = properties.getChildNodes();

		int size = childNodes.getLength();
		for (int i = 0; i < size; i++) {
			Node item = childNodes.item(i);
			if (item instanceof Element) {
				Element e = (Element) item;
				String nodeName = e.getNodeName();
				if (nodeName.equals("revision")) {
					rev = getText(e);
				}
			}
		}

		return rev;
	}

}
