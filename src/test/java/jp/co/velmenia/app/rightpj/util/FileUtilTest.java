/*
 * Exercises FileUtil in local storage under Robolectric: saving and loading text, bytes and
 * bitmaps, the SD path with no card mounted, moving and deleting, zipping and unzipping, and
 * listing a folder by suffix. NATIVE graphics mode makes Bitmap encoding and decoding real, and
 * the pixel check after the PNG round trip relies on that. Each test works under the "/work"
 * folder resolved in setUp, creates inputs with the write helper, and mostly checks results by
 * reading the files directly rather than through FileUtil.
 */
package jp.co.velmenia.app.rightpj.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileUtilTest {

	/**
	 * The Robolectric application supplies the context that getPath, saveFile and loadFile resolve
	 * local storage from.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Reassigned in setUp before every test; write, the zip tests and the listing test all build
	 * their paths from it.
	 */
	private File dir;

	@Before
	public void setUp() {
		// An empty file name makes getPath give the folder path itself, which the tests then use
		// as a directory.
		dir = new File(FileUtil.getPath(context, FileUtil.STORAGE_TYPE_LOCAL, "/work", ""));
	}

	/**
	 * Resolves the path against dir and creates any missing parent folders, so nested names such
	 * as "folder/sub/two.txt" work. Files.write replaces an existing file. The File is returned so
	 * tests can compare against its exact getPath().
	 */
	private File write(String path, String text) throws Exception {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Decodes as UTF-8, matching write, so text written and read back compares equal.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void savesAndLoadsTextBytesAndBitmap() throws Exception {
		// The first save has append false and starts the file, and the second appends. The test
		// expects loadFile to give the two lines joined by one newline, with no trailing newline.
		assertTrue(FileUtil.saveFile(context, FileUtil.STORAGE_TYPE_LOCAL, "/txt", "a.txt", "一行目", false));
		assertTrue(FileUtil.saveFile(context, FileUtil.STORAGE_TYPE_LOCAL, "/txt", "a.txt", "二行目", true));
		assertEquals("一行目\n二行目", FileUtil.loadFile(context, FileUtil.STORAGE_TYPE_LOCAL, "/txt", "a.txt"));

		// The folder is given as "txt/" here but read back through "/txt", so getPath is expected
		// to resolve both slash placements to the same folder.
		assertTrue(FileUtil.saveFile(context, FileUtil.STORAGE_TYPE_LOCAL, "txt/", "b.bin", new byte[] {1, 2, 3}, false));
		assertArrayEquals(new byte[] {1, 2, 3},
				Files.readAllBytes(new File(FileUtil.getPath(context, FileUtil.STORAGE_TYPE_LOCAL, "/txt", "b.bin")).toPath()));

		// A 3x2 bitmap with one red pixel at (1,1). PNG is lossless, so exact equality with
		// Color.RED and an unchanged width of 3 show that the image survived the round trip.
		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		bitmap.setPixel(1, 1, Color.RED);
		assertTrue(FileUtil.saveFile(context, FileUtil.STORAGE_TYPE_LOCAL, "/pic", "c.png", bitmap, false));
		// loadFile returns Object. It is expected to be a Bitmap for this png, as it was a String
		// for the text file above.
		Bitmap loaded = (Bitmap) FileUtil.loadFile(context, FileUtil.STORAGE_TYPE_LOCAL, "/pic", "c.png");
		assertEquals(3, loaded.getWidth());
		assertEquals(Color.RED, loaded.getPixel(1, 1));

		// A missing file is expected to give null rather than an exception.
		assertEquals(null, FileUtil.loadFile(context, FileUtil.STORAGE_TYPE_LOCAL, "/txt", "none.txt"));
		// An Integer is not one of the content types saved above (String, byte[], Bitmap), so the
		// save is expected to report false.
		assertFalse(FileUtil.saveFile(context, FileUtil.STORAGE_TYPE_LOCAL, "/txt", "d.txt", 1, false));
	}

	@Test
	public void sdStorageWithoutACardSavesNothingAndLoadsNull() {
		// The test environment reports no mounted card. getMountSD is therefore null, and SD-type
		// saves and loads are expected to fail with false and null.
		assertEquals(null, FileUtil.getMountSD());
		assertFalse(FileUtil.saveFile(context, FileUtil.STORAGE_TYPE_SD, "/txt", "a.txt", "x", false));
		assertEquals(null, FileUtil.loadFile(context, FileUtil.STORAGE_TYPE_SD, "/txt", "a.txt"));
	}

	@Test
	public void movesAndDeletesFiles() throws Exception {
		File file = write("a.txt", "a");
		File to = new File(dir, "to");
		to.mkdirs();

		// moveFile takes the source file path and a destination folder, and the file keeps its
		// name "a.txt" inside that folder.
		assertTrue(FileUtil.moveFile(file.getPath(), to.getPath()));
		assertFalse(file.exists());
		assertEquals("a", read(new File(to, "a.txt")));
		// Once the source is gone, a second move must report false.
		assertFalse(FileUtil.moveFile(file.getPath(), to.getPath()));

		// Deleting succeeds once; the second call finds nothing and must return false.
		assertTrue(FileUtil.deleteFile(new File(to, "a.txt").getPath()));
		assertFalse(FileUtil.deleteFile(new File(to, "a.txt").getPath()));
	}

	@Test
	public void compressedFilesAndFolderExtractToTheSameContents() throws Exception {
		File single = write("single.txt", "s");
		write("folder/one.txt", "1");
		write("folder/sub/two.txt", "2");
		String zip = new File(dir, "out.zip").getPath();

		// A single file and a folder are mixed in one list. The archive is expected to keep the
		// folder name as a prefix and include its subfolder, as the paths checked after extraction
		// show.
		assertTrue(FileUtil.compressFile(new ArrayList<>(Arrays.asList(single.getPath(), new File(dir, "folder").getPath())), zip));
		File out = new File(dir, "out");
		// The "out" folder is not created beforehand, so extractFile is expected to create it.
		assertTrue(FileUtil.extractFile(zip, out.getPath()));
		assertEquals("s", read(new File(out, "single.txt")));
		assertEquals("1", read(new File(out, "folder/one.txt")));
		assertEquals("2", read(new File(out, "folder/sub/two.txt")));
	}

	@Test
	public void extractRefusesAnEntryOutsideTheTargetFolder() throws Exception {
		File zip = new File(dir, "evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// "../evil.txt" would resolve to dir/evil.txt, one level above target. The test
			// expects the whole extraction to return false, and checks that exact spot for a stray
			// file.
			out.putNextEntry(new ZipEntry("../evil.txt"));
			out.write('x');
		}
		File target = new File(dir, "target");
		target.mkdirs();

		assertFalse(FileUtil.extractFile(zip.getPath(), target.getPath()));
		assertFalse(new File(dir, "evil.txt").exists());
	}

	@Test
	public void listsAFolderBySuffixWithAndWithoutSubFolders() throws Exception {
		File a = write("list/a.txt", "");
		write("list/b.log", "");
		File c = write("list/sub/c.txt", "");
		String list = new File(dir, "list").getPath();

		// Without subfolders only a.txt matches: b.log fails the ".txt" suffix and sub/c.txt is
		// skipped. Results are full paths equal to File.getPath().
		List<String> top = FileUtil.getFileInFolder(list, ".txt", false);
		assertEquals(Collections.singletonList(a.getPath()), top);
		List<String> all = FileUtil.getFileInFolder(list, ".txt", true);
		// The order of a recursive listing is not asserted, so the list is sorted first. "a.txt"
		// then comes before "sub/c.txt".
		Collections.sort(all);
		assertEquals(Arrays.asList(a.getPath(), c.getPath()), all);
		// Passing a file instead of a folder is expected to give null rather than an empty list.
		assertEquals(null, FileUtil.getFileInFolder(a.getPath(), null, true));
	}
}
