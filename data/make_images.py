#!/usr/bin/env python3
"""Makes the images that the backend data names (http[s]://img.example/PATH in
stubs/backend/data/*.json: picture book and recommendation covers, video and book covers, news
images, portraits) as placeholders served at stubs/backend/files/img/PATH: a small PNG of one
solid colour, each its own (a hue taken from the path).

Run from the repository root after changing the backend data: python3 data/make_images.py
"""
import colorsys, glob, hashlib, os, re, struct, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(ROOT, 'stubs/backend/data')
FILES = os.path.join(ROOT, 'stubs/backend/files')
SIZES = {'picture': (60, 80), 'portrait': (48, 48)}  # others 80x60


def png(r, g, b, w, h):
    """A solid colour PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes((r, g, b)) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def main():
    paths = set()
    for name in glob.glob(os.path.join(DATA, '*.json')):
        paths.update(re.findall(r'https?://img\.example/([^"?#\s]+)', open(name, encoding='utf-8').read()))
    for path in sorted(paths):
        hue = int(hashlib.md5(path.encode()).hexdigest()[:4], 16) / 65536.0
        colour = [int(c * 255) for c in colorsys.hsv_to_rgb(hue, 0.55, 0.85)]
        out = os.path.join(FILES, 'img', path)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        open(out, 'wb').write(png(*colour, *SIZES.get(path.split('/')[0], (80, 60))))


if __name__ == '__main__':
    main()
