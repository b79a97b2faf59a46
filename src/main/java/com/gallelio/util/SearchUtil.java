/*
 * Searches the text of cached EPUB books for a query and returns matches in fixed-size batches
 * that can be resumed. The query becomes a regex that ignores diacritics and treats variant letter
 * forms as equal. Each spine page is read from the extracted folder and stripped to plain text,
 * with a marker left at each page break and footnotes dropped. For books with a page list, that
 * text is split into one part per printed page. A criteria object carries the start position into
 * a search, and each full batch returns a result whose indices, fed back into a new criteria,
 * continue after the last match. Setting isCanceled ends the search with null.
 */
package com.gallelio.util;

import android.content.Context;

import com.gallelio.model.FolioBook;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.siegmann.epublib.domain.SpineReference;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SearchUtil {
    /**
     * Inserted at each page-break element so the plain text can be split into printed pages.
     */
    private static String PAGE_BREAK_SPLIT_TEXT = "##pagebreak##";

    /**
     * Strips the diacritic marks named below and folds the variant letter forms named below into
     * one base letter each, so differently marked spellings compare equal.
     */
    public static String normalizeSearchText(String text) {
        String tashkeel = "\u0651";//saddeh
        text = text.replace(tashkeel, "");
        tashkeel = "\u0652";//bedoon harekeh
        text = text.replace(tashkeel, "");
        tashkeel = "\u064D";//shedeh kasr
        text = text.replace(tashkeel, "");
        tashkeel = "\u0650";//kasreh
        text = text.replace(tashkeel, "");
        tashkeel = "\u064C";//shedeh zamm
        text = text.replace(tashkeel, "");
        tashkeel = "\u064F";//zammeh
        text = text.replace(tashkeel, "");
        tashkeel = "\u064B";//shedeh nasb
        text = text.replace(tashkeel, "");
        tashkeel = "\u064E";//fathe
        text = text.replace(tashkeel, "");

        // These patterns contain no regex metacharacters, so replaceAll acts here as a literal
        // replace.
        text = text.replaceAll("\u0623","\u0627");
        text = text.replaceAll("\u0622","\u0627");
        text = text.replaceAll("\u0625","\u0627");
        text = text.replaceAll("\u0626\u0621","\u0621");
        text = text.replaceAll("\u0624","\u0621");
        text = text.replaceAll("\u0649","\u064a");
        text = text.replaceAll("\u0629","\u0647");
        text = text.replaceAll("\u0640","");

        return text;
    }

    /**
     * Turns a plain query into a regex. Each character is escaped if needed and followed by an
     * optional run of diacritics. Each letter in the groups named below is then widened into a
     * class of its variants, so a query without diacritics still matches marked text.
     */
    public static String deNormalizeSearchText(String text) {
        String aroundWordRegex = "[\u064e\u064b\u064f\u064c\u0650\u064d\u0652\u0651]*";// (fath) (shedeh fath) (zamm) (shedeh zamm) (kasre) (shedeh kasre) (bedoon harekeh) (shadeh)

        char[] charArray = text.toCharArray();
        String newText = "";
        for (int i = 0; i < charArray.length; i++) {
            String character = charArray[i] + "";
            // Regex metacharacters get a backslash, so "a.b" yields "a", then "\.", then "b", each
            // followed by the optional-diacritics class.
            newText += character.replaceAll("[{}()\\[\\].+*?^$\\\\|]", "\\\\$0") + aroundWordRegex;
        }

        String matches = "[\u0623\u0622\u0625\u0627]";//alef
        // The diacritics class added above holds none of these letters, so only the query's own
        // characters are widened.
        newText = Pattern.compile(matches).matcher(newText).replaceAll("[\u0623\u0622\u0625\u0627]");

        matches = "[\u0626\u0621\u0624\u0621]";//hamze
        newText = Pattern.compile(matches).matcher(newText).replaceAll("[\u0626\u0621\u0624\u0621]");

        matches = "[\u0649\u064a]";//ye
        newText = Pattern.compile(matches).matcher(newText).replaceAll("[\u0649\u064a]");

        matches = "[\u0629\u0647]";//he
        newText = Pattern.compile(matches).matcher(newText).replaceAll("[\u0629\u0647]");

        return newText;
    }

    /**
     * Converts page HTML to plain text for searching: page breaks keep a marker, while footnotes
     * and the title are removed so their text never produces matches.
     */
    public static String removeHtmlTag(String text) {
        Document document = Jsoup.parse(text);

        Elements pagebreaks = document.getElementsByAttributeValue("epub:type", "pagebreak");
        for (int i = 0; i < pagebreaks.size(); i++) {//add pagebreak text to the end of textElement to the break page in texts
            Element pageBreak = pagebreaks.get(i);
            // The marker becomes part of the plain text right where the break sits, which is what
            // later splitting relies on.
            pageBreak.appendText(PAGE_BREAK_SPLIT_TEXT);
        }

        Elements footNotes = document.getElementsByAttributeValue("epub:type", "footnote");
        for (int i = 0; i < footNotes.size(); i++) {//remove footnotes
            Element footNote = footNotes.get(i);
            footNote.remove();
        }

        Elements titleTags = document.select("title");
        titleTags.remove();

        // Only body text is kept, with jsoup's whitespace normalization applied.
        return document.body().text();
    }

    /**
     * Walks books, then spine pages, then page-break parts, then matches, starting at the
     * positions in criteria. After the first book, page and part, the inner positions restart from
     * zero. Returns after pageSize matches with the position to resume from, returns a finished
     * result when all books are done, and returns null on cancel.
     */
    public static PaginationSearchResult searchInBooksWithPagination(PaginationSearchCriteria criteria, Context context) {
        String text = "";
        String htmlText = "";
        int previewSize = criteria.previewSize;
        int pageSize = criteria.pageSize;
        int index = criteria.bookStartIndex;
        int spineIndex = criteria.pageStartIndex;
        int indexInPage = criteria.matchIndexInPage;
        int pageBreakIndex = criteria.pageBreakIndex;
        int textFindIndex = criteria.textStartIndex;
        String searchText = criteria.searchText;

        // collect matches until a page of results is full
        List<PreviewSearchBookItem> previewSearchBookItems = new ArrayList<>();
        // Regex built once and used for every book and page.
        searchText = deNormalizeSearchText(searchText);
        Pattern p = Pattern.compile(searchText);

        for(; index<criteria.booksPaths.size(); index++){
            // The flag is checked at every loop level and cleared before returning, so the same
            // criteria can be reused for a new search.
            if (criteria.isCanceled) {
                criteria.isCanceled = false;
                return null;
            }

            String bookPath = criteria.booksPaths.get(index);
            BookSummary bookSummary = null;

            if (criteria.bookSummaries != null) {
                bookSummary = criteria.bookSummaries.get(bookPath);
            }

            // Books without a cache entry are skipped without producing results.
            FolioBook bookCache = AppUtil.getBookCache(context, bookPath);
            if (bookCache == null)
                continue;

            List<SpineReference> spineReferences = bookCache.getmBook().getSpine().getSpineReferences();
            String pagesPath = bookCache.getPageHrefFolderPath();
            for(; spineIndex < spineReferences.size(); spineIndex++) {
                if (criteria.isCanceled) {
                    criteria.isCanceled = false;
                    return null;
                }

                String pageHref = spineReferences.get(spineIndex).getResource().getHref();
                String pagePath = pagesPath + "/" + pageHref;

                // Page files are read from the extracted folder under the path the cache records.
                htmlText = EpubManipulator.readPage(pagePath);
                text = SearchUtil.removeHtmlTag(htmlText);

                String[] splitedText = new String[0];
                // Without a page list the whole spine page is one part, so the page-break index
                // can only be 0.
                if (bookCache.isPageList()) {
                    splitedText = text.split(PAGE_BREAK_SPLIT_TEXT);
                } else {
                    splitedText = new String[]{text};
                }
                //now find matches
                for (; pageBreakIndex < splitedText.length; pageBreakIndex++) {//pageBreaks are separated by protected string and are splited by it
                    if (criteria.isCanceled) {
                        criteria.isCanceled = false;
                        return null;
                    }
                    text = splitedText[pageBreakIndex];
                    // textFindIndex is an offset into the current part. A value outside 0 < index
                    // < length skips the whole part. partStart keeps it, so matches found in the
                    // cut text are offset back into the whole part.
                    int partStart = textFindIndex;
                    if (textFindIndex != 0) {
                        if (textFindIndex > 0 && textFindIndex < text.length()) {
                            text = text.substring(textFindIndex, text.length());
                        } else {
                            // resume position lies outside this part, skip it
                            textFindIndex = 0;
                            continue;
                        }
                        textFindIndex = 0;
                    }

                    Matcher m = p.matcher(text);
                    while (m.find()) {
                        if (criteria.isCanceled) {
                            criteria.isCanceled = false;
                            return null;
                        }

                        int startIndex = m.start();
                        int endIndex = m.end();
                        int matchLength = endIndex - startIndex;

                        int startTextIndex = Math.max(startIndex - previewSize, 0);
                        int endTextIndex = Math.min(endIndex + previewSize, text.length());
                        String previewText = text.substring(startTextIndex, endTextIndex);

                        // Match offset inside previewText, e.g. a match at 150 with previewSize
                        // 100 gives a preview from 50 and startMatch 100.
                        int startMatch = startIndex - startTextIndex;

                        String pageNum = "";
                        if (bookCache.isPageList()) {
                            // Part i after the first follows break entry i-1; text before the
                            // first break is given entry 0's title. If the lookup fails, the page
                            // number stays empty.
                            int breakEntryIndex = pageBreakIndex - 1;
                            if (breakEntryIndex < 0) {
                                breakEntryIndex = 0;
                            }
                            try {
                                pageNum = bookCache.getPageBreakCharOffsetMap().get(pageHref).get(breakEntryIndex).getTitle();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // Books without a page list report the 1-based spine position as the
                            // page number.
                            pageNum = (spineIndex + 1) + "";
                        }

                        PreviewSearchBookItem item = new PreviewSearchBookItem(previewText, searchText, startMatch, matchLength, pageNum, indexInPage, pageHref, pagesPath, bookPath, bookSummary);
                        previewSearchBookItems.add(item);

                        // The resume state carries the next match's index and the offset in the
                        // whole part just after this match.
                        if(previewSearchBookItems.size() >= pageSize){
                            // The returned match index is one past this match, so on resume
                            // numbering continues where this batch stopped.
                            return new PaginationSearchResult(previewSearchBookItems, false, index, spineIndex, indexInPage + 1, pageBreakIndex, partStart + endIndex);
                        }
                        indexInPage++;
                    }
                }
                // The match counter runs across all parts of one spine page and restarts only at
                // the next spine page.
                indexInPage = 0;
                pageBreakIndex = 0;
            }
            spineIndex = 0;
        }

        // The finished result leaves every resume index at 0.
        return new PaginationSearchResult(previewSearchBookItems, true);
    }

    /**
     * Start position and options for one batch; a fresh search passes zeros, and a continuation
     * copies the indices from the previous PaginationSearchResult.
     */
    public static class PaginationSearchCriteria implements Serializable {
        public int pageSize = 20;
        public int previewSize = 100;
        public List<String> booksPaths;
        public String searchText;
        /**
         * Optional per-book data keyed by book path and attached to that book's items; may be
         * null.
         */
        HashMap<String, ? extends BookSummary> bookSummaries;
        public int bookStartIndex;
        public int pageStartIndex;
        public int matchIndexInPage;
        public int pageBreakIndex;
        public int textStartIndex;
        /**
         * Polled by the running search, which resets it to false once it stops.
         */
        public boolean isCanceled = false;

        public PaginationSearchCriteria(List<String> booksPaths, HashMap<String, ? extends BookSummary> bookSummaries, String searchText, int bookStartIndex, int pageStartIndex, int matchIndexInPage, int pageBreakIndex, int textStartIndex) {
            this.booksPaths = booksPaths;
            this.searchText = searchText;
            this.bookStartIndex = bookStartIndex;
            this.pageStartIndex = pageStartIndex;
            this.matchIndexInPage = matchIndexInPage;
            this.pageBreakIndex = pageBreakIndex;
            this.textStartIndex = textStartIndex;
            this.bookSummaries = bookSummaries;
        }
    }

    /**
     * One match: surrounding text, the regex that found it, and where it sits in the book so the
     * reader can navigate to it.
     */
    public static class PreviewSearchBookItem implements Serializable{
        public String previewText;
        public String searchRegex;
        /**
         * Start of the match within previewText, not within the page.
         */
        public int startMatch;
        public int length;
        public String pageNum;
        public int indexInPage;
        public String pageHref;
        public String pagesPath;
        public String bookPath;
        public BookSummary bookSummary;

        public PreviewSearchBookItem(String previewText, String searchRegex, int startMatch, int length, String pageNum, int indexInPage, String pageHref, String pagesPath, String bookPath, BookSummary bookSummary) {
            this.previewText = previewText;
            this.searchRegex = searchRegex;
            this.startMatch = startMatch;
            this.length = length;
            this.pageNum = pageNum;
            this.indexInPage = indexInPage;
            this.pageHref = pageHref;
            this.pagesPath = pagesPath;
            this.bookPath = bookPath;
            this.bookSummary = bookSummary;
        }
    }

    /**
     * One batch of matches; when isSearchFinished is false, the index fields give the position
     * where the next batch should start.
     */
    public static class PaginationSearchResult implements Serializable {
        public List<PreviewSearchBookItem> previewSearchBookItems;
        public boolean isSearchFinished;
        public int bookStartIndex;
        public int pageStartIndex;
        public int matchIndexInPage;
        public int pageBreakIndex;
        public int textStartIndex;


        public PaginationSearchResult(List<PreviewSearchBookItem> previewSearchBookItems, boolean isSearchFinished) {
            this.previewSearchBookItems = previewSearchBookItems;
            this.isSearchFinished = isSearchFinished;
        }

        public PaginationSearchResult(List<PreviewSearchBookItem> previewSearchBookItems, boolean isSearchFinished, int bookStartIndex, int pageStartIndex, int matchIndexInPage, int pageBreakIndex, int textStartIndex) {
            this.previewSearchBookItems = previewSearchBookItems;
            this.isSearchFinished = isSearchFinished;
            this.bookStartIndex = bookStartIndex;
            this.pageStartIndex = pageStartIndex;
            this.matchIndexInPage = matchIndexInPage;
            this.pageBreakIndex = pageBreakIndex;
            this.textStartIndex = textStartIndex;
        }
    }

    /**
     * Empty base type; callers subclass it to attach their own per-book data to search items.
     */
    public static abstract class BookSummary implements Serializable{
    }
}
