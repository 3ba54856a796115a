#!/usr/bin/env python3
"""Build step run by Maven in generate-sources.

Maven puts no AAR on a class path and its unpack has no archiver for .aar, so this
script opens the AARs that maven-dependency-plugin copied to target/aar: their
classes go into target/classes, their resources are adapted for Debian's aapt 1
(which links against the API 29 framework) and linked with the app's own into
target/resources.ap_, with R generated under target/generated-sources/r.
The assets packaged are src/main/assets merged in target/assets with the bootstrap files that
the web share page serves, taken from the org.webjars:bootstrap jars copied to target/webjars.
Last it writes the test_config.properties through which Robolectric finds the app.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
AARS = os.path.join(TARGET, "aar")
LIBRES = os.path.join(TARGET, "aar-res")
CLASSES = os.path.join(TARGET, "classes")
MANIFEST = os.path.join(BASE, "src", "main", "AndroidManifest.xml")
RES = os.path.join(BASE, "src", "main", "res")
ASSETS = os.path.join(BASE, "src", "main", "assets")
WEBJARS = os.path.join(TARGET, "webjars")
MERGED_ASSETS = os.path.join(TARGET, "assets")
SERVED = re.compile(r"css/bootstrap\.min\.css|fonts/glyphicons-halflings-regular\.\w+")
R_OUT = os.path.join(TARGET, "generated-sources", "r")
APK = os.path.join(TARGET, "resources.ap_")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.share.anyshare.it"


def api_level(folder):
    m = re.search(r"-v(\d+)$", folder)
    return int(m.group(1)) if m else 0


def adapt_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
    return text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')


def copy_res(archive, names, dest):
    for name in names:
        parts = name.split("/")
        if len(parts) != 3 or not parts[2] or api_level(parts[1]) >= 30:
            continue
        data = archive.read(name)
        if parts[1].startswith("values"):
            data = adapt_values(data.decode("utf-8")).encode("utf-8")
        elif parts[1].startswith("layout"):
            data = data.replace(b'"@id/', b'"@+id/')
        out = os.path.join(dest, parts[1], parts[2])
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, "wb") as f:
            f.write(data)


def unpack_jar(data):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith("/") or name.startswith("META-INF/") and not name.endswith(".kotlin_module"):
                continue
            out = os.path.join(CLASSES, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(name))


def merge_assets():
    """src/main/assets plus each bootstrap webjar's files that WebPageAssets serves."""
    shutil.rmtree(MERGED_ASSETS, ignore_errors=True)
    shutil.copytree(ASSETS, MERGED_ASSETS)
    for jar in sorted(os.listdir(WEBJARS)):
        version = re.fullmatch(r"bootstrap-(.+)\.jar", jar).group(1)
        prefix = "META-INF/resources/webjars/bootstrap/" + version + "/"
        dest = os.path.join(MERGED_ASSETS, "webpage", "vendor", "bootstrap", version)
        with zipfile.ZipFile(os.path.join(WEBJARS, jar)) as archive:
            for name in archive.namelist():
                path = name[len(prefix):]
                if name.startswith(prefix) and SERVED.fullmatch(path):
                    out = os.path.join(dest, path)
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    with open(out, "wb") as f:
                        f.write(archive.read(name))
    shutil.rmtree(WEBJARS)


def main():
    shutil.rmtree(LIBRES, ignore_errors=True)
    shutil.rmtree(R_OUT, ignore_errors=True)
    os.makedirs(R_OUT)
    os.makedirs(CLASSES, exist_ok=True)
    res_dirs, packages = [], []
    aars = [os.path.join(AARS, n) for n in sorted(os.listdir(AARS)) if n.endswith(".aar")] + sys.argv[1:]
    for path in aars:
        aar = os.path.basename(path)
        with zipfile.ZipFile(path) as archive:
            names = archive.namelist()
            for name in names:
                if name == "classes.jar" or name.startswith("libs/") and name.endswith(".jar"):
                    unpack_jar(archive.read(name))
            res = [n for n in names if n.startswith("res/") and not n.endswith("/")]
            if res:
                dest = os.path.join(LIBRES, aar[:-4], "res")
                copy_res(archive, res, dest)
                res_dirs.append(dest)
            if "R.txt" in names and archive.read("R.txt").strip():
                manifest = archive.read("AndroidManifest.xml").decode("utf-8")
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    shutil.rmtree(AARS, ignore_errors=True)
    merge_assets()
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST,
               "-I", FRAMEWORK, "-J", R_OUT, "-F", APK, "--custom-package", APP_PACKAGE]
    if os.path.isdir(RES):
        command += ["-S", RES]
    for folder in res_dirs:
        command += ["-S", folder]
    command += ["-A", MERGED_ASSETS]
    extra = sorted(set(p for p in packages if p != APP_PACKAGE))
    if extra:
        command += ["--extra-packages", ":".join(extra)]
    subprocess.run(command, check=True)
    # The compiler's excludes of the first commit's R files match the generated R of those packages
    # too (excludes apply to every source root), and javac would take the first commit's R from
    # src/main/java instead. Out of their package paths they are compiled as listed.
    for package in (APP_PACKAGE, "androidx.recyclerview"):
        folder = os.path.join(R_OUT, package)
        os.makedirs(folder)
        os.replace(os.path.join(R_OUT, *package.split("."), "R.java"), os.path.join(folder, "R.java"))
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    lines = ["android_merged_manifest=" + MANIFEST, "android_resource_apk=" + APK,
             "android_custom_package=" + APP_PACKAGE, "android_merged_assets=" + MERGED_ASSETS]
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("\n".join(lines) + "\n")


if __name__ == "__main__":
    sys.exit(main())
