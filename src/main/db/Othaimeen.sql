-- The catalogue database that AssetDBHandler (SQLiteAssetHelper) copies from assets/databases/Othaimeen.db.
-- build/aapt.sh makes that file from this script with sqlite3 on every build.
-- book_card.image already holds each card's cover id (its first book's id), so
-- AssetDBHandler.updateBookCardImages has nothing to add.

CREATE TABLE category (id INTEGER PRIMARY KEY, title TEXT);
CREATE TABLE book_card (card_id INTEGER PRIMARY KEY, book_title TEXT, category TEXT, category_id INTEGER,
    author TEXT, authordeath TEXT, date_published TEXT, edition_number TEXT, volume_count TEXT, page_count TEXT,
    brief TEXT, Include INTEGER, ISBN TEXT, depositNo TEXT, image INTEGER, Price REAL, Sort INTEGER);
CREATE TABLE book (id INTEGER PRIMARY KEY, name TEXT, category_id INTEGER, Sort INTEGER, book_card_id INTEGER,
    Price REAL, page_count TEXT);
CREATE TABLE filter (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE filter_value (filter_value_id INTEGER PRIMARY KEY, filter_id INTEGER, value TEXT);
CREATE TABLE book_filter_value (filter_value_id INTEGER, book_card_id INTEGER);
CREATE TABLE Sora (Id INTEGER PRIMARY KEY, Name_ar TEXT, AyatCount INTEGER);
CREATE TABLE Quran (ID INTEGER PRIMARY KEY, SoraNum INTEGER, AyaNum INTEGER, AyaDiac TEXT, SearchText TEXT,
    SoraName_ar TEXT);
CREATE TABLE book_aya (book_id INTEGER, aya_id INTEGER, page_number TEXT, page_break_id TEXT);

INSERT INTO category VALUES (1, 'العقيدة'), (2, 'الفقه'), (3, 'التفسير'), (4, 'الحديث');

-- Include 1: the card opens when tapped; Include 0: shown, not yet available.
INSERT INTO book_card VALUES
    (1, 'شرح ثلاثة الأصول', 'العقيدة', 1, 'محمد بن صالح العثيمين', '1421هـ', '1438هـ', 'الرابعة', '1', '160',
     'شرح مختصر لرسالة ثلاثة الأصول في معرفة العبد ربه ودينه ونبيه.', 1, '978 603 0000 01 1', '1438/0001', 1, 5.0, 1),
    (2, 'القول المفيد على كتاب التوحيد', 'العقيدة', 1, 'محمد بن صالح العثيمين', '1421هـ', '1437هـ', 'الثانية', '3', '720',
     'شرح كتاب التوحيد بابا بابا في ثلاثة مجلدات.', 1, '978 603 0000 02 8', '1437/0002', 2, 10.0, 2),
    (3, 'الشرح الممتع على زاد المستقنع', 'الفقه', 2, 'محمد بن صالح العثيمين', '1421هـ', '1436هـ', 'الأولى', '1', '480',
     'شرح كتاب الطهارة من زاد المستقنع.', 1, '978 603 0000 03 5', '1436/0003', 5, 7.5, 3),
    (4, 'تفسير جزء عم', 'التفسير', 3, 'محمد بن صالح العثيمين', '1421هـ', '1435هـ', 'الثالثة', '1', '320',
     'تفسير سور الجزء الثلاثين من القرآن.', 1, '978 603 0000 04 2', '1435/0004', 6, 3.0, 4),
    (5, 'أصول في التفسير', 'التفسير', 3, 'محمد بن صالح العثيمين', '1421هـ', '1434هـ', 'الأولى', '1', '96',
     'رسالة في قواعد التفسير.', 0, '978 603 0000 05 9', '1434/0005', 7, 2.0, 5),
    (6, 'شرح الأربعين النووية', 'الحديث', 4, 'محمد بن صالح العثيمين', '1421هـ', '1439هـ', 'الثانية', '1', '400',
     'شرح الأحاديث الأربعين التي جمعها النووي.', 1, '978 603 0000 06 6', '1439/0006', 8, 6.0, 6);

-- Every book has a sample EPUB on the download server stand-in.
INSERT INTO book VALUES
    (1, 'شرح ثلاثة الأصول', 1, 1, 1, 5.0, '160'),
    (2, 'القول المفيد على كتاب التوحيد - المجلد الأول', 1, 2, 2, 4.0, '240'),
    (3, 'القول المفيد على كتاب التوحيد - المجلد الثاني', 1, 3, 2, 4.0, '240'),
    (4, 'القول المفيد على كتاب التوحيد - المجلد الثالث', 1, 4, 2, 4.0, '240'),
    (5, 'الشرح الممتع على زاد المستقنع', 2, 5, 3, 7.5, '480'),
    (6, 'تفسير جزء عم', 3, 6, 4, 3.0, '320'),
    (7, 'أصول في التفسير', 3, 7, 5, 2.0, '96'),
    (8, 'شرح الأربعين النووية', 4, 8, 6, 6.0, '400');

-- Filter ids as SearchView names them: 1 method, 2 date, 3 topic, 4 athar, 6 fame, 7 length.
INSERT INTO filter VALUES (1, 'طريقة التأليف'), (2, 'زمن التأليف'), (3, 'الموضوع'), (4, 'الآثار'), (6, 'الشهرة'),
    (7, 'الحجم');
INSERT INTO filter_value VALUES
    (1, 1, 'شرح'), (2, 1, 'تأليف'),
    (3, 2, 'قبل 1400هـ'), (4, 2, 'بعد 1400هـ'),
    (5, 3, 'العقيدة'), (6, 3, 'الفقه'), (7, 3, 'التفسير'), (8, 3, 'الحديث'),
    (9, 4, 'فيه آثار'), (10, 4, 'بلا آثار'),
    (11, 6, 'مشهور'), (12, 6, 'أقل شهرة'),
    (13, 7, 'قصير'), (14, 7, 'متوسط'), (15, 7, 'طويل');
INSERT INTO book_filter_value VALUES
    (1, 1), (4, 1), (5, 1), (10, 1), (11, 1), (13, 1),
    (1, 2), (4, 2), (5, 2), (9, 2), (11, 2), (15, 2),
    (1, 3), (4, 3), (6, 3), (9, 3), (11, 3), (15, 3),
    (2, 4), (3, 4), (7, 4), (10, 4), (12, 4), (14, 4),
    (2, 5), (3, 5), (7, 5), (10, 5), (11, 5), (13, 5),
    (1, 6), (4, 6), (8, 6), (9, 6), (11, 6), (14, 6);

INSERT INTO Sora VALUES
    (1, 'الفاتحة', 7), (2, 'البقرة', 286), (3, 'آل عمران', 200), (4, 'النساء', 176),
    (5, 'المائدة', 120), (6, 'الأنعام', 165), (7, 'الأعراف', 206), (8, 'الأنفال', 75),
    (9, 'التوبة', 129), (10, 'يونس', 109), (11, 'هود', 123), (12, 'يوسف', 111),
    (13, 'الرعد', 43), (14, 'إبراهيم', 52), (15, 'الحجر', 99), (16, 'النحل', 128),
    (17, 'الإسراء', 111), (18, 'الكهف', 110), (19, 'مريم', 98), (20, 'طه', 135),
    (21, 'الأنبياء', 112), (22, 'الحج', 78), (23, 'المؤمنون', 118), (24, 'النور', 64),
    (25, 'الفرقان', 77), (26, 'الشعراء', 227), (27, 'النمل', 93), (28, 'القصص', 88),
    (29, 'العنكبوت', 69), (30, 'الروم', 60), (31, 'لقمان', 34), (32, 'السجدة', 30),
    (33, 'الأحزاب', 73), (34, 'سبأ', 54), (35, 'فاطر', 45), (36, 'يس', 83),
    (37, 'الصافات', 182), (38, 'ص', 88), (39, 'الزمر', 75), (40, 'غافر', 85),
    (41, 'فصلت', 54), (42, 'الشورى', 53), (43, 'الزخرف', 89), (44, 'الدخان', 59),
    (45, 'الجاثية', 37), (46, 'الأحقاف', 35), (47, 'محمد', 38), (48, 'الفتح', 29),
    (49, 'الحجرات', 18), (50, 'ق', 45), (51, 'الذاريات', 60), (52, 'الطور', 49),
    (53, 'النجم', 62), (54, 'القمر', 55), (55, 'الرحمن', 78), (56, 'الواقعة', 96),
    (57, 'الحديد', 29), (58, 'المجادلة', 22), (59, 'الحشر', 24), (60, 'الممتحنة', 13),
    (61, 'الصف', 14), (62, 'الجمعة', 11), (63, 'المنافقون', 11), (64, 'التغابن', 18),
    (65, 'الطلاق', 12), (66, 'التحريم', 12), (67, 'الملك', 30), (68, 'القلم', 52),
    (69, 'الحاقة', 52), (70, 'المعارج', 44), (71, 'نوح', 28), (72, 'الجن', 28),
    (73, 'المزمل', 20), (74, 'المدثر', 56), (75, 'القيامة', 40), (76, 'الإنسان', 31),
    (77, 'المرسلات', 50), (78, 'النبأ', 40), (79, 'النازعات', 46), (80, 'عبس', 42),
    (81, 'التكوير', 29), (82, 'الانفطار', 19), (83, 'المطففين', 36), (84, 'الانشقاق', 25),
    (85, 'البروج', 22), (86, 'الطارق', 17), (87, 'الأعلى', 19), (88, 'الغاشية', 26),
    (89, 'الفجر', 30), (90, 'البلد', 20), (91, 'الشمس', 15), (92, 'الليل', 21),
    (93, 'الضحى', 11), (94, 'الشرح', 8), (95, 'التين', 8), (96, 'العلق', 19),
    (97, 'القدر', 5), (98, 'البينة', 8), (99, 'الزلزلة', 8), (100, 'العاديات', 11),
    (101, 'القارعة', 11), (102, 'التكاثر', 8), (103, 'العصر', 3), (104, 'الهمزة', 9),
    (105, 'الفيل', 5), (106, 'قريش', 4), (107, 'الماعون', 7), (108, 'الكوثر', 3),
    (109, 'الكافرون', 6), (110, 'النصر', 3), (111, 'المسد', 5), (112, 'الإخلاص', 4),
    (113, 'الفلق', 5), (114, 'الناس', 6);

-- The ayas of a few short suras. ID is the aya's number in the whole Quran.
CREATE TEMP TABLE aya_text (SoraNum INTEGER, AyaNum INTEGER, AyaDiac TEXT);
INSERT INTO aya_text VALUES
    (1, 1, 'بِسْمِ اللَّهِ الرَّحْمَنِ الرَّحِيمِ'),
    (1, 2, 'الْحَمْدُ لِلَّهِ رَبِّ الْعَالَمِينَ'),
    (1, 3, 'الرَّحْمَنِ الرَّحِيمِ'),
    (1, 4, 'مَالِكِ يَوْمِ الدِّينِ'),
    (1, 5, 'إِيَّاكَ نَعْبُدُ وَإِيَّاكَ نَسْتَعِينُ'),
    (1, 6, 'اهْدِنَا الصِّرَاطَ الْمُسْتَقِيمَ'),
    (1, 7, 'صِرَاطَ الَّذِينَ أَنْعَمْتَ عَلَيْهِمْ غَيْرِ الْمَغْضُوبِ عَلَيْهِمْ وَلَا الضَّالِّينَ'),
    (103, 1, 'وَالْعَصْرِ'),
    (103, 2, 'إِنَّ الْإِنْسَانَ لَفِي خُسْرٍ'),
    (103, 3, 'إِلَّا الَّذِينَ آمَنُوا وَعَمِلُوا الصَّالِحَاتِ وَتَوَاصَوْا بِالْحَقِّ وَتَوَاصَوْا بِالصَّبْرِ'),
    (112, 1, 'قُلْ هُوَ اللَّهُ أَحَدٌ'),
    (112, 2, 'اللَّهُ الصَّمَدُ'),
    (112, 3, 'لَمْ يَلِدْ وَلَمْ يُولَدْ'),
    (112, 4, 'وَلَمْ يَكُنْ لَهُ كُفُوًا أَحَدٌ'),
    (113, 1, 'قُلْ أَعُوذُ بِرَبِّ الْفَلَقِ'),
    (113, 2, 'مِنْ شَرِّ مَا خَلَقَ'),
    (113, 3, 'وَمِنْ شَرِّ غَاسِقٍ إِذَا وَقَبَ'),
    (113, 4, 'وَمِنْ شَرِّ النَّفَّاثَاتِ فِي الْعُقَدِ'),
    (113, 5, 'وَمِنْ شَرِّ حَاسِدٍ إِذَا حَسَدَ'),
    (114, 1, 'قُلْ أَعُوذُ بِرَبِّ النَّاسِ'),
    (114, 2, 'مَلِكِ النَّاسِ'),
    (114, 3, 'إِلَهِ النَّاسِ'),
    (114, 4, 'مِنْ شَرِّ الْوَسْوَاسِ الْخَنَّاسِ'),
    (114, 5, 'الَّذِي يُوَسْوِسُ فِي صُدُورِ النَّاسِ'),
    (114, 6, 'مِنَ الْجِنَّةِ وَالنَّاسِ');

-- SearchText is AyaDiac normalised as com.gallelio.util.SearchUtil.normalizeSearchText does, step by step from
-- the innermost replace: drop shadda, sukun, kasratan, kasra, dammatan, damma, fathatan, fatha; alef with hamza
-- above, alef with madda and alef with hamza below become alef; yeh-hamza + hamza becomes hamza; waw-hamza
-- becomes hamza; alef maqsura becomes yeh; teh marbuta becomes heh; tatweel is dropped.
INSERT INTO Quran (ID, SoraNum, AyaNum, AyaDiac, SoraName_ar, SearchText)
SELECT (SELECT coalesce(sum(AyatCount), 0) FROM Sora WHERE Id < t.SoraNum) + t.AyaNum, t.SoraNum, t.AyaNum, t.AyaDiac,
    (SELECT Name_ar FROM Sora WHERE Id = t.SoraNum),
    replace(replace(replace(replace(replace(replace(replace(replace(
    replace(replace(replace(replace(replace(replace(replace(replace(t.AyaDiac,
        char(0x651), ''), char(0x652), ''), char(0x64D), ''), char(0x650), ''),
        char(0x64C), ''), char(0x64F), ''), char(0x64B), ''), char(0x64E), ''),
        char(0x623), char(0x627)), char(0x622), char(0x627)), char(0x625), char(0x627)),
        char(0x626, 0x621), char(0x621)), char(0x624), char(0x621)), char(0x649), char(0x64A)),
        char(0x629), char(0x647)), char(0x640), '')
FROM aya_text t;

-- Quotations in the sample books: page_break_id "page_N" is the book's page-break anchor, page_number "N".
INSERT INTO book_aya SELECT 1, ID, '2', 'page_2' FROM Quran WHERE SoraNum = 1 AND AyaNum = 2;
INSERT INTO book_aya SELECT 2, ID, '1', 'page_1' FROM Quran WHERE SoraNum = 1 AND AyaNum = 2;
INSERT INTO book_aya SELECT 2, ID, '2', 'page_2' FROM Quran WHERE SoraNum = 1 AND AyaNum = 5;
INSERT INTO book_aya SELECT 1, ID, '3', 'page_3' FROM Quran WHERE SoraNum = 112 AND AyaNum = 1;
INSERT INTO book_aya SELECT 3, ID, '1', 'page_1' FROM Quran WHERE SoraNum = 112 AND AyaNum = 1;
