/*
 * Callback interface whose two methods each take a File and return a boolean.
 */
package com.dalletra.secretsafelite.filedialog;

import java.io.File;

public interface FileSelectListener {
	boolean fileCanBeSelected(File file);
	boolean fileIsSelected(File file);
}
