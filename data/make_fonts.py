#!/usr/bin/python3
"""Makes the dictionary fonts that kkdict/font/TypefaceManager looks for (kkdict.ttf,
kkdict_extenda.ttf, kkdict_extendb1.ttf and the version file) in src/main/assets/font/: copies of
Debian's AR PL UKai CN (apt-get install fonts-arphic-ukai python3-fonttools), cut down to the
characters of the dictionary data, ASCII and the pinyin letters; and font/pinyin.ttf, the pinyin
font of the text views and web pages (util/TypefaceCache, database/WebViewStyle): Debian's DejaVu
Sans cut to ASCII and the pinyin letters."""
import os

from fontTools import subset
from fontTools.ttLib import TTCollection, TTFont

import dictlib

out = os.path.join(dictlib.ASSETS, 'font')
os.makedirs(out, exist_ok=True)
text = set(chr(c) for c in range(0x20, 0x7f)) | set('āáǎàēéěèīíǐìōóǒòūúǔùǖǘǚǜü')
for name in dir(dictlib):
    text |= set(str(getattr(dictlib, name)))
font = TTCollection('/usr/share/fonts/truetype/arphic/ukai.ttc').fonts[0]
options = subset.Options()
options.layout_features = ['*']
subsetter = subset.Subsetter(options)
subsetter.populate(unicodes=sorted(ord(c) for c in text))
subsetter.subset(font)
for name in ('kkdict.ttf', 'kkdict_extenda.ttf', 'kkdict_extendb1.ttf'):
    font.save(os.path.join(out, name))
pinyin = TTFont('/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf')
subsetter = subset.Subsetter(options)
subsetter.populate(text=''.join(chr(c) for c in range(0x20, 0x7f)) + 'āáǎàēéěèīíǐìōóǒòūúǔùǖǘǚǜüńňǹḿ')
subsetter.subset(pinyin)
pinyin.save(os.path.join(out, 'pinyin.ttf'))
with open(os.path.join(out, 'version'), 'w') as f:
    f.write('13')
print(out, len(text), 'characters')
