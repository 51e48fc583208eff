/*
 * Reads, writes and deletes files by name directly under the external storage root. At
 * construction it records that root, whether external storage is mounted and the app's internal
 * files path, and when storage is mounted it creates a .fitqr directory there. The three file
 * methods each resolve their name against the external root, not against the .fitqr directory.
 */
package com.ixlevex.fitqr.core;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

final class FileStore {

  private static String tag = FileStore.class.getSimpleName();

  private String filesRoot;
  private String externalRoot;
  private Context context;
  private boolean externalAvailable = false;

  FileStore(Context context) {
    this.context = context;
    // Captured once, so later mount or unmount events are not seen by this instance.
    this.externalAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    this.externalRoot = Environment.getExternalStorageDirectory().getPath();
    if (this.externalAvailable) {
      File externalStore = new File(externalRoot+"//"+".fitqr");
      if (!externalStore.exists()) {
        externalStore.mkdirs();
      }

    }

    this.filesRoot = this.context.getFilesDir().getPath();

  }

  /**
   * Creates the file if it is absent and overwrites it only for non-empty content, written in the
   * default charset; null or empty content leaves an existing file untouched. A missing parent
   * directory makes createNewFile throw IOException.
   */
  final File writeFile(String filename, String content) throws IOException {
      File file = new File(externalRoot+"//"+filename);
      if(!file.exists()){
    	  file.createNewFile();
      }

      if (content != null && content.length() != 0) {
         FileOutputStream fos = new FileOutputStream(file);
         try {
           fos.write(content.getBytes());
         } finally {
           fos.close();
         }
      }

      return file;
  }

  /**
   * Returns false for a missing path or a directory; otherwise returns File.delete's result.
   */
  final boolean deleteFile(String file) {
      File targetFile = new File(externalRoot+"//"+file);
      if (targetFile.exists() && !targetFile.isDirectory()) {
        return targetFile.delete();
      }

    return false;
  }

  /**
   * Each byte becomes one char, so multi-byte encodings come back garbled.
   */
  final String readFile(String filename) throws IOException {
      // Reads one unbuffered byte at a time; a missing file makes the FileInputStream constructor
      // throw FileNotFoundException before the try block.
      StringBuffer buf = new StringBuffer();
      File inputFile = new File(externalRoot+"//"+filename);
      FileInputStream in = new FileInputStream(inputFile);
      int c;
      try {
          while (true) {
              c = in.read();
              if (c == -1) {
                  break;
              }
              buf.append((char) c);
          }
      } finally {
          in.close();
      }
      
      return buf.toString();      
  }
}
