#!/usr/bin/env python3
"""Makes stubs/backend/data/resources.json, what the backend replacement answers at
https://app.example/api/resource/info.do?name=NAME (com.kk.downloader.ResourceInfoClient): for each
content package under stubs/backend/files/cdn its resource name, version (the file's user_version,
which the app compares with the installed package's), download URL, size and MD5.
Dictionary packages take their names and URLs from data/dict_packages.json; poem packages
(cdn/poem), Yuwen books (cdn/yuwen) and English and picture packages (cdn/kkunion) are named
after their files, poem.db being poem_full.
Run from the repo root after the packages are made: python3 data/make_resource_infos.py"""
import hashlib
import json
import os
import sqlite3

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FILES = os.path.join(ROOT, 'stubs', 'backend', 'files')
NAMES = {'poem.db': 'poem_full'}


def info(name, url):
    path = os.path.join(FILES, url.split('://', 1)[1].replace('.example/', '/', 1))
    data = open(path, 'rb').read()
    db = sqlite3.connect(path)
    version = db.execute('PRAGMA user_version').fetchone()[0]
    db.close()
    return {'resourceName': name, 'serviceVersion': version, 'serviceUserversion': '%d.0' % version,
            'supportVersion': 1, 'updateContent': '', 'downloadUrl': url, 'resourceSize': len(data),
            'resourceMd5': hashlib.md5(data).hexdigest()}


infos = [info(p['resourceName'], p['downloadUrl'])
         for p in json.load(open(os.path.join(ROOT, 'data', 'dict_packages.json'), encoding='utf-8'))]
for folder in ('poem', 'yuwen', 'kkunion'):
    directory = os.path.join(FILES, 'cdn', folder)
    for file_name in sorted(os.listdir(directory)) if os.path.isdir(directory) else []:
        if file_name.endswith('.db'):
            infos.append(info(NAMES.get(file_name, file_name[:-3]),
                              'http://cdn.example/%s/%s' % (folder, file_name)))

with open(os.path.join(ROOT, 'stubs', 'backend', 'data', 'resources.json'), 'w', encoding='utf-8') as out:
    json.dump({'status': 200, 'data': infos}, out, ensure_ascii=False, indent=1)
    out.write('\n')
