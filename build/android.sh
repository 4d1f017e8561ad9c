#!/usr/bin/env bash
# The Android steps that Maven has no plug-in for here, run from the project root: each AAR's
# classes.jar goes onto the class path (main AARs into target/classes, test AARs into
# target/test-classes), each library gets its R class from its R.txt with distinct application
# ids, Debian's aapt builds the resource apk, and Robolectric is told where it lies.
set -euo pipefail
framework=$1
root=$PWD
mkdir -p target/classes target/test-classes/com/android/tools target/assets
rm -rf target/generated-sources/library-r target/aars/unpacked
operands=()
for aar in target/aars/main/*.aar target/aars/test/*.aar; do
    case $aar in */test/*) out=target/test-classes ;; *) out=target/classes ;; esac
    work=target/aars/unpacked/$(basename "$aar" .aar)
    mkdir -p "$work"
    (cd "$work" && jar xf "$root/$aar")
    if [ -f "$work/classes.jar" ]; then (cd "$out" && jar xf "$root/$work/classes.jar" && rm -rf META-INF); fi
    [ -s "$work/R.txt" ] || continue
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)
    dir=target/generated-sources/library-r/${package//.//}
    mkdir -p "$dir"
    sort -s -k2,2 "$work/R.txt" > "$work/R.sorted"
    operands+=("package=$package" "out=$dir/R.java" "$work/R.sorted")
done
# One id per type and name across all libraries, as a merged app has, from 0x7f200000 upwards.
awk -v n=2132803584 '
    function finish() { if (file != "") { print "    }\n}" > file; close(file) } }
    FNR == 1 { finish(); file = out; kind = ""; print "package " package ";\n\npublic final class R {" > file }
    {
        if ($2 != kind) { if (kind != "") print "    }" > file; kind = $2; print "    public static final class " kind " {" > file }
        value = $4; for (i = 5; i <= NF; i++) value = value " " $i
        if ($1 == "int" && $2 != "styleable") {
            if (!(($2 "/" $3) in id)) id[$2 "/" $3] = sprintf("0x%08x", n++)
            value = id[$2 "/" $3]
        }
        print "        public static " ($1 == "int[]" ? "int[]" : "int") " " $3 " = " value ";" > file
    }
    END { finish() }' "${operands[@]}"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I "$framework" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$root/target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/target/assets
PROPERTIES
