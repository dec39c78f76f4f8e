#!/usr/bin/env python3
"""Maven 不会把 AAR 放进类路径：本脚本在 generate-sources 阶段解包 AAR，
把其中的 classes.jar 与 libs/*.jar 解到 target/classes（仅测试用的解到 target/test-classes），
修正 Debian aapt(AAPT1) 读不了的两处资源写法，再用 aapt 一次生成应用与各库的 R，
最后写出 Robolectric 读取清单与资源包所用的 test_config.properties。"""
import os, re, shutil, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, "target")
aar_dir = os.path.join(target, "aars")
gen_dir = os.path.join(target, "generated-sources", "r")
framework = "/usr/share/android-framework-res/framework-res.apk"
manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
app_package = "com.bramenex.AIXIANGTV"


def read_list(name):
    path = os.path.join(target, name)
    if not os.path.exists(path):
        return []
    with open(path) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def unzip_jar(data, dest):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.namelist():
            if entry.startswith("META-INF/") and not entry.startswith("META-INF/services/"):
                continue
            if entry.endswith("/"):
                continue
            out = os.path.join(dest, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with jar.open(entry) as src, open(out, "wb") as dst:
                shutil.copyfileobj(src, dst)


def fix_values(res):
    for values in os.listdir(res):
        if not values.startswith("values"):
            continue
        folder = os.path.join(res, values)
        for name in os.listdir(folder):
            path = os.path.join(folder, name)
            with open(path, encoding="utf-8") as f:
                text = f.read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = fixed.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            if fixed != text:
                with open(path, "w", encoding="utf-8") as f:
                    f.write(fixed)


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(aar_dir, name)
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry.startswith("jni/") or entry.endswith("/"):
                continue
            z.extract(entry, dest)
    libs = os.path.join(dest, "libs")
    jars = [os.path.join(dest, "classes.jar")]
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            unzip_jar(jar, classes_dir)
    res = os.path.join(dest, "res")
    if not os.path.isdir(res) or not os.listdir(res):
        return None
    fix_values(res)
    with open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8") as f:
        package = re.search(r'package="([^"]+)"', f.read()).group(1)
    return res, package


def main():
    runtime = read_list("aar-runtime.txt")
    test_only = [a for a in read_list("aar-test.txt") if a not in runtime]
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    stamp = os.path.join(aar_dir, "stamp")
    key = "\n".join(runtime + ["--"] + test_only)
    fresh = os.path.exists(stamp) and open(stamp).read() == key and os.path.isdir(classes)
    libraries = []
    for aar in runtime:
        if fresh:
            dest = os.path.join(aar_dir, os.path.basename(aar)[:-4])
            res = os.path.join(dest, "res")
            if os.path.isdir(res) and os.listdir(res):
                with open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8") as f:
                    libraries.append((res, re.search(r'package="([^"]+)"', f.read()).group(1)))
            continue
        lib = unpack(aar, classes)
        if lib:
            libraries.append(lib)
    if not fresh:
        for aar in test_only:
            unpack(aar, test_classes)
        os.makedirs(aar_dir, exist_ok=True)
        with open(stamp, "w") as f:
            f.write(key)

    os.makedirs(gen_dir, exist_ok=True)
    ap = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-S", os.path.join(root, "src", "main", "res")]
    for res, _ in libraries:
        cmd += ["-S", res]
    packages = sorted({p for _, p in libraries if p != app_package})
    cmd += ["-I", framework, "-J", gen_dir, "-F", ap, "--extra-packages", ":".join(packages)]
    subprocess.run(cmd, check=True)

    config_dir = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (manifest, ap, app_package))


if __name__ == "__main__":
    sys.exit(main())
