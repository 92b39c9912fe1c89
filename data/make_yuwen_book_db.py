#!/usr/bin/env python3
"""Makes the Yuwen (Chinese textbook) packages: one book with one unit and two lessons (静夜思,
春晓; lesson ids 1001 and 1002 in the sample book, <book id>01 and <book id>02 in each of BOOKS, as
the backend's catalogs and lesson list have them, see lesson_id), their dictation words,
explanations, notes, an extra reading and a detail page. book_9999.db is the bundled sample book
(语文样例书); book_<id>.db is each book of BOOKS, the backend's book list (make_backend_yuwen.py),
for download. Tables and
columns are those db/book/query (BookDao, KewenDao, ExplainInfoTable, NoteDao, ExtraDao,
DetailDao) read; nothing in them is encoded.
Written to src/main/assets/book_9999.db with src/main/assets/yuwen_9999.info (its CRC32, which
SplashActivity checks after copying it), and both to stubs/backend/files/cdn/yuwen/, which the
backend replacement serves at http://cdn.example/yuwen/book_<id>.db.
Run from the repo root: python3 data/make_yuwen_book_db.py"""
import json
import os
import shutil
import sqlite3
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ASSETS = os.path.join(ROOT, "src", "main", "assets")
SERVED = os.path.join(ROOT, "stubs", "backend", "files", "cdn", "yuwen")
COVER = os.path.join(ROOT, "src", "main", "res", "drawable", "yuwen_sample_book_cover.png")
UNIT = "第一单元"
PRESSES = {1: "人教版", 3: "苏教版"}
GRADES = ["", "一年级", "二年级", "三年级", "四年级", "五年级", "六年级", "七年级", "八年级", "九年级", "高一", "高二", "高三"]
# the backend's Yuwen books, a 下册 for each grade of a press's stages (1 primary, 2 junior, 3 senior):
# book id, stage, press id, grade id
BOOKS = [(100 + g, 1 if g < 7 else 2 if g < 10 else 3, 1, g) for g in range(1, 13)] + \
        [(200 + g, 1 if g < 7 else 2, 3, g) for g in range(1, 10)]


def words(*items):
    """(text, spell, [(group text, group spell)...]) -> the JSON of a dictation column"""
    return json.dumps([{"t": t, "s": s, "w": [{"t": gt, "s": gs} for gt, gs in g]} for t, s, g in items],
                      ensure_ascii=False)


def text(title, lines):
    """the lesson text as DictationGroups reads it: one group (the title), an entry per line with
    its pinyin syllables as tags"""
    return json.dumps({"l": [{"y": title, "p": [{"n": n, "e": e.split(), "d": []} for n, e in lines]}]},
                      ensure_ascii=False)


def verses(author, lines):
    """the verses with their translations, the first entry "&author" """
    return json.dumps([{"v": "&" + author, "t": ""}] + [{"v": v, "t": t} for v, t in lines], ensure_ascii=False)


# _id, title (number), content (name), subtitle, audio (unit), count, type (t), dictation, review,
# extra, completed, json_content, verse_json
LESSONS = [
    (1001, "1", "静夜思", "唐·李白", UNIT, 4, 5,
     words(("床", "chuáng", [("床前", "chuáng%qián")]), ("光", "guāng", [("月光", "yuè%guāng")]),
           ("思", "sī", [("思念", "sī%niàn")]), ("故", "gù", [("故乡", "gù%xiāng")])),
     words(("明", "míng", [("明月", "míng%yuè")])),
     words(("低", "dī", [("低头", "dī%tóu")])),
     "[]",
     text("静夜思", [("床前明月光，疑是地上霜。", "chuáng qián míng yuè guāng yí shì dì shàng shuāng"),
                    ("举头望明月，低头思故乡。", "jǔ tóu wàng míng yuè dī tóu sī gù xiāng")]),
     verses("李白", [("床前明月光，疑是地上霜。", "明亮的月光洒在床前，好像地上泛起了一层白霜。"),
                   ("举头望明月，低头思故乡。", "抬头望着天上的明月，低头思念远方的家乡。")])),
    (1002, "2", "春晓", "唐·孟浩然", UNIT, 3, 5,
     words(("春", "chūn", [("春天", "chūn%tiān")]), ("眠", "mián", [("睡眠", "shuì%mián")]),
           ("晓", "xiǎo", [("春晓", "chūn%xiǎo")])),
     words(("鸟", "niǎo", [("小鸟", "xiǎo%niǎo")])),
     "[]",
     words(("啼鸟", "tí%niǎo", []), ("风雨", "fēng%yǔ", [])),
     text("春晓", [("春眠不觉晓，处处闻啼鸟。", "chūn mián bù jué xiǎo chù chù wén tí niǎo"),
                  ("夜来风雨声，花落知多少。", "yè lái fēng yǔ shēng huā luò zhī duō shǎo")]),
     verses("孟浩然", [("春眠不觉晓，处处闻啼鸟。", "春天睡得香甜，不知不觉天就亮了，到处都能听到鸟儿的叫声。"),
                    ("夜来风雨声，花落知多少。", "想起昨夜的风雨声，不知道有多少花被吹落了。")])),
]

EXPLAINS = [
    (1, 1001, "诗意", "明亮的月光洒在床前，好像地上泛起了一层白霜。抬头望着天上的明月，低头思念远方的家乡。"),
    (2, 1001, "生字", "床：chuáng，床前。故：gù，故乡。思：sī，思念。"),
    (3, 1002, "诗意", "春天睡得香甜，不知不觉天就亮了，到处都能听到鸟儿的叫声。想起昨夜的风雨声，不知道有多少花被吹落了。"),
]

NOTES = [
    (1, 1001, "注释", "疑：好像。举头：抬头。"),
    (2, 1002, "注释", "晓：天刚亮的时候。闻：听见。"),
]


def lesson_id(book_id, _id):
    """a lesson's id in its book: the sample book keeps 1001, 1002; book 105 has 10501, 10502"""
    return _id if book_id == 9999 else book_id * 100 + _id % 100


def make(path, book_id, book_name, press_id=1, grade_id=1):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute("PRAGMA user_version=1")
    db.execute("CREATE TABLE book(_id INTEGER PRIMARY KEY, grade_id INTEGER, term INTEGER, press_id INTEGER,"
               " catalog TEXT, image BLOB, press_name TEXT, summary_name TEXT, book_name TEXT,"
               " supportVersion INTEGER, alias TEXT)")
    catalog = json.dumps({"c": [{"i": lesson_id(book_id, l[0]), "m": l[2], "n": l[1], "u": l[4], "b": l[5], "t": l[6]}
                                for l in LESSONS]}, ensure_ascii=False)
    db.execute("INSERT INTO book VALUES(?,?,2,?,?,?,?,?,?,1,'')",
               (book_id, grade_id, press_id, catalog, open(COVER, "rb").read(), PRESSES[press_id],
                GRADES[grade_id] + "下册", book_name))
    db.execute("CREATE TABLE kewen(_id INTEGER PRIMARY KEY, book_id INTEGER, title TEXT, content TEXT,"
               " subtitle TEXT, audio TEXT, count INTEGER, type INTEGER, unit TEXT, last_index INTEGER,"
               " finished INTEGER, dictation TEXT, review TEXT, extra TEXT, completed TEXT, json_content TEXT,"
               " verse_json TEXT)")
    for l in LESSONS:
        db.execute("INSERT INTO kewen VALUES(?,?,?,?,?,?,?,?,?,?,0,?,?,?,?,?,?)",
                   (lesson_id(book_id, l[0]), book_id, l[1], l[2], l[3], l[4], l[5], book_id, UNIT, l[6]) + l[7:13])
    for table, key in (("explain", "kewen_id"), ("note", "type"), ("extra", "kind"), ("detail", "kewen_id")):
        db.execute("CREATE TABLE %s(_id INTEGER PRIMARY KEY, %s INTEGER, title TEXT, content TEXT)" % (table, key))
    db.executemany("INSERT INTO explain VALUES(?,?,?,?)", [(e[0], lesson_id(book_id, e[1])) + e[2:] for e in EXPLAINS])
    db.executemany("INSERT INTO note VALUES(?,?,?,?)", [(n[0], lesson_id(book_id, n[1])) + n[2:] for n in NOTES])
    db.execute("INSERT INTO extra VALUES(1, 1, '登鹳雀楼', '白日依山尽，黄河入海流。欲穷千里目，更上一层楼。')")
    db.execute("INSERT INTO detail VALUES(?, ?, '李白', '李白（701—762），字太白，唐代诗人，被誉为“诗仙”。')",
               (lesson_id(book_id, 1001),) * 2)
    db.commit()
    db.close()


if __name__ == "__main__":
    os.makedirs(ASSETS, exist_ok=True)
    os.makedirs(SERVED, exist_ok=True)
    path = os.path.join(ASSETS, "book_9999.db")
    make(path, 9999, "语文样例书")
    data = open(path, "rb").read()
    with open(os.path.join(ASSETS, "yuwen_9999.info"), "w") as f:
        f.write(str(zlib.crc32(data) & 0xffffffff))
    shutil.copyfile(path, os.path.join(SERVED, "book_9999.db"))
    for _id, stage, press, grade in BOOKS:
        make(os.path.join(SERVED, "book_%d.db" % _id), _id, GRADES[grade] + "下册", press, grade)
