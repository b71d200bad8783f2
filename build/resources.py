#!/usr/bin/env python3
"""Compiles src/main/res with Debian's aapt into the resource table Robolectric loads, and writes R.

The ids of the first commit's hand-kept R (moved to build/R.java) are kept: every name it lists that res/ defines is
pinned with a generated public.xml. Usage: build/resources.py <target dir>
"""
import glob, os, re, shutil, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
MAIN = os.path.join(ROOT, 'src', 'main')
RES = os.path.join(MAIN, 'res')
KEPT_R = os.path.join(ROOT, 'build', 'R.java')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'attr': 'attr',
              'string-array': 'array', 'integer-array': 'array', 'array': 'array'}


def defined():
    """(type, name) of every resource that res/ defines."""
    found = set()
    for path in glob.glob(os.path.join(RES, '*', '*')):
        kind = os.path.basename(os.path.dirname(path)).split('-')[0]
        text = open(path, encoding='utf-8', errors='replace').read() if path.endswith('.xml') else ''
        if kind == 'values':
            for tag, name in re.findall(r'<([a-z-]+)\s+name="([^"]+)"', text):
                if tag in VALUE_TAGS:
                    found.add((VALUE_TAGS[tag], name))
                elif tag == 'item':
                    found.update(('id', n) for n in re.findall(r'<item\s+name="([^"]+)"\s+type="id"', text))
        else:
            found.add((kind, os.path.basename(path).split('.')[0]))
        found.update(('id', n) for n in re.findall(r'@\+id/(\w+)', text))
    return found


def main(target):
    pinned = os.path.join(target, 'res-public', 'values')
    os.makedirs(pinned, exist_ok=True)
    have = defined()
    rows = []
    kind = None
    for line in open(KEPT_R, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.match(r'\s*public static final int (\w+) = (0x7f[0-9a-f]{6});', line)
        if m and kind != 'styleable' and (kind, m.group(1)) in have:
            rows.append('  <public type="%s" name="%s" id="%s"/>' % (kind, m.group(1), m.group(2)))
    with open(os.path.join(pinned, 'public.xml'), 'w') as f:
        f.write('<resources>\n%s\n</resources>\n' % '\n'.join(rows))
    flat = os.path.join(target, 'r-flat')
    os.makedirs(flat, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', os.path.join(MAIN, 'AndroidManifest.xml'),
           '-S', RES, '-S', os.path.dirname(pinned), '-I', FRAMEWORK,
           '-F', os.path.join(target, 'vellamo.ap_'), '-J', flat]
    if os.path.isdir(os.path.join(MAIN, 'assets')):
        cmd[3:3] = ['-A', os.path.join(MAIN, 'assets')]
    subprocess.run(cmd, check=True)
    out = os.path.join(target, 'generated-sources', 'r', 'com', 'sysalix', 'vellamo')
    os.makedirs(out, exist_ok=True)
    shutil.copy(os.path.join(flat, 'R.java'), out)


if __name__ == '__main__':
    main(sys.argv[1])
