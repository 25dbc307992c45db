#!/usr/bin/env python3
"""Usage: holdback.py [--out DIR [--r RDIR]]. Without --out it rewrites pom.xml; with --out it leaves the
compiled classes in DIR/classes and the list in DIR/held.txt (for build/runtest.sh).
Finds the files that don't compile yet, and every file that uses one of them, and writes that
list into pom.xml's <excludes> (the build's hold-back list). Run after `mvn -B generate-sources`."""
import os, re, subprocess, sys, tempfile
top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(top)
roots = ['src/main/java', 'stubs/sdk']
files = {}
for r in roots:
    for d, _, fs in os.walk(r):
        for f in fs:
            if f.endswith('.java'):
                p = os.path.join(d, f)
                files[p] = os.path.relpath(p, r)
args = sys.argv[1:]
outdir = args[args.index('--out') + 1] if '--out' in args else None
rdir = args[args.index('--r') + 1] if '--r' in args else 'target/generated-sources/r'
rfiles = [os.path.join(d, f) for d, _, fs in os.walk(rdir) for f in fs if f.endswith('.java')]
cp = ':'.join(x for x in open('target/cp.txt').read().strip().split(':') if x.endswith('.jar')) + ':target/aar-classes'
info = {}
for p in files:
    text = open(p, encoding='utf-8', errors='replace').read()
    pkg = re.search(r'^\s*package\s+([\w.]+)\s*;', text, re.M)
    info[p] = (pkg.group(1) if pkg else '', os.path.basename(p)[:-5], set(re.findall(r'\b[A-Z]\w*', text)),
               set(re.findall(r'^\s*import\s+(?:static\s+)?([\w.]+(?:\.\*)?)\s*;', text, re.M)), text)

def users(held):
    """Files that name a class of a held file: same package, imported, or written out in full."""
    names = {}
    for h in held:
        pkg, cls, _, _, _ = info[h]
        names.setdefault(cls, set()).add(pkg)
    more = set()
    for p, (pkg, cls, words, imports, text) in info.items():
        if p in held:
            continue
        for w in words & names.keys():
            if any(q == pkg or q + '.' + w in imports or q + '.*' in imports or (q + '.' + w) in text for q in names[w]):
                more.add(p)
                break
    return more

held = set()
tmp = outdir or tempfile.mkdtemp()
os.makedirs(tmp + '/empty', exist_ok=True)
while True:
    srcs = [p for p in files if p not in held] + rfiles
    open(tmp + '/srcs', 'w').write('\n'.join(srcs))
    out = subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-Xmaxerrs', '100000', '-proc:none',
                          '-d', tmp + '/classes', '-cp', cp, '-sourcepath', tmp + '/empty', '@' + tmp + '/srcs'],
                         capture_output=True, text=True).stderr
    bad = {m for m in re.findall(r'^(\S+\.java):\d+: error:', out, re.M)} - held
    bad = {os.path.relpath(b, top) if os.path.isabs(b) else b for b in bad}
    if not bad:
        break
    if any(b not in files for b in bad):
        sys.exit('errors outside the app sources:\n' + out[:3000])
    held |= bad
    while True:
        more = users(held)
        if not more:
            break
        held |= more
    print(f'{len(held)} held back', file=sys.stderr)
names = sorted(files[p] for p in held)
if outdir:
    open(outdir + '/held.txt', 'w').write('\n'.join(sorted(held)) + '\n')
    print(f'{len(names)} of {len(files)} files held back')
    sys.exit(0)
pom = open('pom.xml').read()
body = "".join(f"\n            <exclude>{n.replace('$', '?')}</exclude>" for n in names)
pom = re.sub(r'(<excludes>).*?(\s*</excludes>)', lambda m: m.group(1) + body + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print(f'{len(names)} of {len(files)} files held back')
