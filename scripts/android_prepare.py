#!/usr/bin/env python3
"""Build step that stands in for the Android Gradle plugin (run by Maven in generate-sources).

1. Expands the classes of every AAR that maven-dependency-plugin copied into target/aar/main (into target/classes)
   and target/aar/test (into target/test-classes), so that kotlinc, javac and surefire find them.
2. Copies the AARs' res folders, rewritten into the forms Debian's aapt v1 reads, and runs aapt once: R classes of
   every library package into target/generated-sources/r (the app's own R.java is the committed one) and
   target/resources.ap_, the resources file Robolectric reads through com/android/tools/test_config.properties.
"""
import fcntl, glob, io, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(base, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.evdatec.signage"


def expand_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name.endswith(".jar") and (name == "classes.jar" or name.startswith("libs/")):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as j:
                    for entry in j.namelist():
                        if entry.endswith("/") or entry.upper().startswith("META-INF/MANIFEST") \
                                or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", entry, re.I):
                            continue
                        out = os.path.join(dest, entry)
                        os.makedirs(os.path.dirname(out), exist_ok=True)
                        with open(out, "wb") as f:
                            f.write(j.read(entry))


def version_too_new(folder):
    m = re.search(r"-v(\d+)$", folder)
    return m is not None and int(m.group(1)) >= 30


def rewrite_res(aar, dest, macros):
    """Unpacks res/ of one AAR into dest with the rewrites aapt v1 needs; returns True if it had res."""
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not names:
            return False
        for n in names:
            folder = n.split("/")[1]
            if version_too_new(folder):
                continue
            out = os.path.join(dest, n[4:])
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = z.read(n)
            if n.endswith(".xml"):
                text = data.decode("utf-8")
                if folder.startswith("values"):
                    text = re.sub(r"<id\s+name=(\"[^\"]*\")\s*/>", r'<item type="id" name=\1/>', text)
                    text = re.sub(r"<id\s+name=(\"[^\"]*\")\s*>([^<]*)</id>", r'<item type="id" name=\1>\2</item>', text)
                    for mname, mval in re.findall(r"<macro\s+name=\"([^\"]+)\"\s*>([^<]*)</macro>", text):
                        macros[mname] = mval.strip()
                    text = re.sub(r"\s*<macro\s+name=\"[^\"]+\"\s*>[^<]*</macro>", "", text)
                    text = re.sub(r"(<attr\s+name=\"android:[^\"]+\")\s+format=\"[^\"]*\"", r"\1", text)
                    text = re.sub(r"<attr\s+format=\"[^\"]*\"\s+(name=\"android:[^\"]+\")", r"<attr \1", text)
                    text = re.sub(r"<dimen\s+name=(\"[^\"]*\")\s*>([^<]*%)</dimen>", r'<item type="dimen" name=\1>\2</item>', text)
                    text = re.sub(r"(<declare-styleable\s+name=\"ColorStateListItem\"\s*>.*?)\s*<attr\s+name=\"android:lStar\"\s*/>",
                                  r"\1", text, flags=re.S)
                else:
                    text = text.replace("\"@id/", "\"@+id/")
                if "android:lStar=" in text:
                    text = text.replace("android:lStar=", "app:lStar=")
                    if "xmlns:app=" not in text:
                        text = re.sub(r"(<[a-zA-Z-]+)", r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', text, count=1)
                data = text.encode("utf-8")
            with open(out, "wb") as f:
                f.write(data)
    return True


def aar_package(aar):
    with zipfile.ZipFile(aar) as z:
        if "AndroidManifest.xml" not in z.namelist():
            return None
        m = re.search(r"package=\"([^\"]+)\"", z.read("AndroidManifest.xml").decode("utf-8"))
        has_r = "R.txt" in z.namelist() and z.read("R.txt").strip()
        return m.group(1) if m and has_r else None


def main():
    main_aars = sorted(glob.glob(os.path.join(target, "aar", "main", "*.aar")))
    test_aars = sorted(glob.glob(os.path.join(target, "aar", "test", "*.aar")))
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    stamp = os.path.join(target, "aar", "expanded.txt")
    listing = "\n".join(os.path.basename(a) for a in main_aars + test_aars)
    if not os.path.exists(stamp) or open(stamp).read() != listing or not os.path.isdir(classes):
        for aar in main_aars:
            expand_classes(aar, classes)
        for aar in test_aars:
            expand_classes(aar, test_classes)
        with open(stamp, "w") as f:
            f.write(listing)

    res_root = os.path.join(target, "aar", "res")
    shutil.rmtree(res_root, ignore_errors=True)
    macros, res_dirs, packages = {}, [], []
    for aar in main_aars:
        dest = os.path.join(res_root, os.path.basename(aar)[:-4])
        if rewrite_res(aar, dest, macros):
            res_dirs.append(dest)
        pkg = aar_package(aar)
        if pkg and pkg != APP_PACKAGE and pkg not in packages:
            packages.append(pkg)
    if macros:
        for d in res_dirs:
            for path in glob.glob(os.path.join(d, "**", "*.xml"), recursive=True):
                text = open(path, encoding="utf-8").read()
                if "@macro/" in text:
                    text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
                    open(path, "w", encoding="utf-8").write(text)

    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = open(os.path.join(base, "src", "main", "AndroidManifest.xml"), encoding="utf-8").read()
    for newer in ("dataExtractionRules", "foregroundServiceType"):
        manifest = re.sub(r"\s+android:%s=\"[^\"]*\"" % newer, "", manifest)
    aapt_manifest = os.path.join(target, "aar", "AndroidManifest.xml")
    open(aapt_manifest, "w", encoding="utf-8").write(manifest)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", aapt_manifest, "-S", os.path.join(base, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", FRAMEWORK, "-J", gen, "-F", os.path.join(target, "resources.ap_"),
            "--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)

    os.remove(os.path.join(gen, *APP_PACKAGE.split("."), "R.java"))
    for path in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        text = open(path, encoding="utf-8").read()
        m = re.search(r"public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);", text)
        if m and "ColorStateListItem_android_lStar" not in text:
            text = text.replace(m.group(0), m.group(0) + "\n        public static final int ColorStateListItem_android_lStar=%s;" % m.group(2))
            open(path, "w", encoding="utf-8").write(text)

    config = os.path.join(test_classes, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n" % (
            os.path.join(target, "resources.ap_"), os.path.join(base, "src", "main", "AndroidManifest.xml"), APP_PACKAGE))


os.makedirs(os.path.join(target, "aar"), exist_ok=True)
with open(os.path.join(target, "aar", ".lock"), "w") as lock:
    fcntl.flock(lock, fcntl.LOCK_EX)
    main()
