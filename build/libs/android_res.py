#!/usr/bin/env python3
"""Unpacks the AARs that maven-dependency-plugin copied to TARGET/aar and packages the resources.

- each AAR's classes.jar and libs/*.jar are unzipped into TARGET/classes (this module's jar);
- its res/ is rewritten into a form Debian's aapt (v1) takes against framework-res (API 29);
- aapt packages the app's res, assets and manifest with the libraries' res into TARGET/resources.ap_
  and writes R.java for the app and each library package into TARGET/generated-sources/r;
- com/android/tools/test_config.properties tells Robolectric where the apk and manifest are.

Usage: android_res.py TARGET APP_MAIN_DIR FRAMEWORK_RES_APK [EXTRA_AAR_DIR CLASSES_DIR]
With the two extra arguments it only unzips the classes of the AARs in EXTRA_AAR_DIR into CLASSES_DIR.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

LSTAR = 0x01010647  # android.R.attr.lStar (API 31), dropped from the res aapt v1 reads


def unzip_classes(aar, classes):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                tmp = os.path.join(classes, '..', 'tmp.jar')
                with open(tmp, 'wb') as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(tmp) as jar:
                    for entry in jar.namelist():
                        if not entry.endswith('/') and entry != 'META-INF/MANIFEST.MF':
                            jar.extract(entry, classes)
                os.remove(tmp)


def api_level(folder):
    m = re.search(r'-v(\d+)$', folder)
    return int(m.group(1)) if m else 0


def rewrite_values(text):
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<attr format="[^"]*"\s+(name="android:[^"]+")', r'<attr \1', text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
    return text, macros


def rewrite_res(src, dst, macros):
    """Copies one library's res folder, rewritten; collects its macros."""
    for folder in sorted(os.listdir(src)):
        if api_level(folder) > 29:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, name)
            out = os.path.join(dst, folder, name)
            if not name.endswith('.xml'):
                shutil.copyfile(path, out)
                continue
            with open(path, encoding='utf-8') as f:
                text = f.read()
            if folder.startswith('values'):
                text, found = rewrite_values(text)
                macros.update(found)
            text = re.sub(r'\s*android:lStar="[^"]*"', '', text)
            if folder.startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            with open(out, 'w', encoding='utf-8') as f:
                f.write(text)


def apply_macros(res_dirs, macros):
    if not macros:
        return
    pattern = re.compile(r'@macro/([A-Za-z0-9_.]+)')
    for res in res_dirs:
        for root, _, files in os.walk(res):
            for name in files:
                if not name.endswith('.xml'):
                    continue
                path = os.path.join(root, name)
                with open(path, encoding='utf-8') as f:
                    text = f.read()
                if '@macro/' in text:
                    for _ in range(5):  # macros may name macros
                        text = pattern.sub(lambda m: macros[m.group(1)], text)
                    with open(path, 'w', encoding='utf-8') as f:
                        f.write(text)


def add_lstar(r_java):
    """Puts android:lStar back into ColorStateListItem, which androidx.core reads (drops the javadoc)."""
    with open(r_java, encoding='utf-8') as f:
        text = re.sub(r'/\*\*.*?\*/\s*', '', f.read(), flags=re.S)
    m = re.search(r'public static final int\[\] ColorStateListItem = \{([^}]*)\};', text)
    if m:
        text = put_lstar(text, m)
    with open(r_java, 'w', encoding='utf-8') as f:
        f.write(text)


def put_lstar(text, m):
    ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(1))]
    fields = re.findall(r'public static final int ColorStateListItem_(\w+)\s*=\s*(\d+);', text)
    by_index = {int(i): n for n, i in fields}
    named = [(ids[i], by_index[i]) for i in range(len(ids))] + [(LSTAR, 'android_lStar')]
    named.sort()
    text = text.replace(m.group(0), 'public static final int[] ColorStateListItem = {'
                        + ', '.join('0x%08x' % i for i, _ in named) + '};')
    text = re.sub(r'\s*public static final int ColorStateListItem_\w+\s*=\s*\d+;', '', text)
    decl = ''.join('\n        public static final int ColorStateListItem_%s = %d;' % (n, i)
                   for i, (_, n) in enumerate(named))
    text = text.replace('public static final int[] ColorStateListItem = {', decl.lstrip() + '\n        '
                        + 'public static final int[] ColorStateListItem = {', 1)
    return text


def newest(paths):
    t = 0
    for p in paths:
        if os.path.isfile(p):
            t = max(t, os.path.getmtime(p))
        for root, _, files in os.walk(p):
            for name in files:
                t = max(t, os.path.getmtime(os.path.join(root, name)))
    return t


def main():
    target, app, framework = (os.path.abspath(a) for a in sys.argv[1:4])
    if len(sys.argv) > 5:
        classes = os.path.abspath(sys.argv[5])
        os.makedirs(classes, exist_ok=True)
        for aar in sorted(os.listdir(sys.argv[4])):
            unzip_classes(os.path.join(sys.argv[4], aar), classes)
        return
    aars = os.path.join(target, 'aar')
    apk = os.path.join(target, 'resources.ap_')
    manifest = os.path.join(app, 'AndroidManifest.xml')
    inputs = [aars, manifest, os.path.join(app, 'res'), os.path.join(app, 'assets'), __file__]
    gen = os.path.join(target, 'generated-sources', 'r')
    classes = os.path.join(target, 'classes')
    if os.path.isfile(apk) and os.path.isdir(gen) and os.path.getmtime(apk) >= newest(inputs):
        return

    shutil.rmtree(gen, ignore_errors=True)
    lib_res = os.path.join(target, 'aar-res')
    shutil.rmtree(lib_res, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    packages, res_dirs, macros = [], [], {}
    for aar in sorted(os.listdir(aars)):
        path = os.path.join(aars, aar)
        unzip_classes(path, classes)
        with zipfile.ZipFile(path) as z:
            names = z.namelist()
            package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
            if 'R.txt' in names and z.read('R.txt').strip():
                packages.append(package)
            if aar.endswith('-28.0.0.aar'):
                continue  # old support library: only its classes, its res clashes with androidx's
            if any(n.startswith('res/') and not n.endswith('/') for n in names):
                raw = os.path.join(target, 'aar-raw', aar)
                shutil.rmtree(raw, ignore_errors=True)
                z.extractall(raw, [n for n in names if n.startswith('res/')])
                out = os.path.join(lib_res, aar[:-4])
                rewrite_res(os.path.join(raw, 'res'), out, macros)
                res_dirs.append(out)
    apply_macros(res_dirs, macros)
    # aapt v1: the first -S wins a clash; the app first, Material second, then the rest.
    res_dirs.sort(key=lambda d: 0 if os.path.basename(d).startswith('material-') else 1)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-I', framework, '-J', gen, '-F', apk,
           '--extra-packages', ':'.join(sorted(set(packages)))]
    for res in [os.path.join(app, 'res')] + res_dirs:
        cmd += ['-S', res]
    if os.path.isdir(os.path.join(app, 'assets')):
        cmd += ['-A', os.path.join(app, 'assets')]
    subprocess.run(cmd, check=True)
    for root, _, files in os.walk(gen):
        for name in files:
            add_lstar(os.path.join(root, name))

    config = os.path.join(classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.jaltaria.rcloud\n'
                % (manifest, apk))


if __name__ == '__main__':
    main()
