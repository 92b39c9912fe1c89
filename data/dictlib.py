"""Shared helpers of the dictionary data makers: the blob key from settings.xml, AES blobs
(openssl, as BlobDecoder decodes them), and writing a fresh SQLite file."""
import os
import re
import sqlite3
import subprocess

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
ASSETS = os.path.join(ROOT, 'src', 'main', 'assets')
# Packages the app downloads: served by the backend replacement as http://cdn.example/dict/NAME
PACKAGES = os.path.join(ROOT, 'stubs', 'backend', 'files', 'cdn', 'dict')


def blob_key():
    with open(os.path.join(ROOT, 'src', 'main', 'res', 'values', 'settings.xml'), encoding='utf-8') as f:
        return re.search(r'name="blob_key"[^>]*>([0-9a-fA-F]+)<', f.read()).group(1)


def blob(text):
    """AES-128/ECB/PKCS5 of the UTF-8 text: what BlobDecoder.decode turns back into text."""
    return subprocess.run(['openssl', 'enc', '-aes-128-ecb', '-K', blob_key(), '-nosalt'],
                          input=text.encode('utf-8'), stdout=subprocess.PIPE, check=True).stdout


def new_db(path, version=1):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.execute('PRAGMA user_version=%d' % version)
    return db


def add_style(db):
    """The style table every dictionary database has (CssStyleLoader): css by DictPrefs mode."""
    db.execute('CREATE TABLE style (_id INTEGER PRIMARY KEY, css TEXT)')
    for mode, size in ((1, 16), (2, 18), (3, 20), (4, 16)):
        db.execute('INSERT INTO style VALUES (?, ?)',
                   (mode, '<style>body{font-size:%dpx;line-height:1.6;color:#333333}</style>' % size))


def finish(db):
    db.commit()
    db.execute('VACUUM')
    db.close()


# A few real characters: (zi, readings with tone marks, toneless syllables, radical, total strokes,
# strokes outside the radical, stroke order (1 héng 2 shù 3 piě 4 diǎn 5 zhé), structure, frequency)
CHARS = [
    ('一', ['yī'], ['yi'], '一', 1, 0, '1', 1, 2),
    ('人', ['rén'], ['ren'], '人', 2, 0, '34', 1, 2),
    ('大', ['dà', 'dài', 'tài'], ['da', 'dai', 'tai'], '大', 3, 0, '134', 1, 2),
    ('口', ['kǒu'], ['kou'], '口', 3, 0, '251', 1, 2),
    ('中', ['zhōng', 'zhòng'], ['zhong'], '丨', 4, 3, '2512', 1, 2),
    ('好', ['hǎo', 'hào'], ['hao'], '女', 6, 3, '531521', 2, 2),
    ('国', ['guó'], ['guo'], '囗', 8, 5, '25112141', 5, 2),
]

# Radicals: (radical, strokes, sort)
RADICALS = [('一', 1, 1), ('丨', 1, 2), ('人', 2, 1), ('口', 3, 1), ('囗', 3, 2), ('大', 3, 3), ('女', 3, 4)]

# Words: (word, pinyin, toneless, type, frequency, synonyms, antonyms, note)
WORDS = [
    ('中国', 'zhōng guó', 'zhongguo', 1, 5, '华夏', '', '{b}中国{/b}：我国的名称。古代指中原地区，与“四夷”相对。'),
    ('大人', 'dà rén', 'daren', 1, 4, '成人', '小孩', '{b}大人{/b}：①成年人。②旧时对长辈的敬称，多用于书信。'),
    ('人口', 'rén kǒu', 'renkou', 1, 4, '', '', '{b}人口{/b}：居住在一定地域内的人的总数；也指一户人家的人数。'),
    ('一口', 'yī kǒu', 'yikou', 1, 3, '', '', '{b}一口{/b}：①一张嘴。②满口，全口：一口好牙。'),
    ('好人', 'hǎo rén', 'haoren', 1, 3, '善人', '坏人', '{b}好人{/b}：品行好的人；也指身体健康的人。'),
]

# Notes of the reference works, by character
NOTES = {
    '一': '数目，最小的正整数。同一：一样。专一：一心一意。',
    '人': '能制造工具并使用工具进行劳动的高等动物。别人，他人。',
    '大': 'dà：在体积、面积、数量、力量、强度等方面超过一般或所比较的对象。dài：大夫（医生）。tài：古同“太”。',
    '口': '人和动物进饮食的器官，也是发声器官的一部分。出入通过的地方：门口、港口。',
    '中': 'zhōng：和四方、上下或两端距离同等的地位；中心。zhòng：正对上，恰好合上：中选、中奖。',
    '好': 'hǎo：优点多的，使人满意的。hào：喜爱：爱好、好学。',
    '国': '国家：中国、国土、国旗。',
}


def py_wrap(items):
    """Columns stored with one '#' at each end and '#' between items: ['a', 'b'] -> '#a#b#'."""
    return '#' + '#'.join(items) + '#' if items else None
