#!/usr/bin/env python3
"""Pins every resource that the res folders hold to its number in the committed R.java.

Writes values/public.xml and values/ids.xml into OUT, a copy of src/main/res, so that aapt gives
each resource the id that R.java (the app's own R) already names.
usage: public.py R.java OUT RES...
"""
import os, re, sys

r_java, out, res_dirs = sys.argv[1], sys.argv[2], sys.argv[3:]
ids = {}
kind = None
for line in open(r_java, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.match(r"\s*public static final int (\w+)=(0x[0-9a-f]+);", line)
    if m and kind != "styleable":
        ids[(kind, m.group(1))] = m.group(2)

present = set()
for res in res_dirs:
    for folder in os.listdir(res):
        kind = folder.split("-")[0]
        for name in os.listdir(os.path.join(res, folder)):
            path = os.path.join(res, folder, name)
            if kind != "values":
                present.add((kind, name.split(".")[0]))
            if kind in ("values", "layout", "menu"):
                text = open(path, encoding="utf-8").read()
                for t, n in re.findall(r"<(string|color|dimen|array|string-array|style|attr|item type=\"id\")\s+name=\"(\w+)\"", text):
                    t = {"string-array": "array", 'item type="id"': "id"}.get(t, t)
                    present.add((t, n))
                for n in re.findall(r"@\+id/(\w+)", text):
                    present.add(("id", n))

with open(os.path.join(out, "values", "public.xml"), "w", encoding="utf-8") as f:
    f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for (kind, name), num in sorted(ids.items(), key=lambda kv: kv[1]):
        if (kind, name) in present or kind == "id":
            f.write(f'    <public type="{kind}" name="{name}" id="{num}" />\n')
    f.write("</resources>\n")
with open(os.path.join(out, "values", "ids.xml"), "w", encoding="utf-8") as f:
    f.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
    for (kind, name) in sorted(ids):
        if kind == "id":
            f.write(f'    <item type="id" name="{name}" />\n')
    f.write("</resources>\n")
