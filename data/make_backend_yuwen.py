"""Writes the backend replacement's Chinese textbook presses, books, catalogs, lessons, explanations and
dictation words (stubs/backend/data/yuwen_presses.json, yuwen_books.json, yuwen_catalogs.json,
yuwen_lessons.json, yuwen_explains.json, yuwen_dictations.json) from the same books and lessons as the
book packages (make_yuwen_book_db.py, run first: a book's size is its package's), so online and
downloaded books agree: each book's lessons have their own ids (lesson_id) and carry the book's id in
"type", as in its package. A lesson's "audio" is its reading, a placeholder tone served from
stubs/backend/files/audio-cdn/yuwen/<id>.mp3 (the sample book's lesson ids 1001, 1002, by text)."""
import json
import os

from make_yuwen_book_db import LESSONS, EXPLAINS, BOOKS, PRESSES, GRADES, SERVED, lesson_id

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "stubs", "backend", "data")


def lesson(book_id, l):
    _id, title, content, subtitle, unit, count, t, dictation, review, extra, completed, text, verses = l
    return {"id": lesson_id(book_id, _id), "type": book_id, "title": title, "content": content, "subtitle": subtitle,
            "audio": "http://audio-cdn.example/yuwen/%d.mp3" % _id,
            "unit": unit, "count": count, "lastIndex": t, "jsonContent": text, "verseJson": verses,
            "dictation": json.loads(dictation), "review": json.loads(review), "extra": json.loads(extra),
            "completed": json.loads(completed)}


def write(name, data):
    with open(os.path.join(OUT, name), "w", encoding="utf-8") as f:
        json.dump({"status": 200, "message": "success", "data": data}, f, ensure_ascii=False, indent=1)
        f.write("\n")


def book(_id, stage, press, grade):
    return {"id": _id, "stage": stage, "pressId": press, "gradeId": grade, "gradeName": GRADES[grade],
            "termName": "下册", "image": "http://img.example/yuwen/%d.png" % _id,
            "size": os.path.getsize(os.path.join(SERVED, "book_%d.db" % _id))}


def catalog(_id, stage, press, grade):
    return {"book": {"id": _id, "gradeId": grade, "termId": 2, "pressId": press, "pressName": PRESSES[press],
                     "gradeName": GRADES[grade], "termName": "下册", "alias": "",
                     "image": "http://img.example/yuwen/%d.png" % _id},
            "categories": [{"i": str(lesson_id(_id, l[0])), "n": l[1], "m": l[2], "u": l[4], "b": str(l[5]), "t": str(l[6])}
                           for l in LESSONS]}


if __name__ == "__main__":
    write("yuwen_presses.json", [{"id": p, "name": n, "stage": sorted({b[1] for b in BOOKS if b[2] == p})}
                                 for p, n in PRESSES.items()])
    write("yuwen_books.json", [book(*b) for b in BOOKS])
    write("yuwen_catalogs.json", [catalog(*b) for b in BOOKS])
    write("yuwen_lessons.json", [lesson(b[0], l) for b in BOOKS for l in LESSONS])
    chars = {}
    for l in LESSONS:
        for column in l[7:11]:
            for c in json.loads(column):
                words = chars.setdefault(c["t"], {"character": c["t"], "pinyin": c["s"], "words": []})["words"]
                words += [{"word": w["t"], "pinyin": w["s"], "grade": 1} for w in c["w"]]
    write("yuwen_dictations.json", list(chars.values()))
    write("yuwen_explains.json", [{"id": b[0] * 100 + e[0], "kewenId": lesson_id(b[0], e[1]), "title": e[2],
                                   "content": e[3]} for b in BOOKS for e in EXPLAINS])
