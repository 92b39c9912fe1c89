#!/usr/bin/env python3
"""Makes the poem content packages (poem.db, poem_zhujie.db, poem_yiwen.db, poem_shangxi.db,
poem_yingwen.db, poem_zuozhe.db) with three Tang poems, for the backend replacement to serve at
http://cdn.example/poem/<name>.db (stubs/backend/files/cdn/poem/<name>.db).
Tables and columns are those the kkpoem queries read; blob columns are AES-128-ECB (PKCS#7) of the
UTF-8 text with the blob_key of src/main/res/values/settings.xml, as BlobDecoder decodes them.
Run from the repo root: python3 data/make_poem_dbs.py"""
import os
import re
import sqlite3
import subprocess

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "stubs", "backend", "files", "cdn", "poem")
SETTINGS = os.path.join(ROOT, "src", "main", "res", "values", "settings.xml")
KEY = re.search(r'name="blob_key"[^>]*>([0-9a-fA-F]+)<', open(SETTINGS, encoding="utf-8").read()).group(1)


def blob(text):
    return subprocess.run(["openssl", "enc", "-aes-128-ecb", "-K", KEY, "-nosalt"],
                          input=text.encode("utf-8"), stdout=subprocess.PIPE, check=True).stdout


# id, title, author, dynasty, type, text, notes, translation, appreciation, english
POEMS = [
    (1, "静夜思", "李白", "唐", 1,
     "床前明月光，疑是地上霜。\n举头望明月，低头思故乡。",
     "①静夜思：在安静的夜晚产生的思绪。\n②疑：好像。\n③举头：抬头。\n④故乡：家乡。",
     "明亮的月光洒在床前，好像地上泛起了一层白霜。我禁不住抬起头来，看那天窗外空中的一轮明月，"
     "不由得低头沉思，想起远方的家乡。",
     "这首诗写远客思乡之情。前两句写月光如霜，后两句由望月转到思乡，语言清新朴素，意味深长。",
     "Thoughts on a Quiet Night\nBefore my bed the moonlight lies, like frost upon the ground.\n"
     "I raise my head to see the moon, and lower it, thinking of home."),
    (2, "春晓", "孟浩然", "唐", 1,
     "春眠不觉晓，处处闻啼鸟。\n夜来风雨声，花落知多少。",
     "①晓：天刚亮的时候。\n②闻：听见。\n③啼鸟：鸟的啼叫声。",
     "春天睡得香甜，不知不觉天就亮了，到处可以听见小鸟的鸣叫声。回想昨夜的阵阵风雨声，"
     "不知吹落了多少花朵。",
     "诗人抓住春天早晨刚醒时的一瞬间，写出了对春天的喜爱和对落花的怜惜，浅显自然而韵味无穷。",
     "Spring Morning\nIn spring I sleep and miss the dawn; everywhere the birds are singing.\n"
     "Last night came the sound of wind and rain; how many flowers have fallen?"),
    (3, "登鹳雀楼", "王之涣", "唐", 0,
     "白日依山尽，黄河入海流。\n欲穷千里目，更上一层楼。",
     "①鹳雀楼：旧址在山西永济，楼高三层，前对中条山，下临黄河。\n②穷：尽，使达到极点。",
     "夕阳依傍着山峦慢慢沉没，滔滔黄河朝着大海汹涌奔流。想要看到千里之外的风光，"
     "那就要再登上更高的一层城楼。",
     "前两句写所见的壮阔景色，后两句写登高望远的愿望，寓含着站得高才能看得远的道理。",
     "At Heron Tower\nThe white sun sets behind the hills; the Yellow River flows into the sea.\n"
     "To see a thousand miles further, climb one more storey."),
]

AUTHORS = [
    (1, "李白", "李白（701—762），字太白，号青莲居士，唐代诗人，被后人誉为“诗仙”。"),
    (2, "孟浩然", "孟浩然（689—740），襄州襄阳人，唐代山水田园派诗人。"),
    (3, "王之涣", "王之涣（688—742），字季凌，唐代诗人，以边塞诗著称。"),
]

CSS = "body{font-size:18px;line-height:1.6;}"

# summary: initial letter (a=1 … z=26) of a title or author -> "#id#id#"
INITIALS = {"j": [1], "c": [2], "d": [3], "l": [1], "m": [2], "w": [3]}


def new_db(name, version):
    os.makedirs(OUT, exist_ok=True)
    path = os.path.join(OUT, name)
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute("PRAGMA user_version=%d" % version)
    db.execute("CREATE TABLE style(_id INTEGER PRIMARY KEY, css TEXT)")
    db.execute("INSERT INTO style VALUES(1, ?)", (CSS,))
    return db


def make_poem():
    db = new_db("poem.db", 55)
    db.execute("CREATE TABLE poem(_id INTEGER PRIMARY KEY, mingcheng TEXT, zuozhe TEXT, type INTEGER,"
               " chaodai TEXT, sort REAL, yuanwen TEXT, favorite INTEGER DEFAULT 0)")
    for p in POEMS:
        db.execute("INSERT INTO poem VALUES(?,?,?,?,?,?,?,0)", (p[0], p[1], p[2], p[4], p[3], p[0], p[5]))
    db.execute("CREATE TABLE summary(_id INTEGER PRIMARY KEY, poem_id TEXT)")
    for letter, ids in INITIALS.items():
        db.execute("INSERT INTO summary VALUES(?,?)",
                   (ord(letter) - ord("a") + 1, "#" + "#".join(map(str, ids)) + "#"))
    for table, rows in (("jieduan", ["小学", "初中", "高中"]), ("ticai", ["思乡", "写景", "哲理"]),
                        ("zuozhe", [a[1] for a in AUTHORS]), ("leibie", ["五言绝句"]),
                        ("chaodai", ["唐"])):
        db.execute("CREATE TABLE %s(_id INTEGER PRIMARY KEY, text TEXT, sort REAL)" % table)
        for i, t in enumerate(rows, 1):
            db.execute("INSERT INTO %s VALUES(?,?,?)" % table, (i, t, i))
    db.execute("CREATE TABLE keben(_id INTEGER PRIMARY KEY, text TEXT, sort REAL, parent TEXT)")
    db.execute("INSERT INTO keben VALUES(1, '一年级下册', 1, '小学')")
    db.execute("CREATE TABLE mingju(_id INTEGER PRIMARY KEY, poem_id INTEGER, text TEXT, sort REAL)")
    db.execute("INSERT INTO mingju VALUES(1, 1, '举头望明月，低头思故乡。', 1)")
    db.execute("INSERT INTO mingju VALUES(2, 3, '欲穷千里目，更上一层楼。', 2)")
    db.commit()
    db.close()


def make_blob_db(name, version, table, column, index):
    db = new_db(name, version)
    db.execute("CREATE TABLE %s(_id INTEGER PRIMARY KEY, %s BLOB)" % (table, column))
    for p in POEMS:
        db.execute("INSERT INTO %s VALUES(?,?)" % table, (p[0], blob(p[index])))
    db.commit()
    db.close()


def make_zuozhe():
    db = new_db("poem_zuozhe.db", 1)
    db.execute("CREATE TABLE zuozhe(_id INTEGER PRIMARY KEY, name TEXT, jieshao TEXT)")
    db.executemany("INSERT INTO zuozhe VALUES(?,?,?)", AUTHORS)
    db.commit()
    db.close()


if __name__ == "__main__":
    make_poem()
    make_blob_db("poem_zhujie.db", 10, "zhujie", "zhujie", 6)
    make_blob_db("poem_yiwen.db", 1, "yiwen", "yiwen", 7)
    make_blob_db("poem_shangxi.db", 10, "shangxi", "shangxi", 8)
    # YingwenQuery reads the English text from table yiwen, column zhujie
    make_blob_db("poem_yingwen.db", 1, "yiwen", "zhujie", 9)
    make_zuozhe()
