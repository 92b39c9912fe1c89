"""Writes the backend replacement's Chinese textbook lessons, explanations and dictation words
(stubs/backend/data/yuwen_lessons.json, yuwen_explains.json, yuwen_dictations.json) from the same
lessons as the book package (make_yuwen_book_db.py), so online and downloaded lessons agree. A lesson's
"audio" is its reading, a placeholder tone served from stubs/backend/files/audio-cdn/yuwen/<id>.mp3."""
import json
import os

from make_yuwen_book_db import LESSONS, EXPLAINS

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "stubs", "backend", "data")


def lesson(l):
    _id, title, content, subtitle, unit, count, t, dictation, review, extra, completed, text, verses = l
    return {"id": _id, "type": 2, "title": title, "content": content, "subtitle": subtitle,
            "audio": "http://audio-cdn.example/yuwen/%d.mp3" % _id,
            "unit": unit, "count": count, "lastIndex": t, "jsonContent": text, "verseJson": verses,
            "dictation": json.loads(dictation), "review": json.loads(review), "extra": json.loads(extra),
            "completed": json.loads(completed)}


def write(name, data):
    with open(os.path.join(OUT, name), "w", encoding="utf-8") as f:
        json.dump({"status": 200, "message": "success", "data": data}, f, ensure_ascii=False, indent=1)
        f.write("\n")


if __name__ == "__main__":
    write("yuwen_lessons.json", [lesson(l) for l in LESSONS])
    chars = {}
    for l in LESSONS:
        for column in l[7:11]:
            for c in json.loads(column):
                words = chars.setdefault(c["t"], {"character": c["t"], "pinyin": c["s"], "words": []})["words"]
                words += [{"word": w["t"], "pinyin": w["s"], "grade": 1} for w in c["w"]]
    write("yuwen_dictations.json", list(chars.values()))
    write("yuwen_explains.json", [{"id": e[0], "kewenId": e[1], "title": e[2], "content": e[3]} for e in EXPLAINS])
