#!/usr/bin/env python3
"""Copies src/main/java into target/src-main, less the files that excluded-sources.txt (or the file that
$EXCLUDED_SOURCES names) lists: glob patterns relative to src/main/java, '#' starts a comment. Maven compiles the copy."""
import fnmatch, os, shutil, sys
base, target = sys.argv[1], sys.argv[2]
patterns = []
for line in open(os.environ.get('EXCLUDED_SOURCES') or os.path.join(base, 'excluded-sources.txt'), encoding='utf-8'):
    line = line.split('#', 1)[0].strip()
    if line: patterns.append(line)
src, out = os.path.join(base, 'src/main/java'), os.path.join(target, 'src-main')
shutil.rmtree(out, ignore_errors=True)
kept = left = 0
for d, _, files in os.walk(src):
    for f in files:
        rel = os.path.relpath(os.path.join(d, f), src)
        if any(fnmatch.fnmatchcase(rel, p) for p in patterns):
            left += 1
            continue
        os.makedirs(os.path.join(out, os.path.dirname(rel)), exist_ok=True)
        shutil.copy2(os.path.join(d, f), os.path.join(out, rel))
        kept += 1
print(f'prepare-sources: {kept} files in the build, {left} left out by excluded-sources.txt')
