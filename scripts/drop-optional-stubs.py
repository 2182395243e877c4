#!/usr/bin/env python3
"""Deletes from target/classes the classes compiled from stubs/optional: the compile-only stand-ins of the maker's
optional modules. They stay on the compile classpath but off the classpath the app and its tests run with, so that
maggio/library/Dependencies.java finds these modules absent, as in an app built without them."""
import os, re, sys
base, classes = sys.argv[1], sys.argv[2]
src = os.path.join(base, 'stubs/optional/src/main/java')
dropped = 0
for d, _, files in os.walk(src):
    for f in files:
        text = open(os.path.join(d, f), encoding='utf-8').read()
        package = re.search(r'^package\s+([\w.]+)', text, re.M).group(1)
        names = re.findall(r'^(?:public\s+)?(?:(?:abstract|sealed|enum|data|final)\s+)*(?:class|interface|object)\s+(\w+)', text, re.M)
        if f.endswith('.kt'):
            names.append(f[:-3] + 'Kt')
        out = os.path.join(classes, package.replace('.', '/'))
        if not os.path.isdir(out):
            continue
        for c in os.listdir(out):
            if any(c == n + '.class' or c.startswith(n + '$') for n in names):
                os.remove(os.path.join(out, c))
                dropped += 1
print(f'drop-optional-stubs: {dropped} class files of the optional modules left out of target/classes')
