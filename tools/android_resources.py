#!/usr/bin/env python3
"""Build step: unpacks the AARs that Maven copied, puts their classes on the class path,
cleans their resources for Debian's aapt (v1) and runs aapt to make R and the resource apk.

Usage: android_resources.py <basedir>   (run by exec-maven-plugin in generate-sources)
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
BASE = sys.argv[1] if len(sys.argv) > 1 else '.'
TARGET = os.path.join(BASE, 'target')
AARS = os.path.join(TARGET, 'aars')
UNPACKED = os.path.join(TARGET, 'aar')
CLASSES = os.path.join(TARGET, 'classes')
TEST_CLASSES = os.path.join(TARGET, 'test-classes')
GEN = os.path.join(TARGET, 'generated-sources', 'r')
TEST_RES = os.path.join(TARGET, 'generated-test-resources')
APK = os.path.join(TARGET, 'resources.ap_')
MANIFEST = os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')
COMMITTED_R = {'androidx.viewpager'}   # its R is committed in src/main/java
TEST_ONLY = ('androidx.test',)          # AARs that only the tests need


def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/([A-Za-z0-9_]+)', out))


def unzip_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith('/') or name.endswith('module-info.class') or name.startswith('META-INF/versions/'):
                continue
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(jar.read(name))


def clean_values(text, attrs, macros):
    text = re.sub(r'<macro name="[^"]+">[^<]*</macro>\s*', '', text)
    for name, value in macros.items():
        text = text.replace('@macro/' + name, value)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[A-Za-z0-9_]+")', r'<attr \1', text)
    text = re.sub(r'(<attr name="android:[A-Za-z0-9_]+")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    def styleable(m):
        return re.sub(r'<attr name="android:([A-Za-z0-9_]+)"\s*/>',
                      lambda a: a.group(0) if a.group(1) in attrs else
                      '<attr name="android_%s" format="reference|string|integer|boolean|color|float|dimension|fraction"/>' % a.group(1),
                      m.group(0))
    text = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)
    text = re.sub(r'\s*<item name="android:([A-Za-z0-9_]+)"[^>]*>[^<]*</item>',
                  lambda m: m.group(0) if m.group(1) in attrs else '', text)
    text = re.sub(r'\s*<item name="android:([A-Za-z0-9_]+)"[^>]*/>',
                  lambda m: m.group(0) if m.group(1) in attrs else '', text)
    return text


def clean_res(src, dest, attrs):
    macros = {}
    for root, _, files in os.walk(src):
        for f in files:
            if f.endswith('.xml') and os.path.basename(root).startswith('values'):
                with open(os.path.join(root, f), encoding='utf-8') as fh:
                    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', fh.read()))
    for folder in sorted(os.listdir(src)):
        m = re.search(r'-v(\d+)(-|$)', folder)
        if m and int(m.group(1)) > 29:
            continue
        for f in os.listdir(os.path.join(src, folder)):
            inp, out = os.path.join(src, folder, f), os.path.join(dest, folder, f)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not f.endswith('.xml'):
                shutil.copyfile(inp, out)
                continue
            with open(inp, encoding='utf-8') as fh:
                text = fh.read()
            if folder.startswith('values'):
                text = clean_values(text, attrs, macros)
            else:
                for name, value in macros.items():
                    text = text.replace('@macro/' + name, value)
                if folder.startswith('layout'):
                    text = text.replace('"@id/', '"@+id/')
            with open(out, 'w', encoding='utf-8') as fh:
                fh.write(text)


def main():
    attrs = framework_attrs()
    shutil.rmtree(UNPACKED, ignore_errors=True)
    res_dirs, packages = [], []
    for aar in sorted(os.listdir(AARS)) if os.path.isdir(AARS) else []:
        if not aar.endswith('.aar'):
            continue
        dest = os.path.join(UNPACKED, aar[:-4])
        with zipfile.ZipFile(os.path.join(AARS, aar)) as z:
            z.extractall(dest)
        classes_dir = TEST_CLASSES if aar.startswith(TEST_ONLY) else CLASSES
        for root, _, files in os.walk(dest):
            for f in files:
                if f.endswith('.jar') and (root == dest and f == 'classes.jar' or os.path.basename(root) == 'libs'):
                    with open(os.path.join(root, f), 'rb') as fh:
                        unzip_jar(fh.read(), classes_dir)
        with open(os.path.join(dest, 'AndroidManifest.xml'), encoding='utf-8') as fh:
            package = re.search(r'package="([^"]+)"', fh.read()).group(1)
        if os.path.isdir(os.path.join(dest, 'res')) and os.listdir(os.path.join(dest, 'res')):
            clean_res(os.path.join(dest, 'res'), os.path.join(dest, 'res-clean'), attrs)
            res_dirs.append(os.path.join(dest, 'res-clean'))
            if package not in COMMITTED_R and package not in packages:
                packages.append(package)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '-J', GEN, '-M', MANIFEST, '-S', os.path.join(BASE, 'src', 'main', 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['--auto-add-overlay', '--extra-packages', ':'.join(packages), '-I', FRAMEWORK, '-F', APK]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit(result.returncode)
    config = os.path.join(TEST_RES, 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, 'w') as fh:
        fh.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.peldaria.qummute\n'
                 % (os.path.abspath(MANIFEST), os.path.abspath(APK)))


if __name__ == '__main__':
    main()
