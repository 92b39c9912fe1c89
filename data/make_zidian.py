#!/usr/bin/env python3
"""Makes the bundled character dictionary src/main/assets/kkunion_zidian.db (read by
kkdict/charlookup: zi, bushou, multi_bushou, py_count, zbh_count, rule) and dictZidian.info, the
CRC32 of that file in decimal, which activity/SplashActivity compares with the copied database."""
import json
import os
import zlib

from dictlib import ASSETS, CHARS, RADICALS, add_style, blob, finish, new_db, py_wrap

path = os.path.join(ASSETS, 'kkunion_zidian.db')
db = new_db(path)
db.execute('CREATE TABLE zi (_id INTEGER PRIMARY KEY, zi TEXT, py TEXT, zipin INTEGER, pinyin TEXT, '
           'wubi TEXT, bushou TEXT, jiegou INTEGER, zongbihua INTEGER, buwaibihua INTEGER, '
           'chaizibishun TEXT, movie INTEGER)')
wubi = {'一': 'ggll', '人': 'wwww', '大': 'dddd', '口': 'kkkk', '中': 'khk', '好': 'vbg', '国': 'lgyi'}
# chaizibishun: the characters related by their parts, "common#uncommon#rare" (SearchActivity's
# related characters, HanziSearchResultActivity's list)
related = {'一': '大##', '人': '大##', '大': '一人##', '口': '中##', '中': '口##', '好': '##', '国': '##'}
for zi, readings, pys, radical, total, outside, order, structure, freq in CHARS:
    db.execute('INSERT INTO zi VALUES (?,?,?,?,?,?,?,?,?,?,?,?)',
               (ord(zi), zi, py_wrap(pys), freq, py_wrap(readings), wubi.get(zi), radical, structure,
                total, outside, related.get(zi, '##'), 1 if zi in '一中' else 0))

db.execute('CREATE TABLE bushou (_id INTEGER PRIMARY KEY, bushou TEXT, bihua INTEGER, count INTEGER, '
           'common_count INTEGER, fc_count INTEGER, sort INTEGER)')
for radical, strokes, sort in RADICALS:
    n = sum(1 for c in CHARS if c[3] == radical)
    db.execute('INSERT INTO bushou VALUES (?,?,?,?,?,?,?)', (ord(radical), radical, strokes, n, n, n, sort))

# Characters under each radical by strokes outside it: "#"-separated, each the character then its
# first reading (MultiRadicalDao), in the common tier
db.execute('CREATE TABLE multi_bushou (_id INTEGER PRIMARY KEY, bushou TEXT, buwaibihua INTEGER, '
           'common_word TEXT, uncommon_word TEXT, rare_word TEXT)')
groups = {}
for zi, readings, pys, radical, total, outside, order, structure, freq in CHARS:
    groups.setdefault((radical, outside), []).append(zi + readings[0])
for (radical, outside), words in sorted(groups.items()):
    db.execute('INSERT INTO multi_bushou (bushou, buwaibihua, common_word) VALUES (?,?,?)',
               (radical, outside, '#'.join(words)))

db.execute('CREATE TABLE py_count (_id INTEGER PRIMARY KEY, py TEXT, count INTEGER, '
           'common_count INTEGER, fc_count INTEGER)')
syllables = sorted({p for c in CHARS for p in c[2]})
for py in syllables:
    n = sum(1 for c in CHARS if py in c[2])
    db.execute('INSERT INTO py_count (py, count, common_count, fc_count) VALUES (?,?,?,?)', (py, n, n, n))

db.execute('CREATE TABLE zbh_count (_id INTEGER PRIMARY KEY, zbh INTEGER, count INTEGER, '
           'common_count INTEGER, fc_count INTEGER)')
for zbh in sorted({c[4] for c in CHARS}):
    n = sum(1 for c in CHARS if c[4] == zbh)
    db.execute('INSERT INTO zbh_count (zbh, count, common_count, fc_count) VALUES (?,?,?,?)', (zbh, n, n, n))

# Replacement rules (Replacer) applied to every note: regex "c" -> "r"
rules = [{'c': r'\{b\}', 'r': '<b>'}, {'c': r'\{/b\}', 'r': '</b>'}]
db.execute('CREATE TABLE rule (_id INTEGER PRIMARY KEY, data BLOB)')
db.execute('INSERT INTO rule VALUES (1, ?)', (blob(json.dumps(rules, ensure_ascii=False)),))

add_style(db)
finish(db)

with open(path, 'rb') as f:
    crc = zlib.crc32(f.read()) & 0xffffffff
with open(os.path.join(ASSETS, 'dictZidian.info'), 'w') as f:
    f.write(str(crc))
print(path, crc)
