/* Replacement of epublib-core 3.1's Book (the jar's own class is shadowed by this one): the members the jar's
 * classes and the app use, plus the EPUB 3 nav document and page list that 3.1 lacks. */
package nl.siegmann.epublib.domain;

import java.io.Serializable;

/**
 * Keeps a book's resources, metadata, spine, contents, guide and its package, NCX and nav files in
 * plain fields. When the guide names no cover page, the cover page is the spine's first item. A
 * cover page or image not yet among the resources by href is added to them before it is stored.
 */
public class Book implements Serializable {
    private static final long serialVersionUID = 1L;
    private Resources resources = new Resources();
    private Metadata metadata = new Metadata();
    private Spine spine = new Spine();
    private TableOfContents tableOfContents = new TableOfContents();
    private TableOfContents pageList;
    private Guide guide = new Guide();
    private Resource opfResource;
    private Resource ncxResource;
    private Resource navResource;
    private Resource coverImage;

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public Resources getResources() {
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public Spine getSpine() {
        return spine;
    }

    public void setSpine(Spine spine) {
        this.spine = spine;
    }

    public TableOfContents getTableOfContents() {
        return tableOfContents;
    }

    public void setTableOfContents(TableOfContents tableOfContents) {
        this.tableOfContents = tableOfContents;
    }

    /** The EPUB 3 page list (printed page numbers), or null when the book has none. */
    public TableOfContents getPageList() {
        return pageList;
    }

    public void setPageList(TableOfContents pageList) {
        this.pageList = pageList;
    }

    public Resource getCoverPage() {
        Resource coverPage = guide.getCoverPage();
        return coverPage != null ? coverPage : spine.getResource(0);
    }

    public void setCoverPage(Resource coverPage) {
        if (coverPage == null) return;
        if (!resources.containsByHref(coverPage.getHref())) resources.add(coverPage);
        guide.setCoverPage(coverPage);
    }

    public String getTitle() {
        return getMetadata().getFirstTitle();
    }

    public Resource getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(Resource coverImage) {
        if (coverImage == null) return;
        if (!resources.containsByHref(coverImage.getHref())) resources.add(coverImage);
        this.coverImage = coverImage;
    }

    public Guide getGuide() {
        return guide;
    }

    public Resource getOpfResource() {
        return opfResource;
    }

    public void setOpfResource(Resource opfResource) {
        this.opfResource = opfResource;
    }

    public Resource getNcxResource() {
        return ncxResource;
    }

    public void setNcxResource(Resource ncxResource) {
        this.ncxResource = ncxResource;
    }

    /** The EPUB 3 navigation document: the manifest item with properties="nav". */
    public Resource getNavResource() {
        return navResource;
    }

    public void setNavResource(Resource navResource) {
        this.navResource = navResource;
    }
}
