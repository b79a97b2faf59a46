/*
 * Wraps an epublib Book and derives navigation data from it: a map from spine href to spine index,
 * a flat list of table-of-contents entries, and, when the book has a page list, per-href lists of
 * fragment ids with character offsets that are used to give each TOC entry a printed page label.
 * Call init only after the Book and pageHrefFolderPath are set. It builds spineIndexMap first
 * because the flattening reads that map, then builds the offset maps and page labels only when
 * isPageList holds. Any exception inside init is printed and swallowed, so the maps built after
 * the failing step stay null.
 */
package com.gallelio.model;

import com.gallelio.util.EpubManipulator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class FolioBook implements Serializable {

    private Book mBook;
    private String mEpubFilePath;
    private String mEpubFolderPath;
    private String mEpubFileName;
    private String baseUrl;
    /**
     * Folder prefix for reading page files. fillCharOffset joins it to each spine href with "/".
     */
    private String pageHrefFolderPath;
    private String opfPath;
    /**
     * Keeps only the top-level entries and their direct children, in reading order; deeper levels
     * are not included.
     */
    private List<FolioTocReference> flattenTocReferences;
    /**
     * Spine href mapped to its zero-based position in the spine.
     */
    private HashMap<String, Integer> spineIndexMap;
    /**
     * Href mapped to the fragment ids of the TOC entries in that file, in list order. Each offset
     * is -1 until fillCharOffset sets it.
     */
    private HashMap<String, List<IdCharOffset>> tocCharOffsetMap;
    private HashMap<String, List<IdCharOffset>> pageBreakCharOffsetMap;

    public HashMap<String, Integer> getSpineIndexMap() {
        return spineIndexMap;
    }

    public HashMap<String, List<IdCharOffset>> getTocCharOffsetMap() {
        return tocCharOffsetMap;
    }

    public HashMap<String, List<IdCharOffset>> getPageBreakCharOffsetMap() {
        return pageBreakCharOffsetMap;
    }

    public Book getmBook() {
        return mBook;
    }

    public void setmBook(Book mBook) {
        this.mBook = mBook;
    }

    public String getmEpubFilePath() {
        return mEpubFilePath;
    }

    public void setmEpubFilePath(String mEpubFilePath) {
        this.mEpubFilePath = mEpubFilePath;
    }

    public String getmEpubFolderPath() {
        return mEpubFolderPath;
    }

    public void setmEpubFolderPath(String mEpubFolderPath) {
        this.mEpubFolderPath = mEpubFolderPath;
    }

    public String getmEpubFileName() {
        return mEpubFileName;
    }

    public void setmEpubFileName(String mEpubFileName) {
        this.mEpubFileName = mEpubFileName;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getPageHrefFolderPath() {
        return pageHrefFolderPath;
    }

    public void setPageHrefFolderPath(String pageHrefFolderPath) {
        this.pageHrefFolderPath = pageHrefFolderPath;
    }

    public String getOpfPath() {
        return opfPath;
    }

    public void setOpfPath(String opfPath) {
        this.opfPath = opfPath;
    }

    public List<FolioTocReference> getFlattenTocReferences() {
        return flattenTocReferences;
    }

    public void setFlattenTocReferences(List<FolioTocReference> flattenTocReferences) {
        this.flattenTocReferences = flattenTocReferences;
    }

    /**
     * Lowercases the language and looks for "ar" anywhere in it. A null language gives false.
     */
    public boolean isRtl(){
        return (mBook.getMetadata().getLanguage()!=null &&
                mBook.getMetadata().getLanguage().toLowerCase().contains("ar"));
    }

    /**
     * True only when the page list exists and has at least one reference.
     */
    public boolean isPageList(){
        return mBook.getPageList() != null &&
                mBook.getPageList().getTocReferences() != null &&
                !mBook.getPageList().getTocReferences().isEmpty();
    }

    public void init() {
        try {

            initSpineIndexMap();
            initFlattenTocReferences();

            if (isPageList()) {
                initCharOffsetsMap();
                fillTocPageNum();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A duplicate href keeps the index of its last occurrence, because put overwrites the earlier
     * value.
     */
    private void initSpineIndexMap(){
        spineIndexMap = new HashMap<>();

        for (int i=0; i< mBook.getSpine().getSpineReferences().size(); i++){
            spineIndexMap.put(mBook.getSpine().getSpineReferences().get(i).getResource().getHref(), i);
        }
    }

    /**
     * Each label is the spine index plus one, so an entry whose href sits at spine index 2 gets
     * "3". An entry without a resource, without an href, or with an href missing from the spine
     * gets "".
     */
    private void initFlattenTocReferences(){
        flattenTocReferences = new ArrayList<>();

        if (mBook != null && mBook.getTableOfContents() != null &&
                mBook.getTableOfContents().getTocReferences() != null) {

            List<TOCReference> topLevelTocs = mBook.getTableOfContents().getTocReferences();

            for (int i = 0; i < topLevelTocs.size(); i++) {

                String pageLabel = "";
                if (topLevelTocs.get(i).getResource() != null
                        && topLevelTocs.get(i).getResource().getHref() != null
                        && spineIndexMap.get(topLevelTocs.get(i).getResource().getHref()) != null)
                    pageLabel = "" + (spineIndexMap.get(topLevelTocs.get(i).getResource().getHref()) + 1);
                // The copy carries no children, so the flat list holds each entry exactly once.
                flattenTocReferences.add(new FolioTocReference(topLevelTocs.get(i), pageLabel));

                if (topLevelTocs.get(i).getChildren() != null && !topLevelTocs.get(i).getChildren().isEmpty()) {

                    List<TOCReference> children = topLevelTocs.get(i).getChildren();
                    for (int j = 0; j < children.size(); j++) {

                        pageLabel = "";
                        if (children.get(j).getResource() != null
                                && children.get(j).getResource().getHref() != null
                                && spineIndexMap.get(children.get(j).getResource().getHref()) != null)
                            pageLabel = "" + (spineIndexMap.get(children.get(j).getResource().getHref()) + 1);

                        flattenTocReferences.add(new FolioTocReference(children.get(j), pageLabel));

                    }
                }
            }
        }
    }

    /**
     * Groups references by href, keeping their input order. Every href gets a list, even an empty
     * one, but only entries with a non-empty fragment id are added, each with offset -1. An entry
     * that throws, for example one with a null resource, is skipped silently.
     */
    public HashMap<String, List<IdCharOffset>> initCharOffsetsMap(List<? extends TOCReference> TocReferences){

        HashMap<String, List<IdCharOffset>> charOffsetMap = new HashMap<>();

        if (TocReferences != null && !TocReferences.isEmpty()){

            for (int i=0; i< TocReferences.size(); i++) {
                try {
                    String href = TocReferences.get(i).getResource().getHref();
                    String id = TocReferences.get(i).getFragmentId();
                    String title = TocReferences.get(i).getTitle();

                    if (charOffsetMap.get(href) == null)
                        charOffsetMap.put(href, new ArrayList<IdCharOffset>());

                    if (id != null && !id.isEmpty())
                        charOffsetMap.get(href).add(new IdCharOffset(id, -1, title));

                } catch (Exception e) {
                }
            }
        }

        return charOffsetMap;
    }

    /**
     * Must run after initFlattenTocReferences, because it reads flattenTocReferences.
     * fillCharOffset then fills the offsets in place in both maps.
     */
    public void initCharOffsetsMap(){
        tocCharOffsetMap = initCharOffsetsMap(flattenTocReferences);
        pageBreakCharOffsetMap = initCharOffsetsMap(mBook.getPageList().getTocReferences());
        fillCharOffset();
    }

    /**
     * Offsets are positions in jsoup's serialized form of each page, not in the raw file. That
     * keeps page-break and TOC offsets comparable within one page.
     */
    private void fillCharOffset(){

        List<SpineReference> spineRes = mBook.getSpine().getSpineReferences();

        for (int i=0; i<spineRes.size(); i++){

            String href = spineRes.get(i).getResource().getHref();
            // Every spine page is read and parsed, even a page that has no ids in either map.
            Document doc = Jsoup.parse(EpubManipulator.readPage(pageHrefFolderPath + "/" +href));
            String docString = doc.toString();

            // Offset of each element's opening tag within the rendered page
            List<IdCharOffset> idPBCOs = pageBreakCharOffsetMap.get(href);
            if (idPBCOs != null)
                for (int j=0; j<idPBCOs.size(); j++){
                    Element element = doc.getElementById(idPBCOs.get(j).id);
                    // An id missing from the page keeps its offset of -1.
                    if (element == null)
                        continue;
                    String tag = element.toString();
                    // Takes the element's serialized text up to, but not including, the first '>',
                    // for example `<span id="p5"`. indexOf returns the first match in the page, or
                    // -1 if the text is not found.
                    String tagStart = tag.substring(0, tag.indexOf(">"));
                    int charOffset = docString.indexOf(tagStart);
                    idPBCOs.get(j).setCharOffset(charOffset);
                }

            List<IdCharOffset> idCOs = tocCharOffsetMap.get(href);
            if (idCOs != null)
            for (int j=0; j<idCOs.size(); j++){
                Element element = doc.getElementById(idCOs.get(j).id);
                if (element == null)
                    continue;
                String tag = element.toString();
                String tagStart = tag.substring(0, tag.indexOf(">"));
                int charOffset = docString.indexOf(tagStart);
                idCOs.get(j).setCharOffset(charOffset);
            }
        }
    }

    /**
     * For each TOC entry, finds its own offset by matching the fragment id, then labels the entry
     * with the page break at or before that offset. With breaks at 100 ("5"), 400 ("6") and 900
     * ("7"), an entry at 450 gets "6", one at 50 gets "5" and one at 1000 gets "7".
     */
    private void fillTocPageNum(){

        for (int i=0; i<flattenTocReferences.size(); i++){

            FolioTocReference tocRef = flattenTocReferences.get(i);
            // An entry without a resource keeps the empty label the flattening gave it.
            if (tocRef.getResource() == null)
                continue;
            String href = tocRef.getResource().getHref();
            String tocId = tocRef.getFragmentId();
            int charOffset = -1;

            List<IdCharOffset> idCOs = tocCharOffsetMap.get(href);
            if (idCOs != null && !idCOs.isEmpty()){

                for (int j=0; j<idCOs.size(); j++){

                    // A null tocId never equals a stored id, so its offset stays -1 and the entry
                    // falls into the first-break case.
                    if (idCOs.get(j).getId().equals(tocId)){
                        charOffset = idCOs.get(j).getCharOffset();
                        break;
                    }
                }
            }

            // When the href has no page breaks, the empty string replaces the spine-index label
            // set during flattening.
            String pageNum = "";

            // Pick the page break at or before the TOC entry's offset
            List<IdCharOffset> idPBCOs = pageBreakCharOffsetMap.get(href);
            if (idPBCOs!=null && !idPBCOs.isEmpty()){

                // The in-between search assumes offsets rise in list order. Below or at the first
                // break takes the first title, and at or past the last break takes the last title.
                if (charOffset <= idPBCOs.get(0).getCharOffset())
                    pageNum = idPBCOs.get(0).getTitle();
                else if (charOffset >= idPBCOs.get(idPBCOs.size() - 1).getCharOffset())
                    pageNum = idPBCOs.get(idPBCOs.size() - 1).getTitle();
                else{

                    for (int j=0; j<idPBCOs.size()-1; j++){
                        if (charOffset >= idPBCOs.get(j).getCharOffset()
                                && charOffset < idPBCOs.get(j+1).getCharOffset()){
                            pageNum = idPBCOs.get(j).getTitle();
                            break;
                        }
                    }
                }
            }

            tocRef.setPageNumber(pageNum);
        }
    }

    /**
     * Pairs a fragment id with its offset in the serialized page. For page-break entries, the
     * title is the page label that gets copied into TOC entries.
     */
    public static class IdCharOffset implements Serializable{
        private String id;
        private int charOffset;
        private String title;


        public IdCharOffset(String id, int charOffset, String title) {
            this.id = id;
            this.charOffset = charOffset;
            this.title = title;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getCharOffset() {
            return charOffset;
        }

        public void setCharOffset(int charOffset) {
            this.charOffset = charOffset;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

    }

    /**
     * A TOCReference that carries a page label string. It starts as the spine-based label and may
     * be replaced by fillTocPageNum.
     */
    public static class FolioTocReference extends TOCReference{
        private String pageNumber;

        public String getPageNumber() {
            return pageNumber;
        }

        FolioTocReference(TOCReference tocReference, String pageNumber){
            // Children are passed as null, so this copy is a single node with no subtree.
            super(tocReference.getTitle(), tocReference.getResource(), tocReference.getFragmentId(), null);
            this.pageNumber = pageNumber;
        }

        public void setPageNumber(String pageNumber) {
            this.pageNumber = pageNumber;
        }
    }

}
