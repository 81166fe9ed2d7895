/*
 * Creates the identify directory under external storage and opens or writes files there, turning
 * storage failures into exceptions. openFile throws FileNotFoundException when storage is not
 * mounted. writeTextFile raises ApiException 10001 for open failures and 10002 for write or close
 * failures.
 */
package tv.calvatix.identify.fft;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileStorage {
    private static String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "mediahub";
    /**
     * Ends with a separator because openFile joins path and filename by plain concatenation.
     */
    public static String identifyDir = rootDir + File.separator + "identify" + File.separator;

    /**
     * Synchronized so two threads opening files cannot interleave the existence check and mkdirs.
     */
    private static synchronized void ensureDirectory() throws FileNotFoundException {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File identifyDirFile = new File(identifyDir);
            if (!identifyDirFile.exists()) {
                identifyDirFile.mkdirs();
            }
            return;
        }
        throw new FileNotFoundException("sdcard not mounted");
    }

    public static FileOutputStream openFile(String path, String filename) throws FileNotFoundException {
        ensureDirectory();
        // Only identifyDir is created, whatever path is passed.
        return new FileOutputStream(path + filename);
    }

    public static void writeTextFile(String path, String filename, String fileBody) throws ApiException {
        if (fileBody != null) {
            FileOutputStream fos;
            try {
                fos = openFile(path, filename);
            } catch (FileNotFoundException e) {
                throw new ApiException(10001, "file not exist!", e);
            }
            if (fileBody != null) {
                if (fos == null) {
                    throw new ApiException(10001, "file not exist!");
                }
                try {
                    fos.write(fileBody.getBytes());
                    fos.flush();
                } catch (IOException e) {
                    throw new ApiException(10002, "write file error!", e);
                } finally {
                    try {
                        // Runs after a failed write too; a close failure thrown here replaces any
                        // write exception.
                        fos.close();
                    } catch (IOException e) {
                        throw new ApiException(10002, "close file error!", e);
                    }
                }
            }
        }
    }
}
