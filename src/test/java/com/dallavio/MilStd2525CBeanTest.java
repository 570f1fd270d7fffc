/*
 * Tests the bean against a real config file at a fixed path, pointing icon output at a per-test
 * temporary folder and the symbol source at a stubs directory. Before each test the existing
 * config is saved and replaced by one with icon size 64; afterwards it is restored, or deleted if
 * none existed. The tests check the five-slot response: four affiliation variants, then a last
 * slot that is null on success and holds error text on failure.
 */
package com.dallavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MilStd2525CBeanTest {

	/**
	 * The bean is expected to read this fixed path, so each test overwrites it and must put it
	 * back afterwards.
	 */
	private static final Path CONFIG = Paths.get("/opt/sarch/trgt/bin/MS2525C.config");

	@Rule
	public TemporaryFolder iconFolder = new TemporaryFolder();

	private byte[] configBefore;

	@Before
	public void saveConfig() throws IOException {
		// A null value records that no config existed, so restoreConfig deletes the file instead
		// of writing it back.
		configBefore = Files.exists(CONFIG) ? Files.readAllBytes(CONFIG) : null;
		writeConfig(64);
	}

	@After
	public void restoreConfig() throws IOException {
		if (configBefore == null)
			Files.deleteIfExists(CONFIG);
		else
			Files.write(CONFIG, configBefore);
	}

	private void writeConfig(int iconSize) throws IOException {
		Files.createDirectories(CONFIG.getParent());
		// Icons are written to the rule's temporary folder, which is fresh for each test, so files
		// never leak between tests.
		String config = "MS2525C_DIR=" + iconFolder.getRoot().getAbsolutePath() + "/\n"
				+ "MS2525C_ICON_SIZE=" + iconSize + "\n"
				+ "MILSTD2525C_SYMBOLS_DIR=" + new File("stubs/milstd2525-symbols").getAbsolutePath() + "\n";
		Files.write(CONFIG, config.getBytes("UTF-8"));
	}

	private BufferedImage icon(String sidc) throws IOException {
		return ImageIO.read(new File(iconFolder.getRoot(), sidc + ".png"));
	}

	@Test
	public void unitIsWrittenInEveryAffiliation() throws IOException {
		MilStd2525CBean bean = new MilStd2525CBean();
		String[] response = bean.getIcons("SFGPUCI----D---");

		// The given SIDC comes first, followed by the other affiliations in a fixed order.
		assertArrayEquals(new String[] { "SFGPUCI----D---", "SNGPUCI----D---", "SHGPUCI----D---", "SUGPUCI----D---", null }, response);
		for (int i = 0; i < 4; i++)
			assertEquals(64, icon(response[i]).getWidth());
		// The centre pixel of a 64-pixel icon must differ in colour between the friend and hostile
		// renderings.
		assertNotEquals(icon("SFGPUCI----D---").getRGB(32, 32), icon("SHGPUCI----D---").getRGB(32, 32));

		// a standard identity outside N, H and F gives neutral, hostile and friend
		assertArrayEquals(new String[] { "SUGPUCI----D---", "SNGPUCI----D---", "SHGPUCI----D---", "SFGPUCI----D---", null },
				bean.getIcons("SUGPUCI----D---"));
	}

	@Test
	public void pointGraphicsAreWritten() {
		MilStd2525CBean bean = new MilStd2525CBean();

		assertArrayEquals(new String[] { "GHGPGPP-------X", "GNGPGPP-------X", "GUGPGPP-------X", "GFGPGPP-------X", null },
				bean.getIcons("GHGPGPP-------X"));
		// METOC symbols have no affiliation
		assertArrayEquals(new String[] { "WAS-PL----P----", null, null, null, null }, bean.getIcons("WAS-PL----P----"));
	}

	@Test
	public void existingIconIsReused() throws IOException {
		// These bytes are not an image, so finding them unchanged shows the bean skipped
		// rendering.
		byte[] existing = "not rendered again".getBytes("UTF-8");
		Path iconFile = iconFolder.getRoot().toPath().resolve("SFGPUCI----D---.png");
		Files.write(iconFile, existing);

		String[] response = new MilStd2525CBean().getIcons("SFGPUCI----D---");

		assertEquals("SFGPUCI----D---", response[0]);
		assertArrayEquals(existing, Files.readAllBytes(iconFile));
	}

	@Test
	public void errorsAreAnswered() throws IOException {
		MilStd2525CBean bean = new MilStd2525CBean();

		assertTrue(bean.getIcons("XXX")[4].startsWith("Err: The length is invalid"));
		// A rejected SIDC must leave no files behind.
		assertEquals(0, iconFolder.getRoot().list().length);

		// an air unit has no images in the symbol set
		assertTrue(bean.getIcons("SFAPMF---------")[4].startsWith("Err: Icon component is missing"));

		// After this the bean cannot load its config; restoreConfig still runs, because
		// deleteIfExists tolerates the missing file.
		Files.delete(CONFIG);
		assertTrue(new MilStd2525CBean().getMilStd2525CResponse()[4].startsWith("Err: "));
	}

	@Test
	public void smallSymbolIsScaledUpToIconSize() throws IOException {
		// This overrides the size written by saveConfig and must happen before the bean is
		// constructed.
		writeConfig(512);

		new MilStd2525CBean().createIcon("SFGPUCI----D---");

		assertEquals(512, icon("SFGPUCI----D---").getWidth());
	}
}
