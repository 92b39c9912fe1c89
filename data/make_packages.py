#!/usr/bin/env python3
"""Makes the dictionary packages that the app downloads, under stubs/backend/files/cdn/dict/ (the
backend replacement serves them as http://cdn.example/dict/NAME.db): each with the tables and
columns its queries read, a few real rows, notes as AES blobs (BlobDecoder) and user_version 1.
Also writes the backend's character notes, stubs/backend/data/dict_zhujie.json.
Needs openssl, espeak-ng + lame (the voice rows) and ffmpeg (the stroke-order movie rows)."""
import os
import subprocess
import tempfile

from dictlib import (CHARS, FULL_ONLY, NOTES, ONLINE_WORDS, ORIGINS, PACKAGES, WORDS, add_style, blob, finish,
                     link, new_db, py_wrap)


def package(name):
    db = new_db(os.path.join(PACKAGES, name))
    add_style(db)
    return db


# kkunion_ciku.db: words (ciku/CizuQuery); FULL_ONLY's explanation is NULL here, read from the full ciku
db = package('kkunion_ciku.db')
db.execute('CREATE TABLE cizu (_id INTEGER PRIMARY KEY, ci TEXT, type INTEGER, cipin INTEGER, py TEXT, '
           'pinyin TEXT, tongyici TEXT, fanyici TEXT, zhujie BLOB)')
for word, pinyin, py, type_, freq, syn, ant, note in WORDS:
    db.execute('INSERT INTO cizu (ci, type, cipin, py, pinyin, tongyici, fanyici, zhujie) VALUES (?,?,?,?,?,?,?,?)',
               (word, type_, freq, py_wrap([py]), py_wrap([pinyin]), py_wrap([syn] if syn else []),
                py_wrap([ant] if ant else []), None if word == FULL_ONLY else blob(link(note, word))))
finish(db)

# kkunion_ciku_full.db: the full word notes (cikufull/FullCizuQuery)
db = package('kkunion_ciku_full.db')
db.execute('CREATE TABLE cizu (_id INTEGER PRIMARY KEY, ci TEXT, zhujie BLOB)')
for word, pinyin, py, type_, freq, syn, ant, note in WORDS:
    full = note + '【拼音】' + pinyin + ('【近义词】' + syn if syn else '') + ('【反义词】' + ant if ant else '')
    db.execute('INSERT INTO cizu (ci, zhujie) VALUES (?,?)', (word, blob(link(full, word))))
finish(db)

# The reference works, keyed by the character's code point: table (_id, zi, zhujie BLOB)
WORKS = {
    'kkunion_kangxi.db': ('kangxi', {
        '一': '【子集上】【一字部】一。《廣韻》於悉切《集韻》《韻會》益悉切，𠀤漪入聲。《說文》惟初太始，道立於一，造分天地，化成萬物。',
        '人': '【子集中】【人字部】人。《廣韻》如鄰切《集韻》《韻會》《正韻》而鄰切，𠀤音仁。《說文》天地之性最貴者也。',
        '中': '【子集上】【丨字部】中。《廣韻》陟弓切《集韻》《韻會》《正韻》陟隆切，𠀤音忠。《說文》和也。',
        '大': '【丑集下】【大字部】大。《廣韻》徒蓋切《集韻》《韻會》《正韻》度柰切。《說文》天大，地大，人亦大，故大象人形。',
    }),
    'guhanyu.db': ('guhanyu', {
        '一': '①数词。②同一，一样。③专一。④统一。',
        '人': '①人，人类。②别人。③人才。',
        '好': 'hǎo：①貌美。②友好。hào：喜爱。',
    }),
    'kkunion_shuowen.db': ('shuowen', {
        '一': '惟初太始，道立於一，造分天地，化成萬物。凡一之屬皆从一。',
        '人': '天地之性最貴者也。此籀文。象臂脛之形。',
        '大': '天大，地大，人亦大。故大象人形。',
        '中': '内也。从口丨，上下通。',
        '好': '美也。从女子。',
    }),
    'kkunion_xiangjie.db': ('xiangjie', dict((zi, '【详解】' + NOTES[zi]) for zi in NOTES)),
}
for name, (table, notes) in WORKS.items():
    db = package(name)
    db.execute('CREATE TABLE %s (_id INTEGER PRIMARY KEY, zi TEXT, zhujie BLOB)' % table)
    for zi, note in notes.items():
        db.execute('INSERT INTO %s VALUES (?,?,?)' % table, (ord(zi), zi, blob(note)))
    finish(db)

# kkunion_zi.db: character notes, word groups and dictation words (kkdict/chardb)
db = package('kkunion_zi.db')
db.execute('CREATE TABLE zi_detail (_id INTEGER PRIMARY KEY, zi TEXT, zhujie BLOB, wys BLOB)')
db.execute('CREATE TABLE ciyu (_id INTEGER PRIMARY KEY, zi TEXT, pinyin TEXT, words TEXT)')
db.execute('CREATE TABLE cizi (_id INTEGER PRIMARY KEY, zi TEXT, zi_pinyin TEXT, ci TEXT, ci_pinyin TEXT, '
           'count INTEGER, grade INTEGER)')
IDIOMS = {'一': [('@一心一意', 'yī xīn yī yì', '', 0, 0, '', '', '')]}  # 成语, marked '@'
online = []  # the same notes for the backend's zhujieWys.do (stubs/backend/data/dict_zhujie.json)
for zi, readings, pys, radical, total, outside, order, structure, freq in CHARS:
    if zi in NOTES:
        wys = ORIGINS.get(zi) or '部首：%s，笔画：%d，笔顺：%s' % (radical, total, order)
        db.execute('INSERT INTO zi_detail VALUES (?,?,?,?)',
                   (ord(zi), zi, blob('{b}' + zi + '{/b}：' + link(NOTES[zi])), blob(wys)))
        online.append({'word': zi, 'zhujie': '<p><b>%s</b>：%s</p>' % (zi, link(NOTES[zi])), 'wys': '<p>%s</p>' % wys})
    words = [w for w in WORDS if zi in w[0]] + IDIOMS.get(zi, [])
    if words:
        db.execute('INSERT INTO ciyu (zi, pinyin, words) VALUES (?,?,?)',
                   (zi, readings[0], '#'.join(w[0] for w in words)))
    for i, w in enumerate(words):
        if not w[0].startswith('@'):
            db.execute('INSERT INTO cizi (zi, zi_pinyin, ci, ci_pinyin, count, grade) VALUES (?,?,?,?,?,?)',
                       (zi, readings[0], w[0], w[1], w[4], 1 + i))
finish(db)

tmp = tempfile.mkdtemp()


def voice_key(reading):
    """What kkdict/utils/Transcoder.translate makes of a reading, the key the players look up: the
    toned vowel made plain (ü as v) and its column, 0 to 3 for tones 1 to 4, 4 for none: dà -> da3."""
    for plain, forms in (('a', 'āáǎà'), ('o', 'ōóǒò'), ('e', 'ēéěè'), ('i', 'īíǐì'), ('u', 'ūúǔù'), ('ü', 'ǖǘǚǜ')):
        for column, form in enumerate(forms):
            if form in reading:
                return reading.replace(form, plain).replace('ü', 'v') + str(column)
    return reading.replace('ü', 'v') + '4'


# kkunion_voice.db: spoken syllables (voice/VoiceQuery), one for each reading, keyed by voice_key
db = package('kkunion_voice.db')
db.execute('CREATE TABLE voice (_id INTEGER PRIMARY KEY, pinyin TEXT, data BLOB)')
for key in sorted({voice_key(reading) for c in CHARS for reading in c[1]}):
    wav, mp3 = os.path.join(tmp, key + '.wav'), os.path.join(tmp, key + '.mp3')
    # espeak reads pinyin with the tone numbers 1 to 5
    subprocess.run(['espeak-ng', '-v', 'cmn', '-w', wav, key[:-1] + str(int(key[-1]) + 1)], check=True)
    subprocess.run(['lame', '--quiet', '-b', '32', '-m', 'm', wav, mp3], check=True)
    with open(mp3, 'rb') as f:
        db.execute('INSERT INTO voice (pinyin, data) VALUES (?,?)', (key, f.read()))
finish(db)

# kkunion_movie.db: stroke-order movies (movie/MovieDao) by code point, for the characters whose
# zi.movie is 1: a short plain video showing the character
db = package('kkunion_movie.db')
db.execute('CREATE TABLE movie (_id INTEGER PRIMARY KEY, data BLOB)')
font = '/usr/share/fonts/truetype/arphic/ukai.ttc'
for zi in '一中':
    mp4 = os.path.join(tmp, '%x.mp4' % ord(zi))
    subprocess.run(['ffmpeg', '-loglevel', 'error', '-y', '-f', 'lavfi', '-i', 'color=c=white:s=160x160:d=1:r=10',
                    '-vf', "drawtext=fontfile=%s:text='%s':fontsize=120:fontcolor=black:x=(w-tw)/2:y=(h-th)/2" % (font, zi),
                    '-c:v', 'libx264', '-pix_fmt', 'yuv420p', '-movflags', '+faststart', mp4], check=True)
    with open(mp4, 'rb') as f:
        db.execute('INSERT INTO movie VALUES (?,?)', (ord(zi), f.read()))
finish(db)
print('packages in', PACKAGES)

# What the resource-info endpoint of the backend tells of each package (ResourceInfos.Info fields,
# keyed by the resource name the app downloads it under), for branch net's server data
import hashlib
import json
from dictlib import ROOT
NAMES = {'kkunion_ciku': 'kkunion_ciku.db', 'kkunion_ciku_full': 'kkunion_ciku_full.db',
         'kkunion_kangxi': 'kkunion_kangxi.db', 'kkunion_guhanyu': 'guhanyu.db',
         'kkunion_shuowen': 'kkunion_shuowen.db', 'kkunion_xiangjie': 'kkunion_xiangjie.db',
         'voice': 'kkunion_voice.db', 'movie': 'kkunion_movie.db', 'kkunion_zi': 'kkunion_zi.db'}
infos = []
for name, file in NAMES.items():
    with open(os.path.join(PACKAGES, file), 'rb') as f:
        data = f.read()
    infos.append({'resourceName': name, 'serviceVersion': 1, 'supportVersion': 1,
                  'downloadUrl': 'http://cdn.example/dict/' + file, 'resourceSize': len(data),
                  'resourceMd5': hashlib.md5(data).hexdigest()})
with open(os.path.join(ROOT, 'data', 'dict_packages.json'), 'w') as f:
    json.dump(infos, f, indent=1)
with open(os.path.join(ROOT, 'stubs', 'backend', 'data', 'dict_zhujie.json'), 'w', encoding='utf-8') as f:
    f.write('{"status": 200, "message": "success", "data": [\n  '
            + ',\n  '.join(json.dumps(item, ensure_ascii=False) for item in online) + '\n]}\n')

# The backend's word details (cizu/detailType.do): every word of the packages and the online-only
# ones, with the explanations of the ciku_full (style from the existing file)
path = os.path.join(ROOT, 'stubs', 'backend', 'data', 'dict_words.json')
with open(path, encoding='utf-8') as f:
    style = json.load(f)['style']
items = [{'word': word, 'pinyin': pinyin.replace(' ', '#'),
          'desc': '<p>%s</p>' % link(note, word).replace('{b}', '<b>').replace('{/b}', '</b>'),
          'tongyici': syn, 'fanyici': ant} for word, pinyin, py, type_, freq, syn, ant, note in WORDS + ONLINE_WORDS]
with open(path, 'w', encoding='utf-8') as f:
    f.write('{"status": 200, "message": "success", "style": %s, "data": [\n  ' % json.dumps(style)
            + ',\n  '.join(json.dumps(item, ensure_ascii=False) for item in items) + '\n]}\n')

# The backend's word lists (cizu/list.do): wtype 3, the words holding a character (成语 marked '@'),
# for each character that has words; the file's other lists stay
path = os.path.join(ROOT, 'stubs', 'backend', 'data', 'dict_word_lists.json')
with open(path, encoding='utf-8') as f:
    lists = [l for l in json.load(f)['data'] if not (l['wtype'] == '3' and len(l['word']) == 1)]
for zi in [c[0] for c in CHARS]:
    words = [w[0] for w in WORDS + ONLINE_WORDS + IDIOMS.get(zi, []) if zi in w[0]]
    if words:
        lists.append({'word': zi, 'wtype': '3', 'list': words})
with open(path, 'w', encoding='utf-8') as f:
    f.write('{"status": 200, "message": "success", "data": [\n  '
            + ',\n  '.join(json.dumps(l, ensure_ascii=False) for l in lists) + '\n]}\n')
