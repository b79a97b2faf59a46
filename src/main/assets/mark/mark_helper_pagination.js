/*
 * Search hits on a book page with mark.js: mark(base64 of the UTF-8 search regex) marks every match,
 * goToIndex(i) shows the page holding the i-th one (0-based, in text order).
 */
function mark(value) {
    var source = decodeURIComponent(escape(atob(value)));
    var marker = new Mark(document.body);
    marker.unmark({
        className: 'search_mark',
        done: function () {
            marker.markRegExp(new RegExp(source, 'g'), {className: 'search_mark', exclude: ['script', 'style']});
        }
    });
}

function goToIndex(i) {
    var hit = document.querySelectorAll('mark.search_mark')[i];
    if (hit) MaSha.instance.scrollToNode(hit);
}
