#!/usr/bin/env python3
"""Finds the files that don't compile yet, and every file that uses one of them, and writes that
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
rfiles = [os.path.join(d, f) for d, _, fs in os.walk('target/generated-sources/r') for f in fs if f.endswith('.java')]
cp = ':'.join(x for x in open('target/cp.txt').read().strip().split(':') if x.endswith('.jar')) + ':target/aar-classes'
held = set()
tmp = tempfile.mkdtemp()
os.makedirs(tmp + '/empty')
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
    print(f'{len(held)} held back', file=sys.stderr)
names = sorted(files[p] for p in held)
pom = open('pom.xml').read()
body = "".join(f"\n            <exclude>{n.replace('$', '?')}</exclude>" for n in names)
pom = re.sub(r'(<excludes>).*?(\s*</excludes>)', lambda m: m.group(1) + body + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print(f'{len(names)} of {len(files)} files held back')
