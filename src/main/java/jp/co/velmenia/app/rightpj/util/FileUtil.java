/*
 * Static helpers that build paths in three storage areas and save, load, move, delete, zip and
 * unzip files. getPath picks a base directory by storage type (for the SD case, getMountSD scans
 * vold.fstab and filters the results against /proc/mounts), normalizes the folder, creates it and
 * appends the file name. saveFile and loadFile both go through getPath and choose between Bitmap
 * and text handling by content type or file extension. compressFile expands directories through
 * getFileInFolder while it iterates, and extractFile passes every entry through resolveEntry so
 * writes stay under the destination. Most failures print a stack trace and return false or null.
 */
package jp.co.velmenia.app.rightpj.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * ファイルユーティリティクラス
 */
public class FileUtil {
	/** アプリ*内*ストレージ（/data/data/xx） */
	public static final int STORAGE_TYPE_LOCAL = 0;
	/** 端末（本体）のストレージ */
	public static final int STORAGE_TYPE_INSIDE = 1;
	/** 外部（SD）ストレージ */
	public static final int STORAGE_TYPE_SD = 2;
	/** スラッシュ */
	public static final String CHAR_SLASH = "/";

	/**
	 * マウントしているSDカードのパスを取得する <br>
	 * <font color="#f00">注意：戻り値のNULLをよく注意すること</font>
	 * @return String パスが取得できたらそのパス、取得できなければNULL
	 */
	public static String getMountSD()
	{
		// Candidate mount points are kept in file order without duplicates; the first one that
		// survives the filters below is returned.
		List<String> paths = new ArrayList<String>();
		File vold = new File("/system/etc/vold.fstab");
		Scanner scanner = null;
		try
		{
			scanner = new Scanner(new FileInputStream(vold));
			while(scanner.hasNextLine())
			{
				String line = scanner.nextLine();
				if(line.startsWith("dev_mount") || line.startsWith("fuse_mount"))
				{
					// Tabs become spaces so the split works with either separator; field index 2
					// is the mount point, e.g. "dev_mount sdcard /mnt/sdcard auto" gives
					// "/mnt/sdcard".
					line = line.replaceAll("\t", " ");
					String[] arrPath = line.split(" ");
					String path = arrPath[2];
					if(!paths.contains(path))
					{
						paths.add(path);
					}
				}
			}
			scanner.close();
			scanner = null;
			// A non-removable primary external storage is built-in storage, not a card, so its
			// path is dropped from the candidates.
			if(Environment.isExternalStorageRemovable() == false) // SDが取り外し不可の場合
			{
				paths.remove(Environment.getExternalStorageDirectory().getPath());
			}
			// マウントしているSDカードのパスを選別する
			for(int i = 0; i < paths.size(); i++)
			{
				if(!isMounted(paths.get(i)))
				{
					// Removing an item shifts the later ones left, so i steps back to recheck the
					// same index.
					paths.remove(i);
					i--;
				}
			}
			
		}
		catch (FileNotFoundException e)
		{
			// A missing vold.fstab leaves paths empty, so null is returned.
			e.printStackTrace();
		}
		finally
		{
			if(scanner != null)
			{
				scanner.close();
				scanner = null;
			}
		}
		if(paths.size() > 0)
		{
			return paths.get(0);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * SDカードマウントしているかチェックする
	 */
	private static boolean isMounted(String path)
	{
		boolean result = false;
		File mounts = new File("/proc/mounts");
		Scanner scanner = null;
		try
		{
			scanner = new Scanner(new FileInputStream(mounts));
			while(scanner.hasNextLine())
			{
				String line = scanner.nextLine();
				// A path counts as mounted if any line of /proc/mounts contains it as a substring.
				if(line.contains(path))
				{
					result = true;
					break;
				}
			}
			scanner.close();
			scanner = null;
		}
		catch (FileNotFoundException e)
		{
			// Unlike in getMountSD, a missing /proc/mounts is rethrown unchecked and escapes
			// through getMountSD to its caller.
			throw new RuntimeException(e);
		}
		finally
		{
			if(scanner != null)
			{
				scanner.close();
				scanner = null;
			}
		}
		return result;
	}
	
	/**
	 * 保存ファイルパスを取得する
	 * @param context アプリコンテキスト
	 * @param storageType ストレージタイプ：アプリ内領域（/data/data/xx/）、本体領域、SDカード
	 * @param folderPath フォルダパス（例：/ :ストレージルートフォルダ: 、 /pic ：＋picフォルダ（なければ自動作成） など "/"で始める
	 * @param fileName ファイル名（xxx.txt または xxx.jpg など）
	 * @return String 完全ファイルパス（例：本体領域 /pic/xx.jpg）
	 */
	public static String getPath(Context context, int storageType, String folderPath, String fileName)
	{
		String path = "";
		// Null arguments become empty strings so the concatenation below never produces the text
		// "null".
		if(fileName == null) fileName = "";
		if(folderPath == null) folderPath = "";
		// 基ストレージセット
		switch (storageType)
		{
		// An unknown storageType leaves path empty, so the result starts at the filesystem root,
		// e.g. "/pic/a.jpg".
		case STORAGE_TYPE_LOCAL: // パラメータ：アプリ内容領域：/data/data/xx/
			path = context.getApplicationInfo().dataDir;
			break;
		case STORAGE_TYPE_INSIDE: // パラメータ：本体領域 内蔵ストレージ=本体ストレージ　たとえば：Nexus7の 「ストレージ」
			path = Environment.getExternalStorageDirectory().getPath();
			break;
		case STORAGE_TYPE_SD: // パラメータ：外部ストレージ
			path = getMountSD();
			break;
		}

		// A null base, as getMountSD returns when no card is found, makes the whole result null.
		if (path == null)
		{
			return null;
		}
		// folderPath="/team/"のような設定が正しいかをチェックする
		if (!folderPath.startsWith(CHAR_SLASH))
		{
			// Normalization examples: "pic" becomes "/pic/", "/" stays "/", and "" becomes "/".
			folderPath = CHAR_SLASH + folderPath;
		}
		if (!folderPath.endsWith(CHAR_SLASH))
		{
			folderPath = folderPath + CHAR_SLASH;
		}
		// フォルダを作成する（ルート部「/」を除く）
		if(folderPath.length() > 1)
		{
			File file = new File(path + folderPath);
			if (!file.exists())
			{
				file.mkdirs();
			}
		}
		// 完全パートを作る
		folderPath = folderPath + fileName; // folderPath="/Test/aaa.jpg"
		// Example: base "/storage/emulated/0", folder "pic", file "a.jpg" gives
		// "/storage/emulated/0/pic/a.jpg".
		path = path + folderPath;
		
		return path;
	}
	
	/**
	 * ファイルに保存する<br>
	 * <b>サポートフォーマット：jpg, png, jpeg, txt, log など</b>
	 * 因みに、txt/logへファイルの場合には、パラメータ「content」の文には「byte[]」もサポートできましょう
	 * @param context アプリContext
	 * @param storageType ストレージタイプ
	 * @param folderPath フォルダパス（例：/ :ストレージルートフォルダ: 、 /pic ：＋picフォルダ（なければ自動作成） など要"/"で始める）
	 * @param fileName ファイル名（xxx.txt または xxx.jpg など）
	 * @param content 保存するコンテンツ（Bitmap, String, byte[]）
	 * @param append 文字列の場合、既存のファイルに追記するかどうか（既に書き込んだ場合は「改行」してから追記する）
	 * @return タスクはちゃんとできたかどうか
	 */
	public static boolean saveFile(Context context, int storageType, String folderPath, String fileName, Object content, boolean append)
	{
		boolean result = false;
		// Returning here happens before getPath, so no folder is created for a rejected call.
		if(fileName == null || fileName.equals("") || content == null)
		{
			return result;
		}

		String path = getPath(context, storageType, folderPath, fileName);
		if(path == null)
		{
			return result;
		}

		FileOutputStream fos = null;
		try
		{
			// Append is honored only for String content; byte[] and Bitmap always overwrite. The
			// stream is opened, and truncated when not appending, before the length check below.
			fos = new FileOutputStream(path, content instanceof String ? append : false);
			if(content instanceof byte[]) // バイナリデータ
			{
				fos.write((byte[])content);
			}
			else if(content instanceof Bitmap)
			{
				// The format is picked by extension: jpg or jpeg in either case gives JPEG at
				// quality 100, anything else gives PNG.
				if(fileName.endsWith(".jpg") || fileName.endsWith(".JPG") || fileName.endsWith(".jpeg") || fileName.endsWith(".JPEG"))
				{
					((Bitmap)content).compress(Bitmap.CompressFormat.JPEG, 100, fos);
				}
				else
				{
					((Bitmap)content).compress(Bitmap.CompressFormat.PNG, 100, fos);					
				}
			}
			else if(content instanceof String) // 文字列
			{
				String waitWriteText = (String)content;
				File file = new File(path);
				// Because the file was already opened, a non-append write sees length 0, so the
				// newline is added only when appending to a non-empty file: appending "b" to "a"
				// yields "a\nb".
				if(file.exists() && file.length() > 0)
				{
					waitWriteText = "\n" + content;
				}
				// getBytes uses the platform default charset, the same one readText decodes with.
				fos.write(waitWriteText.getBytes());
			}
			else // 未サポートのコンテンツ
			{
				// The finally block still closes the stream, which has already created or
				// truncated the file, so an empty file is left at path.
				return false;
			}
			result = true;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			result = false;
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			result = false;
		}
		finally
		{
			if(fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * ファイルから情報をロードする<br>
	 * <b>サポートフォーマット：jpg, png, jpeg, txt, log など</b>
	 * @param context アプリContext
	 * @param storageType ストレージタイプ
	 * @param folderPath フォルダパス（例：/ :ストレージルートフォルダ: 、 /pic ：＋picフォルダ（なければ自動作成） など"/"で始める）
	 * @param fileName ファイル名（xxx.txt または xxx.jpg など）
	 * @return jpg, png, jpegの場合、Bitmapとして戻す, その以外は文字列として戻す。ファイルがなければNull
	 */
	public static Object loadFile(Context context, int storageType, String folderPath, String fileName)
	{
		Object result = null;
		String path = getPath(context, storageType, folderPath, fileName);
		if(path == null)
		{
			return result;
		}
		File file = new File(path);
		// A missing file returns null without opening a stream, but getPath has already created
		// the folder.
		if(!file.exists())
		{
			return result;
		}
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(path);
			// The type is chosen by extension only; decodeStream returns null for undecodable
			// data, so the result can be null even when the file exists.
			if(fileName.endsWith(".jpg") || fileName.endsWith(".JPG")
					|| fileName.endsWith(".jpeg") || fileName.endsWith(".JPEG")
					|| fileName.endsWith(".png") || fileName.endsWith(".PNG"))
			{
				Bitmap bmp = BitmapFactory.decodeStream(fis);
				result = bmp;
			}
			else
			{
				result = readText(fis);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(fis != null)
			{
				try
				{
					fis.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * テキストを読む
	 * @param fis ファイルストリーム
	 * @return テキス文字列, または null
	 */
	private static Object readText( FileInputStream fis ){
		Object result = null;
		BufferedReader reader = null;
		try{
			reader = new BufferedReader( new InputStreamReader(fis));
			// テキス文字列
			StringBuilder sb = new StringBuilder();
			String line;
			// Lines are joined with "\n" and no trailing newline, and readLine also splits "\r\n",
			// so "a\r\nb\n" comes back as "a\nb"; an empty file gives "".
			while((line = reader.readLine()) != null ){
				if(sb.length() > 0){
					sb.append("\n");
				}
				sb.append(line);
			}
			result = sb.toString();
		}catch(Exception e){
			// On a read error the result stays null; closing the reader below also closes fis.
			e.printStackTrace();
		}finally{
			if(reader != null){
				try{
					reader.close();
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
	/**
	 * ファイルを移動する
	 * @param src 移動するファイルのフルパス
	 * @param dest ファイルが移動する先のフォルダ
	 * @return 移動タスクを終了したかどうか
	 */
	public static boolean moveFile(String src, String dest)
	{
		File file = new File(src);
		if(!file.exists())
		{
			return false;
		}
		File dir = new File(dest);
		// The source keeps its own name inside dest; renameTo performs no copy and just returns
		// false when the rename fails.
		return file.renameTo(new File(dir, file.getName()));
	}
	
	/**
	 * ファイルを削除する
	 * @param path 削除するファイルのフルパス
	 * @return 削除タスクを終了したかどうか
	 */
	public static boolean deleteFile(String path)
	{
		File file = new File(path);
		if(file.exists())
		{
			// Returns false for a missing path; File.delete removes a directory only if it is
			// empty.
			return file.delete();
		}
		return false;
	}
	
	/**
	 * 複数ファイルを圧縮する
	 * @param srcFiles ファイルリスト
	 * @param zipPath 目的文件
	 * @return タスクを終了したかどうか
	 */
	public static boolean compressFile(List<String> srcFiles, String zipPath)
	{
		byte[] buffer = new byte[1024];
		// Paths of directories expanded so far, used to build relative entry names for the files
		// found inside them.
		List<String> rootFiles = new ArrayList<String>();
		ZipOutputStream zos = null;
		InputStream fis = null;
		try
		{
			zos = new ZipOutputStream(new FileOutputStream(zipPath));
		}
		catch (FileNotFoundException e)
		{
			// On failure zos stays null, so the first entry write throws and is caught below as
			// false.
			e.printStackTrace();
		}
		try
		{
			// size() is reread on every pass because directory contents are appended to srcFiles
			// during the loop, so they are zipped after the listed items; the caller's list is
			// modified.
			for (int pos = 0; pos < srcFiles.size(); pos++)
			{
				File file = new File(srcFiles.get(pos));
				if (!file.isDirectory())
				{
					fis = new FileInputStream(file);
					String zipName = file.getName();
					if (rootFiles.size() > 0)
					{
						for (String root : rootFiles)
						{
							if (file.getPath().contains(root))
							{
								// A file inside an expanded directory keeps that directory's name
								// and the path below it: root "/a/b" and file "/a/b/c/x.txt" give
								// actualRoot "/a/" and entry "b/c/x.txt".
								String actualRoot = root.substring(0, root.lastIndexOf(new File(root).getName()));
								zipName = file.getPath().replaceFirst(actualRoot, "");
							}
						}
					}
					zos.putNextEntry(new ZipEntry(zipName));
					int len = -1;
					while ((len = fis.read(buffer)) != -1)
					{
						zos.write(buffer, 0, len);
					}
					// Each input is closed here after its entry; the finally block closes the last
					// one only if an exception cut the copy short.
					fis.close();
					zos.closeEntry();
				}
				else
				{
					// フォルダの場合は中のファイルをリストに追加する
					List<String> files = getFileInFolder(file.getPath(), null, true);
					if (files != null)
					{
						srcFiles.addAll(files);
						rootFiles.add(file.getPath());
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any error stops the loop and returns false, and the partly written zip is still
			// closed.
			return false;
		}
		finally
		{
			try
			{
				if(fis != null) fis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if(zos != null)
			{
				try
				{
					zos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}
	
	/**
	 * 圧縮ファイルを解凍する
	 * @param srcFile 圧縮ファイルのフルパス
	 * @param destDir 解凍ファイルのフォルダ。もし未設定の場合には、圧縮ファイルと同じフォルダに解凍します。
	 * @return タスクを終了したかどうか
	 */
	public static boolean extractFile(String srcFile, String destDir)
	{
		boolean result = false;
		if(srcFile == null) return result;
		if(destDir == null)
		{
			File file = new File(srcFile);
			// Default destination is the zip's own folder: "/x/y/a.zip" gives "/x/y/".
			destDir = file.getPath().substring(0, file.getPath().lastIndexOf(file.getName()));
		}
		if(!destDir.endsWith("/"))
		{
			destDir += "/";
		}
		
		ZipInputStream zis = null;
		BufferedOutputStream bos = null;
		try
		{
			zis = new ZipInputStream(new FileInputStream(srcFile));
			ZipEntry zipEntry = null;
			while((zipEntry = zis.getNextEntry()) != null)
			{
				if(!zipEntry.isDirectory())
				{
					// resolveEntry throws for entries outside destDir, which aborts extraction
					// with false; entries already written stay on disk.
					File file = resolveEntry(destDir, zipEntry.getName());
					// Parent folders are created because an archive may hold file entries without
					// preceding directory entries.
					file.getParentFile().mkdirs();
					bos = new BufferedOutputStream(new FileOutputStream(file));
					byte[] bytes = new byte[1024];
					int length = -1;
					// zis.read returns -1 at the end of the current entry, not at the end of the
					// archive.
					while((length = zis.read(bytes)) != -1)
					{
						bos.write(bytes, 0, length);
					}
					bos.close();
				}
				else
				{
					File folder = resolveEntry(destDir, zipEntry.getName());
					folder.mkdirs();
				}
				zis.closeEntry();
			}
			zis.close();
			// True only after every entry has been written.
			result = true;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(bos != null) bos.close();
				if(zis != null) zis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * 解凍先フォルダ内のエントリのファイルを取得する
	 * @param destDir 解凍先フォルダ
	 * @param entryName エントリ名
	 * @return 解凍先ファイル
	 * @throws IOException エントリが解凍先フォルダの外を指す場合
	 */
	private static File resolveEntry(String destDir, String entryName) throws IOException
	{
		File base = new File(destDir).getCanonicalFile();
		// Canonical forms resolve ".." and symbolic links, so "../x" under "/d/out" becomes "/d/x"
		// and fails the prefix check.
		File target = new File(base, entryName).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator stops sibling folders from matching by prefix: base "/d/out"
		// gives "/d/out/", so "/d/out2/f" is rejected.
		if(!basePath.endsWith(File.separator))
		{
			basePath += File.separator;
		}
		// An entry that resolves to the base itself, such as "./", is allowed.
		if(!target.equals(base) && !target.getPath().startsWith(basePath))
		{
			throw new IOException("Entry is outside of the target dir: " + entryName);
		}
		return target;
	}
	
	/**
	 * フォルダ内ファイルを取得する
	 * @param folderPath フォルダのフルパス
	 * @param suffix サフィックス
	 * @param includeSubFolders サブフォルダ内も検索するか否か
	 * @return ファイルリスト
	 */
	public static List<String> getFileInFolder(String folderPath, String suffix, boolean includeSubFolders)
	{
		List<String> result = null;
		// Null is returned for an empty path or a non-directory, while an existing folder with no
		// matches gives an empty list.
		if(folderPath == null || folderPath.equals("")) return result;
		File folder = new File(folderPath);
		if(!folder.isDirectory()) return result;
		result = new ArrayList<String>();
		File[] files = folder.listFiles();
		// listFiles returns null on an I/O error, which is treated as an empty folder.
		if(files != null)
		{
			for(int i = 0 ; i < files.length ; i++)
			{
				File file = files[i];
				// With includeSubFolders, directories are recursed into and never listed
				// themselves; without it, a directory is added like a file when its name passes
				// the suffix test.
				if(file.isDirectory() && includeSubFolders)
				{
					result.addAll(getFileInFolder(file.getPath(), suffix, includeSubFolders));
				}
				else if(suffix == null || file.getName().endsWith(suffix))
				{
					result.add(file.getPath());
				}
			}
		}
		return result;
	}


}
