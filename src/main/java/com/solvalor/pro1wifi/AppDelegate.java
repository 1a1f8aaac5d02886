/*
 * Keeps a process-wide helper that takes the app context from Application, stores the
 * existing-user flag in the "pro1" preferences, and writes a private debug log with a size cap.
 * myLog appends timestamped lines to logFile.log and trims the file once it grows past 5 MB.
 * getLogFile copies that log into the external cache directory, and getLogfileContents reads the
 * copy back as text. The singleton is built on first use of the class, so its context is only
 * non-null if Application.onCreate has already run.
 */
package com.solvalor.pro1wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.util.Date;

public class AppDelegate {
    private static AppDelegate ourInstance = new AppDelegate();
    public Context context;

    public static AppDelegate getInstance() {
        return ourInstance;
    }

    private AppDelegate() {
        context = Application.getAppContext();
    }

    public void setExistingUser(boolean existing) {
        // This is the same "pro1" file that Application.getPreferences opens, so the flag can be
        // read through either path; apply writes it asynchronously.
        SharedPreferences prefs = context.getSharedPreferences("pro1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("existingUser", existing);
        editor.apply();
    }

    public boolean isExistingUser() {
        SharedPreferences prefs = context.getSharedPreferences("pro1", Context.MODE_PRIVATE);
        return prefs.getBoolean("existingUser", false);
    }

    /**
     * Synchronized on the class so that concurrent callers don't interleave their appends or run
     * the trim at the same time. The empty check only affects logcat: the file still gets "null"
     * or an empty message after the timestamp.
     */
    public static synchronized void myLog(String message) {
        Log.d("debug", TextUtils.isEmpty(message) ? "NO COMMENT" : message);

        Context context = Application.getAppContext();

        try {
            FileOutputStream outputStream = context.openFileOutput("logFile.log", Context.MODE_APPEND);
            String timestamp = DateFormat.getDateTimeInstance().format(new Date());

            String logLine = timestamp + " -- " + message + "\n";

            // A line of 250 characters or more is cut to its first 250 characters plus a newline.
            // For example, a 300-character line becomes 251 characters.
            if (logLine != null && logLine.length() >= 250) {
                logLine = logLine.substring(0, 250) + "\n";
            }

            logLine = logLine.replaceAll("PASSWORD_PLACEHOLDER", "***********"); // mask the password in case it got logged

            outputStream.write(logLine.getBytes());

            outputStream.close();

            File logFile = context.getFileStreamPath("logFile.log");
            long logSize = logFile.length();
            Log.d("debug", "log file size = " + logSize);

            // 5 * 1024 * 1024 is 5,242,880 bytes. Seeking to 1,048,576 can land inside a line, so
            // the first line copied may be a fragment.
            if (logSize > (1024 * 1024 * 5)) { // log file is over 5 MB, cut 1 MB off beginning

                String line;

                RandomAccessFile inputFile = new RandomAccessFile(context.getFileStreamPath("logFile.log"), "rw");
                RandomAccessFile tempFile =  new RandomAccessFile(new File(context.getFilesDir(), "temp.log"), "rw");

                inputFile.seek(1024*1024); // skip the first 1 MB

                while ((line = inputFile.readLine()) != null) {
                    tempFile.write((line + "\n").getBytes("ISO-8859-1"));  // readLine gave one char per byte
                }
                inputFile.close();
                tempFile.close();

                // The trimmed copy replaces the log by deleting the original and renaming temp.log
                // over it. The rename is only tried when temp.log exists.
                File originalFile = context.getFileStreamPath("logFile.log");
                originalFile.delete();
                File dir = context.getFilesDir();
                File file = new File(dir, "temp.log");
                File file2 = new File(dir, "logFile.log");
                if (file.exists()) {
                    file.renameTo(file2);
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the text line by line and ends every line with "\n". As a result, \r\n endings come
     * back as \n and a final line without a newline gains one. Closing the reader also closes the
     * stream that was passed in.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Reads the file returned by getLogFile, which is the external copy when a log already exists.
     * An IOException from getLogFile or from close yields "", and other read errors leave the
     * result at "".
     */
    public static String getLogfileContents() {
        FileInputStream fis = null;
        String logFile = "";
        try {
            File file = getLogFile();
            try {
                fis = new FileInputStream(file);
                logFile = convertStreamToString(fis);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                fis.close();
            }
        } catch (IOException e) {
            return "";
        }
        return logFile;
    }

    /**
     * If the private log is missing, it is created empty and returned as it is. Otherwise its full
     * length is memory-mapped and written into a fresh file of the same name in the external cache
     * directory, and that copy is returned.
     */
    public static File getLogFile() throws IOException {
        Context c = AppDelegate.getInstance().context;
        File file = c.getFileStreamPath("logFile.log");
        File externalFile = new File(c.getExternalCacheDir(), "logFile.log");
        if (file != null) {
            if (!file.exists()) {
                file.createNewFile();
            } else {
                if (externalFile.exists()) {
                    externalFile.delete();
                }
                externalFile.createNewFile();
                RandomAccessFile aFile = new RandomAccessFile(file, "r");
                RandomAccessFile newFile = new RandomAccessFile(externalFile, "rw");
                FileChannel srcChannel = aFile.getChannel();
                FileChannel dstChannel = newFile.getChannel();
                dstChannel.write(srcChannel.map(FileChannel.MapMode.READ_ONLY, 0, file.length()));
                aFile.close();
                newFile.close();
                file = externalFile;
            }
        } else {
            throw new IOException("File does not exist");
        }
        return file;
    }
}
