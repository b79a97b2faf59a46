/*
 * Search hits on a book page with mark.js: mark(base64 of the UTF-8 search regex) marks every match,
 * goToIndex(i) shows the page holding the i-th one (0-based, in text order). The matches are found in the
 * body text as a whole, so a match that runs across a highlight or other tags is one hit. Footnotes are left
 * out, as SearchUtil.removeHtmlTag leaves them out of the hits it lists.
 */
var FOOTNOTE = '[epub\\:type="footnote"]';

function mark(value) {
    var regex = new RegExp(decodeURIComponent(escape(atob(value))), 'g'), text = '', ranges = [], match;
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, {
        acceptNode: function (n) {
            return n.parentNode.closest('script,style,' + FOOTNOTE) ? NodeFilter.FILTER_REJECT : NodeFilter.FILTER_ACCEPT;
        }
    });
    for (var n = walker.nextNode(); n; n = walker.nextNode()) text += n.data;
    while ((match = regex.exec(text)) && match[0]) ranges.push({start: match.index, length: match[0].length, index: ranges.length});
    var marker = new Mark(document.body);
    marker.unmark({
        className: 'search_mark',
        done: function () {
            marker.markRanges(ranges, {
                className: 'search_mark',
                exclude: [FOOTNOTE, FOOTNOTE + ' *'],
                each: function (element, range) {
                    element.setAttribute('data-index', range.index);
                }
            });
        }
    });
}

function goToIndex(i) {
    var hit = document.querySelector('mark.search_mark[data-index="' + i + '"]');
    if (hit) MaSha.instance.scrollToNode(hit);
}
