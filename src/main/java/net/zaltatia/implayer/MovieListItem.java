/*
 * A serializable record of a file's path, size and subtitle flag.
 */
package net.zaltatia.implayer;

import java.io.Serializable;

public class MovieListItem implements Serializable {

	private static final long serialVersionUID = 8286243748551867121L;
	String mFilePath= "";
	long mFileSize = 0;
	boolean mIsHaveSubtitle = false;
}
