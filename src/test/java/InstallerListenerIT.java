import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Builds the IzPack installer from the packaged jar and installs the core pack in automated mode
 * into a temporary folder. No optional pack is selected, so nothing under /etc or /dev is touched.
 */
class InstallerListenerIT
{
	@Test
	void coreInstallHasListenerModesAndLibraryLink(@TempDir Path tmp) throws Exception
	{
		// DLSInstallerListener exits unless the installer runs as root.
		assumeTrue("root".equals(System.getProperty("user.name")));
		assertEquals(0, run("bash", "installer/build-installer.sh"));

		Path dir = tmp.resolve("app");
		Path auto = tmp.resolve("auto.xml");
		Files.writeString(auto, "<AutomatedInstallation langpack=\"eng\">\n"
				+ "<com.izforge.izpack.panels.TargetPanel><installpath>" + dir + "</installpath></com.izforge.izpack.panels.TargetPanel>\n"
				+ "<com.izforge.izpack.panels.PacksPanel><pack index=\"0\" name=\"Core\" selected=\"true\"/></com.izforge.izpack.panels.PacksPanel>\n"
				+ "<com.izforge.izpack.panels.InstallPanel/>\n"
				+ "</AutomatedInstallation>\n");
		// With umask 077 the jar would be rw-------; the listener's chmod makes it 644.
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		assertEquals(0, run("bash", "-c", "umask 077 && exec \"$0\" -jar target/installer.jar \"$1\"", java, auto.toString()));

		Path jar = dir.resolve("SupportJars/alrovel-jpos-1.0.0-SNAPSHOT.jar");
		assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(jar)));
		Path link = dir.resolve("SupportJars/libJavaxUsb.so");
		assertTrue(Files.isSymbolicLink(link));
		assertEquals(dir.resolve("SupportJars/libJavaxUsb64.so"), Files.readSymbolicLink(link));
	}

	private static int run(String... command) throws Exception
	{
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		System.out.print(new String(p.getInputStream().readAllBytes()));
		return p.waitFor();
	}
}
