/*
 * Loads EPUB books through epublib and extracts each archive into a folder beside it, so later
 * code can read the page files from disk. The asset and raw-resource loaders first copy the
 * bundled file to a target path, then hand off to getEpubBook. That method parses the book, gives
 * it the EPUB 3 nav resource when the OPF names one, and unzips the archive once, keyed on whether
 * the folder already exists. Failures do not throw; they are recorded in a BookLoadResult as one
 * of three error codes plus the exception. DeleteRecursive clears partial output after a failed
 * copy or extraction.
 */
package com.gallelio.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;

import net.sf.jazzlib.ZipFile;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;
import nl.siegmann.epublib.epub.NavDocument;
import nl.siegmann.epublib.util.ResourceUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EpubUtil {

    /**
     * Reading and extraction are independent steps: the folder is unzipped even if parsing failed.
     * An unzip error then overwrites the read error message and exception.
     */
    public static BookLoadResult getEpubBook(Context context, String mFilePath) {
        // The folder is the path cut at the first ".epub", e.g. "/books/novel.epub" gives
        // "/books/novel".
        String folderPath = mFilePath.substring(0, mFilePath.indexOf(".epub"));
        BookLoadResult bookLoadResult = new BookLoadResult();

        EpubReader epubReader = new EpubReader();
        try {
            // A lazy read opens the archive without loading every resource up front.
            Book book = epubReader.readEpubLazy(new ZipFile(mFilePath), "utf-8");
            // EPUB 3: the nav document gives the table of contents and the page list
            book.setNavResource(getNavResource(book));
            // Runs after setNavResource so the book already carries the nav resource chosen above;
            // that resource is null when the OPF has none.
            NavDocument.read(book);
            bookLoadResult.setBook(book);
        } catch (Exception e) {
            bookLoadResult.setErrorMessage(BookLoadResult.ERROR_MESSAGE_READ_ERROR);
            bookLoadResult.setException(e);
            e.printStackTrace();
        }

        // An existing folder counts as done, so extraction happens at most once per path.
        if (!isFileExist(folderPath)) {
            try {
                unzip(context, mFilePath, folderPath);
            } catch (IOException e) {
                // Removing the partial folder makes the existence check above fail next time, so a
                // later call tries the extraction again.
                DeleteRecursive(folderPath); // delete unzipped directory on zip error
                bookLoadResult.setErrorMessage(BookLoadResult.ERROR_MESSAGE_UNZIP_ERROR);
                bookLoadResult.setException(e);
                e.printStackTrace();
            }
        }


        return bookLoadResult;
    }

    /**
     * The OPF manifest item whose properties name "nav", or null (an EPUB 2 book).
     */
    private static Resource getNavResource(Book book) throws Exception {
        // The "*" namespace matches manifest items whatever namespace prefix the OPF uses.
        NodeList items = ResourceUtil.getAsDocument(book.getOpfResource()).getElementsByTagNameNS("*", "item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            // Padding with spaces matches "nav" only as a whole space-separated token: "scripted
            // nav" becomes " scripted nav " and matches, while "navigation" does not.
            if ((" " + item.getAttribute("properties") + " ").contains(" nav "))
                return book.getResources().getByHref(item.getAttribute("href"));
        }
        return null;
    }

    /**
     * Copies the asset to filePath unless a file is already there, then loads from filePath.
     */
    public static BookLoadResult getEpubBookFromAssets(Context context, String assetsFileName, String filePath) {
        AssetManager assetManager = context.getAssets();
        try {
            InputStream inputStream = assetManager.open(assetsFileName);
            try {
                copyEpubFile(filePath, inputStream, false);
            } catch (Exception e) {
                e.printStackTrace();
                // Deletes the partly written copy so the next call does not find a file and skip
                // the copy.
                DeleteRecursive(filePath);

                BookLoadResult bookLoadResult = new BookLoadResult();
                bookLoadResult.setErrorMessage(BookLoadResult.ERROR_MESSAGE_COPY_ERROR);
                bookLoadResult.setException(e);
                return bookLoadResult;
            }
        } catch (IOException e) {
            // If the asset cannot be opened, the error is only printed and loading goes on with
            // whatever is already at filePath.
            e.printStackTrace();
        }

        return getEpubBook(context, filePath);
    }

    /**
     * Same flow as the asset loader, reading from a raw resource instead.
     */
    public static BookLoadResult getEpubBookFromRaw(Context context, int resourceId, String filePath) {
        InputStream inputStream = context.getResources().openRawResource(resourceId);
        try {
            copyEpubFile(filePath, inputStream, false);
        } catch (Exception e) {
            e.printStackTrace();
            DeleteRecursive(filePath);
            BookLoadResult bookLoadResult = new BookLoadResult();
            bookLoadResult.setErrorMessage(BookLoadResult.ERROR_MESSAGE_COPY_ERROR);
            bookLoadResult.setException(e);
            return bookLoadResult;
        }
        return getEpubBook(context, filePath);
    }

    /**
     * Streams inputStream to filePath in 2048-byte chunks. An existing file is kept unless
     * forceOverwrite is true.
     */
    public static void copyEpubFile(String filePath, InputStream inputStream, boolean forceOverwrite) throws Exception {
        File outputFile = new File(filePath);

        OutputStream outputStream = null;
        try {
            if (!outputFile.exists() || forceOverwrite) {
                outputStream = new FileOutputStream(outputFile);
                byte[] buffer = new byte[2048];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
            }
        } finally {
            try {
                // The input stream is closed in every case, including when the copy was skipped
                // because the file already existed.
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null)
                    outputStream.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true for a directory as well as for a file.
     */
    public static boolean isFileExist(String mPath) {
        File file;
        file = new File(mPath);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Extracts into destinationPath. Any .zip entries found inside are then unpacked
     * recursively after this archive is closed.
     */
    public static void unzip(Context context, String zipFilePath, String destinationPath) throws IOException {
        // Paths of nested .zip entries, collected here and unpacked only after this archive is
        // closed.
        List<String> destinationPaths = new ArrayList<>();
        File archive = new File(zipFilePath);

        File destinationPathFile = new File(destinationPath);
        // mkdir creates only the last level; the parents of individual entries are created below
        // with mkdirs.
        destinationPathFile.mkdir();
        java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(archive, java.util.zip.ZipFile.OPEN_READ);
        try {
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                String entryPath = entry.getName();
                File destFile = new File(destinationPathFile, entryPath);
                // An entry whose resolved path falls outside the destination, such as one named
                // "../x", stops extraction with a SecurityException.
                if (!destFile.getCanonicalPath()
                        .startsWith(destinationPathFile.getCanonicalPath() + File.separator)) {
                    throw new SecurityException();
                }
                // A nested archive is still written out as a file; it is recorded so that
                // "dest/res/a.zip" is later unpacked into "dest/res/a".
                if (entryPath.endsWith(".zip")) // handling zip files
                    destinationPaths.add(destFile.getAbsolutePath());

                // Created for directory entries too, because entries can appear without a separate
                // entry for their parent folder.
                destFile.getParentFile().mkdirs();
                if (!entry.isDirectory()) {
                    BufferedInputStream is =
                            new BufferedInputStream(zipFile.getInputStream(entry));
                    int currentByte;

                    // buffer for writing file
                    byte[] data = new byte[2048];

                    FileOutputStream fos = new FileOutputStream(destFile);
                    BufferedOutputStream dest = new BufferedOutputStream(fos,
                            2048);

                    // On an error the entry stream is closed with zipFile below.
                    try {
                        while ((currentByte = is.read(data, 0, 2048)) != -1) {
                            dest.write(data, 0, currentByte);
                        }
                        dest.flush();
                    } finally {
                        dest.close();
                    }
                    is.close();
                }
            }
        } finally {
            zipFile.close();
        }
        // Each nested archive is unpacked beside itself into a folder named without ".zip", and
        // its own nested archives are handled by the recursive call.
        for (String zipfilePath : destinationPaths) {
            unzip(context, zipfilePath, zipfilePath.substring(0, zipfilePath.lastIndexOf(".zip")));
        }
    }

    public static String getEpubFilename(Context context, String mFilePath) {
        String[] arr = mFilePath.split("/");
        String lastSegment = arr[arr.length - 1];
        // Drops the last five characters of the last path segment, so "/books/novel.epub" gives
        // "novel".
        return lastSegment.substring(0, lastSegment.length() - 5);
    }

    /**
     * Children are deleted first because File.delete does not remove a non-empty directory.
     */
    public static void DeleteRecursive(String path) {
        File fileOrDirectory = new File(path);
        if (fileOrDirectory.exists()) {

            if (fileOrDirectory.isDirectory())
                for (File child : fileOrDirectory.listFiles())
                    DeleteRecursive(child.getAbsolutePath());

            fileOrDirectory.delete();
        }
    }


    /**
     * Lists only the regular files directly inside folderPath, without descending into subfolders;
     * a missing folder gives an empty list.
     */
    public static List<String> getDownloadedFilesPaths(String folderPath) {
        List<String> paths = new ArrayList<>();
        File directory = new File(folderPath);

        // get all files from a directory
        if (directory.exists() && directory.isDirectory()) {
            File[] fList = directory.listFiles();
            for (int i = 0; i < fList.length; i++) {
                if (!fList[i].isDirectory())
                    paths.add(fList[i].getAbsolutePath());

            }
        }
        return paths;
    }

    /**
     * Outcome of a load: book stays null when parsing failed, and errorMessage is one of the three
     * codes below.
     */
    public static class BookLoadResult implements Serializable {
        public static final String ERROR_MESSAGE_COPY_ERROR = "copy_error";
        public static final String ERROR_MESSAGE_UNZIP_ERROR = "unzip_error";
        public static final String ERROR_MESSAGE_READ_ERROR = "read_error";
        private Book book;
        private String errorMessage;
        private Exception exception;

        public Book getBook() {
            return book;
        }

        public void setBook(Book book) {
            this.book = book;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }
    }

}
