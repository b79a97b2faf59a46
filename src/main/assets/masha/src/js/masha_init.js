/* Marks this page's stored highlights. FolioPageFragment fills this in with String.format: the hashes joined with ";", then a JSON object of their styles by hash. */
MaSha.instance.restore('%s', %s);
