/*
 * Builds the EPUB entry by entry: the mimetype, a container.xml pointing at OEBPS/content.opf, the
 * three chapters, the nav document and the package document. While it loops over chapters it fills
 * four builders (manifest items, spine refs, contents links and page-list links). These are only
 * complete after the loop, so the nav and the OPF must be written last. The absolute path it
 * returns is what the reader tests open.
 */
package com.renrinex.ibnuthaymeen.activities;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A small Arabic EPUB 3 written for the reader tests: chapters ch1..ch3 with page breaks page_1..page_5, a nav
 * document with the contents and (optionally) the page list, at <filesDir>/epub_books/<id>.epub.
 */
class ReaderTestBook {

    /**
     * The id names both the file and the dc:identifier "test-<id>"; a file already at that path is
     * overwritten.
     */
    static String write(Context context, int id, boolean withPageList) throws IOException {
        File file = new File(context.getFilesDir(), "epub_books/" + id + ".epub");
        file.getParentFile().mkdirs();
        StringBuilder items = new StringBuilder(), spine = new StringBuilder(), toc = new StringBuilder(), pages = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The mimetype is written as the first entry of the archive.
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // The page counter runs across chapters: chapters 1 and 2 get two breaks each and
            // chapter 3 one, so ch1 holds page_1 and page_2, ch2 holds page_3 and page_4, and ch3
            // holds page_5.
            for (int i = 1, page = 1; i <= 3; i++) {
                items.append("<item id=\"c").append(i).append("\" href=\"ch").append(i).append(".xhtml\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"c").append(i).append("\"/>");
                toc.append("<li><a href=\"ch").append(i).append(".xhtml\">الفصل ").append(i).append("</a></li>");
                StringBuilder body = new StringBuilder("<h1>الفصل " + i + "</h1>");
                for (int p = 0; p < (i < 3 ? 2 : 1); p++, page++) {
                    // Each break carries id page_N and title N, which the page-list link
                    // ch<i>.xhtml#page_N targets.
                    body.append("<span epub:type=\"pagebreak\" id=\"page_").append(page).append("\" title=\"").append(page).append("\"></span><p>نص الصفحة ").append(page).append("</p>");
                    pages.append("<li><a href=\"ch").append(i).append(".xhtml#page_").append(page).append("\">").append(page).append("</a></li>");
                }
                put(zip, "OEBPS/ch" + i + ".xhtml", xhtml("الفصل " + i, body.toString()));
            }
            put(zip, "OEBPS/nav.xhtml", xhtml("المحتويات", "<nav epub:type=\"toc\"><ol>" + toc + "</ol></nav>"
                    + (withPageList ? "<nav epub:type=\"page-list\"><ol>" + pages + "</ol></nav>" : "")));
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">test-" + id + "</dc:identifier><dc:title>كتاب</dc:title><dc:language>ar</dc:language></metadata>"
                    + "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>" + items + "</manifest><spine>" + spine + "</spine></package>");
        }
        return file.getAbsolutePath();
    }

    private static String xhtml(String title, String body) {
        // The epub namespace is declared so the epub:type attributes on nav and span resolve.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\" lang=\"ar\">"
                + "<head><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    /**
     * Text is written as UTF-8 bytes so the Arabic titles and body survive.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
