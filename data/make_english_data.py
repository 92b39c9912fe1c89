#!/usr/bin/env python3
"""Makes the English data: the bundled dictionary and sample book (src/main/assets), the
downloadable book, full dictionary and picture book packages and their page images, audio and
videos (stubs/backend/files/NAME/PATH, served for http://NAME.example/PATH), the presses and the
listed books (stubs/backend/data/english_presses, _books, _books_detail.json) and their online
pages, paragraphs and words (english_pages, _sentences, _words.json).

Run from the repository root: python3 data/make_english_data.py
Needs sqlite3 (Python), openssl (AES blobs, key blob_key of settings.xml) and sox with lame
(a 1 s tone MP3). The videos are a few bytes of placeholder unless ffmpeg is present.
"""
import hashlib, json, os, re, shutil, sqlite3, struct, subprocess, tempfile, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ASSETS = os.path.join(ROOT, 'src/main/assets')
FILES = os.path.join(ROOT, 'stubs/backend/files')
KEY = re.search(r'name="blob_key"[^>]*>([0-9a-f]+)<',
                open(os.path.join(ROOT, 'src/main/res/values/settings.xml')).read()).group(1)


def aes(text):
    """What BlobDecoder.decode reads back: AES/ECB/PKCS5 of the UTF-8 text."""
    return subprocess.run(['openssl', 'enc', '-aes-128-ecb', '-K', KEY, '-nosalt'],
                          input=text.encode('utf-8'), capture_output=True, check=True).stdout


def png(r, g, b, w=60, h=80):
    """A solid colour PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes((r, g, b)) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def tone_mp3():
    """A 1 s 440 Hz tone."""
    with tempfile.TemporaryDirectory() as d:
        wav, mp3 = os.path.join(d, 't.wav'), os.path.join(d, 't.mp3')
        subprocess.run(['sox', '-n', '-r', '22050', '-c', '1', wav, 'synth', '1', 'sine', '440'], check=True)
        subprocess.run(['lame', '--quiet', '-b', '32', wav, mp3], check=True)
        return open(mp3, 'rb').read()


def tiny_video(colour='green'):
    if shutil.which('ffmpeg'):
        with tempfile.TemporaryDirectory() as d:
            out = os.path.join(d, 'v.mp4')
            subprocess.run(['ffmpeg', '-loglevel', 'error', '-f', 'lavfi', '-i', 'color=c=%s:s=64x48:d=1' % colour,
                            '-pix_fmt', 'yuv420p', out], check=True)
            return open(out, 'rb').read()
    return b'placeholder video ' + colour.encode()


def put(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)


def new_db(path, version=1):
    if os.path.exists(path):
        os.remove(path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    db = sqlite3.connect(path)
    db.execute('PRAGMA user_version=%d' % version)
    return db


def close(db):
    db.commit()
    db.execute('VACUUM')
    db.close()


def write_info(db_path, info_path):
    """The .info file holds the decimal CRC32 of the database (FileChecksum.computeCrc32)."""
    crc = zlib.crc32(open(db_path, 'rb').read()) & 0xffffffff
    open(info_path, 'w').write(str(crc))


# English words: word, British and American phonetics, short Chinese meaning, senses, Chinese.
WORDS = [
    ('apple', '/ˈæpl/', '/ˈæpəl/', 'n. 苹果', [('n.', [('苹果', ['I eat an apple.'])])], '苹果'),
    ('book', '/bʊk/', '/bʊk/', 'n. 书', [('n.', [('书；书籍', ['This is my book.'])]),
                                         ('v.', [('预订', ['Book a room.'])])], '书'),
    ('cat', '/kæt/', '/kæt/', 'n. 猫', [('n.', [('猫', ['The cat is black.'])])], '猫'),
]


def ext_json(senses):
    return json.dumps([{'p': p, 'is': [{'i': i, 's': s} for i, s in items]} for p, items in senses],
                      ensure_ascii=False)


def make_dictionary(path):
    """yyk_dictionary_basics.db: kkyingyuk.db.query.WordQuery and ZhWordQuery. Column p holds the
    first letter (English) or first character (Chinese) the search suggestions look up by."""
    db = new_db(path)
    db.execute('CREATE TABLE word (_id INTEGER PRIMARY KEY, word TEXT, p TEXT, e TEXT, a TEXT, '
               'ext TEXT, detail TEXT)')
    db.execute('CREATE TABLE word_zh (_id INTEGER PRIMARY KEY, word TEXT, p TEXT, ext TEXT)')
    db.execute('CREATE INDEX word_word ON word (word)')
    db.execute('CREATE INDEX word_zh_word ON word_zh (word)')
    for n, (w, evo, avo, detail, senses, zh) in enumerate(WORDS, 1):
        db.execute('INSERT INTO word VALUES (?,?,?,?,?,?,?)', (n, w, w[0], evo, avo, ext_json(senses), detail))
        db.execute('INSERT INTO word_zh VALUES (?,?,?,?)',
                   (n, zh, zh[0], json.dumps([{'p': 'n.', 'is': [w]}], ensure_ascii=False)))
    close(db)


def make_full_dictionary(path):
    """yingyu_dictionary.db (downloadable): kkyingyuk.dictionary.WordQuery reads word and ext."""
    db = new_db(path)
    db.execute('CREATE TABLE word (_id INTEGER PRIMARY KEY, word TEXT, ext TEXT)')
    for n, (w, _, _, _, senses, _) in enumerate(WORDS, 1):
        db.execute('INSERT INTO word VALUES (?,?,?)', (n, w, ext_json(senses)))
    close(db)


def anchors(*items):
    """PageDao.parseAnchors: per anchor x1, x2, y1, y2, sequence (short), pid, sentence id (int),
    one spare byte; big-endian."""
    return b''.join(struct.pack('>hhhhhiib', *a, 0) for a in items)


def make_book(path, book_id, resource, name, mp3, press=('人民教育出版社', '人教版'), grade=3,
              cover=(200, 120, 60)):
    """An English book database (kkyingyuk.dao: press, book, page, catalog, block_audio,
    book_word). One unit (catalog 1) with two pages; each page has one paragraph (catalog 10/20,
    the anchors' pid) holding two sentences, timed within the paragraph audio, their Chinese in
    short_name. The press's short name is the press name of the online book list, which the
    catalog shows. Returns the book's online data: its pages entry, paragraphs and words."""
    base = '/english/%d/' % book_id
    db = new_db(path)
    db.executescript('''
        CREATE TABLE press (_id INTEGER PRIMARY KEY, name TEXT, short_name TEXT, description TEXT,
            sequence INTEGER);
        CREATE TABLE book (_id INTEGER PRIMARY KEY, press_id INTEGER, name TEXT, stage TEXT,
            barcode TEXT, sequence INTEGER, grade INTEGER, volume INTEGER, resource TEXT, cover TEXT);
        CREATE TABLE page (_id INTEGER PRIMARY KEY, book_id INTEGER, unit_id INTEGER, page_no TEXT,
            anchors BLOB, img BLOB, img_uri TEXT, sequence INTEGER);
        CREATE TABLE catalog (_id INTEGER PRIMARY KEY, book_id INTEGER, parent_id INTEGER,
            name TEXT, short_name TEXT, page_no TEXT, sequence INTEGER, level INTEGER, audio BLOB,
            audio_uri TEXT, audio_st INTEGER, audio_en INTEGER, type INTEGER);
        CREATE TABLE block_audio (block_id INTEGER, uri TEXT, audio BLOB);
        CREATE TABLE book_word (_id INTEGER PRIMARY KEY, book_id INTEGER, unit_id INTEGER,
            word TEXT, detail BLOB, evo TEXT, avo TEXT, audio_uri INTEGER, audio BLOB,
            audio_avo_uri INTEGER, audio_avo BLOB, sequence INTEGER);
    ''')
    db.execute('INSERT INTO press VALUES (1, ?, ?, ?, 1)', (press[0], press[1], press[1]))
    db.execute('INSERT INTO book VALUES (?,1,?,?,?,?,?,1,?,?)',
               (book_id, name, 'primary', '97871070000%02d' % (book_id % 100), book_id, grade, resource,
                '[i]' + base + 'cover.png'))
    db.execute('INSERT INTO catalog VALUES (1,?,0,?,?,?,1,1,NULL,NULL,0,0,1)',
               (book_id, 'Unit 1 Hello!', 'Unit 1', '1'))
    pages = [(1, '1', 10, [(101, 'Hello! I\'m Sarah.', '你好！我是萨拉。', 0, 500),
                           (102, 'Hi! I\'m Mike.', '嗨！我是迈克。', 500, 1000)], (110, 200, 90)),
             (2, '2', 20, [(201, 'This is my book.', '这是我的书。', 0, 500),
                           (202, 'I like cats.', '我喜欢猫。', 500, 1000)], (90, 160, 220))]
    online = {'bookId': book_id, 'units': [{'id': 1, 'pageNo': '1', 'bookId': book_id, 'wordCount': len(WORDS),
                                            'shortName': 'Unit 1', 'sequence': '1'}], 'pages': []}
    blocks, words = [], []
    for page_id, page_no, pid, sentences, colour in pages:
        img = png(*colour)
        # Local pages (PageDao) name the host img.cdn, online ones (UrlUtils) img-cdn.
        for host in ('img.cdn', 'img-cdn'):
            put(os.path.join(FILES, host, base.strip('/'), 'page%d.png' % page_id), img)
        audio_uri = '[a]' + base + 'p%d.mp3' % page_id
        db.execute('INSERT INTO catalog VALUES (?,?,1,?,?,?,?,2,NULL,?,0,1000,1)',
                   (pid, book_id, 'Part %s' % page_no, 'Part %s' % page_no, page_no, pid, audio_uri))
        db.execute('INSERT INTO block_audio VALUES (?,?,?)', (pid, audio_uri, mp3))
        marks, anchors_online = [], []
        block = {'id': pid, 'sequence': pid, 'pageNo': page_no, 'name': 'Part %s' % page_no, 'unitId': 1,
                 'bookId': book_id, 'audioUri': audio_uri, 'sentences': []}
        for seq, (sid, text, cn, st, en) in enumerate(sentences, 1):
            db.execute('INSERT INTO catalog VALUES (?,?,?,?,?,?,?,3,NULL,NULL,?,?,3)',
                       (sid, book_id, pid, text, cn, page_no, sid, st, en))
            marks.append((5, 55, 10 + 30 * (seq - 1), 35 + 30 * (seq - 1), seq, pid, sid))
            sentence = {'id': sid, 'bookId': book_id, 'name': text, 'cn': cn, 'pageNo': page_no,
                        'sequence': seq, 'audioSt': st, 'audioEn': en}
            block['sentences'].append(sentence)
            x1, x2, y1, y2 = marks[-1][:4]
            anchors_online.append({'pid': pid, 'sequence': seq, 'x1': x1, 'y1': y1, 'x2': x2, 'y2': y2,
                                   'pageNo': page_no, 'sentenceId': sid, 'sentence': sentence})
        blocks.append(block)
        online['pages'].append({'pageNo': page_no, 'pageId': page_id, 'unitId': 1, 'bookId': book_id,
                                'imgUri': '[i]' + base + 'page%d.png' % page_id, 'anchors': anchors_online})
        db.execute('INSERT INTO page VALUES (?,?,1,?,?,?,?,?)',
                   (page_id, book_id, page_no, anchors(*marks), img,
                    '[i]' + base + 'page%d.png' % page_id, page_id))
    for n, (w, evo, avo, detail, _, _) in enumerate(WORDS, 1):
        db.execute('INSERT INTO book_word VALUES (?,?,1,?,?,?,?,1,?,1,?,?)',
                   (n, book_id, w, aes(detail), evo, avo, mp3, mp3, n))
        words.append({'id': n, 'unitId': 1, 'bookId': book_id, 'word': w, 'evo': evo, 'avo': avo,
                      'detail': detail, 'isAvoAudio': 1, 'isEvoAudio': 1})
    close(db)
    put(os.path.join(FILES, 'img-cdn', base.strip('/'), 'cover.png'), png(*cover))
    for page_id in (1, 2):
        put(os.path.join(FILES, 'audio-cdn', base.strip('/'), 'p%d.mp3' % page_id), mp3)
    return online, blocks, words


# The presses (short name, name, id, grades) and listed books (id, press, grade, volume, name,
# sequnce, cover colour): one book for each press and grade; English is taught in grades 1-6.
PRESSES = [('人教版', '人民教育出版社', 1, [3, 4, 5, 6]), ('外研版', '外语教学与研究出版社', 2, [1, 2, 3, 4, 5, 6])]
LISTED = [(37, '人教版', 3, 2, '英语三年级下册', 37, (200, 120, 60)),
          (38, '人教版', 4, 1, '英语四年级上册', 38, (220, 80, 80)),
          (39, '人教版', 5, 1, '英语五年级上册', 39, (80, 170, 80)),
          (40, '人教版', 6, 1, '英语六年级上册', 40, (80, 120, 220)),
          (602, '外研版', 1, 1, '英语一年级上册', 2, (200, 80, 200)),
          (603, '外研版', 2, 1, '英语二年级上册', 3, (60, 180, 180)),
          (601, '外研版', 3, 1, '英语三年级上册', 1, (200, 120, 60)),
          (604, '外研版', 4, 1, '英语四年级上册', 4, (230, 200, 60)),
          (605, '外研版', 5, 1, '英语五年级上册', 5, (140, 100, 60)),
          (606, '外研版', 6, 1, '英语六年级上册', 6, (130, 130, 130))]


def write_json(name, data):
    """A backend reply (stubs/backend/data/NAME.json) with its data."""
    reply = {'status': 200, 'message': 'success', 'data': data}
    open(os.path.join(ROOT, 'stubs/backend/data', name + '.json'), 'w').write(
        json.dumps(reply, indent=1, ensure_ascii=False) + '\n')


def make_picture_book(path, name='The Little Cat', display_type=2,
                      colours=((240, 200, 80), (120, 180, 240)), w=60, h=80):
    """A picture book package (database.model): picture_book (AudioExporter) and picture_page
    (PicturePageQuery; width and height for the page records). One book of two pages; display
    type 1 (landscape) for the Chinese books."""
    db = new_db(path)
    db.executescript('''
        CREATE TABLE picture_book (_id INTEGER PRIMARY KEY, name TEXT, grade INTEGER,
            display_type INTEGER, audio BLOB);
        CREATE TABLE picture_page (_id INTEGER PRIMARY KEY, book_id INTEGER, sequence INTEGER,
            img BLOB, width INTEGER, height INTEGER);
    ''')
    db.execute('INSERT INTO picture_book VALUES (1, ?, 1, ?, ?)', (name, display_type, tone_mp3()))
    for n, colour in enumerate(colours, 1):
        db.execute('INSERT INTO picture_page VALUES (?,1,?,?,?,?)', (n, n, png(*colour, w=w, h=h), w, h))
    close(db)


def main():
    mp3 = tone_mp3()
    make_dictionary(os.path.join(ASSETS, 'yyk_dictionary_basics.db'))
    write_info(os.path.join(ASSETS, 'yyk_dictionary_basics.db'), os.path.join(ASSETS, 'yyk_dictionary.info'))
    make_book(os.path.join(ASSETS, 'yyk_inner_book.db'), 36, 'yyk_inner_book', '英语三年级上册', mp3)
    write_info(os.path.join(ASSETS, 'yyk_inner_book.db'), os.path.join(ASSETS, 'yyk_inner_book.info'))
    # The listed books (english_books.json) and their online pages, paragraphs and words.
    press_of = {short: (full, press_id) for short, full, press_id, _ in PRESSES}
    listed, groups, details = [], [], []
    for book_id, press, grade, volume, name, sequnce, cover in LISTED:
        resource = 'yingyubook_%d' % book_id
        listed.append(make_book(os.path.join(FILES, 'cdn/kkunion', resource + '.db'), book_id, resource, name,
                                mp3, (press_of[press][0], press), grade, cover))
        book = {'id': book_id, 'name': name, 'volume': volume, 'resource': resource, 'stage': 'primary',
                'pressName': press, 'pressId': press_of[press][1], 'sequnce': sequnce, 'wordCount': len(WORDS),
                'grade': grade, 'cover': '[i]/english/%d/cover.png' % book_id, 'resourceSize': 32768}
        groups.append({'pressName': press, 'stage': 1, 'grade': grade, 'books': [book]})
        online, blocks = listed[-1][:2]
        details.append(dict(book, units=[dict(u, blocks=[{k: v for k, v in b.items() if k != 'sentences'}
                                                         for b in blocks]) for u in online['units']]))
    write_json('english_presses', {'presss': [{'name': short, 'stage': [0], 'grade': grades}
                                              for short, _, _, grades in PRESSES]})
    write_json('english_books', {'list': groups})
    write_json('english_books_detail', {'book': details})
    write_json('english_pages', [online for online, _, _ in listed])
    write_json('english_sentences', {'blocks': [b for _, blocks, _ in listed for b in blocks]})
    write_json('english_words', {'words': [w for _, _, words in listed for w in words]})
    make_full_dictionary(os.path.join(FILES, 'cdn/kkunion/yingyu_dictionary.db'))
    make_picture_book(os.path.join(FILES, 'cdn/kkunion/picture_1.db'))
    make_picture_book(os.path.join(FILES, 'cdn/kkunion/picture_2001.db'), '小蝌蚪找妈妈', 1,
                      ((90, 170, 210), (150, 200, 90)), 80, 60)
    for w in WORDS:  # BookWordDao's word audio URLs: http://cdn.example/voice/<md5>
        for salt in ('avoSALT_PLACEHOLDER', 'evoSALT_PLACEHOLDER'):
            put(os.path.join(FILES, 'cdn/voice', hashlib.md5((w[0] + salt).encode()).hexdigest()), mp3)
    # BookWordRequest's (online words): http://audio.example/voice/<md5(word + salt)>, its own salts.
    for w in WORDS:
        for salt in ('avoYOUR_AUDIO_SALT', 'evoYOUR_AUDIO_SALT'):
            put(os.path.join(FILES, 'audio/voice', hashlib.md5((w[0] + salt).encode()).hexdigest()), mp3)
    # Each video of videos.json at its own address (http://video.cdn.example/PATH), its own colour.
    videos = json.load(open(os.path.join(ROOT, 'stubs/backend/data/videos.json')))['data']
    for n, video in enumerate(videos):
        put(os.path.join(FILES, 'video.cdn', video['uri'].split('.example/', 1)[1]),
            tiny_video(('green', 'blue', 'red', 'orange', 'purple', 'teal')[n]))


if __name__ == '__main__':
    main()
