#!/usr/bin/env python3
"""Takes the AARs that maven-dependency-plugin copied to target/aars apart, compiles the app's
resources with the libraries' through Debian's aapt and puts everything on the class path.

Run by Maven in generate-sources (pom.xml). Writes:
  target/classes/...                    the AARs' classes.jar and libs/*.jar, and the libraries' R classes
  target/kidlock.ap_                    the compiled resources, manifest and assets
  target/classes/com/android/tools/test_config.properties   Robolectric's pointer to them
The app's own R.java is committed (its ids are pinned by res/values/public.xml), so the one aapt
writes for cn.weltevo.kidlock is dropped.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
CLASSES = os.path.join(T, 'classes')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP = 'cn.weltevo.kidlock'


def patch_res(res):
    """The edits aapt1 needs in newer library resources (see build-notes)."""
    for d in os.listdir(res):
        m = re.search(r'-v(\d+)$', d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    for path in glob.glob(os.path.join(res, '*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            s = t = f.read()
        kind = os.path.basename(os.path.dirname(path))
        if kind.startswith('values'):
            t = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', t)
            t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
            t = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', t)
            t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', t)
        elif kind.startswith('layout'):
            t = t.replace('"@id/', '"@+id/')
        if t != s:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(t)


def unpack(aar):
    """Unpacks one AAR once; returns (package, res dir or None)."""
    out = os.path.join(T, 'aar', os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out + '.tmp')
        res = os.path.join(out + '.tmp', 'res')
        if os.path.isdir(res):
            patch_res(res)
        for jar in [os.path.join(out + '.tmp', 'classes.jar')] + glob.glob(os.path.join(out + '.tmp', 'libs', '*.jar')):
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(CLASSES, [n for n in z.namelist()
                                            if not n.startswith('META-INF') or n.endswith('.kotlin_module')])
        os.rename(out + '.tmp', out)
    with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
        pkg = re.search(r'package="([^"]+)"', f.read()).group(1)
    res = os.path.join(out, 'res')
    return pkg, res if os.path.isdir(res) and os.listdir(res) else None


def newest(*paths):
    times = [0.0]
    for p in paths:
        for d, _, fs in os.walk(p):
            times += [os.path.getmtime(os.path.join(d, f)) for f in fs]
        if os.path.isfile(p):
            times.append(os.path.getmtime(p))
    return max(times)


def main():
    os.makedirs(CLASSES, exist_ok=True)
    libs = [unpack(a) for a in sorted(glob.glob(os.path.join(T, 'aars', '*.aar')))]
    res = os.path.join(ROOT, 'src', 'main', 'res')
    manifest = os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml')
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    apk = os.path.join(T, 'kidlock.ap_')
    gen = os.path.join(T, 'generated-sources', 'r')
    if not os.path.isfile(apk) or os.path.getmtime(apk) < newest(res, manifest, assets, __file__):
        shutil.rmtree(gen, ignore_errors=True)
        os.makedirs(gen)
        cmd = ['aapt', 'package', '-f', '-m', '-M', manifest, '-S', res]
        for _, r in libs:
            if r:
                cmd += ['-S', r]
        cmd += ['--auto-add-overlay', '-I', FRAMEWORK, '-J', gen, '-F', apk + '.tmp',
                '--extra-packages', ':'.join(sorted({p for p, r in libs if r and p != APP}))]
        if os.path.isdir(assets):
            cmd += ['-A', assets]
        subprocess.run(cmd, check=True)
        os.remove(os.path.join(gen, *APP.split('.'), 'R.java'))
        sources = glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True)
        subprocess.run(['javac', '-nowarn', '--release', '17', '-d', CLASSES] + sources, check=True)
        os.replace(apk + '.tmp', apk)
    props = os.path.join(CLASSES, 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(props), exist_ok=True)
    with open(props, 'w', encoding='utf-8') as f:
        f.write(f'android_resource_apk={apk}\nandroid_merged_manifest={manifest}\nandroid_custom_package={APP}\n')


if __name__ == '__main__':
    sys.exit(main())
