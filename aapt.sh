#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): puts the classes of the AARs that copy-dependencies
# left in target/aar on the class path (androidx.test's, which Robolectric needs, on the tests'),
# then has Debian's aapt make com.bullteen.en.R and target/resources.ap_, the resources apk that
# Robolectric reads, from src/main and the AARs' resources.
set -euo pipefail
cd "$(dirname "$0")/target"
res=()
for aar in $(find aar -name '*.aar' | sort); do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$OLDPWD/$aar")
    case $aar in aar/androidx/*) out=test-classes ;; *) out=classes ;; esac
    mkdir -p $out && (cd $out && jar xf "../$dir/classes.jar")
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -A ../src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
