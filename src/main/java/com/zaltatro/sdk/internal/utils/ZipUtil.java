/*
 * Extracts every entry of a zip archive under a target folder, creating directories as it meets
 * them.
 */
package com.zaltatro.sdk.internal.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压zip文件
 */
public class ZipUtil {

	/**
	 * 将zipFile解压到folder文件夹下，保留其中的目录结构
	 */
	public static void unzip(String zipFile, String folder) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Entry names with slashes map to subpaths below the target folder.
				File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent directories are made even when the archive has no directory entries for
				// them.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					int count;
					// read on a ZipInputStream stops at the end of the current entry, so this loop
					// copies exactly one file.
					while ((count = zis.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zis.close();
		}
	}
}
