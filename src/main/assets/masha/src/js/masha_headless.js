/*
 * Highlights and links of a book page, talking to the Java "Highlight" interface of FolioPageFragment.
 * A highlight is keyed by its hash "start-end": character offsets of the selection in the text of the body
 * (script and style text left out), so it survives the page being split into marks again on the next load.
 * Its text is wrapped in spans of class "masha_marked", a class naming the highlight (hl_N, handed to Java on
 * a tap) and the style classes (highlight_color_..., folio_note).
 */
var MaSha = {};

MaSha.instance = (function () {
    var api = {}, count = 0, lastRange = null, lastReported = '', timer = null;

    function eachText(fn) {
        var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, {
            acceptNode: function (n) {
                return n.parentNode.closest('script,style') ? NodeFilter.FILTER_REJECT : NodeFilter.FILTER_ACCEPT;
            }
        });
        for (var n = walker.nextNode(); n; n = walker.nextNode()) {
            if (fn(n) === false) return;
        }
    }

    // character offset of the boundary point (container, offset) in the body text
    function offsetOf(container, offset) {
        var before = document.createRange(), total = 0;
        before.setStart(document.body, 0);
        before.setEnd(container, offset);
        eachText(function (n) {
            if (n === container) {
                total += offset;
                return false;
            }
            if (before.comparePoint(n, 0) > 0) return false;
            total += n.length;
        });
        return total;
    }

    function rangeOf(hash) {
        var parts = hash.split('-'), start = +parts[0], end = +parts[1], pos = 0, range = document.createRange(), found = 0;
        eachText(function (n) {
            if (!found && start < pos + n.length) {
                range.setStart(n, start - pos);
                found = 1;
            }
            if (found && end <= pos + n.length) {
                range.setEnd(n, end - pos);
                found = 2;
                return false;
            }
            pos += n.length;
        });
        return found === 2 ? range : null;
    }

    function wrap(range, hash, style) {
        var name = 'hl_' + (++count), nodes = [];
        eachText(function (n) {
            if (range.intersectsNode(n)) nodes.push(n);
        });
        nodes.forEach(function (n) {
            var from = n === range.startContainer ? range.startOffset : 0;
            var to = n === range.endContainer ? range.endOffset : n.length;
            if (from >= to || !n.data.substring(from, to).trim()) return;
            if (to < n.length) n.splitText(to);
            if (from > 0) n = n.splitText(from);
            var span = document.createElement('span');
            span.className = 'masha_marked ' + name + ' ' + style;
            span.setAttribute('data-hash', hash);
            n.parentNode.insertBefore(span, n);
            span.appendChild(n);
        });
        return name;
    }

    // the spans of a highlight, by its class name (hl_N) or its hash
    function marks(key) {
        return Array.prototype.filter.call(document.querySelectorAll('span.masha_marked'), function (s) {
            return s.classList.contains(key) || s.getAttribute('data-hash') === key;
        });
    }

    function unwrap(spans) {
        spans.forEach(function (s) {
            while (s.firstChild) s.parentNode.insertBefore(s.firstChild, s);
            s.parentNode.removeChild(s);
        });
    }

    function selectedRange() {
        var sel = window.getSelection();
        if (sel.rangeCount && !sel.isCollapsed && document.body.contains(sel.getRangeAt(0).commonAncestorContainer))
            return sel.getRangeAt(0);
        return null;
    }

    api.scrollToNode = function (node) {
        var rect = node.getBoundingClientRect();
        var x = document.documentElement.scrollWidth > window.innerWidth ? rect.left + window.scrollX : 0;
        Highlight.scrollTo(Math.round(x), Math.round(rect.top + window.scrollY));
    };

    api.markerClick = function (style) {
        var range = selectedRange() || lastRange;
        if (!range) return '';
        var hash = offsetOf(range.startContainer, range.startOffset) + '-' + offsetOf(range.endContainer, range.endOffset);
        var text = range.toString();
        wrap(range, hash, style);
        window.getSelection().removeAllRanges();
        lastRange = null;
        lastReported = '';
        Highlight.addHighlight(JSON.stringify({hash: hash, text: text, style: style}));
        return hash;
    };

    api.replaceHighlight = function (key, style) {
        var spans = marks(key);
        spans.forEach(function (s) {
            var name = Array.prototype.filter.call(s.classList, function (c) { return /^hl_/.test(c); })[0];
            s.className = 'masha_marked ' + name + ' ' + style;
        });
        if (spans.length) Highlight.updateStyleForHash(spans[0].getAttribute('data-hash'), style);
    };

    api.deleteSelection = function (key) {
        var spans = marks(key);
        if (!spans.length) return;
        var hash = spans[0].getAttribute('data-hash');
        unwrap(spans);
        Highlight.deleteHash(hash);
    };

    // the row is gone already (deleted from the list): only the marks go
    api.deleteSelectionWithHash = function (hash) {
        unwrap(marks(hash));
    };

    // joins the text nodes the removed marks left split
    api.updateHash = function () {
        document.body.normalize();
    };

    api.scrollToHash = function (hash) {
        var spans = marks(hash);
        if (spans.length) api.scrollToNode(spans[0]);
    };

    api.scrollToFragment = function (id) {
        var node = document.getElementById(id);
        if (node) api.scrollToNode(node);
    };

    // marks the page's stored highlights: hashes "h1;h2;", styles {"h1": "highlight_color_..."}
    api.restore = function (hashes, styles) {
        var run = function () {
            hashes.split(';').forEach(function (hash) {
                var range = hash ? rangeOf(hash) : null;
                if (range) wrap(range, hash, styles[hash] || '');
            });
        };
        if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', run);
        else run();
    };

    // a finished selection opens the menu; its rect is "left,top,width,height" in CSS px of the window
    document.addEventListener('selectionchange', function () {
        clearTimeout(timer);
        timer = setTimeout(function () {
            var range = selectedRange();
            if (!range) return;
            var rect = range.getBoundingClientRect();
            var report = [rect.left, rect.top, rect.width, rect.height].map(Math.round).join(',');
            if (report === lastReported) return;
            lastReported = report;
            lastRange = range.cloneRange();
            Highlight.setSelectedText(range.toString());
            Highlight.showSelectionMenu(report);
        }, 300);
    });

    // links go to Java ("#id" as written, others as absolute URLs); a tap on a highlight opens its menu
    window.addEventListener('click', function (e) {
        var link = e.target.closest ? e.target.closest('a[href]') : null;
        var span = e.target.closest ? e.target.closest('span.masha_marked') : null;
        if (link) {
            var href = link.getAttribute('href');
            Highlight.onLinkClick(href.charAt(0) === '#' ? href : link.href);
        } else if (span && !selectedRange()) {
            var name = Array.prototype.filter.call(span.classList, function (c) { return /^hl_/.test(c); })[0];
            Highlight.openQuickActionForDelete(span.getAttribute('data-hash'), name, e.clientX, span.getBoundingClientRect().top);
        } else {
            return;
        }
        e.preventDefault();
        e.stopPropagation();
    }, true);

    return api;
})();

// the page's style sheets as head markup, for the footnote popup
function getStyleSheets() {
    return Array.prototype.map.call(document.querySelectorAll('link[rel~=stylesheet], style'), function (s) {
        return s.tagName.toLowerCase() === 'style' ? s.outerHTML : '<link rel="stylesheet" type="text/css" href="' + s.href + '"/>';
    }).join('');
}
