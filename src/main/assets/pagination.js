/*
 * Pages a book chapter for PaginationWebView. In horizontal mode the chapter flows in columns one screen
 * wide (Style.css, html.paginated) and a page is shown by scrolling to its column; a right-to-left book's
 * columns run from right to left. The script reports to Java through the PaginationBridge interface:
 * onPaginationReady(pageCount), onPageChanged(page, pageCount), onPageBreak(id of the page break in view)
 * and onTap() for a single tap outside links and selections; and to the page's Highlight interface the text
 * in view (setCurrentPageContent, a bookmark's text).
 */
var Pagination = (function () {
    var horizontal = false, rtl = false, page = 0, count = 1;

    function measure() {
        count = horizontal ? Math.max(1, Math.round(document.documentElement.scrollWidth / window.innerWidth)) : 1;
        page = Math.min(page, count - 1);
    }

    // the page (column) that holds document position x
    function pageOf(x) {
        var p = Math.floor(x / window.innerWidth);
        return rtl ? -p : p;
    }

    // the text from the screen's first line to its last
    function visibleText() {
        var w = window.innerWidth, h = window.innerHeight;
        var from = document.caretRangeFromPoint(rtl ? w - 21 : 21, 17), to = document.caretRangeFromPoint(rtl ? 21 : w - 21, h - 17);
        if (!from || !to) return '';
        var range = document.createRange();
        range.setStart(from.startContainer, from.startOffset);
        range.setEnd(to.startContainer, to.startOffset);
        return range.toString().replace(/\s+/g, ' ').trim();
    }

    // reports the text in view, and the last page break on or before the page shown (horizontal) or above
    // the screen's bottom (vertical)
    function reportPageBreak() {
        Highlight.setCurrentPageContent(visibleText());
        var breaks = document.querySelectorAll('[epub\\:type~="pagebreak"], [role="doc-pagebreak"]');
        var id = null;
        for (var i = 0; i < breaks.length; i++) {
            var rect = breaks[i].getBoundingClientRect();
            var shown = horizontal ? pageOf(rect.left + window.scrollX) <= page : rect.top < window.innerHeight;
            if (shown && breaks[i].id) id = breaks[i].id;
        }
        if (id) PaginationBridge.onPageBreak(id);
    }

    function goToPage(p) {
        page = Math.max(0, Math.min(p, count - 1));
        if (horizontal) window.scrollTo((rtl ? -page : page) * window.innerWidth, 0);
        PaginationBridge.onPageChanged(page, count);
        reportPageBreak();
    }

    function refresh() {
        measure();
        goToPage(page);
        PaginationBridge.onPaginationReady(count);
    }

    function setup(isHorizontal, isRtl) {
        horizontal = isHorizontal;
        rtl = isRtl;
        if (rtl) document.documentElement.dir = 'rtl';
        if (horizontal) document.documentElement.classList.add('paginated');
        document.addEventListener('click', function (e) {
            if (e.target.closest && e.target.closest('a')) return;
            if (String(window.getSelection())) return;
            PaginationBridge.onTap();
        });
        // the page count is known once the fonts are in
        document.fonts.ready.then(function () {
            measure();
            PaginationBridge.onPaginationReady(count);
        });
    }

    return {setup: setup, goToPage: goToPage, refresh: refresh, reportPageBreak: reportPageBreak};
})();
