#!/usr/bin/env python3
"""Copies the app's sources into the folder the compilers read, less the files named in the list.

Usage: sources.py SRC_DIR EXCLUDED_LIST OUT_DIR
The list holds one path a line, relative to SRC_DIR ('#' starts a comment); README.md says why each
stays out of the build.
"""
import os
import shutil
import sys

src, listing, out = sys.argv[1:4]
excluded = set()
with open(listing, encoding='utf-8') as f:
    for line in f:
        line = line.split('#', 1)[0].strip()
        if line:
            excluded.add(line)
shutil.rmtree(out, ignore_errors=True)
for root, _, files in os.walk(src):
    for name in files:
        rel = os.path.relpath(os.path.join(root, name), src)
        if rel not in excluded:
            os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
            shutil.copy2(os.path.join(src, rel), os.path.join(out, rel))
missing = [p for p in excluded if not os.path.isfile(os.path.join(src, p))]
if missing:
    sys.exit('excluded-sources: no such file: ' + ', '.join(sorted(missing)))
