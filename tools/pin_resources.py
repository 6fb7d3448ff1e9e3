#!/usr/bin/env python3
# Pins every resource that src/main/res defines to its number in the committed
# roskilde/R.java (res/values/public.xml), and declares in res/values/ids.xml each id
# that a layout or menu adds with @+id/ and that R.java names, so that aapt can pin it too.
import os, re, sys

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
res = os.path.join(root, 'src/main/res')
r_java = os.path.join(root, 'src/main/java/selrolor/kultur/roskilde/R.java')

numbers, kind = {}, None
for line in open(r_java, encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r'\s*public static final int (\w+) = (-?\d+);', line)
    if m and kind != 'styleable':
        numbers[(kind, m.group(1))] = int(m.group(2))

defined, layout_ids = set(), set()
value_tags = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'drawable': 'drawable',
              'plurals': 'plurals', 'style': 'style', 'attr': 'attr', 'integer': 'integer',
              'string-array': 'array', 'integer-array': 'array', 'array': 'array', 'bool': 'bool'}
for folder in sorted(os.listdir(res)):
    kind = folder.split('-')[0]
    for name in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, name)
        if kind == 'values':
            if name in ('public.xml', 'ids.xml'):
                continue
            text = open(path, encoding='utf-8').read()
            for tag, rname in re.findall(r'<([\w-]+)\s+name="([\w.]+)"', text):
                if tag in value_tags:
                    defined.add((value_tags[tag], rname.replace('.', '_')))
            for rname in re.findall(r'<item\s+type="id"\s+name="(\w+)"', text):
                defined.add(('id', rname))
        else:
            defined.add((kind, name.split('.')[0]))
            if kind in ('layout', 'menu'):
                layout_ids.update(re.findall(r'@\+id/(\w+)', open(path, encoding='utf-8').read()))

ids = sorted(i for i in layout_ids if ('id', i) in numbers and ('id', i) not in defined)
with open(os.path.join(res, 'values/ids.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin_resources.py -->\n<resources>\n')
    out.writelines('    <item type="id" name="%s"/>\n' % i for i in ids)
    out.write('</resources>\n')
defined.update(('id', i) for i in ids)

missing = sorted('%s/%s' % d for d in defined if d not in numbers)
with open(os.path.join(res, 'values/public.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin_resources.py -->\n<resources>\n')
    for kind, name in sorted(d for d in defined if d in numbers):
        out.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, numbers[(kind, name)]))
    out.write('</resources>\n')
if missing:
    print('not in R.java, so not pinned: ' + ', '.join(missing), file=sys.stderr)
