/*
 * Filename filter that accepts names ending in a given suffix and ignores the directory.
 */
package com.calvivio.zndx.transaction;

import java.io.File;
import java.io.FilenameFilter;

public class FileFilter implements FilenameFilter {
    private String fileType;
	public FileFilter(String fileType){
		this.fileType = fileType;
	}
	@Override
	public boolean accept(File dir, String filename) {
		// The suffix test is case-sensitive, so "a.GIF" fails the filter for ".gif".
		return filename.endsWith(fileType);
	}
}
